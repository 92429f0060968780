package com.SoldeDex.andapps18;

import android.os.Environment;

/** External storage state checks. */
public final class StorageUtils {

    private StorageUtils() {
    }

    /** Storage can be read: mounted, read-write or read-only. */
    public static boolean isStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Storage can be written: mounted read-write. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
