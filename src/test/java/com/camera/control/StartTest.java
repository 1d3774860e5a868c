/*
 * Launches the camera screen through the Phone helper and checks what it shows. The layout must
 * hold two camera panels whose labels follow the tipo_camara string array in order, and the action
 * bar title must be the camera string. A help dialog must be showing, and the service must run in
 * the foreground with one bound connection. Panel labels, switch states and the dialog title are
 * printed, and the window's decor view is rendered to a PNG.
 */
package com.camera.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start: the launcher activity from the manifest, run with the real classes on a
 * phone with a back and a front camera. Prints what the screen shows and draws it to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        CamaraActivity activity = phone.camera();
        String[] types = activity.getResources().getStringArray(R.array.tipo_camara);

        System.out.println("Title: " + activity.getActionBar().getTitle());
        int count = ((LinearLayout) activity.findViewById(R.id.linearLayout1)).getChildCount();
        // Exactly two children are expected, so the loop below reads types[0] and types[1] only.
        assertEquals(2, count);
        for (int i = 0; i < count; i++) {
            View panel = phone.panel(i);
            String label = ((TextView) panel.findViewById(R.id.textView)).getText().toString();
            Switch toggle = (Switch) panel.findViewById(R.id.toggleButton);
            System.out.println("Panel " + i + ": " + label + ", switch " + (toggle.isChecked() ? "on" : "off"));
            assertEquals(types[i], label);
        }
        assertEquals(activity.getString(R.string.camera), activity.getActionBar().getTitle());

        // getLatestDialog gives the most recently shown dialog; the cast fails unless that dialog
        // is an AlertDialog.
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        System.out.println("Dialog: " + shadowOf(help).getTitle());

        assertNotNull(shadowOf(phone.service.get()).getLastForegroundNotification());
        assertTrue(shadowOf(phone.app).getBoundServiceConnections().size() == 1);

        View root = activity.getWindow().getDecorView();
        // The decor view is already laid out, so width and height are non-zero; createBitmap
        // throws on a zero size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs creates the output folder when absent, without which opening the file stream
        // fails with FileNotFoundException.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
