/*
 * Exercises the package's own views and helpers directly, without the service. It covers the
 * WIIGView compass (distance text, arc sweep, measuring, and which half of the canvas holds its
 * arc) and ScalableVideoView's aspect-ratio measuring and tap toggling. It also covers
 * CameraSettings' handling of flattened camera parameters and the support-library compat calls.
 * Private fields are read through ReflectionHelpers, so renaming distanceText, arcSweep,
 * targetLocation or mediaController breaks these tests. Native graphics mode makes drawn pixels
 * readable from bitmaps.
 */
package com.camera.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.KeyEventCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.MediaController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

/** The views and helpers offered to this package's callers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    /**
     * Supplies three blank bitmaps of 70, 40 and 50 pixels square; how each is used is up to
     * WIIGView.
     */
    private static WIIGView compass() {
        WIIGView view = new WIIGView(RuntimeEnvironment.getApplication());
        view.setBitmaps(Bitmap.createBitmap(70, 70, Bitmap.Config.ARGB_8888),
                Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
        return view;
    }

    /**
     * The identity rotation matrix: the phone lying flat with heading 0.
     */
    private static final float[] NORTH = {1, 0, 0, 0, 1, 0, 0, 0, 1};

    @Test
    public void compassShowsTheDistanceToTheDroneAndDraws() {
        WIIGView view = compass();
        view.setCurrentLocation(40.0, -3.0, 10);
        view.updateTargetLocation(40.001, -3.0, 20);
        view.updateBearing(NORTH);
        float[] distance = new float[1];
        // distance[0] receives the metres between the two points, and the view's text must be that
        // value rounded.
        Location.distanceBetween(40.001, -3.0, 40.0, -3.0, distance);
        assertEquals(Integer.toString(Math.round(distance[0])), ReflectionHelpers.getField(view, "distanceText"));
        float sweep = ReflectionHelpers.getField(view, "arcSweep");
        // Worked: 20 + 10 / 2 is 25 (integer division, exact here) over about 111 m, so the sweep
        // is 2*atan(25/111), about 25.4 degrees.
        assertEquals(Math.toDegrees(2 * Math.atan((20 + 10 / 2) / distance[0])), sweep, 0.01);
        // After switching units, the next bearing update rewrites the text in feet, 3.28084 per
        // metre: about 111 m gives about 364.
        view.setUnidades(false);
        view.updateBearing(NORTH);
        assertEquals(Integer.toString(Math.round(distance[0] * 3.28084f)), ReflectionHelpers.getField(view, "distanceText"));

        // With no limits the view measures 150 by 150. An AT_MOST width of 100 caps the width,
        // while the 400 height limit leaves 150.
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
        view.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        int[] arc = arcAboveAndBelow(view, 0);
        // More than 100 matching pixels in all shows that the arc was drawn.
        assertTrue(arc[0] + arc[1] > 100);
    }

    /** Arc pixels drawn above and below the centre with the phone lying flat, facing that way. */
    private static int[] arcAboveAndBelow(WIIGView view, double heading) {
        // Rotates NORTH about the vertical axis by the heading, in row-major order; heading 0
        // gives NORTH itself.
        float sin = (float) Math.sin(Math.toRadians(heading)), cos = (float) Math.cos(Math.toRadians(heading));
        view.updateBearing(new float[] {cos, sin, 0, -sin, cos, 0, 0, 0, 1});
        // Lays out at 150 by 150 so draw has a size. Rows 0 to 74 count as above the centre and
        // rows 75 to 149 as below.
        view.layout(0, 0, 150, 150);
        Bitmap drawn = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        int[] arc = new int[2];
        for (int x = 0; x < 150; x++) {
            for (int y = 0; y < 150; y++) {
                // Only exact matches with this colour count, so blended edge pixels are left out.
                arc[y < 75 ? 0 : 1] += drawn.getPixel(x, y) == 0xff006b0a ? 1 : 0;
            }
        }
        return arc;
    }

    @Test
    public void compassArcPointsAtTheDrone() {
        WIIGView view = compass();
        view.setCurrentLocation(47.3769, 8.5417, 40);
        view.updateTargetLocation(47.3814, 8.5532, 50);
        float[] results = new float[2];
        // results[0] gets the distance and results[1] the initial bearing in degrees toward the
        // drone, used next as the phone's heading.
        Location.distanceBetween(47.3769, 8.5417, 47.3814, 8.5532, results);

        // Facing the drone the arc must lie wholly in the top half; turned 180 degrees, wholly in
        // the bottom half.
        int[] facing = arcAboveAndBelow(view, results[1]);
        assertTrue(facing[0] > 50);
        assertEquals(0, facing[1]);
        int[] away = arcAboveAndBelow(view, results[1] + 180);
        assertEquals(0, away[0]);
        assertTrue(away[1] > 50);
    }

    @Test
    public void targetFixesAreSmoothedAndCloseFixesGiveAFullArc() {
        WIIGView view = compass();
        // Worked: fixes at 40.0001 (accuracy 20) then 40.0002 (accuracy 50) blend as 0.4 old plus
        // 0.6 new, giving latitude 40.00016 and accuracy 38.
        view.setCurrentLocation(40.0, -3.0, 30);
        view.updateTargetLocation(40.0001, -3.0, 20);
        view.updateTargetLocation(40.0002, -3.0, 50);
        Location target = ReflectionHelpers.getField(view, "targetLocation");
        assertEquals(0.4 * 40.0001 + 0.6 * 40.0002, target.getLatitude(), 1e-5);
        assertEquals(0.4f * 20 + 0.6f * 50, target.getAccuracy(), 1e-3f);
        view.updateBearing(NORTH);
        // The target is only about 18 m away, well inside its blended accuracy of 38, and the
        // sweep is expected to be the full 360 degrees.
        assertEquals(360f, (float) ReflectionHelpers.getField(view, "arcSweep"), 0f);
        view.updateTargetLocation(40.0003, -3.0, 5);
        // The fix with accuracy 5 must be taken whole, not blended. The Location fetched earlier
        // shows it, so the view changes that object in place.
        assertEquals(40.0003, target.getLatitude(), 1e-9);
        assertEquals(5f, target.getAccuracy(), 0f);
    }

    @Test
    public void videoViewFollowsTheVideosAspectAndTapsToggleTheController() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScalableVideoView video = new ScalableVideoView(activity);
        activity.setContentView(video);
        String path = "/sdcard/Movies/dcc_video.mp4";
        // Metadata is registered for this path on the retriever shadow, so no video file has to
        // exist.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        video.setVideoSource(path);
        // Worked: 1920 by 1080 fitted to width 720 gives 720*1080/1920 = 405, under the 1000
        // allowed.
        video.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
        assertEquals(720, video.getMeasuredWidth());
        assertEquals(405, video.getMeasuredHeight());

        MediaController controller = ReflectionHelpers.getField(video, "mediaController");
        // The first tap shows the controller and the second hides it.
        video.performClick();
        assertTrue(controller.isShowing());
        video.performClick();
        assertFalse(controller.isShowing());
    }

    @Test
    public void cameraSettingsKeepOnlyTheGivenParameters() {
        // Registers camera 0 as a back camera with a 720p profile before any settings read
        // parameters.
        Phone.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, android.media.CamcorderProfile.QUALITY_720P);
        CameraSettings settings = new CameraSettings("127.0.0.1", "user", "secret", "/camera0", 640, 480, 30,
                "focus-mode=auto;jpeg-quality=80", true, 500000, "h264");
        // Only the given key=value pairs remain after flatten; none of the camera's defaults
        // appear.
        assertEquals("focus-mode=auto;jpeg-quality=80", settings.parameters.flatten());
        settings.setFields("127.0.0.2", "other", "key", "/camera1", 1280, 720, 15, "zoom=10", false, 900000, "h263");
        assertEquals("127.0.0.2", settings.serverAddress);
        assertEquals(1280, settings.width);
        assertEquals("h263", settings.codec);
        assertFalse(settings.audioEnabled);
        assertEquals("zoom=10", settings.parameters.flatten());

        // Parameters are null for the string "-". They are also null for a valid string while this
        // test holds camera 0, because the device shadow refuses to open a camera in use.
        assertNull(new CameraSettings("a", "u", "p", "/", 1, 1, 1, "-", false, 1, "c").parameters);
        Camera held = Camera.open(0);
        assertNull(new CameraSettings("a", "u", "p", "/", 1, 1, 1, "zoom=10", false, 1, "c").parameters);
        // Releasing frees camera 0 for later opens in the same run.
        held.release();
    }

    @Test
    public void compatCallsReachThePlatform() {
        // Under right-to-left direction, START resolves to RIGHT.
        assertEquals(Gravity.RIGHT | Gravity.TOP, GravityCompat.getAbsoluteGravity(Gravity.START | Gravity.TOP, View.LAYOUT_DIRECTION_RTL));

        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        KeyEventCompat.startTracking(key);
        assertTrue((key.getFlags() & KeyEvent.FLAG_START_TRACKING) != 0);

        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pointers[0].id = 3;
        pointers[1].id = 7;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[1].x = 12f;
        coords[1].y = 34f;
        // The action packs pointer index 1 above bit 8 with ACTION_POINTER_DOWN. Ids 3 and 7
        // differ from indices 0 and 1, so findPointerIndex must map id 7 to 1 and unknown id 5 to
        // -1.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, pointers, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        assertEquals(MotionEvent.ACTION_POINTER_DOWN, MotionEventCompat.getActionMasked(event));
        assertEquals(1, MotionEventCompat.getActionIndex(event));
        assertEquals(1, MotionEventCompat.findPointerIndex(event, 7));
        assertEquals(-1, MotionEventCompat.findPointerIndex(event, 5));
        assertEquals(7, MotionEventCompat.getPointerId(event, 1));
        assertEquals(12f, MotionEventCompat.getX(event, 1), 0f);
        assertEquals(34f, MotionEventCompat.getY(event, 1), 0f);
        assertEquals(2, MotionEventCompat.getPointerCount(event));

        VelocityTracker tracker = VelocityTracker.obtain();
        long start = SystemClock.uptimeMillis();
        // Five moves 10 ms and 10 px apart make 1 px per ms. With units of 1000 the X velocity is
        // about 1000, and Y is 0 since y stays at 50.
        for (int i = 0; i < 5; i++) {
            tracker.addMovement(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, i * 10f, 50f, 0));
        }
        tracker.computeCurrentVelocity(1000);
        assertEquals(1000f, VelocityTrackerCompat.getXVelocity(tracker, 0), 1f);
        assertEquals(0f, VelocityTrackerCompat.getYVelocity(tracker, 0), 0.01f);
    }

    @Test
    public void viewCompatCallsReachThePlatform() {
        View view = new View(RuntimeEnvironment.getApplication());
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat());
        assertNotNull(view.getAccessibilityDelegate());
        ViewCompat.setImportantForAccessibility(view, View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, view.getImportantForAccessibility());
        // Right-to-left support is flagged on the application, and measuring lets the view resolve
        // its direction before it is read back.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_SUPPORTS_RTL;
        view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        view.measure(0, 0);
        assertEquals(View.LAYOUT_DIRECTION_RTL, ViewCompat.getLayoutDirection(view));
        assertFalse(ViewCompat.hasTransientState(view));
        view.setHasTransientState(true);
        assertTrue(ViewCompat.hasTransientState(view));
        // No assertion follows; the call only has to return without throwing.
        ViewCompat.postInvalidateOnAnimation(view);
    }
}
