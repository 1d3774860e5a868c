package com.camera.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Each started camera's RTSP server, spoken to over a socket on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RtspTest {

    /** An RTSP client of one camera's server. */
    private static class Client {
        final Socket socket;
        final BufferedReader in;
        final OutputStream out;
        final String base;
        int cseq;

        Client(int port) throws IOException {
            socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = socket.getOutputStream();
            base = "rtsp://127.0.0.1:" + port + "/";
        }

        /** Sends a request and returns the whole reply. */
        String request(String method, String path, String headers) throws IOException {
            cseq++;
            return send(method + " " + base + path + " RTSP/1.0\r\nCSeq: " + cseq + "\r\n" + headers + "\r\n");
        }

        String send(String text) throws IOException {
            out.write(text.getBytes());
            StringBuilder reply = new StringBuilder();
            int length = 0;
            for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                reply.append(line).append("\n");
                if (line.startsWith("Content-Length: ")) {
                    length = Integer.parseInt(line.substring(16));
                }
            }
            char[] body = new char[length];
            for (int read = 0; read < length; ) {
                read += in.read(body, read, length - read);
            }
            return reply.append("\n").append(body).toString();
        }
    }

    private static int startCamera(Phone phone, int index) throws Exception {
        View panel = phone.panel(index);
        final Switch panelToggle = (Switch) panel.findViewById(R.id.toggleButton);
        panelToggle.performClick();
        Phone.await(panelToggle::isEnabled);
        return ((CameraService.RtspServer) ReflectionHelpers.getField(phone.cameraState(index), "streamer")).getPort();
    }

    private static int statusIcon(Phone phone) {
        View panel = phone.panel(0);
        return shadowOf(((ImageView) panel.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void servesACameraStream() throws Exception {
        final Phone phone = new Phone();
        int port = startCamera(phone, 0);
        Client client = new Client(port);

        String options = client.request("OPTIONS", "", "");
        assertTrue(options.startsWith("RTSP/1.0 200 OK\n"));
        assertTrue(options.contains("Cseq: 1\n"));
        assertTrue(options.contains("Public: DESCRIBE,SETUP,TEARDOWN,PLAY,PAUSE\n"));

        String describe = client.request("DESCRIBE", "", "Accept: application/sdp\r\n");
        assertTrue(describe.startsWith("RTSP/1.0 200 OK\n"));
        assertTrue(describe.contains("Content-Base: 127.0.0.1:" + port + "/\n"));
        assertTrue(describe.contains("Content-Type: application/sdp\n"));
        assertTrue(describe.contains("IN IP4 127.0.0.1"));
        assertTrue(describe.contains("m=video"));
        assertTrue(describe.contains("a=framesize:96 320-240"));
        assertTrue(describe.contains("a=control:trackID=1"));
        assertFalse(describe.contains("trackID=0"));

        String setup = client.request("SETUP", "trackID=1", "Transport: RTP/AVP;unicast;client_port=5000-5001\r\n");
        assertTrue(setup.startsWith("RTSP/1.0 200 OK\n"));
        assertTrue(setup.matches("(?s).*Transport: RTP/AVP/UDP;unicast;destination=127.0.0.1;client_port=5000-5001;"
                + "server_port=\\d+-\\d+;ssrc=[0-9a-f]+;mode=play\n.*"));
        assertTrue(setup.matches("(?s).*Session: -?\\d+\n.*"));
        Phone.await(() -> statusIcon(phone) == android.R.drawable.presence_video_online);

        String play = client.request("PLAY", "", "");
        assertTrue(play.contains("RTP-Info: url=rtsp://127.0.0.1:" + port + "/trackID=1;seq=0\n"));
        assertTrue(client.request("PAUSE", "", "").startsWith("RTSP/1.0 200 OK\n"));
        assertTrue(client.request("TEARDOWN", "", "").startsWith("RTSP/1.0 200 OK\n"));

        client.socket.close();
        Phone.await(() -> statusIcon(phone) == android.R.drawable.presence_video_away);
    }

    @Test
    public void answersBadRequests() throws Exception {
        Phone phone = new Phone();
        Client client = new Client(startCamera(phone, 0));
        assertTrue(client.request("SETUP", "trackID=1", "Transport: RTP/AVP;unicast\r\n").startsWith("RTSP/1.0 404 Not Found\n"));
        client.request("DESCRIBE", "", "");
        assertTrue(client.request("SETUP", "", "Transport: RTP/AVP;unicast\r\n").startsWith("RTSP/1.0 400 Bad Request\n"));
        String audio = client.request("SETUP", "trackID=0", "Transport: RTP/AVP;unicast\r\n");
        assertTrue(audio.startsWith("RTSP/1.0 404 Not Found\n"));
        assertTrue(audio.contains("Cseq: 4\n"));
        assertTrue(client.request("RECORD", "", "").startsWith("RTSP/1.0 400 Bad Request\n"));
        String garbled = client.send("hello\r\n");
        assertTrue(garbled.startsWith("RTSP/1.0 400 Bad Request\n"));
        assertFalse(garbled.contains("Cseq"));
    }

    @Test
    public void stoppingTheCameraAndUnregisteringEndTheStreams() throws Exception {
        Phone phone = new Phone();
        int port = startCamera(phone, 0);
        Client client = new Client(port);
        client.request("DESCRIBE", "", "");
        client.request("SETUP", "trackID=1", "Transport: RTP/AVP;unicast;client_port=5000-5001\r\n");
        Map<?, ?> streams = ReflectionHelpers.getField(phone.service.get(), "streamCameras");
        assertEquals(1, streams.size());

        phone.screen.pause();
        Phone.idle();
        assertTrue(streams.isEmpty());

        phone.screen.resume();
        Phone.idle();
        View panel = phone.panel(0);
        final Switch toggle = (Switch) panel.findViewById(R.id.toggleButton);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        Phone.await(toggle::isEnabled);
        assertFalse(toggle.isChecked());
        try {
            new Socket("127.0.0.1", port).close();
            throw new AssertionError("server still open");
        } catch (ConnectException expected) {
        }
    }
}
