package com.mivorio.dev455392.app973210;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Audio532270_PlaylistManagerTest {
    private final ManagerHarness h = new ManagerHarness("Audio532270");
    private final Audio532270_PlaylistManager pm =
            Robolectric.buildService(Audio532270_PlaylistManager.class).create().get();

    /** Older than the one-day default is STALE; the screens' load intent accepts any age. */
    @Test
    public void staleListLoadsOnlyWithoutAgeLimit() throws Exception {
        Audio532270_PlaylistManager.setCurrentPlaylist(ManagerHarness.list("Audio532270", "a.wav:ASSET"));
        pm.onHandleIntent(h.intent("SAVE", "list.json"));
        File file = h.context.getFileStreamPath("list.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        pm.onHandleIntent(h.intent("LOAD", "list.json"));
        pm.onHandleIntent(Audio532270_PlaylistManager.createLoadIntent(h.context, "list.json"));
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), h.results());
    }

    @Test
    public void cancelStopsLoad() {
        pm.onStartCommand(h.intent("CANCEL", null), 0, 1);
        pm.onHandleIntent(h.intent("LOAD", "list.json"));
        assertEquals(asList("ERROR CANCELLED_LOADING"), h.results());
    }
}
