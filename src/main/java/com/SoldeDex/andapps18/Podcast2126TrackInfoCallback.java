/*
 * Callback that receives looked-up TrackInfo for an audio item, fills Podcast2126's track-info
 * fields from it and from the item, then removes dialog 3 and shows dialog 2.
 */
package com.SoldeDex.andapps18;

final class Podcast2126TrackInfoCallback implements TrackInfoCallback
{

    final Podcast2126 podcast;
    final AudioItem item;

    Podcast2126TrackInfoCallback(Podcast2126 podcast2126, AudioItem audioitem)
    {
    	this.podcast = podcast2126;
    	this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank and only the
        // item's own title and description filled in.
        if(trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
