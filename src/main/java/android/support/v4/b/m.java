package android.support.v4.b;

import android.view.View;

class m {
    public static void a(View view, Object delegate) {
        // The argument must be a View.AccessibilityDelegate or null, otherwise the cast throws
        // ClassCastException.
        view.setAccessibilityDelegate((View.AccessibilityDelegate) delegate);
    }
}
