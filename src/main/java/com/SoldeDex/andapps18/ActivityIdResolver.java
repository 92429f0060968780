package com.SoldeDex.andapps18;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Identifies a screen by the title resource of its manifest entry (its android:label), and gives
 * that title back as text.
 */
public final class ActivityIdResolver {

    private ActivityIdResolver() {
    }

    /** The id of the context's own activity, or -1 when it has no title. */
    public static int getActivityId(Context context) {
        return getActivityId(context, context.getClass().getName());
    }

    /** The id of the named activity of this app, or -1 when it has no title. */
    public static int getActivityId(Context context, String className) {
        try {
            int label = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, className), 0).labelRes;
            return label != 0 ? label : -1;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** The screen's title; the app's name for -1. */
    public static String getActivityName(Context context, int id) {
        if (id == -1) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getString(id);
    }
}
