/*
 * Updates a cache file on the IntentService worker thread while the service runs in the
 * foreground. It takes the registered map, or else loads the file or starts an empty map. It then
 * marks the key's entry, saves to the private file and broadcasts the outcome with
 * AudioCacheSaver.broadcast.
 */
package com.mivorio.dev455392.app973210;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in a cache file other than the current one: KEY is
 * marked cached and DOWNLOADED with the file at PATH, in the map registered under
 * AUDIO_CACHE_FILENAME or else in the file itself, and the file is saved. Answers SAVED with KEY,
 * PATH and the autoplay extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.showForeground(this);
        final String filename = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.KEY");
        final String path = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.PATH");
        final Intent result = new Intent().putExtra("com.mivorio.dev455392.app973210.extra.KEY", key);
        try {
            // A wrong action or any missing extra becomes an IOException, so it ends in the same
            // ERROR broadcast as a failed load or save.
            if (!"com.mivorio.dev455392.app973210.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                    || filename == null || key == null || path == null) {
                throw new IOException("invalid parameters");
            }
            final File file = getFileStreamPath(filename);
            // A registered map is changed in place, so whoever holds it sees the update at once,
            // and it is then written to the file.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A missing file starts a fresh map rather than failing, so the first download
                // into a new cache name creates the file.
                map = file.isFile() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            }
            // Only the last path segment is stored, because getPath rebuilds full paths from the
            // shared directory. For example, a PATH of /x/cache/1_a.mp3 stores 1_a.mp3. A
            // different file the entry used before is deleted.
            map.setFilename(key, new File(path).getName());
            map.setCached(key, true);
            // Status is set last, so a statusListener on a registered map hears DOWNLOADED only
            // after the file name and cached flag are in place. Loaded and new maps have no
            // listener.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(file);
            // PATH and the autoplay extras are added only on success, so ERROR carries KEY alone.
            // AUTOPLAY is false when absent, and AUTOPLAY_INTENT may be null.
            result.putExtra("com.mivorio.dev455392.app973210.extra.PATH", path)
                    .putExtra("com.mivorio.dev455392.app973210.extra.AUTOPLAY",
                            intent.getBooleanExtra("com.mivorio.dev455392.app973210.extra.AUTOPLAY", false))
                    .putExtra("com.mivorio.dev455392.app973210.extra.AUTOPLAY_INTENT",
                            (PendingIntent) intent.getParcelableExtra("com.mivorio.dev455392.app973210.extra.AUTOPLAY_INTENT"));
            AudioCacheSaver.broadcast(this, "com.mivorio.dev455392.app973210.AudioCacheUpdater.broadcast.SAVED", result);
        } catch (IOException e) {
            e.printStackTrace();
            AudioCacheSaver.broadcast(this, "com.mivorio.dev455392.app973210.AudioCacheUpdater.broadcast.ERROR", result);
        }
    }
}
