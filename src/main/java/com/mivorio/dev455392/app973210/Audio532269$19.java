package com.mivorio.dev455392.app973210;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports in a long toast that the track info could not be fetched.
 */
final class Audio532269$19 implements Runnable {

    //region Fields
    final Audio532269 owner;
    //endregion Fields

    //region Constructor (1)
    Audio532269$19(Audio532269 audio) {
        owner = audio;
    }
    //endregion Constructor (1)

    //region Public Methods
    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
    //endregion Public Methods
}
