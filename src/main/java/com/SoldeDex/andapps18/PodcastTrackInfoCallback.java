/*
 * Receives track info for one AudioItem and fills the podcast object's track-info fields: title
 * and description from the item, artist, album and year from the TrackInfo, and an empty Shoutcast
 * text. It then removes dialog 3, calls updateTrackInfo, sets showingTrackInfo and shows dialog 2.
 */
package com.SoldeDex.andapps18;

final class PodcastTrackInfoCallback implements TrackInfoCallback {
    private final Podcast_1585200176_f42cb59d1a podcast;
    private final AudioItem item;

    PodcastTrackInfoCallback(Podcast_1585200176_f42cb59d1a activity,
                                    AudioItem item) {
        this.podcast = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.trackInfoTitle = item.title;

        // A null TrackInfo gives empty strings for artist, album and year instead of failing.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }

        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.updateTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

}
