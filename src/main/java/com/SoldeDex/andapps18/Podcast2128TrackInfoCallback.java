/*
 * Fills the Podcast2128 track-info dialog when a TrackInfo lookup returns. It closes the progress
 * dialog and resets the activity's track fields. It takes the title and description from the item
 * and the artist, album and year from the result, then refreshes the view and shows dialog 2.
 */
package com.SoldeDex.andapps18;

final class Podcast2128TrackInfoCallback implements TrackInfoCallback  {
    final Podcast2128 podcast;
    final AudioItem item;

    Podcast2128TrackInfoCallback(Podcast2128 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 shows the progress of fetching track info, dialog 2 the track info
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.trackInfoTitle = item.title;
        if(trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The Shoutcast field is blanked on both paths, because TrackInfo supplies no value for it
        // here.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackView();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
