package com.SoldeDex.andapps18;

/**
 * Fallback with no track info: shows the same dialog using only the item's title and description.
 */
final class Podcast2125$17
implements Runnable {
    final Podcast2125 podcast;
    final AudioItem item;

    Podcast2125$17(Podcast2125 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast2125.access$4700(this.podcast);
        // Unlike the callback path, this call runs before the fields are filled.
        Podcast2125.access$4900(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast2125.access$4500(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
