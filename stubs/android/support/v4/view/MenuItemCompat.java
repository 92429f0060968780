package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's MenuItemCompat (also called as g), in its shrunk names:
 * b = expandActionView, a = collapseActionView, handed to the framework {@link MenuItem}. The
 * item's action view (the refresh progress: actionViewClass android.widget.ProgressBar with
 * showAsAction collapseActionView in the menu) is shown while expanded.
 */
public class MenuItemCompat {

    protected MenuItemCompat() {
    }

    /** Shows the item's action view in place of the item; false if there is none. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /** Puts the item back in place of its action view. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
