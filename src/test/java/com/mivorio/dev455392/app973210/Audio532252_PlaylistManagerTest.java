/*
 * Runs Audio532252_PlaylistManager's onHandleIntent directly on a Robolectric-built service, with
 * intents from ManagerHarness. Each test checks the status the manager keeps and the results the
 * harness records. Loading a missing file ends as NOT_FOUND, while an empty file name and a save
 * with no current list each report an error.
 */
package com.mivorio.dev455392.app973210;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio532252_PlaylistManagerTest {
    private final ManagerHarness h = new ManagerHarness("Audio532252");
    private final Audio532252_PlaylistManager pm =
            Robolectric.buildService(Audio532252_PlaylistManager.class).create().get();

    @Test
    public void loadFailsWithoutFileOrName() {
        pm.onHandleIntent(h.intent("LOAD", "Audio532252_playlist.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio532252_PlaylistManager.getStatus(pm));
        pm.onHandleIntent(h.intent("LOAD", ""));
        // Each handled intent adds one result: the missing file adds a not-loaded report and the
        // empty name an error.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING"), h.results());
    }

    @Test
    public void saveWithoutListFails() {
        Audio532252_PlaylistManager.setCurrentPlaylist(null);
        pm.onHandleIntent(h.intent("SAVE", "Audio532252_playlist.json"));
        assertEquals(asList("ERROR ERROR_SAVING"), h.results());
    }
}
