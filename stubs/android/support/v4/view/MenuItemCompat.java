package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's MenuItemCompat, handing the work to the framework
 * {@link MenuItem}. The item's action view (the refresh progress: actionViewClass
 * android.widget.ProgressBar with showAsAction collapseActionView in the menu) is shown while
 * expanded.
 */
public class MenuItemCompat {

    private MenuItemCompat() {
    }

    /** Shows the item's action view in place of the item; false if there is none. */
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    /** Puts the item back in place of its action view. */
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
