/*
 * Relays metadata results for one AudioItem to a Podcast2129. Shoutcast info goes to showTrackInfo
 * together with that item, and error HTML is stored in lastBadHtml only for codes -3 and -1.
 */
package com.SoldeDex.andapps18;

// Referenced classes of package com.SoldeDex.andapps18:
//            AudioItem, Podcast2129, ShoutcastInfo, MetadataTask

final class Podcast2129MetadataListener implements MetadataTask.DownloadListener
{

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        mContext.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any other code leaves the stored HTML as it was.
        if(i == -3 || i == -1)
            mContext.lastBadHtml = s;
    }

    final Podcast2129 mContext;
    final AudioItem item;

    Podcast2129MetadataListener(Podcast2129 podcast2129, AudioItem audioitem)
    {
        mContext = podcast2129;
        item = audioitem;
    }
}
