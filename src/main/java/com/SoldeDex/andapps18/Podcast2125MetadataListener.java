/*
 * Passes the results of one item's metadata download to the Podcast2125 screen: Shoutcast info is
 * shown for that item, and codes -3 or -1 store the failing URL in lastBadHtml.
 */
package com.SoldeDex.andapps18;

final class Podcast2125MetadataListener
implements MetadataTask.DownloadListener {
    final Podcast2125 podcast;
    final AudioItem item;

    Podcast2125MetadataListener(Podcast2125 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        this.podcast.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1) {
            this.podcast.lastBadHtml = url;
        }
    }
}
