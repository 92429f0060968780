/*
 * Runnable that removes dialog 3 from the podcast object and shows a long toast with the
 * unable_to_get_track_info text, using that object as the toast's context.
 */
package com.SoldeDex.andapps18;

import android.widget.Toast;

final class PodcastTrackInfoErrorTask implements Runnable {
    private final Podcast_1585200176_f42cb59d1a podcast;

    PodcastTrackInfoErrorTask(Podcast_1585200176_f42cb59d1a activity) {
        this.podcast = activity;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast toast;
        toast = Toast.makeText(podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        toast.show();

    }

}
