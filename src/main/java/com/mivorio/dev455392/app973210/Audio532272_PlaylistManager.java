/*
 * Runs playlist loading, expansion and saving on a background worker thread, one queued intent at
 * a time. It reports each outcome to in-process receivers through local broadcasts and persists a
 * status name in shared preferences, so the static helpers can report progress even when no
 * instance is running. LOAD reads a file through PlaylistLoader and checks its age. EXPAND merges
 * four resource string arrays into the static current playlist through PlaylistBuilder and can
 * chain a save. SAVE writes the current playlist. Cancel requests are handled in onStartCommand on
 * the main thread by setting flags that the worker checks between steps.
 */
package com.mivorio.dev455392.app973210;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev455392.app973210.Playlist.PlaylistBuilder;
import com.mivorio.dev455392.app973210.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio532272_PlaylistManager extends IntentService {
    /**
     * Request actions matched in onHandleIntent; ACTION_CANCEL is intercepted earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev455392.app973210.Audio532272.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev455392.app973210.Audio532272.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev455392.app973210.Audio532272.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev455392.app973210.Audio532272.PlaylistManager.action.CANCEL";

    /**
     * Result actions, sent only through LocalBroadcastManager, so only receivers inside this
     * process see them.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev455392.app973210.Audio532272.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev455392.app973210.Audio532272.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev455392.app973210.Audio532272.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app973210.Audio532272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app973210.Audio532272.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
     * match them.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app973210.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev455392.app973210.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev455392.app973210.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app973210.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app973210.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app973210.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app973210.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app973210.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app973210.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding a single "STATUS" key whose value is a PlaylistStatus constant
     * name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev455392.app973210.Audio532272.PlaylistManager";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is used as the age limit when
     * a LOAD intent carries no age extra.
     */
    private static final long MAX_AGE_MILLIS = 86400000L;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read these fields
     * to cancel work that the worker thread started.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder playlistBuilder;

    /**
     * Static, so the playlist outlives each service instance and is shared with the static
     * accessors used by other components.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast read it
     * to fill the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Audio532272_PlaylistManager() {
        super("Audio532272_PlaylistManager");
    }

    /**
     * The filename must be non-empty, otherwise the request ends with ERROR_LOADING. Because the
     * age limit is 0, the staleness check in load is skipped.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio532272_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // NB Zero MAX_AGE_MILLIS which is normally set to a day or so
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Opens the file, then compares the loader's timestamp with the start time. For example, with
     * a limit of 86,400,000, a start of 100,000,000 and a timestamp of 10,000,000, the age is
     * 90,000,000, which exceeds the limit, so the status becomes STALE and null is returned. A
     * timestamp later than the start gives a negative age and also counts as stale. If the loader
     * reports cancelled or failed, null is returned and the status is left unchanged.
     */
    private Playlist load(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the age is measured from when the request started, not
                // from when opening finished.
                long startTime = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = startTime - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before any broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads only the persisted value, so any context can call it. PlaylistStatus.valueOf throws if
     * the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            String statusCode = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusCode);
        }
        return status;
    }
	public static String getActionPrefix() {
		return "com.mivorio.dev455392.app973210.Audio532272.PlaylistManager.";
	}


    /**
     * Lets callers set the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
     * through a PlaylistLoader wrapping the playlist, then broadcasts SAVED, or ERROR on an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader field is replaced, so onDestroy will not mark the writer
        // as cancelled partway through.
        updateStatus(PlaylistStatus.SAVING);
        // This replaces any loader from an earlier LOAD, so a cancel request now reaches the
        // writer.
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            // The filename extra lets receivers match this result to their request.
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a static getStatus call made right after this returns
     * already sees the new value.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Persist status
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is whatever updateStatus set last, so each caller sets the error status
     * first. Null arguments are left out of the intent.
     */
    private void broadcastError(String filename, String sourcePlaylistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (sourcePlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers read the persisted status, so they reflect the last state written even
     * after the service has been destroyed.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any intent is handled, because every broadcast in onHandleIntent
        // depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops an in-flight load when the service goes away, but not while saving, so a write in
        // progress is allowed to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding returns true while the file
                // is being read.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the age limit defaults to one day. createLoadIntent
                // always passes 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, MAX_AGE_MILLIS);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = load(filename, maxAgeMillis);
                // Checked after load returns. A cancel flag, a cancelled loader, or a cancelled
                // builder left over from an earlier EXPAND each overwrite whatever status load set
                // with CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast is sent, so receivers that
                        // call getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }
                // Reached when load returned null; the status extra tells receivers why, for
                // example STALE, NOT_FOUND or ERROR_LOADING.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Takes one snapshot of the static playlist, so later reassignment does not affect
                // this expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String sourcePlaylistId = sourcePlaylist.id;
                // Missing ids default to 0, which getStringArray rejects with
                // Resources.NotFoundException, so callers pass all four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag set and a filename that is not "". A null filename passes
                // this check, but savePlaylist then rejects it with ERROR_SAVING.
                final boolean shouldSaveAfterExpanding = !"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                // Catches a cancel request that arrived before building started.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        playlistBuilder = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                        if (playlistBuilder != null) {
                            final String[] fileArray = res.getStringArray(filesResId);
                            final String[] titleArray = res.getStringArray(titlesResId);
                            final String[] descriptionArray = res.getStringArray(descriptionsResId);
                            final String[] trackTypeArray = res.getStringArray(trackTypesResId);
                            // Populate the builder with the current playlist's values
                            playlistBuilder.files = sourcePlaylist.files;
                            playlistBuilder.descriptions = sourcePlaylist.descriptions;
                            playlistBuilder.titles = sourcePlaylist.titles;
                            playlistBuilder.trackTypes = sourcePlaylist.trackTypes;
                            playlistBuilder.path = sourcePlaylist.folder;

                            // Add the extra values and expand the playlist
                            playlist = playlistBuilder.addTracks(fileArray, titleArray, descriptionArray, trackTypeArray).build();
                        }
                    }
                }
                // Checked after build, so a cancel that arrives during building reports
                // CANCELLED_EXPANDING instead of a result.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }
                if (playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the EXPANDED broadcast goes out.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Now save the playlist if requested
                    if (shouldSaveAfterExpanding) {
                        savePlaylist(playlist, filenameToSave);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; if it is null, savePlaylist reports
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filenameToSave);
            }
            // ACTION_CANCEL is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread, so it can flag a cancel while the worker is still busy.
        // stopSelf lets onDestroy run its own cancellation once the queue is done.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        // The superclass still queues the intent, and onHandleIntent has no branch for
        // ACTION_CANCEL, so it does nothing further there.
        return super.onStartCommand(intent, flags, startId);
    }
}
