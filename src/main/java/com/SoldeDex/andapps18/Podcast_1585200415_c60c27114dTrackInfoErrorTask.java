/*
 * Runnable for a failed track-info lookup that shows the unable-to-get-track-info message as a
 * long toast once dialog 3 is gone.
 */
package com.SoldeDex.andapps18;

import android.widget.Toast;

final class Podcast_1585200415_c60c27114dTrackInfoErrorTask implements Runnable {
	final Podcast_1585200415_c60c27114d outer;
	
	Podcast_1585200415_c60c27114dTrackInfoErrorTask(final Podcast_1585200415_c60c27114d activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed first; no track-info fields are changed.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
