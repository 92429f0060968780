/*
 * Shows track info built only from the item's own title and description. It removes the progress
 * dialog, resets the activity's track fields, blanks artist, album, year and Shoutcast, refreshes
 * the view and opens dialog 2.
 */
package com.SoldeDex.andapps18;

final class Podcast2128ShowInfoRunnable implements Runnable {
    final Podcast2128 podcast;
    final AudioItem item;

    Podcast2128ShowInfoRunnable(Podcast2128 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 shows the progress of fetching track info, dialog 2 the track info
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackView();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
