/*
 * Turns a gravity value that may carry the relative layout direction flag into an absolute one.
 * The static block chooses once between the platform resolver from level 17 and a bit mask below
 * it. getAbsoluteGravity forwards to whichever was chosen.
 */
package android.support.v4.view;

import android.os.Build;
import android.view.Gravity;

public class GravityCompat {
    static GravityCompatImpl IMPL;

    static {
        if (Build.VERSION.SDK_INT >= 17) {
            IMPL = new GravityCompatImplJellybeanMr1();
        } else {
            IMPL = new GravityCompatImplBase();
        }
    }

    /**
     * Below level 17, layoutDirection is ignored and only bit 0x800000 is cleared. For example,
     * 0x800003 becomes 0x3.
     */
    public static int getAbsoluteGravity(int gravity, int layoutDirection) {
        return IMPL.getAbsoluteGravity(gravity, layoutDirection);
    }

    static class GravityCompatImplJellybeanMr1 implements GravityCompatImpl {
        @Override
        public int getAbsoluteGravity(int gravity, int layoutDirection) {
            // The level 17 Gravity call sits in a separate class, so it is reached only when this
            // implementation was picked.
            return GravityCompatJellybeanMr1.getAbsoluteGravity(gravity, layoutDirection);
        }
    }

    static class GravityCompatImplBase implements GravityCompatImpl {
        @Override
        public int getAbsoluteGravity(int gravity, int layoutDirection) {
            // Strip the relative layout direction flag
            return ~Gravity.RELATIVE_LAYOUT_DIRECTION & gravity;
        }
    }

    interface GravityCompatImpl {
        int getAbsoluteGravity(int gravity, int layoutDirection);
    }
}
