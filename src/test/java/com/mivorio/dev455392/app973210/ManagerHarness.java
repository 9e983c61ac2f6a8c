/*
 * Registers a local broadcast receiver for one screen's playlist-manager broadcasts, builds action
 * intents under the same prefix with a filename extra, and records each broadcast as a short
 * string plus the full intent. Read the strings through results(), which first idles the main
 * looper so that pending local broadcasts are delivered. The static list() builds three-part test
 * playlists from "uri:TYPE" entries.
 */
package com.mivorio.dev455392.app973210;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Sends a playlist manager's intents and collects its local broadcasts, as a screen would. */
final class ManagerHarness {
    static final String EXTRA = "com.mivorio.dev455392.app973210.PlaylistManager.extra.";
    final Context context = RuntimeEnvironment.getApplication();
    private final String prefix;
    private final List<String> received = new ArrayList<>();
    /**
     * Full intents in arrival order, kept beside the strings so tests can read other extras.
     */
    final List<Intent> intents = new ArrayList<>();

    /** screen: e.g. "Audio532252". */
    ManagerHarness(String screen) {
        prefix = "com.mivorio.dev455392.app973210." + screen + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Skips the prefix plus the 10 characters of "broadcast.", so the action prefix +
                // "broadcast.ERROR" with no STATUS extra is stored as "ERROR".
                received.add(intent.getAction().substring(prefix.length() + 10)
                        + (status == null ? "" : " " + status));
                intents.add(intent);
            }
        }, filter);
    }

    Intent intent(String action, String filename) {
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /** The broadcasts so far, each as "NAME" or "NAME STATUS". */
    List<String> results() {
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    /** A list built from the entries "uri:TYPE". */
    static Playlist list(String id, String... entries) {
        String[] files = new String[entries.length];
        String[] types = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            files[i] = entries[i].substring(0, entries[i].lastIndexOf(':'));
            types[i] = entries[i].substring(entries[i].lastIndexOf(':') + 1);
        }
        return new Playlist.PlaylistBuilder(id, "name of " + id)
                .addTracks(files, files, null, types).build();
    }
}
