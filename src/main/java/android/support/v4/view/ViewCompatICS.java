package android.support.v4.view;

import android.view.View;

class ViewCompatICS {
    public static void setAccessibilityDelegate(View view, Object delegate) {
        // The argument must be a View.AccessibilityDelegate or null, otherwise the cast throws
        // ClassCastException.
        view.setAccessibilityDelegate((View.AccessibilityDelegate) delegate);
    }
}
