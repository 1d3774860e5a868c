package android.support.v4.b;

import android.os.Build;
import android.view.MotionEvent;

public class g {
    static c a;

    static {
        if (Build.VERSION.SDK_INT >= 5) {
            a = new b();
        } else {
            a = new a();
        }
    }

    public static int a(MotionEvent event) {
        // The low byte is the action without the pointer index. For example, 0x0105 gives 5.
        return event.getAction() & 0xff;
    }

    public static int b(MotionEvent event) {
        // Bits 8 to 15 hold the pointer index. For example, 0x0105 gives 1.
        return (event.getAction() & 0xff00) >> 8;
    }

    public static int a(MotionEvent event, int i) {
        return a.a(event, i);
    }

    public static int b(MotionEvent event, int i) {
        return a.b(event, i);
    }

    public static float c(MotionEvent event, int i) {
        return a.c(event, i);
    }

    public static float d(MotionEvent event, int i) {
        return a.d(event, i);
    }

    /**
     * Always 1 below level 5.
     */
    public static int c(MotionEvent event) {
        return a.a(event);
    }

    static class b implements c {
        @Override
        public int a(MotionEvent event, int i) {
            return h.a(event, i);
        }

        @Override
        public int b(MotionEvent event, int i) {
            return h.b(event, i);
        }

        @Override
        public float c(MotionEvent event, int i) {
            return h.c(event, i);
        }

        @Override
        public float d(MotionEvent event, int i) {
            return h.d(event, i);
        }

        @Override
        public int a(MotionEvent event) {
            return h.a(event);
        }
    }

    // Single-pointer fallback
    static class a implements c {
        @Override
        public int a(MotionEvent event, int i) {
            // Only pointer id 0 exists, so any other id yields -1, the same result as a pointer
            // that is not found.
            return i == 0 ? 0 : -1;
        }

        @Override
        public int b(MotionEvent event, int i) {
            // Index 0 is the only valid pointer index here. Any other index throws instead of
            // returning a value.
            if (i != 0) {
                throw new IndexOutOfBoundsException("Pre-Eclair does not support multiple pointers");
            }
            return 0;
        }

        @Override
        public float c(MotionEvent event, int i) {
            if (i != 0) {
                throw new IndexOutOfBoundsException("Pre-Eclair does not support multiple pointers");
            }
            // The single pointer's position is the event's own coordinates.
            return event.getX();
        }

        @Override
        public float d(MotionEvent event, int i) {
            if (i != 0) {
                throw new IndexOutOfBoundsException("Pre-Eclair does not support multiple pointers");
            }
            return event.getY();
        }

        @Override
        public int a(MotionEvent event) {
            return 1;
        }
    }

    interface c {
        int a(MotionEvent event);

        int a(MotionEvent event, int pointerId);

        int b(MotionEvent event, int pointerIndex);

        float c(MotionEvent event, int pointerIndex);

        float d(MotionEvent event, int pointerIndex);
    }
}
