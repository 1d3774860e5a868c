package android.support.v4.b;

import android.view.VelocityTracker;

class k {
    public static float a(VelocityTracker tracker, int i) {
        // Per-pointer velocity by id, taken from the last computed velocities.
        return tracker.getXVelocity(i);
    }

    public static float b(VelocityTracker tracker, int i) {
        return tracker.getYVelocity(i);
    }
}
