package com.SoldeDex.andapps18;

final class Podcast_1585200415_c60c27114d$17 implements Runnable {
	final Podcast_1585200415_c60c27114d outer;
	final AudioItem item;
	
	Podcast_1585200415_c60c27114d$17(final Podcast_1585200415_c60c27114d activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This fills the same fields as the onTrackInfo callback, but artist, album and year are
		// always empty. access$4900 runs before the fields are set, not after.
		this.outer.removeDialog(3);
		Podcast_1585200415_c60c27114d.access$4700(this.outer);
		
		Podcast_1585200415_c60c27114d.access$4900(this.outer);
		
		this.outer.trackInfoTitle = this.item.title;
		
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		
		Podcast_1585200415_c60c27114d.access$4500(this.outer);

		this.outer.showingTrackInfo = true;
		
		this.outer.showDialog(2);
	}
	
}
