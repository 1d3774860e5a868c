/*
 * Drives the camera screen under Robolectric together with CameraService, through the Phone
 * helper's panel, camera and service accessors. Each test acts on real views, such as the
 * streaming switch, the settings button, the help and exit dialogs and the dim overlays. It then
 * checks view state, started or stopped services, or fields read by reflection. Results that
 * arrive later are waited for with Phone.await or Phone.idle before asserting. Cameras and
 * preferences that the screen needs are set before the Phone is built.
 */
package com.camera.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The camera screen, run against the real CameraService. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    /**
     * Reads which resource a Drawable was created from, so icons are compared by resource id.
     */
    private static int resourceOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * Starting disables the switch until the start completes, hides the settings button and opens
     * the RTSP server on a real port; stopping undoes each step and clears the server's running
     * flag.
     */
    @Test
    public void switchStartsAndStopsTheCamerasServer() throws Exception {
        Phone phone = new Phone();
        View panel = phone.panel(0);
        final Switch toggle = (Switch) panel.findViewById(R.id.toggleButton);

        toggle.performClick();
        assertFalse(toggle.isEnabled());
        // The switch comes back enabled when the start finishes, so waiting on isEnabled marks its
        // end.
        Phone.await(toggle::isEnabled);
        assertTrue(toggle.isChecked());
        assertEquals(View.GONE, panel.findViewById(R.id.imageButton1).getVisibility());
        // The server is read while it runs, and the same object is checked after the stop.
        CameraService.RtspServer server = ReflectionHelpers.getField(phone.cameraState(0), "streamer");
        assertTrue(server.getPort() > 0);

        toggle.performClick();
        Phone.await(toggle::isEnabled);
        assertFalse(toggle.isChecked());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.imageButton1).getVisibility());
        assertFalse(server.running);
    }

    /**
     * Camera 2 is added with no quality arguments, unlike the 720p camera below, so its profile
     * string is empty and the panel must still appear.
     */
    @Test
    public void aCameraWithoutVideoProfilesGetsItsPanel() throws Exception {
        Phone.addCamera(2, Camera.CameraInfo.CAMERA_FACING_BACK);
        Phone phone = new Phone();
        assertNotNull(phone.panel(2));
        assertEquals("", ReflectionHelpers.getField(phone.cameraState(2), "supportedProfiles"));
    }

    @Test
    public void cameraWithoutStreamShowsNoStreaming() throws Exception {
        // Set before the Phone is built, so camera 1 starts without a stream: the switch still
        // turns on, but the preview hides and the no-streaming image shows.
        Phone.preferences(1).edit().putBoolean("has_stream", false).commit();
        Phone phone = new Phone();
        View panel = phone.panel(1);
        final Switch toggle = (Switch) panel.findViewById(R.id.toggleButton);

        toggle.performClick();
        Phone.await(() -> panel.findViewById(R.id.preview).getVisibility() == View.INVISIBLE);
        assertTrue(toggle.isChecked() && toggle.isEnabled());
        assertEquals(R.drawable.no_streaming, resourceOf(((ImageView) panel.findViewById(R.id.imageView)).getDrawable()));
    }

    /**
     * Feeds raw state codes to the first panel's holder: 4 shows the stream icon, 3 then 7 gives
     * the online icon, 2 then 7 the away icon, 8 the busy icon, 5 hides the stream icon, and code
     * 42 re-enables the switch.
     */
    @Test
    public void panelFollowsStateCodes() throws Exception {
        CameraPreviewHolder holder = ((CameraPreviewHolder[]) ReflectionHelpers.getField(new Phone().camera(), "cameraViews"))[0];
        holder.toggleSwitch.setEnabled(false);
        holder.setState(4);
        assertEquals(View.VISIBLE, holder.streamIcon.getVisibility());
        // The icon shown for 7 depends on the code before it, 3 here and 2 below.
        holder.setState(3);
        holder.setState(7);
        assertEquals(android.R.drawable.presence_video_online, resourceOf(holder.statusIcon.getDrawable()));
        holder.setState(2);
        holder.setState(7);
        assertEquals(android.R.drawable.presence_video_away, resourceOf(holder.statusIcon.getDrawable()));
        holder.setState(8);
        assertEquals(android.R.drawable.presence_video_busy, resourceOf(holder.statusIcon.getDrawable()));
        holder.setState(5);
        assertEquals(View.INVISIBLE, holder.streamIcon.getVisibility());
        // Disabled again so the check shows that code 42 itself re-enables the switch.
        holder.toggleSwitch.setEnabled(false);
        holder.setState(42);
        assertTrue(holder.toggleSwitch.isEnabled());
    }

    @Test
    public void settingsButtonOpensSetupForThatCamera() throws Exception {
        Phone phone = new Phone();
        phone.panel(1).findViewById(R.id.imageButton1).performClick();

        // The tap starts SetupCameraActivity with the camera index under cid; -1 as the default
        // makes a missing extra fail.
        Intent setup = shadowOf(phone.camera()).getNextStartedActivity();
        assertEquals(SetupCameraActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals(1, setup.getIntExtra("cid", -1));
    }

    @Test
    public void helpFromMenuAndDontShowAgain() throws Exception {
        Phone phone = new Phone();
        // A first run shows help by itself; it is dismissed so the dialog opened from the menu can
        // be told apart from it.
        AlertDialog firstRun = (AlertDialog) ShadowDialog.getLatestDialog();
        firstRun.dismiss();

        assertTrue(shadowOf(phone.camera()).clickMenuItem(R.id.action_help));
        Phone.idle();
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(help != firstRun && help.isShowing());
        // The test locale is not Spanish, so the English page loads at the camera screen's anchor.
        assertTrue(shadowOf((WebView) help.findViewById(R.id.webView1)).getLastLoadedUrl()
                .endsWith("/raw/help_en.html#camara"));
        ((CheckBox) help.findViewById(R.id.checkBox1)).setChecked(true);
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // With true as the default, the check passes only if the dialog wrote false.
        assertFalse(Phone.preferences(-1).getBoolean("ayuda", true));

        // The first screen is torn down and the dialog record cleared, so the next Phone shows
        // whether help opens by itself: with the flag off it does not, but the menu still opens
        // it.
        phone.screen.pause().stop().destroy();
        ShadowDialog.reset();
        Phone next = new Phone();
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(next.camera()).clickMenuItem(R.id.action_help);
        Phone.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedBindLeavesTheSwitchesWithoutAnswer() throws Exception {
        // Camera 0 gets a 720p profile and the service is made unbindable, so a switch tap gets no
        // answer: the switch stays disabled and the activity's bound field stays false.
        Phone.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_720P);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CameraService.class));
        CamaraActivity activity = Robolectric.buildActivity(CamaraActivity.class).setup().get();
        // Takes the switch of the first panel, the first child of linearLayout1.
        Switch toggle = (Switch) ((ViewGroup) activity.findViewById(R.id.linearLayout1)).getChildAt(0).findViewById(R.id.toggleButton);
        toggle.performClick();
        Phone.idle();
        assertFalse(toggle.isEnabled());
        assertFalse((Boolean) ReflectionHelpers.getField(activity, "bound"));
    }

    /**
     * Back shows the exit dialog, which the caller then answers.
     */
    private static AlertDialog exitDialog(Phone phone) {
        phone.camera().onBackPressed();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void backAsksAndStopsTheService() throws Exception {
        Phone phone = new Phone();
        AlertDialog exit = exitDialog(phone);
        // The negative button closes the dialog and leaves the screen open.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertFalse(exit.isShowing() || phone.camera().isFinishing());

        exit = exitDialog(phone);
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertTrue(phone.camera().isFinishing());
        // Confirming stops CameraService and leaves no bound connection.
        assertEquals(CameraService.class.getName(), shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(phone.app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void backWithKeepRunningLeavesTheService() throws Exception {
        Phone phone = new Phone();
        AlertDialog exit = exitDialog(phone);
        // The keep-running message shows only while the checkbox is checked.
        View message = exit.findViewById(R.id.textView1);
        assertEquals(View.GONE, message.getVisibility());
        ((CheckBox) exit.findViewById(R.id.checkBox1)).setChecked(true);
        assertEquals(View.VISIBLE, message.getVisibility());

        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertTrue(phone.camera().isFinishing());
        // With keep running checked, confirming finishes the screen but sends no stop request.
        assertNull(shadowOf(phone.app).getNextStoppedService());
    }

    @Test
    public void idlePanelsDimAndATapUndims() throws Exception {
        Phone phone = new Phone();
        final View dim = phone.panel(0).findViewById(R.id.dimView);
        // The watcher's clock: the last tap was 31 s ago.
        ReflectionHelpers.setField(phone.camera(), "lastTouchTime", System.nanoTime() - 31000000000L);
        // Waits for the alpha to pass 0.79 before checking 0.8 with a tolerance; camera 1's panel
        // dims as well, not only the first.
        Phone.await(() -> dim.getAlpha() > 0.79f);
        assertEquals(0.8f, phone.panel(1).findViewById(R.id.dimView).getAlpha(), 0.001f);

        // A tap on the panel layout clears the dim back to 0.
        phone.camera().findViewById(R.id.linearLayout1).performClick();
        Phone.await(() -> dim.getAlpha() == 0.0f);
    }

    @Test
    public void controlStatusSwitchesTheIconAndStatusRestarts() throws Exception {
        Phone phone = new Phone();
        ImageView icon = (ImageView) phone.camera().getWindow().getDecorView().findViewById(android.R.id.home);
        // Streaming state 1 sets the ac_icono icon in the action bar and state 0 sets ac_icono_bn.
        phone.service.get().setStreaming(1);
        Phone.idle();
        assertEquals(R.drawable.ac_icono, resourceOf(icon.getDrawable()));
        phone.service.get().setStreaming(0);
        Phone.idle();
        assertEquals(R.drawable.ac_icono_bn, resourceOf(icon.getDrawable()));

        CamaraActivity before = phone.camera();
        // A status message leads to a stopped service and a new activity, so camera() returns a
        // different instance.
        phone.service.get().sendStatusMessage();
        Phone.idle();
        assertNotNull(shadowOf(phone.app).getNextStoppedService());
        assertTrue(phone.camera() != before);
    }

    @Test
    public void registeringGetsEveryCamerasState() throws Exception {
        Phone phone = new Phone();
        final Switch toggle = (Switch) phone.panel(1).findViewById(R.id.toggleButton);
        toggle.performClick();
        Phone.await(toggle::isEnabled);

        final List<int[]> states = new ArrayList<int[]>();
        // A message with what 1 and a replyTo messenger; each reply is recorded as its what, arg1
        // and arg2.
        Message register = Message.obtain(null, 1);
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                states.add(new int[] {msg.what, msg.arg1, msg.arg2});
            }
        });
        // onBind is called directly with a null intent to get the service's messenger binder.
        new Messenger(phone.service.get().onBind(null)).send(register);
        Phone.idle();
        // The first reply has arg2 0; the second carries 1 in arg1 and arg2, matching camera 1
        // being switched on above.
        assertEquals(0, states.get(0)[2]);
        assertEquals(1, states.get(1)[1]);
        assertEquals(1, states.get(1)[2]);
    }
}
