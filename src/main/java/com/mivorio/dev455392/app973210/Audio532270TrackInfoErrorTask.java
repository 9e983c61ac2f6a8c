/*
 * Runs when the track info lookup for Audio532270 fails. The owner's track info fields, its
 * pending lookup and showingTrackInfo stay as they were.
 */
package com.mivorio.dev455392.app973210;

import android.widget.Toast;

final class Audio532270TrackInfoErrorTask implements Runnable {
	final Audio532270 outer;

	Audio532270TrackInfoErrorTask(Audio532270 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
        // The loading dialog is closed and a toast is shown. No track info dialog is opened.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
