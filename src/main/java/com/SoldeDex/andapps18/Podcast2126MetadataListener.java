/*
 * Relays a metadata download for one item to the owning Podcast2126 screen: received stream info
 * goes to showTrackInfoDialog together with the item, while errors may record the failing text on
 * that screen.
 */
package com.SoldeDex.andapps18;

final class Podcast2126MetadataListener implements MetadataTask.DownloadListener
{

    final Podcast2126 podcast;
    final AudioItem item;

    Podcast2126MetadataListener(Podcast2126 podcast2126, AudioItem audioitem)
    {
    	this.podcast = podcast2126;
    	this.item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        podcast.showTrackInfoDialog(item, shoutcastinfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the message in lastInfoHtml; other errors are ignored.
        if(code == -3 || code == -1)
            podcast.lastInfoHtml = html;
    }
}
