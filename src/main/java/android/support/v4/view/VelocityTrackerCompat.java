/*
 * Reads one pointer's velocity from a VelocityTracker. The static block chooses once between the
 * id-taking platform methods from level 11 and the id-less methods below it. Both paths only read
 * velocities the tracker has already computed; nothing here adds movements or computes.
 */
package android.support.v4.view;

import android.os.Build;
import android.view.VelocityTracker;

public class VelocityTrackerCompat {
    static VelocityTrackerVersionImpl IMPL;

    static {
        if (Build.VERSION.SDK_INT >= 11) {
            IMPL = new HoneycombVelocityTrackerVersionImpl();
        } else {
            IMPL = new BaseVelocityTrackerVersionImpl();
        }
    }

    /**
     * pointerId is ignored below level 11. Values are valid only after the tracker's
     * computeCurrentVelocity has run.
     */
    public static float getXVelocity(VelocityTracker tracker, int pointerId) {
        return IMPL.getXVelocity(tracker, pointerId);
    }

    public static float getYVelocity(VelocityTracker tracker, int pointerId) {
        return IMPL.getYVelocity(tracker, pointerId);
    }

    /**
     * Forwards through VelocityTrackerCompatHoneycomb, so the level 11 id-taking methods are
     * referenced only from that class.
     */
    static class HoneycombVelocityTrackerVersionImpl implements VelocityTrackerVersionImpl {
        @Override
        public float getXVelocity(VelocityTracker tracker, int pointerId) {
            return VelocityTrackerCompatHoneycomb.getXVelocity(tracker, pointerId);
        }

        @Override
        public float getYVelocity(VelocityTracker tracker, int pointerId) {
            return VelocityTrackerCompatHoneycomb.getYVelocity(tracker, pointerId);
        }
    }

    static class BaseVelocityTrackerVersionImpl implements VelocityTrackerVersionImpl {
        @Override
        public float getXVelocity(VelocityTracker tracker, int pointerId) {
            // The id-less form cannot pick a pointer, so every id returns the same velocity.
            return tracker.getXVelocity();
        }

        /**
         * As in getXVelocity, the id is dropped and the tracker's single velocity is returned.
         */
        @Override
        public float getYVelocity(VelocityTracker tracker, int pointerId) {
            return tracker.getYVelocity();
        }
    }

    /**
     * Both operations take a pointer id, not an index, even where an implementation ignores it.
     */
    interface VelocityTrackerVersionImpl {
        float getXVelocity(VelocityTracker tracker, int pointerId);

        float getYVelocity(VelocityTracker tracker, int pointerId);
    }
}
