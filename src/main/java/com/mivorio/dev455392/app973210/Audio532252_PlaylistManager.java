/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. It records its progress as a PlaylistStatus both in a field and in
 * private SharedPreferences, so static helpers can query it from other components without a
 * service instance. LOAD reads a file through Playlist.PlaylistLoader and rejects it when it is
 * too old; EXPAND builds a new playlist from the static currentPlaylist's metadata plus four
 * string-array resources and can save it; SAVE writes currentPlaylist to a file. CANCEL is acted
 * on in onStartCommand on the main thread, which flags the loader and expander the worker may be
 * using; the volatile fields carry those values across the two threads.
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

public class Audio532252_PlaylistManager extends IntentService {
	/**
	 * Last status set by setStatus; error and not-loaded broadcasts copy its name into their
	 * STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Shared by every instance and by the static accessors. LOAD and EXPAND replace it only on
	 * success, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate; every broadcast depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Constructor for Android.
	 */
	public Audio532252_PlaylistManager() {
		super("Audio532252_PlaylistManager");
	}
	
	/**
	 * Name of the SharedPreferences file that holds the persisted status under the STATUS key.
	 */
	private static final String SETTINGS =
			"com.mivorio.dev455392.app973210.Audio532252.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	/**
	 * Returns null on cancel, loader failure, stale file, missing file or I/O error. Only the last
	 * three change the status; the cancel and failure paths leave the LOADING status set by
	 * onHandleIntent. The loader is stored in a field so onStartCommand and onDestroy can cancel
	 * it.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long currentDateTime = System.currentTimeMillis();
				
				loader.open(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				}
				
