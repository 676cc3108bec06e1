package com.priderex.bupeng.voicechat;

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
 * The activity is its own button click listener and the adapter's item-click and context-menu
 * listener; updateTrackList passes it three times to the PlaylistAdapter constructor so list rows
 * call back into onItemClick and onCreateItemContextMenu.
 */
public class Audio487892 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean firstLaunch = true;

	/**
	 * A class to help with activity detection.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * This service plays audio.
	 */
	private AudioService audioService;

	/**
	 * The receiver used to listen for broadcasts from AudioService.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * This service caches audio files.
	 */
	private AudioCacheService cacheService;
	/**
	 * True while bound to the cache service. onStart sets it from bindService's return value, so a
	 * bind that fails is never unbound in onStop. It is cleared in onStop and on disconnect.
	 */
	private boolean cacheBound;

	/**
	 * Local broadcasts stay inside this process. It is obtained in onCreate and used to register
	 * the three receivers in onStart and unregister them in onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Registered in onStart and set back to null in onStop, so the null check in onStart registers
	 * a fresh receiver on every start without registering twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Receives load, expand, save and error results from the playlist manager; its lifetime
	 * follows onStart and onStop like the other receivers.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * A task to refresh the cached status of files.
	 */
	private CacheRefreshTask refreshTask;

	private RefreshTask cacheTask;

	/**
	 * Inflated once in onCreateDialog for the track-info dialog. onPrepareDialog fills its child
	 * views and onSaveInstanceState reads its scroll view's offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's scroll view. It is saved in onSaveInstanceState
	 * and scrolled back to in onPrepareDialog, so the description keeps its place across
	 * recreation. showTrackInfo resets it to 0 for each new lookup.
	 */
	int trackInfoScrollY;

	/**
	 * The track-info fields are written by showTrackInfo and read by onPrepareDialog, where a null
	 * or empty value hides that section's heading, line and text. All of them are saved and
	 * restored under their own keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info lookup is in progress or waiting. It is saved as a Parcelable under
	 * "GettingTrackInfo", so a lookup cut off by recreation restarts once a playlist exists. It is
	 * cleared when a result is shown, when the lookup is cancelled, or in onDestroy.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task. It is cancelled from the progress dialog's cancel listener and from
	 * onDestroy. A null value means nothing is in flight, which PlaylistManagerReceiver checks
	 * before it restarts a restored lookup.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Compared by hasNewUrl: a live-stream lookup whose URL equals this value skips the network
	 * fetch and shows the stored track info. It is saved under the key "LastBad7Html". volatile
	 * makes a write from any thread visible to the UI thread that reads it.
	 */
	volatile String lastFailedUrl;
	/**
	 * True when the track resources call for an expanded playlist file. It decides whether onStop
	 * saves the file, whether onRestart reloads it, and whether the menu keeps the refresh item.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, the first service connection or the next updateTrackList plays track 0 if the
	 * service is idle; both places clear it once acted on.
	 */
	private boolean autoPlayPending;

	/**
	 * Set in onRetainCustomNonConfigurationInstance, which the framework calls only while the
	 * activity is being torn down for recreation. onUserLeaveHint and onDestroy skip stopping
	 * playback while it is set, and onPause clears it again.
	 */
	private boolean configChanging;

	/**
	 * Gets the PlaylistAdapter in updateTrackList; playTrack and onServiceConnected cast its
	 * adapter to PlaylistAdapter.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The toolbar refresh item, kept only when refreshNeeded is true. Refresh progress is shown by
	 * expanding its action view, so it is null before the menu is built and after the item is
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request that arrived before refreshMenuItem existed. onCreateOptionsMenu
	 * replays it, and it is saved as "StartProgressWhenActionReady" so recreation keeps a pending
	 * request.
	 */
	private boolean progressRunning;
	/**
	 * Whether the options menu keeps the refresh item. It is set for expandable playlists and
	 * saved as "NeedRefreshAction".
	 */
	private boolean refreshNeeded;

	/**
	 * True while the track-info dialog is up; the dialog's OK button and cancel clear it. A
	 * restored true value also makes onCreate load the playlist file with a max age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They form a separate
	 * numbering from the permission request codes below, so sharing the value 2 does not clash.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Permissions requests

	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * These codes double as the pending sound type. requestPermissions passes the type as its
	 * request code, so onRequestPermissionsResult can switch on it to pick ringtone, notification
	 * or alarm.
	 */
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	/**
	 * Activity-result code for the system write-settings screen opened by requestWriteSettings and
	 * handled in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * These hold the user's choice while a permission dialog or settings screen is open; -1 means
	 * nothing is pending. Every result, decline or cancel path resets both fields.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Resolved once in onCreate through LabelResolver. Both share paths use it for the fallback
	 * "listening to" text when no track text is available.
	 */
	int labelResId = -1;

	/**
	 * The current playlist.
	 */
	private Playlist playlist;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Shows the track title or a status message.
	 */
	private TextView trackTitleView;

	/**
	 * The seek bar that shows the track position.
	 */
	private SeekBar seekBar;

	/**
	 * Looked up lazily, because the view may not exist yet when the first progress update arrives.
	 * progressRunnable and the POSITION_CHANGED broadcast both write the formatted position into
	 * it.
	 */
	private TextView timeCurrentView;

	/**
	 * The color of the toolbar.
	 */
	private int toolbarColor;

	/**
	 * Used to display toast messages.
	 */
	private Toast toast = null;

	private static final int UNSET_TIME = -536870913;

	private int unsetPosition = UNSET_TIME;

	private int unsetDuration = UNSET_TIME;

	/**
	 * The last status text put into the TextView. We need to keep track of this because that TextView may not exist
	 * when the activity is created.
	 */
	private String statusText;

	/**
	 * True if we are bound to the AudioService.
	 */
	private boolean serviceBound = false;

	/**
	 * True if we have called bindService but haven't connected yet.
	 */
	private boolean bindRequested = false;

	/**
	 * Feature switches that decide which context-menu entries onCreateItemContextMenu adds and
	 * whether onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the toolbar; when true, the item
	 * is pinned as an action with a share icon.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * Used as a 'toggle' to create a blinking time display effect.
	 */
	private boolean timeVisible = false;

	/**
	 * A message handler, used to post Runnables for the track info dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * The device's display rotation when the activity is created.
	 */
	private int initialRotation = -1;

	/**
	 * The index of a track to autoplay when the audio service first connects. Will be -1 if there is no autoplay
	 * request.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Identifies the activity type for analytics purposes.
	 *
	 * @return the activity type.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	/**
	 * Called when we are connected to the AudioService.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		/**
		 * Gets the audio service so we can call its methods.
		 */
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder) {
			// The binder is cast to ServiceBinder and the service is taken from its reference. The
			// null check on audioService below covers an empty reference.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Pass our playlist to the service.
			if (playlist != null && audioService != null) {
				// If the service has no playlist yet, or an empty one, this activity's playlist is
				// handed over with player type 1 and autoplay off.
				final Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				} else {
					// When the service already holds an equivalent playlist, the service's object
					// is adopted, so the current index and play state shown match what is playing.
					// A different playlist in the service is left untouched.
					if (playlist.isSameAs(svcPlaylist)) {
						// The service's playlist has the most recent track info.
						playlist = svcPlaylist;

						audioService.playerType = 1;
						audioService.setAutoPlay(false);

						// Update the list display.
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(svcPlaylist);
					}
				}

				// If we were asked to play a track, do so.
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

		/**
		 * Removes the audio service reference when it exits.
		 */
		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the bound flag is cleared here; audioService itself stays set until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Manages connection to the cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		/**
		 * Gets the audio cache service so we can call its methods.
		 */
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder) {
			// The service is taken from the binder like the audio service above, and the bound
			// flag is set again.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// Points the cache service at the shared cache file and hands it this screen's own
			// cache file to merge. The refresh task then runs at once if the playlist already
			// exists; otherwise updateTrackList starts it later.
			cacheService.setCurrent("audio_cache.dat");
			cacheService.mergeAndDelete("Audio487892_cache.dat");
			startCacheTask();
		}

		/**
		 * Removes the audio cache service reference when it exits.
		 */
		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Clearing the flag stops onStop from unbinding a connection that has already gone
			// away.
			cacheBound = false;
			cacheTask = null;
		}
	};

	/**
	 * Timer used to blink the time display.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		// Each tick applies the current timeVisible value and then flips it, so consecutive ticks
		// alternate between visible and invisible.
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				final int visibility = timeVisible ? View.VISIBLE : View.INVISIBLE;
				timeCurrentView.setVisibility(visibility);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the service for its position, updates the seek bar and time label, and reposts itself
	 * through the seek bar every 1000 ms while the service reports playing. It stops rescheduling
	 * once playback stops or the seek bar or service is gone.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					// A position of -1 means the service has none. The bar still gets -1 and the
					// label shows "0:00" instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);

						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}

						if (timeCurrentView != null) {
							final String timeText = TimeFormatter.format(position);
							timeCurrentView.setText(timeText);
						}
					} else {
						seekBar.setProgress(position);

						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}

						if (timeCurrentView != null) {
							timeCurrentView.setText("0:00");
						}
					}

					// The repost is tied to seekBar, so the Runnable runs on the UI thread with
					// the view it updates.
					if (audioService.isPlaying()) {
						// Repost this Runnable in a second.
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds share text: the title, then whichever of album, artist and year are non-empty in
	 * brackets, comma-separated, then the URL for remote items. Without a title the URL alone is
	 * used. The result is passed through the listening_to format. Example: title "Rain", no album,
	 * artist "Ann", year "1999" gives "Rain (Ann, 1999)". A null track passes an empty string into
	 * the format.
	 */
	private String buildTrackLabel(AudioItem track) {
		String text = "";

		if (track != null) {
			if (track.title != null && track.title.length() > 0) {
				final String title = track.title;

				String album = track.album;
				String artist = track.artist;
				String year = track.year;

				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				String titleText = title;

				// The bracket is opened only when at least one extra field exists, so a bare title
				// stays "Rain" with no empty "()".
				if (hasAlbum || hasArtist || hasYear) {
					titleText += " (";

					if (hasAlbum) {
						titleText += album;

						if (hasArtist) {
							titleText += ", " + artist;
						}

						if (hasYear) {
							titleText += ", " + year;
						}
					} else if (hasArtist) {
						titleText += artist;

						if (hasYear) {
							titleText += ", " + year;
						}
					} else if (hasYear) {
						titleText += year;
					}

					titleText += ")";
				}

				// Remote items also get their address appended.
				text = track.isRemote() ? (titleText.length() > 0 ? titleText + " " : titleText) + track.url : titleText;
			} else if (track.url != null && track.url.length() > 0) {
				text = track.url;
			}
		}

		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Stores the sound type and track first, so the permission callbacks know what to set. If
	 * storage write is already granted, the matching setTrackAsSound runs at once and the pending
	 * values are cleared. Otherwise the permission is requested, after an explanation dialog when
	 * the platform says one should be shown.
	 */
	private void requestStorageAndSet(final int type, final int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		// Storage write access is checked here; system-settings write access has already been
		// checked by the context-menu caller.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						// The positive button requests the permission with the stored type as
						// request code. Any other button clears the pending choice, and so does
						// cancelling the dialog.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio487892.this,
								                                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
								                                  pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                                  type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				// Each request code maps to one RingtoneManager type; a code outside these three
				// does nothing but still clears the pending values below.
				case REQUEST_SET_RINGTONE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_SET_NOTIFICATION:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_SET_ALARM:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sets up the list, restores the track-info and menu state from the bundle, then picks one of
	 * three playlist paths. If the manager is still busy, the result comes later by broadcast. If
	 * the playlist is not expandable, it is built synchronously from resources. Otherwise the
	 * saved JSON file is loaded in the background.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio487892_activity_title);

		// setHasFixedSize is allowed because row changes never change the RecyclerView's own size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// labelResId starts at -1, so the label is resolved only once per instance.
		if (labelResId == -1) {
			labelResId = LabelResolver.getLabelResId(this);
		}

		boolean gettingTrackInfo = false;
		// The bundle is read before the playlist is set up, because whether the info dialog or a
		// lookup was active changes the file max age chosen below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastFailedUrl = savedInstanceState.getString("LastBad7Html");

			// A restored pending item means a lookup was interrupted. Its lookup restarts once a
			// playlist exists, through onPrepareDialog or PlaylistManagerReceiver.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// statusText is shown again at once, so an error or status message survives rotation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showTrackTitle(statusText);
			}

			// These menu and expansion flags are restored so onCreateOptionsMenu and onStop behave
			// as they did before recreation.
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// AutoPlayTrack defaults to -1, meaning no autoplay request; it is consumed by
		// onServiceConnected or updateTrackList.
		final Intent intent = getIntent();
		if (intent != null) {
			// See if we should autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is already loading, no playlist is built here; the result arrives
		// through PlaylistManagerReceiver. Expandability is recomputed only on a fresh start,
		// since a restored bundle already holds it.
		if (Audio487892_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				// Check if we expected to find a playlist file
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio487892_track_types, R.array.Audio487892_track_files);
				refreshNeeded = playlistExpandable;
			}

			// If the manager is in the middle of an expansion, the refresh progress is shown; it
			// is replayed once the menu item exists.
			if (Audio487892_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		} else {
			// Not loading: the resource arrays decide whether a playlist file is needed.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio487892_track_types, R.array.Audio487892_track_files);
			if (!playlistExpandable) {
				// Build the playlist from the resources.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The fixed id lets isSameAs and the manager recognise this playlist across builds
				// and saves. The four resource arrays supply files, titles, descriptions and types
				// per track.
				expander.id = "Audio487892/playlist_920167_797311_487892";
				final Playlist.PlaylistExpander loaded = expander.addTracks(this,
				           R.array.Audio487892_track_files,
				           R.array.Audio487892_track_titles,
				           R.array.Audio487892_track_descriptions,
				           R.array.Audio487892_track_types);
				// Repeat and shuffle come from the stored preferences, not from the resources, so
				// user choices persist across launches.
				loaded.expandTrigger = Playlist.ExpandTrigger.MANUAL;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();

				updateTrackList();
			} else {
				// An expandable playlist keeps the refresh item in the menu.
				refreshNeeded = true;

				// Load playlist in background
				final long maxAge = showingTrackInfo || gettingTrackInfo ? 0L : 86400000L;
				// The max age is 0 when the info dialog was showing or a lookup was pending, and
				// 86400000 ms (24 hours) otherwise. The value is passed to the manager as
				// MAX_AGE_MILLISECS.
				loadPlaylistFile(maxAge);
			}
		}


		// Hardware volume keys on this screen adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showContentAd(this, adLayout);

		// The rotation at creation is compared in onPause, so a pause that comes with a different
		// rotation does not stop playback.
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display disp = wm.getDefaultDisplay();
		if (disp != null) {
			initialRotation = disp.getRotation();
		}
	}

	/**
	 * Starts the playlist manager with a LOAD action, the JSON file name and a max age in
	 * milliseconds. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads
	 * to expandPlaylist.
	 */
	private void loadPlaylistFile(final long maxAgeMillis) {
		final Intent intent = new Intent("com.priderex.bupeng.voicechat.Audio487892.PlaylistManager.action.LOAD",
				null,
				this,
				Audio487892_PlaylistManager.class);

		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", "Audio487892_playlist.json");
		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Checks the repeat submenu entry that matches the stored mode on each menu preparation,
		// so the check mark follows changes made with the repeat indicator button.
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();

				int id;
				// A mode outside the three known values falls back to the "off" entry.
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}

				final MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		// The share item is either pinned as an always-shown action with an icon or removed,
		// depending on shareMenuVisible.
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

		// The refresh item exists only when refreshNeeded is set. refreshMenuItem is captured so
		// progress can be expanded and collapsed on it later.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// A progress request recorded before the menu existed is replayed now that the item is
			// available.
			if (progressRunning) {
				// Our action item doesn't exist the first time.
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		// Calls the base class's three-argument menu setup with the inflater already used here.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles menu item click events.
	 *
	 * @param item MenuItem
	 *
	 * @return see android.support.v4.app.FragmentActivity#onOptionsItemSelected(MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Cases that set handled return true; any other id goes to the superclass.
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// Scrolls only when there is a current index and playback is not stopped;
				// otherwise a toast says there is no current track.
				if (playlist != null && playlist.getCurrentIndex() != -1 && playlist.playbackState != AudioService.State.Stopped) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}

			// The list position is saved first, so updateTrackList can scroll back to it once the
			// expanded playlist arrives.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			// Repeat changes from the menu pass null text, so no toast is shown, unlike the repeat
			// indicator button.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode,
					              null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode,
					              null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode,
					              null);
					handled = true;
				}
				break;
			}

			// Share text comes from the service's now-playing text when it has a track, skipping
			// the placeholder no_track string, plus the URL of a remote item. Otherwise it comes
			// from the playlist's current item. An empty result falls back to the app label.
			case R.id.share: {
				String text = "";

				if (audioService != null && audioService.hasCurrentTrack()) {
					final String name = audioService.getNowPlayingText();
					if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, name);
					}

					// If we have a remote item, append its address.
					final AudioItem currentItem = audioService.getCurrentItem();
					// The URL is appended even when the now-playing text was skipped, in which
					// case it becomes the whole text.
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.url;
					}
				} else {
					// Use the selected track.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						final AudioItem track = playlist.getCurrentItem();
						text = buildTrackLabel(track);
					}
				}

				// Both earlier branches can leave the text empty, for example when no track is
				// selected.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, LabelResolver.getLabel(this, labelResId));
				}

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}

			case R.id.shuffle_mode_on: {
				final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}

			// Stop goes through a started-service intent with the service's own stop action, not a
			// direct call.
			case R.id.stop: {
				if (audioService != null) {
					final Intent svcIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(svcIntent);
				}

				handled = true;
				break;
			}
		}

		// Unhandled ids are passed to the superclass, whose result is returned as is.
		if (!handled) {
			final boolean result = super.onOptionsItemSelected(item);
			if (result) {
				// Menu item handled
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Pushes the mode into three places: the service if bound, the local playlist, and the
	 * preference REPEAT_MODE, stored by enum name so getRepeatMode can read it back with valueOf.
	 * commit writes the preference synchronously. A non-empty text is shown in the single reused
	 * toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String text) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		final SharedPreferences prefs = getSharedPreferences("com.priderex.bupeng.voicechat.SoundBoardActivity", 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
					             mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			if (text != null && text.length() > 0) {
				// One Toast is reused, so quick repeated taps replace the message instead of
				// queueing several toasts.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	/**
	 * Stops playback when the activity is paused without a change of display rotation.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Stops playback only when the display rotation still equals the value recorded in
		// onCreate; a pause that comes with a different rotation lets playback continue.
		if (audioService != null && audioService.isPlaying()) {
			final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			final Display disp = wm.getDefaultDisplay();
			if (disp != null) {
				final int rotation = disp.getRotation();
				if (initialRotation == rotation) {
					final Intent svcIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(svcIntent);
				}
			}
		}

		// Remember the list position.
		saveListPosition();

		// Cleared so a configuration flag from an earlier recreation does not suppress the stop in
		// onUserLeaveHint.
		configChanging = false;
	}

	@Override
	protected void onStop() {
		// Undoes what onStart set up: it saves an expandable playlist, cancels the cache refresh,
		// unbinds both services, unregisters the three receivers, drops cached view references and
		// collapses the refresh progress.
		super.onStop();

		// Save the playlist file.
		if (playlistExpandable) {
			// The file is saved only when the manager is not already saving, so two SAVE requests
			// do not overlap.
			if (!Audio487892_PlaylistManager.isSaving(this)) {
				savePlaylistFile();
			}
		}

		// cancel(true) makes the task's loop stop at its next isCancelled check.
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}

		// Unbind from the service and unregister for broadcasts.
		if (serviceBound || bindRequested) {
			// Unbinding also covers the case where bindService was called but the connection never
			// arrived, because the connection is registered from the moment bindService is called.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// The receiver fields are nulled so onStart registers fresh ones on the next start.
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again on demand, so a stale reference is not kept while
		// stopped.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * The playlist is handed to the manager through its static setCurrentPlaylist before the SAVE
	 * intent is started; the intent carries only the file name.
	 */
	private void savePlaylistFile() {
		final Intent intent = new Intent("com.priderex.bupeng.voicechat.Audio487892.PlaylistManager.action.SAVE",
				null,
				this,
				Audio487892_PlaylistManager.class);

		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", "Audio487892_playlist.json");

		Audio487892_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void showPermissionDialog(final String message,
	                                  final DialogInterface.OnClickListener onClickListener,
	                                  final DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one click listener, which tells them apart by the which argument.
		// Cancelling by back or an outside touch goes to the separate cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Checks whether a URL differs from the last one whose lookup failed.
	 *
	 * @param url The URL to check.
	 *
	 * @return True if the URL is different than what we saw last time.
	 */
	private boolean hasNewUrl(final String url) {
		// A null URL counts as not new, so a stream without a URL never starts a fetch.
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * Checks whether the cached copy of a file exists on disk.
	 */
	private boolean cacheFileExists(final String path) {
		// False when the cache service is unbound or the path is null or empty; otherwise the path
		// is resolved through getCachePath and checked on disk.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachePath(path)).exists();
	}

	/**
	 * Replaces the service's playlist, keeping the service's current track selected.
	 */
	private void syncPlaylist(final Playlist newPlaylist) {
		// Hands newPlaylist to the service while keeping the service's current track. If the
		// service's playlist neither matches playlist nor is the same as newPlaylist, the service
		// is left untouched. Otherwise the playback state is copied and the service receives
		// newPlaylist with player type 1.
		if (audioService != null && newPlaylist != null) {
			final Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				// When the service's playlist does not match playlist, the current index has to be
				// carried over into newPlaylist.
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's own index is kept when the item at that index is the service's
					// current item. Otherwise the current item is searched for in newPlaylist,
					// first as an item and then by URL. Example: the service plays "b.mp3", which
					// sits at index 3 in newPlaylist, so the index becomes 3.
					int index = svcPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(current.url);
							}
						} else {
							index = -1;
						}
					}

					// A -1 or out-of-range index leaves newPlaylist's current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copying the state lets the list rows show playing or paused for the carried-over
				// track.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Runs each time showDialog is called for an id. The info dialog is refilled from the
	 * trackInfo fields, and the progress dialog is where a lookup actually starts.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_SHOW_TRACK_INFO: {
				// The dialog is filled only while showingTrackInfo is set and the view from
				// onCreateDialog exists.
				if (showingTrackInfo && trackInfoView != null) {
					// Title.
					final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String title = trackInfoTitle;

						// A missing title is replaced with the track_has_no_title string, not left
						// blank.
						if (title == null || title.length() == 0)
							title = getString(R.string.track_has_no_title);

						titleText.setText(title);
					}

					// Artist (optional).
					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

					// Each optional section toggles its heading, divider line and text together,
					// so a section with no value leaves no empty heading. Artist, album, year,
					// stream status and description follow the same pattern.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					// Album (optional).
					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					// Year (optional).
					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					// Shoutcast info (optional).
					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					// Description.
					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								// The scroll is posted so it runs after the new description text
								// has been laid out; scrolling earlier would use the old content
								// height.
								sv.post(new Runnable() {
									@Override
									public final void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			// Starts a lookup for pendingTrackItem. Live streams fetch stream metadata. Bundled
			// assets are opened through the AssetManager. Other tracks are read as files. Each
			// result goes to a callback that ends in showTrackInfo or a fallback.
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem track = pendingTrackItem;

				// With a restored lookup but no playlist yet, nothing starts;
				// PlaylistManagerReceiver shows this dialog again once a playlist arrives.
				if (track != null && playlist == null) {
					// A lookup restored before the playlist is loaded waits for it (PlaylistManagerReceiver).
				} else if (track != null) {
					if (track.type.isLiveStream()) {
						final String url = track.url;

						// A URL that failed last time is not fetched again; the track's own info
						// is shown with StreamInfo.empty().
						if (hasNewUrl(url)) {
							pendingTrackItem = track;
							final MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio487892MetadataCallback(this, track));
							trackInfoTask = fetchTask;
							fetchTask.execute(url);
						} else {
							// This URL failed before, so show what we already know.
							showTrackInfo(track, StreamInfo.empty());
						}
					} else {
						pendingTrackItem = track;

						final TrackInfoListener metadataListener = new Audio487892TagsListener(this, track);

						// The asset path is prefixed with the playlist folder when one is set.
						// Example: folder "sounds" and url "bell.mp3" open "sounds/bell.mp3".
						if (track.isAsset()) {
							final AssetLoadTask assetTask = new AssetLoadTask(metadataListener);
							trackInfoTask = assetTask;
							try {
								final String fileName = track.url;
								final String folder = playlist.folder;
								final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (final IOException e) {
								// If the asset cannot be opened, the lookup state is cleared and a
								// fallback task is posted to the handler, so the dialog work
								// happens after this prepare call returns.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Audio487892FallbackTask(this, track));
								}
							}
							// Returning here skips the file-based task below, which applies only
							// to non-asset tracks.
							return;
						}

						final FileTask fileTask = new FileTask(metadataListener);
						trackInfoTask = fileTask;

						fileTask.execute(track.url);
					}
				} else {
					// With no pending track at all, a task reporting that info is unavailable is
					// posted.
					if (handler != null) {
						handler.post(new UnableToGetTrackInfoTask(this));
					}
				}

				break;
			}

			default:
				break;
		}
	}

	/**
	 * Called with a lookup result; the lookup state is cleared at once. The dialog changes are
	 * posted to the handler, so they run on the main thread after the current callback. The info
	 * dialog is then filled from the track and the stream info.
	 */
	void showTrackInfo(final AudioItem track, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog, not dismiss, makes the next lookup create a new progress
					// dialog.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					final String newLine = System.getProperty("line.separator");

					// StreamInfo.empty() is compared by reference and treated as no stream info.
					if (info != null && info != StreamInfo.empty()) {
						// A non-empty stream title is put under the track title after two line
						// separators. Example: "Morning" and "Live now" give "Morning", a blank
						// line, then "Live now".
						if (info.getTitle().length() > 0) {
							trackInfoTitle = track.title + newLine + newLine + info.getTitle();
						} else {
							trackInfoTitle = track.title;
						}

						String status;
						// A non-zero online value selects the online status string.
						if (info.online != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}

						// The status text gets one line each for current and unique listeners,
						// peak, maximum and bitrate, each from its own format string.
						status += newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						status += newLine + getString(R.string.metadata_peak_listeners, info.peakListeners);
						status += newLine + getString(R.string.metadata_max_listeners, info.maxListeners);
						status += newLine + getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = status;
					} else {
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}

					// The stream path has no artist, album or year, so those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = track.description;

					trackInfoScrollY = 0;

					// Setting the flag before showDialog lets onPrepareDialog, which runs inside
					// showDialog, fill the view.
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);

					hasNewUrl(track.url);
				}
			});
		}
	}

	/**
	 * Each dialog is created once per id and reused by the framework until removeDialog is called
	 * for that id.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO: {
				final Context context = this;
				final LayoutInflater inflater = LayoutInflater.from(context);
				// The inflated view is kept in trackInfoView, because onPrepareDialog and
				// onSaveInstanceState look up its children later.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				// Both OK and cancel clear showingTrackInfo, so a later save does not restore a
				// closed dialog.
				return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}

			// An indeterminate progress dialog is shown while a lookup runs; its prepare step
			// starts the lookup.
			case DIALOG_GETTING_TRACK_INFO: {
				final ProgressDialog dialog = new ProgressDialog(this);

				final String message = getString(R.string.getting_track_info);

				dialog.setMessage(message);
				dialog.setIndeterminate(true);

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						// Cancelling stops the running task, drops the pending item so it is not
						// restored, and removes the dialog so the next lookup creates a fresh one.
						// Without a running task, the cancel does nothing further.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingTrackItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Load updated playlist.
		if (playlistExpandable) {
			// Only expandable playlists react on restart; the manager's last status decides the
			// step.
			AdManager.reset();

			final PlaylistStatus status = Audio487892_PlaylistManager.readStatus(this);

			// EXPANDED leads to a full expansion again. SAVED reloads the file with a 24-hour max
			// age. Any other status leaves the current playlist as it is.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				final long ageMillis = 86400000L;
				loadPlaylistFile(ageMillis);
			}
		}
	}

	/**
	 * Binds to the soundboard service and registers the broadcast receivers.
	 */
	@Override
	protected void onStart() {
		// Binds both services, guarded by flags so repeated starts do not bind twice, and
		// registers the three local receivers that onStop removes.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the AudioService.
		if (!serviceBound && !bindRequested) {
			// bindRequested is set before bindService, so a second onStart before the connection
			// arrives does not bind again.
			bindRequested = true;

			final Intent intent = new Intent("com.priderex.bupeng.voicechat.soundboard.action.START", null, this,
					SoundboardService.class);
			// The bind intent targets SoundboardService with player type 1, the same value this
			// screen writes into the service's playerType field.
			intent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 1);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service while started.
		if (!cacheBound) {
			// cacheBound takes bindService's result, so a failed bind leaves it false and is
			// retried on the next start.
			cacheBound = bindService(new Intent("com.priderex.bupeng.voicechat.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for broadcasts from the AudioService.
		if (audioReceiver == null) {
			// The audio receiver listens for state, now-playing text, position, track and error
			// broadcasts from the audio service.
			final IntentFilter filter = new IntentFilter("com.priderex.bupeng.voicechat.broadcast.STATE_CHANGED");
			filter.addAction("com.priderex.bupeng.voicechat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.priderex.bupeng.voicechat.broadcast.POSITION_CHANGED");
			filter.addAction("com.priderex.bupeng.voicechat.broadcast.TRACK_CHANGED");
			filter.addAction("com.priderex.bupeng.voicechat.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// The ringtone receiver listens for the success and error broadcasts of
		// SetRingtoneService.
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.priderex.bupeng.voicechat.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Listen for broadcasts from the PlaylistManager.
		if (playlistReceiver == null) {
			// The playlist receiver listens for every result the playlist manager can report,
			// including errors.
			final IntentFilter filter = new IntentFilter("com.priderex.bupeng.voicechat.Audio487892.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.priderex.bupeng.voicechat.Audio487892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.priderex.bupeng.voicechat.Audio487892.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.priderex.bupeng.voicechat.Audio487892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.priderex.bupeng.voicechat.Audio487892.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Stops playback when the user leaves the screen, unless a configuration change is under
		// way.
		if (audioService != null && !configChanging && audioService.isPlaying()) {
			final Intent svcIntent = new Intent(audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
			startService(svcIntent);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// The flag is set before calling super; the framework calls this only while destroying the
		// activity for recreation.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	private void startRefreshProgress() {
		// If the refresh item does not exist yet, the flag stays true so onCreateOptionsMenu can
		// replay it. Once the action view is expanded, the flag is cleared.
		progressRunning = true;

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		}
	}

	/**
	 * Collapses the action view if the item exists and always clears the pending flag, so a later
	 * menu build does not replay an old request.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressRunning = false;
	}

	/**
	 * Saves everything onCreate reads back: the pending lookup, the failed URL, the dialog flag
	 * and fields, the menu flags, the expansion flag and the status text.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved only when set; onCreate treats its absence as no lookup in
		// progress.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is captured only while the dialog is visible; otherwise no offset is
		// saved and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);

		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Keys match the ones onCreate reads.
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onDestroy() {
		// Stop playback unless the activity is only being recreated.
		if (audioService != null && !configChanging) {
			// Stops playback only when not recreating and the service reports playing.
			if (audioService.isPlaying()) {
				final Intent svcIntent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(svcIntent);
			}
		}

		// Cancelling the lookup keeps its callback from touching this destroyed instance.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		// Drops the service reference; the unbind has already happened in onStop.
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Returning from the system write-settings screen: if writing is now allowed, the
			// stored request continues with the storage step, otherwise the pending values are
			// cleared.
			case REQUEST_WRITE_SETTINGS: {
				if (canWriteSystemSettings()) {
					// Both pending values must still be set, because a dialog cancel may have
					// cleared them first.
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						requestStorageAndSet(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
	                                       final String permissions[],
	                                       final int[] grantResults) {
		// Each case uses pendingTrackIndex, which requestStorageAndSet stored before asking. An
		// empty grant array means the request was cancelled, and nothing is set then.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_SET_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_SET_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Cleared for every request code, including ones passed to the superclass.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id encodes the track position; onContextItemSelected decodes both.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		// Show a context menu that indicates what we can do with this
		// item.
		if (playlist != null && playlist.isValidIndex(position)) {
			// A missing item still gets a generic header and the sound entries below, but no
			// track-info entry.
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				// If the device does not have a telephony service (i.e.,
				// it is not a phone), do not allow setting ringtone.
				if (hasTelephony()) {
					// The ringtone entry appears only on devices that report telephony.
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Once delayed ads can load, the content ad is requested again into the same layout used in
	 * onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showContentAd(this, adLayout);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem mi) {
		boolean handled = false;

		// The item id carries the track position; -1 is not a track and goes to the superclass.
		final int trackIndex = mi.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(mi);
		}

		// The group id selects the action. Groups besides the ones added in
		// onCreateItemContextMenu (11 to 19) are handled here too.
		final int groupId = mi.getGroupId();
		switch (groupId) {
			// Track info stores the item as the pending lookup and shows the progress dialog,
			// whose prepare step starts the lookup.
			case 6: {
				// Track info.
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						item.type.isLiveStream();
						pendingTrackItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			// Resets the saved progress of a track. For the service's current track it also seeks
			// to 0; otherwise only the cache service's stored progress is cleared. The rows are
			// refreshed only when something was reset.
			case 18: {
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(trackIndex), 0);
						}

						handled = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUrl(trackIndex), 0);
						handled = true;
					}

					if (handled) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			// Both groups play the chosen track.
			case 15:
			case 14:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Setting a sound needs system-settings write access first, then storage access, and
			// each step may show its own dialog. The type and track ride along in the pending
			// fields.
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSystemSettings()) {
						requestStorageAndSet(REQUEST_SET_RINGTONE, trackIndex);
					} else {
						requestWriteSettings(REQUEST_SET_RINGTONE, trackIndex);

					}

					return true;
				}

				break;
			}

			case 2: {
				if (notificationEnabled) {
					if (canWriteSystemSettings()) {
						requestStorageAndSet(REQUEST_SET_NOTIFICATION, trackIndex);
					} else {
						requestWriteSettings(REQUEST_SET_NOTIFICATION, trackIndex);
					}

					return true;
				}

				break;
			}

			case 3: {
				if (alarmEnabled) {
					if (canWriteSystemSettings()) {
						requestStorageAndSet(REQUEST_SET_ALARM, trackIndex);
					} else {
						requestWriteSettings(REQUEST_SET_ALARM, trackIndex);

					}

					return true;
				}

				break;
			}

			// Share builds the text with buildTrackLabel and falls back to the app label. A
			// missing item or playlist shows an error toast, and the case then breaks out.
			case 4: {
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						final AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							String text = buildTrackLabel(track);

							if (text.length() == 0) {
								text = getString(R.string.listening_to, LabelResolver.getLabel(this, labelResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}

				break;
			}

			// Download then play: builds a PendingIntent that asks AudioService to play this index
			// of this playlist. It carries a nested PendingIntent that reloads the playlist file,
			// and hands both to the cache service with autoplay set. Live streams and items that
			// cannot be downloaded are skipped.
			case 11: {
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Separate request codes from RequestCodeGenerator keep the two
						// PendingIntents distinct, so one does not replace the other.
						final int requestCode = RequestCodeGenerator.next();
						final String title = item.title;

						final Intent playTrackIntent = new Intent("com.priderex.bupeng.voicechat.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playTrackIntent.putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX", trackIndex);
						playTrackIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 1);
						if (playlist != null) {
							playTrackIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYLIST_ID", playlist.id);
						}
						playTrackIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYLIST_MANAGER_PREFIX", Audio487892_PlaylistManager.getActionPrefix());
						// A title is added only when non-empty.
						if (title != null && !title.isEmpty()) {
							playTrackIntent.putExtra("com.priderex.bupeng.voicechat.extra.TITLE", title);
						}

						final Intent loadIntent = Audio487892_PlaylistManager.createLoadIntent(this,
								"Audio487892_playlist.json");
						final PendingIntent playlistLoadIntent = PendingIntent.getService(this,
								RequestCodeGenerator.next(),
								loadIntent,
								0);
						playTrackIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

						final PendingIntent playIntent = PendingIntent.getService(this,
								requestCode,
								playTrackIntent,
								0);

						if (playIntent != null) {
							// If item has not been downloaded yet, start download.
							// The service will submit intent to play when done.
							if (cacheService != null) {
								// With the cache service bound the call is direct; otherwise a
								// DOWNLOAD intent with the same URI, autoplay flag and
								// PendingIntent is started.
								cacheService.download(item.url,
										false,
										true,
										playIntent);
							} else {
								final Intent downloadIntent = new Intent("com.priderex.bupeng.voicechat.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", item.url);
								downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY_INTENT", playIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						// A null PendingIntent means the play request could not be built; a toast
						// reports it and the item still counts as handled.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}

				break;
			}

			// Download only: same checks as above, with no play intent and autoplay off.
			case 12: {
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item.url);
							return true;
						}

						final Intent downloadIntent = new Intent("com.priderex.bupeng.voicechat.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", item.url);
						downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}

				break;
			}

			// Cancelling a download needs the bound cache service; without it the case breaks out.
			case 13: {
				if (playlist != null && cacheService != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						final String path = item.url;
						cacheService.cancelDownload(path);
						return true;
					}
				}
				break;
			}

			// Pause and stop act only on the service's current track of this same playlist; for
			// any other row the case breaks out.
			case 16: {
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);

						final Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(pauseIntent);
						return true;
					}
				}
				break;
			}

			case 17: {    // Stop
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);

						final Intent stopIntent = new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(stopIntent);
						return true;
					}
				}
				break;
			}

			// Deleting the cached copy goes through the bound service or, when unbound, a DELETE
			// intent with the item URI.
			case 19: {
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCached(item.url);
							return true;
						}

						final Intent deleteIntent = new Intent("com.priderex.bupeng.voicechat.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", item.url);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			}

			// Unknown groups go to the superclass.
			default:
				return super.onContextItemSelected(mi);
		}

		// Cases that break out of the switch report the item as handled.
		return true;
	}

	/**
	 * Shows the track title or a status message.
	 */
	private void showTrackTitle(final String title) {
		// statusText is stored even when the view does not exist yet, so onSaveInstanceState keeps
		// it and onCreate shows it again.
		statusText = title;

		// The view is looked up lazily; onStop and playTrack clear the cached reference, which
		// forces a fresh lookup here.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int viewId = view.getId();
			// Play hands the current playlist to the service and starts its play action at the
			// playlist's current index; with no playlist the index is 0.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;

					final Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());

					// Get the current track index.
					final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

					intent.putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 1);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());

					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());

					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service is on this playlist, previous and next go through the service.
				// Otherwise only the local selection moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());

					startService(intent);
				} else {
					if (playlist != null) {
						// Moving the selection without the service lets the next play start from
						// the chosen track.
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio487892.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass());

					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio487892.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				final Playlist.ShuffleMode shuffle = getShuffleMode();
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String shuffleText = getString(R.string.audio_shuffle_is_on);
				} else {
					final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String shuffleText = getString(R.string.audio_shuffle_is_off);
				}
			} else if (viewId == R.id.indicator_repeat) {
				String repeatText = "";
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and
				// a toast names the new mode.
				switch(repeatMode) {
					case OFF:
						repeatText = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatText);
						break;
					case ONE_TRACK:
						repeatText = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatText);
						break;
					case ALL_TRACKS:
						repeatText = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, repeatText);
						break;
				}
			}
		}
	}

	/**
	 * Handles broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.priderex.bupeng.voicechat.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles broadcasts from the PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Keeps this screen's playlist in step with the manager's results. After handling any
		 * action it restarts a lookup that was restored before a playlist existed.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Loaded: the playlist comes from the manager's static slot and gets the stored repeat
			// and shuffle modes. It is synced into the service, shown in the list, and saved back
			// to file.
			if ("com.priderex.bupeng.voicechat.Audio487892.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Should we update the service playlist?
				final boolean updateService = audioService != null &&
						(audioService.getPlaylist() == null ||
						 audioService.getPlaylist().isSameAs(playlist));

				// updateService is decided before playlist is replaced, so it compares the service
				// with the old playlist: the service follows only if it had none or held this one.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist newPlaylist = Audio487892_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncPlaylist may already give the service the new playlist; updateService
					// decides the second hand-over below.
					syncPlaylist(playlist);

					updateTrackList();

					savePlaylistFile();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.priderex.bupeng.voicechat.Audio487892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable file: the playlist is built by expansion instead.
				expandPlaylist();
			} else if ("com.priderex.bupeng.voicechat.Audio487892.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Should we update the service playlist?
				final boolean updateService = audioService != null &&
						(audioService.getPlaylist() == null ||
						 audioService.getPlaylist().isSameAs(playlist));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Expanded: handled like a load but not saved here, since expandPlaylist asked the
				// manager to save after expanding. The refresh progress stops.
				final Playlist newPlaylist = Audio487892_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);

					updateTrackList();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				stopRefreshProgress();
			} else if ("com.priderex.bupeng.voicechat.Audio487892.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.priderex.bupeng.voicechat.Audio487892.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusValue = intent.getStringExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// valueOf throws IllegalArgumentException for a status name that is not in
					// PlaylistStatus.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						// Only an expansion error stops the refresh progress; load and save errors
						// leave the screen as is.
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
					}
				}
			}

			// A lookup restored before the playlist was loaded starts now.
			if (playlist != null && pendingTrackItem != null && trackInfoTask == null) {
				// Starts the lookup only when a playlist now exists, an item is waiting, and no
				// task is already running.
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays, save it to the JSON
	 * file afterwards, and report PLAYLIST_EXPANDED. The refresh progress shows meanwhile.
	 */
	private void expandPlaylist() {
		// The application context is used for the intent, so it does not hold on to this activity.
		final Context context = getApplicationContext();
		final Intent intent = new Intent("com.priderex.bupeng.voicechat.Audio487892.PlaylistManager.action.EXPAND",
				null,
				context,
				Audio487892_PlaylistManager.class);

		// Create a config from scratch.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// An empty playlist carrying the fixed id, trigger, modes and owner goes into the
		// manager's static slot as the template the manager fills.
		expander.id = "Audio487892/playlist_920167_797311_487892";
		expander.expandTrigger = Playlist.ExpandTrigger.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio487892_PlaylistManager.setCurrentPlaylist(expander.build());
		// Resource ids, not contents, are passed; the manager reads the arrays itself.
		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487892_track_files);
		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487892_track_titles);
		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio487892_track_descriptions);
		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487892_track_types);

		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", "Audio487892_playlist.json");
		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Show progress to user.
		startRefreshProgress();
	}

	/**
	 * Runs the cache sync task once the cache and the playlist are both there.
	 */
	private void startCacheTask() {
		// Needs both the cache service and a playlist. It is called from the cache connection and
		// from updateTrackList, so whichever arrives last starts it. A running task is cancelled
		// first.
		if (cacheService != null && playlist != null) {
			if (refreshTask != null) {
				refreshTask.cancel(true);
			}

			refreshTask = new CacheRefreshTask();
			// The task reads the activity's fields through this reference from its background
			// thread.
			refreshTask.activity = this;
			refreshTask.execute();
		}
	}

	private void updateTrackList() {
		// The list is created in onCreate; this guard covers a call that comes before that.
		if (recyclerView == null) {
			// The list isn't ready yet.
			return;
		}

		// The adapter is created once and later given each new playlist, so the RecyclerView keeps
		// its state.
		final RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
		if (oldAdapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio487892));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheTask();

		// Restore the current position in the list.
		final SharedPreferences pref = getPreferences(MODE_PRIVATE);
		// Scrolls back to the position saved by saveListPosition under "listIndex", or 0 when none
		// is stored.
		if (pref != null) {
			final int listIndex = pref.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// An autoplay request is honoured only when the service is stopped, or paused on a
			// different playlist, so a paused track of this same playlist is not restarted. The
			// request is consumed either way.
			if (autoPlayTrack >= 0) {
				final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					// Honor autoplay request.
					playTrack(autoPlayTrack);
				}

				// Invalidate the autoplay track so we don't try to do it
				// again.
				autoPlayTrack = -1;
			} else {
				// The pending flag plays track 0 under the same condition.
				if (autoPlayPending) {
					final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
				} else {
					// With no request of either kind, the flag clearing below is skipped.
					return;
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * The stored name defaults to OFF and is converted with valueOf, which throws for an unknown
	 * name. The fallback chain of playlist, service, then OFF runs only when the preferences
	 * object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getSharedPreferences("com.priderex.bupeng.voicechat.SoundBoardActivity", 0);

		if (prefs != null) {
			final String name = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	/**
	 * Handles broadcasts from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Ignores every broadcast unless the service currently holds this playlist. State changes
		 * redraw the rows, position changes update the seek bar and time label, and errors show
		 * their message in the title view.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (isPlayingThisPlaylist()) {

				if ("com.priderex.bupeng.voicechat.broadcast.STATE_CHANGED".equals(action)) {
					final String state = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.STATE");
					final int playerType = intent.getIntExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 0);

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// The position extra defaults to 0, so a broadcast without it resets the bar.
					if ("com.priderex.bupeng.voicechat.broadcast.POSITION_CHANGED".equals(action)) {
						if (seekBar != null) {
							final int position = intent.getIntExtra("com.priderex.bupeng.voicechat.extra.SEEK_POSITION", 0);

							seekBar.setProgress(position);

							if (timeCurrentView == null) {
								timeCurrentView = (TextView) findViewById(R.id.time_current);
							}

							if (timeCurrentView != null) {
								final String timeText = TimeFormatter.format(position);
								timeCurrentView.setText(timeText);
							}
						}
					} else if ("com.priderex.bupeng.voicechat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						// Nothing to do.
					} else if ("com.priderex.bupeng.voicechat.broadcast.TRACK_CHANGED".equals(action)) {
						// Nothing to do.
					} else if ("com.priderex.bupeng.voicechat.broadcast.ERROR".equals(action)) {
						// An error without a message leaves the title as it is.
						final String message = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.ERROR_MESSAGE");
						if (message != null) {
							showTrackTitle(message);
						}
					}
				}
			}
		}
	}

	/**
	 * Refreshes the cached state of the playlist items in the background.
	 */
	final class CacheRefreshTask extends AsyncTask {
		/**
		 * Reads the activity's playlist and services from a background thread. It reconciles each
		 * cached entry with the files on disk and with the service's play state, then returns
		 * whether anything changed so the rows can be redrawn.
		 */
		Audio487892 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist taskPlaylist = activity.playlist;
			boolean changed = false;
			// Without the cache service or a playlist the task does nothing and reports no change.
			if (taskPlaylist != null && activity.cacheService != null) {
				final boolean storageAvailable = NetworkState.isStorageAvailable();
				final boolean downloadAllowed = NetworkState.isDownloadAllowed();
				// With the audio service bound, pins, queued downloads and play states are all
				// reconciled; without it only pins are.
				if (activity.audioService != null) {
					final boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist, currentItem is AudioItem.empty().
					final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					changed = false;
					// isCancelled is checked on every pass, so cancel(true) from onStop or a new
					// startCacheTask stops the loop between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.url;
							final boolean isCurrent = item.isSameTrack(currentItem);
							if (activity.cacheService.contains(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A pinned entry whose file is gone, or whose storage is
								// unavailable, is unpinned. A DOWNLOADED entry that is not
								// pinned is resolved to either pinned or NONE,
								// depending on whether its file exists.
								if (cacheItem.pinned) {
									// A pinned entry whose file is missing, or whose storage is
									// unavailable, is unpinned.
									if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
										activity.cacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED entry that is not pinned becomes pinned if its
									// file exists, or drops to NONE if not.
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setPinned(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// state comes from the entry fetched before the updates above.
								final CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded again only when downloading is
								// currently allowed, and never for live streams.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									// A PLAYING or STREAMING mark on a track that is not the
									// service's current one is reset to STOPPED.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track gets STREAMING, PLAYING or PAUSED from the
							// service's state. When it is neither playing nor paused, continue
							// leaves its entry as it is.
							if (samePlaylist && isCurrent) {
								final AudioCacheService service;
								final CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the pin reconciliation runs, with the same
					// rules as above.
					final int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.url;
							if (activity.cacheService.contains(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setPinned(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setPinned(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean) result;
			// Rows are redrawn only if something changed and the task was not cancelled in the
			// meantime.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Plays a track in the playlist.
	 *
	 * @param trackIndex The position of the track in the playlist.
	 */
	private void playTrack(final int trackIndex) {
		// The current index is set before the adapter is asked for the item, so the list
		// highlights the right row.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// With no adapter, or no bound service, nothing is played.
		final AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;

		if (track != null && audioService != null) {
			// Set up the playlist.
			audioService.setPlaylist(playlist);
			// The service gets this playlist, player type 1 and autoplay off before the play
			// intent is started.
			audioService.playerType = 1;
			audioService.setAutoPlay(false);

			// Start the service.
			final Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());

			// Start the track.
			intent.putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX", trackIndex);
			// The index goes in the TRACK_INDEX extra.
			startService(intent);

			// The title view is looked up again on the next showTrackTitle.
			trackTitleView = null;

			// Bind to the service so we can check whether
			// the service is playing or not.
			if (!serviceBound) {
				// If not yet bound, the same play intent is used to bind, so the connection can
				// later report whether the service is playing.
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True when bound and the service holds a playlist equivalent to this one, whether or not
		// it is playing.
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Sets the given track as a ringtone, notification sound, or alarm.
	 *
	 * @param trackIndex    Position of the track in the playlist.
	 * @param soundTypeFlag One of:
	 *                      <dl>
	 *                      <dt>{@link RingtoneManager#TYPE_RINGTONE}</dt>
	 *                      <dd>Ringtone.</dd>
	 *                      <dt>{@link RingtoneManager#TYPE_NOTIFICATION}</dt>
	 *                      <dd>Notification sound.</dd>
	 *                      <dt>{@link RingtoneManager#TYPE_ALARM}</dt>
	 *                      <dd>Alarm sound.</dd>
	 *                      </dl>
	 */
	private void setTrackAsSound(final int trackIndex, final int soundTypeFlag) {
		// Refuses with a toast naming the sound type when external storage is not mounted, when
		// the item is a live stream, or when a ringtone is asked for on a device without
		// telephony. Otherwise it hands the item, the playlist folder and the type to
		// SetRingtoneService.
		final String state = Environment.getExternalStorageState();
		final boolean mounted = Environment.MEDIA_MOUNTED.equals(state);

		if (!mounted) {
			final String soundTypeName = getSoundTypeName(soundTypeFlag);
			final String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem selectedItem = null;
			// An invalid index leaves selectedItem null, which leads to the
			// could_not_get_selected_item toast.
			if (playlist.isValidIndex(trackIndex)) {
				selectedItem = playlist.getItem(trackIndex);
			}

			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					final String soundTypeName = getSoundTypeName(soundTypeFlag);
					final String message = getString(R.string.unable_to_set_live_stream, soundTypeName);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && soundTypeFlag == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.priderex.bupeng.voicechat.SetRingtoneService.AUDIO_ITEM", selectedItem);
				intent.putExtra("com.priderex.bupeng.voicechat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_TYPE", soundTypeFlag);

				// The outcome comes back as a RINGTONE_SET or ERROR broadcast to
				// SetRingtoneReceiver.
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gets a phrase describing a sound type.
	 *
	 * @param soundTypeFlag One of:
	 *                      <dl>
	 *                      <dt>{@link RingtoneManager#TYPE_RINGTONE}</dt>
	 *                      <dd>Ringtone.</dd>
	 *                      <dt>{@link RingtoneManager#TYPE_NOTIFICATION}</dt>
	 *                      <dd>Notification sound.</dd>
	 *                      <dt>{@link RingtoneManager#TYPE_ALARM}</dt>
	 *                      <dd>Alarm sound.</dd>
	 *                      </dl>
	 *
	 * @return A phrase describing that sound type, such as "ringtone" or "alarm".
	 */
	private String getSoundTypeName(final int soundTypeFlag) {
		final int soundTypePhraseId;

		// Any value other than the three RingtoneManager types throws IllegalArgumentException;
		// the default label sits first but still matches only unlisted values.
		switch (soundTypeFlag) {
			default:
				throw new IllegalArgumentException("Invalid type: " + soundTypeFlag);

			case RingtoneManager.TYPE_RINGTONE:
				soundTypePhraseId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypePhraseId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				soundTypePhraseId = R.string.alarm_sound;
				break;
		}

		return getString(soundTypePhraseId);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Gets a base name for events that are logged by this activity for analytics purposes.
	 *
	 * @return A base name for events that are logged by this activity for analytics purposes.
	 */
	private static String getEventName() {
		// Returns "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio487892_activity_title);
	}

	/**
	 * Saves the current position in the list.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// Remember the list position.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example in an empty list, and is stored as 0.
			if (listIndex == -1) {
				listIndex = 0;
			}

			// getPreferences is private to this activity, so the saved position does not mix with
			// other screens.
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSystemSettings() {
		// Before Android M, system-settings write access is granted at install, so the method
		// returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Stores the choice, then explains why system-settings access is needed. Accepting opens the
	 * system screen for this app with request code 50, and onActivityResult picks up from there.
	 */
	private void requestWriteSettings(final int type, final int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
		                     new DialogInterface.OnClickListener() {
			                     @Override
			                     public final void onClick(final DialogInterface dialog, final int which) {
				                     switch (which) {
					                     case DialogInterface.BUTTON_POSITIVE:
						                     final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						                     // The package URI opens the settings page of this app
						                     // directly.
						                     intent.setData(Uri.parse("package:com.priderex.bupeng.voicechat"));
						                     startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						                     break;

					                     case DialogInterface.BUTTON_NEGATIVE:
					                     default:
							                     // Declining or cancelling drops the pending choice.
							                     pendingPermissionType = -1;
							                     pendingTrackIndex = -1;
						                     break;
				                     }
			                     }
		                     }, new DialogInterface.OnCancelListener() {
			                     @Override
			                     public final void onCancel(final DialogInterface dialog) {
				                     pendingPermissionType = -1;
				                     pendingTrackIndex = -1;
			                     }
		                     }
		);
	}

	private boolean hasTelephony() {
		final TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
		// none.
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as a row that no longer has an adapter position, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(final int color, final int textColor) {
		// A color of -1 leaves the stored toolbar color unchanged.
		if (color != -1) {
			toolbarColor = color;
		}
	}

}
