/*
 * Shows one audio playlist as a RecyclerView list with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives playback by sending intents to the bound AudioService. The
 * list is either built here from resource arrays or produced by a playlist manager service that
 * loads, expands and saves it, with results arriving as local broadcasts. A second bound service
 * handles downloads and cached files, and a background task reconciles its records with the files
 * on disk and the player's state. onStart binds both services and registers three receivers, and
 * onStop undoes both. Most control updates happen only while the service's playlist is the same as
 * the shown one. Shuffle and repeat modes live in a shared preferences file that new lists, the
 * icons and the menu all read.
 */
package com.mivorio.dev455392.app973210;

import android.Manifest;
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
 * Row clicks and the long-press context menu of PlaylistAdapter both call back here, along with
 * clicks on the player buttons. Playback itself is driven by intents to AudioService. This screen
 * holds the shown playlist and mirrors the service's state through broadcasts and direct calls on
 * the bound service.
 */
public class Audio532272 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  // context menu groups
  private static final int RINGTONE_CONTEXT_GROUP = 1;
  /**
   * Each context menu entry is added with one of these group ids and with the track index as its
   * item id. onContextItemSelected then picks the action from the group and the track from the
   * item id.
   */
  private static final int NOTIFICATION_CONTEXT_GROUP = 2;
  private static final int ALARM_CONTEXT_GROUP = 3;
  private static final int SHARE_CONTEXT_GROUP = 4;
  private static final int TRACK_INFO_CONTEXT_GROUP = 6;
  private static final int DOWNLOAD_AND_PLAY_CONTEXT_GROUP = 11;
  private static final int DOWNLOAD_ITEM_CONTEXT_GROUP = 12;
  private static final int CANCEL_DOWNLOAD_CONTEXT_GROUP = 13;
  private static final int PLAY_TRACK_CONTEXT_GROUP = 14;
  private static final int PLAY_DOWNLOAD_CONTEXT_GROUP = 15;
  private static final int PAUSE_TRACK_CONTEXT_GROUP = 16;
  private static final int STOP_TRACK_CONTEXT_GROUP = 17;
  private static final int RESET_TRACK_POSITION_CONTEXT_GROUP = 18;
  private static final int DELETE_DOWNLOAD_CONTEXT_GROUP = 19;

  // permission request codes
  private static final int FILES_PERMISSION_RINGTONE = 1;
  /**
   * These codes are stored in permissionRequest and passed as the request code to
   * requestPermissions. onRequestPermissionsResult and setSoundWithPermission map them back to a
   * RingtoneManager type.
   */
  private static final int FILES_PERMISSION_NOTIFICATION = 2;
  private static final int FILES_PERMISSION_ALARM = 3;
  /**
   * Request code for the system write-settings screen opened by requestWriteSettings.
   * onActivityResult matches on it before resuming the pending sound request.
   */
  private static final int SETTINGS_PERMISSION_REQUEST = 50;

  // dialogs
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Ids for the managed dialogs. showDialog with one of these calls onCreateDialog once, then
   * onPrepareDialog on every show until removeDialog discards the dialog.
   */
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  private int toolbarColor;
  /**
   * -1 means not resolved yet. onCreate fills it once from AppInfo.getDefaultId, and both share
   * paths use it for the app-name fallback text.
   */
  int defaultNameId = -1;
  private static boolean enabled = true;

  /**
   * Static, so one helper is shared by every instance of this screen. isParentReachable asks it
   * whether a parent screen can be reached.
   */
  private static MivorioActivity.ParentNavigation navigationHelper = new MivorioActivity.ParentNavigation();

  private LocalBroadcastManager localBroadcastManager;
  private Playlist currentPlaylist;
  /**
   * Together with pendingIndex, remembers which sound type and which track a permission request
   * was made for, so the request can be finished after the system replies. -1 in both means
   * nothing is pending, and each way the permission flow ends resets both to -1.
   */
  private int permissionRequest = -1;
  private int pendingIndex = -1;

  /**
   * Set from the LocalBinder when the connection completes. Only onDestroy sets it back to null; a
   * disconnect or onStop leaves it, so callers test it for null rather than relying on
   * serviceBound.
   */
  private AudioService audioService;
  /**
   * serviceBound turns true only in onServiceConnected, and bindPending covers the gap between
   * bindService and that callback.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  private Toast toast = null;
  /**
   * Read again from PodcastPreferences on every onStart.
   */
  private StreamType streamType = StreamType.STREAM;

  private SeekBar seekBar;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private int displayRotation = -1;
  /**
   * Last text passed to setTrackTitle, kept even when no title view exists. It is saved in
   * instance state and compared with the no_track string to tell the placeholder from a real
   * title.
   */
  private String statusText;

  /**
   * Starting colors only. applyThemeColor replaces both in onCreate and again when the toolbar
   * swatch arrives, and the indicator icon methods tint with whichever pair is current.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;

  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * These flags decide both whether a sound entry is added to a row's context menu and whether
   * selecting it does anything.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;

  /**
   * contextShareEnabled gates the share entry of a row's context menu. optionsShareEnabled decides
   * whether the toolbar share action is forced into the toolbar or removed.
   */
  private boolean contextShareEnabled = true;
  private boolean optionsShareEnabled = true;

  /**
   * Flipped on each tick of blinkTimer, which shows the time text when the flag was true and hides
   * it when it was false.
   */
  private boolean blinkVisible = false;

  /**
   * Created while the activity is constructed, so it posts to the main thread. Task callbacks use
   * it to run dialog work there.
   */
  private final Handler handler = new Handler();
  /**
   * cacheService is set in cacheConnection. syncTask is started on each cache connect and
   * cancelled in onStop.
   */
  private AudioCacheService cacheService;
  private CacheServiceApi cacheApi;
  private CacheSyncTask syncTask;
  private boolean cacheBound;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. Whichever of
   * onServiceConnected or refreshList first finds both a playlist and a service consumes it and
   * resets it to -1. autoPlayPending asks for track 0 instead when no index is set.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayPending;

  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;
  /**
   * True when the playlist comes from the playlist manager service, loaded from a saved file or
   * expanded from resources, rather than being built here directly. It is saved in instance state
   * and decides whether onStop saves and onRestart reloads.
   */
  private boolean playlistExpandable;
  /**
   * refreshItem is the options-menu item whose action view shows progress. It is null until
   * onCreateOptionsMenu runs, and it stays null when the refresh action is removed.
   * progressWhenReady records a progress request made before that, and needRefreshAction decides
   * whether the refresh item is kept at all.
   */
  private MenuItem refreshItem;
  private boolean progressWhenReady;
  private boolean needRefreshAction;

  // Track Info
  boolean showingTrackInfo;
  /**
   * The inflated content of the track-info dialog. It is kept so onPrepareDialog can fill it and
   * onSaveInstanceState can read its scroll position.
   */
  private View trackInfoView;
  /**
   * Scroll offset that onPrepareDialog restores into the dialog's ScrollView. It is reset to 0 for
   * each newly fetched track.
   */
  int trackInfoScrollY;

  /**
   * Values shown by the track-info dialog, where a null or empty value hides that section. They
   * survive recreation through the instance-state bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * pendingItem is the track whose info is being fetched, and pendingTask is its running task.
   * Both are cleared when the result arrives, on failure and on cancel, and onDestroy clears them
   * too. A saved pendingItem makes onCreate treat track info as active.
   */
  AudioItem pendingItem;
  TrackInfoTask pendingTask;
  /**
   * volatile, so a write made on any thread is seen by the others. It holds the uri of the last
   * live stream whose status came back null, and isNewHtmlUrl uses it to skip fetching that uri
   * again.
   */
  volatile String lastBadHtml;

  /**
   * Reconciles the shown playlist with the service once bound. If the service already holds the
   * same non-empty playlist, the screen adopts the service's instance. If the service holds
   * nothing, it is given this screen's list. If it holds a different list, that list is left
   * alone. A pending autoplay runs only after that choice.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      // serviceRef is read with get(), and the checks that follow allow for a null result.
      audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
      serviceBound = true;
      refreshPlayerUi();
      // A service found already paused on this list gets the blinking time started here, as the
      // Paused broadcast handler would do.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
      {
        startBlink();
      }

      if (currentPlaylist != null && audioService != null)
      {
        Playlist playlist = audioService.getPlaylist();
        if (playlist != null && playlist.size() != 0)
        {
          // the service already has this playlist, so share its instance
          if (currentPlaylist.isSamePlaylist(playlist))
          {
            // Sharing one instance means that current-index and play-state changes made by the
            // service show up in this list's rows.
            currentPlaylist = playlist;
            // startOffset is reset to 0 and resume playback is turned off before the service works
            // with this list; the same pair of calls precedes most hand-overs in this screen.
            audioService.startOffset = 0;
            audioService.setResumePlayback(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
          }
        }
        else
        {
          audioService.setPlaylist(currentPlaylist);
          audioService.startOffset = 0;
          audioService.setResumePlayback(false);
        }

        // Worked example: launched with AutoPlayTrack 3, the list is reconciled first, then
        // playTrack(3) runs and autoPlayTrack drops to -1, so a later reconnect does not replay
        // it.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // Runs even without a playlist, since the icons read the modes from the preferences.
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService still points at the old service until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * On connect, the cache service is switched to its data file and given this screen's preload
   * file, then CacheSyncTask starts. The task reads activity.cacheService, so it starts only after
   * that field is set.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      cacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
      cacheBound = true;
      cacheService.switchTo("audio_cache.dat");
      cacheService.preload("Audio532272_cache.dat");
      syncTask = new CacheSyncTask();
      syncTask.activity = Audio532272.this;
      syncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // cacheService keeps its reference; only the flag and cacheApi are reset.
      cacheBound = false;
      cacheApi = null;
    }
  };

  @Override
  public void onClick(View view)
  {
    // Dispatches on the clicked view's id. A null view or an unknown id does nothing.
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        // Play hands the whole current list to the service, then sends the play action with the
        // list's current index (0 when there is no list) and player type 0. Nothing happens before
        // the service is bound.
        if (audioService != null)
        {
          audioService.setPlaylist(currentPlaylist);
          audioService.startOffset = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev455392.app973210.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev455392.app973210.extra.PLAYER_TYPE", 0);
          startService(intent);
          analyticsEvent();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        // When the service plays this list, it changes track itself. Otherwise only the shown
        // list's current index moves and the rows redraw, without starting playback.
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else
        {
          if (currentPlaylist != null)
          {
            currentPlaylist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else
        {
          if (currentPlaylist != null)
          {
            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // A two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL. A
        // toast names the new state.
        Playlist.ShuffleMode newMode = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
        String message = newMode == Playlist.ShuffleMode.SEQUENTIAL
            ? getString(R.string.audio_shuffle_is_off)
            : getString(R.string.audio_shuffle_is_on);
        setShuffleMode(newMode, message);
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per click.
        // setRepeatMode stores the result, so the next click starts from it.
        Playlist.RepeatMode currentMode = currentRepeatMode();
        switch (currentMode)
        {
          case OFF:
          {
            Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
            String message = getString(R.string.repeating_current_song);
            setRepeatMode(newMode, message);
          }
          break;

          case ONE_TRACK:
          {
            Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
            String message = getString(R.string.repeating_all_songs);
            setRepeatMode(newMode, message);
          }
          break;

          case ALL_TRACKS:
          {
            Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
            String message = getString(R.string.repeat_is_off);
            setRepeatMode(newMode, message);
          }
          break;
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio532272_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // Asks the shared helper, with the tag material, whether a parent screen exists.
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Returning from the system write-settings screen: if the permission is now granted, a pending
    // request continues into setSoundWithPermission, which still has to obtain the storage
    // permission. Without the grant, the pending request is dropped.
    if (requestCode == SETTINGS_PERMISSION_REQUEST)
    {
      if (canWriteSettings())
      {
        if (permissionRequest != -1 && pendingIndex != -1)
        {
          setSoundWithPermission(permissionRequest, pendingIndex);
        }
      }
      else
      {
        permissionRequest = -1;
        pendingIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share is forced into the toolbar when enabled and removed from the menu otherwise.
    if (optionsShareEnabled)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
              if (item != null)
              {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
              }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // The refresh item exists only for playlists that can be refreshed. If startProgress was
    // called before the menu existed, its deferred request is acted on now that refreshItem is
    // known.
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) startProgress();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;

    int id = item.getItemId();
    // Refresh saves the list position first, then asks the manager service to rebuild the list
    // from resources. expandPlaylist also starts the progress indicator.
    if (id == R.id.refresh)
    {
      savePosition();
      expandPlaylist();
      analyticsEvent();
      getActivityTitleForAnalytics();

      handled = true;
    }
    else if (id == R.id.goto_current_track)
    {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
    }
    else if (id == R.id.share)
    {
      // The share text comes from the first available source: the service's now-playing track,
      // else this list's current item through describeItem, else a listening_to line naming the
      // app. Example: now-playing text Song with a shareable uri gives listening_to for Song,
      // followed by a space and the uri.
      String message = "";
      if (audioService != null && audioService.hasTrack())
      {
        // share the currently playing item
        String title = audioService.getNowPlayingText();
        // The no_track placeholder counts as no title, so it is never shared.
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
          message = getString(R.string.listening_to, title);
        AudioItem track = audioService.getCurrentItem();
        if (track != null && track.shouldShareUrl())
        {
          if (message.length() > 0) message += " ";
          message += track.uri;
        }
      }
      else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
      {
        // share the current item
        AudioItem track = currentPlaylist.getCurrentItem();
        message = describeItem(track);
      }
      if (message.length() == 0)
      {
        message = getString(R.string.listening_to, AppInfo.getName(this, defaultNameId));
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, message);
      startActivity(intent);

      handled = true;
    }
    else if (id == R.id.shuffle_mode_on)
    {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    }
    else if (id == R.id.shuffle_mode_off)
    {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    }
    else if (id == R.id.repeat_mode_all)
    {
      // The repeat entries act only when a list exists. Without one, they fall through to the
      // superclass.
      if (currentPlaylist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
    }
    else if (id == R.id.repeat_mode_single)
    {
      if (currentPlaylist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
    }
    else if (id == R.id.repeat_mode_off)
    {
      if (currentPlaylist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
    }

    if (!handled)
    {
      if (super.onOptionsItemSelected(item))
        return true;

      return false;
    }
    else
    {
      return true;
    }
  }

  @Override
  protected void onPause()
  {
    // Every pause stores the scroll position and the list's state, so a later refreshList can
    // restore the position.
    super.onPause();
    savePosition();

    retainingInstance = false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Each time the menu opens, this ticks the submenu item that matches the mode stored in the
    // preferences, so the radio state follows changes made with the indicator buttons.
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null)
    {
      SubMenu subMenu = shuffleMenuItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.ShuffleMode mode = currentShuffleMode();
        int itemId;
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) itemId = R.id.shuffle_mode_off;
        else itemId = R.id.shuffle_mode_on;

        MenuItem menuItem = subMenu.findItem(itemId);
        if (menuItem != null) menuItem.setChecked(true);
      }
    }

    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null)
    {
      SubMenu subMenu = repeatMenuItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode mode = currentRepeatMode();
        // OFF is the default choice, used for OFF and for any mode not listed below.
        int itemId = R.id.repeat_mode_off;
        switch (mode)
        {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }

        MenuItem menuItem = subMenu.findItem(itemId);
        if (menuItem != null) menuItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // An empty grantResults array counts as denied. The pending request is cleared after any
    // result, including codes handed to the superclass.
    switch (requestCode)
    {
      case FILES_PERMISSION_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case FILES_PERMISSION_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case FILES_PERMISSION_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    permissionRequest = -1;
    pendingIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Only manager-built lists are refreshed on return. EXPANDED starts a fresh expansion, and
    // SAVED reloads the saved file with a maximum age of one day (24 * 60 * 60 * 1000 = 86,400,000
    // ms). Any other status leaves the list as it is.
    if (playlistExpandable)
    {
      AdHelper.refresh();

      // playlist may have expired in the background
      PlaylistStatus status = Audio532272_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        startPlaylistLoad(24 * 60 * 60 * 1000);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Everything written here is read back in onCreate under the same keys, including the spelling
    // LastBad7Html. A key changed on only one side silently loses that value.
    super.onSaveInstanceState(outState);

    // Track info task
    if (pendingItem != null)
      outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is taken from the live view only while the dialog is showing. Otherwise
    // the key is left out, and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null)
    {
      // grab the current scroll value
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    // These flags restore the toolbar's refresh action and progress state, and tell onCreate
    // whether the list is manager-built.
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * bindPending blocks a second bindService while a bind is outstanding; onStop resets it and
   * unbinds, whether or not the bind had completed. The receivers registered here are
   * unregistered in onStop, and a null field marks a receiver as not registered.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    streamType = PodcastPreferences.getStreamType(this);

    // bind to the audio service
    if (!serviceBound && !bindPending)
    {
      bindPending = true;
      // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates the
      // service if it is not running.
      Intent bindIntent = new Intent("com.mivorio.dev455392.app973210.audio.action.START", null, this, AudioService.class);
      bindIntent.putExtra("com.mivorio.dev455392.app973210.extra.PLAYER_TYPE", 0);
      bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound)
    {
      // Started as well as bound, so downloads go on when the screen unbinds.
      startService(new Intent("com.mivorio.dev455392.app973210.AudioCache.action.START", null, this, AudioCacheService.class));
      // This bind completes in cacheConnection, which is where cacheBound turns true.
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // We need to listen for broadcast updates
    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app973210.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev455392.app973210.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev455392.app973210.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev455392.app973210.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev455392.app973210.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        localBroadcastManager.registerReceiver(audioReceiver, filter);
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app973210.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev455392.app973210.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app973210.Audio532272.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev455392.app973210.Audio532272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev455392.app973210.Audio532272.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev455392.app973210.Audio532272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev455392.app973210.Audio532272.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
    }

    // Updates the controls with whatever service reference is held now. The connection callback
    // refreshes them again once the bind completes.
    refreshPlayerUi();
  }

  /**
   * Saves an expandable playlist unless it is being saved or expanded, then undoes what onStart set up. Clearing
   * seekBar ends the progress loop at its next run. Clearing titleView makes the next
   * refreshPlayerUi rewrite the title.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    if (playlistExpandable && !Audio532272_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }

    if (syncTask != null)
    {
      // Cancelling lets CacheSyncTask's loop stop at its next isCancelled check and keeps
      // onPostExecute from redrawing.
      syncTask.cancel(true);
      syncTask = null;
    }

    if (serviceBound || bindPending)
    {
      unbindService(audioConnection);
      serviceBound = false;
      bindPending = false;
    }
    // cacheBound is cleared even when no bind had completed, so the next onStart binds again.
    if (cacheBound) unbindService(cacheConnection);
    cacheBound = false;

    if (audioReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    titleView = null;
    seekBar = null;
    resetBlink();
    stopProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // -1 means the swatch brought no background color, so the controls keep their current
    // background. The foreground color goes to applyThemeColor, where -1 selects the theme's
    // primary color.
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) controls.setBackgroundColor(toolbarColor);
    }
    applyThemeColor(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // register ourselves for intents from other components
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio532272_activity_title);

    // Initialize controls
    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    // The stub is inflated at most once. Afterwards, findViewById for music_controls returns the
    // inflated layout, which onToolbarSwatchReady colors. If inflation yields nothing, the stub is
    // hidden.
    if (viewStub != null)
    {
      // Passing View.NO_ID to setInflatedId lets the inflated root keep the id from its own
      // layout.
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      View view = viewStub.inflate();
      if (view == null) viewStub.setVisibility(View.GONE);
    }
    // The buttons exist only after the stub is inflated, so they are looked up here. Play and
    // pause are cached in fields because updatePlayPause switches them often.
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
    if (imageButton != null) imageButton.setOnClickListener(this);
    imageButton = (ImageButton)findViewById(R.id.next);
    if (imageButton != null) imageButton.setOnClickListener(this);
    ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicatorButton != null) indicatorButton.setOnClickListener(this);
    indicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (indicatorButton != null) indicatorButton.setOnClickListener(this);

    // audio_main must contain the recycler view: it is used here without a null check, and so is
    // its adapter lookup in several methods.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultNameId == -1) defaultNameId = AppInfo.getDefaultId(this);

    // true if track info is showing or being fetched
    boolean trackInfoActive;
    // Restoring after recreation: the track-info state, the title, the toolbar flags and the
    // expandable flag come from the bundle written by onSaveInstanceState.
    if (savedInstanceState != null)
    {
      // Track info
      trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoActive;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch that was still running also counts as active, which below changes the playlist
      // load's maximum age from one day to 0.
      if (pendingItem != null) trackInfoActive = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // A restored title is shown at once, before any service is bound.
      if (statusText != null) setTrackTitle(statusText);

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoActive = false;
    }

    // check our intent for hinting at things we need to do
    Intent intent = getIntent();
    // Only a fresh start plays the launch track: a recreated screen leaves playback as it is.
    if (intent != null && savedInstanceState == null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // If the manager service is already loading or expanding, no second request is sent; its
    // broadcast will deliver the list. A fresh start still works out whether the list is
    // expandable, while a recreated screen keeps the restored value, and a running expansion shows
    // progress.
    if (Audio532272_PlaylistManager.isLoadingOrExpanding(this))
    {
      // playlist expanding or expanded
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio532272_track_types, R.array.Audio532272_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio532272_PlaylistManager.isExpanding(this))
      {
        // expanding the playlist
        startProgress();
      }
    }
    else
    {
      // Otherwise the list either comes from the manager, when expandable, or is built right here
      // from four parallel resource arrays of files, titles, descriptions and types.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio532272_track_types, R.array.Audio532272_track_files);
      if (playlistExpandable)
      {
        // Worked example: with no track info showing or pending, the load gets a maximum age of
        // 86,400,000 ms, one day. With track info active, it gets 0.
        needRefreshAction = true;

        // load the saved playlist
        startPlaylistLoad(!showingTrackInfo && !trackInfoActive ? (24 * 60 * 60 * 1000) : 0);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The built list takes its modes from the preferences and uses the class name as its id,
        // the same id that expandPlaylist gives its list.
        builder.path = "Audio532272/playlist_973210_455392_532272";
        Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio532272_track_files, R.array.Audio532272_track_titles, R.array.Audio532272_track_descriptions, R.array.Audio532272_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = currentShuffleMode();
        resourceBuilder.repeatMode = currentRepeatMode();
        resourceBuilder.id = this.getClass().getName();
        currentPlaylist = resourceBuilder.build();
        // refreshList installs the adapter and restores the saved scroll position.
        refreshList();
      }
    }

    // Define the module's default audio stream type
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Initialize the banner ad
    AdHelper.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }

    // Theme colors are applied now, and onToolbarSwatchReady may replace them once the toolbar
    // colors are known.
    applyThemeColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      // The dialog is built around trackInfoView and filled later by onPrepareDialog. Closing it
      // with OK or by cancelling clears showingTrackInfo, so it is not reopened after recreation.
      case DIALOG_TRACK_INFO:
        {
          LayoutInflater inflater = LayoutInflater.from(this);
          trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
          android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);

          b.setTitle(R.string.track_info_dialog_title)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok,
                  new DialogInterface.OnClickListener()
                  {
                    public void onClick(DialogInterface dialog, int which)
                    {
                      showingTrackInfo = false;
                    }
                  }
              )
              .setOnCancelListener(new DialogInterface.OnCancelListener()
              {
                public void onCancel(DialogInterface dialog)
                {
                  showingTrackInfo = false;
                }
              });
          return b.create();
        }

      case DIALOG_GETTING_TRACK_INFO:
        {
          // Cancelling the wait dialog cancels the running fetch and discards the dialog, so the
          // next showDialog builds it again and onPrepareDialog starts a new fetch. With no task
          // running, cancelling only closes it.
          ProgressDialog dialog = new ProgressDialog(this);
          dialog.setMessage(getString(R.string.getting_track_info));
          dialog.setIndeterminate(true);
          dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            public void onCancel(DialogInterface dialog)
            {
              if (pendingTask != null)
              {
                pendingTask.cancel(true);
                pendingTask = null;
                pendingItem = null;
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            }
          });
          return dialog;
        }
    }

    return super.onCreateDialog(id);
  }

  @Override
  protected void onDestroy()
  {
    // A running fetch is cancelled, and the references to the item and the service are dropped
    // before the superclass tears down.
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // Runs on every showDialog. For the info dialog, it fills the view. For the wait dialog, it
    // starts the fetch whose result later opens the info dialog.
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case DIALOG_TRACK_INFO:
        // Each of the five fields controls a heading, a divider line and a text view. All three
        // show when the value is non-empty, and all three hide otherwise.
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (view != null)
          {
            // Only the title always shows, falling back to track_has_no_title when it is empty.
            String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
            view.setText(title);
          }

          View h = trackInfoView.findViewById(R.id.artist_heading);
          View l = trackInfoView.findViewById(R.id.artist_line);
          view = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (h != null) h.setVisibility(View.VISIBLE);
            if (l != null) l.setVisibility(View.VISIBLE);
            if (view != null)
            {
              view.setText(trackInfoArtist);
              view.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (h != null) h.setVisibility(View.GONE);
            if (l != null) l.setVisibility(View.GONE);
            if (view != null)
            {
              view.setVisibility(View.GONE);
            }
          }

          h = trackInfoView.findViewById(R.id.album_heading);
          l = trackInfoView.findViewById(R.id.album_line);
          view = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (h != null) h.setVisibility(View.VISIBLE);
            if (l != null) l.setVisibility(View.VISIBLE);
            if (view != null)
            {
              view.setText(trackInfoAlbum);
              view.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (h != null) h.setVisibility(View.GONE);
            if (l != null) l.setVisibility(View.GONE);
            if (view != null)
            {
              view.setVisibility(View.GONE);
            }
          }

          h = trackInfoView.findViewById(R.id.year_heading);
          l = trackInfoView.findViewById(R.id.year_line);
          view = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (h != null) h.setVisibility(View.VISIBLE);
            if (l != null) l.setVisibility(View.VISIBLE);
            if (view != null)
            {
              view.setText(trackInfoYear);
              view.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (h != null) h.setVisibility(View.GONE);
            if (l != null) l.setVisibility(View.GONE);
            if (view != null)
            {
              view.setVisibility(View.GONE);
            }
          }

          h = trackInfoView.findViewById(R.id.shoutcast_heading);
          l = trackInfoView.findViewById(R.id.shoutcast_line);
          view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (h != null) h.setVisibility(View.VISIBLE);
            if (l != null) l.setVisibility(View.VISIBLE);
            if (view != null)
            {
              view.setText(trackInfoShoutcast);
              view.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (h != null) h.setVisibility(View.GONE);
            if (l != null) l.setVisibility(View.GONE);
            if (view != null)
            {
              view.setVisibility(View.GONE);
            }
          }

          h = trackInfoView.findViewById(R.id.description_heading);
          l = trackInfoView.findViewById(R.id.description_line);
          view = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (h != null) h.setVisibility(View.VISIBLE);
            if (l != null) l.setVisibility(View.VISIBLE);
            if (view != null)
            {
              view.setText(trackInfoDescription);
              view.setVisibility(View.VISIBLE);

              // The scroll is posted so it runs after the new text has been laid out. It is
              // restored only when a description exists.
              final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null)
              {
                scroll.post(
                    new Runnable()
                    {
                      public void run()
                      {
                        scroll.scrollTo(0, trackInfoScrollY);
                      }
                    });
              }
            }
          }
          else
          {
            if (h != null) h.setVisibility(View.GONE);
            if (l != null) l.setVisibility(View.GONE);
            if (view != null)
            {
              view.setVisibility(View.GONE);
            }
          }
        }
        break;

      case DIALOG_GETTING_TRACK_INFO:
        if (pendingItem != null)
        {
          // Live streams ask the stream server for status. Other tracks read their tags, either
          // from an asset file descriptor or from the remote uri.
          final AudioItem item = pendingItem;
          // Live streams get their status from the stream server
          if (item.trackType.isLiveStream())
          {
            // A stream whose last status lookup failed is not asked again. It goes straight to the
            // dialog with an empty status, which fillStreamInfo shows as the title alone.
            if (isNewHtmlUrl(item.uri))
            {
              pendingItem = item;
              ShoutcastTask tasker = new ShoutcastTask(
                  new OnTrackInfoReady()
                  {
                    @Override
                    public void onTrackInfoReady(StreamStatus status)
                    {
                      // remember streams whose status could not be read
                      if (status == null) lastBadHtml = item.uri;
                      showTrackInfo(item, status);
                    }
                  });

              pendingTask = tasker;
              tasker.execute(new String[]{item.uri});
            }
            else
            {
              showTrackInfo(item, StreamStatus.empty());
            }
          }
          else
          {
            pendingItem = item;
            // The listener posts to the handler, so the dialog calls run on the main thread
            // whichever thread delivers the result.
            OnTrackInfoReady listener = new OnTrackInfoReady()
            {
              @Override
              public void onTrackInfoReady(final String title, final String album, final String artist, final String year)
              {
                pendingTask = null;
                pendingItem = null;
                if (handler != null)
                {
                  handler.post(
                      new Runnable()
                      {
                        public void run()
                        {
                          removeDialog(DIALOG_GETTING_TRACK_INFO);
                          // An empty tag title falls back to the playlist title. The stream-status
                          // text is set to empty so that section hides.
                          trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                          trackInfoAlbum = album;
                          trackInfoArtist = artist;
                          trackInfoYear = year;
                          trackInfoShoutcast = "";
                          trackInfoDescription = item.description;
                          trackInfoScrollY = 0;
                          showingTrackInfo = true;
                          showDialog(DIALOG_TRACK_INFO);
                        }
                      });
                }
              }
            };

            if (item.isAsset())
            {
              // The task is stored before openFd, so the failure path below can clear it.
              AssetTrackTask tasker = new AssetTrackTask(listener);
              pendingTask = tasker;
              try
              {
                // the asset may be inside the playlist's folder
                String name = item.uri;
                // Worked example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                // folder, or no list yet, opens "a.mp3".
                String path = currentPlaylist == null ? null : currentPlaylist.folder;
                String assetName = path != null && !"".equals(path) ? path + "/" + name : name;

                tasker.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
              }
              catch (IOException e)
              {
                // If the asset cannot be opened, the wait dialog is removed on the main thread and
                // an error toast is shown.
                e.printStackTrace();
                pendingTask = null;
                pendingItem = null;
                if (handler != null)
                {
                  handler.post(
                      new Runnable()
                      {
                        public void run()
                        {
                          removeDialog(DIALOG_GETTING_TRACK_INFO);
                          Toast.makeText(Audio532272.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                      });
                }
              }
            }
            else
            {
              RemoteTrackTask tasker = new RemoteTrackTask(listener);
              pendingTask = tasker;
              tasker.execute(new String[]{item.uri});
            }
          }
        }
        else
        {
          // With no pending item, the wait dialog is closed with an error toast instead of
          // starting a fetch.
          if (handler != null)
          {
            handler.post(
                new Runnable()
                {
                  public void run()
                  {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Toast.makeText(Audio532272.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
                });
          }
        }
        break;

      default:
        break;
    }
  }

  @Override
  public void onItemClick(int itemId)
  {
    if (itemId < 0) return;

    playTrack(itemId);
    analyticsEvent();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int itemId)
  {
    // No menu is built for an index outside the list. A null item still gets a generic header and
    // the sound, share and playback entries, but no info or download entries.
    if (currentPlaylist != null && currentPlaylist.isValidIndex(itemId))
    {
      AudioItem item = currentPlaylist.getItem(itemId);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(TRACK_INFO_CONTEXT_GROUP, itemId, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry needs a phone radio; the notification and alarm entries do not.
      if (ringtoneEnabled && hasTelephony())
        menu.add(RINGTONE_CONTEXT_GROUP, itemId, 0, R.string.audio_context_menu_ringtone);
      if (notificationEnabled)
        menu.add(NOTIFICATION_CONTEXT_GROUP, itemId, 0, R.string.audio_context_menu_notification_sound);
      if (alarmEnabled)
        menu.add(ALARM_CONTEXT_GROUP, itemId, 0, R.string.audio_context_menu_alarm_sound);

      if (contextShareEnabled)
        menu.add(SHARE_CONTEXT_GROUP, itemId, 0, R.string.audio_context_menu_share);
      // Download entries appear only for cacheable items that are not live streams.
      // onContextItemSelected repeats the same checks.
      if (item != null && item.isCacheable() && !item.trackType.isLiveStream())
      {
        menu.add(DOWNLOAD_AND_PLAY_CONTEXT_GROUP, itemId, 0, R.string.audio_context_menu_download_and_play);
        menu.add(DOWNLOAD_ITEM_CONTEXT_GROUP, itemId, 0, R.string.audio_context_menu_download);
        menu.add(CANCEL_DOWNLOAD_CONTEXT_GROUP, itemId, 0, R.string.audio_context_menu_cancel_download);
        menu.add(DELETE_DOWNLOAD_CONTEXT_GROUP, itemId, 0, R.string.audio_context_menu_delete);
      }
      menu.add(PLAY_TRACK_CONTEXT_GROUP, itemId, 0, R.string.audio_context_menu_play);
      menu.add(PAUSE_TRACK_CONTEXT_GROUP, itemId, 0, R.string.audio_context_menu_pause);
      menu.add(STOP_TRACK_CONTEXT_GROUP, itemId, 0, R.string.audio_context_menu_stop);
      menu.add(RESET_TRACK_POSITION_CONTEXT_GROUP, itemId, 0, R.string.audio_context_menu_restart);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();

    // -1 marks an entry without a track index, and such an entry is left to the superclass.
    if (itemId == -1)
    {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    // Track info is handled before the switch. Setting pendingItem and then calling showDialog
    // makes onPrepareDialog start the fetch for it. The selection counts as handled even when no
    // item is found.
    if (groupId == TRACK_INFO_CONTEXT_GROUP)
    {
      if (currentPlaylist != null)
      {
        AudioItem trackItem = currentPlaylist.getItem(itemId);
        if (trackItem != null)
        {
          trackItem.trackType.isLiveStream();
          pendingItem = trackItem;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }
      return true;
    }

    Intent intent = null;

    switch (groupId)
    {
      case RINGTONE_CONTEXT_GROUP:
        if (ringtoneEnabled)
        {
          // Setting a sound takes two permissions in turn: write-settings first, through the
          // system screen when it is missing, then storage inside setSoundWithPermission.
          if (!canWriteSettings())
          {
            requestWriteSettings(FILES_PERMISSION_RINGTONE, itemId);
            return true;
          }
          else
          {
            setSoundWithPermission(FILES_PERMISSION_RINGTONE, itemId);
            return true;
          }
        }
        break;

      case NOTIFICATION_CONTEXT_GROUP:
        if (notificationEnabled)
        {
          if (!canWriteSettings())
          {
            requestWriteSettings(FILES_PERMISSION_NOTIFICATION, itemId);
            return true;
          }
          else
          {
            setSoundWithPermission(FILES_PERMISSION_NOTIFICATION, itemId);
            return true;
          }
        }
        break;

      case ALARM_CONTEXT_GROUP:
        if (alarmEnabled)
        {
          if (!canWriteSettings())
          {
            requestWriteSettings(FILES_PERMISSION_ALARM, itemId);
            return true;
          }
          else
          {
            setSoundWithPermission(FILES_PERMISSION_ALARM, itemId);
            return true;
          }
        }
        break;

      case SHARE_CONTEXT_GROUP:
        if (contextShareEnabled)
        {
          if (currentPlaylist != null)
          {
            AudioItem trackItem = currentPlaylist.getItem(itemId);
            if (trackItem != null)
            {
              String message = describeItem(trackItem);
              // describeItem returns empty for an item with neither title nor uri, and the
              // app-name line is used then.
              if (message.length() == 0) message = getString(R.string.listening_to, AppInfo.getName(this, defaultNameId));
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, message);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null)
          {
            startActivity(intent);
            return true;
          }
        }
        break;

      case DOWNLOAD_AND_PLAY_CONTEXT_GROUP:
        if (currentPlaylist != null)
        {
          AudioItem trackItem = currentPlaylist.getItem(itemId);
          if (trackItem != null && trackItem.isCacheable() && !trackItem.trackType.isLiveStream())
          {
            // Separate request codes from IdGenerator keep this PendingIntent and the load
            // PendingIntent distinct from earlier ones, since intents that differ only in extras
            // would otherwise match an existing PendingIntent.
            int requestCode = IdGenerator.next();

            Playlist playlist = currentPlaylist;
            String title = trackItem.title;

            // Create a pending intent describing what to do when the download finishes
            Intent playIntent = new Intent("com.mivorio.dev455392.app973210.audio.action.PLAY", null, this, AudioService.class);
            // The play intent names the track by index, playlist id and manager prefix, and adds
            // the title when there is one.
            playIntent.putExtra("com.mivorio.dev455392.app973210.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivorio.dev455392.app973210.extra.PLAYER_TYPE", 0);
            if (playlist != null) playIntent.putExtra("com.mivorio.dev455392.app973210.extra.PLAYLIST_ID", playlist.id);
            playIntent.putExtra("com.mivorio.dev455392.app973210.extra.PLAYLIST_MANAGER_PREFIX", Audio532272_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
            {
              playIntent.putExtra("com.mivorio.dev455392.app973210.extra.TITLE", title);
            }

            // Create a pending intent that loads the current playlist (so we can find the item when the download completes)
            Intent loadIntent = Audio532272_PlaylistManager.createLoadIntent(this, "Audio532272_playlist.json");
            playIntent.putExtra("com.mivorio.dev455392.app973210.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            PendingIntent responsePendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (responsePendingIntent != null)
            {
              // A bound cache service gets the download directly. Otherwise, a DOWNLOAD intent
              // with AUTOPLAY true starts the service and carries the same PendingIntent.
              if (cacheService != null)
              {
                cacheService.download(trackItem.uri, false, true, responsePendingIntent);
              }
              else
              {
                intent = new Intent("com.mivorio.dev455392.app973210.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev455392.app973210.extra.FROM_URI", trackItem.uri);
                intent.putExtra("com.mivorio.dev455392.app973210.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev455392.app973210.extra.AUTOPLAY_INTENT", responsePendingIntent);
                startService(intent);
              }
              analyticsEvent();
              getActivityTitleForAnalytics();
              return true;
            }
            else
            {
              // A null PendingIntent means nothing can be started, so the user is told and the
              // selection still counts as handled.
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
          }
        }
        break;

      case DOWNLOAD_ITEM_CONTEXT_GROUP:
        if (currentPlaylist != null)
        {
          AudioItem trackItem = currentPlaylist.getItem(itemId);
          if (trackItem != null && trackItem.isCacheable() && !trackItem.trackType.isLiveStream())
          {
            // Same two paths as download-and-play, but with AUTOPLAY false and no PendingIntent.
            if (cacheService != null)
            {
              cacheService.downloadItem(trackItem.uri);
              return true;
            }

            // if the service isn't running we must manually queue it
            intent = new Intent("com.mivorio.dev455392.app973210.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev455392.app973210.extra.FROM_URI", trackItem.uri);
            intent.putExtra("com.mivorio.dev455392.app973210.extra.AUTOPLAY", false);
            startService(intent);
            return true;
          }
        }
        break;

      case CANCEL_DOWNLOAD_CONTEXT_GROUP:
        // Cancel needs the bound cache service. Without it, the case breaks and the selection
        // still returns true.
        if (currentPlaylist != null && cacheService != null)
        {
          AudioItem trackItem = currentPlaylist.getItem(itemId);
          if (trackItem != null)
          {
            cacheService.cancelDownload(trackItem.uri);
            return true;
          }
        }
        break;

      case PLAY_TRACK_CONTEXT_GROUP:
      case PLAY_DOWNLOAD_CONTEXT_GROUP:
        playTrack(itemId);
        analyticsEvent();
        getActivityTitleForAnalytics();
        return true;

      case PAUSE_TRACK_CONTEXT_GROUP:
        // Pause and stop act only when the service plays this list and the chosen row is its
        // current track. Any other row is ignored.
        if (audioService != null && currentPlaylist != null)
        {
          boolean showingThisList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
          boolean startedThisItem = showingThisList && currentPlaylist.isCurrentIndex(itemId);
          if (startedThisItem)
          {
            audioService.startOffset = 0;
            audioService.setResumePlayback(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;

      case STOP_TRACK_CONTEXT_GROUP:
        if (audioService != null && currentPlaylist != null)
        {
          boolean showingThisList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
          boolean startedThisItem = showingThisList && currentPlaylist.isCurrentIndex(itemId);
          if (startedThisItem)
          {
            audioService.startOffset = 0;
            audioService.setResumePlayback(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;

      case RESET_TRACK_POSITION_CONTEXT_GROUP:
        if (audioService != null && currentPlaylist != null)
        {
          boolean showingThisList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
          boolean startedThisItem = showingThisList && currentPlaylist.isCurrentIndex(itemId);
          // For the current track, the player seeks to 0 and the stored progress is reset. For any
          // other track, only the stored progress, keyed by keyAt, is reset, which needs the cache
          // service. The rows redraw after either.
          boolean repaint = false;
          if (startedThisItem)
          {
            audioService.startOffset = 0;
            audioService.setResumePlayback(false);
            audioService.seekTo(0);
            if (cacheService != null) cacheService.setItemProgress(currentPlaylist.keyAt(itemId), 0);
            repaint = true;
          }
          else if (cacheService != null)
          {
            cacheService.setItemProgress(currentPlaylist.keyAt(itemId), 0);
            repaint = true;
          }

          if (repaint)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;

      case DELETE_DOWNLOAD_CONTEXT_GROUP:
        if (currentPlaylist != null)
        {
          AudioItem trackItem = currentPlaylist.getItem(itemId);
          if (trackItem != null)
          {
            if (cacheService != null)
            {
              cacheService.deleteItem(trackItem.uri);
              return true;
            }
            else
            {
              // if the service isn't running we must manually queue it
              intent = new Intent("com.mivorio.dev455392.app973210.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev455392.app973210.extra.FROM_URI", trackItem.uri);
              startService(intent);
              return true;
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    // Cases that did nothing, such as a disabled feature, still report the selection as handled.
    return true;
  }

  private static String analyticsEvent()
  {
    // Always yields audio_event.
    return "Audio".toLowerCase() + "_event";
  }

  private void applyThemeColor(int navigationColor)
  {
    // -1 asks for the toolbar theme's primary color. If the theme attribute is absent, activeColor
    // keeps its previous value. Any other value is used as is.
    if (navigationColor == -1)
    {
      int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (id != 0)
      {
        activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, id));
      }
    }
    else
    {
      activeColor = navigationColor;
    }

    // inactiveColor starts equal to activeColor. When the theme attribute exists, it becomes the
    // theme's secondary color derived from activeColor.
    inactiveColor = activeColor;
    int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (id != 0)
    {
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, id), activeColor);
    }

    // Buttons and time texts use activeColor, while the shuffle and repeat indicators use
    // inactiveColor until the icon methods tint them by mode.
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) textView.setTextColor(activeColor);
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) textView.setTextColor(activeColor);
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) textView.setTextColor(activeColor);
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when show is true and the service
   * is playing this list; play shows otherwise. Example: another list playing with show true still
   * shows play.
   */
  private void updatePlayPause(boolean show)
  {
    // show is true if you want to show the pause button (i.e. the player is playing)
    boolean current = show && isPlayingThisPlaylist();

    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      if (current) playButton.setVisibility(View.GONE);
      else playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (current)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Refreshes the seek bar and time once, then reposts itself on the seek bar every 1000 ms while
   * the service is playing. The loop ends once playback stops, the service reference is gone or
   * seekBar was cleared.
   */
  private final Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService == null) return;
      if (seekBar != null)
      {
        int position = audioService.getPosition();
        // -1 means the service has no position, and the time then reads 0:00.
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);  // delay between update
      }
    }
  };

  /**
   * Each tick alternates the current-time text between visible and invisible. resetBlink stops the
   * timer and leaves the text visible.
   */
  private final TimedRunnable blinkTimer = new TimedRunnable(
      new Runnable()
      {
        @Override
        public void run()
        {
          if (currentTimeView != null)
          {
            if (blinkVisible)
            {
              currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
              currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkVisible = !blinkVisible;
          }
        }
      });

  /**
   * Expanding the refresh item's action view shows the progress. Before the menu exists, only the
   * request is recorded, and onCreateOptionsMenu acts on it later.
   */
  private void startProgress()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      this.progressWhenReady = false;
    }
    else
    {
      // need to wait for onCreateOptionsMenu
      this.progressWhenReady = true;
    }
  }

  /**
   * Also clears the deferred request, so a menu created later does not start progress.
   */
  private void stopProgress()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    this.progressWhenReady = false;
  }

  private void startBlink()
  {
    if (blinkTimer != null) blinkTimer.start();
  }

  private void resetBlink()
  {
    // The timer is stopped only once the time view has been looked up. Until then, this call
    // leaves the timer running.
    if (blinkTimer != null && currentTimeView != null)
    {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void resetSeekBar()
  {
    // Looks up the seek bar again if onStop dropped it.
    if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  private void updateModeIndicators()
  {
    applyShuffleIcon(currentShuffleMode());
    applyRepeatIcon(currentRepeatMode());
  }

  /**
   * seekBar is looked up again on every call, which undoes onStop's clearing. The controls are
   * live only when the service plays this list. Otherwise everything resets to the idle state,
   * with no_track as the title.
   */
  private void refreshPlayerUi()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      boolean enabled;   // true to enable the seekbar (we are playing this playlist)
      if (audioService != null && isPlayingThisPlaylist())
      {
        enabled = true;
        seekBar.setEnabled(enabled);

        if (audioService.hasTrack())
        {
          // The seek bar's range is the track duration, so positions from the service map straight
          // onto it.
          seekBar.setMax(audioService.getDuration());

          // The title is rewritten only when the view was dropped, nothing is stored or the
          // placeholder is shown, so an error message or a restored title is kept.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1)
          {
            String text = TimeFormatter.format(duration);
            setTotalTimeText(text);
          }
          else
          {
            setTotalTimeText("0:00");
          }

          // The progress loop starts only while playing, so a paused track keeps a static
          // position.
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        // A new listener is set on each refresh. Only drags by the user seek, and only while the
        // service still plays this list; the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }

          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null)
            {
              // Only jump to the new position if the service and playlist match
              if (isPlayingThisPlaylist()) audioService.seekTo(progress);
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
        });

        // the service may be playing a different playlist, so this may not be true
        updatePlayPause(audioService.isPlaying());
      }
      else
      {
        enabled = false;
        seekBar.setEnabled(enabled);
        seekBar.setProgress(0);
        updatePlayPause(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Runs off the main thread but reads the activity's fields directly. It returns whether any
   * cache record changed, so onPostExecute can redraw the rows.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object>
  {
    Audio532272 activity;

    @Override
    protected Object doInBackground(Object... params)
    {
      // Examine the cached files and update the item status, in case cached files
      // were deleted while the activity was in the background
      Playlist playlist = activity.currentPlaylist;
      boolean hasChange = false;
      if (playlist != null && activity.cacheService != null)
      {
        int count;
        int i;
        // When the cache storage is not mounted, a cached file counts as missing: its flag is
        // cleared, and a DOWNLOADED item drops back to NONE.
        boolean allowCache = NetworkUtil.isCacheAllowed();
        boolean mayDownload = NetworkUtil.isDownloadAllowed();

        // With a service present, each row is also matched against the player. Records of a track
        // this list is not playing drop from PLAYING or STREAMING to STOPPED, and the current
        // track gets the service's live state. Without a service, only the files are checked.
        if (activity.audioService != null)
        {
          // The audio service is playing or paused, perhaps another list
          boolean isShowingThisList = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another list, the current item is an empty item. isCurrentItem
          // is used only together with isShowingThisList.
          AudioItem currentItem = isShowingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

          for (hasChange = false, i = 0, count = activity.currentPlaylist.size(); i < count && !isCancelled(); ++i)
          {
            AudioItem item = activity.currentPlaylist.getItem(i);
            if (item == null) continue;

            String key = item.uri;
            boolean isCurrentItem = item.isSameTrack(currentItem);

            // First handle the CACHED status
            if (activity.cacheService.isTracked(key))
            {
              CacheItem cacheItem = activity.cacheService.getItem(key);
              // Worked example: a record flagged cached whose file is gone is unflagged. A
              // DOWNLOADED record without the flag is flagged when its file exists, or reset to
              // NONE when it does not, and both outcomes count as a change.
              if (cacheItem.cached)
              {
                if (!(allowCache && activity.isCachedFilePresent(cacheItem.fileName)))
                {
                  // The cached file is gone
                  activity.cacheService.setItemFlag(key, false);
                  hasChange = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                if (allowCache && activity.isCachedFilePresent(cacheItem.fileName))
                {
                  // The cached file is still there
                  activity.cacheService.setItemFlag(key, true);
                }
                else
                {
                  activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                }
                hasChange = true;
              }

              CacheItem.CacheState state = cacheItem.state;
              // When downloads are allowed, a record left QUEUED is handed to the cache service
              // again, provided the item is cacheable and not live.
              if (mayDownload && state == CacheItem.CacheState.QUEUED)
              {
                // Resume a queued item
                if (item.isCacheable() && !item.trackType.isLiveStream())
                {
                  activity.cacheService.downloadItem(item.uri);
                }
              }
              else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                  && (!isShowingThisList || !isCurrentItem))
              {
                activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                hasChange = true;
              }
            }

            if (isShowingThisList && isCurrentItem)
            {
              CacheItem.CacheState state;
              // Playing maps to STREAMING or PLAYING depending on isStreaming, and paused maps to
              // PAUSED. In any other player state, the record is left untouched.
              if (activity.audioService.isPlaying())
              {
                // Playing or buffering
                if (activity.audioService.isStreaming())
                {
                  state = CacheItem.CacheState.STREAMING;
                }
                else
                {
                  state = CacheItem.CacheState.PLAYING;
                }
              }
              else if (activity.audioService.isPaused())
              {
                // Paused
                state = CacheItem.CacheState.PAUSED;
              }
              else
              {
                continue;
              }

              activity.cacheService.setItemStatus(key, state);
              hasChange = true;
            }
          }
        }
        else
        {
          // Check each cached item and whether its file still exists
          for (i = 0, count = activity.currentPlaylist.size(), hasChange = false; i < count && !isCancelled(); ++i)
          {
            AudioItem item = activity.currentPlaylist.getItem(i);
            if (item == null) continue;

            String key = item.uri;
            if (activity.cacheService.isTracked(key))
            {
              CacheItem cacheItem = activity.cacheService.getItem(key);
              if (cacheItem.cached)
              {
                if (allowCache && activity.isCachedFilePresent(cacheItem.fileName))
                {
                  continue;
                }
                // The cached file is gone
                activity.cacheService.setItemFlag(key, false);
              }
              else
              {
                // Records that are neither cached nor DOWNLOADED are skipped. The others go
                // through the same file checks as in the loop above, and each update sets
                // hasChange.
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                {
                  continue;
                }
                if (allowCache && activity.isCachedFilePresent(cacheItem.fileName))
                {
                  // The cached file is still there
                  activity.cacheService.setItemFlag(key, true);
                }
                else
                {
                  activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                }
              }
              hasChange = true;
            }
          }
        }
      }

      return hasChange;
    }

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected void onPostExecute(Object result)
    {
      Boolean hasChange = (Boolean)result;
      // The rows redraw only when the task finished without being cancelled and changed something.
      if (!isCancelled() && hasChange && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }

  private boolean isCachedFilePresent(String fileName)
  {
    // Returns false without a bound cache service or a file name. Otherwise, the service maps the
    // name to a path that is checked on disk.
    return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
  }

  private void playTrack(int trackIndex)
  {
    // tell the player to play from this playlist
    if (currentPlaylist != null)
    {
      // The index is set on the list first, even when nothing can be played yet.
      currentPlaylist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    // The item comes from the adapter at the same index. Without an adapter, an item or a service,
    // no command is sent.
    AudioItem trackItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
    if (trackItem != null && audioService != null)
    {
      audioService.setPlaylist(currentPlaylist);
      audioService.startOffset = 0;
      audioService.setResumePlayback(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev455392.app973210.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // Dropping titleView makes the next refreshPlayerUi write the new track's title.
      titleView = null;
      // If the service is not bound, the play intent itself is used to bind, and the connection
      // callback then refreshes the controls.
      if (!serviceBound)
      {
        bindPending = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlayerUi();
      }
    }
  }

  private void applyShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton != null)
    {
      switch (mode)
      {
        // SHUFFLE keeps whatever drawable is shown and only tints it with activeColor. The other
        // modes restore the plain shuffle icon with inactiveColor.
        case SEQUENTIAL:
          imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void applyRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      switch (mode)
      {
        // OFF and ALL_TRACKS share the repeat icon and differ only by tint. ONE_TRACK switches to
        // the single-track icon.
        case OFF:
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setText(text);
  }

  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null) totalTimeView.setText(text);
  }

  private void setTrackTitle(String text)
  {
    // statusText is updated even when no view exists, so a later refreshPlayerUi or an instance
    // save still sees it.
    statusText = text;
    if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) titleView.setText(text);
  }

  /**
   * Applies a shuffle mode in a fixed order: shown list, player's list, icon, preferences, then
   * toast. The preference is the value that currentShuffleMode reads, so lists built later pick it
   * up.
   */
  private void setShuffleMode(Playlist.ShuffleMode newMode, String requiredMessage)
  {
    // 1) Update the current playlist
    if (currentPlaylist != null)
    {
      currentPlaylist.shuffleMode = newMode;
      if (newMode == Playlist.ShuffleMode.SHUFFLE)
      {
        // shuffle the playlist
        currentPlaylist.shuffle();
      }
    }

    Playlist player = null;

    // 2) Update the Player
    if (audioService != null)
    {
      player = audioService.getPlaylist();
    }
    if (player != null)
    {
      player.shuffleMode = newMode;
      // The player's list is reshuffled only when hasSameOrder reports a different order from the
      // list just shuffled, or when no list is shown.
      if (newMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !player.hasSameOrder(currentPlaylist) : true))
      {
        // shuffle the player playlist
        player.shuffle();
      }
    }

    // 3) Update the indicator
    applyShuffleIcon(newMode);

    // 4) Update the preferences so the Player will use the current shuffle mode
    SharedPreferences prefs = preferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        // Stored as the enum name and read back with valueOf in currentShuffleMode.
        editor.putString("PLAYLIST_MODE", newMode.name());
        editor.commit();
      }
    }

    // 5) Show a toast of the new shuffle mode
    if (requiredMessage != null && requiredMessage.length() > 0) showToast(requiredMessage);
  }

  /**
   * Follows the same order as setShuffleMode, except that the service is told first through
   * setRepeatMode rather than by editing its list.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String requiredMessage)
  {
    // 1) Update the PlayerService
    if (audioService != null)
    {
      audioService.setRepeatMode(newMode);
    }

    // 2) Update the current playlist
    if (currentPlaylist != null)
    {
      currentPlaylist.repeatMode = newMode;
    }

    // 3) Update the indicator
    applyRepeatIcon(newMode);

    // 4) Update the preferences so the Player will use the current repeat mode
    SharedPreferences prefs = preferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }

    // 5) Show a toast of the new repeat mode
    if (requiredMessage != null && requiredMessage.length() > 0) showToast(requiredMessage);
  }

  private void showToast(String text)
  {
    if (text != null && text.length() > 0)
    {
      // One Toast is created and reused, so each new message replaces the previous text.
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private boolean isPlayingThisPlaylist()
  {
    // True only when both exist and isSamePlaylist matches them. Most control updates and all
    // broadcast handling in AudioServiceReceiver depend on this test.
    return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // No TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means there is no
    // phone.
    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Stores the pending request, then either sets the sound at once when the storage permission is
   * held, or asks for it. The system request is preceded by a rationale dialog when one should be
   * shown, and declining clears the pending request.
   */
  private void setSoundWithPermission(int requestCode, int index)
  {
    // store the pending parameters for setAsSound()
    permissionRequest = requestCode;
    pendingIndex = index;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Show a custom dialog to explain the need
        String text = getString(R.string.file_save_permission_request);
        showConfirmDialog(text, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // permissionRequest is used as the request code, so onRequestPermissionsResult can
                // tell which sound type to set.
                ActivityCompat.requestPermissions(Audio532272.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequest = -1;
                pendingIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialogInterface)
          {
            permissionRequest = -1;
            pendingIndex = -1;
          }
        });
      }
      else
      {
        // Request the permission
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
      }
    }
    else
    {
      // The permission is already held, so the sound is set now and the pending values are
      // cleared.
      switch (requestCode)
      {
        case FILES_PERMISSION_RINGTONE:
          setAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;

        case FILES_PERMISSION_NOTIFICATION:
          setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case FILES_PERMISSION_ALARM:
          setAsSound(index, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      permissionRequest = -1;
      pendingIndex = -1;
    }
  }

  private boolean canWriteSettings()
  {
    // Before API 23, writing settings needs no runtime grant, so it counts as held.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  private void requestWriteSettings(int requestCode, int index)
  {
    // store the pending parameters for setAsSound()
    permissionRequest = requestCode;
    pendingIndex = index;

    // Show a custom dialog to explain the need
    String text = getString(R.string.write_settings_permission_request);
    showConfirmDialog(text, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            // Opens the system settings screen for this package. The result arrives in
            // onActivityResult under SETTINGS_PERMISSION_REQUEST.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev455392.app973210"));
            startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
          }
          break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            permissionRequest = -1;
            pendingIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialogInterface)
      {
        permissionRequest = -1;
        pendingIndex = -1;
      }
    });
  }

  private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
    // One listener serves both buttons and tells them apart by which. Back or an outside touch
    // goes to the cancel listener.
    b.setMessage(text)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);
    b.create().show();
  }

  // Sets a track as ringtone, notification sound or alarm sound
  private void setAsSound(int index, int ringtoneType)
  {
    // external storage must be mounted
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      // soundLabel puts the sound type's name into the message.
      String text = getString(R.string.unable_to_set_no_external_storage, soundLabel(ringtoneType));
      Toast.makeText(this, text, Toast.LENGTH_LONG).show();
      return;
    }

    // The checks run in order: storage, playlist, valid index, not a live stream, and a phone
    // radio for ringtones. Each failure ends with its own toast.
    if (currentPlaylist != null)
    {
      AudioItem trackItem = null;
      if (currentPlaylist.isValidIndex(index))
      {
        trackItem = currentPlaylist.getItem(index);
      }
      if (trackItem != null)
      {
        if (trackItem.trackType.isLiveStream())
        {
          // Sorry. We can't do this for streams!
          String text = getString(R.string.unable_to_set_live_stream, soundLabel(ringtoneType));
          Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
        else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
        else
        {
          // The sound is saved and set up by a background service
          Intent intent = new Intent(this, SetRingtoneService.class);
          // The service gets the item, the list's folder and the type. Its result comes back as a
          // broadcast to SetRingtoneReceiver.
          intent.putExtra("com.mivorio.dev455392.app973210.SetRingtoneService.AUDIO_ITEM", trackItem);
          intent.putExtra("com.mivorio.dev455392.app973210.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
          intent.putExtra("com.mivorio.dev455392.app973210.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  private void startPlaylistLoad(long maxAgeMillis)
  {
    // The manager reads Audio532272_playlist.json with the given maximum age, and its outcome
    // arrives through PlaylistManagerReceiver.
    Intent intent = new Intent("com.mivorio.dev455392.app973210.Audio532272.PlaylistManager.action.LOAD", null, this, Audio532272_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.FILENAME", "Audio532272_playlist.json");
    intent.putExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev455392.app973210.Audio532272.PlaylistManager.action.SAVE", null, this, Audio532272_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.FILENAME", "Audio532272_playlist.json");
    // The list is handed to the manager through its static setter before the service starts, since
    // the intent carries only the file name.
    Audio532272_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    startService(intent);
  }

  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev455392.app973210.Audio532272.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio532272_PlaylistManager.class);
    // The list starts empty, with only path, modes and id set. The manager fills it from the four
    // resource arrays and saves it when done. Progress shows until a PLAYLIST_EXPANDED or
    // ERROR_EXPANDING broadcast stops it.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Audio532272/playlist_973210_455392_532272";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = currentShuffleMode();
    builder.repeatMode = currentRepeatMode();
    builder.id = getClass().getName();
    Audio532272_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532272_track_files);
    intent.putExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532272_track_titles);
    intent.putExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532272_track_descriptions);
    intent.putExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532272_track_types);
    intent.putExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.FILENAME", "Audio532272_playlist.json");
    intent.putExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startProgress();
  }

  private void refreshList()
  {
    if (recyclerView == null) return;

    // The adapter is created once, and later calls hand it the new list.
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio532272));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(currentPlaylist);
    }

    // restore the last known list position
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      // Scrolls back to the row saved by savePosition, or to 0 when none was saved.
      int listPosition = prefs.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(listPosition);
    }

    // Autoplay needs both a list and a service; otherwise it waits for onServiceConnected.
    if (currentPlaylist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        // && binds before ||, so this reads as stopped, or paused on another list. Example: a
        // service playing any list, or paused on this one, skips autoplay, yet autoPlayTrack is
        // still cleared, so it is not retried.
        if (audioService.isStopped() || audioService.isPaused() && !sameList)
        {
          // Play track if idle or on a different list
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        // Without a track index, track 0 is played only when autoplay was requested.
        if (!autoPlayPending) return;

        boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !sameList)
        {
          // Play track if idle or on a different list
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Hands a newly loaded list to the service. If the service holds a different playlist, it is
   * left alone. If it holds this playlist but not a matching instance, the new list's current
   * index is first set to the service's current track, and the list gets the service's player
   * state.
   */
  private void syncServicePlaylist(Playlist playlist)
  {
    if (audioService != null && playlist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.sync();
        if (!servicePlaylist.matches(currentPlaylist))
        {
          if (!servicePlaylist.isSamePlaylist(playlist))
          {
            return;
          }

          // keep the service's current track selected in the new playlist
          int index = servicePlaylist.getCurrentIndex();
          // The service list's index is trusted only if it still points at the track being played.
          // Otherwise the track is searched for in the new list by item, then by uri, and a miss
          // leaves the index unchanged. Example: a playing item that moved from position 4 to 6 in
          // the new list gives 6.
          if (index == -1 || !AudioItem.areSameTracks(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              index = playlist.indexOf(item);
              if (index == -1)
              {
                index = playlist.indexOfUrl(item.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (playlist.isValidIndex(index))
          {
            playlist.setCurrentIndex(index);
          }
        }

        playlist.playerState = audioService.getState();
      }

      // A service with no list gets this one as well.
      audioService.setPlaylist(playlist);
      audioService.startOffset = 0;
    }
  }

  /**
   * Mirrors AudioService broadcasts in the controls. Every broadcast is dropped unless the service
   * is playing the shown list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // If the action does not apply to the currently playing playlist, simply return
      if (!isPlayingThisPlaylist()) return;

      if ("com.mivorio.dev455392.app973210.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.STATE");
        intent.getIntExtra("com.mivorio.dev455392.app973210.extra.PLAYER_TYPE", 0);
        // The STATE extra must hold a PlayerState constant name, since valueOf rejects any other
        // value.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
        switch (state)
        {
          // Preparing already shows pause and zeroes the position, so the controls change before
          // playback begins.
          case Preparing:
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPause(true);
            resetBlink();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;

          // Stopping clears a real title but keeps the no_track placeholder.
          case Stopped:
            resetSeekBar();
            updatePlayPause(false);
            resetBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;

          case Playing:
            refreshPlayerUi();
            updatePlayPause(true);
            resetBlink();
            break;

          case Paused:
            // the current time blinks while paused
            updatePlayPause(false);
            startBlink();
            break;

          default:
            break;
        }

        // The rows redraw after every state change, so the playing row's state updates.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev455392.app973210.broadcast.POSITION_CHANGED".equals(action))
      {
        // set the position
        if (seekBar != null)
        {
          int seekPosition = intent.getIntExtra("com.mivorio.dev455392.app973210.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.mivorio.dev455392.app973210.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Don't change the current title if we are stopped
        String title = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.NOW_PLAYING_TEXT");
        // An empty text shows the placeholder. A real text that arrives while stopped, with a real
        // title already shown, blanks the title instead.
        if (title == null || title.length() == 0)
        {
          title = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
        {
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            title = "";
          }
        }

        setTrackTitle(title);
      }
      else if ("com.mivorio.dev455392.app973210.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.mivorio.dev455392.app973210.broadcast.ERROR".equals(action))
      {
        // Errors are shown in the title area and stay until another title replaces them.
        String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible (-1), in this activity's
   * own preferences. The list's player state and current index are stored with it.
   */
  private void savePosition()
  {
    if (layoutManager != null)
    {
      int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listPosition == -1) listPosition = 0;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listPosition);
          if (currentPlaylist != null)
          {
            editor.putString("playerState", currentPlaylist.playerState.name());
            editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * A named file, separate from getPreferences, that holds the shuffle and repeat modes.
   */
  private SharedPreferences preferences()
  {
    return getSharedPreferences("com.mivorio.dev455392.app973210.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The stored name defaults to SEQUENTIAL, so the mode comes from the preferences whenever they
   * exist. The list, service and SEQUENTIAL fallbacks run only when no preferences object is
   * returned. A stored name must be a valid constant for valueOf.
   */
  private Playlist.ShuffleMode currentShuffleMode()
  {
    Playlist.ShuffleMode newMode = null;
    SharedPreferences prefs = preferences();
    if (prefs != null)
    {
      newMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (newMode == null)
    {
      if (currentPlaylist != null)
      {
        newMode = currentPlaylist.shuffleMode;
      }
      else if (audioService != null)
      {
        newMode = audioService.getShuffleMode();
      }
      else
      {
        newMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return newMode;
  }

  /**
   * Same scheme as currentShuffleMode, with OFF as the default.
   */
  private Playlist.RepeatMode currentRepeatMode()
  {
    Playlist.RepeatMode newMode = null;
    SharedPreferences prefs = preferences();
    if (prefs != null)
    {
      newMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (newMode == null)
    {
      if (currentPlaylist != null)
      {
        newMode = currentPlaylist.repeatMode;
      }
      else if (audioService != null)
      {
        newMode = audioService.getRepeatMode();
      }
      else
      {
        newMode = Playlist.RepeatMode.OFF;
      }
    }

    return newMode;
  }

  /**
   * Worked example: title "Song", album "Live", no artist and year "1999" give "Song (Live,
   * 1999)". A remote item then gets a space and its uri appended. With no title only the uri is
   * used; with neither, the text is empty. A non-empty result goes through R.string.listening_to.
   */
  private String describeItem(AudioItem item)
  {
    String description = "";
    if (item != null)
    {
      String name = item.title;
      if (name != null && name.length() > 0)
      {
        // one of the following:
        // 1) Just the name if there is no album, artist or year
        // 2) name (album)
        // 3) name (album, artist)
        // 4) name (album, artist, year)
        // 5) name (album, year)
        // 6) name (artist)
        // 7) name (artist, year)
        // 8) name (year)
        description = name;
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear)
        {
          description += " (";
          if (hasAlbum)
          {
            description += album;
            if (hasArtist)
            {
              description += ", " + artist;
            }
            if (hasYear)
            {
              description += ", " + year;
            }
          }
          else if (hasArtist)
          {
            description += artist;
            if (hasYear)
            {
              description += ", " + year;
            }
          }
          else if (hasYear)
          {
            description += year;
          }
          description += ")";
        }

        // Only titled items can get the uri appended here.
        if (item.shouldShareUrl())
        {
          // Include the stream URL with the name
          if (description.length() > 0)
            description += " ";
          description += item.uri;
        }
      }
      else
      {
        String path = item.uri;
        if (path != null && path.length() > 0)
          description = item.uri;
      }
    }

    return description.length() == 0 ? "" : getString(R.string.listening_to, description);
  }

  /**
   * Maps the three RingtoneManager types to their labels, and any other type throws. The callers
   * in this class pass only those three.
   */
  private String soundLabel(int ringtoneType)
  {
    int id;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(id);
  }

  private boolean isNewHtmlUrl(String url)
  {
    // Returns false for a null uri, which sends a live stream straight to the empty status.
    return url != null && !url.equals(lastBadHtml);
  }

  private void fillStreamInfo(AudioItem item, StreamStatus status)
  {
    String shoutcastDescription;
    // StreamStatus.empty() is compared by reference. Example: item Radio with song title Tune
    // gives a title of Radio, two line separators, then Tune. Status 0 reads as offline, and any
    // other value as online.
    if (status != null && status != StreamStatus.empty())
    {
      String newline = System.getProperty("line.separator");
      trackInfoTitle = status.getSongTitle().length() > 0 ? item.title + newline + newline + status.getSongTitle() : item.title;
      shoutcastDescription = getString(status.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
      shoutcastDescription += getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + newline;
      shoutcastDescription += getString(R.string.metadata_peak_listeners, status.peakListeners) + newline;
      shoutcastDescription += getString(R.string.metadata_max_listeners, status.maxListeners) + newline;
      shoutcastDescription += getString(R.string.metadata_bitrate, status.bitrate);
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcastDescription = "";
    }

    // Artist, album and year are emptied so those sections hide, leaving the title, the stream
    // text and the description.
    trackInfoShoutcast = shoutcastDescription;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /** Clears the pending track-info lookup, as showTrackInfo does first. */
  static void clearPendingTrackInfo(Audio532272 activity)
  {
    activity.pendingTask = null;
    activity.pendingItem = null;
  }

  /** Shows the track-info dialog from its top. */
  static void scrollTrackInfoToTop(Audio532272 activity)
  {
    activity.trackInfoScrollY = 0;
  }

  /** Nothing to prepare: onPrepareDialog fills the dialog when it is shown. */
  static void prepareTrackInfoDialog(Audio532272 activity)
  {
  }

  /**
   * Clears the pending fetch right away. Then, on the main thread, it swaps the wait dialog for
   * the info dialog filled from the stream status.
   */
  void showTrackInfo(final AudioItem item, final StreamStatus status)
  {
    pendingTask = null;
    pendingItem = null;
    if (handler != null)
    {
      handler.post(
          new Runnable()
          {
            public void run()
            {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              fillStreamInfo(item, status);
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);
              isNewHtmlUrl(item.uri);
            }
          });
    }
  }

  /**
   * Handles results from the playlist manager service: loaded and expanded lists replace the shown
   * one, a failed load falls back to expansion, and errors can stop the progress indicator.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev455392.app973210.Audio532272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // isPlaying is computed against the old list, before it is replaced. It is true when the
        // service has a service reference and either no list or the same playlist.
        boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
        Playlist.RepeatMode repeatMode = currentRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist loadedPlaylist = Audio532272_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          currentPlaylist = loadedPlaylist;

          // the modes come from the preferences, not from the loaded playlist
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;

          // The list goes to the service, the rows and icons update, then the list is saved back
          // through the manager.
          syncServicePlaylist(currentPlaylist);
          refreshList();
          updateModeIndicators();

          savePlaylist();

          if (isPlaying)
          {
            audioService.setPlaylist(currentPlaylist);
            audioService.startOffset = 0;
          }
          refreshPlayerUi();
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
          {
            startBlink();
          }
        }
      }
      else if ("com.mivorio.dev455392.app973210.Audio532272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A list that could not be loaded is rebuilt from resources instead.
        expandPlaylist();
      }
      else if ("com.mivorio.dev455392.app973210.Audio532272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
        Playlist.RepeatMode repeatMode = currentRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist activityPlaylist = Audio532272_PlaylistManager.getCurrentPlaylist();
        if (activityPlaylist != null)
        {
          currentPlaylist = activityPlaylist;

          // the modes come from the preferences, not from the expanded playlist
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;

          syncServicePlaylist(currentPlaylist);
          refreshList();
          updateModeIndicators();

          if (isPlaying)
          {
            audioService.setPlaylist(currentPlaylist);
            audioService.startOffset = 0;
          }
        }
        // Progress stops after every expansion result, even when the manager returned no list.
        stopProgress();
      }
      else if ("com.mivorio.dev455392.app973210.Audio532272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // Do nothing
      }
      else if ("com.mivorio.dev455392.app973210.Audio532272.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // Only an expansion error changes anything here, by stopping the progress indicator.
        String statusName = intent.getStringExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
              stopProgress();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Both ringtone results are received, but neither changes any state here.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev455392.app973210.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.mivorio.dev455392.app973210.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }
}
