package com.SoldeDex.andapps18;

/**
 * Passes the download results for one item to the activity.
 */
final class PodcastItemCallback implements MetadataFetchTask.DownloadListener {
    private final PodcastActivity podcast;
    private final AudioItem item;

    PodcastItemCallback(PodcastActivity podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;

    }

    @Override
    public final void onItemLoaded(DownloadResult result) {
        podcast.handleDownloadResult(item, result);
    }

    @Override
    public final void onItemError(String html, int code) {
        // Only these two codes keep the page in lastBadHtml; other errors are dropped.
        if (code == -3 || code == -1) {
            podcast.lastBadHtml = html;
        }
    }

}
