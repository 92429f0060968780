/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched,
 * with the Podcast2127 screen as the toast's context.
 */
package com.SoldeDex.andapps18;

import android.widget.Toast;

final class Podcast2127TrackInfoErrorTask implements Runnable
{
   final Podcast2127 podcast;

   Podcast2127TrackInfoErrorTask(Podcast2127 paramPodcast)
   {
      this.podcast = paramPodcast;
   }

   @Override
   public final void run()
   {
      this.podcast.removeDialog(3);
      Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
