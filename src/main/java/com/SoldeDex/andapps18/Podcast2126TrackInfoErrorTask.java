/*
 * Runnable run when track info cannot be fetched: it closes dialog 3 on the Podcast2126 screen and
 * shows a long toast instead of dialog 2.
 */
package com.SoldeDex.andapps18;

import android.widget.Toast;

final class Podcast2126TrackInfoErrorTask
    implements Runnable
{

    final Podcast2126 podcast;

    Podcast2126TrackInfoErrorTask(Podcast2126 podcast2126)
    {
    	podcast = podcast2126;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // Dialog 3 is dismissed first, so only the toast remains.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
