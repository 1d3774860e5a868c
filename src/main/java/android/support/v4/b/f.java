package android.support.v4.b;

import android.view.KeyEvent;

class f {
    public static void a(KeyEvent event) {
        // Asks the system to track this key through to its up event, including a long press.
        event.startTracking();
    }
}
