/*
 * Tracks which remote audio URIs have a local copy, as a map kept per list filename. Commands
 * arrive as start intents or as direct calls on the bound instance. The actual saving, loading,
 * downloading and updating of other lists is handed to separate services, and their results come
 * back over LocalBroadcastManager to four inner receivers, which update the map and rebroadcast to
 * the UI. These paths share several pieces of state: the current filename and its map, the static
 * filename registry, the in-flight save and load names, change and save timestamps that mark the
 * map dirty, and a download count with a pending-URI set that decides how long the service stays
 * in the foreground. onCreate must run before any command, because it registers the receivers and
 * sets the map's storage directory.
 */
package com.mivorio.dev455392.app973210;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the public methods either by binding, which yields this instance through
 * LocalBinder, or by sending actions to onStartCommand; both paths end in the same methods.
 */
public class AudioCacheService extends Service implements CacheServiceApi {

    // caches kept in memory, by filename
    private static Map<String, AudioCacheMap> caches;

    /** The running instance, if any; AudioService plays its downloaded copies. */
    static AudioCacheService running;

    /**
     * Name of the list that cacheMap belongs to. An empty value means no list has been chosen yet,
     * and switchTo then adopts the first name with a merge. The value is the default target of
     * SAVE_CACHE and LOAD_CACHE, and it is stamped on each download request so downloader events
     * can be matched back to the current list.
     */
    private String currentFilename = "";
    /**
     * A list to load once the running save ends. Each saver result starts it if it is non-empty
     * and then clears it, and startLoader also clears it when it loads that same name directly.
     */
    private String nextFilename = "";

    /**
     * Passed to every map this service creates or adopts. It turns a map-side file deletion into a
     * DELETED broadcast, or into an ERROR broadcast carrying the formatted path when the delete
     * fails.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public void onFileDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted) {

                // notify UI
                broadcastDeleted(fromUri, toPath);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * The field initializer runs before onCreate, so onCreate replaces this map only when it is
     * null or the EMPTY sentinel. The field becomes null in onDestroy, and most public accessors
     * check for null and fall back to empty results.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * When non-null, broadcastStatus hands each status change to this listener after sending the
     * local broadcast.
     */
    private CacheServiceApi.CacheServiceListener listener;

    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of download requests holding the service in the foreground. download raises it before
     * startForeground, and finishDownload lowers it and leaves the foreground at zero.
     */
    private int activeDownloads;

    /**
     * Name of the file whose save is in flight, or empty if none. startSaver will not start a
     * second save for the same name, and saver results for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Name of the file being loaded by startLoader, or empty if none. It is used the same way as
     * savingFilename, but only for loads of the current list; preloads do not set it.
     */
    private String loadingFilename;

    /**
     * URIs whose download this instance requested or saw start. The set is created on the first
     * add and set back to null once it becomes empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Dirty tracking: isChanged is true while lastChangeTime is later than lastSaveTime. For
     * example, with a change at 1000 and a save started at 1200, SAVED sets lastSaveTime to 1200
     * and the map is clean. A further change at 1300, made while that save runs, leaves it dirty
     * again.
     */
    private long lastSaveTime;
    /**
     * Updated by itemListener on every status change, and by the loader receiver after a load or
     * merge so the merged result is saved later.
     */
    private long lastChangeTime;
    /** When the running save started; its SAVED result counts the map saved as of then. */
    private long startChangeTime;

