/*
 * Runnable that closes dialog 3 on the activity and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.SoldeDex.andapps18;

import android.widget.Toast;

final class Podcast_1585200335_c5c849a701TrackInfoErrorTask implements Runnable {
	final Podcast_1585200335_c5c849a701 podcast;

	Podcast_1585200335_c5c849a701TrackInfoErrorTask(final Podcast_1585200335_c5c849a701 activity) {
		this.podcast = activity;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
