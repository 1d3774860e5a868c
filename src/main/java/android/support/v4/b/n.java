package android.support.v4.b;

import android.view.View;

class n {
    public static void a(View view) {
        // Level 16 and up only: the redraw runs on the next animation frame.
        view.postInvalidateOnAnimation();
    }

    public static void a(View view, int mode) {
        view.setImportantForAccessibility(mode);
    }

    public static boolean b(View view) {
        return view.hasTransientState();
    }
}
