/*
 * Stand-in for the outside streaming library net.streaming (not served by any registry):
 * a camera's RTSP stream with its tracks (trackID 0 audio, trackID 1 video). It describes
 * itself in SDP and keeps each track's ports and state; capture, encoding and sending RTP
 * belong to the camera hardware, which is not rebuilt, so it sends no media.
 */
package net.streaming;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Random;

public class Stream {

    public interface Listener {
        void onStarted();

        void onError(int code, int camera, Exception ex);

        void onPlay();

        void onPause();

        void onBytesSent(long bytes);
    }

    /** One RTP track: its ports on this side, the client's and its SSRC. */
    public static class Track {
        private final int[] defaultPorts;
        private int[] serverPorts = {0, 0}, clientPorts;
        private final int ssrc = new Random().nextInt();
        private DatagramSocket rtp, rtcp;

        Track(int defaultRtpPort) {
            defaultPorts = new int[] {defaultRtpPort, defaultRtpPort + 1};
            clientPorts = defaultPorts;
            try {
                rtp = new DatagramSocket();
                rtcp = new DatagramSocket();
                serverPorts = new int[] {rtp.getLocalPort(), rtcp.getLocalPort()};
            } catch (SocketException e) {
                release();
            }
        }

        public int[] getDefaultPorts() {
            return defaultPorts;
        }

        public int[] getServerPorts() {
            return serverPorts;
        }

        public int getSsrc() {
            return ssrc;
        }

        public void setClientPorts(int rtpPort, int rtcpPort) {
            clientPorts = new int[] {rtpPort, rtcpPort};
        }

        void release() {
            if (rtp != null) {
                rtp.close();
            }
            if (rtcp != null) {
                rtcp.close();
            }
        }
    }

    private final StreamConfigurator settings;
    private final Track[] tracks = new Track[2];
    private String destination;
    private boolean active;
    private float zoom;

    /** An empty stream, with no tracks. */
    public Stream() {
        this(new StreamConfigurator());
    }

    Stream(StreamConfigurator settings) {
        this.settings = settings;
        if (settings.audioSource != 0) {
            tracks[0] = new Track(5004);
        }
        if (settings.source != 0) {
            tracks[1] = new Track(5006);
        }
    }

    public StreamConfigurator getSettings() {
        return settings;
    }

    public void start() {
        if (settings.listener != null) {
            settings.listener.onStarted();
        }
    }

    public String getSdp() {
        String sdp = "v=0\r\no=- " + hashCode() + " " + hashCode() + " IN IP4 " + settings.localAddress + "\r\n"
                + "s=Unnamed\r\ni=N/A\r\nc=IN IP4 " + destination + "\r\nt=0 0\r\na=recvonly\r\n";
        if (tracks[0] != null) {
            sdp += "m=audio " + tracks[0].defaultPorts[0] + " RTP/AVP 96\r\na=rtpmap:96 mpeg4-generic/8000\r\n"
                    + "a=control:trackID=0\r\n";
        }
        if (tracks[1] != null) {
            sdp += "m=video " + tracks[1].defaultPorts[0] + " RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
                    + "a=framesize:96 " + settings.quality.width + "-" + settings.quality.height + "\r\n"
                    + "a=framerate:" + settings.quality.frameRate + "\r\nb=AS:" + settings.quality.bitrate / 1000 + "\r\n"
                    + "a=control:trackID=1\r\n";
        }
        return sdp;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public boolean hasTrack(int id) {
        return id >= 0 && id < tracks.length && tracks[id] != null;
    }

    public Track getTrack(int id) {
        return tracks[id];
    }

    public synchronized void enableTrack(int id) {
        if (!active) {
            active = true;
            if (settings.listener != null) {
                settings.listener.onPlay();
            }
        }
    }

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized void stop() {
        if (active) {
            active = false;
            if (settings.listener != null) {
                settings.listener.onPause();
            }
        }
    }

    public void release() {
        for (Track track : tracks) {
            if (track != null) {
                track.release();
            }
        }
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public void setTorch(boolean on) {
        settings.flashOn = on;
    }
}
