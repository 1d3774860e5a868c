/*
 * Reads pointer data from a MotionEvent across SDK levels. getActionMasked and getActionIndex
 * decode the packed action value with masks on every level. The per-pointer calls go through IMPL,
 * chosen once at class load: from level 5 they forward to the multi-pointer platform methods, and
 * below it a fallback treats each event as one pointer with id 0 at index 0. Callers map an id to
 * an index with findPointerIndex, then read coordinates by that index.
 */
package android.support.v4.view;

import android.os.Build;
import android.view.MotionEvent;

public class MotionEventCompat {
    static MotionEventVersionImpl IMPL;

    static {
        if (Build.VERSION.SDK_INT >= 5) {
            IMPL = new EclairMotionEventVersionImpl();
        } else {
            IMPL = new BaseMotionEventVersionImpl();
        }
    }

    public static int getActionMasked(MotionEvent event) {
        // The low byte is the action without the pointer index. For example, 0x0105 gives 5.
        return event.getAction() & MotionEvent.ACTION_MASK;
    }

    public static int getActionIndex(MotionEvent event) {
        // Bits 8 to 15 hold the pointer index. For example, 0x0105 gives 1.
        return (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }

    /**
     * Both paths can return -1 for an absent id, so check the result first: below level 5, passing
     * -1 to getX or getY throws IndexOutOfBoundsException.
     */
    public static int findPointerIndex(MotionEvent event, int pointerId) {
        return IMPL.findPointerIndex(event, pointerId);
    }

    /**
     * Takes an index and returns an id, the reverse of findPointerIndex; below level 5 index 0
     * maps to id 0.
     */
    public static int getPointerId(MotionEvent event, int pointerIndex) {
        return IMPL.getPointerId(event, pointerIndex);
    }

    public static float getX(MotionEvent event, int pointerIndex) {
        return IMPL.getX(event, pointerIndex);
    }

    public static float getY(MotionEvent event, int pointerIndex) {
        return IMPL.getY(event, pointerIndex);
    }

    /**
     * Always 1 below level 5.
     */
    public static int getPointerCount(MotionEvent event) {
        return IMPL.getPointerCount(event);
    }

    /**
     * Each method forwards to MotionEventCompatEclair, so this class references no level 5
     * MotionEvent method directly.
     */
    static class EclairMotionEventVersionImpl implements MotionEventVersionImpl {
        @Override
        public int findPointerIndex(MotionEvent event, int pointerId) {
            return MotionEventCompatEclair.findPointerIndex(event, pointerId);
        }

        @Override
        public int getPointerId(MotionEvent event, int pointerIndex) {
            return MotionEventCompatEclair.getPointerId(event, pointerIndex);
        }

        @Override
        public float getX(MotionEvent event, int pointerIndex) {
            return MotionEventCompatEclair.getX(event, pointerIndex);
        }

        @Override
        public float getY(MotionEvent event, int pointerIndex) {
            return MotionEventCompatEclair.getY(event, pointerIndex);
        }

        @Override
        public int getPointerCount(MotionEvent event) {
            return MotionEventCompatEclair.getPointerCount(event);
        }
    }

    // Single-pointer fallback
    static class BaseMotionEventVersionImpl implements MotionEventVersionImpl {
        @Override
        public int findPointerIndex(MotionEvent event, int pointerId) {
            // Only pointer id 0 exists, so any other id yields -1, the same result as a pointer
            // that is not found.
            return pointerId == 0 ? 0 : -1;
        }

        @Override
        public int getPointerId(MotionEvent event, int pointerIndex) {
            // Index 0 is the only valid pointer index here. Any other index throws instead of
            // returning a value.
            if (pointerIndex != 0) {
                throw new IndexOutOfBoundsException("Pre-Eclair does not support multiple pointers");
            }
            return 0;
        }

        /**
         * Same index rule as getPointerId: only 0 passes.
         */
        @Override
        public float getX(MotionEvent event, int pointerIndex) {
            if (pointerIndex != 0) {
                throw new IndexOutOfBoundsException("Pre-Eclair does not support multiple pointers");
            }
            // The single pointer's position is the event's own coordinates.
            return event.getX();
        }

        @Override
        public float getY(MotionEvent event, int pointerIndex) {
            if (pointerIndex != 0) {
                throw new IndexOutOfBoundsException("Pre-Eclair does not support multiple pointers");
            }
            return event.getY();
        }

        /**
         * Matches the single index the other fallback methods accept, so a loop from 0 to count
         * minus 1 asks only for index 0.
         */
        @Override
        public int getPointerCount(MotionEvent event) {
            return 1;
        }
    }

    /**
     * The per-pointer operations that vary by level; the action decoders stay outside it because
     * they need no level check.
     */
    interface MotionEventVersionImpl {
        int getPointerCount(MotionEvent event);

        int findPointerIndex(MotionEvent event, int pointerId);

        int getPointerId(MotionEvent event, int pointerIndex);

        float getX(MotionEvent event, int pointerIndex);

        float getY(MotionEvent event, int pointerIndex);
    }
}
