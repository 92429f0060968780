/*
 * Fills the activity's track-info fields once track metadata arrives, then removes dialog 3 and
 * shows dialog 2. Title and description come from the AudioItem. Artist, album and year come from
 * the TrackInfo, or become empty strings when it is null. The shoutcast field is always cleared.
 * Fields are reset before assignment and refreshed before the dialog shows.
 */
package com.SoldeDex.andapps18;

final class Podcast_1585200415_c60c27114dTrackInfoCallback implements TrackInfoCallback {
	final Podcast_1585200415_c60c27114d outer;
	final AudioItem item;
	
	Podcast_1585200415_c60c27114dTrackInfoCallback(final Podcast_1585200415_c60c27114d activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.resetTrackInfo();
		
		this.outer.trackInfoTitle = this.item.title;
		
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		}
		else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		
		this.outer.updateTrackInfo();

		this.outer.showingTrackInfo = true;

		this.outer.showDialog(2);
	}
	
}
