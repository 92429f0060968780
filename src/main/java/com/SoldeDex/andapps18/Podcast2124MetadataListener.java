package com.SoldeDex.andapps18;

/**
 * A {@link com.SoldeDex.andapps18.MetadataTask.DownloadListener}
 * implementation that passes the downloaded metadata of a track to the player.
 */
final class Podcast2124MetadataListener
        implements MetadataTask.DownloadListener {

    /**
     * Reference to the player activity.
     */
    final Podcast2124 outer;

    /**
     * The audio item whose metadata is being requested.
     */
    final AudioItem item;

    /**
     * @param player the player activity
     * @param itemToChange the audio item whose metadata is requested
     */
    Podcast2124MetadataListener(Podcast2124 player, AudioItem itemToChange) {

        super();
        outer = player;
        item = itemToChange;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {

        // The item and the downloaded result are handed to the player as they are.
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String webPageContent, int whichError) {

        // keep the page content for error codes -3 and -1
        if (whichError == -3 || whichError == -1) {

            outer.lastBadHtml = webPageContent;
        }
    }
}
