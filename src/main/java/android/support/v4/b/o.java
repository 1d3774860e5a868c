package android.support.v4.b;

import android.view.View;

class o {
    public static int a(View view) {
        // Level 17 and up only. l calls this only from level 17.
        return view.getLayoutDirection();
    }
}
