package com.camera.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The camera setup screen on Robolectric's camera with its settings set. */
@RunWith(RobolectricTestRunner.class)
public class SetupCameraTest {

    /** Camera 0 reports every setting. */
    private static void configureBackCamera() {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("focus-mode-values", "auto,infinity,macro");
        parameters.set("flash-mode-values", "off,on,torch");
        parameters.set("antibanding-values", "auto,50hz,60hz");
        parameters.set("whitebalance-values", "auto,daylight");
        parameters.set("effect-values", "none,mono");
        parameters.set("scene-mode-values", "auto,night");
        parameters.set("picture-size-values", "1920x1080,640x480");
        parameters.set("video-stabilization-supported", "true");
        parameters.setFocusMode("auto");
        parameters.setFlashMode("off");
        parameters.setAntibanding("auto");
        parameters.setWhiteBalance("auto");
        parameters.setColorEffect("none");
        parameters.setSceneMode("auto");
        parameters.setPictureSize(1920, 1080);
        parameters.setJpegQuality(85);
        camera.setParameters(parameters);
        camera.release();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens a row's picker and picks the option at that position. */
    private static void pick(Activity activity, int row, int position) {
        activity.findViewById(row).performClick();
        Phone.idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(position);
        Phone.idle();
    }

    @Test
    public void editsAndStoresTheCamerasSettings() throws Exception {
        configureBackCamera();
        Phone phone = new Phone();
        phone.camera().findViewById(R.id.imageButton1).performClick();
        Intent intent = shadowOf(phone.camera()).getNextStartedActivity();
        Activity setup = Robolectric.buildActivity(SetupCameraActivity.class, intent).setup().get();

        assertEquals("Cámara Trasera", text(setup, R.id.textViewtittle));
        assertEquals("1920x1080 ", text(setup, R.id.textView1));
        assertEquals("auto", text(setup, R.id.textViewfoco));
        assertEquals("1920x1080 2.1MP ", text(setup, R.id.textView2));
        assertEquals("85 alta", text(setup, R.id.textView8));
        assertEquals("off", text(setup, R.id.textView3));
        assertEquals("auto", text(setup, R.id.textView4));
        assertEquals("auto", text(setup, R.id.textView5));
        assertEquals("none", text(setup, R.id.textView6));
        assertEquals("auto", text(setup, R.id.textView7));

        pick(setup, R.id.llVideoQuality, 3);
        assertEquals("1280x720 time lapse", text(setup, R.id.textView1));
        pick(setup, R.id.llFoco, 2);
        pick(setup, R.id.llFotoQuality, 1);
        pick(setup, R.id.llFlash, 2);
        pick(setup, R.id.llAnti, 1);
        pick(setup, R.id.llWhiteB, 1);
        pick(setup, R.id.llColor, 1);
        pick(setup, R.id.llEscena, 1);
        assertEquals("macro", text(setup, R.id.textViewfoco));
        assertEquals("640x480 0.3MP ", text(setup, R.id.textView2));
        SeekBar jpeg = (SeekBar) setup.findViewById(R.id.seekBar1);
        jpeg.setProgress(10);
        shadowOf(jpeg).getOnSeekBarChangeListener().onStopTrackingTouch(jpeg);
        assertEquals("60 baja", text(setup, R.id.textView8));
        ((Switch) setup.findViewById(R.id.switchAudio)).setChecked(true);
        setup.findViewById(R.id.buttonAceptar).performClick();
        assertTrue(setup.isFinishing());

        assertTrue(Phone.preferences(0).getBoolean("audio_rec", false));
        assertEquals(CamcorderProfile.QUALITY_TIME_LAPSE_720P, Phone.preferences(0).getInt("perfil", 0));
        Camera camera = Camera.open(0);
        Camera.Parameters applied = camera.getParameters();
        camera.release();
        assertEquals("macro", applied.getFocusMode());
        assertEquals("torch", applied.getFlashMode());
        assertEquals("50hz", applied.getAntibanding());
        assertEquals("daylight", applied.getWhiteBalance());
        assertEquals("mono", applied.getColorEffect());
        assertEquals("night", applied.getSceneMode());
        assertEquals(640, applied.getPictureSize().width);
        assertEquals(60, applied.getJpegQuality());
        assertEquals(applied.flatten(), Phone.preferences(0).getString("params", null));

        // The service starts the camera with the stored settings.
        ((Switch) phone.camera().findViewById(R.id.toggleButton)).performClick();
        Phone.idle();
        assertEquals(applied.flatten(), ReflectionHelpers.getField(phone.cameraState(0), "parameters"));
    }

    @Test
    public void aThirdCameraIsNamedByItsFacing() throws Exception {
        Phone.addCamera(2, Camera.CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_720P);
        Camera camera = Camera.open(2);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setJpegQuality(90);
        camera.setParameters(parameters);
        camera.release();
        Phone phone = new Phone();
        phone.panel(2).findViewById(R.id.imageButton1).performClick();
        Intent intent = shadowOf(phone.camera()).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("cid", -1));
        Activity setup = Robolectric.buildActivity(SetupCameraActivity.class, intent).setup().get();

        assertEquals("Cámara Trasera", text(setup, R.id.textViewtittle));
        setup.findViewById(R.id.buttonAceptar).performClick();
        assertTrue(setup.isFinishing());
        assertTrue(Phone.preferences(2).contains("params"));
    }

