/*
 * Passes a metadata download's results for one AudioItem to the podcast object: Shoutcast info
 * goes to showTrackInfo with that item, and for error codes -3 and -1 the HTML is kept in
 * lastBadHtml.
 */
package com.SoldeDex.andapps18;

final class PodcastItemCallback implements MetadataTask.DownloadListener {
    private final Podcast_1585200176_f42cb59d1a podcast;
    private final AudioItem item;

    PodcastItemCallback(Podcast_1585200176_f42cb59d1a podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;

    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        podcast.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Any other code is ignored, leaving lastBadHtml as it was.
        if (code == -3 || code == -1) {
            podcast.lastBadHtml = html;
        }
    }

}
