package com.SoldeDex.andapps18;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Text for play times ("m:ss", "h:mm:ss") and download progress. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String formatMillis(long millis) {
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(long seconds) {
        long h = seconds / 3600;
        long m = (seconds / 60) % 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /** format gets the two sizes as text, e.g. downloading_x_of_y_bytesize. */
    public static String formatProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /** format gets the size as text, e.g. downloading_x_bytesize. */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** Kilobytes as an int, for ProgressBar progress and max. */
    public static int toKilobytes(long bytes) {
        return (int) (bytes / 1024);
    }
}
