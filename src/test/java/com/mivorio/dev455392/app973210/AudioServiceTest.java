/*
 * Drives AudioService directly through onStartCommand and the instance behind its binder, with
 * Robolectric's shadow media player simulating playback, and turns each local broadcast the
 * service sends into one short string in events. Each test issues commands, then calls after to
 * move the main looper's clock forward, so prepare completions, track ends and scheduled errors
 * fire in order. after returns what arrived in that span and clears it. The timings in the asserts
 * follow from the 100 ms prepare and 3000 ms length set in setUp.
 */
package com.mivorio.dev455392.app973210;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Drives AudioService through its intents and binder, as the screens do, with shadow media. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String P = "com.mivorio.dev455392.app973210.";
    static final String BROKEN = "https://media.test/broken.mp3";
    /**
     * The service is built and created, then taken out of the binder that onBind returns through
     * serviceRef, so the tests call the same object a bound client would reach.
     */
    private final AudioService service = (AudioService) ((LocalBinder<?>) Robolectric
            .buildService(AudioService.class).create().get()
            .onBind(new Intent(P + "audio.action.START"))).serviceRef.get();
    private final List<String> events = new ArrayList<>();
    private final Playlist list = list("track1.wav:ASSET:One", "track2.wav:ASSET:Two",
            "https://media.test/3.mp3:REMOTE:Three");

    /** Each track lasts 3000 ms and takes 100 ms to prepare; BROKEN fails at 500 ms. */
    @Before
    public void setUp() {
        final MediaInfo broken = new MediaInfo(3000, 100);
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // Sources are compared as DataSource values, so only the BROKEN URL gets the failing info;
        // every other source gets a new healthy MediaInfo.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                source.equals(DataSource.toDataSource(BROKEN)) ? broken : new MediaInfo(3000, 100));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Context context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The offset skips the package prefix plus the ten characters of "broadcast.",
                // which leaves the bare action, such as "TRACK_CHANGED".
                String name = intent.getAction().substring(P.length() + 10);
                String state = intent.getStringExtra(P + "extra.STATE");
                String text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                // One string per broadcast, chosen in this order: the state extra, else the
                // now-playing text, else "@" and the seek position (-2 when absent), else "! " and
                // the error message, else the bare action name. TRACK_CHANGED carries none of
                // these, so it is recorded by name.
                events.add(state != null ? state : text != null ? text
                        : name.equals("POSITION_CHANGED")
                        ? "@" + intent.getIntExtra(P + "extra.SEEK_POSITION", -2)
                        : name.equals("ERROR") ? "! " + intent.getStringExtra(P + "extra.ERROR_MESSAGE")
                        : name);
            }
        }, filter);
        service.setPlaylist(list);
    }

    /** Entries "uri:TYPE:title", in the asset folder of Audio532252. */
    static Playlist list(String... entries) {
        String[][] columns = new String[3][entries.length];
        for (int i = 0; i < entries.length; i++) {
            int title = entries[i].lastIndexOf(':'), type = entries[i].lastIndexOf(':', title - 1);
            columns[0][i] = entries[i].substring(0, type);
            columns[1][i] = entries[i].substring(type + 1, title);
            columns[2][i] = entries[i].substring(title + 1);
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "List");
        builder.path = "Audio532252/playlist_973210_455392_532252";
        // The columns go in as URIs, titles, null, then types.
        return builder.addTracks(columns[0], columns[2], null, columns[1]).build();
    }

    private void send(String action) {
        // onStartCommand is called directly rather than through startService, so the command runs
        // at once on the test thread.
        service.onStartCommand(new Intent(action, null, service, AudioService.class), 0, 1);
    }

    private void play(int index) {
        service.onStartCommand(new Intent(service.getPlayAction(), null, service, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 0), 0, 1);
    }

    /** The broadcasts received until ms from now. */
    private List<String> after(long ms) {
        // idleFor moves the looper's clock forward and runs every callback that falls due within
        // that span, so after(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        List<String> received = new ArrayList<>(events);
        events.clear();
        return received;
    }

    /**
     * The four events of a fresh start, in order: the track change, the new title as now-playing
     * text, then the Preparing and Playing states.
     */
    private static List<String> started(String title) {
        return asList("TRACK_CHANGED", title, "Preparing", "Playing");
    }

    @Test
    public void playPauseResumeSeekNextPreviousStop() {
        play(0);
        assertEquals(started("One"), after(600));
        // Playing keeps the service in the foreground, with the track named.
        assertEquals("One", shadowOf(shadowOf(service).getLastForegroundNotification())
                .getContentTitle().toString());
        send(service.getPauseAction());
        assertEquals(asList("Paused"), after(1000));
        // Playback began when the 100 ms prepare ended, so pausing at 600 ms leaves the position
        // at 600 - 100 = 500. The 1000 ms idle while paused does not move it.
        assertEquals(500, service.getPosition());
        play(0);
        // Playing the same paused index resumes at once: Playing alone, with no track change and
        // no prepare.
        assertEquals(asList("Playing"), after(0));
        service.seekTo(2000);
        assertEquals(asList("@2000"), after(0));
        assertEquals(2000, service.getPosition());

        send(service.getNextAction());
        assertEquals(started("Two"), after(100));
        send(service.getPreviousAction());
        assertEquals(started("One"), after(100));
        send(service.getStopAction());
        // Stop reports the Stopped state and then an empty now-playing text. It also leaves
        // position and duration at -1, with no current item.
        assertEquals(asList("Stopped", ""), after(100));
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertNull(service.getCurrentItem());
        assertFalse(service.hasTrack());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(2);
        // With ONE_TRACK, 150 ms starts Three. The next 3100 ms covers the rest of its 3000 ms
        // plus a second prepare, so the same track starts again.
        assertEquals(started("Three"), after(150));
        assertEquals(started("Three"), after(3100));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The repeat mode is switched while Three, the last entry, is playing, so its end wraps to
        // One.
        assertEquals(started("One"), after(3100));
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        List<String> lastTrack = new ArrayList<>(started("Three"));
        lastTrack.addAll(asList("Stopped", ""));
        // With repeat off, the last track plays once and then stops. The 3150 ms window covers the
        // 100 ms prepare and the full 3000 ms.
        assertEquals(lastTrack, after(3150));
    }

    @Test
    public void aShuffledListPlaysEachTrackOnceARoundInItsOrder() {
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(0);
        after(150);
        List<String> played = new ArrayList<>();
        // Samples are taken 3100 ms apart, one track length plus one prepare, so each sample falls
        // within the next track.
        for (int i = 0; i < 6; i++) {
            played.add(service.getNowPlayingText());
            after(3100);
        }
        HashSet<String> all = new HashSet<>(asList("One", "Two", "Three"));
        assertEquals(all, new HashSet<>(played.subList(0, 3)));
        assertEquals(played.subList(0, 3), played.subList(3, 6));
    }

    @Test
    public void unplayableTracksBroadcastError() {
        service.setPlaylist(list("missing.wav:ASSET:Missing", BROKEN + ":REMOTE:Broken"));
        play(0);
        // The missing asset fails before it ever reaches Playing, so everything arrives at once,
        // and the error comes after the Stopped state.
        assertEquals(asList("TRACK_CHANGED", "Missing", "Preparing", "Stopped", "",
                "! Unable to play Missing"), after(0));
        play(1);
        // The broken stream does start playing, then the error scheduled at 500 ms stops it within
        // the 1000 ms window.
        assertEquals(asList("TRACK_CHANGED", "Broken", "Preparing", "Playing", "Stopped", "",
                "! Unable to play Broken"), after(1000));
    }

    /** Download-and-play with the list gone: the service has the manager load it, then plays. */
    @Test
    public void downloadAndPlayLoadsItsListFirst() {
        Context context = RuntimeEnvironment.getApplication();
        Audio532252_PlaylistManager manager =
                Robolectric.buildService(Audio532252_PlaylistManager.class).create().get();
        Audio532252_PlaylistManager.setCurrentPlaylist(list);
        // The list is saved to list.json first, so the load intent below has a file to read.
        manager.onHandleIntent(new Intent(P + "Audio532252.PlaylistManager.action.SAVE")
                .putExtra(P + "PlaylistManager.extra.FILENAME", "list.json"));
        service.setPlaylist(null);
        Intent load = Audio532252_PlaylistManager.createLoadIntent(context, "list.json");
        service.onStartCommand(new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 0).putExtra(P + "extra.PLAYLIST_ID", "list")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX",
                        Audio532252_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "Two").putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        assertEquals(asList(), after(0));
        // The service has fired the load PendingIntent. Handling that started intent in the
        // manager loads the list, and playback then begins.
        manager.onHandleIntent(shadowOf((Application) context).getNextStartedService());
        // Index 0 is One in this list, yet Two plays, so in this case the title extra decides
        // which track plays.
        assertEquals(started("Two"), after(100));
        assertEquals("list", service.getPlaylist().id);
    }
}
