/*
 * Runnable that closes the progress dialog and opens the track-info dialog for one item, filling
 * the screen's shared track-info fields first.
 */
package com.SoldeDex.andapps18;

/**
 * Fallback with no track info: shows the same dialog using only the item's title and description.
 */
final class Podcast2125ShowTrackInfoTask
implements Runnable {
    final Podcast2125 podcast;
    final AudioItem item;

    Podcast2125ShowTrackInfoTask(Podcast2125 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast2125.DIALOG_PROGRESS);
        this.podcast.resetTrackInfo();
        this.podcast.trackInfoTitle = this.item.title;
        // Blanked so artist, album, year and stream values left from an earlier item never show.
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.updateTrackInfo();
        // Raised just before showDialog, after every field is filled.
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(Podcast2125.DIALOG_TRACK_INFO);
    }
}
