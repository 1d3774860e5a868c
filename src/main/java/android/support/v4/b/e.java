package android.support.v4.b;

import android.os.Build;
import android.view.KeyEvent;

public class e {
    static d a;

    static {
        if (Build.VERSION.SDK_INT >= 11) {
            a = new c();
        } else {
            a = new a();
        }
    }

    /**
     * Below level 11 this call does nothing, so callers must not depend on key tracking there.
     */
    public static void a(KeyEvent event) {
        a.a(event);
    }

    static class c extends b {}

    static class b extends a {
        @Override
        public void a(KeyEvent event) {
            f.a(event);
        }
    }

    static class a implements d {
        @Override
        public void a(KeyEvent event) {}
    }

    interface d {
        void a(KeyEvent event);
    }
}
