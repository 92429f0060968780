package com.SoldeDex.andapps18;

final class Podcast_1585200335_c5c849a701TrackInfoCallback implements TrackInfoCallback {
	final Podcast_1585200335_c5c849a701 this$0;
	final AudioItem item;

	Podcast_1585200335_c5c849a701TrackInfoCallback(final Podcast_1585200335_c5c849a701 activity, final AudioItem audioItem) {
		this.this$0 = activity;
		this.item = audioItem;
	}

	/** Update GUI with track info */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year so values from the previous track are not
		// shown.
		if(info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		// All fields are filled before showDialog(2), so the dialog reads the new values.
		this.this$0.updateTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
