/*
 * Runnable that fills the podcast object's track-info fields for one AudioItem from its title and
 * description only, with empty artist, album, year and Shoutcast text. Before filling it removes
 * dialog 3 and calls resetTrackInfo; afterward it calls updateTrackInfo, sets showingTrackInfo and
 * shows dialog 2.
 */
package com.SoldeDex.andapps18;

final class PodcastItemStartTask implements Runnable {
    private final Podcast_1585200176_f42cb59d1a podcast;
    private final AudioItem item;

    PodcastItemStartTask(Podcast_1585200176_f42cb59d1a activity,
                                 AudioItem item) {
        this.podcast = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();

        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.updateTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

}