    /**
     * Each receiver is registered once in onCreate and unregistered in onDestroy; a null field
     * means the receiver is not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * A new LocalBinder wrapping this instance is built on each bind, which lets bound clients
     * call switchTo, download and the other public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // running is published before the rest of the setup, so other classes can see the instance
        // as soon as onCreate starts.
        running = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // download and deleteItem both consult NetworkUtil.isAvailable, so it is initialised
        // before any command can arrive.
        NetworkUtil.init(this);
        // The static directory is shared by every map: an "audio" folder under the app's external
        // files directory.
        AudioCacheMap.directory = new File(getExternalFilesDir(null), "audio").getPath();

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the one in
        // getNotificationBuilder, and the channel is set to low importance, hidden on the lock
        // screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                                                                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Attaching itemListener makes every status change of the map mark it dirty and reach the
        // UI.
        cacheMap.statusListener = itemListener;

        // listen for file downloader events
        if (downloaderReceiver == null) {
            // The five downloader outcomes all go to FileDownloaderReceiver, which first checks
            // whether each event belongs to the current list.
            final IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev455392.app973210.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev455392.app973210.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev455392.app973210.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev455392.app973210.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev455392.app973210.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        // listen for saver events
        if (saverReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev455392.app973210.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev455392.app973210.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev455392.app973210.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // savingFilename starts out empty rather than null so the equals checks in startSaver
            // and the saver receiver have a defined value from the start.
            savingFilename = "";
        }

        // listen for loader events
        if (loaderReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev455392.app973210.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev455392.app973210.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev455392.app973210.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev455392.app973210.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFilename = "";
        }

        // listen for updater events
        if (updaterReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev455392.app973210.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev455392.app973210.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev455392.app973210.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing here beyond keeping the
     * service started. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no FILENAME
     * extra is given; if that is empty too, startSaver and startLoader return without doing
     * anything. The START_NOT_STICKY result means the system does not restart the service by
     * itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        if (action.equals("com.mivorio.dev455392.app973210.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev455392.app973210.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // When ONLY_IF_CHANGED is absent or false, the save happens regardless of isChanged.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev455392.app973210.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || isChanged()) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.mivorio.dev455392.app973210.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            startLoader(filename);
        }
        else if (action.equals("com.mivorio.dev455392.app973210.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivorio.dev455392.app973210.AudioCache.action.DOWNLOAD")) {
            // A missing FROM_URI still reaches download, which then enters and leaves the
            // foreground and returns false.
            final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev455392.app973210.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev455392.app973210.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app973210.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev455392.app973210.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.FROM_URI");
            deleteItem(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The receivers are unregistered first so that no result arrives while teardown is under way.
     * saveIfChanged runs before cacheMap is cleared, because startSaver needs the map to register
     * it. The saver's answer is no longer received, so lastSaveTime is not updated by it. The
     * listeners are then detached because the map can stay reachable through the static registry
     * after this instance is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // detach the listeners from the map
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        if (running == this) {
            running = null;
        }

        super.onDestroy();
    }

    /**
     * Replaces any map already stored under the name, and removes the entry when map is null. For
     * example, registerCache("a", m) followed by registerCache("a", null) leaves no entry for "a".
     * An empty or null name does nothing, not even creating the registry.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (caches == null) {
            caches = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (map != null) {
            caches.put(filename, map);
        }
        else {
            caches.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, for an unregistered name, and before anything has been
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }

        AudioCacheMap map = null;

        if (caches != null) {
            map = caches.get(filename);
        }

        return map;
    }

    /**
     * Writes "notfound_" plus the filename as true into the preferences file named after this
     * class; preload reads the same key to skip that name. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        // keep track of loads that resulted in a not found error
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves only the current list, and only when the map is dirty; it runs from onDestroy and when
     * the last active download finishes.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * The comparison is strict, so equal timestamps count as saved.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Unlike saveIfChanged, this saves whatever the dirty state is, and it can target any name.
     */
    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * A repeat request for the name already being saved is dropped, not queued. A request for a
     * different name replaces savingFilename, so results for the earlier save are then ignored by
     * the saver receiver. The intent carries only the filename, so the map is registered under
     * that name first. startChangeTime is taken before the saver starts, so changes made after
     * this point remain dirty.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            intent.putExtra("com.mivorio.dev455392.app973210.extra.FILENAME", filename);
            savingFilename = filename;
            startChangeTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Skips empty names and the name already loading. Loading a name equal to nextFilename clears
     * nextFilename, so the saver receiver does not load it a second time.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.mivorio.dev455392.app973210.extra.FILENAME", filename);

            loadingFilename = filename;

