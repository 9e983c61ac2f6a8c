/*
 * Checks that Audio532269_PlaylistManager saves the current list and loads it back. The test saves
 * a list, clears the static current list, and then has the manager handle its own load intent. The
 * load must restore the same items in the same order and hand the list to AudioService. It must
 * also mark the status FRESH and send an intent that carries the playlist id.
 */
package com.mivorio.dev455392.app973210;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio532269_PlaylistManagerTest {
    private final ManagerHarness h = new ManagerHarness("Audio532269");
    private final Audio532269_PlaylistManager pm =
            Robolectric.buildService(Audio532269_PlaylistManager.class).create().get();

    @Test
    public void savedListLoadsBack() {
        Playlist saved = ManagerHarness.list("Audio532269", "a.wav:ASSET", "http://h/b.wav:REMOTE");
        Audio532269_PlaylistManager.setCurrentPlaylist(saved);
        pm.onHandleIntent(h.intent("SAVE", "list.json"));
        // Clearing the current list makes the load, not the earlier save, the only source of what
        // getCurrentPlaylist returns afterwards.
        Audio532269_PlaylistManager.setCurrentPlaylist(null);
        pm.onHandleIntent(Audio532269_PlaylistManager.createLoadIntent(h.context, "list.json"));

        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), h.results());
        assertEquals("Audio532269", h.intents.get(1).getStringExtra(ManagerHarness.EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio532269_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(saved) && loaded.hasSameOrder(saved));
        assertEquals(loaded, AudioService.loadedPlaylist);
        assertEquals(PlaylistStatus.FRESH, Audio532269_PlaylistManager.getStatus(pm));
    }
}
