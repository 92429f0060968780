/*
 * Runnable that fills the activity's track-info fields from one audio item's own title and
 * description, then closes dialog 3 and opens dialog 2.
 */
package com.SoldeDex.andapps18;

final class Podcast_1585200335_c5c849a701ShowTrackInfoTask implements Runnable {
	final Podcast_1585200335_c5c849a701 podcast;
	final AudioItem item;

	Podcast_1585200335_c5c849a701ShowTrackInfoTask(final Podcast_1585200335_c5c849a701 activity, final AudioItem audioItem) {
		this.podcast = activity;
		this.item = audioItem;
	}

	/** Update GUI with track info */
	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		this.podcast.resetTrackInfo();
		this.podcast.trackInfoTitle = this.item.title;
		// No tag data exists on this path, so artist, album, year and Shoutcast text are set to
		// empty strings.
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.updateTrackInfo();
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
