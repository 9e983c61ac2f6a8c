package com.mivorio.dev455392.app973210;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Audio532272 screen, opened from its launcher entry, with the app's services hosted. */
@RunWith(RobolectricTestRunner.class)
public class Audio532272Test {
    static final String CONTENT = "http://127.0.0.1:" + ContentServer.PORT + "/";
    static final List<String> TITLES = asList("Track 1", "Track 2", "Remote track", "Live stream",
            "Episode 1", "Episode 2");
    @Rule
    public TemporaryFolder content = new TemporaryFolder();
    private HttpServer server;
    private ServiceHost host;
    private ActivityController<Audio532272> screen;
    private Audio532272 activity;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (File file : new File("stubs/content").listFiles())
            Files.copy(file.toPath(), new File(content.getRoot(), file.getName()).toPath());
        serve();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
        host = new ServiceHost();
        player = host.service(AudioService.class.getName());
        open();
    }

    @After
    public void tearDown() {
        if (server != null)
            offline();
    }

    private void offline() {
        server.stop(0);
        server = null;
    }

    /** The track arrays name the content server's port, so it is served there. */
    private void serve() throws Exception {
        for (int i = 0; server == null; i++) {
            try {
                server = ContentServer.start(content.getRoot(), ContentServer.PORT);
            } catch (BindException e) {
                if (i == 600)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Opens the screen from its launcher entry and waits for its list. */
    private void open() throws Exception {
        screen = host.open(Audio532272.class);
        activity = screen.get();
        await(() -> !titles().isEmpty());
    }

    private void restart() throws Exception {
        screen.pause().stop().destroy();
        open();
    }

    private void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            host.run();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private void after(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private List<String> titles() {
        PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.getItemCount(); i++)
            titles.add(((AudioItem) rows.getItem(i)).title);
        return titles;
    }

    private View row(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.run();
    }

    /** The row's context menu, as a long press builds it. */
    private ContextMenuBuilder rowMenu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        return menu;
    }

    private List<Integer> groups(Menu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    /** Picks the row menu's entry of one group. */
    private void pick(int index, int group) throws Exception {
        ContextMenuBuilder menu = rowMenu(index);
        assertTrue(activity.onContextItemSelected(menu.getItem(groups(menu).indexOf(group))));
        host.run();
    }

    private Menu optionsMenu() {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(int id) throws Exception {
        activity.onOptionsItemSelected(optionsMenu().findItem(id));
        host.run();
    }

    private String shared() {
        Intent send = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listIsExpandedSavedReloadedAndRefreshed() throws Exception {
        assertEquals(TITLES, titles());
        assertEquals("Episode 2", ((TextView) row(5)).getText().toString());
        assertTrue(host.app.getFileStreamPath("Audio532272_playlist.json").isFile());

        // The next open reads the saved list: the feed's server is gone by then.
        offline();
        restart();
        assertEquals(TITLES, titles());

        serve();
        String feed = new String(Files.readAllBytes(new File(content.getRoot(), "podcast.xml").toPath()), "UTF-8");
        Files.write(new File(content.getRoot(), "podcast.xml").toPath(), feed.replace("</channel>",
                "<item><title>Episode 3</title><enclosure url=\"" + CONTENT + "episode2.wav\"/></item></channel>").getBytes("UTF-8"));
        option(R.id.refresh);
        await(() -> titles().contains("Episode 3"));
    }

    @Test
    public void controlsFollowThePlayer() throws Exception {
        assertEquals("No track", text(R.id.track_title));
        row(0).performClick();
        await(() -> "Track 1".equals(text(R.id.track_title)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:03", text(R.id.time_total));
        after(1000);
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, player.getPosition() / 1000);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(AudioService.PlayerState.Paused, player.getState());
        click(R.id.play);
        assertTrue(player.isPlaying());
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));
        option(R.id.stop);
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        restart();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        row(0).performClick();
        await(() -> player.isPlaying());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    }

    private Dialog trackInfo(int index) throws Exception {
        pick(index, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatus() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(CONTENT + "remote.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(CONTENT + "remote.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(CONTENT + "remote.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog dialog = trackInfo(2);
        assertEquals(asList("Remote track", "Mivorio", "Tones", "2024", "", "A track downloaded on demand."),
                asList(field(dialog, R.id.title_text), field(dialog, R.id.artist_text), field(dialog, R.id.album_text),
                        field(dialog, R.id.year_text), field(dialog, R.id.shoutcast_text), field(dialog, R.id.description_text)));
        dialog.dismiss();
        // Robolectric prepares a managed dialog only when it creates it; Android does on each show.
        activity.removeDialog(2);
        dialog = trackInfo(3);
        assertEquals("Live stream\n\nMivorio test tone", field(dialog, R.id.title_text));
        assertEquals("The station is on the air\nListeners: 3 (2 unique)\nPeak listeners: 5\n"
                + "Maximum listeners: 100\nBitrate: 128 kbit/s", field(dialog, R.id.shoutcast_text));

        // A station whose status could not be read is not asked again.
        activity.removeDialog(2);
        offline();
        assertEquals("Live stream", field(trackInfo(3), R.id.title_text));
        serve();
        activity.removeDialog(2);
        dialog = trackInfo(3);
        assertEquals(asList("Live stream", ""), asList(field(dialog, R.id.title_text), field(dialog, R.id.shoutcast_text)));
    }

    /** Recreated while the manager expands the list, the screen ends a bundled track's lookup with an error. */
    @Test
    public void trackInfoLookupSurvivesARecreationWhileTheListExpands() throws Exception {
        activity.pendingItem = (AudioItem) ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        host.app.getSharedPreferences(ServiceHost.P + "Audio532272.PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
        screen.recreate();
        activity = screen.get();
        // Android shows the saved progress dialog again; Robolectric keeps no managed dialogs, so the test does.
        activity.showDialog(3);
        after(0);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsSoundsThroughThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager ops = shadowOf(host.app.getSystemService(AppOpsManager.class));
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), asList(asked));
        shadowOf(host.app).grantPermissions(asked);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_GRANTED});
        pick(1, 2);
        pick(0, 3);
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        pick(3, 2);
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheTrack() throws Exception {
        option(R.id.share);
        assertEquals("Listening to Track 1", shared());
        pick(2, 4);
        assertEquals("Listening to Remote track " + CONTENT + "remote.wav", shared());
        row(1).performClick();
        await(() -> player.isPlaying());
        option(R.id.share);
        assertEquals("Listening to Track 2", shared());
    }

    @Test
    public void rowMenuCachesAndPlays() throws Exception {
        assertEquals(asList(6, 1, 2, 3, 4, 11, 12, 13, 19, 14, 16, 17, 18), groups(rowMenu(2)));
        assertEquals(asList(6, 1, 2, 3, 4, 14, 16, 17, 18), groups(rowMenu(3)));
        AudioCacheService cache = host.service(AudioCacheService.class.getName());
        String remote = CONTENT + "remote.wav";
        pick(2, 12);
        await(() -> cache.isCached(remote));
        File file = new File(cache.getFilePath(remote));
        assertTrue(file.isFile());
        pick(2, 19);
        await(() -> !file.exists());

        pick(4, 11);
        await(() -> player.isPlaying());
        assertEquals("Episode 1", player.getNowPlayingText());
        String episode = CONTENT + "episode1.wav";
        assertTrue(cache.isCached(episode));
        // A copy deleted while the screen is away is noticed once it binds the cache again.
        screen.pause().stop();
        assertTrue(new File(cache.getFilePath(episode)).delete());
        screen.restart().start().resume();
        await(() -> !cache.isCached(episode));

        pick(1, 14);
        await(() -> "Track 2".equals(text(R.id.track_title)));
        after(1000);
        pick(1, 16);
        assertEquals(AudioService.PlayerState.Paused, player.getState());
        pick(1, 18);
        assertEquals(0, player.getPosition());
        pick(1, 17);
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
    }

    @Test
    public void goToCurrentTrack() throws Exception {
        option(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
