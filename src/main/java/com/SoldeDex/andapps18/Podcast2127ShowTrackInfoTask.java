/*
 * Runnable that shows the track-info dialog for an AudioItem using only its title and description.
 * It removes dialog 3, resets the fields, fills in title and description, and sets the other
 * fields empty before showing dialog 2.
 */
package com.SoldeDex.andapps18;

final class Podcast2127ShowTrackInfoTask implements Runnable
{
   final Podcast2127 podcast;
   final AudioItem item;

   Podcast2127ShowTrackInfoTask(Podcast2127 paramPodcast, AudioItem paramAudioItem)
   {
      this.podcast = paramPodcast;
      this.item = paramAudioItem;
   }

   @Override
   public final void run()
   {
      this.podcast.removeDialog(3);
      this.podcast.resetTrackInfo();
      this.podcast.trackInfoTitle = this.item.title;
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.description;
      // The fields are filled before updateTrackInfo and showDialog, so the dialog shows this
      // item's values.
      this.podcast.updateTrackInfo();
      this.podcast.showingTrackInfo = true;
      this.podcast.showDialog(2);
   }
}
