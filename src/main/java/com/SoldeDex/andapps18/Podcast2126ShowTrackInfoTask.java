/*
 * Runnable that fills Podcast2126's track-info fields from an audio item's own title and
 * description, with artist, album, year and shoutcast left blank, then removes dialog 3 and shows
 * dialog 2.
 */
package com.SoldeDex.andapps18;

final class Podcast2126ShowTrackInfoTask
    implements Runnable
{

    final Podcast2126 podcast;
    final AudioItem item;

    Podcast2126ShowTrackInfoTask(Podcast2126 podcast2126, AudioItem audioitem)
    {
    	podcast = podcast2126;
    	item = audioitem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
