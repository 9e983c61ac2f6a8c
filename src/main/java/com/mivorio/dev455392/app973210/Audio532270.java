/*
 * Runs a playlist screen: a RecyclerView lists audio tracks, and the screen drives a bound
 * AudioService for playback and a bound AudioCacheService for downloads. onStart binds both
 * services and registers three local broadcast receivers. Their callbacks, together with the
 * player's state broadcasts, keep the play/pause buttons, seek bar, time labels and title line in
 * step with the service. The playlist is either built straight from resource arrays, or loaded and
 * expanded by Audio532270_PlaylistManager, whose broadcasts replace currentPlaylist and hand it to
 * the service. Shuffle and repeat modes live in shared preferences, and context-menu actions set
 * tones, share, manage the cache and open a track-info dialog. onStop saves, cancels the cache
 * sync, unbinds and unregisters everything.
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
import android.content.res.Resources;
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

import com.mivorio.dev455392.app973210.AudioService.PlayerState;
import com.mivorio.dev455392.app973210.CacheItem.CacheState;
import com.mivorio.dev455392.app973210.Playlist.PlaylistBuilder;
import com.mivorio.dev455392.app973210.Playlist.PlaylistSource;
import com.mivorio.dev455392.app973210.Playlist.RepeatMode;
import com.mivorio.dev455392.app973210.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Acts as the click listener for the control-bar buttons and as the adapter's item-click and
 * context-menu listener, so the adapter reports row positions back to onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio532270 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
    
    private static boolean enabled=true;
    /**
     * One checker shared by every instance of the screen; isParentReachable asks it, with the
     * "material" key, whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentNavigation parentChecker=new MivorioActivity.ParentNavigation();

    /**
     * Obtained in onCreate; the audio, ringtone and playlist receivers are all registered and
     * unregistered through this one manager.
     */
    private LocalBroadcastManager localBroadcast;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action of the options menu, or null when the menu has not been created yet or
     * has no refresh entry; beginRefresh and endRefresh expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh began before refreshItem existed, so onCreateOptionsMenu must start the
     * animation later; it is also saved across recreation under "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh entry; set when the playlist is expandable and
     * restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays; it decides whether onStop
     * saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * A fresh task is created on each cache-service connection and cancelled in onStop, so at most
     * one reconciliation pass is tracked at a time.
     */
    private CacheSyncTask cacheSyncTask;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * -1 until onCreate fills it from AppInfo.getDefaultId; sharing uses it to get the app name
     * when a track yields no text.
     */
    int defaultNameId=-1;
    private int toolbarColor;
    /**
     * Tone type waiting for a permission (1 ringtone, 2 notification, 3 alarm) and the row it
     * applies to; -1 in both means nothing is pending, and every outcome of a permission flow
     * resets them.
     */
    private int pendingType=-1;
    private int pendingIndex=-1;
    /**
     * Row index from the launch intent's "AutoPlayTrack" extra, -1 when none. Whichever of
     * onServiceConnected and refreshPlaylistView first runs with the service bound consumes it and
     * sets it back to -1.
     */
    private int autoPlayTrack=-1;
    /**
     * When true, track 0 plays once the service and the playlist are both ready; onCreate sets it
     * false, and each consumer clears it after use.
     */
    private boolean autoPlayFirst;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation, and comparing it with
     * the no_track string decides whether a stopped state may blank the title.
     */
    private String statusText;
    private StreamType streamType=StreamType.STREAM;
    private Playlist currentPlaylist;
    /**
     * One Toast reused by showToast, so a new message replaces the visible text instead of queuing
     * behind it.
     */
    private Toast toast=null;
    /**
     * Tints for the controls; the shuffle and repeat indicators use inactiveColor when off. Both
     * are replaced by applyToolbarColor during onCreate and again when the toolbar swatch is
     * ready.
     */
    private int activeColor=0xDFFFFFFF;
    private int inactiveColor=0xDFFFFFFF;
    
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; audioService can
     * still be non-null while this is false.
     */
    private boolean audioBound=false;
    private AudioService audioService;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart does not
	 * bind twice and onStop still unbinds a bind that has not connected yet.
	 */
	private boolean bindRequested=false;
	/**
	 * Set when the activity is retained for a configuration change and cleared again in onPause.
	 */
	private boolean configChanging;
    
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceApi cacheApi;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Switches that decide which context-menu entries onCreateItemContextMenu offers and which
     * actions onContextItemSelected carries out; shareInMenu pins share as an action-bar icon
     * instead of removing it.
     */
    private boolean ringtoneEnabled=true;
    private boolean notificationEnabled=true;
    private boolean alarmEnabled=true;
    private boolean shareEnabled=true;
    private boolean shareInMenu=true;

    /**
     * The visibility the blinker gives the current-time label on its next tick; it flips on every
     * tick.
     */
    private boolean blinkOn=false;
    /**
     * Created with the activity, on its thread; track-info work from task callbacks is posted
     * through it so dialog calls run on that thread.
     */
    private final Handler handler=new Handler();
    
    /**
     * Content of the track-info dialog, kept in fields so onSaveInstanceState can store it and
     * onPrepareDialog can rebuild the dialog after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while progress dialog 3 waits, and saved so a
     * recreated screen restarts the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The lookup currently running for pendingTrackInfoItem; cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * The value a failed live-stream lookup reported; isNewHtml compares item URIs with it, so a
     * stream whose URI equals it is not queried again. Volatile so a write from a lookup callback
     * is seen by the UI thread.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
	
	/**
	 * Rotation of the default display, read once in onCreate; -1 when no display was returned.
	 */
	private int displayRotation=-1;

	private ServiceConnection audioConnection=new ServiceConnection() {

		// Runs when the bind from onStart or playTrack completes. It first refreshes the controls,
		// then reconciles the service's playlist with this screen's playlist, and finally runs any
		// pending auto-play.
		@Override
		public void onServiceConnected(ComponentName name,IBinder binder) {
			// serviceRef.get() may yield null, which is why every later step tests audioService
			// again before using it.
			audioService=(AudioService)((LocalBinder)binder).serviceRef.get();
			audioBound=true;
			updatePlaybackUi();
			if(audioService!=null) {
				// A service paused on this screen's playlist has to restart the blinking time
				// label, because a recreated screen starts with the blinker stopped.
				if(isPlayingCurrentPlaylist()) {
					PlayerState state=audioService.getState();
					if(state==PlayerState.Paused) {
						if(blinker!=null) {
							blinker.start();
						}
					}
				}
			}
			if(currentPlaylist!=null && audioService!=null) {
				Playlist currentAudioPlaylist=audioService.getPlaylist();
				// An idle service with no playlist, or an empty one, takes this screen's playlist
				// with a zero start offset and no resume.
				if(currentAudioPlaylist==null || currentAudioPlaylist.size()==0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startOffset=0;
					audioService.setResumePlayback(false);
				} else if(currentPlaylist.isSamePlaylist(currentAudioPlaylist)) {
					currentPlaylist=currentAudioPlaylist;
					audioService.startOffset=0;
					audioService.setResumePlayback(false);
					PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
					if(adapter!=null) {
						adapter.setPlaylist(currentAudioPlaylist);
					}
				}
				// autoPlayTrack wins over autoPlayFirst, and both are cleared so auto-play fires
				// once. Launching with AutoPlayTrack=3 calls playTrack(3), after which
				// autoPlayTrack is -1 and a later refreshPlaylistView does nothing.
				if(autoPlayTrack>=0) {
					playTrack(autoPlayTrack);
					autoPlayTrack=-1;
					autoPlayFirst=false;
				} else if(autoPlayFirst) {
					playTrack(0);
					autoPlayFirst=false;
				}
			}
			// The indicators are redrawn from the stored modes, because the service's playlist may
			// carry different ones.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			audioBound=false;
		}
	};

	private ServiceConnection cacheConnection=new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Selects the "audio_cache.dat" store and preloads this screen's entries before the
			// sync task walks the playlist against them.
			cacheService=(AudioCacheService)((LocalBinder)binder).serviceRef.get();
			cacheBound=true;
			cacheService.switchTo("audio_cache.dat");
			cacheService.preload("Audio532270_cache.dat");
			// A new task per connection; activity must be set before execute because
			// doInBackground reads all its state through it.
			cacheSyncTask=new CacheSyncTask();
			cacheSyncTask.activity=Audio532270.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound=false;
			cacheApi=null;
		}
	};

	// Toggles the current time display while playback is paused
	private TimedRunnable blinker=new TimedRunnable(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView!=null) {
				// blinkOn starts false, so the first tick hides the time and the next one shows it
				// again.
				if(blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn=!blinkOn;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. It reschedules itself only when isPlaying()
	 * is true, so pausing or stopping ends the loop without an explicit cancel.
	 */
	private Runnable progressUpdater=new Runnable() {
		@Override
		public void run() {
			if(audioService!=null) {
				if(seekBar!=null) {
					int position=audioService.getPosition();
					// A position of -1 means the service has none yet, so the label falls back to
					// "0:00" instead of formatting -1.
					if(position!=-1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater,1000L);
					}
				}
			}
		}
	};

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position is
	 * played through playTrack.
	 */
	@Override
	public final void onItemClick(int position) {
    	if(position<0) {
    		return;
    	}
		playTrack(position);
		getEventAction();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Builds the share line for one item: the title plus whichever of album, artist and shoutcast
	 * info are non-empty, in that order, inside parentheses. For title "Song", album "", artist
	 * "A" and shoutcast "X" the text is "Song (A, X)".
	 */
	private String getNowPlayingText(AudioItem item) {
		String text="";
		if(item!=null) {
			String title=item.title;
			if(title!=null && title.length()>0) {
				String album=item.album;
				String artist=item.artist;
				String shoutcast=item.shoutcastInfo;
				boolean haveAlbum=album!=null && album.length()>0;
				boolean haveArtist=artist!=null && artist.length()>0;
				boolean haveShoutcast=shoutcast!=null && shoutcast.length()>0;
				if(haveAlbum || haveArtist || haveShoutcast) {
					title+=" (";
					if(haveAlbum) {
						title+=album;
						if(haveArtist) {
							title+=", "+artist;
						}
						if(haveShoutcast) {
							title+=", "+shoutcast;
						}
					} else if(haveArtist) {
						title+=artist;
						if(haveShoutcast) {
							title+=", "+shoutcast;
						}
					} else if(haveShoutcast) {
						title+=shoutcast;
					}
					title+=")";
				}
				// Only titled items get the URI appended, and only when shouldShareUrl allows it;
				// "Song (A)" with a URI u becomes "Song (A) u".
				if(item.shouldShareUrl()) {
					if(title.length()>0) {
						title+=" ";
					}
					title+=item.uri;
				}
				text=title;
			} else {
				// An item with no title falls back to its bare URI, without consulting
				// shouldShareUrl; with neither the result stays empty.
				String uri=item.uri;
				if(uri!=null && uri.length()>0) {
					text=item.uri;
				}
			}
		}
		// A non-empty result is wrapped in the listening_to format; an empty one stays empty, so
		// callers can fall back.
		return text.length()==0 ? "" : getString(R.string.listening_to,text);
	}

    /**
     * Records the requested tone and row, then makes sure external storage may be written. With
     * the permission it sets the tone at once; without it a request is made whose code equals the
     * type (1, 2 or 3), and onRequestPermissionsResult finishes the job using pendingIndex.
     */
    private void setAsType(int type,int position) {
        
        boolean allowed=true;
        
        pendingType=type;
        pendingIndex=position;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
            // When the platform wants a rationale, a confirm dialog explains first; OK requests
            // the permission with pendingType as the request code, while Cancel or dismissing
            // clears the pending pair.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message=getString(R.string.file_save_permission_request);
                showConfirmDialog(message,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio532270.this,new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingType);
                                break;
                            }
                            // default falls through to the negative case, so any button other than
                            // OK abandons the request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType=-1;
                                pendingIndex=-1;
                                break;
                            }
                        }
                    }
                },new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType=-1;
                        pendingIndex=-1;
                    }
                });
                allowed=false;
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                allowed=false;
            }
        }
        // Only reached with the permission already granted. Types 1, 2 and 3 map to the
        // RingtoneManager ringtone, notification and alarm types; any other value sets nothing,
        // but the pending pair is still cleared.
        if(allowed) {
            switch(type) {
                case 1: {
                    setRingtone(position,RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(position,RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(position,RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingType=-1;
            pendingIndex=-1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file if it is no older than
     * maxAgeMillis. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers an expansion instead.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev455392.app973210.Audio532270.PlaylistManager.action.LOAD", null,this,Audio532270_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.FILENAME","Audio532270_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillis);
        this.startService(intent);
    }

    /** Clears the pending track-info lookup, as showTrackInfo does first. */
    static void clearPendingTrackInfo(Audio532270 activity) {
        activity.trackInfoTask=null;
        activity.pendingTrackInfoItem=null;
    }

    /** Shows the track-info dialog from its top. */
    static void scrollTrackInfoToTop(Audio532270 activity) {
        activity.trackInfoScrollY=0;
    }

    /** Nothing to prepare: onPrepareDialog fills the dialog when it is shown. */
    static void prepareTrackInfoDialog(Audio532270 activity) {
    }

    /**
     * Clears the pending lookup at once, then posts the dialog work to the handler so it runs on
     * the activity's thread even when a task callback calls this. The posted step drops progress
     * dialog 3, fills the dialog fields and shows dialog 2, which onPrepareDialog fills from those
     * fields.
     */
    void showTrackInfo(AudioItem streamItem,StreamStatus metadata) {
		trackInfoTask=null;
		pendingTrackInfoItem=null;
		if(handler!=null) {
			final AudioItem item=streamItem;
			final StreamStatus info=metadata;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String title=null;
					String shoutcast="";
					// StreamStatus.empty() is compared by reference. That value, like null, means
					// there is no stream metadata, so only the item's own title is shown.
					if(info!=null && info!=StreamStatus.empty()) {
						String separator=System.getProperty("line.separator");
						// With stream metadata the title gains the current song after a blank
						// line; item title "Radio" and song "Tune" give "Radio", an empty line,
						// then "Tune". An empty song title keeps the item title alone.
						title=info.getSongTitle().length()>0 ? item.title+separator+separator+info.getSongTitle() : item.title;
						int status=info.status;
						// A non-zero status counts as online; the status line is followed by
						// current and unique listeners, peak, maximum and bitrate, one per line.
						String statusText=getString(status!=0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast=statusText+separator+getString(R.string.metadata_current_listeners,info.currentListeners,info.uniqueListeners)+separator+getString(R.string.metadata_peak_listeners,info.peakListeners)+separator+getString(R.string.metadata_max_listeners,info.maxListeners)+separator+getString(R.string.metadata_bitrate,info.bitrate);
					} else {
						title=item.title;
					}
					trackInfoTitle=title;
					trackInfoShoutcast=shoutcast;
					// Artist, album and year are always blanked here, so their sections are hidden
					// when the dialog is prepared.
					trackInfoArtist="";
					trackInfoAlbum="";
					trackInfoYear="";
					trackInfoDescription=item.description;
					trackInfoScrollY=0;
					showingTrackInfo=true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL sets the plain shuffle icon with the inactive tint, and SHUFFLE keeps the current
	 * drawable with the active tint. Any other value behaves like SEQUENTIAL and returns early
	 * after tinting.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator=(ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator!=null) {
            int color=0xffffffff;
            switch(shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color=inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color=activeColor;
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color=inactiveColor;
                    shuffleIndicator.setColorFilter(color,PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
			shuffleIndicator.setColorFilter(color,PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, which may be the
	 * same object, then redraws the indicator, stores the mode under PLAYLIST_MODE and shows the
	 * message if one is given.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode,String message) {
		if(currentPlaylist!=null) {
			currentPlaylist.shuffleMode=shuffleMode;
			if(shuffleMode==ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist audioPlaylist=audioService!=null ? audioService.getPlaylist() : null;
		if(audioPlaylist!=null) {
			audioPlaylist.shuffleMode=shuffleMode;
			// The service's playlist is reshuffled only when hasSameOrder reports an order
			// different from currentPlaylist, or when this screen has no playlist at all.
			if(shuffleMode==ShuffleMode.SHUFFLE && (currentPlaylist!=null ? !audioPlaylist.hasSameOrder(currentPlaylist) : true)) {
				audioPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs=getAppPreferences();
		if(prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if(editor!=null) {
				editor.putString("PLAYLIST_MODE",shuffleMode.name());
				// commit writes synchronously, so the getShuffleMode call made right after a click
				// already returns the new mode.
				editor.commit();
			}
		}
		if(message!=null && message.length()>0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
	 * active tint, and ALL_TRACKS the plain icon in the active tint. Any other value uses the
	 * inactive look and returns early.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator=(ImageView)this.findViewById(R.id.indicator_repeat);
		if(repeatIndicator!=null) {
            int color=0xffffffff;
            switch(repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color=inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color=activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color=activeColor;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color=inactiveColor;
                    repeatIndicator.setColorFilter(color,PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(color,PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Unlike shuffle, repeat goes through the service's setRepeatMode rather than a playlist
	 * field. The mode is then stored on this playlist, redrawn, persisted under REPEAT_MODE and
	 * announced when a message is given.
	 */
	private void setRepeatMode(RepeatMode repeatMode,String message) {
		if(audioService!=null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(currentPlaylist!=null) {
			currentPlaylist.repeatMode=repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs=getAppPreferences();
		if(prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if(editor!=null) {
				editor.putString("REPEAT_MODE",repeatMode.name());
				editor.commit();
			}
		}
		if(message!=null && message.length()>0) {
			showToast(message);
		}
	}

    /**
     * OK and Cancel share one click listener, which tells them apart by the button code. Back or a
     * touch outside the dialog reaches cancelListener instead.
     */
    private void showConfirmDialog(String message,DialogInterface.OnClickListener listener,DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok,listener)
                .setNegativeButton(android.R.string.cancel,listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog=builder.create();
        dialog.show();
    }

    private void updateControls(boolean isPlaying) {
		// Pause is shown only while the service plays and its playlist is this screen's; in every
		// other case Play is shown. Buttons are looked up lazily because onStop does not keep
		// them.
		boolean showPause=isPlaying && isPlayingCurrentPlaylist();
		if(playButton==null) {
			playButton=(ImageButton)findViewById(R.id.play);
		}
		if(playButton!=null) {
			if(showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton==null) {
			pauseButton=(ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton!=null) {
			if(showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean cacheFileExists(String fileName) {
		// False without a bound cache service or with a null or empty name; otherwise the service
		// resolves the name to a path and the file is checked on disk.
		return cacheService!=null && fileName!=null && fileName.length()>0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	private boolean isNewHtml(String uri) {
		// A null URI is never new. While lastBadHtml is null, any non-null URI counts as new.
		return uri!=null ? !uri.equals(lastBadHtml) : false;
	}

    /**
     * Used when the app may not change system settings. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult then retries setAsType with the
     * pending pair; Cancel or dismissing clears it.
     */
    private void requestWriteSettings(int type,int position) {

        pendingType=type;
        pendingIndex=position;
        String message=getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri=Uri.parse("package:com.mivorio.dev455392.app973210");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingType=-1;
                        pendingIndex=-1;
                        break;
                    }
                }
            }
        },new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType=-1;
                pendingIndex=-1;
            }
        });
    }

    /**
     * Hands the service the given playlist while keeping its place. When the service's playlist
     * does not match currentPlaylist yet is the same playlist, the track the service is on is
     * located in the new list and made current. A different playlist returns early and leaves the
     * service as it is.
     */
    private void syncServicePlaylist(Playlist playlist) {
		if(audioService!=null && playlist!=null) {
			Playlist audioPlaylist=audioService.getPlaylist();
			if(audioPlaylist!=null) {
				Playlist.sync();
				if(!audioPlaylist.matches(currentPlaylist)) {
					if(!audioPlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service's own index is trusted only if it still points at the service's
					// current item. Otherwise that item is searched by identity, then by URL; for
					// example it may be found at row 4 of the new list.
					int index=audioPlaylist.getCurrentIndex();
					if(index==-1 || !AudioItem.areSameTracks(audioPlaylist.getItem(index),audioService.getCurrentItem())) {
						AudioItem currentItem=audioService.getCurrentItem();
						if(currentItem!=null) {
							index=playlist.indexOf(currentItem);
							if(index==-1) {
								index=playlist.indexOfUrl(currentItem.uri);
							}
						} else {
							index=-1;
						}
					}
					// An index of -1, or one out of range, leaves the new playlist's current index
					// as it was.
					if(playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The player state is copied so savePlaybackState records what the service is
				// doing.
				playlist.playerState=audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startOffset=0;
		}
	}

    private void showToast(String message) {
        if(message!=null && message.length()>0) {
            if(toast==null) {
                toast=Toast.makeText(this,"",Toast.LENGTH_SHORT);
            }
            if(toast!=null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A titleColor of -1 takes the primary color of the toolbar theme, when one is set; any other
     * value is used as is. The inactive tint is derived from the theme's secondary color, then
     * play, pause, prev, next, title and both times get the active tint and the two indicators the
     * inactive one.
     */
    private void applyToolbarColor(int titleColor) {
        if(titleColor==-1) {
            int theme=ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(theme!=0) {
                titleColor=ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, theme));
                activeColor=titleColor;
            }
        } else {
            activeColor=titleColor;
        }
        inactiveColor=activeColor;
        int theme=ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(theme!=0) {
            inactiveColor=ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, theme),activeColor);
        }
        ImageView button;
        button=(ImageView)this.findViewById(R.id.play);
        if(button!=null) {
            button.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
        }
        button=(ImageView)this.findViewById(R.id.pause);
        if(button!=null) {
            button.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
        }
        TextView title;
        title=(TextView)this.findViewById(R.id.track_title);
        if(title!=null) {
            title.setTextColor(activeColor);
        }
        title=(TextView)this.findViewById(R.id.time_current);
        if(title!=null) {
            title.setTextColor(activeColor);
        }
        button=(ImageView)this.findViewById(R.id.prev);
        if(button!=null) {
            button.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
        }
        button=(ImageView)this.findViewById(R.id.next);
        if(button!=null) {
            button.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
        }
        button=(ImageView)this.findViewById(R.id.indicator_shuffle);
        if(button!=null) {
            button.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
        }
        button=(ImageView)this.findViewById(R.id.indicator_repeat);
        if(button!=null) {
            button.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
        }
        title=(TextView)this.findViewById(R.id.time_total);
        if(title!=null) {
            title.setTextColor(activeColor);
        }
    }

	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * a phone for ringtones. Each failure shows a long toast; passing all starts
	 * SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setRingtone(int position,int type) {
		String state=Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			if(currentPlaylist!=null) {
				// An out-of-range position, such as a pendingIndex of -1, yields no item and the
				// "could not get selected item" toast.
				AudioItem item=currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
				if(item!=null) {
					if(item.trackType.isLiveStream()) {
						String typeName=getRingtoneTypeName(type);
						String message=getString(R.string.unable_to_set_live_stream,typeName);
						Toast.makeText(this,message,Toast.LENGTH_LONG).show();
					} else {
						if(!hasTelephony() && type==RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
						} else {
							Intent intent=new Intent(this, SetRingtoneService.class);
							intent
									.putExtra("com.mivorio.dev455392.app973210.SetRingtoneService.AUDIO_ITEM",item)
									.putExtra("com.mivorio.dev455392.app973210.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder)
									.putExtra("com.mivorio.dev455392.app973210.SetRingtoneService.RINGTONE_TYPE",type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName=getRingtoneTypeName(type);
			String message=getString(R.string.unable_to_set_no_external_storage,typeName);
			Toast.makeText(this,message,Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if(totalTimeView==null) {
			totalTimeView=(TextView)this.findViewById(R.id.time_total);
		}
		if(totalTimeView!=null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Marks the row current, reads the item from the adapter so the index must be an adapter
	 * position, and starts the service's play action with that index. Nothing happens without a
	 * bound service; that is why auto-play waits in autoPlayTrack until one connects.
	 */
	private void playTrack(int index) {
		if(currentPlaylist!=null) {
			currentPlaylist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item=adapter!=null ? (AudioItem)adapter.getItem(index) : null;
		if(item!=null && audioService!=null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.startOffset=0;
			audioService.setResumePlayback(false);
			Intent intent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev455392.app973210.extra.TRACK_INDEX",index);
			startService(intent);
			// Cleared so the next setTrackTitle looks the title view up again.
			trackTitleView=null;
			// Without a binding the play intent itself is used to bind; with one, the controls are
			// refreshed at once.
			if(!audioBound) {
				bindRequested=true;
				bindService(intent,audioConnection,BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if(currentTimeView==null) {
			currentTimeView=(TextView)this.findViewById(R.id.time_current);
		}
		if(currentTimeView!=null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventAction() {
    	return "Audio".toLowerCase()+"_event";
	}

	/**
	 * Maps a RingtoneManager type to its display label; any other type throws
	 * IllegalArgumentException, so callers pass only the three tone types.
	 */
	private String getRingtoneTypeName(int type) {
		int id;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE: {
				id=R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				id=R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				id=R.string.alarm_sound;
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}
		return this.getString(id);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu,int position) {
		if(currentPlaylist!=null && currentPlaylist.isValidIndex(position)) {
			AudioItem item=currentPlaylist.getItem(position);
			if(item!=null) {
				menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(6,position,0,R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

            // The ringtone entry also needs a phone, matching the check in setRingtone.
            if(ringtoneEnabled && hasTelephony()) {
                menu.add(1,position,0,R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled) {
                menu.add(2,position,0,R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled) {
                menu.add(3,position,0,R.string.audio_context_menu_alarm_sound);
            }

			if(shareEnabled) {
				menu.add(4,position,0,R.string.audio_context_menu_share);
			}
			// The cache entries, for tracks that can be downloaded, and the playback entries.
			if(item!=null && item.isCacheable() && !item.trackType.isLiveStream()) {
				// Group ids 11, 12, 13 and 19 are download-and-play, download, cancel download and
				// delete; they are offered only for cacheable tracks that are not live streams.
				menu.add(11,position,0,R.string.audio_context_menu_download_and_play);
				menu.add(12,position,0,R.string.audio_context_menu_download);
				menu.add(13,position,0,R.string.audio_context_menu_cancel_download);
				menu.add(19,position,0,R.string.audio_context_menu_delete);
			}
			// Playback entries 14, 16, 17 and 18 are added for every valid row.
			menu.add(14,position,0,R.string.audio_context_menu_play);
			menu.add(16,position,0,R.string.audio_context_menu_pause);
			menu.add(17,position,0,R.string.audio_context_menu_stop);
			menu.add(18,position,0,R.string.audio_context_menu_restart);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
    	int position=item.getItemId();
    	if(position==-1) {
    		return super.onContextItemSelected(item);
    	}
    	int groupId=item.getGroupId();
    	// Track info only stores the item and shows progress dialog 3; onPrepareDialog then starts
    	// the lookup that fits the item.
    	if(groupId==6) {
			// track info
			if(currentPlaylist!=null) {
				AudioItem streamItem=currentPlaylist.getItem(position);
				if(streamItem!=null) {
					streamItem.trackType.isLiveStream();
					pendingTrackInfoItem=streamItem;
					showDialog(3);
				}
			}
			return true;
    	}
    	switch(groupId) {
			// Each tone entry first needs permission to write system settings; without it,
			// requestWriteSettings asks the user and onActivityResult comes back to setAsType.
			case 1: {
                if(ringtoneEnabled) {
                    if(canWriteSettings()) {
                        setAsType(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
				return true;
			}
			case 2: {
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        setAsType(2,position);
                    } else {
                        requestWriteSettings(2,position);
                    }
                }
				return true;
			}
			case 3: {
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        setAsType(3,position);
                    } else {
                        requestWriteSettings(3,position);
                    }
                }
				return true;
			}
			// Shares getNowPlayingText of the row, or a "listening to" line with the app name when
			// that text is empty; a missing item or playlist shows an error toast and nothing is
			// shared.
			case 4: {
                Intent shareIntent=null;
                if(shareEnabled) {
                    if(currentPlaylist!=null) {
                        AudioItem shareTrack=currentPlaylist.getItem(position);
                        if(shareTrack!=null) {
                            String text=getNowPlayingText(shareTrack);
                            if(text.length()==0) {
                                String appName=AppInfo.getName(this, defaultNameId);
                                text=getString(R.string.listening_to,appName);
                            }
                            shareIntent=new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT,text);
                        } else {
                            Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent!=null) {
                        startActivity(shareIntent);
                    }
                }
				return true;
			}
			case 11: {
				// download and play once cached
				if(currentPlaylist!=null) {
					AudioItem cacheTrack=currentPlaylist.getItem(position);
					if(cacheTrack!=null && cacheTrack.isCacheable() && !cacheTrack.trackType.isLiveStream()) {
						// Two separate IdGenerator request codes keep the play PendingIntent and
						// the playlist-load PendingIntent distinct, so creating one does not
						// replace the other.
						int reqCode=IdGenerator.next();
						Playlist playlist=currentPlaylist;
						String title=cacheTrack.title;
						// The play intent carries everything the service needs to start this row
						// after the download: index, player type 0, playlist id, the manager's
						// action prefix, the title, and a PendingIntent that reloads the saved
						// playlist file.
						final Intent streamIntent = new Intent("com.mivorio.dev455392.app973210.audio.action.PLAY",null,this,AudioService.class);
						streamIntent.putExtra("com.mivorio.dev455392.app973210.extra.TRACK_INDEX",position);
						streamIntent.putExtra("com.mivorio.dev455392.app973210.extra.PLAYER_TYPE",0);
						if(playlist!=null) {
							streamIntent.putExtra("com.mivorio.dev455392.app973210.extra.PLAYLIST_ID",playlist.id);
						}
						streamIntent.putExtra("com.mivorio.dev455392.app973210.extra.PLAYLIST_MANAGER_PREFIX",Audio532270_PlaylistManager.getActionPrefix());
						if(title!=null && !title.isEmpty()) {
							streamIntent.putExtra("com.mivorio.dev455392.app973210.extra.TITLE",title);
						}
						final Intent loadIntent=Audio532270_PlaylistManager.createLoadIntent(this,"Audio532270_playlist.json");
						streamIntent.putExtra("com.mivorio.dev455392.app973210.extra.PLAYLIST_LOAD_INTENT",
											  PendingIntent.getService(this,IdGenerator.next(),loadIntent,0));
						PendingIntent pendingIntent=PendingIntent.getService(this,reqCode,streamIntent,0);
						if(pendingIntent==null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service takes the download directly; otherwise a DOWNLOAD
						// intent with the auto-play extras starts it.
						if(cacheService!=null) {
							cacheService.download(cacheTrack.uri,false,true,pendingIntent);
						} else {
							final Intent intent = new Intent("com.mivorio.dev455392.app973210.AudioCache.action.DOWNLOAD", null,this.getApplicationContext(),AudioCacheService.class);
							intent.putExtra("com.mivorio.dev455392.app973210.extra.FROM_URI", cacheTrack.uri);
							intent.putExtra("com.mivorio.dev455392.app973210.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev455392.app973210.extra.AUTOPLAY_INTENT", pendingIntent);
							this.startService(intent);
						}
						getEventAction();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}
			case 12: {
				// download into cache
				if(currentPlaylist!=null) {
					AudioItem cacheTrack=currentPlaylist.getItem(position);
					if(cacheTrack!=null && cacheTrack.isCacheable() && !cacheTrack.trackType.isLiveStream()) {
						// A bound service downloads directly and the method returns; otherwise a
						// DOWNLOAD intent with AUTOPLAY false is sent.
						if(cacheService!=null) {
							cacheService.downloadItem(cacheTrack.uri);
							return true;
						}
						final Intent intent = new Intent("com.mivorio.dev455392.app973210.AudioCache.action.DOWNLOAD", null,this.getApplicationContext(),AudioCacheService.class);
						intent.putExtra("com.mivorio.dev455392.app973210.extra.FROM_URI", cacheTrack.uri);
						intent.putExtra("com.mivorio.dev455392.app973210.extra.AUTOPLAY", false);
						this.startService(intent);
					}
				}
				return true;
			}
			case 13: {
				// cancel download
				if(currentPlaylist!=null && cacheService!=null) {
					AudioItem uncacheTrack=currentPlaylist.getItem(position);
					if(uncacheTrack!=null) {
						cacheService.cancelDownload(uncacheTrack.uri);
					}
				}
				return true;
			}
			// Groups 14 and 15 both play the row.
			case 14:
			case 15: {
				playTrack(position);
				getEventAction();
				getActivityTitleForAnalytics();
				return true;
			}
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing; on any other row they do nothing.
			case 16: {
				if(audioService!=null && currentPlaylist!=null) {
					boolean isPlayingCurrentPlaylist=currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					boolean isPlayingCurrentTrack=isPlayingCurrentPlaylist && currentPlaylist.isCurrentIndex(position);
					if(isPlayingCurrentTrack) {
						audioService.startOffset=0;
						audioService.setResumePlayback(false);
						Intent intent=new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			}
			case 17: {
				if(audioService!=null && currentPlaylist!=null) {
					boolean isPlayingCurrentPlaylist=currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					boolean isPlayingCurrentTrack=isPlayingCurrentPlaylist && currentPlaylist.isCurrentIndex(position);
					if(isPlayingCurrentTrack) {
						audioService.startOffset=0;
						audioService.setResumePlayback(false);
						Intent intent=new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			}
			// Restart seeks the playing track to 0 and resets the saved progress stored under
			// keyAt(position). A row that is not playing only has its saved progress reset, and
			// only with a bound cache service.
			case 18: {
				boolean updateView=false;
				if(audioService!=null && currentPlaylist!=null) {
					boolean isPlayingCurrentPlaylist=currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					boolean isPlayingCurrentTrack=isPlayingCurrentPlaylist && currentPlaylist.isCurrentIndex(position);
					if(isPlayingCurrentTrack) {
						audioService.startOffset=0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if(cacheService!=null) {
							cacheService.setItemProgress(currentPlaylist.keyAt(position), 0);
						}
						updateView=true;
					} else if(cacheService!=null) {
						cacheService.setItemProgress(currentPlaylist.keyAt(position), 0);
						updateView=true;
					}
					// The list is redrawn only when something was reset, so the row's progress
					// display updates.
					if(updateView) {
						RecyclerView.Adapter adapter=recyclerView.getAdapter();
						if(adapter!=null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			case 19: {
				// delete from cache
				if(currentPlaylist!=null) {
					AudioItem deleteTrack=currentPlaylist.getItem(position);
					if(deleteTrack!=null) {
						// A bound service deletes directly; otherwise a DELETE intent is sent to
						// the cache service.
						if(cacheService!=null) {
							cacheService.deleteItem(deleteTrack.uri);
							return true;
						}
						final Intent intent = new Intent("com.mivorio.dev455392.app973210.AudioCache.action.DELETE", null,this.getApplicationContext(),AudioCacheService.class);
						intent.putExtra("com.mivorio.dev455392.app973210.extra.FROM_URI", deleteTrack.uri);
						this.startService(intent);
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
    	}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
		switch(requestCode) {
			case 1: {
			    if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
			        setRingtone(pendingIndex,RingtoneManager.TYPE_RINGTONE);
                }
				break;
			}
			case 2: {
				if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex,RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
        pendingType=-1;
        pendingIndex=-1;
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        if(requestCode==50) {
            if(canWriteSettings()) {
                if(pendingType!=-1 && pendingIndex!=-1) {
                    setAsType(pendingType,pendingIndex);
                }
            } else {
                pendingType=-1;
                pendingIndex=-1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		Resources res=this.getResources();
        // Class names of the possible parent screens come from a string-array resource.
        return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio532270_activity_title);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onClick(View view) {
		if(view==null) {
			return;
		}
		int id=view.getId();
		if(id==R.id.play) {
			if(audioService!=null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.startOffset=0;
				Intent intent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev455392.app973210.extra.TRACK_INDEX", currentPlaylist!=null ? currentPlaylist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev455392.app973210.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventAction();
				getActivityTitleForAnalytics();
			}
		} else if(id==R.id.pause) {
			if(audioService!=null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if(id==R.id.stop) {
			if(audioService!=null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if(id==R.id.prev) {
			// When the service plays this playlist, it moves to the previous track itself.
			// Otherwise only this playlist's current index moves and the list is redrawn; without
			// a playlist a toast is shown.
			if(isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if(currentPlaylist!=null) {
				currentPlaylist.previous();
				RecyclerView.Adapter adapter=recyclerView.getAdapter();
				if(adapter!=null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if(id==R.id.next) {
			// Next follows the same rule as previous, moving a playlist that is not playing with
			// AdvanceReason.MANUAL.
			if(isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if(currentPlaylist!=null) {
				currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter=recyclerView.getAdapter();
				if(adapter!=null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if(id==R.id.indicator_shuffle) {
			// SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
			if(getShuffleMode()==ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
			}
		} else if(id==R.id.indicator_repeat) {
			RepeatMode repeatMode=getRepeatMode();
			// Each click cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			switch(repeatMode) {
				case OFF: {
					setRepeatMode(RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF,getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Walks every item of the current playlist off the UI thread and brings the cache service's
	 * records in line with the files on disk and, when a player is bound, with what it is playing.
	 * The result says whether any record changed, and onPostExecute then redraws the list once.
	 * The raw AsyncTask types mean the result travels as an Object and is cast back to Boolean.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by the cache connection before execute; all state is reached through this reference.
		 */
		Audio532270 activity;
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist playlist=activity.currentPlaylist;
			boolean updated=false;
			if(playlist!=null && activity.cacheService!=null) {
				// With caching disallowed hasFile is always false, so every cached flag is cleared
				// and every DOWNLOADED record drops to NONE.
				boolean allowCache=NetworkUtil.isCacheAllowed();
				boolean autoCache=NetworkUtil.isDownloadAllowed();
				if(activity.audioService!=null) {
					boolean isPlayingCurrentPlaylist=activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, the current item is a placeholder rather
					// than null, so isSameTrack below is never called with null.
					AudioItem currentItem=isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count=activity.currentPlaylist.size();
					for(int i=0;i<count && !isCancelled();i++) {
						AudioItem item=activity.currentPlaylist.getItem(i);
						if(item!=null) {
							String uri=item.uri;
							boolean isCurrentItem=item.isSameTrack(currentItem);
							if(activity.cacheService.isTracked(uri)) {
								CacheItem entry=activity.cacheService.getItem(uri);
								// A record flagged as cached whose file is gone loses the flag. A
								// record marked DOWNLOADED but not flagged gains the flag if its
								// file exists, and otherwise falls back to NONE.
								if(entry.cached) {
									boolean hasFile=allowCache && activity.cacheFileExists(entry.fileName);
									if(!hasFile) {
										activity.cacheService.setItemFlag(uri,false);
										updated=true;
									}
								} else if(entry.state==CacheState.DOWNLOADED) {
									boolean hasFile=allowCache && activity.cacheFileExists(entry.fileName);
									if(hasFile) {
										activity.cacheService.setItemFlag(uri,true);
									} else {
										activity.cacheService.setItemStatus(uri,CacheState.NONE);
									}
									updated=true;
								}
								// The state is read from the entry fetched above, so changes this
								// pass made to it are not seen here.
								CacheState status=entry.state;
								// With automatic download allowed, QUEUED records are downloaded
								// now when the item is cacheable and not a live stream.
								if(autoCache && status==CacheState.QUEUED) {
									if(item.isCacheable() && !item.trackType.isLiveStream()) {
										activity.cacheService.downloadItem(item.uri);
									}
								} else if((status==CacheState.PLAYING || status==CacheState.STREAMING)
										&& (!isPlayingCurrentPlaylist || !isCurrentItem)) {
									activity.cacheService.setItemStatus(uri,CacheState.STOPPED);
									updated=true;
								}
							}
							// The current item of a playlist being played takes its state from the
							// service: STREAMING or PLAYING while it plays, PAUSED when paused.
							// Other states leave the record as it is.
							if(isPlayingCurrentPlaylist && isCurrentItem) {
								CacheState status=CacheState.NONE;
								boolean setStatus=true;
								if(activity.audioService.isPlaying()) {
									status=activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
								} else if(activity.audioService.isPaused()) {
									status=CacheState.PAUSED;
								} else {
									setStatus=false;
								}
								if(setStatus) {
									activity.cacheService.setItemStatus(uri,status);
									updated=true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the file checks run; playback states are left
					// untouched.
					int count=activity.currentPlaylist.size();
					for(int i=0;i<count && !isCancelled();i++) {
						AudioItem item=activity.currentPlaylist.getItem(i);
						if(item!=null) {
							String uri=item.uri;
							if(activity.cacheService.isTracked(uri)) {
								CacheItem entry=activity.cacheService.getItem(uri);
								if(entry.cached) {
									boolean hasFile=allowCache && activity.cacheFileExists(entry.fileName);
									if(!hasFile) {
										activity.cacheService.setItemFlag(uri,false);
										updated=true;
									}
								} else if(entry.state==CacheState.DOWNLOADED) {
									boolean hasFile=allowCache && activity.cacheFileExists(entry.fileName);
									if(hasFile) {
										activity.cacheService.setItemFlag(uri,true);
									} else {
										activity.cacheService.setItemStatus(uri,CacheState.NONE);
									}
									updated=true;
								}
							}
						}
					}
				}
			}
			return updated;
		}

		@Override
		protected final void onPostExecute(Object arg) {
			Boolean updated=(Boolean)arg;
			// The list is redrawn only when the pass finished, changed something, and the view
			// still exists.
			if(!isCancelled() && updated && activity.recyclerView!=null) {
				RecyclerView.Adapter adapter=activity.recyclerView.getAdapter();
				if(adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Acts only while the service plays this screen's playlist; otherwise every broadcast is
	 * marked handled at once and ignored. The handled flag then makes sure only the first matching
	 * action runs.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			boolean handled=false;
			if(!isPlayingCurrentPlaylist()) {
				handled=true;
			}
			if(!handled) {
				if("com.mivorio.dev455392.app973210.broadcast.STATE_CHANGED".equals(action)) {
					String stateString=intent.getStringExtra("com.mivorio.dev455392.app973210.extra.STATE");
					intent.getIntExtra("com.mivorio.dev455392.app973210.extra.PLAYER_TYPE",0);
					// The STATE extra must be a PlayerState name; valueOf throws on null or on any
					// other text.
					PlayerState state=PlayerState.valueOf(stateString);
					switch(state) {
						// Preparing shows the service's title and the pause button, stops the
						// blink and rewinds the bar and time to zero.
						case Preparing: {
							if(audioService!=null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updateControls(true);
							stopBlinking();
							if(seekBar!=null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}
						// Stopped resets the bar and time, shows Play, and blanks the title unless
						// it already shows the no_track text.
						case Stopped: {
							if(seekBar==null) {
								seekBar=(SeekBar)Audio532270.this.findViewById(R.id.seekbar);
							}
							if(seekBar!=null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updateControls(false);
							stopBlinking();
							if(statusText!=null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
						// Playing refreshes the whole control bar, which also restarts the
						// once-a-second progress poll.
						case Playing: {
							updatePlaybackUi();
							updateControls(true);
							stopBlinking();
							break;
						}
						case Paused: {
							updateControls(false);
							if(blinker!=null) {
								blinker.start();
							}
							break;
						}
						default:
							break;
					}
					// The list is redrawn after every state change so the rows show the new state.
					RecyclerView.Adapter adapter=recyclerView.getAdapter();
					if(adapter!=null) {
						adapter.notifyDataSetChanged();
					}
					handled=true;
				}
			}
			if(!handled) {
				if("com.mivorio.dev455392.app973210.broadcast.POSITION_CHANGED".equals(action)) {
					if(seekBar!=null) {
						int position=intent.getIntExtra("com.mivorio.dev455392.app973210.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					handled=true;
				}
			}
			if(!handled) {
				// Empty text becomes the no_track string. When the service is stopped and the
				// title does not already read no_track, the text is blanked instead, matching the
				// Stopped case above.
				if("com.mivorio.dev455392.app973210.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text=intent.getStringExtra("com.mivorio.dev455392.app973210.extra.NOW_PLAYING_TEXT");
					if(text==null || text.length()==0) {
						text=getString(R.string.no_track);
					} else {
						if(audioService!=null) {
							PlayerState playerState=audioService.getState();
							if(playerState==PlayerState.Stopped) {
								if(statusText!=null && !statusText.equals(getString(R.string.no_track))) {
									text="";
								}
							}
						}
					}
					setTrackTitle(text);
					handled=true;
				}
			}
			if(!handled) {
				// TRACK_CHANGED is consumed with no change to the screen.
				if("com.mivorio.dev455392.app973210.broadcast.TRACK_CHANGED".equals(action)) {
					handled=true;
				}
			}
			if(!handled) {
				if("com.mivorio.dev455392.app973210.broadcast.ERROR".equals(action)) {
					// An error message replaces the title line; a missing message leaves it as it
					// was.
					String message=intent.getStringExtra("com.mivorio.dev455392.app973210.extra.ERROR_MESSAGE");
					if(message!=null) {
						setTrackTitle(message);
					}
					handled=true;
				}
			}
		}
	};
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	/**
	 * Receives the tone service's result broadcasts; neither branch changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if("com.mivorio.dev455392.app973210.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.mivorio.dev455392.app973210.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	};

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist, apply the stored modes, sync the
	 * service and redraw. LOADED also saves the playlist, while EXPANDED ends the refresh
	 * animation. NOT_LOADED starts an expansion, and of the errors only ERROR_EXPANDING ends the
	 * refresh.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if("com.mivorio.dev455392.app973210.Audio532270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before currentPlaylist is replaced: true when the bound service has no
				// playlist or plays the old one, and always false when no service is bound.
				boolean objectsMatch=audioService!=null ? audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(currentPlaylist) : false;
				RepeatMode repeatMode=getRepeatMode();
				ShuffleMode shuffleMode=getShuffleMode();
				Playlist playlist=Audio532270_PlaylistManager.getCurrentPlaylist();
				if(playlist!=null) {
					currentPlaylist=playlist;
					currentPlaylist.repeatMode=repeatMode;
					currentPlaylist.shuffleMode=shuffleMode;
					syncServicePlaylist(currentPlaylist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if(objectsMatch) {
						// audioService is non-null here, because objectsMatch is false without it.
						audioService.setPlaylist(currentPlaylist);
						audioService.startOffset=0;
					}
					updatePlaybackUi();
					if(audioService!=null && isPlayingCurrentPlaylist()) {
						PlayerState state=audioService.getState();
						if(state==PlayerState.Paused) {
							if(blinker!=null) {
								blinker.start();
							}
						}
					}
				}
			} else if("com.mivorio.dev455392.app973210.Audio532270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startPlaylistExpand();
			} else if("com.mivorio.dev455392.app973210.Audio532270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same rule as for LOADED, evaluated before the expanded playlist takes over.
				boolean objectsMatch=audioService!=null ? audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(currentPlaylist) : false;
				RepeatMode repeatMode=getRepeatMode();
				ShuffleMode shuffleMode=getShuffleMode();
				Playlist playlist=Audio532270_PlaylistManager.getCurrentPlaylist();
				if(playlist!=null) {
					currentPlaylist=playlist;
					currentPlaylist.repeatMode=repeatMode;
					currentPlaylist.shuffleMode=shuffleMode;
					syncServicePlaylist(currentPlaylist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(objectsMatch) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startOffset=0;
					}
				}
				endRefresh();
			} else if("com.mivorio.dev455392.app973210.Audio532270.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.mivorio.dev455392.app973210.Audio532270.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName=intent.getStringExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.STATUS");
				if(statusName!=null) {
					// The STATUS extra must be a PlaylistStatus name, or valueOf throws.
					PlaylistStatus status=PlaylistStatus.valueOf(statusName);
					switch(status) {
						case ERROR_SAVING: {
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							endRefresh();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	};
	
	/**
	 * Receives the result of a live-stream status lookup. getTarget returns null once the activity
	 * is gone, and then nothing happens.
	 */
	final class ItemPickListener extends OnTrackInfoReady {
	  	AudioItem pickedItem;
	  	
	  	ItemPickListener(Audio532270 target,AudioItem streamItem) {
	  		super(target);
	  		pickedItem=streamItem;
	  	}
	  	
	  	public void onTrackInfoReady(StreamStatus metadata) {
	  		Audio532270 target=getTarget();
	  		if(target!=null) {
	  			target.showTrackInfo(pickedItem, metadata);
	  		}
	  	}
	  	
	    /**
	     * Remembers the failed value in lastBadHtml and drops the progress dialog and the pending
	     * lookup without opening the dialog. A later request for a stream whose URI equals that
	     * value skips the network and shows only the item's own fields.
	     */
	    public void onError(String html) {
	  		Audio532270 target=getTarget();
	  		if(target!=null) {
	  	  		target.lastBadHtml=html;
		  		target.removeDialog(3);
		  		target.trackInfoTask=null;
		  		target.pendingTrackInfoItem=null;
	  		}
	  	}
	  	
	}
	
	/**
	 * Handles asset and remote tag reads. The info dialog always opens: with the tags read, or
	 * through showTrackInfo on an error.
	 */
	final class TrackInfoListener extends OnTrackInfoReady {
	  	
		AudioItem pickedItem;
		
	  	TrackInfoListener(Audio532270 target,AudioItem streamItem) {
	  		super(target);
	  		pickedItem=streamItem;
	  	}
	  	
	  	/**
	  	 * Hands the tags and the item to Audio532270TrackInfoCallback, which fills the dialog.
	  	 */
	  	public void onTrackInfoReady(TrackInfo metadata) {
	  		Audio532270 target=getTarget();
	  		if(target!=null) {
	  			new Audio532270TrackInfoCallback(target,pickedItem).onResult(metadata);
	  		}
    	}
	  	
	    /**
	     * Unlike the live-stream listener, an error here still opens the dialog through
	     * showTrackInfo, with no metadata.
	     */
	    public void onError(String html) {
	  		Audio532270 target=getTarget();
	  		if(target!=null) {
	  			target.lastBadHtml=html;
		  		target.removeDialog(3);
		  		target.trackInfoTask=null;
		  		target.pendingTrackInfoItem=null;
			    target.showTrackInfo(pickedItem,null);
	  		}
	  	}
	    
	}
	
	/**
	 * Posted when an asset cannot be opened. Holding the activity through a WeakReference means a
	 * queued runnable does not keep a finished screen alive.
	 */
	final private class TrackInfoFailureRunnable implements Runnable {

	    final WeakReference<Audio532270> target;
	    final AudioItem pickedItem;

	    TrackInfoFailureRunnable(Audio532270 activity,AudioItem item) {
	        target=new WeakReference<Audio532270>(activity);
	        pickedItem=item;
	    }

	    @Override
	    public void run() {
	    	Audio532270 theTarget=target.get();
	    	if(theTarget!=null) {
				// Drops the progress dialog and opens the info dialog with only the item's own
				// fields.
				theTarget.removeDialog(3);
			    theTarget.showTrackInfo(pickedItem,null);
	    	}
	    }
	}

	/**
	 * Posted when progress dialog 3 is prepared with no pending item; it blanks every dialog field
	 * and forgets any task so stale content is not shown later.
	 */
	final private class ClearTrackInfoRunnable implements Runnable {

	    final WeakReference<Audio532270> target;

	    ClearTrackInfoRunnable(Audio532270 activity) {
	        target=new WeakReference<Audio532270>(activity);
	    }

	    @Override
	    public void run() {
	    	Audio532270 theTarget=target.get();
	    	if(theTarget!=null) {
		    	theTarget.trackInfoTitle="";
		    	theTarget.trackInfoArtist="";
		    	theTarget.trackInfoAlbum="";
		    	theTarget.trackInfoYear="";
		    	theTarget.trackInfoShoutcast="";
		    	theTarget.trackInfoDescription=null;
		    	theTarget.trackInfoScrollY=0;
				theTarget.trackInfoTask=null;
	    	}
	    }
	};
	
	
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor,int bodyTextColor) {
        if(swatchColor!=-1) {
            this.toolbarColor=swatchColor;
            LinearLayout toolbar=(LinearLayout)this.findViewById(R.id.music_controls);
            if(toolbar!=null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(bodyTextColor);
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case 2: {
				trackInfoView=LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								showingTrackInfo=false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo=false;
							}
						})
						.create();
			}
			case 3: {
				ProgressDialog progressDialog=new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the running lookup, forgets the
						// item, and removes the dialog so it is built fresh next time.
						if(trackInfoTask!=null) {
							trackInfoTask.cancel(true);
							trackInfoTask=null;
							pendingTrackInfoItem=null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
		if(needRefreshAction) {
			refreshItem=menu.findItem(R.id.refresh);
			if(refreshAnimating) {
				beginRefresh();
			}
		} else {
			refreshItem=null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// Any running lookup is cancelled so its callback finds no pending work; unbinding has
		// already happened in onStop.
		if(trackInfoTask!=null) {
			trackInfoTask.cancel(true);
			trackInfoTask=null;
		}
		pendingTrackInfoItem=null;
		audioService=null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
			case R.id.stop: {
				if(audioService!=null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled=true;
				break;
			}
			case R.id.goto_current_track: {
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.share: {
				String text="";
				// With a track loaded in the service, the share text is its now-playing title,
				// unless that is the no_track string, plus the URL when shouldShareUrl allows it.
				// Otherwise the current row of this playlist supplies the text, and an empty
				// result falls back to the app name.
				if(audioService!=null && audioService.hasTrack()) {
					String title=audioService.getNowPlayingText();
					if(title!=null && title.length()>0 && !title.equals(getString(R.string.no_track))) {
						text=getString(R.string.listening_to,title);
					}
                    AudioItem track=audioService.getCurrentItem();
                    if(track!=null && track.shouldShareUrl()) {
						if(text.length()>0) {
							text+=" ";
						}
						text+=track.uri;
					}
				} else if(currentPlaylist!=null && currentPlaylist.getCurrentIndex()!=-1) {
					AudioItem track=currentPlaylist.getCurrentItem();
					text=getNowPlayingText(track);
				}
				if(text.length()==0) {
					String appName=AppInfo.getName(this, defaultNameId);
					text=getString(R.string.listening_to,appName);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.refresh: {
		        // The list position and state are saved before the expansion rebuilds the
		        // playlist.
		        savePlaybackState();
				startPlaylistExpand();
                getEventAction();
                getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL,null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE,null);
				break;
			}
			case R.id.repeat_mode_off: {
				// Repeat entries only count as handled when a playlist exists; without one they
				// fall through to the superclass.
				if(currentPlaylist!=null) {
					setRepeatMode(RepeatMode.OFF,null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if(currentPlaylist!=null) {
					setRepeatMode(RepeatMode.ONE_TRACK,null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if(currentPlaylist!=null) {
					setRepeatMode(RepeatMode.ALL_TRACKS,null);
					handled = true;
				}
				break;
			}
    	}
    	if(!handled) {
    		return super.onOptionsItemSelected(item);
    	}
        return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and current track are saved on every pause; refreshPlaylistView
		// scrolls back to that position.
		savePlaybackState();
		configChanging=false;
	}

	@Override
	protected void onPrepareDialog(int id,Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id==2) {
			// Each section, made of heading, divider line and text, is shown only when its text is
			// non-empty and hidden with GONE otherwise. An empty title falls back to the
			// track_has_no_title string.
			if(showingTrackInfo && trackInfoView!=null) {
				TextView title=((TextView)trackInfoView.findViewById(R.id.title_text));
				if(title!=null) {
					title.setText(trackInfoTitle!=null && trackInfoTitle.length()>0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading=trackInfoView.findViewById(R.id.artist_heading);
				View artistLine=trackInfoView.findViewById(R.id.artist_line);
				TextView artistText=((TextView)trackInfoView.findViewById(R.id.artist_text));
				if(trackInfoArtist!=null && trackInfoArtist.length()>0) {
					if(artistHeading!=null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine!=null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText!=null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading!=null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine!=null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText!=null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading=trackInfoView.findViewById(R.id.album_heading);
				View albumLine=trackInfoView.findViewById(R.id.album_line);
				TextView albumText=((TextView)trackInfoView.findViewById(R.id.album_text));
				if(trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
					if(albumHeading!=null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine!=null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText!=null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading!=null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine!=null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumText!=null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading=trackInfoView.findViewById(R.id.year_heading);
				View yearLine=trackInfoView.findViewById(R.id.year_line);
				TextView yearText=((TextView)trackInfoView.findViewById(R.id.year_text));
				if(trackInfoYear!=null && trackInfoYear.length()>0) {
					if(yearHeading!=null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine!=null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText!=null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading!=null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine!=null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearText!=null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading=trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine=trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText=((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
				if(trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
					if(shoutcastHeading!=null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine!=null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText!=null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading!=null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine!=null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText!=null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading=trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine=trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText=((TextView)trackInfoView.findViewById(R.id.description_text));
				if(trackInfoDescription!=null && trackInfoDescription.length()>0) {
					if(descriptionHeading!=null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine!=null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText!=null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView=(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView!=null) {
		            		// The scroll is posted so it runs after the dialog has laid out the
		            		// new text; trackInfoScrollY comes from saved state or is 0.
		            		scrollView.post(new Runnable() {
		            			@Override
		            			public void run() {
		            				scrollView.scrollTo(0,trackInfoScrollY);
		            			}
		            		});
						}
					}
				} else {
					if(descriptionHeading!=null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine!=null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText!=null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if(id==3) {
			AudioItem workingItem=pendingTrackInfoItem;
			if(workingItem!=null) {
				// A live stream's status is fetched by a ShoutcastTask unless the same URI failed last time.
				// In that case the dialog opens at once with only the item's own fields.
				if(workingItem.trackType.isLiveStream()) {
					// When the stream's URI equals the last failed value, the dialog opens at once
					// with the empty status, which shows only the item title and description.
					if(isNewHtml(workingItem.uri)) {
						pendingTrackInfoItem=workingItem;
						ItemPickListener listener=new ItemPickListener(this,workingItem);
						ShoutcastTask task=new ShoutcastTask(listener);
						trackInfoTask=task;
						task.execute(new String[] { workingItem.uri });
					} else {
						showTrackInfo(workingItem,StreamStatus.empty());
					}
				} else {
					// Non-stream items read tags from a packaged asset or from the remote URI;
					// either way TrackInfoListener opens the dialog, even after an error.
					pendingTrackInfoItem=workingItem;
					TrackInfoListener listener=new TrackInfoListener(this,workingItem);
					if(workingItem.isAsset()) {
						AssetTrackTask task=new AssetTrackTask(listener);
						trackInfoTask=task;
						try {
							String path=workingItem.uri;
							String folder=currentPlaylist==null ? null : currentPlaylist.folder;
							// Assets sit under the playlist's folder when it has one; folder "f"
							// and URI "a.mp3" open "f/a.mp3".
							if(folder!=null && !"".equals(folder)) {
								path=folder+"/"+path;
							}
							task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						} catch(IOException e) {
							e.printStackTrace();
							// The lookup is abandoned and the failure runnable opens the dialog
							// with only the item's own fields.
							trackInfoTask=null;
							pendingTrackInfoItem=null;
							if(handler!=null) {
								handler.post(new TrackInfoFailureRunnable(this,workingItem));
							}
						}
					} else {
						RemoteTrackTask task=new RemoteTrackTask(listener);
						trackInfoTask=task;
						task.execute(new String[] { workingItem.uri });
					}
				}
			} else {
				if(handler!=null) {
					handler.post(new ClearTrackInfoRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem=menu.findItem(R.id.shuffle_mode);
		if(shuffleModeItem!=null) {
			SubMenu shuffleModeMenu=shuffleModeItem.getSubMenu();
			if(shuffleModeMenu!=null) {
				ShuffleMode shuffleMode=getShuffleMode();
				int id=shuffleMode==ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem=shuffleModeMenu.findItem(id);
				if(modeItem!=null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem=menu.findItem(R.id.repeat_mode);
		if(repeatModeItem!=null) {
			SubMenu repeatModeMenu=repeatModeItem.getSubMenu();
			if(repeatModeMenu!=null) {
				RepeatMode repeatMode=getRepeatMode();
				int id=R.id.repeat_mode_off;
				switch(repeatMode) {
					case ONE_TRACK: {
						id=R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						id=R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				MenuItem modeItem=repeatModeMenu.findItem(id);
				if(modeItem!=null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed after a restart. A manager status of EXPANDED
		// expands again, SAVED reloads the file with a maximum age of 86400000 ms, which is 24
		// hours, and any other status does nothing.
		if(playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status=Audio532270_PlaylistManager.getStatus(this);
			if(status==PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if(status==PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept for a configuration change; onPause clears the
		// flag.
		configChanging=true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if(pendingTrackInfoItem!=null) {
        	outState.putParcelable("GettingTrackInfo",pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html",lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
        if(showingTrackInfo) {
        	if(trackInfoView!=null) {
        		View scrollView=trackInfoView.findViewById(R.id.scrollview);
        		if(scrollView!=null) {
        			int y=scrollView.getScrollY();
        			trackInfoScrollY=y;
        			outState.putInt("TrackInfoScrollY",y);
        		}
        	}
        }
        outState.putString("TrackInfoTitle",trackInfoTitle);
        outState.putString("TrackInfoAlbum",trackInfoAlbum);
        outState.putString("TrackInfoArtist",trackInfoArtist);
        outState.putString("TrackInfoYear",trackInfoYear);
        outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        outState.putString("TrackInfoDescription",trackInfoDescription);
		// The refresh flags and the title line are saved so onCreate can restore the menu state
		// and the title without waiting for the service.
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

		localBroadcast=LocalBroadcastManager.getInstance(this);
    	
        this.setToolbarTitle(R.string.Audio532270_activity_title);

    	// The stub is replaced by the control-bar layout; with the inflated id set to NO_ID, the
    	// inflated root keeps the id from its own layout.
    	ViewStub controlStub=(ViewStub)this.findViewById(R.id.music_controls);
    	if(controlStub!=null) {
    		controlStub.setLayoutResource(R.layout.music_controls);
    		controlStub.setInflatedId(View.NO_ID);
    		View stubView=controlStub.inflate();
        	if(stubView==null) {
        		controlStub.setVisibility(View.GONE);
        	}
    	}
    	
    	if(playButton==null) {
    		playButton=(ImageButton)this.findViewById(R.id.play);
    	}
    	if(playButton!=null) {
    		playButton.setOnClickListener(this);
    	}
    	
    	if(pauseButton==null) {
    		pauseButton=(ImageButton)this.findViewById(R.id.pause);
    	}
    	if(pauseButton!=null) {
    		pauseButton.setOnClickListener(this);
    	}

    	ImageButton button;
    	button=(ImageButton)this.findViewById(R.id.prev);
    	if(button!=null) {
    		button.setOnClickListener(this);
    	}
    	button=(ImageButton)this.findViewById(R.id.next);
    	if(button!=null) {
    		button.setOnClickListener(this);
    	}
		button=(ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(button!=null) {
			button.setOnClickListener(this);
		}
		button=(ImageButton)this.findViewById(R.id.indicator_repeat);
		if(button!=null) {
			button.setOnClickListener(this);
		}

		// The layout must contain this view; later code calls recyclerView.getAdapter() without a
		// null check.
		recyclerView=(RecyclerView)Audio532270.this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager=new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

    	if(defaultNameId==-1) {
    		defaultNameId=AppInfo.getDefaultId(this);
    	}
    	// True when the dialog was showing or a lookup was pending before recreation; the playlist
    	// load then passes a maximum age of 0 instead of 86400000 ms.
    	boolean trackInfoActive=false;
    	if(savedInstanceState!=null) {
			showingTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoActive=showingTrackInfo;
			lastBadHtml=savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem=savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem!=null) {
				trackInfoActive=true;
			}
	    	trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
		    trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
		    trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
		    trackInfoYear=savedInstanceState.getString("TrackInfoYear");
		    trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
		    trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
		    trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY",0);
		    statusText=savedInstanceState.getString("StatusText");
		    // A saved title is shown at once, before the service connects.
		    if(statusText!=null) {
		    	setTrackTitle(statusText);
		    }
			refreshAnimating=savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction=savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}

		Intent intent=this.getIntent();
		// Only a fresh start plays the launch track: a recreated screen leaves playback as it is.
		if(intent!=null && savedInstanceState==null) {
			autoPlayTrack=intent.getIntExtra("AutoPlayTrack",-1);
			intent.getBooleanExtra("fromNotification",false);
		}

		autoPlayFirst=false;
    	
		// When the manager is idle, an expandable playlist is loaded from the saved file and the
		// refresh action is enabled. Any other playlist is built here from the four resource
		// arrays and shown straight away.
		if(!Audio532270_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable=Playlist.isExpandable(this,R.array.Audio532270_track_types,R.array.Audio532270_track_files);
	    	if(playlistExpandable) {
	    		needRefreshAction=true;
	    		startPlaylistLoad(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
	    	} else {
	    		PlaylistBuilder builder=new PlaylistBuilder(this);
	    		builder.path="Audio532270/playlist_973210_455392_532270";
				PlaylistBuilder tracks=builder.addTracks(this,
						R.array.Audio532270_track_files,
						R.array.Audio532270_track_titles,
						R.array.Audio532270_track_descriptions,
						R.array.Audio532270_track_types);
				tracks.source=PlaylistSource.AUTOMATIC;
				tracks.shuffleMode=getShuffleMode();
				tracks.repeatMode=getRepeatMode();
				// Both this builder and startPlaylistExpand use the class name as the playlist id.
				tracks.id=getClass().getName();
				currentPlaylist=tracks.build();
	    		refreshPlaylistView();
	    	}
		} else {
			// A load or expansion is already running. A fresh start works out expandability
			// itself, and a running expansion shows the refresh animation until its broadcast
			// arrives.
			if(savedInstanceState==null) {
				playlistExpandable=Playlist.isExpandable(this,R.array.Audio532270_track_types,R.array.Audio532270_track_files);
				needRefreshAction=playlistExpandable;
			}
			if(Audio532270_PlaylistManager.isExpanding(this)) {
				beginRefresh();
			}
		}
    	
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	AdHelper.loadBannerAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
    	
        WindowManager windowManager=(WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display=windowManager.getDefaultDisplay();
        if(display!=null) {
            displayRotation=display.getRotation();
        }

        applyToolbarColor(-1);

    }
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
    	AdHelper.loadBannerAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	private boolean isPlayingCurrentPlaylist() {
		// False unless a service is bound, a playlist exists and isSamePlaylist holds between the
		// two.
		return audioService!=null ? (currentPlaylist!=null ? currentPlaylist.isSamePlaylist(audioService.getPlaylist()) : false) : false;
	}
	
	/**
	 * Re-reads the seek bar each call because onStop drops the reference. When the service plays
	 * this playlist, the bar, times and title follow it and a seek listener is attached. Otherwise
	 * everything is reset to a disabled, no_track state and the list is redrawn.
	 */
	private void updatePlaybackUi() {
        seekBar=(SeekBar)Audio532270.this.findViewById(R.id.seekbar);
		if(seekBar!=null) {
			if(audioService!=null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				boolean isPlaying=audioService.hasTrack();
				if(isPlaying) {
					final int total=audioService.getDuration();
					seekBar.setMax(total);
					// The service's title replaces the current one only when no title view is
					// cached or the title is missing or reads no_track, so an error or status text
					// already shown is kept.
					if(trackTitleView==null || statusText==null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int position=audioService.getPosition();
					if(position!=-1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int duration=audioService.getDuration();
					// A duration of -1 shows "0:00" as the total.
					if(duration!=-1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// The once-a-second poll is started only while the service plays.
					if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater,1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on every call. A drag seeks the service only while it
				// still plays this playlist, while the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser) {
						if(fromUser && audioService!=null) {
							if(isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});
				updateControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updateControls(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter=recyclerView.getAdapter();
				if(adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
	 * the row saved by savePlaybackState. Pending auto-play runs only with a bound service;
	 * without one the flags wait for onServiceConnected.
	 */
	private void refreshPlaylistView() {
    	if(recyclerView==null) {
    		return;
    	}
		if(recyclerView.getAdapter()==null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,this,this,currentPlaylist,R.layout.audio_list_row_audio532270));
		} else {
			PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
			if(adapter!=null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		SharedPreferences pref=getPreferences(Context.MODE_PRIVATE);
		if(pref!=null) {
			int defaultValue=0;
			int scrollPos=pref.getInt("listIndex",defaultValue);
			if(layoutManager!=null) {
				layoutManager.scrollToPosition(scrollPos);
			}
		}
		if(currentPlaylist!=null && audioService!=null) {
			boolean samePlaylist;
			if(autoPlayTrack>=0) {
				samePlaylist=currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist, so a track already playing is never interrupted. With AutoPlayTrack=2
				// and the service paused on this playlist, nothing plays and the flag is still
				// cleared.
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack=-1;
			} else if(autoPlayFirst) {
				samePlaylist=currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				// Nothing to auto-play, so autoPlayFirst is left as it is.
				return;
			}
			autoPlayFirst=false;
		}
	}

	private SharedPreferences getAppPreferences() {
		// A shared preferences file that holds both mode keys, separate from the activity-private
		// preferences used for the list position.
		return getSharedPreferences("com.mivorio.dev455392.app973210.AudioActivity",Context.MODE_PRIVATE);
	}
	
	/**
	 * The stored REPEAT_MODE wins, defaulting to OFF. The playlist, then the service, are
	 * consulted only when no preferences are available, and an unknown stored name makes valueOf
	 * throw.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode=null;
		SharedPreferences prefs=getAppPreferences();
		if(prefs!=null) {
			String textMode=prefs.getString("REPEAT_MODE",RepeatMode.OFF.name());
			repeatMode=RepeatMode.valueOf(textMode);
		}
		if(repeatMode==null) {
			if(currentPlaylist!=null) {
				repeatMode=currentPlaylist.repeatMode;
			} else if(audioService!=null) {
				repeatMode=audioService.getRepeatMode();
			} else {
				repeatMode=RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode=null;
		SharedPreferences prefs=getAppPreferences();
		if(prefs!=null) {
			String textMode=prefs.getString("PLAYLIST_MODE",ShuffleMode.SEQUENTIAL.name());
			shuffleMode=ShuffleMode.valueOf(textMode);
		}
		if(shuffleMode==null) {
			if(currentPlaylist!=null) {
				shuffleMode=currentPlaylist.shuffleMode;
			} else if(audioService!=null) {
				shuffleMode=audioService.getShuffleMode();
			} else {
				shuffleMode=ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

    /**
     * Stores the first fully visible row, or 0 when none is, under "listIndex" in the
     * activity-private preferences. The playlist's player state and current track are stored too.
     * Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
		int listIndex=0;
		if(layoutManager!=null) {
			listIndex=layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex==RecyclerView.NO_POSITION) {
				listIndex=0;
			}
			SharedPreferences pref=getPreferences(Context.MODE_PRIVATE);
			if(pref!=null) {
				SharedPreferences.Editor editor=pref.edit();
				if(editor!=null) {
					editor.putInt("listIndex",listIndex);
					if(currentPlaylist!=null) {
						String playerState=currentPlaylist.playerState.name();
						editor.putString("playerState",playerState);
						editor.putInt("currentTrack",currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
    }
	
    @Override
   	protected void onStop() {
   		super.onStop();
   		if(playlistExpandable && !Audio532270_PlaylistManager.isSavingOrExpanding(this)) {
   			savePlaylist();
		}
   		if(cacheSyncTask!=null) {
   			cacheSyncTask.cancel(true);
   			cacheSyncTask=null;
   		}
   		// bindRequested covers a bind that has not connected yet; it still has to be unbound.
   		if(audioBound || bindRequested) {
   			unbindService(audioConnection);
   			audioBound=false;
   			bindRequested=false;
   		}
   		if(cacheBound) {
   			unbindService(cacheConnection);
   			cacheBound=false;
   		}
   		if(audioReceiver!=null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver=null;
   		}
   		if(ringtoneReceiver!=null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver=null;
   		}
   		if(playlistReceiver!=null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver=null;
   		}
		// Views are looked up again after the next start.
		trackTitleView=null;
		seekBar=null;
		stopBlinking();
		endRefresh();
   	}
    
    @Override
    protected void onStart() {
        super.onStart();
		streamType=PodcastPreferences.getStreamType(this);
    	// Binding happens once per start; bindRequested blocks a second bind while the first one
    	// connects.
    	if(!audioBound && !bindRequested) {
			bindRequested=true;
			Intent intent=new Intent("com.mivorio.dev455392.app973210.audio.action.START", null,this,AudioService.class);
			intent.putExtra("com.mivorio.dev455392.app973210.extra.PLAYER_TYPE",0);
			bindService(intent,audioConnection,BIND_AUTO_CREATE);
    	}
		if(!cacheBound) {
			// Started as well as bound, so downloads go on when the screen unbinds.
			startService(new Intent("com.mivorio.dev455392.app973210.AudioCache.action.START",null,this,AudioCacheService.class));
			bindService(new Intent(this,AudioCacheService.class),cacheConnection,BIND_AUTO_CREATE);
		}
    	// Each filter lists the exact actions its receiver compares against, all with the default
    	// category.
    	if(audioReceiver==null) {
			IntentFilter filter=new IntentFilter("com.mivorio.dev455392.app973210.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev455392.app973210.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev455392.app973210.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev455392.app973210.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev455392.app973210.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver=new AudioServiceReceiver();
			if(audioReceiver!=null) {
				localBroadcast.registerReceiver(audioReceiver,filter);
			}
		}
		if(ringtoneReceiver==null) {
			IntentFilter filter=new IntentFilter("com.mivorio.dev455392.app973210.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev455392.app973210.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver=new SetRingtoneReceiver();
			if(ringtoneReceiver!=null) {
				localBroadcast.registerReceiver(ringtoneReceiver,filter);
			}
		}
		if(playlistReceiver==null) {
			IntentFilter filter=new IntentFilter("com.mivorio.dev455392.app973210.Audio532270.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev455392.app973210.Audio532270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev455392.app973210.Audio532270.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev455392.app973210.Audio532270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev455392.app973210.Audio532270.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver=new PlaylistManagerReceiver();
			if(playlistReceiver!=null) {
				localBroadcast.registerReceiver(playlistReceiver,filter);
			}
		}
		// Before the service connects this shows the disabled no_track state; onServiceConnected
		// refreshes it again.
		updatePlaybackUi();
   	}

	private void stopBlinking() { // call when stopping
		// Stops only when both the blinker and the label exist, and leaves the time visible.
		if(blinker!=null && currentTimeView!=null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
    
    private void setTrackTitle(String text) {
		// statusText is recorded even when the view is missing, so saved state and the no_track
		// comparisons still see the latest title.
		statusText=text;
		if(trackTitleView==null) {
			trackTitleView=(TextView)Audio532270.this.findViewById(R.id.track_title);
		}
		if(trackTitleView!=null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The intent carries only the file name, so the playlist to save is handed to the manager
	 * through its static setCurrentPlaylist before the SAVE action starts.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev455392.app973210.Audio532270.PlaylistManager.action.SAVE",null,
												this,Audio532270_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.FILENAME","Audio532270_playlist.json");
		Audio532270_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		this.startService(intent);
	}

	/**
	 * With a refresh item, its action view is expanded now. Without one, refreshAnimating is set,
	 * so onCreateOptionsMenu starts the animation once the item exists.
	 */
	private void beginRefresh() {
		boolean handledStart=true;
		if(refreshItem!=null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		} else {
			handledStart=false;
		}
		refreshAnimating=!handledStart;
	}

	/**
	 * Collapses the action view when there is one, and always clears the deferred-start flag.
	 */
	private void endRefresh() {
		if(refreshItem!=null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating=false;
	}

	/**
	 * Gives the manager a base playlist with this screen's path, id and stored modes, then sends
	 * EXPAND with the four resource array ids and the file name, asking it to save afterwards. The
	 * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast ends it.
	 */
	private void startPlaylistExpand() {
        final Intent intent = new Intent("com.mivorio.dev455392.app973210.Audio532270.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
				Audio532270_PlaylistManager.class);
		PlaylistBuilder builder=new PlaylistBuilder(this);
		builder.path="Audio532270/playlist_973210_455392_532270";
		builder.source=PlaylistSource.AUTOMATIC;
		builder.shuffleMode=getShuffleMode();
		builder.repeatMode=getRepeatMode();
		builder.id=getClass().getName();
		Playlist playlist=builder.build();
		Audio532270_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.FILES_RES_ID",R.array.Audio532270_track_files);
        intent.putExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio532270_track_titles);
        intent.putExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio532270_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio532270_track_types);
        intent.putExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.FILENAME","Audio532270_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app973210.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
		this.startService(intent);
		beginRefresh();
    }

    /**
     * Before Android M (API 23) writing settings needs no runtime grant, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite=true;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            canWrite=Settings.System.canWrite(this);
        }
        return canWrite;
    }

	/**
	 * Counts as a phone when no TelephonyManager is returned or when its phone type is anything
	 * other than PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm=(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return tm==null || tm.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
	}

}
