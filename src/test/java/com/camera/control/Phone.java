package com.camera.control;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone the app runs on under Robolectric: a back camera and a front camera with their
 * camcorder profiles, and the app started from its launcher entry as Android starts it, with the
 * real CameraService created, started and bound.
 */
final class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<CameraService> service;
    final ActivityController<? extends Activity> screen;

    Phone() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_480P,
                CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_TIME_LAPSE_720P);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_720P);
        Intent serviceIntent = new Intent(app, CameraService.class);
        service = Robolectric.buildService(CameraService.class, serviceIntent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(app, CameraService.class), service.get().onBind(serviceIntent));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            service.withIntent(started).startCommand(0, 1);
        }
        idle();
    }

    CamaraActivity camera() {
        return (CamaraActivity) screen.get();
    }

    /** The service's state of one camera. */
    Object cameraState(int index) {
        return ((Object[]) ReflectionHelpers.getField(service.get(), "cameraStates"))[index];
    }

    /** One camera's panel on the camera screen. */
    View panel(int index) {
        return ((ViewGroup) camera().findViewById(R.id.linearLayout1)).getChildAt(index);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the service's threads answer. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The app's preferences, or one camera's. */
    static SharedPreferences preferences(int camera) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DronCameraPref" + (camera < 0 ? "" : camera), 0);
    }

    static void addCamera(int id, int facing, int... qualities) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        for (int quality : qualities) {
            int height = quality == CamcorderProfile.QUALITY_480P ? 480 : quality == CamcorderProfile.QUALITY_1080P ? 1080 : 720;
            ShadowCamcorderProfile.addProfile(id, quality, ShadowCamcorderProfile.createProfile(30, quality,
                    MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 4000000, 30, height * 16 / 9,
                    height, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 2));
        }
    }
}
