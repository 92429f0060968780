package android.support.v4.view;

import android.view.View;

/** Stand-in for the support library's ViewCompat under its shrunk name r; hands the work to {@link View}. */
public class r {

    private r() {
    }

    /** postInvalidateOnAnimation: redraw at the next animation frame. */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
