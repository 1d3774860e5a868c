package android.support.v4.b;

import android.view.MotionEvent;

class h {
    public static int a(MotionEvent event, int i) {
        // Returns -1 when the event holds no pointer with this id.
        return event.findPointerIndex(i);
    }

    public static int b(MotionEvent event, int i) {
        // Expects an index from 0 to pointer count minus 1, not a pointer id.
        return event.getPointerId(i);
    }

    public static float c(MotionEvent event, int i) {
        return event.getX(i);
    }

    public static float d(MotionEvent event, int i) {
        return event.getY(i);
    }

    public static int a(MotionEvent event) {
        return event.getPointerCount();
    }
}
