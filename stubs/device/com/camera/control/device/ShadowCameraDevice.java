/*
 * Stand-in for the phone's camera hardware where Robolectric's Camera shadow falls short: a
 * camera is held by one client at a time, so opening one that is in use fails as on a phone;
 * getParameters gives a copy that the caller may change without touching the camera, which
 * keeps what setParameters gives it, refusing as a camera's driver does an exposure compensation
 * outside the camera's range; a picture's JPEG callback gets a real JPEG of the chosen
 * picture size and quality. Each new application (each test) starts with the cameras free and
 * at their defaults. Registered for all tests in robolectric.properties.
 */
package com.camera.control.device;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
    // The cameras held and the settings each camera keeps, for the application of this run.
    private static Application run;
    private static final Set<Integer> inUse = new HashSet<Integer>();
    private static final Map<Integer, String> kept = new HashMap<Integer, String>();

    @RealObject
    private Camera camera;
    private int cameraId = -1;

    @Implementation
    protected static Camera open(int id) {
        synchronized (inUse) {
            if (run != RuntimeEnvironment.getApplication()) {
                run = RuntimeEnvironment.getApplication();
                inUse.clear();
                kept.clear();
            }
            if (!inUse.add(id)) {
                throw new RuntimeException("Fail to connect to camera service");
            }
        }
        Camera camera = ShadowCamera.open(id);
        ((ShadowCameraDevice) Shadow.extract(camera)).cameraId = id;
        return camera;
    }

    @Implementation
    protected void release() {
        super.release();
        synchronized (inUse) {
            inUse.remove(cameraId);
        }
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class, ClassParameter.from(Camera.class, camera));
        synchronized (inUse) {
            copy.unflatten(kept.containsKey(cameraId) ? kept.get(cameraId) : super.getParameters().flatten());
        }
        return copy;
    }

    @Implementation
    protected void setParameters(Camera.Parameters parameters) {
        int exposure = parameters.getExposureCompensation();
        if (exposure < parameters.getMinExposureCompensation() || exposure > parameters.getMaxExposureCompensation()) {
            throw new RuntimeException("setParameters failed");
        }
        synchronized (inUse) {
            kept.put(cameraId, parameters.flatten());
        }
    }

    @Implementation
    protected void takePicture(ShutterCallback shutter, PictureCallback raw, PictureCallback jpeg) {
        super.takePicture(shutter, raw, null);
        if (jpeg != null) {
            Camera.Parameters parameters = getParameters();
            Camera.Size size = parameters.getPictureSize();
            Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.GRAY);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, parameters.getJpegQuality(), out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }
}
