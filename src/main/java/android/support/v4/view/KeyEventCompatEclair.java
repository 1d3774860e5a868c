package android.support.v4.view;

import android.view.KeyEvent;

class KeyEventCompatEclair {
    public static void startTracking(KeyEvent event) {
        // Asks the system to track this key through to its up event, including a long press.
        event.startTracking();
    }
}
