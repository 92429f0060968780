/*
 * Passes metadata download results for one AudioItem to a Podcast2127 screen: Shoutcast info goes
 * to showTrackInfo, and the HTML from an error is kept in lastBadHtml.
 */
package com.SoldeDex.andapps18;

final class Podcast2127MetadataListener implements MetadataTask.DownloadListener
{
   final Podcast2127 podcast;
   final AudioItem item;

   Podcast2127MetadataListener(Podcast2127 paramPodcast, AudioItem paramAudioItem)
   {
      this.podcast = paramPodcast;
      this.item = paramAudioItem;
   }

   @Override
   public final void onShoutcastInfo(ShoutcastInfo info)
   {
      this.podcast.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String html, int statusCode)
   {
      // Only status codes -3 and -1 keep the HTML; other errors are ignored.
      if ((statusCode == -3) || (statusCode == -1))
      {
         this.podcast.lastBadHtml = html;
      }
   }
}
