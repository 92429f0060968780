/*
 * Runnable for a failed track-info fetch: closes the progress dialog and shows a long toast in
 * place of the info dialog.
 */
package com.SoldeDex.andapps18;

import android.widget.Toast;

/**
 * Failure path: drops dialog 3 and shows a message.
 */
final class Podcast2125TrackInfoErrorTask
implements Runnable {
    final Podcast2125 podcast;

    Podcast2125TrackInfoErrorTask(Podcast2125 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // Removed rather than dismissed, so the next showDialog builds it anew.
        this.podcast.removeDialog(Podcast2125.DIALOG_PROGRESS);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
