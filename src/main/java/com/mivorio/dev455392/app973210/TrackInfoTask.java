/*
 * Base for background lookups whose outcome reaches a listener on the main thread. onPostExecute
 * sends a null result to onError with the kept error string, and any other result to the
 * subclass's deliver.
 */
package com.mivorio.dev455392.app973210;

import android.os.AsyncTask;

/**
 * A track-info lookup that runs in the background while the screen shows its progress dialog,
 * then reports to its OnTrackInfoReady on the main thread: the result, or onError with the
 * message it kept when there is none.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    protected final OnTrackInfoReady listener;
    /** What went wrong, when doInBackground returns null. */
    protected String error;

    TrackInfoTask(OnTrackInfoReady listener, boolean forStation) {
        this.listener = listener;
        // Writes a flag on the shared listener, so the last task built on a listener decides its
        // forStation value.
        listener.forStation = forStation;
    }

    @Override
    protected void onPostExecute(R result) {
        if (result == null)
            listener.onError(error);
        else
            deliver(result);
    }

    protected abstract void deliver(R result);
}
