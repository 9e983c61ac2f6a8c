/*
 * Shows one screen's audio playlist as a scrolling list with play, pause, previous, next, shuffle
 * and repeat controls, and drives playback through a bound AudioService. onCreate either builds
 * the Playlist straight from four resource arrays or asks Audio532252_PlaylistManager to load or
 * expand it, and the manager answers with local broadcasts that PlaylistManagerReceiver handles.
 * onStart binds AudioService and AudioCacheService and registers the receivers that onStop removes
 * again. Commands go to the service as startService intents, and its state comes back as
 * broadcasts to AudioServiceReceiver; isPlayingCurrentPlaylist decides whether those events touch
 * this screen's controls. Per-track context menus set system sounds, share text, show a track-info
 * dialog and manage cached downloads, all working on the shared playlist and audioService fields.
 */
package com.mivorio.dev455392.app973210;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for button clicks, list-row taps and row context menus.
 * refreshList passes it three times to the PlaylistAdapter it creates, so the adapter reports rows
 * back through onItemClick and onCreateItemContextMenu.
 */
public class Audio532252 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Listens for the result and error actions of SetRingtoneService, which setAsSound starts. It
     * is registered in onStart and unregistered in onStop, and neither matched action changes any
     * state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app973210.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev455392.app973210.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the manager's replies to loadPlaylist, expandPlaylist and savePlaylist. The
     * playlist is not carried in the intent: it is read with getCurrentPlaylist from the manager's
     * static current-playlist slot, the same slot that expandPlaylist and savePlaylist fill before
     * they start the manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app973210.Audio532252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: true when the service is bound and either
                // has no playlist or holds one that isSamePlaylist matches with the old list. Only
                // then is the freshly loaded list pushed onto the service below, so playback of
                // some other playlist is not replaced.
                boolean isPlaying = (audioService == null ? false :
                        ((audioService.getPlaylist() == null || audioService
                                .getPlaylist().isSamePlaylist(playlist)) ? true : false));
                // The modes come from preferences, not from the loaded file, so the last choice
                // made with the shuffle or repeat buttons wins over whatever modes were stored
                // with the playlist.
                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio532252_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // syncServicePlaylist runs before refreshList, so the current index it copies
                    // from the service is already set when the adapter draws the rows.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // Only the loaded branch saves again. The expanded branch below does not,
                    // because expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    // A paused track of this playlist restarts the blink of the current-time
                    // label, the same cue the service receiver gives on a Paused state change.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev455392.app973210.Audio532252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the list is rebuilt from the resource arrays.
                // That reply arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app973210.Audio532252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded branch, minus savePlaylist and the paused-blink
                // check.
                boolean isPlaying = (audioService == null ? false :
                        ((audioService.getPlaylist() == null || audioService
                                .getPlaylist().isSamePlaylist(playlist)) ? true : false));
                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio532252_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                // Ends the refresh spinner that expandPlaylist started through updateRefreshItem,
                // even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev455392.app973210.Audio532252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev455392.app973210.Audio532252.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds the name of a PlaylistStatus constant. An absent extra
                // leaves status null and nothing happens; a string that names no constant makes
                // valueOf throw IllegalArgumentException.
                PlaylistStatus status = null;
                String statusString = intent
                        .getStringExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.STATUS");
                if (statusString != null)
                    status = PlaylistStatus.valueOf(statusString);
                if (status != null) {
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        // Only a failed expansion stops the spinner, because expandPlaylist is the
                        // only request here that starts it.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls. Every action is dropped unless the
     * service is playing this activity's playlist, so playback started from another playlist never
     * moves this screen's seek bar, buttons or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlayerState playerState;
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.mivorio.dev455392.app973210.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent
                        .getStringExtra("com.mivorio.dev455392.app973210.extra.STATE");
                // The player type extra is read and its value discarded.
                intent.getIntExtra(
                        "com.mivorio.dev455392.app973210.extra.PLAYER_TYPE",
                        0);
                // Enum.valueOf throws NullPointerException when the state extra is missing, and
                // IllegalArgumentException when it names no PlayerState.
                playerState = AudioService.PlayerState
                        .valueOf(stateString);
                switch (playerState) {
                    // Playing re-reads duration, position and title through refreshPlaybackUi,
                    // shows the pause button and ends any blinking.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                    }
                    break;
                    // Paused shows the play button and starts blinkTimer, whose runnable toggles
                    // the current-time label's visibility on each run.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                    break;
                    // Stopped resets position to 0:00. The seek bar is looked up again because
                    // onStop sets the cached reference to null. The title is cleared unless it
                    // already shows the no_track text.
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    }
                    break;
                    // Preparing already counts as playing for the buttons. Position resets to zero
                    // until a Playing state lets refreshPlaybackUi read the new duration.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService
                                    .getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    break;

                }
                // Every row is redrawn after any state change, whichever case ran.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev455392.app973210.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The position is used both as seek bar progress and as TimeFormatter input, so it
                // shares its unit with getDuration, which refreshPlaybackUi sets as the bar's
                // maximum. A missing extra gives 0.
                if (seekBar != null) {
                    int position = intent
                            .getIntExtra(
                                    "com.mivorio.dev455392.app973210.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev455392.app973210.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.mivorio.dev455392.app973210.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. Otherwise, when the service has stopped
                // and the title does not already show no_track, the title is blanked instead,
                // matching the Stopped branch above.
                if (nowPlayingText == null
                        || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev455392.app973210.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.mivorio.dev455392.app973210.broadcast.ERROR".equals(action)) {
                // An error text from the service replaces the title; a broadcast without one
                // leaves the title unchanged.
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev455392.app973210.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Needs both a bound service and a list. When the service has no playlist yet, the new
        // list is handed over directly with startOffset reset to 0.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's list already matches the activity's list, no index is
                // recomputed. Otherwise the service must hold the same playlist identity as the
                // loaded list, or the method returns without handing anything over, leaving
                // another playlist's playback in place.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                        return;
                    // The service's own index is kept only when it points at the item the player
                    // reports as current. Example: index 3 of the service list holds a different
                    // item than getCurrentItem, so the player's item is searched in the loaded
                    // list, first by item with indexOf, then by uri with indexOfUrl. No current
                    // item gives -1.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1
                            || !AudioItem
                            .areSameTracks(servicePlaylist
                                            .getItem(newIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem selectedTrack = audioService
                                .getCurrentItem();
                        if (selectedTrack != null) {
                            newIndex = loadedPlaylist
                                    .indexOf(selectedTrack);
                            if (newIndex == -1) {
                                newIndex = loadedPlaylist
                                        .indexOfUrl(selectedTrack.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index that isValidIndex rejects, such as -1 after a failed search, leaves
                    // the loaded list's own current index untouched.
                    if (loadedPlaylist.isValidIndex(newIndex)) {
                        loadedPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The loaded list takes the service's player state, which savePlaylistState later
                // stores as playerState.
                loadedPlaylist.playerState = audioService
                        .getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startOffset = 0;
        }
    }

    /** Clears the pending track-info lookup, as showTrackInfo does first. */
    static void clearPendingTrackInfo(Audio532252 activity) {
        activity.pendingTrack = null;
        activity.pendingTask = null;
    }

    /** Shows the track-info dialog from its top. */
    static void scrollTrackInfoToTop(Audio532252 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** Nothing to prepare: onPrepareDialog fills the dialog when it is shown. */
    static void prepareTrackInfoDialog(Audio532252 activity) {
    }

    /**
     * Fills the track-info fields from a finished lookup and shows DLG_TRACK_INFO. The work is
     * posted to handler, created with the activity, so the dialog calls run on that thread after
     * the lookup's callback has returned.
     */
    void showTrackInfo(final AudioItem track,
                               final StreamStatus item) {
        // Clearing pendingTrack marks the lookup as finished, so onSaveInstanceState no longer
        // saves it and a recreated screen does not start it again.
        pendingTrack = null;
        pendingTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog opened from the context menu. removeDialog also
                    // forgets the managed instance, so the next showDialog(DLG_PROGRESS) creates
                    // it afresh and runs onPrepareDialog, which starts a new lookup.
                    removeDialog(DLG_PROGRESS);
                    String shoutcast = "";
                    // Only a real station result adds the status block; the live-stream path
                    // passes StreamStatus.empty() when it has nothing to look up.
                    if (item != null && item != StreamStatus.empty()) {
                        String status;
                        // Any non-zero status counts as online, zero as offline.
                        if (item.status != 0)
                            status = getString(R.string.metadata_status_online);
                        else
                            status = getString(R.string.metadata_status_offline);
                        // The system line separator, used to put each status item on its own line.
                        String crlf = System.getProperty("line.separator");
                        // Example: track title News and stream song title Live give News, two line
                        // breaks, then Live; an empty song title leaves just News.
                        trackInfoTitle = (item.getSongTitle().length() > 0 ? track.title
                                + crlf + crlf + item.getSongTitle() : track.title);
                        // Status, current and unique listeners, peak, maximum and bitrate, each
                        // formatted by its string resource, one per line.
                        shoutcast = status
                                + crlf
                                + getString(R.string.metadata_current_listeners,
                                item.currentListeners, item.uniqueListeners)
                                + crlf
                                + getString(R.string.metadata_peak_listeners,
                                item.peakListeners)
                                + crlf
                                + getString(R.string.metadata_max_listeners,
                                item.maxListeners)
                                + crlf
                                + getString(R.string.metadata_bitrate,
                                item.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked on every lookup, so onPrepareDialog hides
                    // those three sections; only title, stream block and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // A new lookup always opens at the top; a non-zero offset only comes back
                    // through saved instance state.
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // leaves the view unfilled while it is false.
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    differsFromLastHtml(track.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null string different from lastBadHtml, which is carried through saved
     * instance state. onPrepareDialog uses this test to decide whether a live stream gets a
     * ShoutcastTask lookup.
     */
    private boolean differsFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Tints the shuffle indicator: SEQUENTIAL shows the shuffle icon in secondaryColor, SHUFFLE
     * keeps the current drawable in primaryColor, and any other value resets the icon in
     * secondaryColor. Layouts without the indicator view are skipped.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon == null)
            return;
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL: {
                icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
            }
            break;
            case SHUFFLE: {
                color = primaryColor;
            }
            break;
            default: {
                icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                icon.setColorFilter(secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        icon.setColorFilter(color,
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF shows the repeat icon in secondaryColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain repeat icon, both in primaryColor. Layouts without the indicator are
     * skipped.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon == null)
            return;
        int color;
        switch (repeatMode) {
            case OFF: {
                icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
            }
            break;
            case ONE_TRACK: {
                icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
            }
            break;
            case ALL_TRACKS: {
                icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                // An ImageView holds one color filter, so this tint is replaced by the SRC_IN
                // filter at the end of the method and what shows is primaryColor.
                icon.setColorFilter(ThemeUtils.getAttrColor(this,
                        R.attr.colorPrimary));
                color = primaryColor;
            }
            break;
            default: {
                icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        icon.setColorFilter(color,
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, persists it under
     * PLAYLIST_MODE so loadShuffleMode returns it, and redraws the icon. A non-empty message is
     * shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        // The service's list is shuffled on its own only when there is no activity list, or when
        // hasSameOrder says its order differs from the activity list just shuffled above.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null ? true : !servicePlaylist
                    .hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored as its enum name and read back with valueOf; commit writes
                // synchronously before returning.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sends the repeat mode to the service through setRepeatMode, sets it on the activity's list,
     * persists it under REPEAT_MODE and redraws the icon; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back or a tap outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(
                cancelListener);
        builder.create().show();
    }

    /**
     * Remembers the sound type and track in pendingPermRequest and pendingIndex, then offers the
     * system write-settings screen. onActivityResult for REQUEST_WRITE_SETTINGS continues from
     * those two fields. Every way out other than OK resets both to -1.
     */
    private void requestWriteSettingsPermission(int type, int ndx) {
        pendingPermRequest = type;
        pendingIndex = ndx;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequest = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open for this
                                // application only.
                                intent.setData(Uri.parse("package:com.mivorio.dev455392.app973210"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermRequest = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install, so only newer systems are
     * asked through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * idMessage is the sound type, 1 ringtone, 2 notification, 3 alarm, the same numbers as the
     * context-menu groups. It also serves as the permission request code, so
     * onRequestPermissionsResult knows which sound to set once storage access is granted.
     */
    private void handleSetSound(int idMessage, int ndxTrack) {
        pendingPermRequest = idMessage;
        pendingIndex = ndxTrack;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, an explanation dialog runs first and the
            // request is made only on OK; otherwise the request goes straight out.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermRequest = -1;
                                        pendingIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermRequest was set to idMessage at the top of
                                        // this method and is used here as the request code.
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio532252.this,
                                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingPermRequest);
                                        break;
                                    default:
                                        pendingPermRequest = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(
                                    DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat
                        .requestPermissions(
                                Audio532252.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                idMessage);
            }
        } else {
            // With storage permission already held the sound is set at once; an idMessage outside
            // 1 to 3 sets nothing but still clears the pending fields.
            switch (idMessage) {
                case 1:
                    setAsSound(ndxTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(ndxTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(ndxTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermRequest = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service holds this activity's playlist, so playback of another playlist leaves play
     * visible here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = false;
        if (isPlaying && isPlayingCurrentPlaylist())
            playing = true;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * One Toast is created on first use and reused, its text replaced on each call; null or empty
     * messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means none was given, so primaryColor comes from the theme named by the
     * toolbar_theme attribute, keeping its previous value when that attribute is absent.
     * secondaryColor starts equal to primaryColor and is derived from it by ThemeUtils when that
     * theme exists.
     */
    private void applyToolbarColors(int color) {
        if (color != -1)
            primaryColor = color;
        else {
            int resId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (resId != 0) {
                Context themeContext = ThemeUtils.wrapTheme(this, resId);
                primaryColor = ThemeUtils
                        .getPrimaryColor(themeContext);
            }
        }
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (resId != 0) {
            Context themeContext = ThemeUtils.wrapTheme(this, resId);
            secondaryColor = ThemeUtils.getSecondaryColor(themeContext,
                    primaryColor);
        }

        // Play, pause, previous, next, title, current and total time take primaryColor; the
        // shuffle and repeat indicators take secondaryColor, which updateShuffleIcon and
        // updateRepeatIcon also use for their off states.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index with an item, not a
     * live stream, and for ringtones a phone radio; each failure shows a long toast and stops.
     * Otherwise SetRingtoneService is started with the item, the playlist folder and the
     * RingtoneManager type. Every caller passes one of the three types getSoundTypeName accepts.
     */
    private void setAsSound(int ndx, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(ndx)) {
                item = playlist.getItem(ndx);
            }
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony()
                        && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent setRingtoneIntent = new Intent(this,
                            SetRingtoneService.class);
                    setRingtoneIntent.putExtra(
                            "com.mivorio.dev455392.app973210.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra(
                            "com.mivorio.dev455392.app973210.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setRingtoneIntent.putExtra(
                            "com.mivorio.dev455392.app973210.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                }
            } else
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up lazily and cached; a missing view makes the call do nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Sets the current index on the activity's list, hands that list to the service and starts its
     * play action with TRACK_INDEX. The adapter lookup only confirms the row exists; without an
     * adapter or a service nothing is sent. If the service is not yet bound, the same intent binds
     * it and onServiceConnected refreshes the controls; otherwise they are refreshed at once.
     */
    private void playTrack(int ndxTrack) {
        if (playlist != null)
            playlist.setCurrentIndex(ndxTrack);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        AudioItem track = (adapter != null ? (AudioItem) adapter.getItem(ndxTrack)
                : null);
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra(
                    "com.mivorio.dev455392.app973210.extra.TRACK_INDEX",
                    ndxTrack);
            startService(intent);
            // Dropping the cached title view makes setTrackTitle look it up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Example: the result is audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio532252_activity_title);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * False without a service or without a playlist; otherwise isSamePlaylist against the
     * service's list decides. The receivers, button handlers and refreshPlaybackUi use it to leave
     * this screen alone while another playlist plays.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService == null ? false :
                (playlist == null ? false
                        : (playlist.isSamePlaylist(audioService.getPlaylist()) ? true
                        : false)));
    }

    /**
     * statusText keeps the shown title even when the view is missing, because other methods
     * compare it with no_track and onSaveInstanceState saves it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Stays -1 until onCreate fetches AppInfo.getDefaultId; used for the app name in fallback
     * share texts.
     */
    private int defaultNameId = -1;
    /**
     * Preference keys in the file that getPrefs opens; the values are enum constant names.
     */
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Request code that tells onActivityResult the write-settings screen has returned.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private final static String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String BUNDLE_LAST_BAD_7_HTML = "LastBad7Html";
    private final static String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private final static String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String BUNDLE_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String BUNDLE_STATUS_TEXT = "StatusText";
    /**
     * Ids of the two managed dialogs that showDialog, onCreateDialog and onPrepareDialog switch
     * on.
     */
    private final static int DLG_PROGRESS = 3;
    private final static int DLG_TRACK_INFO = 2;
    private static boolean initialized = true;
    /**
     * Shared across instances; isParentReachable asks it whether a parent screen can be reached.
     */
    private static MivorioActivity.ParentNavigation navigationHelper = new MivorioActivity.ParentNavigation();

    private int toolbarColor;
    /**
     * Created with the activity, so runnables posted by showTrackInfo and onPrepareDialog run on
     * the thread that built it.
     */
    private final Handler handler = new Handler();
    /**
     * Text for the track-info dialog, set by showTrackInfo, read by onPrepareDialog and carried
     * through saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private int rotation = -1;
    private String statusText;
    /**
     * Row index from the launch intent's AutoPlayTrack extra, -1 for none. onServiceConnected or
     * refreshList plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onServiceConnected and nulled in onDestroy; onServiceDisconnected leaves it in place.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // The binder is the service's LocalBinder, so the service runs in this process and
            // serviceRef.get() gives the instance itself.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef
                    .get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }
            // Reconciles the two lists. A service with no list or an empty one adopts the
            // activity's list. A service already on the same playlist keeps its own object, which
            // the activity and adapter then share, so changes the service makes to that object
            // show here. Any other service list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null
                        || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startOffset = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                            .getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // Deferred auto-play runs here because playTrack needs the service. An
                // AutoPlayTrack index wins over autoPlayPending, which plays row 0; both are
                // cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are redrawn from preferences on every connection, whatever branch ran
            // above.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old instance.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * On connect the cache service switches to cacheFileName and preloads this screen's cache
     * data, then a CacheSyncTask reconciles cache records with the playlist in the background;
     * onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef
                    .get();
            cacheBound = true;
            audioCacheService.switchTo(cacheFileName);
            audioCacheService
                    .preload("Audio532252_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio532252.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }
    };
    private CacheServiceApi cacheApi;
    /**
     * Created in onCreate before onStart uses it. All three receivers register on it, so they only
     * receive broadcasts sent through LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * serviceBinding is set before bindService and cleared in onStop. Together with serviceBound
     * it keeps onStart from binding twice and lets onStop unbind a binding that has not connected
     * yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates one context-menu entry and its action in onContextItemSelected;
     * shareMenuEnabled instead gates the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each run flips the current-time label between visible and invisible, which gives the paused
     * display its blink; TimedRunnable decides when runs happen. stopBlinking stops it and leaves
     * the label visible.
     */
    private TimedRunnable blinkTimer = new TimedRunnable(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility(textVisible ? View.VISIBLE
                                : View.INVISIBLE);
                textVisible = !textVisible;
            }
        }
    });
    private boolean textVisible = false;
    private CacheSyncTask cacheTask;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Updates the bar and current time from the service, then reposts itself after 1000 ms only
     * while the service reports playing, so a pause ends the loop until refreshPlaybackUi starts
     * it again. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter
                            .format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) // Post the
                    // next update to keep the progress
                    // bar going
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * -1 means no set-as-sound request is waiting; otherwise the sound type 1 to 3 and the row
     * index wait here for a permission answer.
     */
    private int pendingPermRequest = -1;
    private int pendingIndex = -1;
    /**
     * Starting tints until applyToolbarColors replaces both.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private StreamType playerType = StreamType.STREAM;
    private Toast toast = null;
    /**
     * The refresh menu item, null when the menu has not been created or needRefresh removed it.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner should run but the menu item does not exist yet;
     * onCreateOptionsMenu then starts it.
     */
    private boolean progressWhenReady;
    /**
     * True for an expandable playlist; only then does the options menu keep the refresh item.
     */
    private boolean needRefresh;
    /**
     * True from showTrackInfo until the info dialog is closed; onPrepareDialog fills the view only
     * while it holds.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched and the task fetching it; both are null when no lookup
     * runs.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;
    private boolean autoPlayPending;
    /**
     * True after the framework asks for a non-configuration instance, false again after onPause.
     */
    private boolean activityRetained;
    /**
     * Declared volatile so a write is seen by reads on other threads; saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog; onPrepareDialog and onSaveInstanceState reach the dialog's views
     * through it.
     */
    View trackInfoView;
    int trackInfoScrollY;
    private TextView titleView;

    /**
     * Whether Playlist.isExpandable says the track types and files need the manager service to
     * build the list; false means onCreate builds it directly from the resource arrays.
     */
    private boolean playlistExpandable;

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone
     * radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows progress. When the menu does not exist yet,
     * progressWhenReady records the wish and onCreateOptionsMenu calls this again.
     */
    private void updateRefreshItem() {
        boolean animate = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            animate = false;
        }
        progressWhenReady = animate;
    }

    /**
     * Collapses the progress view and drops any pending wish to show it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {

            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Rebuilds the controls from the service. When the service plays this list and has a track,
     * the bar's maximum is the duration, position and both time labels are set, the title comes
     * from the service if none is shown, and the poller starts while playing. Otherwise the bar is
     * disabled and everything resets to 0:00 and no_track.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text only replaces a missing or no_track title, so an error
                    // message shown by the receiver stays.
                    if (titleView == null
                            || statusText == null
                            || statusText
                            .equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int progress = audioService.getPosition();
                    String position;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        position = TimeFormatter
                                .format(progress);
                    } else {
                        seekBar.setProgress(0);
                        position = "0:00";
                    }
                    setCurrentTime(position);
                    progress = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTime((progress != -1 ? TimeFormatter
                            .format(progress) : "0:00"));
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater,
                                1000);
                } else
                    seekBar.setProgress(0);

                // Only user drags seek, and only while the service still plays this list; the time
                // label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService
                                        .seekTo(progress);
                            setCurrentTime(TimeFormatter
                                    .format(progress));
                        }
                    }

                    public void onStartTrackingTouch(
                            SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(
                            SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ends blinking with the label visible, so it never stays hidden; does nothing before the
     * label has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer == null || currentTimeView == null)
            return;
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Seeds the manager's current-playlist slot with a builder result that has no tracks added,
     * holding the path, the preference modes and this class's name as id. The manager is then
     * asked to fill it from the four resource arrays and save it to Audio532252_playlist.json; the
     * answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app973210.Audio532252.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio532252_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio532252/playlist_973210_455392_532252";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        // The same id that onCreate gives the directly built list.
        builder.id = getClass().getName();
        Audio532252_PlaylistManager.setCurrentPlaylist(builder
                .build());
        intent.putExtra(
                "com.mivorio.dev455392.app973210.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio532252_track_files);
        intent.putExtra(
                "com.mivorio.dev455392.app973210.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio532252_track_titles);
        intent.putExtra(
                "com.mivorio.dev455392.app973210.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio532252_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev455392.app973210.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio532252_track_types);
        intent.putExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.FILENAME",
                "Audio532252_playlist.json");
        intent.putExtra(
                "com.mivorio.dev455392.app973210.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The spinner starts with the request and is stopped by the EXPANDED or ERROR_EXPANDING
        // reply.
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Asks the manager to read Audio532252_playlist.json, passing maxAge as MAX_AGE_MILLISECS. The
     * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev455392.app973210.Audio532252.PlaylistManager.action.LOAD",
                null, this,
                Audio532252_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.FILENAME",
                "Audio532252_playlist.json");
        intent.putExtra(
                "com.mivorio.dev455392.app973210.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter on first use or gives the existing one the current list, scrolls back to
     * the row savePlaylistState stored as listIndex, then runs any deferred auto-play.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView
                    .setAdapter(new PlaylistAdapter(this, this, this,
                            playlist,
                            R.layout.audio_list_row_audio532252));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            int index = p.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist; any other state keeps the service's playback. The request is used up
                // either way.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            } else
                return;
            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the list's player state and
     * current index, in the activity's own preferences; refreshList reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs
                        .edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the activity's list into the manager's static slot before the start, so that is the
     * object written to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app973210.Audio532252.PlaylistManager.action.SAVE",
                null, this,
                Audio532252_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.FILENAME",
                "Audio532252_playlist.json");
        Audio532252_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A named preferences file for the modes, separate from getPreferences, which holds the scroll
     * and track state.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev455392.app973210.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Parses the stored enum name, defaulting to OFF when the key is absent; a stored string that
     * names no RepeatMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = (prefs != null ? Playlist.RepeatMode
                .valueOf(prefs.getString(REPEAT_MODE,
                        Playlist.RepeatMode.OFF.name())) : null);
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same as loadRepeatMode, with PLAYLIST_MODE as key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = (prefs != null ? Playlist.ShuffleMode
                .valueOf(prefs.getString(PLAYLIST_MODE,
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Removes the cached copy keyed by the track's uri, directly through the bound cache service
     * or, when it is not bound, with a DELETE intent that starts it.
     */
    private void handleDeleteItem(int ndxTrack) {
        if (playlist != null) {
            AudioItem track = playlist.getItem(ndxTrack);
            if (track != null) {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(track.uri);
                } else {
                    Intent intent = new Intent("com.mivorio.dev455392.app973210.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev455392.app973210.extra.FROM_URI", track.uri);
                    startService(intent);
                }
            }
        }
    }

    // This method is called when a track is clicked.
    @Override
    public void onItemClick(int ndxTrack) {
        // A negative index is not a row, so it is ignored.
        if (ndxTrack < 0)
            return;
        playTrack(ndxTrack);
        // Analytics values are computed but not sent.
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and item ids carry the row, which onContextItemSelected reads
     * back; for example Share on row 5 is group 4, item 5. The info entry needs an existing track,
     * ringtone needs telephony, the download entries need a cacheable non-live track, and play,
     * pause, stop and restart are added for every valid row.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int ndxTrack) {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(ndxTrack))
            return;
        AudioItem track = playlist.getItem(ndxTrack);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, ndxTrack, 0,
                    R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (ringtoneEnabled && hasTelephony())
            menu.add(1, ndxTrack, 0,
                    R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu
                    .add(2,
                            ndxTrack,
                            0,
                            R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, ndxTrack, 0,
                    R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, ndxTrack, 0,
                    R.string.audio_context_menu_share);
        // The cache entries, for tracks that can be downloaded, and the playback entries.
        if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
            menu.add(11, ndxTrack, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, ndxTrack, 0, R.string.audio_context_menu_download);
            menu.add(13, ndxTrack, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, ndxTrack, 0, R.string.audio_context_menu_delete);
        }
        menu.add(14, ndxTrack, 0, R.string.audio_context_menu_play);
        menu.add(16, ndxTrack, 0, R.string.audio_context_menu_pause);
        menu.add(17, ndxTrack, 0, R.string.audio_context_menu_stop);
        menu.add(18, ndxTrack, 0, R.string.audio_context_menu_restart);
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id as the row. Each
     * handled group returns true even when its action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int ndxTrack = item.getItemId();
        Intent intent;
        // An item id of -1 is no row, so the superclass handles it.
        if (ndxTrack == -1)
            return super.onContextItemSelected(item);
        switch (groupId) {
            // Sets the sound at once when system settings may be written, else after the
            // write-settings screen returns to onActivityResult.
            case 1:
                if (ringtoneEnabled)
                    if (canWriteSettings())
                        handleSetSound(1, ndxTrack);
                    else
                        requestWriteSettingsPermission(1, ndxTrack);
                return true;
            case 2:
                if (notificationEnabled)
                    if (canWriteSettings())
                        handleSetSound(2, ndxTrack);
                    else
                        requestWriteSettingsPermission(2, ndxTrack);
                return true;
            case 3:
                if (alarmEnabled)
                    if (canWriteSettings())
                        handleSetSound(3, ndxTrack);
                    else
                        requestWriteSettingsPermission(3, ndxTrack);
                return true;
            case 4:
                if (shareEnabled) {
                    String message = null;
                    int resId = 0;
                    intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(ndxTrack);
                        if (track != null) {
                            // buildNowPlayingText returns empty for a track with neither title nor
                            // uri, which falls back to listening_to with the app name.
                            message = buildNowPlayingText(track);
                            if (message.length() == 0)
                                message = getString(
                                        R.string.listening_to,
                                        AppInfo.getName(this,
                                                defaultNameId));
                            intent = new Intent(
                                    Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT,
                                    message);
                        } else
                            resId = R.string.error_could_not_get_selected_item;
                    } else
                        resId = R.string.error_no_playlist;
                    if (intent == null)
                        Toast.makeText(this, resId, Toast.LENGTH_LONG)
                                .show();
                    else
                        startActivity(intent);
                }
                return true;
            // Only records the track and shows the progress dialog; onPrepareDialog for
            // DLG_PROGRESS reads pendingTrack and starts the lookup, and showTrackInfo later
            // removes the dialog.
            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(ndxTrack);
                    if (track != null) {
                        track.trackType.isLiveStream();
                        pendingTrack = track;
                        showDialog(DLG_PROGRESS);
                    }
                }
            }
            return true;
            case 11:
                if (handleDownloadAndPlay(ndxTrack)) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return true;
            case 12:
                handleDownload(ndxTrack);
                return true;
            case 13:
                handleCancelDownload(ndxTrack);
                return true;
            // Groups 14 and 15 both play the row; onCreateItemContextMenu adds only 14.
            case 14:
            case 15:
                playTrack(ndxTrack);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the current row of the playlist the service is playing.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(ndxTrack))
                    handlePause();
            }
            return true;
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(ndxTrack))
                    handleStop();
            }
            return true;
            // On the playing row, restart seeks to 0 and zeroes the cached progress; on another
            // row only the cached progress is zeroed, which needs the bound cache service. Rows
            // are redrawn only when something changed.
            case 18: {
                if (audioService == null || playlist == null)
                    return true;
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(ndxTrack)) {
                    audioService.startOffset = 0;
                    audioService.setResumePlayback(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService
                                .setItemProgress(
                                        playlist.keyAt(ndxTrack),
                                        0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService
                            .setItemProgress(
                                    playlist.keyAt(ndxTrack),
                                    0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
            case 19:
                handleDeleteItem(ndxTrack);
                return true;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the row, playlist id, manager action prefix,
     * title and a nested load request, wraps it in a PendingIntent and sends it with a download
     * request to the cache service; the fallback intent marks it as the AUTOPLAY action. Returns
     * true when the request went out, and only then does the caller call the event-name and title
     * getters.
     */
    private boolean handleDownloadAndPlay(int ndxTrack) {
        if (playlist == null) {
            return false;
        }
        AudioItem track = playlist.getItem(ndxTrack);
        if (track == null || !track.isCacheable() || track.trackType.isLiveStream()) {
            return false;
        }
        // PendingIntents that differ only in extras match each other, and with flags 0 getService
        // returns the existing one with its old extras, so each one gets its own request code from
        // IdGenerator.next.
        int requestId = IdGenerator.next();
        Playlist playlist = this.playlist;
        String title = track.title;
        Intent serviceIntent = new Intent("com.mivorio.dev455392.app973210.audio.action.PLAY", null,
                this, AudioService.class);
        serviceIntent.putExtra(
                "com.mivorio.dev455392.app973210.extra.TRACK_INDEX", ndxTrack);
        serviceIntent.putExtra(
                "com.mivorio.dev455392.app973210.extra.PLAYER_TYPE",
                0);
        if (playlist != null)
            serviceIntent.putExtra("com.mivorio.dev455392.app973210.extra.PLAYLIST_ID",
                    playlist.id);
        serviceIntent.putExtra(
                "com.mivorio.dev455392.app973210.extra.PLAYLIST_MANAGER_PREFIX",
                Audio532252_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
            serviceIntent.putExtra("com.mivorio.dev455392.app973210.extra.TITLE",
                    title);
        // The nested PendingIntent carries a manager load request for the same JSON file.
        Intent loadIntent = Audio532252_PlaylistManager.createLoadIntent(this,
                "Audio532252_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev455392.app973210.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this,
                        IdGenerator.next(),
                        loadIntent, 0));
        PendingIntent pendingIntent = PendingIntent.getService(
                this, requestId, serviceIntent, 0);
        int status;
        if (pendingIntent != null) {
            if (audioCacheService != null) {
                audioCacheService.download(track.uri, false, true,
                        pendingIntent);
            } else {
                Intent intent = new Intent("com.mivorio.dev455392.app973210.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("com.mivorio.dev455392.app973210.extra.FROM_URI", track.uri);
                intent.putExtra("com.mivorio.dev455392.app973210.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev455392.app973210.extra.AUTOPLAY_INTENT",
                        pendingIntent);
                startService(intent);
            }
        } else {
            status = R.string.error_unable_to_start_audio_service;
            Toast.makeText(this, status, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void handleDownload(int ndxTrack) {
        if (playlist == null) {
            return;
        }
        AudioItem track = playlist.getItem(ndxTrack);
        if (track == null || !track.isCacheable() || track.trackType.isLiveStream()) {
            return;
        }
        // Download the item and DO NOT resume playback after downloading
        if (audioCacheService != null) {
            audioCacheService.downloadItem(track.uri);
        } else {
            Intent intent = new Intent("com.mivorio.dev455392.app973210.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(),
                    AudioCacheService.class);
            intent.putExtra("com.mivorio.dev455392.app973210.extra.FROM_URI", track.uri);
            intent.putExtra("com.mivorio.dev455392.app973210.extra.AUTOPLAY", false);
            startService(intent);
        }
    }

    /**
     * Cancelling needs the bound cache service; without it the request is dropped.
     */
    private void handleCancelDownload(int ndxTrack) {
        if (playlist == null || audioCacheService == null) {
            return;
        }
        AudioItem track = playlist.getItem(ndxTrack);
        if (track != null) {
            audioCacheService.cancelDownload(track.uri);
        }
    }

    /**
     * Stops only while the service plays this list, clearing startOffset and resume first.
     */
    private void handleStop() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                audioService.startOffset = 0;
                audioService.setResumePlayback(false);
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    /**
     * Pauses only while the service plays this list, clearing startOffset and resume first.
     */
    private void handlePause() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                audioService.startOffset = 0;
                audioService.setResumePlayback(false);
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    /**
     * Example: title "Song", artist "Band", year "2001" give "Song (Band, 2001)". The URL follows
     * after a space when shouldShareUrl is true. An untitled track uses its URL alone. The result
     * passes through the listening_to format; an empty one stays empty, so callers can fall back.
     */
    private String buildNowPlayingText(AudioItem track) {
        String result = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Further examples: no artist, album Live and year 1999 give Song (Live, 1999);
                // only a year gives Song (1999); no artist, album or year leave Song without
                // parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                            if (hasYear)
                                trackTitle += ", " + year;
                        } else if (hasYear)
                            trackTitle += ", " + year;
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear)
                            trackTitle += ", " + year;
                    } else if (hasYear)
                        trackTitle += year;
                    trackTitle += ")";
                }
                if (track.shouldShareUrl()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += track.uri;
                }
                result = trackTitle;
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0)
                    result = track.uri;
            }
        }
        return result.length() == 0 ? "" : getString(R.string.listening_to, result);
    }

    /**
     * Managed dialogs: each id is created once and reused until removeDialog; the content is
     * filled in onPrepareDialog each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DLG_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling the dialog cancels the running lookup and clears pendingTrack so
                // onSaveInstanceState will not restart it; the dialog is removed only when a task
                // was pending.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DLG_PROGRESS);
                        }
                    }
                });
                dialog = progress;
            }
            break;
            case DLG_TRACK_INFO: {
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this);
                builder.setTitle(R.string.track_info_dialog_title).setView(
                        trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // Closing with OK or by cancelling clears showingTrackInfo, which
                                // stops onSaveInstanceState from reading the scroll offset.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(
                                    DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the trackInfo fields into the view.
     * For the progress dialog it starts the lookup for pendingTrack: a ShoutcastTask for a live
     * stream whose uri differs from lastBadHtml, an AssetTrackTask for a bundled asset, or a
     * RemoteTrackTask otherwise, each reporting to showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_TRACK_INFO: {
                if (!showingTrackInfo || trackInfoView == null)
                    return;
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows track_has_no_title.
                    titleText.setText(trackInfoTitle != null
                            && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                // Same rule for artist, album, year, stream status and description: a null or
                // empty value hides heading, rule and text together; otherwise all three are
                // shown.
                if (trackInfoArtist == null
                        || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum == null
                        || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine = trackInfoView
                        .findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear == null
                        || trackInfoYear.length() <= 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null
                        || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading
                                .setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription == null
                        || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null)
                        descriptionHeading
                                .setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText
                                .setVisibility(View.GONE);
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading
                                .setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText
                                .setText(trackInfoDescription);
                        descriptionText
                                .setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so it runs after layout, when the ScrollView knows its
                            // content height; this restores the offset saved in
                            // onSaveInstanceState after recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView
                                            .scrollTo(
                                                    0,
                                                    trackInfoScrollY);
                                }
                            });

                        }
                    }
                }
            }
            break;
            case DLG_PROGRESS: {
                // Captured in a final local so the callbacks below can use it.
                final AudioItem track = pendingTrack;
                if (track != null) {

                    if (track.trackType.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml skips the lookup and shows
                        // the dialog straight away with StreamStatus.empty().
                        if (differsFromLastHtml(track.uri)) {
                            pendingTrack = track;
                            OnTrackInfoReady metadataReady = new OnTrackInfoReady() {
                                @Override
                                public void onTrackInfoReady(AudioItem item, StreamStatus info) {
                                    showTrackInfo(track, info);
                                }
                            };
                            ShoutcastTask shoutcastTask = new ShoutcastTask(metadataReady);
                            pendingTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{track.uri});
                            return;
                        }
                        showTrackInfo(track,
                                StreamStatus.empty());
                        return;
                    }
                    pendingTrack = track;
                    OnTrackInfoReady infoReady = new OnTrackInfoReady() {
                        @Override
                        public void onTrackInfoReady(AudioItem item, StreamStatus info) {
                            showTrackInfo(track, info);
                        }
                    };
                    // Assets are opened relative to the playlist folder when it is set. Example:
                    // folder audio and uri a.mp3 open audio/a.mp3; with no folder, a.mp3.
                    if (track.isAsset()) {
                        AssetTrackTask assetTask = new AssetTrackTask(
                                infoReady);
                        pendingTask = assetTask;
                        try {
                            String path = track.uri;
                            String folder = playlist == null ? null : playlist.folder;
                            if (folder != null
                                    && !"".equals(folder))
                                path = folder + "/"
                                        + path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DLG_PROGRESS);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteTrackTask remoteTask = new RemoteTrackTask(
                            infoReady);
                    pendingTask = remoteTask;
                    remoteTask.execute(new String[]{track.uri});
                } else {
                    // With no pending track there is nothing to fetch, so the progress dialog is
                    // removed through a posted runnable.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DLG_PROGRESS);
                            }

                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * The share item is pinned to the toolbar when enabled. The refresh item is kept only when
     * needRefresh holds, and its spinner starts here if updateRefreshItem was asked before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                updateRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * The class names of possible parent screens, from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request codes 1 to 3 are the sound types handleSetSound used; a grant sets that sound for
     * pendingIndex and a denial does nothing. The pending fields are cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }
        pendingPermRequest = -1;
        pendingIndex = -1;
    }

    /**
     * The result code is ignored; permission is checked again with canWriteSettings. If it is
     * granted with a request waiting, handleSetSound continues, and it may still ask for storage
     * permission before the sound is set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingIndex != -1)
                    handleSetSound(pendingPermRequest, pendingIndex);
            } else {
                pendingPermRequest = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Loads the banner into the content ad layout after the superclass's own delayed work.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the shared navigation helper, with the material argument, whether a parent screen can
     * be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * The shuffle entries leave handled false, as do the repeat entries when there is no playlist,
     * so the superclass also receives those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast
                        .makeText(
                                this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG)
                        .show();
                handled = true;
            }
            break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    break;
                handled = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                else
                    break;
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                else
                    break;
                handled = true;
                break;
            // Saves the scroll position and rebuilds the list from the resource arrays.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
            handled = true;
            break;
            // Example: the service now plays Song with a shareable uri, giving listening_to with
            // Song, then a space and the uri. Without a service track the playlist's current item
            // goes through buildNowPlayingText; an empty result falls back to listening_to with
            // the app name.
            case R.id.share: {
                String message = "";
                if (audioService != null
                        && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null
                            && nowPlayingText.length() > 0
                            && !nowPlayingText
                            .equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.shouldShareUrl()) {
                        if (message.length() > 0)
                            message += " ";
                        message += track.uri;
                    }
                } else if (playlist != null) {
                    int currentPos = playlist.getCurrentIndex();
                    if (currentPos != -1) {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppInfo.getName(this, defaultNameId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        else
            return true;
    }

    /**
     * Checks the radio entry in each submenu that matches the stored mode, so the menu reflects
     * preferences rather than the service.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                item = submenu
                        .findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on));
                if (item != null)
                    item.setChecked(true);
            }
        }
        Playlist.RepeatMode repeatMode;
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                repeatMode = loadRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(resId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the control buttons that onCreate wires to this listener.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        switch (view.getId()) {
            case R.id.play: {
                // Hands the activity's list to the service and plays its current index, or 0
                // without a list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent
                            .putExtra(
                                    "com.mivorio.dev455392.app973210.extra.TRACK_INDEX",
                                    (playlist != null ? playlist
                                            .getCurrentIndex() : 0));
                    intent
                            .putExtra(
                                    "com.mivorio.dev455392.app973210.extra.PLAYER_TYPE",
                                    0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
            case R.id.pause:
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                break;
            // When the service plays this list the command goes to it; otherwise only the
            // activity's list cursor moves and the rows are redrawn, without playing anything.
            // Next works the same way.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                break;
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode, and toasts
            // the new state.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            }
            break;
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the stored mode.
            case R.id.indicator_repeat:
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position and track state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        activityRetained = false;
    }

    /**
     * Binds AudioService unless already bound or binding, starts and binds AudioCacheService,
     * registers the three receivers and resets the controls; onServiceConnected refreshes them
     * again once the service is there.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getStreamType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev455392.app973210.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app973210.extra.PLAYER_TYPE",
                    0);
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Started as well as bound, so downloads go on when the screen unbinds.
            startService(new Intent("com.mivorio.dev455392.app973210.AudioCache.action.START",
                    null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when null; onStop unregisters and nulls it, so every start
        // registers one of each.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev455392.app973210.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app973210.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app973210.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app973210.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app973210.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev455392.app973210.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app973210.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager
                        .registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev455392.app973210.Audio532252.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app973210.Audio532252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app973210.Audio532252.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app973210.Audio532252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app973210.Audio532252.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager
                        .registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views and
     * animations; onStart rebuilds all of it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio532252_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind that has not connected yet, since serviceBinding is set
        // before bindService.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager
                    .unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager
                    .unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * An expandable list is refreshed on return: EXPANDED status runs the expansion again, SAVED
     * reloads the file with the same 86,400,000 ms maximum age that onCreate uses.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio532252_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Cancels an unfinished info lookup and drops the service reference before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * pendingTrack is saved only while a lookup runs, so onCreate can restart it; the dialog's
     * live scroll offset is read only while the info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO,
                    pendingTrack);
        outState.putString(BUNDLE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO,
                showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y,
                        trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE,
                trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM,
                trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST,
                trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR,
                trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST,
                trackInfoShoutcast);
        outState.putString(
                BUNDLE_TRACK_INFO_DESCRIPTION,
                trackInfoDescription);
        outState.putBoolean(
                BUNDLE_PROGRESS_WHEN_ACTION_READY,
                progressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION,
                needRefresh);
        outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE,
                playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Set true when the framework asks for a non-configuration instance; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The swatch color paints the controls bar, and the text color becomes primaryColor through
     * applyToolbarColors; -1 leaves the bar as it is, or makes the text color fall back to the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, prepares the list, restores dialog, title and refresh state, then
     * obtains the playlist. If the manager is already loading or expanding, the receivers
     * registered in onStart take its answer. An expandable list is loaded from the saved file; any
     * other list is built from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(
                this);
        setToolbarTitle(R.string.Audio532252_activity_title);
        // The controls layout is inflated into the stub; a failed inflation hides it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // A fixed size lets the RecyclerView skip relayout of itself when row contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultNameId == -1)
            defaultNameId = AppInfo.getDefaultId(this);
        // Set when a saved lookup was running, which makes the playlist load below use a maximum
        // age of 0.
        boolean startTrackInfoTask = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_7_HTML);
            pendingTrack = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingTrack != null)
                startTrackInfoTask = true;
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(BUNDLE_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        // Only a fresh start plays the launch track: a recreated screen leaves playback as it is.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent
                    .getIntExtra("AutoPlayTrack", -1);
        }
        intent = getIntent();
        if (intent != null)
            intent.getBooleanExtra("fromNotification", false);
        autoPlayPending = false;
        // With a load or expansion already running, no new request is sent and its broadcast
        // reaches the receivers registered in onStart. On a fresh start the expandable and refresh
        // flags are computed, and a running expansion restarts the spinner.
        if (Audio532252_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this, R.array.Audio532252_track_types,
                                R.array.Audio532252_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio532252_PlaylistManager.isExpanding(this))
                updateRefreshItem();
        } else {
            playlistExpandable = Playlist
                    .isExpandable(this, R.array.Audio532252_track_types,
                            R.array.Audio532252_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // maxAge is 0 while a track-info dialog is showing or its lookup is being
                // restored, else 86,400,000 ms, which is 24 hours.
                loadPlaylist((!showingTrackInfo && !startTrackInfoTask ?
                        86400000L : 0L));
            } else {
                // Built directly with the same path and id as expandPlaylist, tracks from the four
                // resource arrays and modes from preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio532252/playlist_973210_455392_532252";
                Playlist.PlaylistBuilder loaded = builder.addTracks(this, R.array.Audio532252_track_files,
                        R.array.Audio532252_track_titles,
                        R.array.Audio532252_track_descriptions,
                        R.array.Audio532252_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = loadShuffleMode();
                loaded.repeatMode = loadRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded at creation.
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null)
            rotation = disp.getRotation();
        applyToolbarColors(-1);
    }

    /**
     * Cache file the cache service switches to on connect; the connection also preloads
     * Audio532252_cache.dat.
     */
    private final static String cacheFileName = "audio_cache.dat";

    /**
     * Background pass that reconciles the cache service's records for each playlist track, reading
     * the activity's fields from the worker thread. Its Boolean result tells onPostExecute whether
     * any record changed and the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio532252 activity;

        /**
         * A cached flag is dropped when caching is no longer allowed or its file is gone; a
         * DOWNLOADED record regains the flag when its file exists and otherwise returns to NONE.
         * With the audio service bound, queued items are downloaded when allowed, outdated PLAYING
         * or STREAMING marks become STOPPED, and the current track is marked STREAMING, PLAYING or
         * PAUSED.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean itemChanged = false;
            boolean allowCache;
            boolean allowDownload;
            if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                    allowCache = NetworkUtil.isCacheAllowed();
                    allowDownload = NetworkUtil.isDownloadAllowed();
                    if (activity.audioService != null) {
                        boolean playingThisPlaylist = activity.playlist
                                .isSamePlaylist(activity.audioService.getPlaylist());
                        // When the service plays another playlist, serviceTrack is
                        // AudioItem.empty(), and every use of isCurrentItem below is paired with
                        // playingThisPlaylist.
                        AudioItem serviceTrack = (playingThisPlaylist ?
                                activity.audioService.getCurrentItem() : AudioItem.empty());
                        int itemCount = activity.playlist.size();
                        for (int i = 0; i < itemCount; i = i + 1) {
                            // Checked on each item so a cancel from onStop ends the pass early.
                            if (isCancelled())
                                break;
                            AudioItem item = activity.playlist.getItem(i);
                            if (item == null)
                                continue;
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameTrack(serviceTrack);
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getItem(key);
                                // A cached flag survives only while caching is allowed and
                                // its file still exists.
                                if (cacheItem.cached) {
                                    if (!(allowCache && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(
                                            activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setItemFlag(
                                                key, false);
                                        itemChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (allowCache && activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0 && new File(
                                                activity.audioCacheService
                                                        .getFilePath(cacheItem.fileName))
                                                .exists())
                                            activity.audioCacheService.setItemFlag(key, true);
                                        else
                                            activity.audioCacheService.setItemStatus(key,
                                                    CacheItem.CacheState.NONE);
                                        itemChanged = true;
                                    }
                                }
                                // A queued record is downloaded only when downloads are allowed
                                // and the track is cacheable and not live.
                                if (allowDownload && cacheItem.state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream())
                                        activity.audioCacheService.downloadItem(item.uri);
                                } else if (cacheItem.state == CacheItem.CacheState.PLAYING
                                        || cacheItem.state == CacheItem.CacheState.STREAMING) {
                                    // Playing marks survive only on the current track of this
                                    // playlist.
                                    if (!playingThisPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(key,
                                                CacheItem.CacheState.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }
                            // This marking runs whether or not the cache already tracks the key.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(key,
                                                CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(key,
                                                CacheItem.CacheState.PLAYING);
                                    itemChanged = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(key,
                                                CacheItem.CacheState.PAUSED);
                                        itemChanged = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without the audio service only the cached-flag and file checks run.
                        int itemCount = activity.playlist.size();
                        for (int i = 0; i < itemCount; i = i + 1) {
                            if (isCancelled())
                                break;
                            AudioItem item = activity.playlist.getItem(i);
                            if (item == null)
                                continue;
                            String key = item.uri;
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getItem(key);
                                if (cacheItem.cached) {
                                    if (!(allowCache && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(
                                            activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setItemFlag(
                                                key, false);
                                        itemChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (allowCache && activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(
                                                activity.audioCacheService
                                                        .getFilePath(cacheItem.fileName))
                                                .exists())
                                            activity.audioCacheService.setItemFlag(key, true);
                                        else
                                            activity.audioCacheService.setItemStatus(key,
                                                    CacheItem.CacheState.NONE);
                                        itemChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return itemChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds; a cancelled task changes
            // nothing.
            boolean itemChanged = (Boolean) result;
            if (isCancelled())
                return;
            if (itemChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Cancellation needs no cleanup here.
         */
        @Override
        protected void onCancelled() {
        }
    }
}
