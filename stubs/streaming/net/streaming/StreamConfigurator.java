/*
 * Stand-in for the outside streaming library net.streaming (not served by any registry):
 * the settings a stream is built from, one kept configurator per camera. Capture and encoding
 * belong to the camera hardware and are not rebuilt here.
 */
package net.streaming;

import android.content.Context;
import android.util.SparseArray;

import net.streaming.gl.SurfaceView;
import net.streaming.video.VideoQuality;

public class StreamConfigurator implements Cloneable {
    private static final SparseArray<StreamConfigurator> cameras = new SparseArray<StreamConfigurator>();

    int source, cameraId, orientation, audioSource, outputFormat;
    byte protocol;
    boolean flashOn;
    String localAddress = "127.0.0.1";
    VideoQuality quality = new VideoQuality(176, 144, 20, 500000);
    SurfaceView preview;
    Context context;
    Stream.Listener listener;

    /** The configurator kept for a camera, made on first use. */
    public static synchronized StreamConfigurator forCamera(int camera) {
        StreamConfigurator configurator = cameras.get(camera);
        if (configurator == null) {
            configurator = new StreamConfigurator();
            cameras.put(camera, configurator);
        }
        return configurator;
    }

    /** A new configurator starting from the one kept for that camera. */
    public static StreamConfigurator create(int camera) {
        try {
            return (StreamConfigurator) forCamera(camera).clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public StreamConfigurator settings() {
        return this;
    }

    public StreamConfigurator setSource(int source) {
        this.source = source;
        return this;
    }

    public StreamConfigurator setCameraId(int cameraId) {
        this.cameraId = cameraId;
        return this;
    }

    public StreamConfigurator setPreview(SurfaceView preview) {
        this.preview = preview;
        return this;
    }

    public StreamConfigurator setOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    public StreamConfigurator setContext(Context context) {
        this.context = context;
        return this;
    }

    public StreamConfigurator setAudioSource(int audioSource) {
        this.audioSource = audioSource;
        return this;
    }

    public StreamConfigurator setOutputFormat(int outputFormat) {
        this.outputFormat = outputFormat;
        return this;
    }

    public StreamConfigurator quality(VideoQuality quality) {
        this.quality = quality;
        return this;
    }

    public StreamConfigurator localAddress(String address) {
        localAddress = address;
        return this;
    }

    public StreamConfigurator camera(Stream.Listener listener) {
        this.listener = listener;
        return this;
    }

    public void setProtocol(byte protocol) {
        this.protocol = protocol;
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    public Stream build() {
        return new Stream(this);
    }
}
