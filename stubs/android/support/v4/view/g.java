package android.support.v4.view;

/** Stand-in for the support library's MenuItemCompat under its shrunk name g. */
public class g extends MenuItemCompat {
}
