/*
 * Runnable that closes dialog 3 and fills the activity's track-info fields from one AudioItem's
 * title and description. It blanks artist, album, year and Shoutcast text, refreshes the views,
 * then opens dialog 2.
 */
package com.SoldeDex.andapps18;

// Referenced classes of package com.SoldeDex.andapps18:
//            AudioItem, Podcast2129

final class Podcast2129ShowTrackInfoTask
    implements Runnable
{

    @Override
    public final void run()
    {
        mContext.removeDialog(3);
        mContext.resetTrackInfo();
        mContext.trackInfoTitle = item.title;
        // Cleared so text from an earlier item does not carry over.
        mContext.trackInfoArtist = "";
        mContext.trackInfoAlbum = "";
        mContext.trackInfoYear = "";
        mContext.trackInfoShoutcast = "";
        mContext.trackInfoDescription = item.description;
        mContext.updateTrackInfo();
        mContext.showingTrackInfo = true;
        mContext.showDialog(2);
    }

    final Podcast2129 mContext;
    final AudioItem item;

    Podcast2129ShowTrackInfoTask(Podcast2129 podcast2129, AudioItem audioitem)
    {
        mContext = podcast2129;
        item = audioitem;
    }
}
