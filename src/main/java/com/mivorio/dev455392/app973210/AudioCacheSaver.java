/*
 * Saves one registered cache map on the IntentService worker thread while the service runs in the
 * foreground. Its static helpers are shared with the other cache services: showForeground posts
 * their notification and broadcast sends their results. Requests run one at a time, and each ends
 * in exactly one local broadcast.
 */
package com.mivorio.dev455392.app973210;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app-private file of that name. Each start ends
 * in SAVED, CANCELLED (no map registered) or ERROR, each carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService into the foreground, on the channel
     * AudioCacheService made.
     */
    static void showForeground(Service service) {
        // Every cache service posts under the same notification id, so they share one notification
        // instead of stacking several.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_updating_cache))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .build());
    }

    /**
     * Sends action with the extras to AudioCacheService's receivers.
     */
    static void broadcast(Service service, String action, Intent extras) {
        // The given intent's own action is ignored, and only its extras are copied.
        final Intent intent = new Intent(action);
        // Receivers' filters must list CATEGORY_DEFAULT, because every category of an intent has
        // to appear in a filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The service enters the foreground first, before any early return, because a service
        // started with startForegroundService must do so promptly.
        showForeground(this);
        final String filename = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.FILENAME");
        final Intent result = new Intent().putExtra("com.mivorio.dev455392.app973210.extra.FILENAME", filename);
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        // With no map registered, there is nothing to write and the file on disk stays as it was.
        if (map == null) {
            broadcast(this, "com.mivorio.dev455392.app973210.AudioCacheSaver.broadcast.CANCELLED", result);
            return;
        }
        try {
            map.save(getFileStreamPath(filename));
            broadcast(this, "com.mivorio.dev455392.app973210.AudioCacheSaver.broadcast.SAVED", result);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(this, "com.mivorio.dev455392.app973210.AudioCacheSaver.broadcast.ERROR", result);
        }
    }
}
