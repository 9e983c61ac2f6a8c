/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, driven by action
 * intents, and reports each outcome as a local broadcast whose action starts with
 * BROADCAST_PREFIX. Every job records its progress through setStatus, which updates a volatile
 * field and a private SharedPreferences entry, so the static helpers such as getStatus and
 * isLoadingOrExpanding can read progress from any context. A successful load or expansion stores
 * its playlist in the static currentPlaylist, and later EXPAND and SAVE intents work on that
 * playlist rather than one carried in the intent. Cancel intents are caught in onStartCommand
 * before queuing; they set flags that onHandleIntent checks after each job.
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

public class Audio532269_PlaylistManager extends IntentService {
    static final String ACTION_PREFIX = "com.mivorio.dev455392.app973210.Audio532269.PlaylistManager.";
    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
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
	 * Replaced on every load and save; volatile because onStartCommand and onDestroy read it from
	 * another thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a cancel intent and never cleared, so it affects every later intent handled by
	 * this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	
	public Audio532269_PlaylistManager() {
		super("Audio532269_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip its age check; the 24-hour default in onHandleIntent
	 * applies only when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio532269_PlaylistManager.class);
        intent.putExtra(
                EXTRA_FILENAME,
                fileName);
        intent.putExtra(
        		EXTRA_MAX_AGE_MILLISECS,
        		0L);
        return intent;
	}
	
	/**
	 * Returns null whenever the file is stale, missing, unreadable, cancelled or failed. For
	 * cancelled or failed, status stays LOADING from the caller. For example, with a max age of
	 * 86,400,000 and a file timestamp 90,000,000 ms old, the age exceeds the limit and the result
	 * is STALE and null. A timestamp in the future gives a negative age, which is also treated as
	 * stale.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the time spent opening does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.open(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
    /**
     * Returns UNKNOWN when no status was ever stored. Enum valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev455392.app973210.Audio532269.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
        	result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
    	return result;
    }

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
	/**
	 * Only a successful write returns early after the PLAYLIST_SAVED broadcast. A null playlist, a
	 * null or empty name, or an IOException all fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
			    Intent intent = new Intent();
			    intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
			    intent.addCategory(Intent.CATEGORY_DEFAULT);
			    intent.putExtra(EXTRA_FILENAME, fileName);
			    broadcastManager.sendBroadcast(intent);
			    return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
    }
	
	/**
	 * commit writes synchronously, so other components calling getStatus see the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev455392.app973210.Audio532269.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
        		editor.commit();
            }
        }
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String fileName, String playlistId) {
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_PREFIX + "ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (fileName != null)
	    	intent.putExtra(EXTRA_FILENAME, fileName);
	    if (playlistId != null)
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save in progress is left to finish, while a running or pending load or expansion is
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME); 
	            // When the extra is absent, the default is one day, 86,400,000 ms.
	            long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24); 
				if (fileName != null && !"".equals(fileName)) {
					Playlist result = loadPlaylist(fileName, maxAgeInMillisecs);
					// Any cancel signal wins even if a playlist was read. Then currentPlaylist is
					// not updated, although AudioService has already been told of the load.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (result != null) {
							if (result != null) {
							    Intent notifyIntent = new Intent();
							    notifyIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
							    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							    currentPlaylist = result;
							    notifyIntent.putExtra(EXTRA_FILENAME, fileName);
							    notifyIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							    broadcastManager.sendBroadcast(notifyIntent);
							}
						} else {
							// Notify about failure
						    Intent notifyIntent = new Intent();
						    // The status extra lets receivers tell STALE, NOT_FOUND and
						    // ERROR_LOADING apart. It still says LOADING when the loader reported
						    // a failure.
						    notifyIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
						    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    notifyIntent.putExtra(EXTRA_STATUS, status.name());
						    notifyIntent.putExtra(EXTRA_FILENAME, fileName);
						    broadcastManager.sendBroadcast(notifyIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever the last load or expansion stored. With none, it
				// ends in ERROR_EXPANDING with no ids in the broadcast.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Absent extras give id 0, which getStringArray cannot resolve, so it throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null name passes this test, since "".equals(null) is false. The save flag
					// is then read, and savePlaylist later rejects the null name with
					// ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.author = playlist.author;
									expander.artwork = playlist.artwork;
									expander.description = playlist.description;
									expander.link = playlist.link;
									expander.path = playlist.folder;
									// The new builder starts with the original playlist's
									// metadata, and the four resource arrays supply the added
									// tracks.
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation is checked only after build returns, so a cancelled builder
					// discards an already built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist from before expansion;
							// currentPlaylist is switched to the expanded one just below.
							AudioService.onPlaylistExpanded(playlist); 
							if (expandedPlaylist != null) {
								Intent notifyIntent = new Intent();
							    notifyIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
							    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								notifyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							    broadcastManager.sendBroadcast(notifyIntent);
							}
							// savePlaylist sets SAVING, then SAVED or ERROR_SAVING, so after
							// expand-and-save the stored status is a save status, not EXPANDED.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);						
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, then moves to SAVED or ERROR_SAVING. A null
				// currentPlaylist gives ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread, so the flags set here reach a job already running in
	 * onHandleIntent. The cancel intent is still passed to super and queued, but its branch in
	 * onHandleIntent does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