    @Test
    public void backLeavesWithoutStoring() throws Exception {
        configureBackCamera();
        Phone.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_720P);
        Activity setup = Robolectric.buildActivity(SetupCameraActivity.class, new Intent().putExtra("cid", 0)).setup().get();
        pick(setup, R.id.llFoco, 2);
        assertTrue(setup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(setup.isFinishing());
        assertFalse(Phone.preferences(0).contains("params"));
        Camera camera = Camera.open(0);
        assertEquals("auto", camera.getParameters().getFocusMode());
    }

    @Test
    public void settingsTheCameraRefusesLeaveItFree() {
        Phone.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_720P);
        Camera camera = Camera.open(0);
        Camera.Parameters saved = camera.getParameters();
        camera.release();
        saved.setJpegQuality(90);
        saved.setExposureCompensation(9);
        Phone.preferences(0).edit().putString("params", saved.flatten()).commit();
        Activity setup = Robolectric.buildActivity(SetupCameraActivity.class, new Intent().putExtra("cid", 0)).setup().get();
        setup.findViewById(R.id.buttonAceptar).performClick();
        assertTrue(setup.isFinishing());
        Camera.open(0).release();
    }

    @Test
    public void cameraInUseClosesTheScreen() {
        Phone.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_720P);
        Camera held = Camera.open(0);
        Activity setup = Robolectric.buildActivity(SetupCameraActivity.class, new Intent().putExtra("cid", 0)).create().get();
        assertTrue(setup.isFinishing());
        held.release();
    }

    @Test
    public void settingsTheCameraDoesNotReportAreHidden() {
        Phone.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, CamcorderProfile.QUALITY_480P,
                CamcorderProfile.QUALITY_HIGH_SPEED_720P);
        Phone.preferences(1).edit().putInt("perfil", CamcorderProfile.QUALITY_HIGH_SPEED_720P).commit();
        Camera camera = Camera.open(1);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setJpegQuality(90);
        parameters.remove("flash-mode");
        camera.setParameters(parameters);
        camera.release();
        Activity setup = Robolectric.buildActivity(SetupCameraActivity.class, new Intent().putExtra("cid", 1)).setup().get();
        assertEquals("Cámara Frontal", text(setup, R.id.textViewtittle));
        assertEquals("1280x720 alta velocidad 30 fps", text(setup, R.id.textView1));
        for (int row : new int[] {R.id.llFlash, R.id.llAnti, R.id.llWhiteB, R.id.llColor, R.id.llEscena}) {
            assertEquals(View.GONE, setup.findViewById(row).getVisibility());
        }
        assertEquals(View.GONE, setup.findViewById(R.id.switchEstab).getVisibility());
    }

    @Test
    public void intentSettingsComeBackAsTheResult() {
        Phone.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_720P);
        Intent intent = new Intent()
                .putExtra("params", "focus-mode=auto;focus-mode-values=auto,macro;jpeg-quality=70;picture-size=640x480;picture-size-values=640x480"
                        + ";video-stabilization-supported=true;video-stabilization=false")
                .putExtra("profiles", "4;5;1005")
                .putExtra("perfil", CamcorderProfile.QUALITY_HIGH)
                .putExtra("audio_rec", 1);
        Activity setup = Robolectric.buildActivity(SetupCameraActivity.class, intent).setup().get();
        assertEquals("1280x720", text(setup, R.id.textView1));
        assertEquals(View.GONE, setup.findViewById(R.id.llFlash).getVisibility());
        assertTrue(((Switch) setup.findViewById(R.id.switchAudio)).isChecked());

        pick(setup, R.id.llVideoQuality, 2);
        assertEquals("1280x720 time lapse", text(setup, R.id.textView1));
        pick(setup, R.id.llFoco, 1);
        ((Switch) setup.findViewById(R.id.switchEstab)).setChecked(true);
        setup.findViewById(R.id.buttonAceptar).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        Intent result = shadowOf(setup).getResultIntent();
        assertEquals(1005, result.getIntExtra("perfil", 0));
        assertEquals(1, result.getIntExtra("audio_rec", 0));
        Camera.Parameters returned = Camera.open(0).getParameters();
        returned.unflatten(result.getStringExtra("params"));
        assertEquals("macro", returned.getFocusMode());
        assertTrue(returned.getVideoStabilization());
        assertFalse(result.getStringExtra("params").contains("flash-mode"));
        assertFalse(Phone.preferences(0).contains("params"));
    }
}
