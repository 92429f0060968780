/*
 * Passes metadata download events for one audio item to the Podcast2128 activity. Shoutcast info
 * goes to showTrackInfo, and the error message of download type -3 or -1 is stored in lastBadHtml.
 */
package com.SoldeDex.andapps18;

final class Podcast2128DownloadListener implements MetadataTask.DownloadListener {
    final Podcast2128 podcast;
    final AudioItem item;

    Podcast2128DownloadListener(Podcast2128 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        podcast.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String message, int downloadType) {
        // Errors of any other download type leave lastBadHtml unchanged.
        if(downloadType == -3 || downloadType == -1) {
            podcast.lastBadHtml = message;
        }
    }
}
