/*
 * Relays metadata results for one AudioItem to its activity. Shoutcast info is passed to
 * showTrackInfo with that item, and error codes -3 and -1 store the given string in lastBadHtml.
 */
package com.SoldeDex.andapps18;

final class Podcast_1585200415_c60c27114dMetadataListener implements MetadataTask.DownloadListener {
	final Podcast_1585200415_c60c27114d outer;
	final AudioItem item;
	
	Podcast_1585200415_c60c27114dMetadataListener(final Podcast_1585200415_c60c27114d activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onError(final String url, final int responseCode) {
		// Only codes -3 and -1 record the url in lastBadHtml; all other errors are ignored.
		if (responseCode == -3
				|| responseCode == -1) {
			outer.lastBadHtml = url;
		}
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
		this.outer.showTrackInfo(this.item, shoutcastInfo);
	}
	
}
