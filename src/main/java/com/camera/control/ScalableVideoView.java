/*
 * A VideoView that sets its height from the source video's aspect ratio and shows or hides a
 * MediaController on click. Each constructor attaches the controller, anchored to and driving this
 * view. setVideoSource reads the video's pixel size with MediaMetadataRetriever, stores it,
 * requests a layout, then loads the path.
 */
package com.camera.control;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.IOException;

public class ScalableVideoView extends VideoView {

    /**
     * Zero until setVideoSource stores a size; while zero, onMeasure uses VideoView's own sizing.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    private MediaController mediaController;

    public ScalableVideoView(Context context) {
        super(context);
        initMediaController(context);
    }

    public ScalableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMediaController(context);
    }

    public ScalableVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initMediaController(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);

        if (videoWidth > 0) {
            // The height spec is ignored; for example, width 1080 with a 1920x1080 video gives
            // 1080*1080/1920 = 607, truncated by integer division.
            setMeasuredDimension(width, width * videoHeight / videoWidth);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    @Override
    public boolean performClick() {
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
        return super.performClick();
    }

    private void initMediaController(Context context) {
        mediaController = new MediaController(context);
        mediaController.setAnchorView(this);
        mediaController.setMediaPlayer(this);
        this.setMediaController(mediaController);
    }

    protected void setVideoSource(String urlPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urlPath);
            // If parsing throws, finally still releases the retriever, and neither requestLayout
            // nor setVideoPath runs.
            videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } finally {
            try {
                retriever.release();
            } catch (IOException ex) {
            }
        }
        // Forces onMeasure to run again with the new dimensions.
        requestLayout();
        setVideoPath(urlPath);
    }
}
