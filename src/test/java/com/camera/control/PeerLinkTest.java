package com.camera.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Switch;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** CameraService's link to its controlling peer, the peer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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

    /** The display's part: the preview surface the service added is created. */
    private void surfaceCreated(final int index, final String field) throws Exception {
        Phone.await(() -> ReflectionHelpers.getField(phone.cameraState(index), field) != null);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) ReflectionHelpers.getField(phone.cameraState(index), field)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
    }

    private Switch toggle(int index) {
        View panel = phone.panel(index);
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

        // The phone finds the link closed, with nothing to send, and connects again.
        peer.drop();
        peer.control.setSoTimeout(15000);
        peer.accept();
        assertNotNull(peer.next("droncameracontrol|"));
    }

    @Test
    public void pictureIsTakenStoredAndSent() throws Exception {
        peer.send("picture|0|" + PARAMS);
        surfaceCreated(0, "photoSurface");
        JSONObject done = new JSONObject(peer.next("{"));
        assertEquals(Peer.MAC, done.getString("mac"));
        assertEquals("picture", done.getString("done"));

        byte[] sent = Peer.file(peer.photos);
        File[] saved = CamaraActivity.getStorageDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("dcc_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg"));
        assertArrayEquals(Files.readAllBytes(saved[0].toPath()), sent);
        assertEquals((byte) 0xFF, sent[0]);
        assertEquals((byte) 0xD8, sent[1]);
        assertNull(ReflectionHelpers.getField(phone.cameraState(0), "photoSurface"));
        Camera.open(0).release();
    }

    @Test
    public void recordingWithZoomAndSnapshotSendsTheVideo() throws Exception {
        peer.send("record|0|1|1|5|" + PARAMS);
        surfaceCreated(0, "videoSurface");
        JSONObject started = new JSONObject(peer.next("{"));
        assertEquals(0, started.getInt("camara_id"));
        assertEquals("1", started.getString("record"));
        final MediaRecorder recorder = ReflectionHelpers.getField(phone.cameraState(0), "recorder");
        assertEquals(1280, shadowOf(recorder).getVideoWidth());
        assertEquals(720, shadowOf(recorder).getVideoHeight());
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, shadowOf(recorder).getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadowOf(recorder).getOutputFormat());
        final View recording = phone.panel(0).findViewById(R.id.imageView1);
        Phone.await(() -> recording.getVisibility() == View.VISIBLE);

        peer.send("zoom|0|50");
        final Camera camera = ReflectionHelpers.getField(phone.cameraState(0), "videoCamera");
        Phone.await(() -> camera.getParameters().getZoom() == 15);
        peer.send("snapshot|0");
        assertTrue(Peer.file(peer.photos).length > 0);

        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), video);
        peer.send("record|0|0|0|5|-");
        assertEquals("0", new JSONObject(peer.next("{")).getString("record"));
        assertArrayEquals(video, Peer.file(peer.videos));
        assertNull(ReflectionHelpers.getField(phone.cameraState(0), "recorder"));
        Camera.open(0).release();
    }

    @Test
    public void torchAnswersWithItsState() throws Exception {
        peer.send("torch|1|1");
        JSONObject on = new JSONObject(peer.next("{"));
        assertEquals(1, on.getInt("camara_id"));
        assertEquals(1, on.getInt("torch"));
        Camera held = ReflectionHelpers.getField(phone.cameraState(1), "photoCamera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, held.getParameters().getFlashMode());

        peer.send("torch|1|0");
        assertEquals(0, new JSONObject(peer.next("{")).getInt("torch"));
        assertNull(ReflectionHelpers.getField(phone.cameraState(1), "photoCamera"));
    }

    @Test
    public void cameraInUseAnswersErrorsAndBadLinesAreIgnored() throws Exception {
        Camera held = Camera.open(1);
        for (String bad : new String[] {"zoom", "zoom|x|10", "torch|2|1", "torch|-1|1", "torch|0", "record|0|1"}) {
            peer.send(bad);
        }
        peer.send("picture|1|" + PARAMS);
        surfaceCreated(1, "photoSurface");
        JSONObject error = new JSONObject(peer.next("{"));
        assertEquals(1, error.getInt("camara_id"));
        assertEquals(10, error.getInt("error"));

        peer.send("record|1|1|0|5|" + PARAMS);
        surfaceCreated(1, "videoSurface");
        assertEquals(11, new JSONObject(peer.next("{")).getInt("error"));
        held.release();
    }

    private static void assertNoFile(ServerSocket port) throws Exception {
        port.setSoTimeout(1000);
        try (Socket sent = port.accept()) {
            throw new AssertionError("a file was sent");
        } catch (SocketTimeoutException expected) {
        }
    }

    @Test
    public void noFileIsSentWithoutARecordingOrWhenDownloadsAreOff() throws Exception {
        peer.send("record|0|0|0|5|-");
        assertEquals("0", new JSONObject(peer.next("{")).getString("record"));
        assertNoFile(peer.videos);

        Phone.preferences(-1).edit().putBoolean("bajar", false).commit();
        peer.send("picture|0|" + PARAMS);
        surfaceCreated(0, "photoSurface");
        assertEquals("picture", new JSONObject(peer.next("{")).getString("done"));
        assertNoFile(peer.photos);
    }
}
