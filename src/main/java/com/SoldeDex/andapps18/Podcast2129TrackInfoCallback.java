/*
 * Receives the result of a track-info lookup for one AudioItem, closes dialog 3 on the Podcast2129
 * screen, fills that screen's track-info fields from the result and the item, and then shows
 * dialog 2.
 */
package com.SoldeDex.andapps18;

// Referenced classes of package com.SoldeDex.andapps18:
//            TrackInfoCallback, Podcast2129, TrackInfo, AudioItem

final class Podcast2129TrackInfoCallback
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        mContext.removeDialog(3);
        mContext.resetTrackInfo();
        mContext.trackInfoTitle = item.title;
        // When no track info arrived, artist, album and year are cleared to empty strings; the
        // title and description always come from the item.
        if(trackinfo != null)
        {
            mContext.trackInfoArtist = trackinfo.artist;
            mContext.trackInfoAlbum = trackinfo.album;
            mContext.trackInfoYear = trackinfo.year;
        } else
        {
            mContext.trackInfoArtist = "";
            mContext.trackInfoAlbum = "";
            mContext.trackInfoYear = "";
        }
        mContext.trackInfoShoutcast = "";
        mContext.trackInfoDescription = item.description;
        // The fields are refreshed before dialog 2 opens, so the dialog shows the new values.
        mContext.updateTrackInfo();
        mContext.showingTrackInfo = true;
        mContext.showDialog(2);
    }

    final Podcast2129 mContext;
    final AudioItem item;

    Podcast2129TrackInfoCallback(Podcast2129 podcast2129, AudioItem audioitem)
    {
        mContext = podcast2129;
        item = audioitem;
    }
}