            startService(intent);

            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    // called when anything changes in our item list (map)
    private CacheServiceApi.CacheServiceListener itemListener = new CacheServiceApi.CacheServiceListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            // Every status change reported by a map carrying this listener marks the service
            // dirty, then goes out as a STATUS_CHANGE broadcast and to the optional client
            // listener.
            lastChangeTime = System.currentTimeMillis();

            // notify UI that this status changed
            broadcastStatus(fromUri, status);
        }
    };

    /**
     * When no map is registered for the name, a fresh empty map is registered and the loader is
     * started. When LOADED arrives for this name, the loader receiver calls back here with newList
     * true and adopts whatever map is then registered. When a map is registered, it gets both
     * listeners; with newList true the previous map's entries are merged into it, so items tracked
     * before the list was known are kept.
     */
    private void setCurrentFile(String filename, boolean newList) {
        final AudioCacheMap map = getCache(filename);

        if (map == null) {
            // no cache in memory for this file yet, so start loading it
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemListener;
            registerCache(filename, cacheMap);
            startLoader(filename);
        }
        else {
            map.deleteListener = mapListener;
            map.statusListener = itemListener;

            // merge in anything currently in the client's map and use this map
            if (newList && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }

            cacheMap = map;
        }

        currentFilename = filename;
    }

    /**
     * Requires a non-null filename. Switching to the current name does nothing. With no current
     * name yet, the name is adopted and the existing entries are merged in. Otherwise the old list
     * is registered and saved under its own name before the switch, which does not merge. For
     * example, going from "a" to "b" saves "a" and then shows only the entries of "b", or an empty
     * map while "b" loads. With cacheMap null the save is skipped.
     */
    public final void switchTo(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    // we're already on this one
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                // save the old one
                registerCache(currentFilename, cacheMap);
                saveFile(currentFilename);
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * A preload sends MERGE_AND_DELETE, so its LOADED result is merged in by mergeCache rather
     * than made current. It does not set loadingFilename, so repeated preloads of one name are not
     * suppressed and their results leave the load state untouched.
     */
    public final void preload(String filename) {
        // skip files already marked as not found and the current file
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences preferences = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFilename)) {
                // we'll load it now, and then merge the current list on top of it, then delete the old file
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.mivorio.dev455392.app973210.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev455392.app973210.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * The three setters do nothing when there is no map. setStatus changes reach itemListener,
     * which marks the map dirty.
     */
    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setItemProgress(String fromUri, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, percent);
        }
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, flag);
        }
    }

    /**
     * Without a map this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        else {
            return CacheItem.empty();
        }
    }

    public final boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        else {
            return false;
        }
    }

    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        else {
            return false;
        }
    }

    /**
     * Without a map the result is an empty string, not null.
     */
    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        else {
            return "";
        }
    }

    /**
     * Returns true when a request for the URI is already pending, without starting another. The
     * count is raised and the foreground entered before any check, so every later exit either
     * calls finishDownload or records the URI as pending for a receiver to finish. The overwrite
     * flag forces a fetch. An item flagged as cached whose file still exists is reported through
     * ALREADY_IN_CACHE, while one whose file is gone falls through and is fetched again.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (isPendingDownload(fromUri)) {
            return true;
        }

        // The builder is shared, so this clears the file name that earlier progress updates wrote
        // into it.
        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        activeDownloads++;

        // This uses the same notification id as the progress updates in FileDownloaderReceiver, so
        // those updates redraw this foreground notification.
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            boolean download = overwrite;

            if (!download) {
                download = !cacheMap.isCached(fromUri);
            }

            if (!download) {
                // already here
                final String path = cacheMap.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    // notify UI
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev455392.app973210.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev455392.app973210.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev455392.app973210.extra.TO_PATH", path);

                    localBroadcastManager.sendBroadcast(intent); // broadcast

                    finishDownload();
                    return true;
                }
            }

            // Without network nothing is queued, the count raised above is lowered again and false
            // is returned.
            if (NetworkUtil.isAvailable()) {
                // QUEUED is what cancelDownload later checks before it sends a cancel.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // The result of mkdirs is not checked; the directory may already exist.
                File cacheDir = new File(cacheMap.getDirectory());
                cacheDir.mkdirs();

                // The generated filename is stored on the item before getPath is read below, so
                // TO_PATH points at the new file.
                final String filename = cacheMap.makeFilename(fromUri);

                cacheMap.setFilename(fromUri, filename);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.mivorio.dev455392.app973210.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev455392.app973210.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.mivorio.dev455392.app973210.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev455392.app973210.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME of each downloader
                // event with currentFilename to decide whether the event belongs to the current
                // list.
                intent.putExtra("com.mivorio.dev455392.app973210.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev455392.app973210.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev455392.app973210.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev455392.app973210.extra.OVERWRITE", false);

                // The downloader is given text/html as a type to refuse for this audio request.
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();

                unacceptableMimeTypes.add("text/html");

                intent.putStringArrayListExtra("com.mivorio.dev455392.app973210.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);

                // The URI is recorded only after the downloader is started, and the receivers use
                // it to finish this request exactly once.
                addPendingDownload(fromUri);

                return true;
            }
        }

        finishDownload();
        return false;
    }

    /**
     * Returns false when offline, when the item is not cached, or when there is no map or URI;
     * otherwise it returns true. When the file exists, deletion runs as a FileDeleteTask, and its
     * result arrives later through the callback as a DELETED or ERROR broadcast. A cached item
     * with an empty path still returns true without any change.
     */
    public final boolean deleteItem(final String fromUri) {

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!NetworkUtil.isAvailable()) {
                return false;
            }

            if (cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask deleteFileTask = new FileDeleteTask(
                                new FileDeleteTask.FileDeleteListener() {
                                    @Override
                                    public void onDeleted(boolean deleted) {

                                        // On success the cached flag is cleared and the status
                                        // reset to READY, which marks the map dirty before the
                                        // DELETED broadcast is sent.
                                        if (deleted) {
                                            cacheMap.setCached(fromUri, false);

                                            // notify UI
                                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                                            broadcastDeleted(fromUri, path);
                                        }
                                        else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                        deleteFileTask.execute(path);
                    }
                    else {
                        // file is already gone, so just clear the cached flag
                        cacheMap.setCached(fromUri, false);

                        // notify UI
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; any other state is ignored. The outcome
     * comes back as a downloader CANCELLED event.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent =
                        new Intent("com.mivorio.dev455392.app973210.FileDownloader.action.CANCEL", null,
                                getApplicationContext(), FileDownloader.class);

                cancelIntent.putExtra("com.mivorio.dev455392.app973210.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.mivorio.dev455392.app973210.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev455392.app973210.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(cancelIntent);
            }
        }
    }

    /**
     * Same as download with no overwrite and no autoplay.
     */
    public final boolean downloadItem(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * For example, with two downloads running, the first finish lowers the count to 1 and the
     * service stays in the foreground. The second lowers it to 0, saves if the map is dirty and
     * removes the notification. A count that would go below zero is reset to 0.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    // local events

    final void broadcastStatus(String fromUri, CacheItem.CacheState status) {
        // The STATUS extra holds the enum constant's name, and the FILE extra holds the source
        // URI, not a filename.
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev455392.app973210.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app973210.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev455392.app973210.extra.FILE", fromUri);

        localBroadcastManager.sendBroadcast(intent);

        if (listener != null) {
            listener.onStatusChanged(fromUri, status); // send cache service listener event
        }
    }

    /**
     * A generic error with an empty FILE extra and no message, used for saver errors, loader
     * errors and downloader errors without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev455392.app973210.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app973210.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String error) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev455392.app973210.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app973210.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.dev455392.app973210.extra.FILE", fromUri);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for cancelled saves and loads; the FILENAME extra names the list, not a URI.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev455392.app973210.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app973210.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev455392.app973210.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app973210.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev455392.app973210.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app973210.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app973210.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev455392.app973210.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app973210.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app973210.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    // receive events from the saver service

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * All three outcomes apply only to the name in savingFilename. They clear it and then
         * start any queued nextFilename. CANCELLED and ERROR leave lastSaveTime unchanged, so the
         * map stays dirty and the next saveIfChanged tries again.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev455392.app973210.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.FILENAME");

                // Results for any file other than the one being saved are ignored. Only a
                // confirmed save advances lastSaveTime, to when that save started, so a change
                // made while it ran is saved again.
                if (filename != null && filename.equals(savingFilename)) {

                    lastSaveTime = startChangeTime;

                    // pass on the event to the client
                    Intent outIntent = new Intent();

                    outIntent.setAction("com.mivorio.dev455392.app973210.AudioCache.broadcast.SAVED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.mivorio.dev455392.app973210.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(outIntent);

                    // Clearing the name lets a later startSaver save this file again.
                    savingFilename = "";

                    // see if anything needs loading next
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev455392.app973210.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    // see if anything needs loading next
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev455392.app973210.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    broadcastError();

                    savingFilename = "";

                    // see if anything needs loading next
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    // receive events from the loader service

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * LOADED splits into two cases. With MERGE_AND_DELETE, the preloaded list goes through
         * mergeCache and is marked dirty so the merged result is saved under the current name.
         * Otherwise the result is used only when it is for the current list, which is then adopted
         * through setCurrentFile. A plain LOADED for any other name is ignored and leaves
         * loadingFilename as it was.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev455392.app973210.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev455392.app973210.extra.MERGE_AND_DELETE", false);

                    // a preloaded file gets merged with the current cache and its file deleted
                    if (mergeAndDelete) {
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis(); // mark it as dirty
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // map gets loaded and becomes current
                        setCurrentFile(filename, true);

                        if (filename.equals(nextFilename)) {
                            nextFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis(); // mark it as dirty
                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev455392.app973210.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev455392.app973210.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev455392.app973210.extra.MERGE_AND_DELETE", false);

                // A preload whose file is missing is marked not found, so preload skips that name
                // from then on. Only the current load's miss is shown as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev455392.app973210.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev455392.app973210.extra.MERGE_AND_DELETE", false);

                // Errors from preloads are dropped without any broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {

                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Returns false, without changes, for an empty name, the current name, or a name with no
     * registered map. Otherwise the loaded map absorbs the current entries, becomes cacheMap and
     * is re-registered under currentFilename. For example, with current "b" and preloaded "a", the
     * registry afterwards maps "b" to a's map holding both lists' entries, "a" is removed, a's
     * file in the app's internal files directory is deleted, and notfound_a is set. If
     * currentFilename is empty, registerCache skips the re-registration.
     */
    private boolean mergeCache(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) {
            return false;
        }

        final AudioCacheMap map = getCache(filename);

        if (map != null) {
            // merge the current entries into the loaded map and make it current
            map.deleteListener = mapListener;
            map.statusListener = itemListener;
            // The loaded map can already be the current map; in that case there is nothing to
            // merge.
            if (map != cacheMap && cacheMap != null) {
                map.merge(cacheMap);
            }
            cacheMap = map;

            // register it under the current filename
            registerCache(currentFilename, cacheMap);

            // now delete the file
            final File file = getFileStreamPath(filename);
            // The delete runs asynchronously and its outcome is ignored.
            if (file.exists()) {
                FileDeleteTask deleteFileTask = new FileDeleteTask(
                        new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public void onDeleted(boolean deleted) {
                            }
                        });
                deleteFileTask.execute(file.getAbsolutePath());
            }

            // mark the merged file as not found
            markNotFound(this, filename);

            // forget the merged map
            if (filename != null && filename.length() > 0 && caches != null) {
                // Dropping the old name keeps getCache from returning the merged map under both
                // names.
                caches.remove(filename);
            }

            return true;
        }
        return false;
    }

    // receive events from the updater service

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles the updater's answers to sendSetDownloaded, which covers downloads that belong
         * to other lists. SAVED fires any autoplay intent and broadcasts DOWNLOADED. All three
         * outcomes end the request with finishDownload only while the URI is still pending, so a
         * download already finished by FileDownloaderReceiver is not counted twice.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev455392.app973210.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.PATH");

                    // send autoplay intent if wanted
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev455392.app973210.extra.AUTOPLAY", false);

                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app973210.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored and processing continues.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isPendingDownload(fromUri)) {

                        removePendingDownload(fromUri);

                        // notify UI
                        broadcastDownloaded(fromUri, path);

                        finishDownload();

                    } else {
                        // notify UI
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }
            else if ("com.mivorio.dev455392.app973210.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {

                        removePendingDownload(fromUri);

                        finishDownload();
                    }
                }
            }
            else if ("com.mivorio.dev455392.app973210.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {

                    if (isPendingDownload(fromUri)) {

                        removePendingDownload(fromUri);

                        finishDownload();
                    }
                }
            }
        }
    }

    // listen for file download events

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each event counts as current when its AUDIO_CACHE_FILENAME equals currentFilename. It is
         * also handled when the URI is tracked by the current map even though it was tagged for
         * another list. All other events are ignored, except that DOWNLOADED for another list is
         * still passed to the updater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            boolean isCurrent = false;

            final String filename = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFilename)) {
                isCurrent = true;
            }

             if ("com.mivorio.dev455392.app973210.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrent && !cacheMap.contains(fromUri)) {
                        // it's not in the current cache, so ignore these events
                    }
                    else {
                        final String path = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.TO_PATH");

                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // A download seen starting is recorded as pending even when this instance
                        // did not request it, so its end is counted through finishDownload, which
                        // resets a negative count to zero.
                        addPendingDownload(fromUri);

                        // notify UI we're downloading
                        broadcastDownloading(fromUri, path);
                    }
                }
            }

            if ("com.mivorio.dev455392.app973210.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrent && !cacheMap.contains(fromUri)) {
                        // it's not in the current cache; the updater is told below
                    }
                    else {
                        final String path = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.TO_PATH");
                        // The cached flag is set before the DOWNLOADED status, so the item already
                        // reads as cached when the status change triggers the UI broadcast.
                        cacheMap.setCached(fromUri, true); // mark it as cached

                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // send autoplay intent if wanted
                        final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev455392.app973210.extra.AUTOPLAY", false);

                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app973210.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // only finish the download if it's current or was pending
                        boolean clearPendingDownload = false;

                        // Whether the URI is pending must be read before removePendingDownload
                        // runs below, otherwise a pending download of another list would never be
                        // finished.
                        if (isCurrent) {
                            clearPendingDownload = true;
                        }
                        else {
                            if (isPendingDownload(fromUri)) {
                                clearPendingDownload = true;
                            }
                        }

                        removePendingDownload(fromUri);

                        // notify UI
                        broadcastDownloaded(fromUri, path);

                        if (clearPendingDownload) {
                            finishDownload();
                        }
                    }

                    // For another list the updater is told in every case, so the stored copy of
                    // that list records the file. When this branch has already removed the pending
                    // URI, the updater's SAVED only broadcasts and does not finish the download a
                    // second time.
                    if (!isCurrent) {
                        // send the event to the updater
                        final String path = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.TO_PATH");
                        sendSetDownloaded(filename, fromUri, path, intent);
                    }
                }
            }
            else if ("com.mivorio.dev455392.app973210.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (!isCurrent && !cacheMap.contains(fromUri)) {
                        // it's not in the current cache, so ignore these events
                    }
                    else {

                        // Missing byte counts read as 0. The notification shows the base name of
                        // the target file, and the longs are narrowed to int for setProgress.
                        final long bytesRead = intent.getLongExtra("com.mivorio.dev455392.app973210.extra.PROGRESS_BYTES", 0);
                        final long contentLength = intent.getLongExtra("com.mivorio.dev455392.app973210.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.TO_PATH");

                        String file = "";
                        if (path != null) {
                            file = baseName(path);
                        }

                        // refresh the notification with the download progress
                        final Notification notification = getNotificationBuilder()
                                .setContentText(file)
                                .setProgress((int) contentLength, (int) bytesRead, false)
                                .build();

                        // Reusing the foreground notification id replaces the notification in
                        // place rather than adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev455392.app973210.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (!isCurrent && !cacheMap.contains(fromUri)) {
                        // it's not in the current cache, so ignore these events
                    } else {

                        // Unlike DOWNLOADED, the pending URI is removed only when the download is
                        // current or pending.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        // finish the download if it's current or was pending
                        boolean clearPendingDownload = false;

                        if (isCurrent) {
                            clearPendingDownload = true;
                        }
                        else if (isPendingDownload(fromUri)) {
                            clearPendingDownload = true;
                        }

                        if (clearPendingDownload) {

                            removePendingDownload(fromUri);

                            finishDownload();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev455392.app973210.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (!isCurrent && !cacheMap.contains(fromUri)) {
                        // it's not in the current cache, so ignore these events
                    }
                    else {
                        // The ERROR status marks the map dirty; the UI then gets either the
                        // downloader's message or a generic error.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        final String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // broadcast error with the message as its file
                            Intent outIntent = new Intent();

                            outIntent.setAction("com.mivorio.dev455392.app973210.AudioCache.broadcast.ERROR");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            outIntent.putExtra("com.mivorio.dev455392.app973210.extra.FILE", errorMessage);

                            localBroadcastManager.sendBroadcast(outIntent);
                        } else {
                            broadcastError();
                        }

                        // finish the download if it's current or was pending
                        boolean clearPendingDownload = false;

                        // The same finishing rule as CANCELLED applies: current-list downloads and
                        // pending URIs end here.
                        if (isCurrent) {
                            clearPendingDownload = true;
                        }
                        else if (isPendingDownload(fromUri)) {
                            clearPendingDownload = true;
                        }

                        if (clearPendingDownload) {

                            removePendingDownload(fromUri);

                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev455392.app973210.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app973210.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app973210.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Does nothing unless the list name, URI and path are all non-empty. Every extra of the
     * downloader event is copied first, and the three update fields are then written over any
     * copies of the same keys. It is started as a foreground service.
     */
    private void sendSetDownloaded(String filename, String fromUri, String toPath, Intent intent) {
        if (filename == null || filename.isEmpty()) {
            return;
        }

        if (fromUri == null || fromUri.isEmpty()) {
            return;
        }

        if (toPath == null || toPath.isEmpty()) {
            return;
        }

        final Intent updateIntent = new Intent("com.mivorio.dev455392.app973210.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);

        if (intent != null) {
            updateIntent.putExtras(intent.getExtras());
        }

        updateIntent.putExtra("com.mivorio.dev455392.app973210.extra.AUDIO_CACHE_FILENAME", filename);
        updateIntent.putExtra("com.mivorio.dev455392.app973210.extra.KEY", fromUri);
        updateIntent.putExtra("com.mivorio.dev455392.app973210.extra.PATH", toPath);

        ContextCompat.startForegroundService(this, updateIntent);
    }

    /**
     * Returns the part after the last separator. For example, "/x/audio/a1.mp3" gives "a1.mp3". A
     * backslash is looked for only when there is no '/'. A string without separators is returned
     * whole, and a trailing separator gives "".
     */
    private static String baseName(String s) {
        String bname = "";

        if (s == null) {
            return bname;
        }

        int pos = s.lastIndexOf('/');
        if (pos < 0) {
            pos = s.lastIndexOf('\\');
        }
        if (pos >= 0) {
            bname = s.substring(pos + 1);
        }
        else {
            bname = s;
        }

        return bname;
    }

    /**
     * False for a null URI and while the set is null, which it is whenever nothing is pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Returning the set to null when it empties keeps isPendingDownload's null check as the only
     * empty test.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Built once and shared by every notification this service shows, so text and progress set on
     * it carry over to the next build. It uses the "audio_cache" channel created in onCreate, is
     * ongoing, and alerts only once, so frequent progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

}
