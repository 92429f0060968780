package android.support.v4.view;

import android.view.View;

/** Stand-in for the support library's ViewCompat; hands the work to {@link View}. */
public class ViewCompat {

    private ViewCompat() {
    }

    /** Redraw at the next animation frame. */
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
