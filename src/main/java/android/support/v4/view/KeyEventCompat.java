/*
 * Asks the platform to track a key event through its up event where the level allows it. The
 * static block chooses once: levels 11 and up forward to KeyEventCompatEclair, lower levels get a
 * no-op.
 */
package android.support.v4.view;

import android.os.Build;
import android.view.KeyEvent;

public class KeyEventCompat {
    static KeyEventVersionImpl IMPL;

    static {
        if (Build.VERSION.SDK_INT >= 11) {
            IMPL = new HoneycombKeyEventVersionImpl();
        } else {
            IMPL = new BaseKeyEventVersionImpl();
        }
    }

    /**
     * Below level 11 this call does nothing, so callers must not depend on key tracking there.
     */
    public static void startTracking(KeyEvent event) {
        IMPL.startTracking(event);
    }

    /**
     * Inherits the Eclair behaviour unchanged; the static block never picks the Eclair class
     * directly, so it is reached only through this subclass.
     */
    static class HoneycombKeyEventVersionImpl extends EclairKeyEventVersionImpl {}

    static class EclairKeyEventVersionImpl extends BaseKeyEventVersionImpl {
        @Override
        public void startTracking(KeyEvent event) {
            KeyEventCompatEclair.startTracking(event);
        }
    }

    static class BaseKeyEventVersionImpl implements KeyEventVersionImpl {
        @Override
        public void startTracking(KeyEvent event) {}
    }

    interface KeyEventVersionImpl {
        void startTracking(KeyEvent event);
    }
}
