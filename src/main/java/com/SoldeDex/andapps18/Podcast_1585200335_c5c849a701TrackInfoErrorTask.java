package com.SoldeDex.andapps18;

import android.widget.Toast;

final class Podcast_1585200335_c5c849a701TrackInfoErrorTask implements Runnable {
	final Podcast_1585200335_c5c849a701 this$0;

	Podcast_1585200335_c5c849a701TrackInfoErrorTask(final Podcast_1585200335_c5c849a701 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 without opening dialog 2; the failure shows only as a long toast.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
