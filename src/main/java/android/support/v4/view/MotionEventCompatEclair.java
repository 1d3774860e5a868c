package android.support.v4.view;

import android.view.MotionEvent;

class MotionEventCompatEclair {
    public static int findPointerIndex(MotionEvent event, int pointerId) {
        // Returns -1 when the event holds no pointer with this id.
        return event.findPointerIndex(pointerId);
    }

    public static int getPointerId(MotionEvent event, int pointerIndex) {
        // Expects an index from 0 to pointer count minus 1, not a pointer id.
        return event.getPointerId(pointerIndex);
    }

    public static float getX(MotionEvent event, int pointerIndex) {
        return event.getX(pointerIndex);
    }

    public static float getY(MotionEvent event, int pointerIndex) {
        return event.getY(pointerIndex);
    }

    public static int getPointerCount(MotionEvent event) {
        return event.getPointerCount();
    }
}
