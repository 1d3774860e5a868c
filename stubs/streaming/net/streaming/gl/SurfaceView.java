/*
 * Stand-in for the outside streaming library net.streaming (not served by any registry):
 * the preview surface a camera draws on. The stand-in keeps the chosen aspect ratio mode only.
 */
package net.streaming.gl;

import android.content.Context;
import android.util.AttributeSet;

public class SurfaceView extends android.view.SurfaceView {
    private int aspectRatioMode;

    public SurfaceView(Context context) {
        super(context);
    }

    public SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatioMode(int mode) {
        aspectRatioMode = mode;
    }
}
