/*
 * Checks the service's Wi-Fi Direct handling through the discovery shadow and the Phone and Peer
 * helpers. A found DronCameraControl service must lead to a connection as client, and the
 * discovery thread must end once the service is destroyed. Joining as group owner must recreate
 * the camera screen without streaming. A disconnection must stop streaming and grey the home icon,
 * and disabled Wi-Fi Direct must show a toast. Teardown destroys the service unless a test has
 * already done so and cleared phone.
 */
package com.camera.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.widget.ImageView;

import com.camera.control.device.ShadowWifiP2pDiscovery;

import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Finding the peer and the system's Wi-Fi Direct events. */
@RunWith(RobolectricTestRunner.class)
public class WifiDirectTest {
    private Phone phone;

    @After
    public void shutDown() {
        if (phone != null) {
            phone.service.destroy();
        }
    }

    private boolean streaming() {
        return ReflectionHelpers.getField(phone.service.get(), "streaming");
    }

    @Test
    public void discoveredPeerIsConnectedToAsClient() throws Exception {
        // Threads alive before the Phone is built are recorded, so the discovery thread can be
        // told apart from older ones.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        phone = new Phone();
        final ShadowWifiP2pDiscovery p2p = Peer.p2p(phone.service.get());
        // The count rises only once a discovery starts with service requests in place.
        Phone.await(() -> p2p.getDiscoveries() > 0);

        WifiP2pDevice director = new WifiP2pDevice();
        director.deviceAddress = "02:00:00:00:00:09";
        p2p.foundService("DronCameraControl", "_presence._tcp.local.", director);
        Phone.idle();
        WifiP2pConfig config = p2p.getConnection();
        assertEquals("02:00:00:00:00:09", config.deviceAddress);
        // A group-owner intent of 0 leaves the group-owner role to the other device.
        assertEquals(0, config.groupOwnerIntent);

        // The discovery loop ends with the service.
        Thread discovery = null;
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // Picks a new thread running a frame of an anonymous CameraService class, the name
                // followed by digits after the dollar sign.
                if (!before.contains(thread.getKey()) && frame.getClassName().matches(".*CameraService\\$\\d+")) {
                    discovery = thread.getKey();
                }
            }
        }
        phone.service.destroy();
        phone = null;
        // Waits up to five seconds; the thread must have ended after the service was destroyed.
        discovery.join(5000);
        assertFalse(discovery.isAlive());
    }

    @Test
    public void groupOwnerRestartsTheScreen() throws Exception {
        phone = new Phone();
        CamaraActivity before = phone.camera();
        Peer.join(phone, true);
        // Joining as group owner must produce a new activity instance.
        assertTrue(phone.camera() != before);
        assertFalse(streaming());
    }

    @Test
    public void disconnectionAndDisabledWifiDirectStopStreaming() throws Exception {
        phone = new Phone();
        ImageView icon = (ImageView) phone.camera().getWindow().getDecorView().findViewById(android.R.id.home);
        Peer.join(phone, false);
        assertTrue(streaming());
        // While streaming the home icon uses ac_icono; after the disconnection it must switch to
        // ac_icono_bn.
        assertEquals(R.drawable.ac_icono, shadowOf(icon.getDrawable()).getCreatedFromResId());
        Peer.connection(phone, false);
        assertFalse(streaming());
        assertEquals(R.drawable.ac_icono_bn, shadowOf(icon.getDrawable()).getCreatedFromResId());

        phone.app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED));
        Phone.idle();
        assertEquals(phone.app.getString(R.string.no_disponible), ShadowToast.getTextOfLatestToast());
    }
}
