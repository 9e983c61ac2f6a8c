/*
 * Robolectric tests for the Audio532270 screen, opened through ServiceHost with the app's
 * services, driven the way a user would: row clicks, long-press context menus, options-menu clicks
 * and the seek bar. The inherited loopback server serves a stub station page at /7.html, and url
 * builds addresses on it. Every source the player is given is recorded in source, so a test can
 * tell a cached file from a remote address. play and until advance the services and the main
 * looper, so background work completes before each assert.
 */
package com.mivorio.dev455392.app973210;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Audio532270 opened from its launcher entry, with the app's services answering it. */
@RunWith(RobolectricTestRunner.class)
public class Audio532270Test extends LoopbackTestBase {
    /**
     * App op name for the system write-settings switch, handed to the shadow AppOpsManager.
     */
    private static final String WRITE_SETTINGS = "android:write_settings";
    private ServiceHost host;
    private ActivityController<Audio532270> controller;
    private Audio532270 screen;
    private AudioService player;
    /** What the player was last given to play. */
    private volatile DataSource source;

    /** Each track lasts 3000 ms and takes 100 ms to prepare; the loopback server is the station. */
    @Before
    public void open() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(played -> {
            // Records the source before answering, so a test can tell whether the cached file or
            // the address was played.
            source = played;
            return new MediaInfo(3000, 100);
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Read relative to the working directory, so the tests must run where stubs/content
        // exists.
        byte[] page = Files.readAllBytes(Paths.get("stubs/content/7.html"));
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        host = new ServiceHost();
        controller = host.open(Audio532270.class);
        screen = controller.get();
        player = host.service(AudioService.class.getName());
    }

    /**
     * Builds a new screen while the services keep running; used where a managed dialog must be
     * created afresh or the kept modes are checked.
     */
    private void restart() throws Exception {
        controller.pause().stop().destroy();
        controller = host.open(Audio532270.class);
        screen = controller.get();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private AudioItem item(int row) {
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(row);
    }

    private String text(View root, int id) {
        View view = root.findViewById(id);
        // Returns null for a view that is not visible, so assertNull checks that a control or
        // field is hidden.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void option(int id) throws Exception {
        // Clicks the item through the screen's options menu, so onOptionsItemSelected runs with a
        // real menu item.
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    /** Lets the player and the main thread run for ms. */
    private void play(long ms) throws Exception {
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    /** Runs the services and the main thread until the condition holds, for up to ten seconds. */
    private void until(BooleanSupplier condition) throws Exception {
        // Each round advances the looper 20 ms with no real sleep; 500 rounds make the ten
        // seconds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            play(20);
        assertTrue(condition.getAsBoolean());
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void rowMenu(int row, String entry) throws Exception {
        // Long-pressing the row opens its context menu as a framework AlertDialog, whose list is
        // then searched by entry text.
        list().getChildAt(row).performLongClick();
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
            if (entries.getAdapter().getItem(i).toString().equals(entry)) {
                // Clicking at position i, with id i, picks the entry the way a tap would.
                entries.performItemClick(null, i, i);
                host.run();
                return;
            }
        throw new AssertionError(entry + " is not in the menu of row " + row);
    }

    /** The track-info dialog once it shows. */
    private View trackInfo() throws Exception {
        // The support AlertDialog check passes over the progress dialog, a framework dialog, so
        // the wait ends only when the info itself shows.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private String shared() {
        // Each call takes the next started activity, so successive shares are read in order.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listIsBuiltFromTheArrays() {
        String[] titles = {"Track 1", "Track 2", "Remote track", "Live stream"};
        assertEquals(titles.length, list().getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) list().getChildAt(i)).getText().toString());
        // No podcast feed among its tracks: the list is built at once, so there is nothing to refresh.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void playbackControlsAndSeekBar() throws Exception {
        assertEquals("No track", text(R.id.track_title));
        // Clicking row 0 plays Track 1; 200 ms covers the 100 ms preparation.
        list().getChildAt(0).performClick();
        play(200);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        // The play button is hidden while playing, so text returns null.
        assertNull(text(R.id.play));
        // 200 + 1100 ms of looper time minus 100 ms of preparation leaves the position near 1200
        // ms, shown as 0:01.
        play(1100);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        click(R.id.next);
        play(200);
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        play(200);
        assertEquals("Track 1", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true seeks the player to 2100 ms; the 50 ms tolerance
        // allows for the step that follows.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2100, true);
        // play(0) only runs pending work, without advancing time.
        play(0);
        assertEquals(2100, player.getPosition(), 50);
        assertEquals("0:02", text(R.id.time_current));

        // After stop, the title and time return to the no-track state.
        option(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        restart();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        click(R.id.indicator_repeat);
        // From single-track repeat, one more tap moves on to repeating all tracks, and the service
        // reports ALL_TRACKS.
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS,
                ((AudioService) host.service(AudioService.class.getName())).getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheItemOrTheStreamStatus() throws Exception {
        // A bundled track without tags shows its own title and description.
        rowMenu(0, "Track info");
        View info = trackInfo();
        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals("A bundled track.", text(info, R.id.description_text));
        assertNull(text(info, R.id.artist_text));
        // Robolectric prepares a managed dialog only when it creates it, so a new screen shows the next.
        restart();
        // The stream row is pointed at the loopback server before its lookup runs.
        item(3).uri = url("/stream");
        rowMenu(3, "Track info");
        info = trackInfo();
        assertEquals("Live stream\n\nMivorio test tone", text(info, R.id.title_text));
        // The status text starts with figures taken from the stub station page.
        assertTrue(text(info, R.id.shoutcast_text).startsWith("The station is on the air\nListeners: 3 (2 unique)"));
        // A remote track shows the tags read from it.
        restart();
        // Gives the retriever an artist tag for the remote track's address, which the info dialog
        // then shows.
        ShadowMediaMetadataRetriever.addMetadata(item(2).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        rowMenu(2, "Track info");
        assertEquals("Mivorio", text(trackInfo(), R.id.artist_text));
    }

    /** Recreated while the manager loads the list, the screen ends a bundled track's lookup with the plain info. */
    @Test
    public void trackInfoLookupSurvivesARecreationWhileTheListLoads() throws Exception {
        // Sets the item the screen is waiting on and writes LOADING into the manager's
        // preferences, so after recreation the lookup sees a list still loading.
        screen.pendingTrackInfoItem = item(0);
        host.app.getSharedPreferences(P + "Audio532270.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        screen = controller.get();
        // Android shows the saved progress dialog again; Robolectric keeps no managed dialogs, so the test does.
        screen.showDialog(3);
        assertEquals("Track 1", text(trackInfo(), R.id.title_text));
    }

    /** Only a fresh start plays the launch intent's track; a recreated screen leaves playback alone. */
    @Test
    public void launchTrackPlaysOnlyOnAFreshStart() throws Exception {
        controller.pause().stop().destroy();
        // A fresh launch with AutoPlayTrack 1 starts Track 2 without any click.
        controller = Robolectric.buildActivity(Audio532270.class,
                ServiceHost.launcher("Audio532270").putExtra("AutoPlayTrack", 1)).setup().visible();
        screen = controller.get();
        play(200);
        assertEquals("Track 2", player.getNowPlayingText());
        list().getChildAt(0).performClick();
        play(200);
        // The recreated screen keeps the same launch intent; Track 1 still playing shows that the
        // extra was not acted on a second time.
        controller.recreate();
        screen = controller.get();
        play(200);
        assertEquals("Track 1", player.getNowPlayingText());
    }

    @Test
    public void anUnreachableStationIsNotAskedTwice() throws Exception {
        // With the server stopped the station is unreachable; the first lookup ends without
        // showing any info dialog.
        server.stop(0);
        item(3).uri = url("/stream");
        rowMenu(3, "Track info");
        until(() -> screen.trackInfoTask == null);
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse(shown instanceof AlertDialog);
        // The second request shows the info straight away, with the plain title and no station
        // status, so the failed station is not asked again.
        rowMenu(3, "Track info");
        View info = trackInfo();
        assertEquals("Live stream", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void setsTheSoundsThroughThePermissionSteps() throws Exception {
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes the screen ask first and then send the user to the write-settings
        // screen.
        shadowOf(appOps).setMode(WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        rowMenu(0, "Set as ringtone");
        Dialog ask = ShadowDialog.getLatestDialog();
        ((AlertDialog) ask).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowed before the result returns, so the screen moves on to asking for storage
        // permission.
        shadowOf(appOps).setMode(WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the grant to the screen as the system would after its permission dialog;
        // host.run then lets the sound be set.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
        rowMenu(1, "Set as notification sound");
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        rowMenu(0, "Set as alarm sound");
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
        // Setting the later sounds must leave the earlier ones in place.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM})
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        // A live stream cannot become a sound, so only a toast follows.
        rowMenu(3, "Set as alarm sound");
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheTrack() throws Exception {
        // With album, artist and station set, the share text lists them in parentheses after the
        // title.
        item(0).album = "Album";
        item(0).artist = "Artist";
        item(0).shoutcastInfo = "Station";
        rowMenu(0, "Share");
        assertEquals("Listening to Track 1 (Album, Artist, Station)", shared());
        rowMenu(2, "Share");
        // A remote track shares its address after the title instead.
        assertEquals("Listening to Remote track " + item(2).uri, shared());
        list().getChildAt(1).performClick();
        play(200);
        // The options-menu share sends the playing track, here Track 2.
        option(R.id.share);
        assertEquals("Listening to Track 2", shared());
    }

    @Test
    public void rowMenuCachesAndPlaysTracks() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class.getName());
        String uri = url("/remote.wav");
        item(2).uri = uri;
        rowMenu(2, "Download");
        until(() -> cache.isCached(uri));

        // Back on the screen, its sync task clears the flag of a cached track whose file is gone.
        assertTrue(new File(cache.getFilePath(uri)).delete());
        // Pausing, stopping, restarting and resuming the screen runs its sync task, which notices
        // the deleted file.
        controller.pause().stop().start().resume();
        until(() -> !cache.isCached(uri));

        rowMenu(0, "Play");
        play(200);
        assertEquals("Track 1", text(R.id.track_title));
        rowMenu(0, "Pause");
        assertEquals(AudioService.PlayerState.Paused, player.getState());
        rowMenu(0, "Back to the start");
        assertEquals(0, player.getPosition());
        rowMenu(0, "Stop");
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
    }

    @Test
    public void playAfterStopStartsTheTrackOver() throws Exception {
        list().getChildAt(1).performClick();
        // Track 2 plays for 1.5 s before stop; play must then start over at 0:00 instead of
        // resuming.
        play(1500);
        option(R.id.stop);
        click(R.id.play);
        play(200);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void playAfterTheListHasEndedPlaysAgain() throws Exception {
        // Row 3 is the last row; 3300 ms passes its 3000 ms length plus 100 ms of preparation, so
        // the list ends and the player stops.
        list().getChildAt(3).performClick();
        play(3300);
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
        // Play after the end of the list must start playback again.
        click(R.id.play);
        play(1200);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
    }

    /** A remote track plays from its downloaded copy while the cache holds one, else from its address. */
    @Test
    public void aDownloadedTrackPlaysFromItsCachedCopy() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class.getName());
        String uri = url("/remote.wav");
        item(2).uri = uri;
        rowMenu(2, "Download and play");
        until(player::isPlaying);
        assertEquals(uri, player.getCurrentItem().uri);
        // The player's source must be the cached file path, not the address, and the player must
        // not count as streaming.
        DataSource copy = DataSource.toDataSource(cache.getFilePath(uri));
        assertEquals(copy, source);
        assertFalse(player.isStreaming());
        option(R.id.stop);
        // Played again from its row, the track still uses the downloaded copy.
        list().getChildAt(2).performClick();
        play(200);
        assertEquals(copy, source);

        option(R.id.stop);
        // Once the copy is deleted, the same row plays from its address and counts as streaming.
        rowMenu(2, "Delete the downloaded copy");
        until(() -> !cache.isCached(uri));
        list().getChildAt(2).performClick();
        play(200);
        assertEquals(DataSource.toDataSource(uri), source);
        assertTrue(player.isStreaming());
    }

    @Test
    public void goToCurrentTrackSaysNoneIsPlaying() throws Exception {
        // Nothing is playing yet, so the toast says no track is playing.
        option(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
