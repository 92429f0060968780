/*
 * Callback for a track lookup on one audio item: copies artist, album and year from the result,
 * plus the item's own title and description, into the activity, then swaps dialog 3 for dialog 2.
 */
package com.SoldeDex.andapps18;

final class Podcast_1585200335_c5c849a701TrackInfoCallback implements TrackInfoCallback {
	final Podcast_1585200335_c5c849a701 podcast;
	final AudioItem item;

	Podcast_1585200335_c5c849a701TrackInfoCallback(final Podcast_1585200335_c5c849a701 activity, final AudioItem audioItem) {
		this.podcast = activity;
		this.item = audioItem;
	}

	/** Update GUI with track info */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.podcast.removeDialog(3);
		this.podcast.resetTrackInfo();
		this.podcast.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with these three fields blank.
		if(info != null) {
			this.podcast.trackInfoArtist = info.artist;
			this.podcast.trackInfoAlbum = info.album;
			this.podcast.trackInfoYear = info.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}

		// Shoutcast text is cleared on both branches.
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.updateTrackInfo();
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
