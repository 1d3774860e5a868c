package android.support.v4.view;

import android.view.View;

class AccessibilityDelegateCompatIcs {
    /**
     * Returns a new platform delegate on each call. The class exists only from level 14.
     */
    public static Object newAccessibilityDelegateDefaultImpl() {
        return new View.AccessibilityDelegate();
    }
}
