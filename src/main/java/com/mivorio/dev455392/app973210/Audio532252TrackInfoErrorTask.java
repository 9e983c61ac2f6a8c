/*
 * Runs when the track info lookup for Audio532252 fails.
 */
package com.mivorio.dev455392.app973210;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports in a long toast that the track info could not be fetched.
 */
final class Audio532252TrackInfoErrorTask implements Runnable {

    final Audio532252 owner;

    Audio532252TrackInfoErrorTask(Audio532252 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // Unlike the success paths, it neither clears the pending lookup nor changes the owner's
        // track info fields or showingTrackInfo, and dialog 2 is not opened.
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
