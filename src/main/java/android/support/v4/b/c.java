package android.support.v4.b;

import android.os.Build;

public class c {
    static a a;

    static {
        if (Build.VERSION.SDK_INT >= 17) {
            a = new c_2();
        } else {
            a = new b();
        }
    }

    /**
     * Below level 17, layoutDirection is ignored and only bit 0x800000 is cleared. For example,
     * 0x800003 becomes 0x3.
     */
    public static int a(int gravity, int layoutDirection) {
        return a.a(gravity, layoutDirection);
    }

    static class c_2 implements a {
        @Override
        public int a(int gravity, int layoutDirection) {
            return d.a(gravity, layoutDirection);
        }
    }

    static class b implements a {
        @Override
        public int a(int gravity, int layoutDirection) {
            // Strip the relative layout direction flag
            return ~0x800000 & gravity;
        }
    }

    interface a {
        int a(int gravity, int layoutDirection);
    }
}
