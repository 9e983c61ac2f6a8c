package com.mivorio.dev455392.app973210;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. For now only what the playlist managers hand over: the list they loaded,
 * or the source of an expansion; playback builds on these.
 */
public class AudioService extends Service {
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /** The list a manager last loaded from its file. */
    static volatile Playlist loadedPlaylist;
    /** The list a manager last expanded; the manager's current list is now its expansion. */
    static volatile Playlist expandedSource;

    /** Called by a manager after a fresh load. */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called by a manager with the source list, while its current list becomes the expanded one. */
    static void onPlaylistExpanded(Playlist source) {
        expandedSource = source;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
