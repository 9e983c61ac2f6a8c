/*
 * Loads one saved cache map on the IntentService worker thread and reports the outcome as a local
 * broadcast through AudioCacheSaver.broadcast.
 */
package com.mivorio.dev455392.app973210;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a map and registers it under that name before it
 * broadcasts LOADED. A missing file gives FILE_NOT_FOUND and an unreadable one ERROR; all three
 * echo FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.FILENAME");
        // The result intent is built first, so every outcome echoes the same FILENAME and
        // MERGE_AND_DELETE, the latter false when absent.
        final Intent result = new Intent()
                .putExtra("com.mivorio.dev455392.app973210.extra.FILENAME", filename)
                .putExtra("com.mivorio.dev455392.app973210.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("com.mivorio.dev455392.app973210.extra.MERGE_AND_DELETE", false));
        // getFileStreamPath resolves the name in the app's private files directory, and a
        // directory or an absent file both count as not found.
        final File file = getFileStreamPath(filename);
        if (!file.isFile()) {
            AudioCacheSaver.broadcast(this, "com.mivorio.dev455392.app973210.AudioCacheLoader.broadcast.FILE_NOT_FOUND", result);
            return;
        }
        try {
            // Registration happens before LOADED is sent, so a receiver hears LOADED only after
            // registerCache has returned.
            AudioCacheService.registerCache(filename, AudioCacheMap.load(file));
            AudioCacheSaver.broadcast(this, "com.mivorio.dev455392.app973210.AudioCacheLoader.broadcast.LOADED", result);
        } catch (IOException e) {
            // Malformed JSON and an unknown state name also end here, because AudioCacheMap.load
            // wraps them in IOException.
            e.printStackTrace();
            AudioCacheSaver.broadcast(this, "com.mivorio.dev455392.app973210.AudioCacheLoader.broadcast.ERROR", result);
        }
    }
}
