/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers as LocalBroadcastManager broadcasts. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so the static
 * helpers such as isLoadingOrExpanding can read progress from any context without holding the
 * service. A loaded or expanded playlist is kept in the static currentPlaylist, which later EXPAND
 * and SAVE requests read, so a load or setCurrentPlaylist must come first. Cancel requests are
 * caught in onStartCommand on the main thread; they mark the active loader or builder, and the
 * worker checks this after loading or expanding.
 */
package com.mivorio.dev455392.app973210;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio532270_PlaylistManager extends IntentService {

    /**
     * Command actions read by onHandleIntent; CANCEL is acted on in onStartCommand instead, before
     * the intent is queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev455392.app973210.Audio532270.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev455392.app973210.Audio532270.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev455392.app973210.Audio532270.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev455392.app973210.Audio532270.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast action below starts with this prefix, so a receiver can match all of them
     * through getActionPrefix.
     */
    private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev455392.app973210.Audio532270.PlaylistManager.";
    /**
     * Each broadcast carries CATEGORY_DEFAULT; NOT_LOADED and ERROR also carry EXTRA_STATUS
     * holding the status name at the moment of sending.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev455392.app973210.Audio532270.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app973210.Audio532270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app973210.Audio532270.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev455392.app973210.Audio532270.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev455392.app973210.Audio532270.PlaylistManager.broadcast.ERROR";

    /**
     * Keys shared by command intents and outgoing broadcasts; a missing resource-id extra reads as
     * 0.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app973210.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app973210.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev455392.app973210.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app973210.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app973210.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app973210.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app973210.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app973210.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app973210.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is stored here so that it outlives this service instance and can be read through
     * getStatus from any context.
     */
    private static final String PREFS_NAME = "com.mivorio.dev455392.app973210.Audio532270.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Default maximum age for LOAD when the intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DAY_MILLISECS = 86400000L;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL command on the main thread and read by the worker thread after loading or
     * expanding.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile so a cancel on the main thread reaches whichever loader or builder the worker
     * created most recently.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Static, so it is shared by every instance and kept after the service stops.
     */
    private static Playlist currentPlaylist;

    public Audio532270_PlaylistManager() {
        super("Audio532270_PlaylistManager");
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept the saved playlist whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio532270_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Opens the file, compares its timestamp with maxAgeMillisecs, and reads the playlist only
     * when it is new enough. It returns null when the loader is cancelled or failed (status left
     * as LOADING), when the file is stale, missing or unreadable (STALE, NOT_FOUND or
     * ERROR_LOADING). Example: with a maximum of 86400000 and a file written 90000000 ms ago, age
     * exceeds the maximum, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String path, long maxAgeMillisecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();

                loader.open(this, path);
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }

                // A non-positive maximum age accepts a saved playlist of any age.
                long age = now - loader.timestamp;
                // A timestamp in the future gives a negative age, which is rejected unless the
                // maximum age is non-positive.
                if (maxAgeMillisecs <= 0L || ((age >= 0L) && (maxAgeMillisecs >= age))) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before onHandleIntent stores currentPlaylist and sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);

                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
            String statusName = prefs.getString(PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    public static String getActionPrefix() {
        return BROADCAST_ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist and on success records SAVED and broadcasts PLAYLIST_SAVED with the
     * filename. A null playlist, a null or empty filename, or an IOException from write ends in
     * ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(intent);
                    // Returning here skips the error path below.
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call from another context right afterwards sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name tells receivers which step failed; filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, so they reflect the last status written by any
     * instance, even one that has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == getStatus(context));
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent sends through this broadcaster, so it must be set before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; loading is cancelled.
        if (PlaylistStatus.SAVING != status) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // A running expansion is cancelled even while the status is SAVING.
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent the Intent supplied to {@link Context#startService(Intent)}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets a starting status and ends with either a success broadcast or an ERROR
        // or NOT_LOADED broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DAY_MILLISECS);
                // An empty or absent filename is rejected before any file is opened.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a cancel during loading reports
                // CANCELLED_LOADING even when a playlist was read.
                if (cancelled || ((loader != null) && (loader.isCancelled()))
                              || ((builder != null) && (builder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {

                    if (playlist != null) {
                        Intent notify = new Intent();
                        notify.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        notify.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast so receivers calling getCurrentPlaylist get
                        // the new playlist.
                        currentPlaylist = playlist;

                        notify.putExtra(EXTRA_FILENAME, filename);
                        notify.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(notify);
                    }
                    return;
                }

                // Reached when loadPlaylist returned null without a cancel; the status sent is
                // whatever it left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING for a failed
                // loader.
                Intent notify = new Intent();
                notify.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                notify.addCategory(Intent.CATEGORY_DEFAULT);

                notify.putExtra(EXTRA_STATUS, status.name());
                notify.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(notify);
                return;

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPl = null;

                // Expansion builds on the playlist already loaded; without one there is nothing to
                // expand.
                Playlist fromPl = currentPlaylist;
                if (fromPl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A missing extra yields id 0, for which getStringArray throws
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving afterwards also requires EXTRA_SAVE_AFTER_EXPANDING to be true.
                boolean save = (!"".equals(filename));

                save = save && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Kept so the error broadcasts after the build phase still name the source
                // playlist.
                String playlistId = fromPl.id;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, fromPl.id);
                    return;

                } else {

                    if (fromPl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the source's id, name and metadata, and takes
                            // its tracks from the four resource arrays.
                            builder = new Playlist.PlaylistBuilder(fromPl.id, fromPl.name);
                            if (builder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] types = res.getStringArray(typesResId);

                                builder.author = fromPl.author;
                                builder.album = fromPl.album;
                                builder.artwork = fromPl.artwork;
                                builder.genre = fromPl.genre;
                                builder.path = fromPl.folder;

                                expandedPl = builder.addTracks(files, titles, descs, types).build();
                            }
                        }
                    }
                }

                // Checked after build so a cancel during addTracks or build reports
                // CANCELLED_EXPANDING instead of success.
                if ((builder != null) && (builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPl != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the source playlist, while currentPlaylist and the
                    // broadcast get the expanded one.
                    AudioService.onPlaylistExpanded(fromPl);

                    if (expandedPl != null) {
                        Intent notify = new Intent();
                        notify.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        notify.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPl;

                        notify.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);

                        broadcaster.sendBroadcast(notify);
                    }

                    // The save runs after PLAYLIST_EXPANDED is sent, so receivers get that first
                    // and then PLAYLIST_SAVED or ERROR.
                    if (save) {
                        savePlaylist(expandedPl, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and writes whatever currentPlaylist holds at this
                // moment.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
                return;

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                stopSelf();

            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
