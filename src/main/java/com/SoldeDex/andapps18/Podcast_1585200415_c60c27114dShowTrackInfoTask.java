package com.SoldeDex.andapps18;

final class Podcast_1585200415_c60c27114dShowTrackInfoTask implements Runnable {
	final Podcast_1585200415_c60c27114d outer;
	final AudioItem item;
	
	Podcast_1585200415_c60c27114dShowTrackInfoTask(final Podcast_1585200415_c60c27114d activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This fills the same fields as the onTrackInfo callback, but artist, album and year are
		// always empty.
		this.outer.removeDialog(3);
		this.outer.resetTrackInfo();
		
		this.outer.trackInfoTitle = this.item.title;
		
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		
		this.outer.updateTrackInfo();

		this.outer.showingTrackInfo = true;
		
		this.outer.showDialog(2);
	}
	
}
