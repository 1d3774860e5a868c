/*
 * Stand-in for the outside streaming library net.streaming (not served by any registry):
 * the size, frame rate and bit rate a video stream is encoded with.
 */
package net.streaming.video;

public class VideoQuality {
    public final int width, height, frameRate, bitrate;

    public VideoQuality(int width, int height, int frameRate, int bitrate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
    }
}
