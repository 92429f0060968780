package com.SoldeDex.andapps18;

/**
 * Shows track info once a download finishes.
 */
final class Podcast2128DownloadListener implements DownloadUtil.DownloadListener {
    final Podcast2128 podcast;
    final AudioItem item;

    Podcast2128DownloadListener(Podcast2128 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(String message, int downloadType) {
        // Only download types -3 and -1 keep the message in lastBadHtml; other errors are dropped.
        if(downloadType == -3 || downloadType == -1) {
            podcast.lastBadHtml = message;
        }
    }
}
