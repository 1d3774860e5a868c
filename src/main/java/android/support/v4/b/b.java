package android.support.v4.b;

import android.view.View;

class b {
    /**
     * Returns a new platform delegate on each call. The class exists only from level 14.
     */
    public static Object a() {
        return new View.AccessibilityDelegate();
    }
}
