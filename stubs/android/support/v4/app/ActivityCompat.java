package android.support.v4.app;

import android.app.Activity;

/** Stand-in for the support library's ActivityCompat: hands the work to {@link Activity}. */
public class ActivityCompat {

    private ActivityCompat() {
    }

    /** The answer arrives in the activity's onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
