package com.SoldeDex.andapps18;

final class Podcast_1585200335_c5c849a701ShowTrackInfoTask implements Runnable {
	final Podcast_1585200335_c5c849a701 this$0;
	final AudioItem item;

	Podcast_1585200335_c5c849a701ShowTrackInfoTask(final Podcast_1585200335_c5c849a701 activity, final AudioItem audioItem) {
		this.this$0 = activity;
		this.item = audioItem;
	}

	/** Update GUI with track info */
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.trackInfoTitle = this.item.title;
		// No lookup result is used here, so artist, album, year and shoutcast text are always
		// blank.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.updateTrackInfo();
		this.this$0.showingTrackInfo = true;
		// Fields are filled first so the dialog reads the new values.
		this.this$0.showDialog(2);
	}
}
