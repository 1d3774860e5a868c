package android.support.v4.b;

import android.view.Gravity;

class d {
    public static int a(int gravity, int layoutDirection) {
        // Resolves relative gravity against the given direction. Level 17 and up only.
        return Gravity.getAbsoluteGravity(gravity, layoutDirection);
    }
}
