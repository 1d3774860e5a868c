/*
 * Holds a platform accessibility delegate as an untyped bridge object, so this class needs no
 * level 14 type. The static block picks one implementation by SDK level and asks it once for the
 * default delegate that each new instance's bridge starts as. From level 14 all instances share
 * that single View.AccessibilityDelegate; below level 14 the default is null. ViewCompat reads the
 * bridge through getBridge and passes it to the view.
 */
package android.support.v4.view;

import android.os.Build;

public class AccessibilityDelegateCompat {
    private static AccessibilityDelegateImpl IMPL;
    private static final Object DEFAULT_DELEGATE;
    Object bridge = DEFAULT_DELEGATE;

    // Pick the implementation matching the running platform version
    static {
        if (Build.VERSION.SDK_INT >= 16) {
            IMPL = new AccessibilityDelegateJellyBeanImpl();
        } else if (Build.VERSION.SDK_INT >= 14) {
            IMPL = new AccessibilityDelegateIcsImpl();
        } else {
            IMPL = new AccessibilityDelegateStubImpl();
        }
        // Must stay after IMPL is assigned. It holds null below level 14, because the base
        // implementation returns null.
        DEFAULT_DELEGATE = IMPL.newAccessibilityDelegateDefaultImpl();
    }

    Object getBridge() {
        return bridge;
    }

    /**
     * Adds nothing over the level 14 class, so levels 14 and up all get the same default delegate.
     */
    static class AccessibilityDelegateJellyBeanImpl extends AccessibilityDelegateIcsImpl {}

    static class AccessibilityDelegateIcsImpl extends AccessibilityDelegateStubImpl {
        @Override
        public Object newAccessibilityDelegateDefaultImpl() {
            return AccessibilityDelegateCompatIcs.newAccessibilityDelegateDefaultImpl();
        }
    }

    static class AccessibilityDelegateStubImpl implements AccessibilityDelegateImpl {
        @Override
        public Object newAccessibilityDelegateDefaultImpl() {
            return null;
        }
    }

    interface AccessibilityDelegateImpl {
        Object newAccessibilityDelegateDefaultImpl();
    }
}
