package android.support.v4.view;

import android.view.View;

class ViewCompatJellybeanMr1 {
    public static int getLayoutDirection(View view) {
        // Level 17 and up only. ViewCompat calls this only from level 17.
        return view.getLayoutDirection();
    }
}
