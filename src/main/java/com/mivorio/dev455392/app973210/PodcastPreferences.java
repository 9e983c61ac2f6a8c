/*
 * Reads the chosen stream type from a private preferences file, falling back to STREAM when none
 * is stored.
 */
package com.mivorio.dev455392.app973210;

import android.content.Context;

/**
 * The user's settings for podcasts, kept in the app's preferences.
 */
public final class PodcastPreferences {
    static final String PREFERENCES = "com.mivorio.dev455392.app973210.PodcastPreferences";
    static final String STREAM_TYPE = "STREAM_TYPE";

    private PodcastPreferences() {
    }

    public static StreamType getStreamType(Context context) {
        String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(STREAM_TYPE, StreamType.STREAM.name());
        // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
        return StreamType.valueOf(name);
    }
}
