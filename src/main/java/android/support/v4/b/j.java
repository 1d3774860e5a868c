package android.support.v4.b;

import android.os.Build;
import android.view.VelocityTracker;

public class j {
    static c a;

    static {
        if (Build.VERSION.SDK_INT >= 11) {
            a = new b();
        } else {
            a = new a();
        }
    }

    /**
     * i is a pointer id. Below level 11 it is ignored. Values are valid only after the tracker's
     * computeCurrentVelocity has run.
     */
    public static float a(VelocityTracker tracker, int i) {
        return a.a(tracker, i);
    }

    public static float b(VelocityTracker tracker, int i) {
        return a.b(tracker, i);
    }

    static class b implements c {
        @Override
        public float a(VelocityTracker tracker, int i) {
            return k.a(tracker, i);
        }

        @Override
        public float b(VelocityTracker tracker, int i) {
            return k.b(tracker, i);
        }
    }

    static class a implements c {
        @Override
        public float a(VelocityTracker tracker, int i) {
            // The id-less form cannot pick a pointer, so every id returns the same velocity.
            return tracker.getXVelocity();
        }

        @Override
        public float b(VelocityTracker tracker, int i) {
            return tracker.getYVelocity();
        }
    }

    interface c {
        float a(VelocityTracker tracker, int pointerId);

        float b(VelocityTracker tracker, int pointerId);
    }
}
