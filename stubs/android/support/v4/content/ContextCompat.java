package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Stand-in for the support library's ContextCompat: hands the work to {@link Context}.
 */
public class ContextCompat {

    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /** startForegroundService from API 26, startService before. */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
