/*
 * A one-method callback that takes a lookup's TrackInfo.
 */
package com.mivorio.dev455392.app973210;

/**
 * Shows the track-info dialog for the tags a lookup read; null means blank tags.
 */
public interface ResultCallback {
    void onResult(TrackInfo info);
}