				// A max age of zero or less turns the check off. Otherwise a future timestamp
				// (negative age) or an age above the limit counts as stale. Example: with a limit
				// of 86400000 ms, a file stamped 90000000 ms ago returns null with status STALE.
				final long playlistAge = currentDateTime - loader.timestamp;
				if (maxAgeMilliseconds > 0
						&& (playlistAge < 0
								|| playlistAge > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told here, but currentPlaylist is only replaced later in
				// onHandleIntent, after the cancellation check.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;			
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted value rather than the field, so it works from any component. It returns
	 * UNKNOWN when nothing is stored; stored strings come from setStatus, which writes the enum
	 * name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs =
				context.getSharedPreferences(SETTINGS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			playlistStatus =
					PlaylistStatus.valueOf(prefs.getString(STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	/**
	 * Builds an explicit LOAD intent for this service. Its max age of 0 turns off the staleness
	 * check, unlike the one-day default that onHandleIntent applies when the extra is absent.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		final Intent playlistIntent =
				new Intent(
						"com.mivorio.dev455392.app973210.Audio532252.PlaylistManager.action.LOAD",
						null, context, Audio532252_PlaylistManager.class);
		
		playlistIntent.putExtra(
				"com.mivorio.dev455392.app973210.PlaylistManager.extra.FILENAME",
				filename);
		playlistIntent
				.putExtra(
						"com.mivorio.dev455392.app973210.PlaylistManager.extra.MAX_AGE_MILLISECS",
						0L);
		return playlistIntent;
	}
	
	/**
	 * Prefix shared by this service's action and broadcast strings.
	 */
	static public String getActionPrefix() {
		return "com.mivorio.dev455392.app973210.Audio532252.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without touching the loader. Otherwise the loader field is replaced by a writer, so a CANCEL
	 * or onDestroy afterwards targets the write; onDestroy leaves it alone while the status is
	 * SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// Provide a broadcast to immediately notify anyone listening.
			final Intent localIntent = new Intent();
			localIntent
					.setAction("com.mivorio.dev455392.app973210.Audio532252.PlaylistManager.broadcast.PLAYLIST_SAVED");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			localIntent
					.putExtra(
							"com.mivorio.dev455392.app973210.PlaylistManager.extra.FILENAME",
							filename);
			
			broadcastManager.sendBroadcast(localIntent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 * It blocks the caller, which here is the worker thread.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		
		SharedPreferences prefs = getSharedPreferences(SETTINGS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers set the status before broadcasting.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent localIntent = new Intent();
		localIntent
				.setAction("com.mivorio.dev455392.app973210.Audio532252.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		localIntent
				.putExtra(
						"com.mivorio.dev455392.app973210.PlaylistManager.extra.STATUS",
						status.name());
		
		if (filename != null) {
			localIntent
					.putExtra(
							"com.mivorio.dev455392.app973210.PlaylistManager.extra.FILENAME",
							filename);
		}
		if (playlistId != null) {
			localIntent
					.putExtra(
							"com.mivorio.dev455392.app973210.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		
		broadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * Get the playlist currently in memory.
	 * 
	 * @return The current playlist if we have one.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * This and the two checks below read the persisted status, so they reflect the last state
	 * written even when no service is running.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader that is pending or running is marked CANCELLED through its state field, unless
		// a save is in progress. A pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		
		if (intent == null) {
			return;
		}
		action = intent.getAction();
		
		// Load
		if ("com.mivorio.dev455392.app973210.Audio532252.PlaylistManager.action.LOAD"
				.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String playlistSourceFilename =
					intent
							.getStringExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.FILENAME");
			// Defaults to one day (86400000 ms) when the extra is absent.
			final long maxAgeMilliseconds =
					intent
							.getLongExtra(
									"com.mivorio.dev455392.app973210.PlaylistManager.extra.MAX_AGE_MILLISECS",
									86400000L);
			
			if (playlistSourceFilename == null
					|| "".equals(playlistSourceFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				broadcastError(playlistSourceFilename, null);
				return;
			}
			
			Playlist loadedPlaylist =
					loadPlaylist(playlistSourceFilename, maxAgeMilliseconds);

			// Stop if the process was cancelled or cannot be started
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				broadcastError(playlistSourceFilename, null);
				return;
			}
			
			if (loadedPlaylist != null) {
				// Broadcast back intent result with success
				if (loadedPlaylist != null) {
					// Provide a broadcast to immediately notify anyone
					// listening.
					final Intent localIntent = new Intent();
					localIntent
							.setAction("com.mivorio.dev455392.app973210.Audio532252.PlaylistManager.broadcast.PLAYLIST_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// currentPlaylist is set before the broadcast is sent, so receivers calling
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = loadedPlaylist;
					
					localIntent
							.putExtra(
									"com.mivorio.dev455392.app973210.PlaylistManager.extra.FILENAME",
									playlistSourceFilename);
					
					localIntent
							.putExtra(
									"com.mivorio.dev455392.app973210.PlaylistManager.extra.PLAYLIST_ID",
									loadedPlaylist.id);
					
					broadcastManager.sendBroadcast(localIntent);
				}
			}
			else {
				// Provide a broadcast to immediately notify anyone listening.
				final Intent localIntent = new Intent();
				localIntent
						.setAction("com.mivorio.dev455392.app973210.Audio532252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				localIntent
						.putExtra(
								"com.mivorio.dev455392.app973210.PlaylistManager.extra.STATUS",
								status.name());
				
				localIntent
						.putExtra(
								"com.mivorio.dev455392.app973210.PlaylistManager.extra.FILENAME",
								playlistSourceFilename);
				
				broadcastManager.sendBroadcast(localIntent);
			}
			// Expand
		} else if ("com.mivorio.dev455392.app973210.Audio532252.PlaylistManager.action.EXPAND"
				.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			// Taken once into a local, so the whole expansion works from a single source playlist.
			final Playlist sourcePlaylist = currentPlaylist;

			if (sourcePlaylist != null) {
				final String playlistId = sourcePlaylist.id;
				// The four resource ids default to 0. Callers must supply real ids, because
				// Resources.getStringArray throws Resources.NotFoundException for an id that does
				// not exist.
				final int filesResId =
						intent
								.getIntExtra(
										"com.mivorio.dev455392.app973210.PlaylistManager.extra.FILES_RES_ID",
										0);
				final int titlesResId =
						intent
								.getIntExtra(
										"com.mivorio.dev455392.app973210.PlaylistManager.extra.TITLES_RES_ID",
										0);
				final int descriptionsResId =
						intent
								.getIntExtra(
										"com.mivorio.dev455392.app973210.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
										0);
				final int trackTypesResId =
						intent
								.getIntExtra(
										"com.mivorio.dev455392.app973210.PlaylistManager.extra.TRACK_TYPES_RES_ID",
										0);
				final String playlistTargetFilename =
						intent
								.getStringExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.FILENAME");
				
				// A null filename passes the empty-string test, leaving the flag alone to decide.
				// savePlaylist then answers with ERROR_SAVING.
				final boolean saveAfterExpanding =
						!"".equals(playlistTargetFilename)
								&& intent
										.getBooleanExtra(
												"com.mivorio.dev455392.app973210.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
												false);

				// Stop if the process was cancelled or cannot be started
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander =
								new Playlist.PlaylistBuilder(sourcePlaylist.id,
										sourcePlaylist.name);
						if (expander != null) {
							String[] files =
									resources.getStringArray(filesResId);
							String[] titles =
									resources.getStringArray(titlesResId);
							String[] descriptions =
									resources
											.getStringArray(descriptionsResId);
							String[] trackTypes =
									resources.getStringArray(trackTypesResId);

							// Metadata is copied from the source playlist; its folder becomes the
							// builder's path.
							expander.author = sourcePlaylist.author;
							expander.year = sourcePlaylist.year;
							expander.album = sourcePlaylist.album;
							expander.artwork = sourcePlaylist.artwork;
							expander.path = sourcePlaylist.folder;
							playlist =
									expander.addTracks(files, titles, descriptions,
											trackTypes).build();
						}
					}
				}

				// Stop if the process was cancelled or cannot be started
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if (playlist != null) {
						// Provide a broadcast to immediately notify anyone
						// listening.
						final Intent localIntent = new Intent();
						localIntent
								.setAction("com.mivorio.dev455392.app973210.Audio532252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The expanded playlist replaces the source before the broadcast.
						currentPlaylist = playlist;
						
						localIntent
								.putExtra(
										"com.mivorio.dev455392.app973210.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						
						broadcastManager.sendBroadcast(localIntent);
					}
					// Save
					if (saveAfterExpanding) {
						savePlaylist(playlist, playlistTargetFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, null);
			}
			// Save
		} else if ("com.mivorio.dev455392.app973210.Audio532252.PlaylistManager.action.SAVE"
				.equals(action)) {
			// Saves whatever currentPlaylist holds when this intent is handled; savePlaylist
			// resets the status to SAVING or to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(
					currentPlaylist,
					intent
							.getStringExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.FILENAME"));
			// Cancel
		} else if ("com.mivorio.dev455392.app973210.Audio532252.PlaylistManager.action.CANCEL"
				.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev455392.app973210.Audio532252.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander !=  null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
