/*
 * Checks what the phone sends its peer over the link: smoothed GPS fixes as JSON objects, the
 * device orientation as a pipe-separated info_sensors line, and a vertical speed fed by barometer
 * readings. Preferences written before start must keep the location and sensor listeners from
 * being registered. Each test builds a Phone, links a Peer to it and reads the peer's lines by
 * their prefix. GPS and barometer features are declared before any Phone exists, and teardown
 * destroys the service and closes the peer.
 */
package com.camera.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** GPS and sensor readings sent to the peer. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    private Phone phone;
    private Peer peer;

    @Before
    public void phoneWithGpsAndBarometer() {
        // Runs before each test body, so both features are in place before the Phone and its
        // service are created.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER, true);
    }

    @After
    public void shutDown() throws Exception {
        // Every test here assigns phone, so this never dereferences null.
        phone.service.destroy();
        if (peer != null) {
            peer.close();
        }
    }

    private void linkUp() throws Exception {
        phone = new Phone();
        peer = new Peer();
        // Joins with false, the case in which WifiDirectTest finds the service streaming.
        Peer.join(phone, false);
        // The status line tells that the phone's side of the link is up.
        peer.accept().next("droncameracontrol|");
    }

    /**
     * Posts a fix with fixed longitude, altitude and time, then idles so the main looper delivers
     * it before the peer is read.
     */
    private void fix(double latitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-3.0);
        location.setAltitude(600);
        location.setAccuracy(accuracy);
        location.setTime(1700000000000L);
        shadowOf((LocationManager) phone.service.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Phone.idle();
    }

    /** Adds the phone's sensors; the screen turning off makes the service take them up. */
    private ShadowSensorManager sensors(Sensor... added) {
        ShadowSensorManager manager = shadowOf((SensorManager) phone.service.get().getSystemService(Context.SENSOR_SERVICE));
        for (Sensor sensor : added) {
            manager.addSensor(sensor);
        }
        // Sent after the sensors are added, so they already exist when the service takes them up.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Phone.idle();
        return manager;
    }

    @Test
    public void gpsFixesAreSmoothedAndSentAtMostEverySeventhOfASecond() throws Exception {
        linkUp();
        // Two fixes arrive back to back, and the first JSON line carries the 40.0 fix with
        // accuracy 10.
        fix(40.0, 10);
        fix(40.001, 5);
        JSONObject first = new JSONObject(peer.next("{"));
        assertEquals(Peer.MAC, first.getString("mac"));
        assertEquals(40.0, first.getDouble("lat"), 1e-9);
        assertEquals(-3.0, first.getDouble("lng"), 1e-9);
        assertEquals(1700000000000L, first.getLong("moment"));
        assertEquals(600, first.getInt("alt"));
        assertEquals(10, first.getInt("prec"));

        // 150 ms exceeds a seventh of a second (about 143 ms), so the next fix may be sent.
        Thread.sleep(150);
        fix(40.002, 50);
        JSONObject next = new JSONObject(peer.next("{"));
        // Worked: 0.4 of the 40.001 fix plus 0.6 of 40.002 gives about 40.0016, and accuracy 0.4*5
        // + 0.6*50 = 32. So the 40.001 fix was kept though not sent.
        assertEquals(0.4 * 40.001 + 0.6 * 40.002, next.getDouble("lat"), 1e-5);
        assertEquals(32, next.getInt("prec"));
    }

    @Test
    public void sensorsSendTheOrientationAndTheBarometerFeedsVerticalSpeed() throws Exception {
        linkUp();
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        ShadowSensorManager manager = sensors(magnetic, gravity, barometer);

        float[] accelerometer = {0.5f, 3f, 9f}, field = {5f, 20f, -40f};
        Thread.sleep(150);
        manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, accelerometer).build(), gravity);
        manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, field).build(), magnetic);
        // Expected fields: the prefix, the MAC, then the nine values of a 3x3 matrix, 11 in all.
        String[] line = peer.next("info_sensors|").split("\\|");
        assertEquals(Peer.MAC, line[1]);
        float[] rotation = new float[9], remapped = new float[9];
        // The expected orientation comes from the platform's own rotation matrix, remapped onto
        // the X and Z axes. Each of the nine sent values must match it within 1e-4.
        SensorManager.getRotationMatrix(rotation, null, accelerometer, field);
        SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped);
        assertEquals(11, line.length);
        for (int i = 0; i < 9; i++) {
            assertEquals(remapped[i], Float.parseFloat(line[i + 2]), 1e-4f);
        }

        // Pressure drops 1 unit over three readings, each followed by a fix 150 ms later so that
        // each fix is sent. Falling pressure means climbing.
        float[] pressures = {1000f, 1000f, 999f};
        for (float pressure : pressures) {
            manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(barometer, new float[] {pressure}).build(), barometer);
            Thread.sleep(150);
            fix(40.0, 10);
        }
        JSONObject climbing = null;
        // Reads the three JSON lines in turn and keeps the last, which must report vel_vert above
        // 1000.
        for (int i = 0; i < 3; i++) {
            climbing = new JSONObject(peer.next("{"));
        }
        assertTrue(climbing.getInt("vel_vert") > 1000);
    }

    @Test
    public void preferencesTurnTelemetryOff() throws Exception {
        // Committed before the Phone is built, so the three switches are off when the service
        // starts.
        Phone.preferences(-1).edit().putBoolean("gps_on", false).putBoolean("press_on", false)
                .putBoolean("sensores_on", false).commit();
        phone = new Phone();
        assertTrue(shadowOf((LocationManager) phone.service.get().getSystemService(Context.LOCATION_SERVICE))
                .getRequestLocationUpdateListeners().isEmpty());
        ShadowSensorManager manager = sensors(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD),
                ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        // Even with sensors present and the screen off, no sensor listener is registered.
        assertTrue(manager.getListeners().isEmpty());
    }
}
