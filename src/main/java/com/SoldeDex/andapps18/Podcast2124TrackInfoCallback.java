package com.SoldeDex.andapps18;

/**
 * A {@link com.SoldeDex.andapps18.TrackInfoCallback} implementation that
 * shows the metadata of a track in the player's track info dialog.
 *
 * @see com.SoldeDex.andapps18.Podcast2124
 */
final class Podcast2124TrackInfoCallback implements TrackInfoCallback {

    /**
     * A reference to the player activity.
     */
    final Podcast2124 outer;

    /**
     * The audio item whose metadata is being requested.
     */
    final AudioItem item;

    /**
     * @param player a reference to the player activity
     * @param itemToChange the audio item whose metadata
     * has been requested
     */
    Podcast2124TrackInfoCallback(Podcast2124 player, AudioItem itemToChange) {

        super();
        outer = player;
        item = itemToChange;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {

        // Views are reset and the fields filled and refreshed before showDialog, so the dialog
        // shows this item's values.
        outer.removeDialog(3);
        outer.resetTrackInfoViews();

        outer.trackInfoTitle = item.title;
        // A null info gives empty strings rather than nulls, so the views never receive null.
        if (null != info) {

            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else {

            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
