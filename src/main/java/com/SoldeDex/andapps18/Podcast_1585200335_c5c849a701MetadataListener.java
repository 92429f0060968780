/*
 * Forwards metadata download results for one audio item to the podcast activity: Shoutcast info is
 * shown for that item, and some errors keep the returned HTML.
 */
package com.SoldeDex.andapps18;

final class Podcast_1585200335_c5c849a701MetadataListener implements MetadataTask.DownloadListener {
	final Podcast_1585200335_c5c849a701 podcast;
	final AudioItem item;

	Podcast_1585200335_c5c849a701MetadataListener(final Podcast_1585200335_c5c849a701 activity, final AudioItem audioItem) {
		this.podcast = activity;
		this.item = audioItem;
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo info) {
		this.podcast.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// The HTML is stored only for codes -3 and -1; any other code is ignored.
		if(errorCode == -3 || errorCode == -1) {
			this.podcast.lastBadHtml = html;
		}

	}
}
