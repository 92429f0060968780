package com.SoldeDex.andapps18;

import android.widget.Toast;

/** A {@link Runnable} that tells the user the track info could not be retrieved.
 */
final class Podcast2124TrackInfoErrorTask implements Runnable {

    /**
     * The player activity, also used as the context for the toast.
     */
    final Podcast2124 outer;

    /**
     * @param player a reference to the player activity
     */
    Podcast2124TrackInfoErrorTask(Podcast2124 player) {

        super();
        outer = player;
    }

    @Override
    public final void run() {

        // track info could not be retrieved
        outer.removeDialog(3);
        // LENGTH_LONG is used, and no dialog is left showing after the removal above.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
