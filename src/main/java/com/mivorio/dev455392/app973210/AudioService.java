/*
 * A started and bound Service that owns one Playlist and at most one MediaPlayer at a time.
 * Intents to onStartCommand and calls through the LocalBinder decide what plays. start builds a
 * fresh player for each track, onPrepared starts it and enters the foreground, and onCompletion
 * and onError move on or stop. Every change of state, track or text goes out as a local broadcast
 * with the DEFAULT category. Two static fields let playlist managers hand lists over without a
 * reference to the service.
 */
package com.mivorio.dev455392.app973210;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The playback service. It plays the playlist the screens hand it with MediaPlayer (an asset
 * through its file descriptor, a downloaded track from its cached copy, anything else by its
 * address), answers their PLAY, PAUSE, STOP, PREVIOUS and NEXT intents and tells them of each
 * change with local broadcasts. It also takes what the playlist managers hand over: the list they
 * loaded, or the source of an expansion.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {
    /**
     * Preparing lasts from start until onPrepared. Playing and Paused mean the player is prepared,
     * and stop always leaves Stopped with no player.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String P = "com.mivorio.dev455392.app973210.";
    private static final String ACTION = P + "audio.action.";
    private static final String EXTRA = P + "extra.";
    private static final String CHANNEL = "audio_playback";

    /** The list a manager last loaded from its file. */
    static volatile Playlist loadedPlaylist;
    /** The list a manager last expanded; the manager's current list is now its expansion. */
    static volatile Playlist expandedSource;

    /** Where the next track starts, in ms; the screens zero it on every hand-over. */
    public int startOffset;
    private Playlist playlist;
    /**
     * The mode is copied into the playlist on each advance, so a new mode applies from the next
     * track change.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Taken from PLAYER_TYPE on bind or PLAY and otherwise kept; it is only echoed in
     * STATE_CHANGED broadcasts.
     */
    private int playerType;
    /** The track plays from its address, not from an asset or its cached copy. */
    private boolean streaming;
    /** Waits for a manager to load the list a download-and-play intent asked for. */
    private BroadcastReceiver playlistReceiver;

    /** Called by a manager after a fresh load. */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called by a manager with the source list, while its current list becomes the expanded one. */
    static void onPlaylistExpanded(Playlist source) {
        expandedSource = source;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The screens store the repeat mode here "so the Player will use" it.
        repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(P + "AudioActivity",
                MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Without the extra, the earlier value stays.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so the call only returns.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            // Without TRACK_INDEX the current index plays again. With no playlist the index is -1,
            // which ends in the error_no_playlist broadcast.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX",
                    playlist == null ? -1 : playlist.getCurrentIndex());
            // When a load is awaited, play runs later from the receiver instead of here.
            if (!awaitPlaylist(intent, index))
                play(find(index, intent.getStringExtra(EXTRA + "TITLE")));
        } else if (getPauseAction().equals(action) && state == PlayerState.Playing) {
            // PAUSE acts only while Playing and is ignored in every other state.
            player.pause();
            setState(PlayerState.Paused);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action) && playlist != null) {
            // PREVIOUS goes through start, so even the same track is prepared again from
            // startOffset.
            playlist.previous();
            start(playlist.getCurrentIndex());
        } else if (getNextAction().equals(action)) {
            // NEXT is MANUAL, so at the end of the list the current track keeps playing instead of
            // stopping.
            advance(Playlist.AdvanceReason.MANUAL);
        }
        // START_NOT_STICKY means the system does not restart the service after its process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released and any pending playlist receiver unregistered, so neither
        // outlives the service.
        release();
        awaitNothing();
        super.onDestroy();
    }

    /** The index, unless the track there is not the one the title asks for. */
    private int find(int index, String title) {
        // Example: index 2 with the title Intro, when item 2 is titled Outro, searches from 0 and
        // returns the first item titled Intro. With no match or no title, 2 is returned unchanged.
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        if (title != null && (item == null || !title.equals(item.title)))
            for (int i = 0; playlist != null && i < playlist.size(); i++)
                if (title.equals(playlist.getItem(i).title))
                    return i;
        return index;
    }

    /**
     * The download-and-play intent may come when this service holds another list or none, e.g.
     * with the screen gone: it then fires the intent's load intent and plays once the manager
     * (found by its action prefix) reports the list with the intent's id loaded. False when the
     * intent needs no load.
     */
    private boolean awaitPlaylist(Intent intent, final int index) {
        final String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // No load is needed when any of the three extras is absent or the service already holds
        // the list with that id.
        if (id == null || prefix == null || load == null
                || (playlist != null && id.equals(playlist.id)))
            return false;
        final String title = intent.getStringExtra(EXTRA + "TITLE");
        // Only one load is awaited at a time, and a newer request replaces the receiver of an
        // older one.
        awaitNothing();
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                // The receiver unregisters itself on its first answer, so later broadcasts from
                // the manager are ignored.
                awaitNothing();
                Playlist loaded = loadedPlaylist;
                // The list is read from the static field, not from the broadcast. NOT_LOADED,
                // ERROR, or a LOADED list with another id all end in error_no_playlist.
                if (result.getAction().endsWith(".PLAYLIST_LOADED") && loaded != null
                        && id.equals(loaded.id)) {
                    // The loaded list replaces the service's own, and play then picks the track
                    // with the same index and title rule as a direct PLAY.
                    playlist = loaded;
                    play(find(index, title));
                } else {
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load intent is sent, so an answer that comes at
        // once is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            awaitNothing();
            broadcastError(getString(R.string.error_no_playlist));
        }
        // The method returns true even when sending failed, because the error is already reported
        // and nothing should play now.
        return true;
    }

    private void awaitNothing() {
        if (playlistReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
    }

    /** PLAY: a paused track resumes, a playing one goes on, any other track starts. */
    private void play(int index) {
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        // For the same track by uri while not Stopped, only the index is updated and a Paused
        // player resumes. A Preparing or Playing player is left alone.
        if (state != PlayerState.Stopped && item != null && item.isSameTrack(currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
        } else {
            start(index);
        }
    }

    /** Prepares the playlist's track at index; it plays once prepared. */
    private void start(int index) {
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        if (item == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Any earlier player is released before a new one is made, so only one MediaPlayer exists
        // at a time.
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // A track with no title is named by its uri in broadcasts and in the notification.
        nowPlayingText = item.title == null || item.title.isEmpty() ? item.uri : item.title;
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        setState(PlayerState.Preparing);
        player = new MediaPlayer();
        // PARTIAL_WAKE_LOCK keeps the CPU running during playback with the screen off, and it
        // requires the WAKE_LOCK permission.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // The flag is reset for every track, and only the non-asset branch can set it.
        streaming = false;
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets sit under the playlist's folder, and a null or empty folder means the
                // assets root. For example, folder music and uri a.mp3 open music/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty()
                        ? item.uri : folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                            fd.getLength());
                } finally {
                    // The descriptor is closed once setDataSource returns or throws.
                    fd.close();
                }
            } else {
                AudioCacheService cache = AudioCacheService.running;
                // The cached copy is used only when AudioCacheService is running, reports the uri
                // as cached and the file exists. Otherwise the uri is streamed.
                File copy = new File(cache != null && cache.isCached(item.uri)
                        ? cache.getFilePath(item.uri) : "");
                streaming = !copy.isFile();
                player.setDataSource(streaming ? item.uri : copy.getPath());
            }
            // prepareAsync returns at once. Playback begins in onPrepared, or onError runs if
            // preparing fails.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A setup failure takes the same path as a player error: stop, then an ERROR broadcast
            // naming the track.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The offset is zeroed before seeking, so it applies to this prepare only. A seek later
        // reports through onSeekComplete.
        int from = startOffset;
        startOffset = 0;
        if (from > 0)
            mp.seekTo(from);
        mp.start();
        setState(PlayerState.Playing);
        // The service enters the foreground only once a track is prepared, and stop leaves it.
        showForeground();
    }

    /** Keeps the playback going while no screen is bound, naming the track in a notification. */
    private void showForeground() {
        // Notification channels exist only from Android O, and creating the same channel again
        // keeps the existing one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        // Each prepared track reposts the notification under the same id, which replaces the shown
        // title.
        startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, CHANNEL)
                .setContentTitle(nowPlayingText).setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true).build());
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcast(new Intent(P + "broadcast.POSITION_CHANGED")
                .putExtra(EXTRA + "SEEK_POSITION", getPosition()));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // TRACK_ENDED lets advance stop the service when the list has no next track.
        advance(Playlist.AdvanceReason.TRACK_ENDED);
    }

    /** Reports the track that can't be played and stops. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The message is built before stop, because stop clears nowPlayingText.
        String message = getString(R.string.error_playing_track, nowPlayingText);
        stop();
        broadcastError(message);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** On through the list as the repeat mode says. The end of the list stops. */
    private void advance(Playlist.AdvanceReason reason) {
        if (playlist == null)
            return;
        // The service's mode is written into the list each time, replacing whatever mode the list
        // held.
        playlist.repeatMode = repeatMode;
        if (!playlist.next(reason)) {
            // Only a finished track stops at the end of the list; a manual NEXT there changes
            // nothing.
            if (reason == Playlist.AdvanceReason.TRACK_ENDED)
                stop();
            return;
        }
        start(playlist.getCurrentIndex());
    }

    /** Stops and forgets the track; a later PLAY starts a track over. */
    private void stop() {
        release();
        stopForeground(true);
        currentItem = null;
        nowPlayingText = "";
        setState(PlayerState.Stopped);
        broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        // stopSelf ends a started service only when no client is bound, so while a screen is bound
        // the service stays up in Stopped.
        stopSelf();
    }

    private void release() {
        if (player != null)
            player.release();
        player = null;
    }

    private void setState(PlayerState newState) {
        state = newState;
        // Every call is broadcast, even for an unchanged state, with the state's name as a string.
        broadcast(new Intent(P + "broadcast.STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name()).putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(P + "broadcast.ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands a list (or none) to the service; what is playing goes on. */
    public void setPlaylist(Playlist playlist) {
        // Later PREVIOUS, NEXT and advance calls work on the new list. With null, PREVIOUS and
        // NEXT do nothing.
        this.playlist = playlist;
    }

    /** The service keeps no resume point: a stopped track always starts at startOffset. */
    public void setResumePlayback(boolean resume) {
    }

    /**
     * onStartCommand matches incoming actions against these strings, so callers build their
     * intents from these getters.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public PlayerState getState() {
        return state;
    }

    /** The playing track's title; empty when stopped. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track being played; null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return state != PlayerState.Stopped;
    }

    private boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** In ms; -1 while unknown. */
    public int getDuration() {
        // MediaPlayer is asked only after preparing, when it can answer.
        return isPrepared() ? player.getDuration() : -1;
    }

    /** In ms; -1 while unknown. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Playing or buffering. */
    public boolean isPlaying() {
        return state == PlayerState.Playing || state == PlayerState.Preparing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Playing a track from its address. */
    public boolean isStreaming() {
        return isPlaying() && streaming;
    }

    /** Moves the playing track to ms; before it is prepared, it will start there. */
    public void seekTo(int ms) {
        // Example: seekTo(30000) while Preparing stores 30000, and onPrepared seeks there before
        // starting.
        if (isPrepared())
            player.seekTo(ms);
        else
            startOffset = ms;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The mode is only stored here and reaches the list on the next advance.
        repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Shuffle lives in the playlist, and without one SEQUENTIAL is reported.
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }
}
