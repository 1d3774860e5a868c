package android.support.v4.view;

import android.view.Gravity;

class GravityCompatJellybeanMr1 {
    public static int getAbsoluteGravity(int gravity, int layoutDirection) {
        // Resolves relative gravity against the given direction. Level 17 and up only.
        return Gravity.getAbsoluteGravity(gravity, layoutDirection);
    }
}
