package com.SoldeDex.andapps18;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads the foreground colour of a theme named by an attribute of the activity's theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the attribute refers to in the context's theme, or 0 when it is unset. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** A context themed with the style, to read that theme's colours from. */
    public static Context getThemeColor(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The theme's primary text colour, the colour of text and icons drawn on it. */
    public static int getTextColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, 0xFF000000);
        } finally {
            a.recycle();
        }
    }
}
