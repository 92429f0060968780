/*
 * Fills the Podcast2125 track-info fields for one audio item when track info arrives, then
 * replaces the progress dialog with the track-info dialog.
 */
package com.SoldeDex.andapps18;

final class Podcast2125TrackInfoCallback
implements TrackInfoCallback {
    final Podcast2125 podcast;
    final AudioItem item;

    Podcast2125TrackInfoCallback(Podcast2125 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(Podcast2125.DIALOG_PROGRESS);
        // Resetting first means no field from a previous item survives; the title and description
        // always come from the item.
        this.podcast.resetTrackInfo();
        this.podcast.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // All fields are set before updateTrackInfo runs, and showingTrackInfo is flagged before
        // the dialog is shown.
        this.podcast.updateTrackInfo();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(Podcast2125.DIALOG_TRACK_INFO);
    }
}
