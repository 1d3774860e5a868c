package com.camera.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Switch;

import java.io.File;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** CameraService's link to its controlling peer (J10, J11, J13), the peer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PeerLinkTest {
    private static final String PARAMS = "picture-size=640x480;jpeg-quality=80;zoom-supported=true;max-zoom=30;zoom=0";
    private Phone phone;
    private Peer peer;

    @Before
    public void linkUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        phone = new Phone();
        peer = new Peer();
        Peer.join(phone, false);
        peer.accept();
    }

    @After
    public void shutDown() throws Exception {
        phone.service.destroy();
        peer.close();
    }

    private Object camera(int index) {
        return ((Object[]) ReflectionHelpers.getField(phone.service.get(), "cameraStates"))[index];
    }

    /** The display's part: the preview surface the service added is created. */
    private void surfaceCreated(final int index, final String field) throws Exception {
        Phone.await(() -> ReflectionHelpers.getField(camera(index), field) != null);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) ReflectionHelpers.getField(camera(index), field)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
    }

    private Switch toggle(int index) {
        View panel = ((android.view.ViewGroup) phone.camera().findViewById(R.id.linearLayout1)).getChildAt(index);
        return (Switch) panel.findViewById(R.id.toggleButton);
    }

    @Test
    public void statusLineIsSentAndResentAndTheLinkComesBack() throws Exception {
        assertEquals("droncameracontrol|" + Peer.MAC + "|2|robolectric|0|0|0|1|-|0|1|4;5;6;1005|0|1|1|1|-|0|1|4;5",
                peer.next("droncameracontrol|"));
        assertEquals(Peer.MAC, phone.service.get().macAddress);
        assertEquals("robolectric", Peer.p2p(phone.service.get()).getDeviceName());

        toggle(0).performClick();
        Phone.await(toggle(0)::isEnabled);
        String[] status = peer.next("droncameracontrol|").split("\\|");
        assertTrue(Integer.parseInt(status[4]) > 0);
        assertTrue(status[8].contains("picture-size="));

        peer.drop();
        peer.control.setSoTimeout(15000);
        toggle(0).performClick();
        // The phone finds the link gone as it sends the next changes, and connects again.
        for (int i = 0; i < 4; i++) {
            Phone.await(toggle(1)::isEnabled);
            toggle(1).performClick();
        }
        Phone.await(toggle(1)::isEnabled);
        peer.accept();
        assertNotNull(peer.next("droncameracontrol|"));
    }
}
