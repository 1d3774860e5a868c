/*
 * Gives one static entry point for View features added across SDK levels. The static block picks
 * the deepest class the running level allows from a single inheritance chain. Each class overrides
 * only what its level adds and inherits the rest, down to BaseViewCompatImpl's fallbacks of
 * no-ops, a plain invalidate, 0 and false. Each public method just forwards to IMPL. From level
 * 14, setAccessibilityDelegate hands the platform delegate held in AccessibilityDelegateCompat's
 * bridge to the view.
 */
package android.support.v4.view;

import android.os.Build;
import android.view.View;

import java.util.WeakHashMap;

public class ViewCompat {
    /**
     * Assigned only in the static block; each public method reads it.
     */
    static ViewCompatImpl IMPL;

    static {
        int sdk = Build.VERSION.SDK_INT;
        // Checked from the highest level down, so the first match wins and the order of these
        // branches matters.
        if (sdk >= 21) {
            IMPL = new LollipopViewCompatImpl();
        } else if (sdk >= 19) {
            IMPL = new KitKatViewCompatImpl();
        } else if (sdk >= 17) {
            IMPL = new JbMr1ViewCompatImpl();
        } else if (sdk >= 16) {
            IMPL = new JBViewCompatImpl();
        } else if (sdk >= 14) {
            IMPL = new ICSViewCompatImpl();
        } else if (sdk >= 11) {
            IMPL = new HCViewCompatImpl();
        } else if (sdk >= 9) {
            IMPL = new GBViewCompatImpl();
        } else if (sdk >= 7) {
            IMPL = new EclairMr1ViewCompatImpl();
        } else {
            IMPL = new BaseViewCompatImpl();
        }
    }

    public static void setAccessibilityDelegate(View view, AccessibilityDelegateCompat delegate) {
        IMPL.setAccessibilityDelegate(view, delegate);
    }

    public static void postInvalidateOnAnimation(View view) {
        IMPL.postInvalidateOnAnimation(view);
    }

    /**
     * Mode 4 becomes 2 on levels 16 to 18, and the call is dropped entirely below level 16.
     */
    public static void setImportantForAccessibility(View view, int mode) {
        IMPL.setImportantForAccessibility(view, mode);
    }

    public static int getLayoutDirection(View view) {
        return IMPL.getLayoutDirection(view);
    }

    public static boolean hasTransientState(View view) {
        return IMPL.hasTransientState(view);
    }

    /**
     * Adds nothing, so levels 21 and up behave as 19 and up.
     */
    static class LollipopViewCompatImpl extends KitKatViewCompatImpl {}

    /**
     * From level 19 the mode reaches the view unchanged, undoing the remap its parent applies for
     * levels 16 to 18; for example, mode 4 stays 4 here.
     */
    static class KitKatViewCompatImpl extends JbMr1ViewCompatImpl {
        @Override
        public void setImportantForAccessibility(View view, int mode) {
            ViewCompatJB.setImportantForAccessibility(view, mode);
        }
    }

    /**
     * Keeps the level 16 behaviour and adds only layout direction.
     */
    static class JbMr1ViewCompatImpl extends JBViewCompatImpl {
        @Override
        public int getLayoutDirection(View view) {
            // Level 17 and up only, so this override must stay at JbMr1ViewCompatImpl or above.
            return ViewCompatJellybeanMr1.getLayoutDirection(view);
        }
    }

    /**
     * Level 16 adds frame-timed invalidation, accessibility importance and transient state; layout
     * direction still returns 0 until JbMr1ViewCompatImpl.
     */
    static class JBViewCompatImpl extends ICSViewCompatImpl {
        @Override
        public void postInvalidateOnAnimation(View view) {
            ViewCompatJB.postInvalidateOnAnimation(view);
        }

        @Override
        public void setImportantForAccessibility(View view, int mode) {
            // Mode 4 is not available on this level, fall back to 2
            ViewCompatJB.setImportantForAccessibility(view, mode == View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                    ? View.IMPORTANT_FOR_ACCESSIBILITY_NO : mode);
        }

        @Override
        public boolean hasTransientState(View view) {
            return ViewCompatJB.hasTransientState(view);
        }
    }

    static class ICSViewCompatImpl extends HCViewCompatImpl {
        static boolean accessibilityDelegateCheckFailed = false;

        @Override
        public void setAccessibilityDelegate(View view, AccessibilityDelegateCompat delegate) {
            // delegate.getBridge() is never null here, because this override runs only from
            // level 14.
            ViewCompatICS.setAccessibilityDelegate(view, delegate.getBridge());
        }
    }

    /**
     * The HC, GB and EclairMr1 classes add nothing, so levels 7 to 13 all get the base fallbacks.
     */
    static class HCViewCompatImpl extends GBViewCompatImpl {}

    static class GBViewCompatImpl extends EclairMr1ViewCompatImpl {}

    static class EclairMr1ViewCompatImpl extends BaseViewCompatImpl {}

    static class BaseViewCompatImpl implements ViewCompatImpl {
        WeakHashMap<View, Object> viewPropertyAnimatorCompatMap = null;

        /**
         * A no-op below level 14, so the bridge, which is null there, never reaches a view.
         */
        @Override
        public void setAccessibilityDelegate(View view, AccessibilityDelegateCompat delegate) {}

        @Override
        public void postInvalidateOnAnimation(View view) {
            // Fallback for levels below 16: a plain redraw request.
            view.invalidate();
        }

        /**
         * Dropped below level 16, so the view keeps its current importance setting.
         */
        @Override
        public void setImportantForAccessibility(View view, int mode) {}

        @Override
        public int getLayoutDirection(View view) {
            // Returns 0 below level 17.
            return 0;
        }

        @Override
        public boolean hasTransientState(View view) {
            // Returns false below level 16.
            return false;
        }
    }

    /**
     * The five operations that vary by level; each public method of ViewCompat maps to exactly one
     * of them.
     */
    interface ViewCompatImpl {
        void postInvalidateOnAnimation(View view);

        void setImportantForAccessibility(View view, int mode);

        void setAccessibilityDelegate(View view, AccessibilityDelegateCompat delegate);

        int getLayoutDirection(View view);

        boolean hasTransientState(View view);
    }
}
