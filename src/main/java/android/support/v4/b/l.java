package android.support.v4.b;

import android.os.Build;
import android.view.View;

import java.util.WeakHashMap;

public class l {
    static j a;

    static {
        int sdk = Build.VERSION.SDK_INT;
        // Checked from the highest level down, so the first match wins and the order of these
        // branches matters.
        if (sdk >= 21) {
            a = new a();
        } else if (sdk >= 19) {
            a = new i();
        } else if (sdk >= 17) {
            a = new h();
        } else if (sdk >= 16) {
            a = new g();
        } else if (sdk >= 14) {
            a = new f();
        } else if (sdk >= 11) {
            a = new e();
        } else if (sdk >= 9) {
            a = new d();
        } else if (sdk >= 7) {
            a = new c();
        } else {
            a = new b();
        }
    }

    public static void a(View view, android.support.v4.b.a delegate) {
        a.a(view, delegate);
    }

    public static void a(View view) {
        a.a(view);
    }

    /**
     * Mode 4 becomes 2 on levels 16 to 18, and the call is dropped entirely below level 16.
     */
    public static void a(View view, int mode) {
        a.a(view, mode);
    }

    public static int b(View view) {
        return a.b(view);
    }

    public static boolean c(View view) {
        return a.c(view);
    }

    static class a extends i {}

    static class i extends h {
        @Override
        public void a(View view, int mode) {
            n.a(view, mode);
        }
    }

    static class h extends g {
        @Override
        public int b(View view) {
            // Level 17 and up only, so this override must stay at level h or above.
            return o.a(view);
        }
    }

    static class g extends f {
        @Override
        public void a(View view) {
            n.a(view);
        }

        @Override
        public void a(View view, int mode) {
            // Mode 4 is not available on this level, fall back to 2
            n.a(view, mode == 4 ? 2 : mode);
        }

        @Override
        public boolean c(View view) {
            return n.b(view);
        }
    }

    static class f extends e {
        static boolean b = false;

        @Override
        public void a(View view, android.support.v4.b.a delegate) {
            // delegate.a() is never null here, because this override runs only from level 14.
            m.a(view, delegate.a());
        }
    }

    static class e extends d {}

    static class d extends c {}

    static class c extends b {}

    static class b implements j {
        WeakHashMap<View, Object> a = null;

        @Override
        public void a(View view, android.support.v4.b.a delegate) {}

        @Override
        public void a(View view) {
            // Fallback for levels below 16: a plain redraw request.
            view.invalidate();
        }

        @Override
        public void a(View view, int mode) {}

        @Override
        public int b(View view) {
            // Returns 0 below level 17.
            return 0;
        }

        @Override
        public boolean c(View view) {
            // Returns false below level 16.
            return false;
        }
    }

    interface j {
        void a(View view);

        void a(View view, int mode);

        void a(View view, android.support.v4.b.a delegate);

        int b(View view);

        boolean c(View view);
    }
}
