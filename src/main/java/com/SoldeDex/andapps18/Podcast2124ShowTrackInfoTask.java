package com.SoldeDex.andapps18;

/**
 * Shows the track info dialog with only the audio item's own title and
 * description, leaving the other fields empty.
 */
final class Podcast2124ShowTrackInfoTask implements Runnable {

    /**
     * A reference to the player activity.
     */
    final Podcast2124 outer;

    /**
     * The item whose metadata to show to the user.
     */
    final AudioItem item;

    /**
     * @param player a reference to the player activity
     * @param itemToChange the item whose metadata to show
     */
    Podcast2124ShowTrackInfoTask(Podcast2124 player, AudioItem itemToChange) {

        super();
        outer = player;
        item = itemToChange;
    }

    @Override
    public final void run() {

        outer.removeDialog(3);
        outer.resetTrackInfoViews();

        // Only the item's own title and description are shown; all other fields are cleared.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
