/*
 * Reports a failed track-info lookup on the Podcast2128 activity: it removes the progress dialog
 * and shows a long toast with the unable_to_get_track_info string.
 */
package com.SoldeDex.andapps18;

import android.widget.Toast;

final class Podcast2128ErrorRunnable implements Runnable {
    final Podcast2128 podcast;

    Podcast2128ErrorRunnable(Podcast2128 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // Dialog 3 shows the progress of fetching track info
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
