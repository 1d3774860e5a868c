package android.support.v4.b;

import android.os.Build;

public class a {
    private static b b_3;
    private static final Object c;
    Object a = c;

    // Pick the implementation matching the running platform version
    static {
        if (Build.VERSION.SDK_INT >= 16) {
            b_3 = new c();
        } else if (Build.VERSION.SDK_INT >= 14) {
            b_3 = new a_2();
        } else {
            b_3 = new d();
        }
        // Must stay after b_3 is assigned. It holds null below level 14, because the base
        // implementation returns null.
        c = b_3.a();
    }

    Object a() {
        return a;
    }

    static class c extends a_2 {}

    static class a_2 extends d {
        @Override
        public Object a() {
            return android.support.v4.b.b.a();
        }
    }

    static class d implements b {
        @Override
        public Object a() {
            return null;
        }
    }

    interface b {
        Object a();
    }
}
