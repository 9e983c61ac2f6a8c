package com.mivorio.dev455392.app973210;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends LoopbackTestBase {
    AudioCacheService acs;

    @Before
    public void createService() {
        acs = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    void start(String action, String uri) {
        acs.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(E + "FROM_URI", uri), 0, 1);
    }

    /** Sends DOWNLOAD for uri with an autoplay intent and runs the downloader it starts. */
    void downloadWithAutoplay(String uri) throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        acs.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(E + "FROM_URI", uri)
                .putExtra(E + "AUTOPLAY", true).putExtra(E + "AUTOPLAY_INTENT", play), 0, 1);
        startNext();
    }

    @Test
    public void downloadCachesFileAndAutoplays() throws Exception {
        String uri = url("/song.mp3");
        downloadWithAutoplay(uri);
        await(() -> !received("AudioCache.broadcast.DOWNLOADED").isEmpty());
        CacheItem item = acs.getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        File file = new File(acs.getFilePath(uri));
        assertEquals(new File(app.getExternalFilesDir(null), "audio"), file.getParentFile());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        start("DOWNLOAD", uri);
        await(() -> !received("AudioCache.broadcast.ALREADY_IN_CACHE").isEmpty());
        assertEquals(file.getPath(), received("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(E + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void downloadForPreviousFileGoesToUpdater() throws Exception {
        String uri = url("/song.mp3");
        acs.switchTo("p.dat");
        startNext();
        start("DOWNLOAD", uri);
        Intent download = shadowOf(app).getNextStartedService();
        acs.switchTo("q.dat");
        startNext();
        startNext();
        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        await(() -> !received("FileDownloader.broadcast.DOWNLOADED").isEmpty());
        assertEquals(P + "AudioCacheUpdater.action.SET_DOWNLOADED", startNext().getIntent().getAction());
        await(() -> !received("AudioCache.broadcast.DOWNLOADED").isEmpty());
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("p.dat")).isCached(uri));
        assertFalse(acs.isTracked(uri));
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void noNetworkQueuesNothing() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start("DOWNLOAD", url("/song.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(acs.isTracked(url("/song.mp3")));
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void deleteAndCancel() throws Exception {
        String uri = url("/song.mp3");
        downloadWithAutoplay(uri);
        await(() -> acs.isCached(uri));
        File file = new File(acs.getFilePath(uri));
        start("DELETE", uri);
        await(() -> !received("AudioCache.broadcast.DELETED").isEmpty());
        assertFalse(file.exists());
        assertFalse(acs.isCached(uri));

        body = new byte[2 * CHUNK + 10];
        stall = true;
        String longUri = url("/long.mp3");
        start("DOWNLOAD", longUri);
        ServiceController<? extends Service> downloader = startNext();
        assertTrue(stalled.await(10, TimeUnit.SECONDS));
        acs.cancelDownload(longUri);
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        downloader.destroy();
        gate.countDown();
        await(() -> acs.getItem(longUri).state == CacheItem.CacheState.CANCELLED);
    }

    @Test
    public void notificationShowsProgressUntilLastDownloadEnds() throws Exception {
        body = new byte[2 * CHUNK + 10];
        stall = true;
        start("DOWNLOAD", url("/long.mp3"));
        assertEquals(R.id.audio_download_notification, shadowOf(acs).getLastForegroundNotificationId());
        startNext();
        assertTrue(stalled.await(10, TimeUnit.SECONDS));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(manager).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS) == CHUNK);
        Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
        assertEquals(body.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("long.mp3", shown.extras.getString(Notification.EXTRA_TEXT).replaceAll("^\\d+_", ""));
        assertFalse(shadowOf(acs).isForegroundStopped());
        gate.countDown();
        await(() -> !received("AudioCache.broadcast.DOWNLOADED").isEmpty());
        assertTrue(shadowOf(acs).isForegroundStopped());
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void saveAndLoadRoundTrip() throws Exception {
        acs.setItemStatus("u1", CacheItem.CacheState.DOWNLOADED);
        acs.setItemFlag("u1", true);
        acs.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(E + "FILENAME", "a.dat"), 0, 1);
        startNext();
        await(() -> !received("AudioCache.broadcast.SAVED").isEmpty());
        AudioCacheService.registerCache("a.dat", null);

        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.switchTo("a.dat");
        startNext();
        await(() -> !received("AudioCache.broadcast.LOADED").isEmpty());
        assertTrue(fresh.isCached("u1"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getItem("u1").state);
    }

    @Test
    public void preloadMergesOldFileOnce() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("u1", CacheItem.CacheState.DOWNLOADED);
        old.save(app.getFileStreamPath("old.dat"));
        acs.switchTo("cur.dat");
        startNext();
        acs.setItemStatus("u2", CacheItem.CacheState.QUEUED);
        acs.preload("old.dat");
        startNext();
        await(() -> !received("AudioCache.broadcast.LOADED").isEmpty() && !app.getFileStreamPath("old.dat").exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItem("u1").state);
        assertEquals(CacheItem.CacheState.QUEUED, acs.getItem("u2").state);
        assertTrue(AudioCacheService.getCache("cur.dat").contains("u1"));
        acs.preload("old.dat");
        assertNull(shadowOf(app).getNextStartedService());

        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.setItemStatus("u3", CacheItem.CacheState.PLAYING);
        next.switchTo("cur.dat");
        assertTrue(next.isTracked("u1") && next.isTracked("u2") && next.isTracked("u3"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
