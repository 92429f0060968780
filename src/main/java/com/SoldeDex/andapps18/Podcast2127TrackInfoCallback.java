/*
 * Fills the track-info dialog from a TrackInfo lookup. It removes dialog 3 and resets the fields,
 * then takes title and description from the AudioItem and artist, album and year from the result,
 * and finally refreshes the fields and shows dialog 2.
 */
package com.SoldeDex.andapps18;

final class Podcast2127TrackInfoCallback implements TrackInfoCallback
{
   final Podcast2127 podcast;
   final AudioItem item;

   Podcast2127TrackInfoCallback(Podcast2127 paramPodcast, AudioItem paramAudioItem)
   {
      this.podcast = paramPodcast;
      this.item = paramAudioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      this.podcast.removeDialog(3);
      this.podcast.resetTrackInfo();
      this.podcast.trackInfoTitle = this.item.title;
      if (trackInfo != null)
      {
         this.podcast.trackInfoArtist = trackInfo.artist;
         this.podcast.trackInfoAlbum = trackInfo.album;
         this.podcast.trackInfoYear = trackInfo.year;
      }
      else
      {
         this.podcast.trackInfoArtist = "";
         this.podcast.trackInfoAlbum = "";
         this.podcast.trackInfoYear = "";
      }
      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.description;
      this.podcast.updateTrackInfo();
      this.podcast.showingTrackInfo = true;
      this.podcast.showDialog(2);
   }
}
