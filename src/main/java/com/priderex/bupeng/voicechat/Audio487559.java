/*
 * Runs a soundboard screen that lists a playlist of audio tracks, plays them through a bound
 * playback service, tracks their download-cache state, and can install a track as ringtone,
 * notification or alarm sound. onCreate either builds the playlist at once from array resources or
 * asks Audio487559_PlaylistManager to load or expand it. The manager's results arrive as local
 * broadcasts in PlaylistManagerReceiver, which installs the new playlist and hands it to the
 * service. The playlist, audioService and audioCacheService fields are shared by the UI callbacks,
 * the receivers and the background CacheSyncTask, and playback commands go to the service as
 * startService intents. onStart binds the services and registers the receivers and onStop undoes
 * both; because the service may connect before or after the playlist exists, autoplay is tried
 * both in onServiceConnected and in updateList.
 */
package com.priderex.bupeng.voicechat;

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
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The adapter calls back into onItemClick and onCreateItemContextMenu; the activity itself also
 * handles the transport buttons through onClick.
 */
public class Audio487559 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio487559_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen can be reached is decided by the shared static ParentChecker
		// for the given key.
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The possible parent activities come from a string-array resource rather than being fixed
		// in code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	private static boolean sEnabled = true;

	/**
	 * Builds the lowercase event key; for the literal used here the result is "soundboard_event".
	 */
	private static String eventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	private LocalBroadcastManager localBroadcastManager;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;

	/**
	 * One Toast is kept and reused by setRepeatMode, so repeated taps replace its text instead of
	 * queueing a new toast for each tap.
	 */
	private Toast toast = null;

	/**
	 * The setting type (1 to 3) and track index of a sound change that is waiting for a
	 * permission; -1 in either means nothing is pending. Both are cleared once the request is
	 * resolved, denied or cancelled.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Stays null until onCreateOptionsMenu runs, or when the refresh item has been removed from
	 * the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner start requested before the menu existed, so onCreateOptionsMenu can start
	 * it later; it is also kept across recreation through the bundle.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether the refresh item stays in the options menu; it is only set for playlists
	 * that can be expanded.
	 */
	private boolean needRefreshAction;

	/**
	 * Asks for track 0 to be played once both the service and the playlist are ready; it is
	 * cleared in onCreate and after each autoplay attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * True when the playlist is built by the manager service (load or expand) instead of directly
	 * from resources; it controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Track-info dialog state. These fields are written to the instance bundle so an open dialog,
	 * or a lookup still in progress, survives recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	MetadataTask infoTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the description inside the info dialog, restored after the dialog is laid
	 * out.
	 */
	int trackInfoScrollY;
	/**
	 * The track whose info is being fetched; non-null while a lookup is pending or waiting for the
	 * playlist to load.
	 */
	AudioItem pendingTrackItem;
	/**
	 * URL of the last live stream whose metadata lookup failed; hasNewUrl compares against it so
	 * that stream is not queried again.
	 */
	volatile String lastFailedUrl;

	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is recreated for
	 * a configuration change, and reset in onPause. onDestroy and onUserLeaveHint stop playback
	 * only while it is false, so rotating does not stop the audio.
	 */
	private boolean activityRetained;

	/**
	 * Refreshed from the podcast preferences in every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	private int unsetScrollMarker = -536870913;
	private int unsetIndexMarker = -536870913;

	/**
	 * Filled in from onToolbarSwatchReady whenever a swatch other than -1 is reported.
	 */
	private int toolbarColor;

	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
	 * priority over autoPlayPending and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * String resource id for the app label, resolved once in onCreate; -1 means not yet resolved.
	 */
	int labelResId = -1;

	/**
	 * Feature switches that decide which entries the item context menu and the options menu offer;
	 * onContextItemSelected checks the same flags again.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Created on the thread that builds the activity, so runnables posted from lookup callbacks
	 * run on the UI thread, where dialogs can be shown.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate; onPause compares it with the current rotation to tell
	 * a rotation apart from leaving the screen.
	 */
	private int initialRotation = -1;

	private RefreshTask cacheListener;

	/**
	 * At most one sync runs at a time: startCacheTask cancels the previous task before starting a
	 * new one, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	private AudioService audioService;

	/**
	 * serviceBound is true only between the connection callbacks; bindRequested is true from
	 * bindService until onStop, so onStart does not bind a second time while the first connection
	 * is still on its way.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * When the service connects, the activity's playlist is handed over if the service has none.
	 * If the service already holds an equivalent playlist, the activity adopts the service's
	 * instance so the list shows the live index and playback state. A different playlist already
	 * in the service is left untouched.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder; the service object is taken from its serviceRef,
			// and the null check below covers a null result.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				} else {
					boolean samePlaylist = playlist.isSameAs(audioServicePlaylist);
					if (samePlaylist) {
						// From here on the adapter and the activity share the service's playlist
						// object, so index changes made by the service show up in the list without
						// copying.
						playlist = audioServicePlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter
								= (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				// An explicit track from the intent wins over the pending autoplay. For example,
				// with autoPlayTrack = 3, track 3 is played and the field is reset to -1 so a
				// later reconnect does not play it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;

	private boolean cacheBound;
	/**
	 * Once the cache service is bound, it selects the shared cache file, folds this screen's own
	 * cache file into it, and then reconciles the list with the cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// The current file is set before merging, so the entries from "Audio487559_cache.dat"
			// are merged into "audio_cache.dat".
			audioCacheService.setCurrent("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio487559_cache.dat");
			// Does nothing until the playlist exists; updateList starts the task again once the
			// playlist arrives.
			startCacheTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private String statusText;

	private boolean blinkVisible = false;

	/**
	 * Each tick shows or hides the current-time label and flips blinkVisible, so the label blinks
	 * at the timer's interval.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service's playback position into the seek bar and time label and then re-posts
	 * itself every 1000 ms. It stops on its own as soon as the service is no longer playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none. The seek bar clamps the -1 to
					// its minimum of 0, and the label is reset to "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.format(position));
						}
					} else {
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						// Posting through the seek bar keeps the updates on the UI thread; the
						// chain ends on the first run after playback stops.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};


	/**
	 * Sets up the list, restores dialog and refresh state from the bundle, and then obtains the
	 * playlist. If the manager is not already busy, an expandable playlist is loaded from its
	 * saved JSON and any other playlist is built synchronously from resources. If the manager is
	 * busy, the activity waits for its broadcast and shows the spinner while it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio487559_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the label id as not yet resolved.
		if (labelResId == -1) {
			labelResId = LabelResolver.getLabelResId(this);
		}

		// Becomes true when a track-info lookup was in progress at the time the activity was
		// recreated.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			lastFailedUrl = savedInstanceState.getString(BUNDLE_LAST_FAILED_URL);
			pendingTrackItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				// Puts the restored error or status text back into the title view.
				setStatusText(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, false);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION, false);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, false);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A non-negative value asks for that track to be played once the service and the
			// playlist are ready.
			autoPlayTrack = intent.getIntExtra(INTENT_EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(BUNDLE_FROM_NOTIFICATION, false);
		}

		// Set later after we know the audioService is bound.
		autoPlayPending = false;

		// When the manager is already loading, starting another load would duplicate the work, so
		// the activity waits for the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast instead.
		if (! Audio487559_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio487559_track_types, R.array.Audio487559_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist up to 24 hours old is accepted (24 * 60 * 60 * 1000 =
				// 86,400,000 ms). When a track-info dialog is showing or pending, 0 is passed
				// instead.
				boolean refreshRequired = (! showingTrackInfo && ! trackInfoPending);
				long maxAgeMillis = (refreshRequired ? 86400000L : 0L);
				loadPlaylistWithMaxAge(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This id string is the same one expandPlaylist uses for the expanded playlist.
				expander.id = "Audio487559/playlist_920167_797311_487559";
				Playlist.PlaylistExpander loaded = expander.addTracks(
						this,
						R.array.Audio487559_track_files,
						R.array.Audio487559_track_titles,
						R.array.Audio487559_track_descriptions,
						R.array.Audio487559_track_types);
				// Non-expandable playlists get the stored repeat and shuffle modes and record this
				// activity's class as their owner before being built.
				loaded.expandTrigger = Playlist.ExpandTrigger.MANUAL;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				updateList();
			}
		} else {
			// With a saved bundle the flags were already restored above; only a fresh launch has
			// to work them out again.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio487559_track_types, R.array.Audio487559_track_files);
			}
			// If the manager is expanding, the spinner is requested now; until the menu exists,
			// startRefreshSpinner only records the request.
			if (Audio487559_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation is captured once per activity instance; a rotated recreation captures the
		// new rotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}

	/**
	 * Binds the playback and cache services and registers the three local receivers. Each step is
	 * guarded, so a repeated onStart without an onStop in between does nothing twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		if (! serviceBound && ! bindRequested) {
			// Set before binding so that an onStart called again before the connection arrives
			// does not issue a second bind.
			bindRequested = true;
			Intent intent = new Intent("com.priderex.bupeng.voicechat.soundboard.action.START", null, this,
					SoundboardService.class);
			intent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 1);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound while the activity is started.
		if (! cacheBound) {
			// Holds the result of bindService, so if binding fails the next onStart tries again.
			cacheBound = bindService(new Intent("com.priderex.bupeng.voicechat.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered on the local broadcast manager, so they only get broadcasts
		// sent inside this app; onStop unregisters them and sets the fields back to null.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.priderex.bupeng.voicechat.broadcast.STATE_CHANGED");
			filter.addAction("com.priderex.bupeng.voicechat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.priderex.bupeng.voicechat.broadcast.POSITION_CHANGED");
			filter.addAction("com.priderex.bupeng.voicechat.broadcast.TRACK_CHANGED");
			filter.addAction("com.priderex.bupeng.voicechat.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.priderex.bupeng.voicechat.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.priderex.bupeng.voicechat.Audio487559.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.priderex.bupeng.voicechat.Audio487559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.priderex.bupeng.voicechat.Audio487559.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.priderex.bupeng.voicechat.Audio487559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.priderex.bupeng.voicechat.Audio487559.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * When the user comes back to an expandable playlist, the status saved by the manager decides
	 * what happens: EXPANDED starts a fresh expansion, SAVED reloads the saved file with a 24-hour
	 * limit (86400 * 1000 = 86,400,000 ms), and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio487559_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400 * 1000);
			}
		}
	}

	/**
	 * Stops playback whenever the screen is paused for a reason other than rotation. For example,
	 * with initialRotation 0 and a current rotation of 1 the activity is being rotated and
	 * playback goes on; with both at 0 the stop action is sent.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager)
					getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				// Only stop when the activity is not just being rotated.
				if (initialRotation == rotation) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}

		// Stores the first fully visible row so that updateList can scroll back to it later.
		saveListIndex();
		// Cleared here so that only a retain request arriving after this pause counts for
		// onDestroy and onUserLeaveHint.
		activityRetained = false;
	}

	/**
	 * Saves the playlist if needed and then releases everything onStart acquired. The cache task
	 * is cancelled before the cache service is unbound, because the task reads audioCacheService.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// A save is skipped while the manager is already saving or expanding, since the expansion
		// saves its own result.
		if (playlistExpandable && ! Audio487559_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The service is also unbound when only a bind was requested, so a connection still on its
		// way is dropped together with the flags.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The views are set to null so they are looked up again after a restart; the spinner is
		// collapsed because no manager work is tracked while the screen is stopped.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Pressing Home or leaving the app in another way stops playback, unless the activity is being
	 * kept for recreation.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && ! activityRetained && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
	}

	/**
	 * Stops playback unless the activity is being recreated, cancels any metadata lookup, and
	 * drops the references to the pending item and the service.
	 */
	@Override
	protected void onDestroy() {
		if (audioService != null && ! activityRetained && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int color) {
		if (swatch != -1) {
			this.toolbarColor = swatch;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Coming back from the system write-settings screen, the change that was waiting goes on if
	 * the permission is now granted; otherwise the pending request is cleared. The base class
	 * always sees the result too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					saveWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Negative positions, such as the -1 RecyclerView uses for "no position", are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Handles the transport buttons. Play hands the playlist to the service and asks it to play
	 * the current index, or 0 if there is no playlist. Previous and next go through the service
	 * while it is playing this playlist, and otherwise only move the list's own cursor and redraw
	 * the rows. Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, saving each mode and showing a
	 * short toast.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX",
						(playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 1);
				startService(intent);
				eventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Only when the service is playing this same playlist does it go through the service;
			// otherwise the local cursor moves and the rows are redrawn so the highlight follows
			// it.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				String msg = getString(R.string.audio_shuffle_is_on);
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				String msg = getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch(mode) {
				case OFF: {
					mode = Playlist.RepeatMode.ONE_TRACK;
					String msg = getString(R.string.repeating_current_song);
					setRepeatMode(mode, msg);
					break;
				}
				case ONE_TRACK: {
					mode = Playlist.RepeatMode.ALL_TRACKS;
					String msg = getString(R.string.repeating_all_songs);
					setRepeatMode(mode, msg);
					break;
				}
				case ALL_TRACKS: {
					mode = Playlist.RepeatMode.OFF;
					String msg = getString(R.string.repeat_is_off);
					setRepeatMode(mode, msg);
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 * Each entry carries the track position as its item id and the action as its group id;
	 * onContextItemSelected decodes both. Entries are added only for a valid position, and the
	 * ringtone entry only on devices that have a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(AUDIO_CONTEXT_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(AUDIO_CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(AUDIO_CONTEXT_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(AUDIO_CONTEXT_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(AUDIO_CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}

	}

	/**
	 * Dispatches on the group id, with the item id as the track index. An id of -1 goes straight
	 * to the base class. Any group handled here that ends with break still returns true, so the
	 * selection counts as consumed even when nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			switch(groupId) {
				case AUDIO_CONTEXT_GROUP_RINGTONE: {
					if (ringtoneEnabled) {
						// On API 23 and later, writing system settings needs a special grant;
						// without it the user is sent to the settings screen and the request is
						// stored until the result comes back.
						if (canWriteSettings()) {
							saveWithPermission(SETTING_TYPE_RINGTONE, itemId);
						} else {
							requestWriteSettingsPermission(SETTING_TYPE_RINGTONE, itemId);
						}
						return true;
					}
					break;
				}
				case AUDIO_CONTEXT_GROUP_NOTIFICATION_SOUND: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(SETTING_TYPE_NOTIFICATION_SOUND, itemId);
						} else {
							requestWriteSettingsPermission(SETTING_TYPE_NOTIFICATION_SOUND, itemId);
						}
						return true;
					}
					break;
				}
				case AUDIO_CONTEXT_GROUP_ALARM_SOUND: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(SETTING_TYPE_ALARM_SOUND, itemId);
						} else {
							requestWriteSettingsPermission(SETTING_TYPE_ALARM_SOUND, itemId);
						}
						return true;
					}
					break;
				}
				case AUDIO_CONTEXT_GROUP_PLAY:
				case AUDIO_CONTEXT_GROUP_PLAY_NEW: {
					playTrack(itemId);
					eventName();
					getActivityTitleForAnalytics();
					return true;
				}
				// Shares a text line built from the selected track. If that text is empty, a line
				// naming the app label is used instead; a missing playlist or item shows an error
				// toast and falls through to return true.
				case AUDIO_CONTEXT_GROUP_SHARE: {
					if (shareEnabled) {
						Intent trackShareIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(itemId);
							if (selectedItem != null) {
								String nowPlaying = buildNowPlayingText(selectedItem);
								if (nowPlaying.length() == 0) {
									String appName = LabelResolver.getLabel(this, labelResId);
									nowPlaying = getString(
											R.string.listening_to, appName);
								}
								trackShareIntent = new Intent(Intent.ACTION_SEND);
								trackShareIntent.setType("text/plain");
								trackShareIntent.putExtra(Intent.EXTRA_TEXT,
										nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (trackShareIntent != null) {
							startActivity(trackShareIntent);
							return true;
						}
					}
					break;
				}
				// Only records the item and opens the progress dialog; the lookup itself starts in
				// onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
				case AUDIO_CONTEXT_GROUP_INFO: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							selectedItem.type.isLiveStream();
							pendingTrackItem = selectedItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				// Download-then-play. The play intent, with track index, playlist id, manager
				// prefix and optional title, is wrapped in a PendingIntent. A second PendingIntent
				// reloads the playlist JSON, so the service can play the track after the download
				// even if this activity is gone. Downloadable items that are not live streams are
				// the only ones accepted.
				case AUDIO_CONTEXT_GROUP_CACHE_PLAY: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null
								&& selectedItem.isDownloadable()
								&& ! selectedItem.type.isLiveStream()) {
							int requestId = RequestCodeGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = selectedItem.title;
							Intent playIntent = new Intent("com.priderex.bupeng.voicechat.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 1);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							playIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYLIST_MANAGER_PREFIX",
									Audio487559_PlaylistManager.getPreferencesPrefix());
							if (title != null && ! title.isEmpty()) {
								playIntent.putExtra("com.priderex.bupeng.voicechat.extra.TITLE", title);
							}
							Intent loadIntent = Audio487559_PlaylistManager.createLoadIntent(
									this, "Audio487559_playlist.json");
							// Each PendingIntent gets a fresh request code from RequestCodeGenerator, so
							// intents for different downloads do not replace one another.
							playIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
							PendingIntent pendingAutoplayIntent =
									PendingIntent.getService(this, requestId, playIntent, 0);
							// The bound cache service is called directly; when it is not bound,
							// the same request goes to it as a DOWNLOAD intent.
							if (pendingAutoplayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(selectedItem.url,
											false, true, pendingAutoplayIntent);
								} else {
									Intent intent = new Intent("com.priderex.bupeng.voicechat.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI",
											selectedItem.url);
									intent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY", true);
									intent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY_INTENT",
											pendingAutoplayIntent);
									startService(intent);
								}
								eventName();
								getActivityTitleForAnalytics();
								return true;
							}
							// A null PendingIntent shows an error toast, and the click still
							// counts as consumed.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				}
				// Download only, with no autoplay; the same rules on downloadable, non-live items
				// apply.
				case AUDIO_CONTEXT_GROUP_CACHE: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null
								&& selectedItem.isDownloadable()
								&& ! selectedItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.url);
							} else {
								Intent intent = new Intent("com.priderex.bupeng.voicechat.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI",
										selectedItem.url);
								intent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
					break;
				}
				// Cancelling a download needs the bound cache service; without it the case falls
				// to break and returns true with nothing done.
				case AUDIO_CONTEXT_GROUP_CACHE_REMOVE: {
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.url);
							return true;
						}
					}
					break;
				}
				// Deletes the cached copy, calling the bound service directly or sending a DELETE
				// intent when it is not bound.
				case AUDIO_CONTEXT_GROUP_CACHE_DELETE: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(selectedItem.url);
							} else {
								Intent intent = new Intent("com.priderex.bupeng.voicechat.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI",
										selectedItem.url);
								startService(intent);
							}
							return true;
						}
					}
					break;
				}
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing; otherwise they fall through.
				case AUDIO_CONTEXT_GROUP_PAUSE: {
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist
								= playlist.isSameAs(audioService.getPlaylist());
						boolean isCurrent = (isCurrentPlaylist && playlist.isCurrentIndex(itemId));
						if (isCurrent) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				}
				case AUDIO_CONTEXT_GROUP_STOP: {
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist
								= playlist.isSameAs(audioService.getPlaylist());
						boolean isCurrent = (isCurrentPlaylist && playlist.isCurrentIndex(itemId));
						if (isCurrent) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				}
				// For the service's current track, rewinding seeks playback to 0 and clears the
				// stored cache progress. For any other track it only clears the stored progress,
				// and only if the cache service is bound. The list is redrawn whenever something
				// changed.
				case AUDIO_CONTEXT_GROUP_REWIND: {
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist
								= playlist.isSameAs(audioService.getPlaylist());
						boolean moved = (isCurrentPlaylist && playlist.isCurrentIndex(itemId));
						if (moved) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(
										playlist.getUrl(itemId), 0);
							}
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUrl(itemId), 0);
							moved = true;
						}
						if (moved) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the menu. The share item is pinned to the toolbar with its icon, or removed when
	 * hidden. The refresh item is kept only when needRefreshAction is set, and a spinner requested
	 * before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Ticks the repeat sub-menu entry that matches the stored repeat mode; any other mode ticks
	 * "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subItem = menu.findItem(R.id.repeat_mode);
		if (subItem != null) {
			SubMenu subMenu = subItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemToCheck = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK: {
						itemToCheck = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemToCheck = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}
				MenuItem itemToCheckItem = subMenu.findItem(itemToCheck);
				if (itemToCheckItem != null) {
					itemToCheckItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the menu items; result is true unless the base class rejects an item it was passed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// Prefers what the service reports as now playing, skipping the placeholder "no track"
			// text and adding the URL for remote items. Without a current service track, the
			// list's current item is described. If there is still no text, a line naming the app
			// label is shared.
			case R.id.share: {
				String nowPlaying = "";

				// If the playback service is bound, share what it is playing.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& ! title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							nowPlaying += currentItem.url;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(currentItem);
				}
				if (nowPlaying.length() == 0) {
					String appName = LabelResolver.getLabel(this, labelResId);
					nowPlaying = getString(R.string.listening_to, appName);
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(i);
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				result = super.onOptionsItemSelected(item);
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				result = super.onOptionsItemSelected(item);
				break;
			}
			// The repeat entries act only when a playlist exists; otherwise the base class gets
			// the item.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
				} else {
					result = super.onOptionsItemSelected(item);
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
				} else {
					result = super.onOptionsItemSelected(item);
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
				} else {
					result = super.onOptionsItemSelected(item);
				}
				break;
			}
			// The scroll position is saved first so the list can return to it after the expanded
			// playlist arrives.
			case R.id.refresh: {
				saveListIndex();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Scrolling happens only when there is a current index and playback is not stopped;
			// otherwise a toast explains there is no current track.
			case R.id.goto_current_track: {
				if (playlist != null && playlist.getCurrentIndex() != -1
						&& playlist.playbackState != AudioService.State.Stopped) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}
			default: {
				if (super.onOptionsItemSelected(item)) {
					result = true;
				} else {
					result = false;
				}
				break;
			}
		}

		return result;
	}

	/**
	 * Creates the managed dialogs. The info dialog's view is kept in trackInfoView so
	 * onPrepareDialog can fill it each time the dialog is shown. Closing it by OK or cancel clears
	 * showingTrackInfo so it is not restored. Cancelling the progress dialog stops the lookup and
	 * removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancel has an effect only while a lookup task exists; removeDialog
						// throws the managed dialog away so the next showDialog creates a new one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Fills the info dialog from the trackInfo fields. The title falls back to the "no title"
	 * string. The artist, album, year, stream-status and description sections are each shown with
	 * their heading and rule only when their text is non-empty, and hidden completely otherwise.
	 * For the progress dialog, it starts the lookup that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;
					View headerLine;
					View headerRule;
					TextView bodyText;
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(
								trackInfoTitle != null && trackInfoTitle.length() > 0
										? trackInfoTitle
										: getString(R.string.track_has_no_title));
					}
					headerLine = trackInfoView.findViewById(R.id.artist_heading);
					headerRule = trackInfoView.findViewById(R.id.artist_line);
					bodyText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headerLine != null) {
							headerLine.setVisibility(View.VISIBLE);
						}
						if (headerRule != null) {
							headerRule.setVisibility(View.VISIBLE);
						}
						if (bodyText != null) {
							bodyText.setText(trackInfoArtist);
							bodyText.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerLine != null) {
							headerLine.setVisibility(View.GONE);
						}
						if (headerRule != null) {
							headerRule.setVisibility(View.GONE);
						}
						if (bodyText != null) {
							bodyText.setVisibility(View.GONE);
						}
					}
					headerLine = trackInfoView.findViewById(R.id.album_heading);
					headerRule = trackInfoView.findViewById(R.id.album_line);
					bodyText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headerLine != null) {
							headerLine.setVisibility(View.VISIBLE);
						}
						if (headerRule != null) {
							headerRule.setVisibility(View.VISIBLE);
						}
						if (bodyText != null) {
							bodyText.setText(trackInfoAlbum);
							bodyText.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerLine != null) {
							headerLine.setVisibility(View.GONE);
						}
						if (headerRule != null) {
							headerRule.setVisibility(View.GONE);
						}
						if (bodyText != null) {
							bodyText.setVisibility(View.GONE);
						}
					}
					headerLine = trackInfoView.findViewById(R.id.year_heading);
					headerRule = trackInfoView.findViewById(R.id.year_line);
					bodyText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headerLine != null) {
							headerLine.setVisibility(View.VISIBLE);
						}
						if (headerRule != null) {
							headerRule.setVisibility(View.VISIBLE);
						}
						if (bodyText != null) {
							bodyText.setText(trackInfoYear);
							bodyText.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerLine != null) {
							headerLine.setVisibility(View.GONE);
						}
						if (headerRule != null) {
							headerRule.setVisibility(View.GONE);
						}
						if (bodyText != null) {
							bodyText.setVisibility(View.GONE);
						}
					}
					headerLine = trackInfoView.findViewById(R.id.shoutcast_heading);
					headerRule = trackInfoView.findViewById(R.id.shoutcast_line);
					bodyText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headerLine != null) {
							headerLine.setVisibility(View.VISIBLE);
						}
						if (headerRule != null) {
							headerRule.setVisibility(View.VISIBLE);
						}
						if (bodyText != null) {
							bodyText.setText(trackInfoShoutcast);
							bodyText.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerLine != null) {
							headerLine.setVisibility(View.GONE);
						}
						if (headerRule != null) {
							headerRule.setVisibility(View.GONE);
						}
						if (bodyText != null) {
							bodyText.setVisibility(View.GONE);
						}
					}
					headerLine = trackInfoView.findViewById(R.id.description_heading);
					headerRule = trackInfoView.findViewById(R.id.description_line);
					bodyText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headerLine != null) {
							headerLine.setVisibility(View.VISIBLE);
						}
						if (headerRule != null) {
							headerRule.setVisibility(View.VISIBLE);
						}
						if (bodyText != null) {
							bodyText.setText(trackInfoDescription);
							bodyText.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the dialog has been laid out;
							// run earlier, the restored offset would have no content to scroll
							// over.
							final ScrollView scrollView =
									(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headerLine != null) {
							headerLine.setVisibility(View.GONE);
						}
						if (headerRule != null) {
							headerRule.setVisibility(View.GONE);
						}
						if (bodyText != null) {
							bodyText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem item = pendingTrackItem;
				if (item != null && playlist == null) {
					// A lookup restored before the playlist is loaded waits for it
					// (PlaylistManagerReceiver).
				} else if (item != null) {
					// A live stream is queried for metadata unless its URL is the one that failed
					// last time; in that case the dialog opens straight away with empty stream
					// info.
					if (item.type.isLiveStream()) {
						if (hasNewUrl(item.url)) {
							pendingTrackItem = item;
							MetadataFetchTask downloadTask = new MetadataFetchTask(
									new Audio487559MetadataCallback(this, item));
							infoTask = downloadTask;
							downloadTask.execute(item.url);
						} else {
							showTrackInfoDialog(item, StreamInfo.empty());
						}
					} else {
						// Files get their tags read in the background, from assets or from a path;
						// the listener reports back through showTrackInfoDialog or a fallback.
						pendingTrackItem = item;
						TrackInfoListener callback = new Audio487559TagsListener(this, item);
						if (item.isAsset()) {
							AssetLoadTask assetTask = new AssetLoadTask(callback);
							infoTask = assetTask;
							try {
								String audioFileName = item.url;
								// Assets sit under the playlist folder when one is set. For
								// example, folder "sounds" and URL "a.mp3" open "sounds/a.mp3";
								// with no folder, "a.mp3" is opened as is.
								String assetPath = audioFileName;
								String folder = playlist.folder;
								if (folder != null && ! "".equals(folder)) {
									assetPath = folder + "/" + audioFileName;
								}
								AssetFileDescriptor fd = getAssets().openFd(assetPath);
								assetTask.execute(fd);
							} catch (IOException e) {
								// If the asset cannot be opened, the lookup state is cleared and a
								// fallback is posted so the progress dialog does not stay up.
								e.printStackTrace();
								infoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Audio487559FallbackTask(this, item));
								}
							}
						} else {
							FileTask fileTask = new FileTask(callback);
							infoTask = fileTask;
							fileTask.execute(item.url);
						}
					}
				} else {
					// With no pending item, an error task is posted so the dialog can be closed
					// and the error reported.
					if (handler != null) {
						handler.post(new Audio487559ErrorTask(this));
					}
				}
				break;
			}
		}
	}

	// Returns true if this URL differs from the last one that failed.
	private boolean hasNewUrl(String url) {
		boolean isNew = false;
		if (url != null) {
			isNew = (! url.equals(lastFailedUrl));
		}
		return isNew;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the dialog and refresh state that onCreate restores. The scroll offset is read from
	 * the view only while the info dialog is showing; otherwise the key is left out and onCreate
	 * restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackItem);
		}
		savedInstanceState.putString(BUNDLE_LAST_FAILED_URL, lastFailedUrl);
		savedInstanceState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
		savedInstanceState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Keys in the instance bundle and the launch intent; they must match the reads in onCreate.
	 */
	private static final String BUNDLE_FROM_NOTIFICATION = "fromNotification";
	private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_LAST_FAILED_URL = "LastBad7Html";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String INTENT_EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

	/**
	 * Request code for the write-settings screen. Storage permission requests use the setting
	 * types 1 to 3 as codes instead, so the two kinds never collide.
	 */
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Stored in pendingRequestType and also used as the request code for the storage permission.
	 */
	private static final int SETTING_TYPE_RINGTONE = 1;
	private static final int SETTING_TYPE_NOTIFICATION_SOUND = 2;
	private static final int SETTING_TYPE_ALARM_SOUND = 3;

	/**
	 * Context menu group ids; the group chooses the action and the item id carries the track
	 * index.
	 */
	private static final int AUDIO_CONTEXT_GROUP_RINGTONE = 1;
	private static final int AUDIO_CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
	private static final int AUDIO_CONTEXT_GROUP_ALARM_SOUND = 3;
	private static final int AUDIO_CONTEXT_GROUP_SHARE = 4;
	private static final int AUDIO_CONTEXT_GROUP_INFO = 6;
	private static final int AUDIO_CONTEXT_GROUP_CACHE_PLAY = 11;
	private static final int AUDIO_CONTEXT_GROUP_CACHE = 12;
	private static final int AUDIO_CONTEXT_GROUP_CACHE_REMOVE = 13;
	private static final int AUDIO_CONTEXT_GROUP_PLAY = 14;
	private static final int AUDIO_CONTEXT_GROUP_PLAY_NEW = 15;
	private static final int AUDIO_CONTEXT_GROUP_PAUSE = 16;
	private static final int AUDIO_CONTEXT_GROUP_STOP = 17;
	private static final int AUDIO_CONTEXT_GROUP_REWIND = 18;
	private static final int AUDIO_CONTEXT_GROUP_CACHE_DELETE = 19;

	private static final String KEY_STATUS_TEXT = "StatusText";


	/**
	 * Reacts to playback broadcasts only while the service is playing this screen's playlist. A
	 * state change redraws the rows, a position change moves the seek bar and time label, and an
	 * error message is shown in the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! isPlayingThisPlaylist()) {
				return;
			}
			if ("com.priderex.bupeng.voicechat.broadcast.STATE_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.priderex.bupeng.voicechat.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.priderex.bupeng.voicechat.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(seekPosition));
					}
				}
			} else if ("com.priderex.bupeng.voicechat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.priderex.bupeng.voicechat.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.priderex.bupeng.voicechat.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the ringtone service's result and error broadcasts; both are accepted without
	 * further action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No processing required.
			} else if ("com.priderex.bupeng.voicechat.SetRingtoneService.ERROR".equals(action)) {
				// No processing required.
			}
		}
	}

	/**
	 * Installs playlists the manager has produced. A new playlist is also handed to the service
	 * when the service had no playlist or held the one being replaced. After any broadcast, a
	 * track-info lookup that was waiting for the playlist starts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.priderex.bupeng.voicechat.Audio487559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, since it compares against the
				// old playlist.
				boolean set = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist)));
				// The stored repeat and shuffle modes override whatever the loaded file contains.
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Audio487559_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;
					setPlaylistFromLoad(playlist);
					updateList();
					// A freshly loaded playlist is saved back right away.
					savePlaylist();
					if (set) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.priderex.bupeng.voicechat.Audio487559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If no usable saved playlist exists, the playlist is expanded from resources
				// instead.
				expandPlaylist();
			} else if ("com.priderex.bupeng.voicechat.Audio487559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean set = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Audio487559_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;
					setPlaylistFromLoad(playlist);
					updateList();
					if (set) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				// Expansion is over, whether or not a playlist came back.
				stopRefreshSpinner();
			} else if ("com.priderex.bupeng.voicechat.Audio487559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No processing required.
			} else if ("com.priderex.bupeng.voicechat.Audio487559.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; only a failed expansion needs the spinner stopped.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
			// A lookup restored before the playlist was loaded starts now.
			if (playlist != null && pendingTrackItem != null && infoTask == null) {
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs in the background and brings cache entries in line with the files on disk and with
	 * playback. A pinned entry whose file is missing, or whose storage is unavailable, is
	 * unpinned. An unpinned DOWNLOADED entry is pinned if its file exists and reset to NONE if
	 * not. With a bound playback service it also starts QUEUED downloads when downloading is
	 * allowed, marks PLAYING or STREAMING entries that are no longer current as STOPPED, and
	 * records the current track's live state. It returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio487559 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			Playlist currentPlaylist = activity.playlist;
			boolean modified = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageOk = NetworkState.isStorageAvailable();
				boolean downloadOk = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// For any other playlist an empty item is used, so isSameTrack matches no row.
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = (isCurrentPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty());
					int size = activity.playlist.size();
					// The isCancelled check stops the loop early after cancel(true) from
					// startCacheTask or onStop.
					for (int i = 0; i < size && ! isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isCurrentTrack = item.isSameTrack(currentItem);
							if (activity.audioCacheService.isCached(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									boolean fileOk = (storageOk
											&& activity.hasCachedFile(cacheItem.fileName));
									if (! fileOk) {
										activity.audioCacheService.setPinned(url,
												false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileOk = (storageOk
											&& activity.hasCachedFile(cacheItem.fileName));
									if (fileOk) {
										activity.audioCacheService.setPinned(url,
												true);
									} else {
										activity.audioCacheService.setStatus(url,
												CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								// The state is read from the CacheItem fetched before the setStatus
								// calls above.
								CacheItem.CacheState state = cacheItem.state;
								if (downloadOk
										&& state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& ! item.type.isLiveStream()) {
										activity.audioCacheService.download(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (! isCurrentPlaylist || ! isCurrentTrack)) {
									activity.audioCacheService.setStatus(url,
											CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							// The current track's entry shows STREAMING or PLAYING while playing,
							// and PAUSED while paused; a stopped track keeps the state set above.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(url,
												CacheItem.CacheState.PLAYING);
									}
									modified = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url,
											CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without the playback service only the pin-versus-file check runs; rows
					// already consistent are skipped with continue, so modified is set only when
					// an entry changed.
					int size = activity.playlist.size();
					for (int i = 0; i < size && ! isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.isCached(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									if (storageOk && activity.hasCachedFile(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setPinned(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageOk && activity.hasCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setPinned(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(modified);
		}

		@Override
		protected final void onPostExecute(Object returnValue) {
			Boolean modified = (Boolean)returnValue;
			// The list is redrawn only if the task was not cancelled and at least one entry
			// changed.
			if (! isCancelled() && modified) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter
							= activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * False without a bound cache service or with a null or empty name; otherwise it checks that
	 * the file exists at the path the cache service gives for that name.
	 */
	private boolean hasCachedFile(String fileName) {
		return audioCacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Ends a lookup and shows its result. The task state is cleared at once so a new lookup can
	 * start, while the dialog work is posted to the UI-thread handler because callers may run
	 * elsewhere.
	 */
	void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String systemLineSeparator =
							System.getProperty("line.separator");
					String infoTitle;
					String shoutcastInformation;
					// The comparison is by identity with StreamInfo.empty(), so only that exact
					// instance counts as "no metadata".
					if (info != null && info != StreamInfo.empty()) {
						// The stream title goes under the track title after a blank line. For
						// example, "Radio" and "Song" give "Radio", an empty line and "Song"; an
						// empty stream title leaves just "Radio".
						infoTitle = (info.getTitle().length() > 0
								? item.title
								+ systemLineSeparator
								+ systemLineSeparator
								+ info.getTitle() : item.title);

						String onlineStatus = (info.online != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline));
						// Builds the stream-status section: online or offline, then current and
						// unique listeners, peak listeners, maximum listeners and bitrate, one per
						// line.
						shoutcastInformation = onlineStatus
								+ systemLineSeparator
								+ getString(R.string.metadata_current_listeners,
										Integer.valueOf(info.currentListeners),
										Integer.valueOf(info.uniqueListeners))
								+ systemLineSeparator
								+ getString(R.string.metadata_peak_listeners,
										Integer.valueOf(info.peakListeners))
								+ systemLineSeparator
								+ getString(R.string.metadata_max_listeners,
										Integer.valueOf(info.maxListeners))
								+ systemLineSeparator
								+ getString(R.string.metadata_bitrate,
										Integer.valueOf(info.bitrate));
					} else {
						infoTitle = item.title;
						shoutcastInformation = "";
					}
					trackInfoTitle = infoTitle;
					trackInfoShoutcast = shoutcastInformation;
					// Streams carry no tag data, so artist, album and year are emptied and their
					// sections hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewUrl(item.url);
				}
			});
		}
	}

	/**
	 * Describes an item for sharing and always wraps the result in the "listening to" string.
	 * Details come after the title in brackets: title "Song", album "A", artist "B" give "Song (A,
	 * B)"; with only an artist, "Song (B)". Remote items get " " plus the URL appended, and an
	 * item without a title is shown by its URL alone.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					result = title + " (";
					if (hasAlbum) {
						result += album;
						if (hasArtist) {
							result += ", " + artist;
						}
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasArtist) {
						result += artist;
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}
					result += ")";
				} else {
					result = title;
				}
				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					result = item.url;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the current track in step. If
	 * the service's playlist neither matches the shown one nor isSameAs the new one, the service
	 * is left alone. Otherwise the service's index is kept when it still holds the service's
	 * current item, and is searched for by item and then by URL when it does not.
	 */
	private void setPlaylistFromLoad(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (! servicePlaylist.matches(this.playlist)) {
					if (! servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| ! AudioItem.areSame(servicePlaylist.getItem(currentIndex),
							this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							// For example, if a track was inserted before the playing one, the
							// playing item moves from index 4 to 5 and is found there.
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied so the rows show playing or paused correctly; when
				// the service had no playlist, the new one is simply handed over.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 1;
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself is passed through the manager's
	 * static setter before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.priderex.bupeng.voicechat.Audio487559.PlaylistManager.action.SAVE", null, this,
				Audio487559_PlaylistManager.class);
		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", "Audio487559_playlist.json");
		Audio487559_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The text is kept so it can be written to the bundle and shown again after recreation; the
	 * view is looked up lazily.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * If the menu item does not exist yet, the request is recorded and onCreateOptionsMenu starts
	 * the spinner.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Asks the manager to rebuild the playlist from the four array resources and save it to the
	 * JSON file afterwards. The manager is given an empty playlist carrying the id, modes and
	 * owner class first. The spinner runs until PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.priderex.bupeng.voicechat.Audio487559.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio487559_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio487559/playlist_920167_797311_487559";
		expander.expandTrigger = Playlist.ExpandTrigger.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio487559_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio487559_track_files);
		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio487559_track_titles);
		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio487559_track_descriptions);
		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio487559_track_types);
		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", "Audio487559_playlist.json");
		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing the maximum age in milliseconds;
	 * the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		Intent intent = new Intent(
				"com.priderex.bupeng.voicechat.Audio487559.PlaylistManager.action.LOAD", null,
				this, Audio487559_PlaylistManager.class);
		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", "Audio487559_playlist.json");
		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Shows the current playlist, creating the adapter the first time and swapping its playlist
	 * after that. It then starts the cache sync, scrolls back to the saved row (0 if none), and
	 * plays any pending autoplay track.
	 */
	private void updateList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, this,
					this, playlist, R.layout.audio_list_row_audio487559);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter
					= (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheTask();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean sameServicePlaylist
							= playlist.isSameAs(audioService.getPlaylist());
					// Autoplay fires only if the service is stopped, or is paused on a different
					// playlist, so it never interrupts playback already going on; the request is
					// dropped either way.
					if (audioService.isStopped()
							|| (audioService.isPaused() && ! sameServicePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean sameServicePlaylist
							= playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && ! sameServicePlaylist)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

	}

	/**
	 * Runs the cache sync task once the cache and the playlist are both there.
	 */
	private void startCacheTask() {
		if (audioCacheService != null && playlist != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Makes index the current track and asks the service to play it. If the adapter has no item at
	 * that index nothing is sent, although the playlist index has already moved. Without a service
	 * nothing is sent either.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null;
				// If the service is not bound yet, the same play intent is used to bind, so the
				// connection callback runs once it is up.
				if (! serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds a playlist that isSameAs the one shown here.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null
				&& playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Applies the mode to the service and the playlist, stores its name under "REPEAT_MODE" for
	 * getRepeatMode to read, and shows the optional toast by reusing the single Toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs
				= getSharedPreferences("com.priderex.bupeng.voicechat.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						mode.name());
				editor.commit();
			}
		}
		if (toastString != null && toastString.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastString);
				toast.show();
			}
		}
	}

	/**
	 * Reads the stored mode name, defaulting to OFF. valueOf throws for a name that is not a
	 * constant, so the playlist, service and OFF fallbacks below are reached only when prefs is
	 * null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs
				= getSharedPreferences("com.priderex.bupeng.voicechat.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeString = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Starts from SEQUENTIAL, so this method returns SEQUENTIAL as written; the fallback chain
	 * runs only when mode is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and 0 is
	 * stored instead; commit writes synchronously.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Below API 23 the permission is granted at install time, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Stores the pending change and asks for confirmation. OK opens the system write-settings
	 * screen for this package, and the result comes back in onActivityResult with code 50. The
	 * other button, or cancelling the dialog, clears the pending change.
	 */
	private void requestWriteSettingsPermission(final int requestType,
												final int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.priderex.bupeng.voicechat"));
								startActivityForResult(intent,
										REQUEST_CODE_MANAGE_WRITE_SETTINGS);
								break;
							}
							default: {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Counts the device as phone-capable unless telephony reports PHONE_TYPE_NONE; a null
	 * TelephonyManager also counts as capable.
	 */
	private boolean isPhoneCapable() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button id it is given.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Sends the track to SetRingtoneService as the given RingtoneManager sound type. This needs
	 * external storage in the "mounted" state and a valid track, and the track must not be a live
	 * stream. A ringtone also needs a phone-capable device; each failure shows a toast naming the
	 * sound type.
	 */
	private void setAsSound(int trackIndex, int settingType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message =
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(settingType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (! isPhoneCapable()
							&& settingType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.priderex.bupeng.voicechat.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.priderex.bupeng.voicechat.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_TYPE",
								settingType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String message =
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(settingType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Turns a RingtoneManager type into its display name by reusing the variable for the string
	 * id. Any other type throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int settingType) {
		int localSettingType = settingType;
		switch (localSettingType) {
			case RingtoneManager.TYPE_RINGTONE: {
				localSettingType = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				localSettingType = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				localSettingType = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + localSettingType);
			}
		}
		return getString(localSettingType);
	}

	/**
	 * Records the request and checks the storage permission. Without it, the system is asked,
	 * through an explanation dialog first if the platform says one should be shown, using the
	 * setting type as request code so onRequestPermissionsResult can tell the kinds apart. With
	 * it, the setting type is mapped to a RingtoneManager type (for example 2 becomes
	 * TYPE_NOTIFICATION) and the pending request is cleared.
	 */
	private void saveWithPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// pendingRequestType still holds requestType here, because
										// the dialog's own cancel paths are the only ones that
										// reset it.
										ActivityCompat.requestPermissions(
												Audio487559.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									}
									default: {
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			switch(requestType) {
				case SETTING_TYPE_RINGTONE: {
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case SETTING_TYPE_NOTIFICATION_SOUND: {
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case SETTING_TYPE_ALARM_SOUND: {
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Finishes a storage request from saveWithPermission. The request code names the sound type
	 * and pendingTrackIndex gives the track; a denial or an empty result array does nothing. The
	 * pending values are cleared whatever the outcome, including after other codes are passed to
	 * the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			case SETTING_TYPE_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SETTING_TYPE_NOTIFICATION_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SETTING_TYPE_ALARM_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

}
