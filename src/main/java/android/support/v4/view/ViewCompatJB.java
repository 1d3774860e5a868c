package android.support.v4.view;

import android.view.View;

class ViewCompatJB {
    public static void postInvalidateOnAnimation(View view) {
        // Level 16 and up only: the redraw runs on the next animation frame.
        view.postInvalidateOnAnimation();
    }

    public static void setImportantForAccessibility(View view, int mode) {
        view.setImportantForAccessibility(mode);
    }

    public static boolean hasTransientState(View view) {
        return view.hasTransientState();
    }
}
