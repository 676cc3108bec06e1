/*
 * Runs a soundboard screen that lists a playlist of tracks in a RecyclerView and drives playback
 * through a bound audio service, while a second bound cache service tracks downloads. At startup
 * the playlist is either built straight from resource arrays or requested from
 * Audio487895_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. Whichever playlist arrives is passed to the audio service when the
 * service holds no playlist or the same one. onStart binds both services and registers the
 * receivers, and onStop saves, unbinds and unregisters them. Context-menu actions set a track as
 * ringtone, notification or alarm after a chain of permission checks, share a track, manage
 * downloads, or show a track-info dialog filled by background lookups.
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
 * Activity for one soundboard playlist. It acts as the adapter's click and context-menu listener,
 * so row taps and long presses arrive here as list positions.
 */
public class Audio487895 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Dialog ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog
	 * refreshes its content each time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	private static boolean sFirstRun = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives playback broadcasts from the audio service. Each broadcast is ignored unless the
	 * service is playing the same playlist this activity shows, so another screen's player cannot
	 * change this screen's seek bar or rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingPlaylist())
			{
				return;
			}

			// A state change can alter the play, pause or stop look of any row, so the whole
			// adapter is redrawn rather than a single row.
			if ("com.priderex.bupeng.voicechat.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.STATE");
				int player = intent.getIntExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 0);

				// State has changed; re-bind the data so the correct button state will be shown
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.priderex.bupeng.voicechat.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The seek bar's progress is in seconds, matching what TimeFormatter.format
					// receives for the elapsed-time label.
					int seconds = intent.getIntExtra("com.priderex.bupeng.voicechat.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seconds);

					// The time label is looked up lazily and cached in the field, because it may
					// not exist in the layout when the broadcast arrives.
					if (currentTimeView == null)
					{
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null)
					{
						currentTimeView.setText(TimeFormatter.format(seconds));
					}
				}
			}
			else if ("com.priderex.bupeng.voicechat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.priderex.bupeng.voicechat.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.priderex.bupeng.voicechat.broadcast.ERROR".equals(action))
			{
				// The error text replaces the track title. showTrackTitle also stores it in
				// statusText, so it is restored after the activity is recreated.
				final String message = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.ERROR_MESSAGE");
				if (message != null)
				{
					showTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.priderex.bupeng.voicechat.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles results from the playlist manager service: a loaded or expanded playlist replaces
	 * the current one, a failed load triggers an expansion from resources, and an expansion error
	 * stops the refresh progress icon.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.priderex.bupeng.voicechat.Audio487895.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Rebind the service afterwards if it has no playlist or already plays this one
				boolean updateService = (audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist)));

				// The repeat and shuffle modes are read before the playlist is replaced, so the
				// user's choice carries over onto the manager's playlist. updateService above is
				// worked out against the old playlist for the same reason; after the assignment at
				// the next step it would compare the new playlist instead.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Retrieve interim playlist from manager
				Playlist managerPlaylist = Audio487895_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylist(playlist);

					refreshAdapter();

					// A loaded playlist is handed back to the manager with a SAVE request. The
					// expanded branch below does not save here, because expandPlaylist already
					// asks the manager to save after expanding.
					savePlaylist();

					if (updateService)
					{
						// Bind audioService to new playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if ("com.priderex.bupeng.voicechat.Audio487895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist
				expandPlaylist();
			}
			else if ("com.priderex.bupeng.voicechat.Audio487895.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.priderex.bupeng.voicechat.Audio487895.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Rebind the service afterwards if it has no playlist or already plays this one
				boolean updateService = (audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Retrieve interim playlist from manager
				Playlist managerPlaylist = Audio487895_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylist(playlist);

					refreshAdapter();

					if (updateService)
					{
						// Bind audioService to new playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				// Stops the progress icon that expandPlaylist started, whether or not the manager
				// returned a playlist.
				hideRefreshAction();
			}
			else if ("com.priderex.bupeng.voicechat.Audio487895.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra(
					"com.priderex.bupeng.voicechat.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant, so the extra must carry an exact constant name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}

			// A lookup restored before the playlist was loaded starts now.
			if (playlist != null && pendingItem != null && infoTask == null)
			{
				// Showing the dialog calls onPrepareDialog, which starts the metadata lookup for
				// pendingItem. The infoTask check keeps a second lookup from starting while one is
				// still running.
				showDialog(DIALOG_GETTING_INFO);
			}
		}
	}

	/**
	 * Set when the audio service connects and cleared in onDestroy. Most playback actions do
	 * nothing while it is null.
	 */
	private AudioService audioService;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView titleView;
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the refresh progress icon should be shown but the menu item did not exist yet.
	 * onCreateOptionsMenu reads it and starts the icon once the menu is built.
	 */
	private boolean progressShowing;
	/**
	 * Decides whether the refresh menu item is kept. It is set only when the playlist is
	 * expandable.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshItem;
	/**
	 * autoPlayPending requests playback of the first track, and autoPlayTrack a given track, once
	 * both the service and the playlist are ready. A value of -1 means no track was requested.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * Type code (1 ringtone, 2 notification, 3 alarm) and track index kept across the permission
	 * dialogs and system callbacks. Both go back to -1 when a request is finished or abandoned.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	int labelResId = -1;

	private PlayerType playbackMode = PlayerType.STREAM;

	private Playlist playlist;
	/**
	 * True when the playlist is built by the manager service rather than directly from resources.
	 * It decides whether onCreate loads, onRestart refreshes and onStop saves.
	 */
	private boolean playlistExpandable;

	private Toast toast = null;

	private View trackInfoView;

	/**
	 * Contents of the track-info dialog. showTrackInfo fills these fields, onSaveInstanceState
	 * saves them, onCreate restores them, and onPrepareDialog copies them into the views.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * The item whose info lookup is pending or running, and the task doing the lookup. Both are
	 * cleared when the dialog is filled, cancelled or the activity is destroyed.
	 */
	AudioItem pendingItem;
	MetadataTask infoTask;
	/**
	 * A live-stream URL whose metadata lookup is known to have failed; hasNewUrl compares against
	 * it. Being volatile, a write from any thread becomes visible to the others.
	 */
	volatile String lastFailedUrl;

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause. While it
	 * is true, onDestroy and onUserLeaveHint leave playback running.
	 */
	private boolean retainingInstance;

	private int unsetTime = -536870913;
	private int unsetTimeAlt = -536870913;

	/**
	 * These flags gate the matching context-menu entries and their handlers. shareActionEnabled
	 * decides whether the toolbar share item is kept.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareActionEnabled = true;

	/**
	 * serviceBound becomes true only when the connection callback runs. serviceBindRequested marks
	 * a bindService call still waiting for it. onStop unbinds when either is set, and onStart uses
	 * both to avoid binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * On connection the service either receives this activity's playlist (when it has none or an
	 * empty one) or gives its own matching instance to the activity. A different non-empty
	 * playlist in the service is left alone, and playback already going on in another playlist is
	 * not interrupted.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Save the bound service for the UI to use
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			if (playlist != null && audioService != null)
			{
				Playlist existingPlaylist = audioService.getPlaylist();
				if (existingPlaylist == null || existingPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(existingPlaylist))
				{
					// The service's instance is kept so that the activity, the adapter and the
					// service all share one object and its current index and playback state.
					playlist = existingPlaylist;
					audioService.playerType = 1;
					audioService.setAutoPlay(false);

					// Use the existing playlist in the adapter
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(existingPlaylist);
					}
				}

				// if autoplaying via intent, finish here
				if (autoPlayTrack >= 0)
				{
					// Start playback on requested track
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// Start playback on first track
					playTrack(0);

					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	/**
	 * On connection the cache service is pointed at its current data file and the older per-screen
	 * file is merged into it, before the sync pass runs over the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Save the bound service for the UI to use
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrent("audio_cache.dat");
			cacheService.mergeAndDelete("Audio487895_cache.dat");

			// The sync pass needs both the cache service and a playlist. It is started here and in
			// refreshAdapter, so whichever of the two arrives last starts it.
			startCacheTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingTask = null;
		}
	};

	private CacheSyncTask cacheSyncTask;
	private RefreshTask pendingTask;
	private AudioCacheService cacheService;

	private boolean blinkVisible = false;
	/**
	 * Each tick shows or hides the elapsed-time label and flips blinkVisible, so two ticks make
	 * one full blink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Toggle the visibility of the current time
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private LocalBroadcastManager broadcastManager;

	/**
	 * Created with the thread that builds the activity, so runnables posted to it run on the UI
	 * thread even when a background task posts them.
	 */
	private final Handler handler = new Handler();

	private int toolbarColor;

	/**
	 * Screen rotation captured in onCreate. onPause compares the current rotation with it to tell
	 * a rotation apart from leaving the screen.
	 */
	private int displayRotation = -1;

	/**
	 * Copies the service's position into the seek bar and time label, then posts itself again one
	 * second later for as long as the service is playing. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null
				|| seekBar == null)
			{
				return;
			}

			int seconds = audioService.getPosition();
			if (seconds == -1)
			{
				seekBar.setProgress(seconds);

				if (currentTimeView == null)
				{
					currentTimeView = (TextView) findViewById(R.id.time_current);
				}
				if (currentTimeView != null)
				{
					currentTimeView.setText("0:00");
				}
			}
			else
			{
				seekBar.setProgress(seconds);

				if (currentTimeView == null)
				{
					currentTimeView = (TextView) findViewById(R.id.time_current);
				}
				if (currentTimeView != null)
				{
					currentTimeView.setText(TimeFormatter.format(seconds));
				}
			}
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(this, 1000L);
			}
		}
	};

	/**
	 * Builds the "listening to" share text from an item. With a title it is "Title (artist, album,
	 * year)", leaving out empty parts, with the URL added for remote items: title "Song", artist
	 * "A", year "2001" gives "Song (A, 2001)". Without a title it uses the URL alone. A null item
	 * or an empty title and URL give an empty argument to the listening_to format.
	 */
	private String describeTrack(AudioItem item)
	{
		String shareText = "";
		if (item != null)
		{
			String label = item.title;
			if (label != null && label.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// The separators depend on which parts are present: album alone gives "(album)",
				// album and year give "(album, year)", and year alone gives "(year)".
				if (haveArtist || haveAlbum || haveYear)
				{
					label += " (";

					if (haveArtist)
					{
						label += artist;

						if (haveAlbum)
						{
							label += ", " + album;
						}
						if (haveYear)
						{
							label += ", " + year;
						}
					}
					else
					{
						if (haveAlbum)
						{
							label += album;

							if (haveYear)
							{
								label += ", " + year;
							}
						}
						else if (haveYear)
						{
							label += year;
						}
					}

					label += ")";
				}

				if (item.isRemote())
				{
					// Not local
					if (label.length() > 0)
					{
						label += " ";
					}

					label += item.url;
				}

				shareText = label;
			}
			else
			{
				String url = item.url;
				if (url != null && url.length() > 0)
				{
					shareText = item.url;
				}
			}
		}

		return getString(R.string.listening_to, shareText);
	}

	/**
	 * Last step before setting a sound: it asks for external-storage write access and then calls
	 * setAsSound. The type code doubles as the permission request code, so
	 * onRequestPermissionsResult can tell which sound was meant. Callers pass TYPE_RINGTONE (1)
	 * and TYPE_NOTIFICATION (2) directly, and the literal 3 for the alarm.
	 */
	private void ensureStoragePermission(int type, int track)
	{
		// Stored before any dialog opens, because the dialog listeners and
		// onRequestPermissionsResult read the type and track from these fields instead of from the
		// arguments.
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		if (ContextCompat.checkSelfPermission(
			this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user first; the permission is requested
				// once the user accepts it.
				showPermissionDialog(
					getString(
						R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Audio487895.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionType);
									break;

								case Dialog.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			}
		}
		else
		{
			// We already have the necessary permission. Get to it!
			switch (type)
			{
				case 1:
					setAsSound(track, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(track, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved playlist JSON. It is accepted only if it is no
	 * older than maxAgeMillisecs; the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 * 86400000 ms, as used by callers, is 24 × 60 × 60 × 1000, one day.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent loadIntent = new Intent(
			"com.priderex.bupeng.voicechat.Audio487895.PlaylistManager.action.LOAD",
			null,
			this,
			Audio487895_PlaylistManager.class);
		loadIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME",
			"Audio487895_playlist.json");
		loadIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	/**
	 * Ends a metadata lookup and fills the track-info fields before showing that dialog. The
	 * lookup state is cleared at once, and the view work is posted to the handler so it runs on
	 * the UI thread even when called from a background callback.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo trackInfo)
	{
		infoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Remove the progress dialog, if any
					removeDialog(DIALOG_GETTING_INFO);

					String shoutcastInfo = "";
					String trackTitle = "";
					// StreamInfo.empty() is compared by identity, so only that exact sentinel or
					// null counts as no metadata.
					if (trackInfo == null || trackInfo == StreamInfo.empty())
					{
						trackTitle = item.title;
					}
					else
					{
						// With stream metadata, the title is the item title, a blank line and the
						// stream's own title; an empty stream title leaves the item title alone.
						// The status block lists online or offline, listeners, peak, maximum and
						// bitrate, each on its own line.
						String NL = System.getProperty("line.separator");

						if (trackInfo.getTitle().length() > 0)
						{
							trackTitle = item.title + NL + NL + trackInfo.getTitle();
						}
						else
						{
							trackTitle = item.title;
						}

						shoutcastInfo = getString(trackInfo.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline) + NL
							+ getString(R.string.metadata_current_listeners,
							trackInfo.currentListeners,
							trackInfo.uniqueListeners) + NL
							+ getString(R.string.metadata_peak_listeners,
							trackInfo.peakListeners) + NL
							+ getString(R.string.metadata_max_listeners,
							trackInfo.maxListeners) + NL
							+ getString(R.string.metadata_bitrate,
							trackInfo.bitrate);
					}

					trackInfoTitle = trackTitle;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcastInfo;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Now show the info
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewUrl(item.url);
				}
			});
		}
	}

	/**
	 * Applies a repeat mode in three places: the service's current playback, the playlist, and
	 * shared preferences for the next start. getRepeatMode reads the stored value back. A
	 * non-empty message is shown through the single reused toast, so rapid taps replace the text
	 * instead of stacking toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Set mode for service, when bound
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		// Set mode for playlist, for next start
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// Set mode for activity, for next run
		SharedPreferences prefs = getSharedPreferences("com.priderex.bupeng.voicechat.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so a following getRepeatMode sees the new value.
				ed.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			// Give a notice
			if (message != null && message.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * True for a non-null URL that differs from the last failed one. When no failure is recorded
	 * (lastFailedUrl null), every non-null URL counts as new.
	 */
	private boolean hasNewUrl(String url)
	{
		return url != null && !url.equals(lastFailedUrl);
	}

	// Hands the new playlist to the service, keeping the playing track's position
	private void attachPlaylist(Playlist newPlaylist)
	{
		// Does nothing until the service is bound. If the service's playlist neither matches this
		// activity's playlist nor is the same as the new one, the method returns without touching
		// the service.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				if (!oldPlaylist.matches(playlist))
				{
					if (!oldPlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// Try to retain the currently-playing track position in the new playlist
					int adjustedIndex = oldPlaylist.getCurrentIndex();
					if (adjustedIndex == -1
						|| !AudioItem.areSame(oldPlaylist.getItem(adjustedIndex), audioService.getCurrentItem()))
					{
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null)
						{
							adjustedIndex = newPlaylist.indexOf(playingItem);
							if (adjustedIndex == -1)
							{
								adjustedIndex = newPlaylist.indexOfUrl(playingItem.url);
							}
						}
						else
						{
							adjustedIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(adjustedIndex))
					{
						newPlaylist.setCurrentIndex(adjustedIndex);
					}
				}

				// The service's playback state is copied so the new playlist's rows show the same
				// play or pause state as before.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * First step for setting a sound on systems that need the write-settings grant. On OK it opens
	 * the system settings screen with request code 50, and onActivityResult continues with
	 * ensureStoragePermission using the stored type and track.
	 */
	private void requestWriteSettingsPermission(final int type, final int track)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case Dialog.BUTTON_POSITIVE:
							// Start the settings permission request
							Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS,
								Uri.parse("package:com.priderex.bupeng.voicechat"));

							startActivityForResult(intent, 50);
							break;

						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			});
	}

	/**
	 * Stores the text in statusText for onSaveInstanceState and shows it in the title view. The
	 * view is looked up again whenever playTrack or onStop has cleared the cached reference.
	 */
	private void showTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Makes the given index current and, when the adapter has an item there and the service is
	 * bound, gives the service this playlist and starts the play action for that index. Without a
	 * bound service only the index changes.
	 */
	private void playTrack(int trackIdx)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIdx);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIdx) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX", trackIdx);
				startService(intent);
				titleView = null; // new player, update title when it becomes visible

				// startService alone does not give the activity a service reference, so the same
				// intent is also bound when no connection is active.
				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Checks, in order, for mounted external storage, a playlist, a valid index, a track that is
	 * not a live stream, and phone support when setting a ringtone. Each failure shows its own
	 * toast. On success SetRingtoneService does the work and reports back through
	 * SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								soundTypeName(type)),
							Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}

					Intent setItemIntent = new Intent(
						this,
						SetRingtoneService.class);
					setItemIntent.putExtra("com.priderex.bupeng.voicechat.SetRingtoneService.AUDIO_ITEM", audioItem);
					setItemIntent.putExtra("com.priderex.bupeng.voicechat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setItemIntent.putExtra("com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setItemIntent);
				}
				else
				{
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					soundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager sound types have names; any other value throws
	 * IllegalArgumentException. setAsSound receives only those three from its callers.
	 */
	private String soundTypeName(int type)
	{
		int resId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private static String eventName()
	{
		// Lower-casing "Soundboard" gives "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. An empty
	 * placeholder playlist carrying this screen's id, modes and owner is registered with the
	 * manager before the request starts. The manager expands it, saves it as the playlist JSON,
	 * and sends PLAYLIST_EXPANDED. The progress icon starts here and stops in the receiver.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
			"com.priderex.bupeng.voicechat.Audio487895.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio487895_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio487895/playlist_920167_797311_487895";
		expander.expandTrigger = Playlist.ExpandTrigger.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Playlist interimPlaylist = expander.build();
		// Must run before startService, because the manager reads the current playlist set through
		// this static hand-off.
		Audio487895_PlaylistManager.setCurrentPlaylist(interimPlaylist);

		expandIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio487895_track_files);
		expandIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio487895_track_titles);
		expandIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio487895_track_descriptions);
		expandIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio487895_track_types);
		expandIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME",
			"Audio487895_playlist.json");
		expandIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Visual clue
		showRefreshAction();
	}

	/**
	 * Shows the current playlist, creating the adapter on the first call. It then starts a cache
	 * sync pass, restores the scroll position stored by saveListIndex, and handles a pending
	 * auto-play once both the playlist and the service are present.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio487895));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		startCacheTask();

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}

		if (playlist != null && audioService != null)
		{
			// Check if the playlist currently set in the service is the same
			boolean samePlaylist = false;
			if (playlist != null)
			{
				samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			}

			// An auto-play request plays only when the service is stopped, or paused on a
			// different playlist. Playback of this playlist that is already going on is never
			// restarted. The request is cleared either way so it cannot fire later.
			if (autoPlayTrack >= 0)
			{
				// Forced new track
				if (audioService.isStopped()
					|| (audioService.isPaused() && !samePlaylist))
				{
					// Start up playback on track
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				if (audioService.isStopped()
					|| (audioService.isPaused() && !samePlaylist))
				{
					// Start up playback on first track
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF when nothing was stored. Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.priderex.bupeng.voicechat.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Runs the cache sync task once the cache and the playlist are both there.
	 */
	private void startCacheTask()
	{
		// Any earlier pass is cancelled first, so only the newest pass can refresh the list.
		if (cacheService != null && playlist != null)
		{
			if (cacheSyncTask != null)
			{
				cacheSyncTask.cancel(true);
			}

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Remembers the first fully visible row in the activity's private preferences under
	 * "listIndex". -1, meaning no fully visible row, is stored as 0. refreshAdapter scrolls back
	 * to this row.
	 */
	private void saveListIndex()
	{
		if (layoutManager != null)
		{
			// Save the current index into the list
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", index);
					ed.commit();
				}
			}
		}
	}

	// Return true if the service has been bound and has a playlist set, and
	// that playlist is the same as the one currently assigned to the activity.
	private boolean isPlayingPlaylist()
	{
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 (API 23) the write-settings grant does not exist, so the check
		// passes.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
			|| Settings.System.canWrite(this);
	}

	/**
	 * Treats the device as a phone unless the telephony manager reports PHONE_TYPE_NONE. A missing
	 * telephony manager also counts as a phone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		return telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise progressShowing is
	 * left true, so onCreateOptionsMenu starts the icon once the item exists.
	 */
	private void showRefreshAction()
	{
		boolean startProgressNow = true;
		if (refreshItem != null)
		{
			// Configure the refresh 'progress' icon
			MenuItemCompat.expandActionView(refreshItem);
			startProgressNow = false;
		}
		progressShowing = startProgressNow;
	}

	private void hideRefreshAction()
	{
		// Stop the 'in progress' icon
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressShowing = false;
	}

	private void savePlaylist()
	{
		// Save latest playlist we've built
		Intent saveIntent = new Intent(
			"com.priderex.bupeng.voicechat.Audio487895.PlaylistManager.action.SAVE",
			null,
			this,
			Audio487895_PlaylistManager.class);
		saveIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME",
			"Audio487895_playlist.json");

		// The manager picks up the playlist to save through this static hand-off, so it is set
		// before the service is started.
		Audio487895_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	//
	// PlaylistAdapter listener implementation
	//

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's -1 for a row no longer in the list, are
		// ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		eventName();

		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices that report phone support, matching the
			// check in setAsSound.
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	//
	// ToolbarActivity overrides
	//

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio487895_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Soundboard";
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	//
	// Activity overrides
	//

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data)
	{
		// Return from the write-settings screen opened by requestWriteSettingsPermission. If the
		// grant was given, the flow goes on to the storage permission step with the stored type
		// and track; otherwise the pending request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1
					&& pendingPermissionTrack != -1)
				{
					ensureStoragePermission(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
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
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);

					audioService.playerType = 1;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					if (playlist != null)
					{
						intent.putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX", playlist.getCurrentIndex());
					}
					else
					{
						intent.putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX", 0);
					}
					intent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 1);
					startService(intent);

					eventName();

					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			// Media Player button clicks
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap moves the repeat mode one step round the cycle OFF, ONE_TRACK,
				// ALL_TRACKS, OFF, with a toast naming the new mode.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;

		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
					if (!ringtoneAllowed)
					{
						break;
					}
					// Setting a sound needs the write-settings grant first and storage access
					// second. Without the grant, the settings flow runs and resumes through
					// onActivityResult.
					if (!canWriteSettings())
					{
						requestWriteSettingsPermission(RingtoneManager.TYPE_RINGTONE, trackIndex);
					}
					else
					{
						ensureStoragePermission(RingtoneManager.TYPE_RINGTONE, trackIndex);
					}
					break;

				case 2:
					if (!notificationAllowed)
					{
						break;
					}
					if (!canWriteSettings())
					{
						requestWriteSettingsPermission(RingtoneManager.TYPE_NOTIFICATION, trackIndex);
					}
					else
					{
						ensureStoragePermission(RingtoneManager.TYPE_NOTIFICATION, trackIndex);
					}
					break;

				case 3:
					if (!alarmAllowed)
					{
						break;
					}
					if (!canWriteSettings())
					{
						requestWriteSettingsPermission(3, trackIndex);
					}
					else
					{
						ensureStoragePermission(3, trackIndex);
					}
					break;

				case 4:
				{
					if (!shareAllowed)
					{
						break;
					}
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String text = describeTrack(audioItem);
							// An empty description falls back to the app label in the same
							// "listening to" wording.
							if (text.length() == 0)
							{
								text = getString(
									R.string.listening_to,
									LabelResolver.getLabel(this, labelResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}

					break;
				}

				case 11: // download & autoplay
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream())
						{
							// Downloads the track and plays it when the download completes. The
							// completion action is a pending PLAY intent for AudioService carrying
							// the track index, playlist id, manager prefix, title, and a nested
							// pending LOAD intent so the playlist can be reloaded first. Each
							// pending intent gets its own request code, which keeps the two from
							// being treated as the same PendingIntent.
							int requestCode = RequestCodeGenerator.next();

							// Create an auto-play intent with a service send, to fire upon
							// download completion.
							String itemTitle = audioItem.title;
							Intent playIntent = new Intent(
								"com.priderex.bupeng.voicechat.audio.action.PLAY",
								null,
								this,
								AudioService.class);
							playIntent.putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 1);

							if (playlist != null)
							{
								playIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYLIST_ID", playlist.id);
							}

							playIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYLIST_MANAGER_PREFIX",
								Audio487895_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty())
							{
								playIntent.putExtra("com.priderex.bupeng.voicechat.extra.TITLE", itemTitle);
							}

							Intent loadIntent = Audio487895_PlaylistManager.createLoadIntent(
								this,
								"Audio487895_playlist.json");
							playIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
								this,
								RequestCodeGenerator.next(),
								loadIntent,
								0));

							// Now create the pending intent
							PendingIntent pendingIntent = PendingIntent.getService(
								this,
								requestCode,
								playIntent,
								0);
							if (pendingIntent != null)
							{
								if (cacheService != null)
								{
									// Without a bound cache service, the same request is sent as a
									// DOWNLOAD start intent, which also starts that service.
									cacheService.download(
										audioItem.url,
										false,
										true,
										pendingIntent);
								}
								else
								{
									// Cache service isn't running yet, so start it with this request
									Intent otherIntent = new Intent(
										"com.priderex.bupeng.voicechat.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
									otherIntent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", audioItem.url);
									otherIntent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY", true);
									otherIntent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(otherIntent);
								}

								eventName();

								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case 12: // download
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) // not live
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.url);
							}
							else
							{
								// Cache service isn't running yet, so start it with this request
								Intent requestIntent = new Intent(
									"com.priderex.bupeng.voicechat.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
								requestIntent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", audioItem.url);
								requestIntent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY", false);
								startService(requestIntent);
							}
						}
					}
					break;
				}

				case 13: // cancel download
				{
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				}

				case 14:
				case 15:
				{
					playTrack(trackIndex);

					eventName();

					getActivityTitleForAnalytics();

					break;
				}

				case 16:
					// Pause and stop act only on the track that is current in the playlist the
					// service is playing. On any other row they do nothing.
					if (audioService != null
						&& playlist != null
						&& isPlayingPlaylist()
						&& playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 1;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case 17:
					if (audioService != null
						&& playlist != null
						&& isPlayingPlaylist()
						&& playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 1;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				// Resets a track to the start: the playing current track is moved to position 0
				// and its stored progress cleared. For other tracks only the stored progress is
				// cleared, which needs the cache service. Rows are redrawn only when something
				// changed.
				case 18:
					if (audioService != null
						&& playlist != null)
					{
						boolean needsRefresh = false;
						if (isPlayingPlaylist() && playlist.isCurrentIndex(trackIndex))
						{
							audioService.playerType = 1;
							audioService.setAutoPlay(false);

							audioService.seekTo(0);

							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUrl(trackIndex), 0);
							}
							needsRefresh = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUrl(trackIndex), 0);
							needsRefresh = true;
						}
						if (needsRefresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19: // delete download
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCached(audioItem.url);
							}
							else
							{
								// Cache service isn't running yet, so start it with this request
								Intent requestIntent = new Intent(
									"com.priderex.bupeng.voicechat.AudioCache.action.DELETE",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
								requestIntent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", audioItem.url);
								startService(requestIntent);
							}
						}
					}
					break;
				}

				// Only the pending item is recorded here. Showing the progress dialog calls
				// onPrepareDialog, which picks the right lookup for the item.
				case 6: // show track info
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_INFO);
						}
					}
					break;
				}

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Broadcast manager used to register the service broadcast receivers
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio487895_activity_title);

		// Set up the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (labelResId == -1)
		{
			labelResId = LabelResolver.getLabelResId(this);
		}

		boolean gettingInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				gettingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				showTrackTitle(statusText);
			}
			progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// Retain track ID so we can restore playback state properly
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if (!Audio487895_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Is there an existing playlist-builder JSON file?
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio487895_track_types,
				R.array.Audio487895_track_files);
			// An expandable playlist is loaded from the saved JSON with a one-day limit. The limit
			// is 0 when a track-info dialog was open or pending, so the receiver gets a result
			// quickly and can continue the restored lookup.
			if (playlistExpandable)
			{
				refreshNeeded = true;

				// Will load the built playlist; also responsible for starting up the UI
				loadPlaylist(showingTrackInfo || gettingInfo
					? 0L
					: 86400000L);
			}
			else
			{
				// A fixed playlist is built in place from the four parallel resource arrays, so
				// the list appears without waiting for the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio487895/playlist_920167_797311_487895";

				// Build the playlist from the track resources
				Playlist.PlaylistExpander loaded = expander.addTracks(
					this,
					R.array.Audio487895_track_files,
					R.array.Audio487895_track_titles,
					R.array.Audio487895_track_descriptions,
					R.array.Audio487895_track_types);
				loaded.expandTrigger = Playlist.ExpandTrigger.MANUAL;

				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();

				playlist = loaded.build();
				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// The playlist is being loaded or expanded; PlaylistManagerReceiver
				// picks up the result and sets up the UI
				refreshNeeded = playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio487895_track_types,
					R.array.Audio487895_track_files);
			}

			if (Audio487895_PlaylistManager.isExpanding(this))
			{
				// Show 'progress' icon, because it's currently expanding
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The starting rotation is recorded for the comparison in onPause.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}

			case DIALOG_GETTING_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;

							pendingItem = null;
							removeDialog(DIALOG_GETTING_INFO);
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (shareActionEnabled)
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
			// Remove the share menu item
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded)
		{
			// Save a reference to the refresh item for later
			refreshItem = menu.findItem(R.id.refresh);

			// Do we need to start a progress action view for it?
			if (progressShowing)
			{
				// Reconfigure the refresh item to show 'progress' icon
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;

			// Remove the refresh menu item
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		if (audioService != null && !retainingInstance && audioService.isPlaying())
		{
			// Stop the player immediately, if not retaining instance
			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
		}

		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();

		switch (itemId)
		{
			case R.id.share:
			{
				// The service is copied into a local so the checks below all use one reference.
				// The text prefers the service's now-playing text (skipping the "no track"
				// placeholder), plus the URL for remote items. Otherwise it describes the
				// playlist's current track, and as a last resort uses the app label.
				final AudioService audio = audioService;
				String shareMessage = "";
				if (audio != null
					&& audio.hasCurrentTrack())
				{
					String trackName = audio.getNowPlayingText();
					if (trackName != null
						&& trackName.length() > 0
						&& !trackName.equals(getString(R.string.no_track)))
					{
						shareMessage = getString(R.string.listening_to, trackName);
					}

					AudioItem currentItem = audio.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (shareMessage.length() > 0)
						{
							shareMessage += " ";
						}

						shareMessage += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareMessage = describeTrack(playlist.getCurrentItem());
				}

				if (shareMessage.length() == 0)
				{
					shareMessage = getString(
						R.string.listening_to,
						LabelResolver.getLabel(this, labelResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.goto_current_track:
				// Scrolls to the current track only when there is one and the playlist is not
				// stopped; otherwise a toast says there is no current track.
				if (playlist != null && playlist.getCurrentIndex() != -1
					&& playlist.playbackState != AudioService.State.Stopped)
				{
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;

			case R.id.refresh:
			{
				// The scroll position is saved before expanding, so refreshAdapter returns the
				// list to the same row when the new playlist arrives.
				saveListIndex();
				expandPlaylist();
				handled = true;

				eventName();

				getActivityTitleForAnalytics();

				break;
			}

			// These ids count as not handled, so they reach the superclass.
			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on:
				break;

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			default:
				break;
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (audioService != null)
		{
			// Is it playing?
			if (audioService.isPlaying())
			{
				Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
				if (display != null)
				{
					int rotation = display.getRotation();

					// Only stop when the orientation has not changed
					if (displayRotation == rotation)
					{
						Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
						startService(stopIntent);
					}
				}
			}
		}

		saveListIndex();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						titleView.setText(
							trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					// Activate artist info, if any
					View heading;
					View line;
					TextView text;

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					// Activate album info, if any
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					// Activate year info, if any
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					// Activate shoutcast info, if any
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					// Activate description info, if any
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// Reset the scrollview to the last known scrollY offset
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the dialog lays out its
								// text; scrolling earlier would be limited by the old content
								// height.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}
				}
				break;

			case DIALOG_GETTING_INFO:
				if (pendingItem != null && playlist == null)
				{
					// A lookup restored before the playlist is loaded waits for it (PlaylistManagerReceiver).
				}
				else if (pendingItem != null)
				{
					final AudioItem item = pendingItem;
					// Live streams fetch metadata over the network unless their URL last failed. A
					// known failure shows the dialog with empty() at once.
					if (item.type.isLiveStream())
					{
						if (hasNewUrl(item.url))
						{
							pendingItem = item;

							// Kept in infoTask so cancelling the progress dialog can stop the
							// fetch.
							MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio487895MetadataCallback(this, item));
							infoTask = fetchTask;
							fetchTask.execute(new String[] { item.url });
						}
						else
						{
							// Metadata is known to be unavailable
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						pendingItem = item;

						// Files packaged in the app are read from assets and other items through
						// FileTask; both report to the same tags listener. An asset path joins the
						// playlist folder and the item URL: folder "sounds" and URL "a.mp3" give
						// "sounds/a.mp3", and a null or empty folder gives "a.mp3".
						TrackInfoListener listener = new Audio487895TagsListener(this, item);

						if (item.isAsset())
						{
							AssetLoadTask assetTask = new AssetLoadTask(listener);
							infoTask = assetTask;
							try
							{
								String baseName = item.url;
								String baseFolder = playlist.folder;
								String path = baseFolder != null && !"".equals(baseFolder)
									? baseFolder + "/" + baseName
									: baseName;

								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							}
							catch (IOException e)
							{
								// Error accessing the asset
								e.printStackTrace();

								// On an open failure the fetch state is cleared, so no stale item
								// reopens it; the dialog shows the item's own title and description.
								infoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Audio487895FallbackTask(this, item));
								}
							}
						}
						else
						{
							FileTask fileTask = new FileTask(listener);
							infoTask = fileTask;
							fileTask.execute(new String[] { item.url });
						}
					}
				}
				else
				{
					// The dialog was shown with no item to look up, so an error task is posted
					// instead of leaving the progress dialog open.
					if (handler != null)
					{
						handler.post(new Audio487895ErrorTask(this));
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int toggleId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						toggleId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						toggleId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem toggle = submenu.findItem(toggleId);
				if (toggle != null)
				{
					toggle.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults)
	{
		// If request is cancelled, the result arrays are empty.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Audio487895_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// Re-expand to detect changes since last created/expanded
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Load to detect changes since last created/expanded
				loadPlaylist(86400000L);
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
		// Keep playback going across the configuration change
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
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

		outState.putBoolean("StartProgressWhenActionReady", progressShowing);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

    @Override
    protected void onStart()
    {
        super.onStart();

	    playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound
            && !serviceBindRequested)
        {
	        serviceBindRequested = true;
            Intent serviceIntent = new Intent(
                "com.priderex.bupeng.voicechat.soundboard.action.START",
                null,
                this,
                SoundboardService.class);
            serviceIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 1);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

		// Bind to the cache service while started
		if (!cacheBound)
		{
			// bindService's return value becomes cacheBound, so a failed bind is retried at the
			// next start.
			cacheBound = bindService(new Intent("com.priderex.bupeng.voicechat.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

        if (audioServiceReceiver == null)
        {
	        IntentFilter audioFilter = new IntentFilter("com.priderex.bupeng.voicechat.broadcast.STATE_CHANGED");
	        audioFilter.addAction("com.priderex.bupeng.voicechat.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        audioFilter.addAction("com.priderex.bupeng.voicechat.broadcast.POSITION_CHANGED");
	        audioFilter.addAction("com.priderex.bupeng.voicechat.broadcast.TRACK_CHANGED");
	        audioFilter.addAction("com.priderex.bupeng.voicechat.broadcast.ERROR");
	        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
	        {
		        broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
	        }
        }

	    if (ringtoneReceiver == null)
	    {
		    IntentFilter ringtoneFilter = new IntentFilter("com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.priderex.bupeng.voicechat.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
	            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

	    if (playlistReceiver == null)
	    {
		    IntentFilter playlistFilter = new IntentFilter("com.priderex.bupeng.voicechat.Audio487895.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.priderex.bupeng.voicechat.Audio487895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.priderex.bupeng.voicechat.Audio487895.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.priderex.bupeng.voicechat.Audio487895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.priderex.bupeng.voicechat.Audio487895.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
	            broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable
			&& !Audio487895_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioConnection);

			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
        if (playlistReceiver != null)
        {
	        broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

		titleView = null;
		seekBar = null;

        hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
		// The user is leaving the activity; stop the player unless the
		// instance is being retained across a configuration change
		if (audioService != null)
		{
			if (!retainingInstance
				&& audioService.isPlaying())
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
	}

	/**
	 * Background pass that reconciles cache entries with the playlist and the player. Pinned
	 * entries whose file is missing, or seen while storage is unavailable, are unpinned. Downloaded
	 * entries are pinned if the file exists, or reset to NONE if not. Queued downloads restart
	 * when online. The current track's status follows the player. The result is whether any entry
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, because doInBackground reads the playlist and services
		 * through this reference.
		 */
		Audio487895 activity;

		@Override
		final protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean online = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// When this playlist is not the one playing, AudioItem.empty() is compared
					// against each row instead of the service's current item.
					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// The track that's currently playing, if this playlist is playing
					AudioItem playingItem = playingPlaylist
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();

					// Start at the top of the playlist and walk it...
					int count = activity.playlist.size();
					// isCancelled is checked on every step, so cancel(true) from startCacheTask or
					// onStop ends the walk early.
					for (int position = 0;
						position < count && !isCancelled();
						++position)
					{
						AudioItem item = activity.playlist.getItem(position);
						if (item != null)
						{
							String id = item.url;
							boolean isPlayingItem = item.isSameTrack(playingItem);

							// Does the cache contain the file?
							if (activity.cacheService.contains(id))
							{
								CacheItem cacheItem = activity.cacheService.getItem(id);
								if (cacheItem.pinned)
								{
									// Pinned files that are missing in the cache need to be unpinned
									boolean fileExists = storageAvailable
										&& activity.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									if (!fileExists)
									{
										activity.cacheService.setPinned(id, false);
										changed = true;
									}
								}
								else
								{
									// Downloaded files are pinned if still present, otherwise reset
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists = false;
										fileExists = storageAvailable
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
										if (fileExists)
										{
											activity.cacheService.setPinned(id, true);
										}
										else
										{
											activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								// Restart queued downloads when online
								CacheItem.CacheState itemStatus = cacheItem.state;
								// Only queued, downloadable tracks that are not live streams are
								// restarted, and only while downloads are allowed.
								if (online && itemStatus == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.download(item.url);
									}
								}
								else if (itemStatus == CacheItem.CacheState.PLAYING
									|| itemStatus == CacheItem.CacheState.STREAMING)
								{
									// Switch status to 'stopped' if the item was playing but
									// is not playing now
									if (!playingPlaylist
										|| !isPlayingItem)
									{
										activity.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Is the item currently playing?
							if (playingPlaylist && isPlayingItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(id, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(id, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(id, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Start at the top of the playlist and walk it...
					int count = activity.playlist.size();
					for (int position = 0;
						position < count && !isCancelled();
						++position)
					{
						AudioItem item = activity.playlist.getItem(position);
						if (item != null)
						{
							String id = item.url;

							// Does the cache contain the file?
							if (activity.cacheService.contains(id))
							{
								CacheItem cacheItem = activity.cacheService.getItem(id);
								if (cacheItem.pinned)
								{
									// Pinned files that are missing in the cache need to be unpinned
									boolean fileExists = storageAvailable
										&& activity.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									if (!fileExists)
									{
										activity.cacheService.setPinned(id, false);
										changed = true;
									}
								}
								else
								{
									// Downloaded files are pinned if still present, otherwise reset
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists = false;
										fileExists = storageAvailable
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
										if (fileExists)
										{
											activity.cacheService.setPinned(id, true);
										}
										else
										{
											activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		final protected void onPostExecute(Object result)
		{
			// Runs on the UI thread after the walk. The list is redrawn only when an entry changed
			// and the pass was not cancelled.
			boolean changed = ((Boolean) result).booleanValue();
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					// Refresh the view after we're done with it
					RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
