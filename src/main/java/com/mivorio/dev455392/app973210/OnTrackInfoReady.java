/*
 * Forwards lookup results down a chain of overridable callbacks, each default passing to a plainer
 * form, down to the (item, station) form, which does nothing. A subclass overrides the level it
 * cares about and holds its screen only weakly.
 */
package com.mivorio.dev455392.app973210;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Receives what a track-info lookup found, on the main thread. A screen overrides the form it
 * wants; each form hands on to the next plainer one: tags go to the four tag strings, and those
 * and a station status go to (item, station). A failure gives the null form of the lookup's
 * result, unless onError is overridden.
 */
public abstract class OnTrackInfoReady {
    private final WeakReference<Activity> target;
    /** Set by the task: a station status lookup, rather than a tag read. */
    boolean forStation;

    public OnTrackInfoReady() {
        this(null);
    }

    public OnTrackInfoReady(Activity target) {
        // A weak reference, so a pending lookup does not keep a closed screen alive; the
        // no-argument form wraps null, and getTarget then always gives null.
        this.target = new WeakReference<Activity>(target);
    }

    /** The screen this listener reports to, or null once it is gone. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T getTarget() {
        return (T) target.get();
    }

    /** The station status of a live stream, or null for none; item may be null. */
    public void onTrackInfoReady(AudioItem item, StreamStatus info) {
    }

    /** The station status of a live stream; null means it could not be read. */
    public void onTrackInfoReady(StreamStatus info) {
        onTrackInfoReady((AudioItem) null, info);
    }

    /** The tags of a track; null means they could not be read. */
    public void onTrackInfoReady(TrackInfo tags) {
        if (tags == null)
            onTrackInfoReady(null, null, null, null);
        else
            onTrackInfoReady(tags.title, tags.album, tags.artist, tags.year);
    }

    public void onTrackInfoReady(String title, String album, String artist, String year) {
        // The four strings are dropped here, so a subclass that overrides only the (item, station)
        // form sees null, null for a tag result.
        onTrackInfoReady((AudioItem) null, (StreamStatus) null);
    }

    /** The lookup failed; for a station the message is the stream's address. */
    public void onError(String message) {
        // forStation picks the null form; a failed tag read passes null tags, then four nulls,
        // then (null, null).
        if (forStation)
            onTrackInfoReady((StreamStatus) null);
        else
            onTrackInfoReady((TrackInfo) null);
    }
}
