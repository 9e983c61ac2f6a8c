/*
 * Robolectric tests that open the Audio532252 screen through ServiceHost with the app's services
 * running, and drive it by clicks, row-menu picks and options-menu calls. A local HttpServer on a
 * free port serves the remote track and the stream, plus a station page at /7.html. The stalled
 * flag and the gate latch let a test freeze any response after its first ten bytes. settle and
 * await step the services and the main looper, so background work and timers finish before each
 * assert.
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
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** The Audio532252 screen, opened from its launcher entry with the app's services running. */
@RunWith(RobolectricTestRunner.class)
public class Audio532252Test {
    private ServiceHost host;
    private ActivityController<Audio532252> controller;
    private Audio532252 screen;
    private HttpServer server;
    private volatile boolean stalled;
    private final CountDownLatch gate = new CountDownLatch(1);
    private AudioService player;

    @Before
    public void open() throws Exception {
        // Every media source reports a length of 3000 ms and takes 100 ms to prepare, which is why
        // a playing track shows 0:03 in total.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 100));
        // Port 0 lets the system pick a free port; the tracks' URIs read it back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /7.html gets the station page; every other path, such as the track and stream
            // files, gets 4000 zero bytes.
            byte[] body = exchange.getRequestURI().getPath().equals("/7.html")
                    ? "<html><body>3,1,5,100,2,128,Evening Tune</body></html>".getBytes() : new byte[4000];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first ten bytes always go out, so the client sees the transfer begin even
                // when the response then stalls.
                out.write(body, 0, 10);
                out.flush();
                // While stalled, the answer stops halfway until the test lets it go on.
                if (stalled)
                    gate.await();
                out.write(body, 10, body.length - 10);
            } catch (InterruptedException | IOException e) {
                // The client stopped reading.
            }
        });
        // A cached pool gives each request its own thread, so one handler blocked on the gate does
        // not hold up later requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        host = new ServiceHost();
        controller = host.open(Audio532252.class);
        screen = controller.get();
        player = host.service(AudioService.class.getName());
        // The remote track and the live stream come from this test's server.
        track(2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.mp3";
        track(3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void close() {
        // Opens the gate before stopping, so no handler thread stays blocked after the test ends.
        gate.countDown();
        server.stop(0);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private AudioItem track(int index) {
        return (AudioItem) adapter().getItem(index);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    /** Lets the services, the player and the screen's timers run for a while. */
    private void settle() throws Exception {
        // Runs the host's pending service work, advances the main looper 300 ms, then runs the
        // host again to handle work that the looper's callbacks posted.
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        host.run();
    }

    private void await(BooleanSupplier condition) throws Exception {
        // Tries up to 300 rounds of settle plus a real 10 ms sleep for background threads, then
        // fails through the final assert if the condition still does not hold.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            settle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void rowMenu(int group, int index) throws Exception {
        // The fake item's id is the row index and its group id is the group, so, as these tests
        // use it, the group picks the action and the index picks the row.
        screen.onContextItemSelected(new RoboMenuItem(index) {
            @Override
            public int getGroupId() {
                return group;
            }
        });
        settle();
    }

    @Test
    public void theListShowsTheScreensTracks() {
        // Four rows: the tests treat index 2 as the remote track and index 3 as the live stream.
        assertEquals(4, adapter().getItemCount());
        String[] titles = screen.getResources().getStringArray(R.array.Audio532252_track_titles);
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], track(i).title);
        // The options menu offers no refresh entry for this screen.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollowThePlayer() throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out the list creates its view holders, without which
        // findViewHolderForAdapterPosition has no row to click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertEquals(player.getNowPlayingText(), text(R.id.track_title));
        // The 3000 ms from the media info provider shows as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // With the 300 ms from settle and 100 ms spent preparing, the position is about 1700 ms,
        // shown as 0:01, and the seek bar has moved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        // From Track 2 at index 1, next moves to index 2, the remote track; two prevs then return
        // to index 0.
        click(R.id.next);
        assertEquals("Remote track", player.getCurrentItem().title);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Track 1", player.getCurrentItem().title);

        // Stop lives in the options menu, so it is sent through onOptionsItemSelected with the
        // real menu item.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.stop));
        settle();
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatSwitchAndStayAfterARestart() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // Destroying this screen and opening a new one checks that the shuffle and repeat modes
        // outlive the activity.
        controller.pause().stop().destroy();

        screen = host.open(Audio532252.class).get();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu sets the checked states from the kept modes, so it runs before they
        // are read and again after they change.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    private TextView infoView(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void trackInfoShowsTheTrackOrTheStationsStatus() throws Exception {
        // Group 6 on row 0 asks for Track 1's info; the wait lets the background lookup finish and
        // the AlertDialog follow the progress dialog.
        rowMenu(6, 0);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Track 1", infoView(info, R.id.title_text).getText().toString());
        assertEquals(track(0).description, infoView(info, R.id.description_text).getText().toString());
        // Robolectric prepares a managed dialog only when it is created.
        screen.removeDialog(2);

        rowMenu(6, 3);
        // The new dialog must differ from the first, or the wait would pass at once on the old
        // one.
        await(() -> ShadowDialog.getLatestDialog() != info && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog station = ShadowDialog.getLatestDialog();
        // The title joins the row title and the station page's last field with a blank line
        // between them.
        assertEquals("Live stream\n\nEvening Tune", infoView(station, R.id.title_text).getText().toString());
        assertTrue(infoView(station, R.id.shoutcast_text).getText().toString()
                .contains(screen.getString(R.string.metadata_status_online)));
    }

    /** The system's write-settings switch for this app (app op 23, WRITE_SETTINGS). */
    private void allowWriteSettings(int mode) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(23, android.os.Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        // Stalling the server keeps the station lookup running, so its progress dialog and
        // pendingTask are both there when the dialog is cancelled.
        stalled = true;
        rowMenu(6, 3);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertNotNull(screen.pendingTask);
        // Cancelling the dialog must clear pendingTask before the response arrives.
        progress.cancel();
        settle();
        assertNull(screen.pendingTask);
        // Releasing the gate lets the request finish; after 200 ms no info dialog may follow the
        // cancelled lookup, so the latest dialog is still the progress one.
        gate.countDown();
        Thread.sleep(200);
        settle();
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void aSoundIsSetThroughThePermissionStepsAndAStreamIsRefused() throws Exception {
        // With storage mounted and write settings errored, group 2 on row 0 first asks whether to
        // open the system settings.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        rowMenu(2, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the button's posted work, so the settings activity has been started before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Write settings and storage permission are both granted before the result comes back, so
        // the flow can go on to set the sound.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Group 2 ends with a default notification sound set.
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);

        // Group 3 on the live stream row is refused with a toast that names the alarm sound.
        rowMenu(3, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrack() throws Exception {
        // Group 4 on row 2 shares the remote track: the text holds its title and its server
        // address.
        rowMenu(4, 2);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Remote track"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(track(2).uri));
    }

    @Test
    public void theRowMenuDownloadsPlaysRestartsAndDeletes() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class.getName());
        String uri = track(2).uri;
        // Group 11 downloads row 2 and then plays it, so one wait covers the cached file and
        // another the player state.
        rowMenu(11, 2);
        await(() -> cache.isCached(uri));
        assertTrue(new File(cache.getFilePath(uri)).exists());
        await(() -> player.getState() == AudioService.PlayerState.Playing);
        assertEquals("Remote track", player.getCurrentItem().title);

        // Group 18 restarts the current track, putting it back under one second; group 19 removes
        // the cached copy.
        rowMenu(18, 2);
        assertTrue(player.getPosition() < 1000);
        rowMenu(19, 2);
        await(() -> !cache.isCached(uri));

        // Group 12 downloads only; group 14 then plays row 0, and group 17 leaves it not playing.
        rowMenu(12, 2);
        await(() -> cache.isCached(uri));
        rowMenu(14, 0);
        assertEquals("Track 1", player.getCurrentItem().title);
        rowMenu(17, 0);
        assertFalse(player.isPlaying());

        rowMenu(19, 2);
        await(() -> !cache.isCached(uri));
        // With the server stalled the download stays in DOWNLOADING, so group 13 can cancel it
        // partway through.
        stalled = true;
        rowMenu(12, 2);
        await(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        rowMenu(13, 2);
        await(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        // Nothing has been played yet, so the screen reports that there is no current track.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
