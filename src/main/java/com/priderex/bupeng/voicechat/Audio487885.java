/*
 * Shows a soundboard track list in a RecyclerView and drives playback through a bound audio
 * service, with a second bound service that tracks cached downloads. The playlist is either built
 * at once from resource arrays or loaded and expanded by the playlist manager service, which
 * answers through local broadcasts. PlaylistManagerReceiver handles those answers by adopting the
 * new list, reconciling it with the service's list and refreshing the adapter. onStart binds both
 * services and registers the receivers, and onStop saves the playlist, cancels the cache sync and
 * undoes the bindings. Context-menu actions cover playback, caching, setting a track as a system
 * sound behind a two-step permission flow, sharing, and a track-info dialog whose lookup state
 * survives recreation through saved instance state.
 */
package com.priderex.bupeng.voicechat;

import android.Manifest;
import android.app.Activity;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.priderex.bupeng.voicechat.CacheItem.CacheState;
import com.priderex.bupeng.voicechat.Playlist.ExpandTrigger;
import com.priderex.bupeng.voicechat.Playlist.PlaylistExpander;
import com.priderex.bupeng.voicechat.Playlist.RepeatMode;
import com.priderex.bupeng.voicechat.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio487885 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Lowercases the fixed activity type name and appends a suffix, giving "soundboard_event".
	 */
	private static String getEventName()
	{
		return "Soundboard".toLowerCase() + "_event";
	}
	/**
	 * Builds the share text for one item. The title gets a parenthesised list of whichever of
	 * artist, album and year are non-empty, joined by ", ". A remote item then gets its URL
	 * appended after a space. With no title, the URL alone is used. For example, title "Bell" with
	 * only album "Chimes" gives "Bell (Chimes)". Whatever is built, including an empty string for
	 * a null item, is passed through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String result = "";
		
		if (item != null)
		{
			String title = item.title;
			
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// The parentheses are added only when at least one of the three fields is present,
				// so a bare title never ends in "()".
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;						
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + year;						
						}
					}
					else if (hasYear)
					{
						title += year;						
					}
					title += ")";
				}
				
				// Only remote items get their address appended, so a local or asset track shares
				// its title alone.
				boolean isUrl = item.isRemote();
				result = title;
				if (isUrl)
				{
					if (result.length() > 0)
					{
						result += " ";
					}
					result += item.url;
				}
			}
			else
			{
				// An untitled item falls back to its URL, and an untitled item without a URL
				// contributes an empty string.
				String url = item.url;
				if (url != null && url.length() > 0)
				{
					result = item.url; 
				}
			}
		}
		
		return getString(R.string.listening_to, result);
	}
	
	/**
	 * The checker is static and shared by every instance of this activity. isParentReachable uses
	 * it.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
	private static boolean sFirstRun = true;

	/**
	 * -1 means the label resource has not been resolved yet. onCreate resolves it once through
	 * LabelResolver, and the share fallback text uses it.
	 */
	int labelResId = -1;
	
	/**
	 * The sound-type code (1 ringtone, 2 notification, 3 alarm) and the track index, carried
	 * across the confirm dialog, the system settings screen and the permission callback. -1 means
	 * nothing is pending, and every outcome path resets both fields to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	private Playlist playlist;
	private Toast toast = null;
	private boolean cacheServiceBound;
	private int toolbarColor;
	private int defaultFlags = -536870913;
	private int defaultMask = -536870913;
	/**
	 * serviceStartRequested marks a bindService call whose connection has not arrived yet. It
	 * stops onStart from binding a second time, and it lets onStop unbind a bind that is still
	 * pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * These flags decide which context-menu entries are added and whether selecting one does
	 * anything.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	
	private boolean showShareAction = true;	
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * Holds the visibility the next blink tick applies. It flips only when the time view exists.
	 */
	private boolean titleBlinkVisible = false;
	private final Handler handler = new Handler();
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Each tick shows or hides the current-time view and then flips titleBlinkVisible, so
	 * successive ticks alternate.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{ 
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	
	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Nothing happens until both the service and the seek bar exist. A position of -1 from
			// the service means there is no position, so the bar gets -1 and the text resets to
			// "0:00".
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getPosition();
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
				// The runnable reposts itself only while playing. Once playback pauses or stops,
				// the loop ends and must be posted again to resume.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	private int displayRotation = -1;
	/**
	 * Stops playback when the activity is paused with the same rotation recorded in onCreate. A
	 * changed rotation means a configuration change, so playback goes on; for example, ROTATION_0
	 * recorded and ROTATION_90 now sends no stop.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		if (audioService != null)
		{
			if (audioService.isPlaying())
			{
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				int rotation = 0;
				if (display != null)
				{
					rotation = display.getRotation();
					
					if (displayRotation == rotation)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
		}
		
		// Saves the first fully visible row so refreshPlaylistView can scroll back to it.
		saveListIndex();
		
		// Clearing the flag here means only a retain call made after this pause, during a
		// configuration change, can keep onDestroy and onUserLeaveHint from stopping playback.
		retainingInstance = false;
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Writes the track-info dialog contents, the pending lookup item, the refresh flags and
		// the status text. onCreate reads the same keys back, so any key renamed here must be
		// renamed there as well.
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);		
		}
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing, because only then
		// does its view hold a live scroll position.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	// Playlist manager
	
	private boolean playlistExpandable;
	
	// Audio service
	
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service instance comes from the binder's serviceRef.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			if (playlist != null && audioService != null)
			{
				// If the service has no tracks, it receives this activity's playlist. If the
				// service already plays a list for which isSameAs holds, that list is adopted
				// instead, so its current index and state carry over, and the adapter is pointed
				// at it. A different non-empty list in the service is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist; // resume music at where it left off
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					
					// Fix the adapter to point at the restored playlist
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);						
					}
				}
				
				// An explicit AutoPlayTrack from the launching intent takes priority over
				// autoplayPending, which plays track 0. Both are cleared here, so autoplay happens
				// at most once per connection.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoplayPending = false;
				}
				else if (autoplayPending)
				{
					playTrack(0);
					autoplayPending = false;
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	// Audio cache manager

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service instance comes from the binder's serviceRef, and the flag is set before
			// any cache call is made.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// Selects the shared cache file first, then merges this activity's own cache file into
			// it and deletes that file, so entries from both end up in one place.
			audioCacheService.setCurrent("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio487885_cache.dat");

			// A connected cache service is one of the two preconditions of startCacheTask, so the
			// sync starts here as well as when the playlist arrives.
			startCacheTask();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			pendingTask = null;
		}
	};

	private RefreshTask pendingTask;

	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause. While true, onDestroy
	 * and onUserLeaveHint leave playback running.
	 */
	private boolean retainingInstance;
	
	// Refresh action

	private MenuItem refreshMenuItem;
	
	/**
	 * True when a refresh animation was requested before the refresh menu item existed.
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean progressActive;

	/**
	 * Whether the options menu keeps the refresh item. It is set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Asks for track 0 to play once both the service and the playlist are ready.
	 * onServiceConnected and refreshPlaylistView consume it.
	 */
	private boolean autoplayPending;
	
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. -1 means no track is
	 * requested.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The last error text shown in the title view. It is saved so onCreate can show it again after
	 * recreation.
	 */
	private String statusText;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio487885_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Soundboard";
	}	

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a resource array, not from code.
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
		// Delegates to the static checker, passing the "material" key.
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private boolean canWriteSettings()
	{
		// From Android 6.0 (API 23), writing system settings such as the ringtone needs a per-app
		// grant. Earlier versions allow it without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * Stores the pending request, then asks for confirmation. OK opens the system write-settings
	 * screen with request code 50, and onActivityResult re-enters saveTrackWithPermission from
	 * there. Negative or cancel drops the pending request.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI makes the settings screen open on this app's own
							// entry.
							intent.setData(Uri.parse("package:com.priderex.bupeng.voicechat"));
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;							
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;							
				}
			}
		);
	}
	/**
	 * Second gate, after the write-settings check: external storage permission. If it is missing,
	 * a rationale dialog (after an earlier denial) or a direct request follows. The request code
	 * is the sound-type code, so onRequestPermissionsResult can map 1, 2 or 3 back to the sound
	 * type. If it is already granted, the sound is set at once and the pending fields are cleared.
	 * For example, code 2 with permission granted calls setAsSound with TYPE_NOTIFICATION.
	 */
	private void saveTrackWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The user has already denied the permission once
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// The listener runs later, so it reads the stored
									// pendingRequestCode, which was set at the start of the
									// method.
									ActivityCompat.requestPermissions(Audio487885.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				// Storage permission has not been granted yet. Request it directly.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			// Returning here keeps the pending fields set, so the permission callback still knows
			// the track and the type.
			return;
		}

		switch (requestCode)
		{
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	
	/**
	 * The playlist's current index is set first, so the adapter shows the selection even if
	 * nothing plays. The item is then looked up through the adapter. Nothing is started when the
	 * adapter has no item at that index or the service is not connected.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		
		if (item != null && audioService != null)
		{
			// The service receives this playlist before the PLAY action, so the TRACK_INDEX extra
			// refers to rows of this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Clear title					
			titleView = null;

			// If not bound yet, binding with the play intent connects to the service just started.
			// serviceStartRequested keeps onStart from binding again.
			if (serviceBound == false)
			{
				serviceStartRequested = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	/**
	 * Called when a metadata lookup finishes. It clears the task and the pending item at once,
	 * then posts the dialog work to the handler. That handler was created with the activity, so
	 * the work runs on the main thread.
	 */
	void showTrackInfo(AudioItem item, StreamInfo info)
	{
		backgroundTask = null;

		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					String nl = System.getProperty("line.separator");

					// Closes the progress dialog before the info dialog opens.
					removeDialog(3);

					// StreamInfo.empty() is compared by identity, so only that shared instance
					// counts as "no metadata".
					if (info != null && info != StreamInfo.empty())
					{
						String infoTitle = info.getTitle();
						if (infoTitle.length() > 0)
						{
							// A non-empty stream title goes under the item title after a blank
							// line, giving "item title", an empty line, then "stream title".
							trackInfoTitle = item.title + nl + nl + info.getTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// Builds the stream block as lines: online or offline status, current and
						// unique listeners, peak, maximum and bitrate, each through its format
						// resource.
						trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl + 
							getString(R.string.metadata_peak_listeners, info.peakListeners) + nl + 
							getString(R.string.metadata_max_listeners, info.maxListeners) + nl + 
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
							trackInfoTitle = item.title;
							
							trackInfoShoutcast = "";
					}
					
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					// The flag is set before showDialog(2) because onPrepareDialog returns without
					// filling the view unless it is true.
					showingTrackInfo = true;
					showDialog(2);

					hasNewUrl(item.url);
				}
			});
		}
	}
	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream and, for ringtones only, that the device has
	 * telephony. Each failure shows its own toast. On success, SetRingtoneService does the work
	 * with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state))
 	    {
	    	if (playlist != null)
 	    	{
	    		AudioItem item = null;
	    		if (playlist.isValidIndex(trackIndex))
	    		{
	    			item = playlist.getItem(trackIndex);
	    		}
 	    		if (item != null)
		    	{
		    		if (item.type.isLiveStream())
		    		{
			    		Toast.makeText(Audio487885.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			    		return;
		    		}
			    	boolean setsRingtone = type == RingtoneManager.TYPE_RINGTONE;
		    		if (!hasTelephony() && setsRingtone)
		    		{
			    		Toast.makeText(Audio487885.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			    		return;
		    		}
			    		
		    		Intent intent = new Intent(this, SetRingtoneService.class);
		    		intent.putExtra("com.priderex.bupeng.voicechat.SetRingtoneService.AUDIO_ITEM", item);
		    		intent.putExtra("com.priderex.bupeng.voicechat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		    		intent.putExtra("com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_TYPE", type);
		    		startService(intent);
		    	}
		    	else
		    	{
		    		Toast.makeText(Audio487885.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    	}
 	    	}
 	    	else
 	    	{
	    		Toast.makeText(Audio487885.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
 	    	}
    	}
 	   	else
 	   	{
	    	Toast.makeText(Audio487885.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();	    		
 	   	}
	}
	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException, so callers must pass only those three constants.
	 */
	private String getSoundTypeName(int type)
	{
		int id;
		switch (type)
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}
	
	private boolean cachedFileExists(String fileName)
	{
		// False when the cache service is not connected or the name is null or empty. Otherwise it
		// checks the file at the service's cache path for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
	}
	
	private void setCurrentTimeText(String text)
	{
		// The view is looked up lazily and cached. It stays null if the layout has no time view.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * Creates an expander with the same id and modes as the list built in onCreate, but adds no
	 * tracks here. The resource array ids travel in the EXPAND intent, and the manager fills the
	 * list. The manager answers with PLAYLIST_EXPANDED, or with ERROR and ERROR_EXPANDING; both
	 * stop the refresh animation started below.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.priderex.bupeng.voicechat.Audio487885.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio487885_PlaylistManager.class);
			
		PlaylistExpander expander = new PlaylistExpander(this);
		// Same id as the playlist built directly in onCreate.
		expander.id = "Audio487885/playlist_920167_797311_487885";
		expander.expandTrigger = ExpandTrigger.MANUAL;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio487885_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487885_track_files);
		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487885_track_titles);
		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio487885_track_descriptions);
		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487885_track_types);
		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", "Audio487885_playlist.json");
		// Asks the manager to save the expanded list itself, so the EXPANDED handler below does
		// not call savePlaylist.
		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		startRefreshAnimation();
	}
	/**
	 * Sends LOAD with the playlist file name and a maximum age. The manager answers with
	 * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers expandPlaylist. onCreate passes
	 * 0 while restoring track info and otherwise DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.priderex.bupeng.voicechat.Audio487885.PlaylistManager.action.LOAD", null, this, Audio487885_PlaylistManager.class);

		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", "Audio487885_playlist.json");
		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		
		startService(intent);
	}
	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. It then restarts
	 * the cache sync, scrolls to the saved row and runs any pending autoplay.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		// Set/update the adapter
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio487885));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		// The playlist may have just become available, which is one of the two preconditions of
		// the cache sync.
		startCacheTask();
		
		// Re-establish scroll position 
		SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}			
		}
		
		// Start any pending auto-play
		if (playlist != null && audioService != null)
		{
			// Autoplay runs only when the service is stopped, or when it is paused on a different
			// playlist. If the service is playing, or is paused on this playlist, the request is
			// dropped. For example, the service paused on this list with autoPlayTrack 3 plays
			// nothing, and autoPlayTrack becomes -1 anyway.
			if (autoPlayTrack >= 0)
			{
				final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean canResume;
				if (audioService.isStopped())
				{
					canResume = true;
				}
				else
				{
					canResume = audioService.isPaused() && !isCurrentPlaylist;
				}
				if (canResume)
				{
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			}
			else if (autoplayPending)
			{
				final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean canResume;
				if (audioService.isStopped())
				{
					canResume = true;
				}
				else
				{
					canResume = audioService.isPaused() && !isCurrentPlaylist;
				}
				if (canResume)
				{
					playTrack(0);
				}
			}
			else
			{
				// With no autoplay request there is nothing to clear, so the method ends here.
				return;
			}
			
			autoplayPending = false;
		}
	}
	private Playlist.ShuffleMode loadShuffleMode()
	{
		// The starting value is non-null, so the method returns SEQUENTIAL in every case.
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}
	private Playlist.RepeatMode loadRepeatMode()
	{
		RepeatMode repeatMode = null;

		// Shares its preferences file and key with setRepeatMode. The stored value is an enum
		// name, and OFF is the default when none is stored. valueOf throws for a name that is not
		// a RepeatMode constant.
		SharedPreferences preferences = getSharedPreferences("com.priderex.bupeng.voicechat.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			String repeatModeName = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}

		// The playlist, then the service, then OFF are consulted only when no preferences object
		// was returned.
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}
	private void saveListIndex()
	{
		if (layoutManager == null)
		{
			return;
		}
		// Takes the first fully visible row. NO_POSITION (-1), for example when no row is fully
		// visible, is stored as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION)
		{
			listIndex = 0;
		}
		SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				// commit writes synchronously, so the index is stored before the activity goes on
				// past onPause.
				editor.commit();
			}
		}
	}
	/**
	 * Applies the mode to the service and the playlist, and saves it under REPEAT_MODE so
	 * loadRepeatMode returns it from then on. A null or empty details string skips the toast, as
	 * the menu path does.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String details)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			// Set repeat mode
			playlist.repeatMode = repeatMode;
		}
			
		// Save for next time, too
		SharedPreferences preferences = getSharedPreferences("com.priderex.bupeng.voicechat.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
			
		// Show toast
		if (details != null && details.length() > 0)
		{
			// One Toast is reused, so rapid taps replace its text instead of queueing several
			// toasts.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(details);
				toast.show();
			}
		}
	}
	
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as no
		// telephony, and that hides and blocks the ringtone option.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Runs the cache sync task once the cache and the playlist are both there
	 */
	private void startCacheTask()
	{
		if (audioCacheService != null && playlist != null)
		{
			// Any running sync is cancelled first, so only the newest task applies its results.
			// The task reads the activity's fields from its background thread.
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
	 * Reconciles cache entries with the playlist on a background thread. For each track that has
	 * an entry, it keeps the pinned and downloaded state in line with the file on storage and
	 * starts queued downloads when online. With a bound service, it also moves stale PLAYING or
	 * STREAMING rows to STOPPED and writes the current track's live state. The task returns true
	 * when any entry changed, and onPostExecute then repaints the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, since doInBackground dereferences it straight away.
		 */
		Audio487885 activity;

		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean result = false;
			
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Storage, network and binding are read once, so every track in this pass is
				// judged against the same values.
				final boolean storageAvailable = NetworkState.isStorageAvailable();
				final boolean isOnline = NetworkState.isDownloadAllowed();
				// With no bound service, only pin reconciliation runs, in the second loop below.
				final boolean isAudioServiceBound = activity.audioService != null;
				String audioUrl; 

				if (isAudioServiceBound)
				{
					// Only tracks of the playlist the service is actually playing can be current.
					// For any other list, AudioItem.empty() is used so that no item matches.
					final boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					
					AudioItem currentItem;
					if (isCurrentPlaylist)
					{
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
						currentItem = AudioItem.empty();
					}
					
					boolean isCurrentTrack;
					// The loop checks isCancelled on each iteration, so a cancel from
					// startCacheTask or onStop ends the pass early.
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
		    			{
							audioUrl = audioItem.url;
							
							// Compared against AudioItem.empty() when the service plays another
							// list, so no track of this list counts as current.
							isCurrentTrack = audioItem.isSameTrack(currentItem);
							if (activity.audioCacheService.contains(audioUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
			    				if (cacheItem.pinned)
			    				{
			    					// A pinned entry is unpinned when the storage is unmounted as
			    					// well as when its file is gone, so pinning only holds while the
			    					// storage is there with the file present.
			    					if (!storageAvailable || !activity.cachedFileExists(cacheItem.fileName))
			    					{
			        					// If its cached version is no longer available, don't treat it as pinned anymore
			        					activity.audioCacheService.setPinned(audioUrl, false);
			        					result = true;
			    					}    					
			    				}
			    				else
			    				{
			    					// An unpinned download is promoted to pinned only while the
			    					// storage is there with its file present. Otherwise its state is reset to NONE,
			    					// so it no longer shows as downloaded.
			    					if (cacheItem.state == CacheState.DOWNLOADED)
			    					{
			    						if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
			    						{
			    							activity.audioCacheService.setPinned(audioUrl, true);
			    						}
			    						else
			    						{ 
			    							// Pinning failed, so reset the status
			    							activity.audioCacheService.setStatus(audioUrl, CacheState.NONE);
			    						}
			    						result = true;
			    					}
			    				}

			    				CacheState status = cacheItem.state;
			    				// A queued entry starts downloading only while downloads are
			    				// allowed, and only for a downloadable track that is not a live
			    				// stream.
			    				if (isOnline && status == CacheState.QUEUED)
			    				{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
			    						activity.audioCacheService.download(audioItem.url);
									}
			    				}
			    				else if ((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack))
			    				{
				    				// Only the current track of the service's playlist may stay
				    				// PLAYING or STREAMING. For example, if the service moved on
				    				// to track 4 while track 2 is still marked STREAMING, track 2
				    				// becomes STOPPED.
				    				activity.audioCacheService.setStatus(audioUrl, CacheState.STOPPED);
				    				result = true;
			    				}
							}

							// Writes the live state of the service's current track, whether or not
							// a cache entry was found above. Playing gives STREAMING or PLAYING,
							// paused gives PAUSED, and a stopped service skips the write through
							// continue.
							if (isCurrentPlaylist && isCurrentTrack)
							{
								CacheState status;
								if (activity.audioService.isPlaying())
		    					{
									if (activity.audioService.isStreaming())
									{
										status = CacheState.STREAMING;
									}
									else
									{
										status = CacheState.PLAYING;
									}
		    					}
		    					else // not playing
		    					{
		    						if (!activity.audioService.isPaused())
		    						{
		    							continue;
		    						}
		    						status = CacheState.PAUSED;
		    					}

								activity.audioCacheService.setStatus(audioUrl, status);
								result = true;
							}
	                    }
					}
				}
				else // (audioService == null)
				{
					// Same pin and download reconciliation as the bound branch, without any
					// playback-state changes.
					AudioItem audioItem;
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++)
					{
						audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
		    			{
							audioUrl = audioItem.url;
							
							if (activity.audioCacheService.contains(audioUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
			    				if (cacheItem.pinned)
			    				{
			    					if (!storageAvailable || !activity.cachedFileExists(cacheItem.fileName))
			    					{
			        					// If its cached version is no longer available, don't treat it as pinned anymore
			        					activity.audioCacheService.setPinned(audioUrl, false);
			        					result = true;
			    					}    					
			    				}
			    				else
			    				{
			    					if (cacheItem.state == CacheState.DOWNLOADED)
			    					{
			    						if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
			    						{
			    							activity.audioCacheService.setPinned(audioUrl, true);
			    						}
			    						else
			    						{ 
			    							// Pinning failed, so reset the status
			    							activity.audioCacheService.setStatus(audioUrl, CacheState.NONE);
			    						}
			    						result = true;
			    					}
			    				}
							}
						}
					}
				}
			}
			
			// The result is boxed because the raw AsyncTask passes an Object to onPostExecute.
			return new Boolean(result);
		}
		
		@Override
		protected void onPostExecute(Object o)
		{
			Boolean result = (Boolean) o;
			
			// A cancelled task leaves the adapter alone, since a newer task or onStop has
			// superseded it.
			if (!isCancelled())
			{
				if (result && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this activity's playlist. STATE_CHANGED
	 * repaints all rows, POSITION_CHANGED moves the seek bar and time text, and ERROR shows its
	 * message in the title view through showStatusText.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (isPlayingCurrentPlaylist() == false)
			{
				return;
			}
			
		    if ("com.priderex.bupeng.voicechat.broadcast.STATE_CHANGED".equals(action))
		    {
		    	intent.getStringExtra("com.priderex.bupeng.voicechat.extra.STATE");
		    	intent.getIntExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 0);

		    	// Repaint adapter on change of state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
		    }
		    else if ("com.priderex.bupeng.voicechat.broadcast.POSITION_CHANGED".equals(action))
		    {
		    	// Update the seek bar's position, and current-time string
		    	if (seekBar != null)
		    	{
		    		// The seek position from the broadcast is used both as the bar's progress and
		    		// as the time shown, formatted by TimeFormatter.
		    		int seekPosition = intent.getIntExtra("com.priderex.bupeng.voicechat.extra.SEEK_POSITION", 0);
		    		seekBar.setProgress(seekPosition);

		    		if (currentTimeView == null)
		    		{
			    		currentTimeView = (TextView) findViewById(R.id.time_current);
		    		}
		    		if (currentTimeView != null)
		    		{
		    			currentTimeView.setText(TimeFormatter.format(seekPosition));
		    		}
		    	}
		    }
		    else if ("com.priderex.bupeng.voicechat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		    {
		    	// Nothing to do
		    }
		    else if ("com.priderex.bupeng.voicechat.broadcast.TRACK_CHANGED".equals(action))
		    {
		    	// Nothing to do
		    }
		    else if ("com.priderex.bupeng.voicechat.broadcast.ERROR".equals(action))
		    {
	    		String errorMessage = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.ERROR_MESSAGE");
	    		if (errorMessage != null)
	    		{
	    			showStatusText(errorMessage);
	    		}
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
	
	/**
	 * Reacts to the playlist manager's results. Both LOADED and EXPANDED adopt the manager's
	 * current playlist, keep the stored shuffle and repeat modes, reconcile the service's list,
	 * refresh the view, and hand the list to the service when it was playing the old one.
	 * NOT_LOADED falls back to expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.priderex.bupeng.voicechat.Audio487885.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided against the old playlist before it is replaced: true when the service
				// has no list, or when isSameAs holds between its list and the one this activity
				// is showing.
				boolean updateAudioServicePlaylist = false;
				if (audioService != null)
				{
					Playlist audioServicePlaylist = audioService.getPlaylist();
					boolean doMerge = audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist);
					if (doMerge)
					{
						updateAudioServicePlaylist = true;
					}
				}

				final ShuffleMode shuffleMode = loadShuffleMode(); 
				final RepeatMode repeatMode = loadRepeatMode();
				
				// The manager publishes its result through a static current playlist, not through
				// the broadcast itself.
				Playlist loaded = Audio487885_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.shuffleMode = shuffleMode;
					playlist.repeatMode = repeatMode;

					// Make sure current audio service playlist, if one exists, has the new loaded
					syncPlaylist: {
						if (audioService != null && loaded != null)
						{
							// Check whether existing audioService playlist has same tracks as the loaded playlist
							Playlist audioServicePlaylist = audioService.getPlaylist(); 
							if (audioServicePlaylist != null)
							{
								// When the service's list no longer matches but isSameAs still
								// holds, the service's current track is found again in the loaded
								// list. The old index is kept if it still holds the service's
								// current item. Otherwise the item is looked up with indexOf, then
								// by URL. For example, a track that moved from row 2 to row 5
								// becomes current index 5. If it is not found, -1 is not a valid
								// index and the loaded list's index is left as it was.
								if (audioServicePlaylist.matches(playlist) == false)
								{
									boolean changedFilenames = audioServicePlaylist.isSameAs(loaded) == false;
									// The labelled break skips the rest of the block, including
									// the setPlaylist below, so the service keeps its own list.
									if (changedFilenames)							
									{
										// Different tracks: leave the audio service playlist alone
										break syncPlaylist;
									}
									
									// First, check if the track index is still the same
									int newIndex;
									int aimIndex = audioServicePlaylist.getCurrentIndex();
									if (aimIndex == -1 || AudioItem.areSame(audioServicePlaylist.getItem(aimIndex), audioService.getCurrentItem()) == false)
									{
										// If the track index isn't the same, find by matching URL
										AudioItem trackFromCurrentIndex = audioService.getCurrentItem();
										if (trackFromCurrentIndex != null)
										{
											newIndex = loaded.indexOf(trackFromCurrentIndex);
											if (newIndex == -1)
											{
												newIndex = loaded.indexOfUrl(trackFromCurrentIndex.url);
											}
										}
										else
										{
											newIndex = -1;
										}
									}
									else
									{
										// If the track index is still the same, leave it be
										newIndex = aimIndex;
									}
									if (loaded.isValidIndex(newIndex))
									{
										loaded.setCurrentIndex(newIndex);
									}
								}
								
								// The play state comes from the service, so the new list shows the playing or paused row.
								loaded.playbackState = audioService.getPlaybackState();
							}

							// Update new playlist in audio service
							audioService.setPlaylist(loaded);
							audioService.playerType = 1;
						}
					}
					
					// Set up adapter & view object
					refreshPlaylistView();
					
					// Writes the loaded list back to the playlist file, with the modes just
					// applied.
					savePlaylist();
					
					// Repeats the hand-off decided before the swap, so a service that was playing
					// the old list now holds the loaded one.
					if (updateAudioServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if ("com.priderex.bupeng.voicechat.Audio487885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing could be loaded from the file, so the list is rebuilt from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.priderex.bupeng.voicechat.Audio487885.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateAudioServicePlaylist = false;
				if (audioService != null)
				{
					Playlist audioServicePlaylist = audioService.getPlaylist();
					boolean doMerge = audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist);
					if (doMerge)
					{
						updateAudioServicePlaylist = true;
					}
				}

				final ShuffleMode shuffleMode = loadShuffleMode(); 
				final RepeatMode repeatMode = loadRepeatMode();

				// Same reconciliation as for a loaded list, but without savePlaylist, because
				// expandPlaylist asked the manager to save after expanding.
				Playlist expanded = Audio487885_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.shuffleMode = shuffleMode;
					playlist.repeatMode = repeatMode;

					// Make sure current audio service playlist, if one exists, has the new expanded
					syncPlaylist: {
						if (audioService !=null && expanded != null)
						{
							// Check whether existing audioService playlist has same tracks as the expanded playlist
							Playlist audioServicePlaylist = audioService.getPlaylist(); 
							if (audioServicePlaylist != null)
							{
								if (audioServicePlaylist.matches(playlist) == false)
								{
									boolean changedFilenames = audioServicePlaylist.isSameAs(expanded) == false; 
									if (changedFilenames)							
									{
										// Different tracks: leave the audio service playlist alone
										break syncPlaylist;
									}
									
									// First, check if the track index is still the same
									int newIndex;
									int aimIndex = audioServicePlaylist.getCurrentIndex();
									if (aimIndex == -1 || AudioItem.areSame(audioServicePlaylist.getItem(aimIndex), audioService.getCurrentItem()) == false)
									{
										// If the track index isn't the same, find by matching URL
										AudioItem trackFromCurrentIndex = audioService.getCurrentItem();
										if (trackFromCurrentIndex != null)
										{
											newIndex = expanded.indexOf(trackFromCurrentIndex);
											if (newIndex == -1)
											{
												newIndex = expanded.indexOfUrl(trackFromCurrentIndex.url);
											}
										}
										else
										{
											newIndex = -1;
										}
									}
									else
									{
										// If the track index is still the same, leave it be
										newIndex = aimIndex;
									}
									if (expanded.isValidIndex(newIndex))
									{
										expanded.setCurrentIndex(newIndex);
									}
								}
								
								// The play state comes from the service, so the new list shows the playing or paused row.
								expanded.playbackState = audioService.getPlaybackState();
							}
							
							// Update new playlist in audio service
							audioService.setPlaylist(expanded);
							audioService.playerType = 1;
						}
					}
					
					// Set up adapter & view object
					refreshPlaylistView();
					
					if (updateAudioServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				
				// Stops the animation whether or not a playlist was delivered, since the expansion
				// has ended either way.
				stopRefreshAnimation();
			}
			else if ("com.priderex.bupeng.voicechat.Audio487885.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.priderex.bupeng.voicechat.Audio487885.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String extraStatus = intent.getStringExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.STATUS");
				if (extraStatus != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant. Only
					// ERROR_EXPANDING stops the animation, because only expansion starts it.
					PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						default:
							break;
					}				
				}
			}
			// A lookup restored before the playlist was loaded starts now.
			if (playlist != null && pendingItem != null && backgroundTask == null)
			{
				// Runs after every manager broadcast, including SAVED and ERROR. A null
				// backgroundTask keeps a running lookup from being started a second time.
				showDialog(3);
			}
		}
	}
	
	/**
	 * Both ringtone results are received, but neither changes the UI.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_SET".equals(action))
		    {
		    	// Nothing to do
		    }
			else if ("com.priderex.bupeng.voicechat.SetRingtoneService.ERROR".equals(action))
		    {
		    	// Nothing to do
		    }
		}
	}
	
	
	
	private void showStatusText(String message)
	{
		// The text is stored before the view lookup, so it is still saved and shown again after
		// recreation even when no title view exists yet.
		statusText = message;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(message);
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The order matters: the views and the label are set up first, then saved state and the
		// launching intent are read, and only then is the playlist source chosen, because that
		// choice uses the restored dialog flags.
		super.onCreate(savedInstanceState);
		
		// Kept in a field, since onStart and onStop register and unregister the receivers through
		// it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio487885_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
		// Resolved only once per instance, while the field still holds -1.
		if (labelResId == -1)
    	{
    		labelResId = LabelResolver.getLabelResId(this);
    	}
		
		// Whether the track info dialog is being restored
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			// Restores the last URL whose metadata fetch failed, read by hasNewUrl.
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				restoringTrackInfo = true;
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
				showStatusText(statusText);
			}
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}		

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent. The value is consumed once the service connects or the
			// playlist view refreshes.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

        autoplayPending = false;
        
        // If the manager is already loading or expanding, no new request is sent; its result will
        // reach the receiver registered in onStart.
        final boolean isExpandingPlaylist = Audio487885_PlaylistManager.isLoadingOrExpanding(Audio487885.this);
        if (!isExpandingPlaylist)
        {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio487885_track_types, R.array.Audio487885_track_files);
        	if (playlistExpandable)
            {
    			needRefreshAction = true;

				// For example, a normal start loads with a one-day maximum age, while a recreation
				// with the info dialog open passes 0.
				startPlaylistLoad(showingTrackInfo || restoringTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
	        else
	        {
				// A list that needs no expansion is built at once from the four track resource
				// arrays and shown straight away.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.id = "Audio487885/playlist_920167_797311_487885";
				expander = expander.addTracks(this, R.array.Audio487885_track_files, R.array.Audio487885_track_titles, R.array.Audio487885_track_descriptions, R.array.Audio487885_track_types);
				expander.expandTrigger = ExpandTrigger.MANUAL;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();				

	    		refreshPlaylistView();
	        }
        }
        else
        {
        	// The expandable flags are derived only on a fresh start. After recreation they come
        	// from the saved state restored above.
        	if (savedInstanceState == null)
        	{
            	playlistExpandable = Playlist.isExpandable(this, R.array.Audio487885_track_types, R.array.Audio487885_track_files);
            	needRefreshAction = playlistExpandable;
        	}
        	
        	// The animation restarts only when the manager is expanding, not when it is just
        	// loading.
        	if (Audio487885_PlaylistManager.isExpanding(Audio487885.this))
        	{
    			startRefreshAnimation();
        	}
        }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation recorded here is what onPause compares against to tell a configuration
		// change from leaving the activity.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();	 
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

	/**
	 * Binds the soundboard playback service with player type 1 unless it is bound or a bind is
	 * pending. It then binds the cache service and registers the three local receivers. The null
	 * checks make each registration happen once, and onStop undoes each of them.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
    	playerType = PodcastPreferences.getPlayerType(this);
    	
		if (serviceBound == false && serviceStartRequested == false)
		{
			serviceStartRequested = true;
			Intent playIntent = new Intent("com.priderex.bupeng.voicechat.soundboard.action.START", null, this, SoundboardService.class);
			playIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 1);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to the cache service while started
		if (!cacheServiceBound)
		{
			// The flag takes bindService's return value, so a failed bind leaves it false and the
			// next onStart tries again.
			cacheServiceBound = bindService(new Intent("com.priderex.bupeng.voicechat.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.priderex.bupeng.voicechat.broadcast.STATE_CHANGED");
			filter.addAction("com.priderex.bupeng.voicechat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.priderex.bupeng.voicechat.broadcast.POSITION_CHANGED");
			filter.addAction("com.priderex.bupeng.voicechat.broadcast.TRACK_CHANGED");
			filter.addAction("com.priderex.bupeng.voicechat.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.priderex.bupeng.voicechat.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.priderex.bupeng.voicechat.Audio487885.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.priderex.bupeng.voicechat.Audio487885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.priderex.bupeng.voicechat.Audio487885.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.priderex.bupeng.voicechat.Audio487885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.priderex.bupeng.voicechat.Audio487885.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Only expandable lists react. The manager's stored status decides the next step: EXPANDED
	 * re-expands from the resources, and SAVED reloads the file with a one-day maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Audio487885_PlaylistManager.readStatus(Audio487885.this);
			if (status == PlaylistStatus.EXPANDED)
			{
		        expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// The save is skipped while the manager is saving or expanding, so two writes of the
		// playlist file do not overlap.
		if (playlistExpandable && Audio487885_PlaylistManager.isSavingOrExpanding(Audio487885.this) == false)
		{
			savePlaylist();
		}
		
		// Cancelled and dropped, since its pass would touch services that are unbound just below.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Also unbinds a bind that was requested but not yet connected, then resets both flags so
		// onStart binds again.
		if (serviceBound || serviceStartRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Views are dropped and looked up again later, and the refresh animation state is cleared
		// along with them.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// Playback is stopped unless this destroy follows a configuration-change retain. The
		// running lookup is cancelled, and the references are cleared before super.
		if (audioService != null && !retainingInstance && audioService.isPlaying())
		{
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
		if (backgroundTask != null)
		{
			backgroundTask.cancel(true);
			backgroundTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Leaving through Home or a similar user action stops playback, unless the activity is
		// being retained for a configuration change.
		if (audioService != null && !retainingInstance && audioService.isPlaying())
		{
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Android calls this between onStop and onDestroy on a configuration change, so the flag
		// tells onDestroy not to stop playback.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means no colour was found, so the previous toolbar colour is kept.
		if (color != -1)
		{
			toolbarColor = color;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used for the write-settings screen. The result code is ignored
		// and the grant is checked again directly. If granted, the stored request goes on to the
		// storage-permission step; otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					saveTrackWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the sound types. A grant sets the sound for the stored track,
		// and a denial does nothing further. The pending fields are cleared in every case,
		// including codes handled by super.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * handle clicks for the play/pause, previous & next buttons
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		int id = v.getId();
		if (id == R.id.play)
		{
			// Hands this playlist to the service, then plays its current index, or index 0 when
			// there is no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio487885.this, audioService.getClass());
				intent.putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 1);

				startService(intent);
				
	    		getEventName();
	    		getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, Audio487885.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, Audio487885.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this list, the service moves to the previous track. Otherwise
			// only the list's selection moves and the rows are repainted.
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, Audio487885.this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// Set previous track in playlist
				playlist.previous();
				
				// Update adapter / UI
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
			// Same split as for previous: the service advances when it plays this list, and
			// otherwise only the selection advances, in MANUAL mode.
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, Audio487885.this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// Set next track in playlist
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				
				// Update adapter / UI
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
			ShuffleMode shuffleMode = loadShuffleMode();
			String toastText;
			if (shuffleMode == ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = ShuffleMode.SHUFFLE;
				toastText = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
				toastText = getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving the mode and toasting
			// the new state each time.
			RepeatMode repeatMode = loadRepeatMode();
			switch (repeatMode)
			{
				case OFF:
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * play a track selected from the track list
	 * @param position the selected track's index
	 */
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}
		
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * build the context menu for a track in the list
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The group id encodes the action code and the item id carries the track position, which
		// onContextItemSelected decodes. The info entry is added only when the item exists, and
		// the ringtone entry only on devices with telephony.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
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

	/* 
	 * Context menu methods
	 */

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index, and the group id below selects the action. An id of -1
		// is passed to super.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		int itemCode = item.getGroupId();

		Intent intent;
		boolean checkPosition;
		switch (itemCode)
		{
			case 14: // Listen
			case 15:
				playTrack(trackIndex);
				
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause acts only when the row is the current track of the playlist the service is
			// playing.
			case 16: // Pause
				if (audioService != null)
				{
					checkPosition = false;
					if (playlist != null)
					{
						checkPosition = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					}
					
					if (checkPosition)
					{
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, Audio487885.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Stop has the same guard as pause: only the service's current track on this playlist
			// is stopped.
			case 17: // Stop
				if (audioService != null)
				{
					checkPosition = false;
					if (playlist != null)
					{
						checkPosition = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					}
					
					if (checkPosition)
					{
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, Audio487885.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// For the current track, this seeks the service back to 0 and clears the cached
			// progress. For any other track, only the cached progress is cleared, and only when
			// the cache service is connected. The rows are repainted only when something changed.
			case 18: // Restart
			{
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					boolean checkPositionInit = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (checkPositionInit)
					{
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						
						if (audioCacheService != null)
						{
				    		audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
						}
						
						changed = true;
					}
					else
					{
						if (audioCacheService != null)
						{
				    		audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
							changed = true;
						}
					}
	
					if (changed)
			    	{
			    		// Repaint adapter on change of state
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
			    	}
				}
				break;
			}
			// Queues a download whose completion plays the track. The PLAY intent carries the
			// index, player type, playlist id, manager prefix and title, plus a PendingIntent that
			// reloads the playlist file. The PLAY intent is wrapped in a PendingIntent and handed
			// to the cache service. When that service is not bound, a DOWNLOAD action with the
			// same data is sent instead.
			case 11: // Download and play
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Separate request codes from RequestCodeGenerator keep each PendingIntent
						// distinct, so a newer download does not replace the autoplay intent of an
						// earlier one.
						int requestCode = RequestCodeGenerator.next();

						String autoPlayTitle = audioItem.title;
												
						Intent serviceIntent = new Intent("com.priderex.bupeng.voicechat.audio.action.PLAY", null, Audio487885.this, AudioService.class);
						serviceIntent.putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 1);
						if (playlist != null)
						{
							serviceIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYLIST_ID", playlist.id);
						}
						serviceIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYLIST_MANAGER_PREFIX", Audio487885_PlaylistManager.getActionPrefix());			
						if (autoPlayTitle != null && !autoPlayTitle.isEmpty())
						{
							serviceIntent.putExtra("com.priderex.bupeng.voicechat.extra.TITLE", autoPlayTitle);
						}

						Intent playlistLoadIntent = Audio487885_PlaylistManager.createLoadIntent(this, "Audio487885_playlist.json");
						serviceIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), playlistLoadIntent, 0));
						
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						if (autoPlayIntent != null)
						{							
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.url, false, true, autoPlayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.priderex.bupeng.voicechat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							// Returning here skips the analytics calls, and the failure has
							// already been toasted.
							return true;
						}
					}
				}
				break;
			}
			case 12: // Download to cache
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// A bound cache service is called directly. Otherwise the DOWNLOAD action
						// starts the service with the URL and autoplay turned off.
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.url);
						}
						else
						{
							Intent downloadIntent = new Intent("com.priderex.bupeng.voicechat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 13: // Cancel download
				// Cancelling needs a bound cache service. Without one this does nothing.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 19: // Delete from cache
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Deletes through the bound service, or through a DELETE action when it is
						// not connected.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCached(audioItem.url);
						}
						else
						{
							intent = new Intent("com.priderex.bupeng.voicechat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;
			// Setting a sound takes two steps. canWriteSettings gates the first; when it fails,
			// the system screen is requested, and the flow comes back through onActivityResult.
			case 1: // Ringtone
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						saveTrackWithPermission(1, trackIndex);
					}
					else
					{
						requestSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2: // Notification sound
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						saveTrackWithPermission(2, trackIndex);
					}
					else
					{
						requestSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3: // Alarm
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						saveTrackWithPermission(3, trackIndex);
					}
					else
					{
						requestSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4: // Share
				if (shareAllowed)
				{
					intent = null;
					int resId = 0;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							// The shared text comes from buildNowPlayingText. An empty result
							// falls back to the app label wrapped in listening_to.
							String nowPlayingText = buildNowPlayingText(audioItem);
				    		if (nowPlayingText.length() == 0)
				    		{
				    			nowPlayingText = getString(R.string.listening_to, LabelResolver.getLabel(this, labelResId));
				    		}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
						{
							resId = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						resId = R.string.error_no_playlist;
					}
		
					// With no intent built, resId holds the matching error message for the toast.
					if (intent != null)
					{
						startActivity(intent);
					}
					else
					{
						Toast.makeText(Audio487885.this, resId, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 6: // Info
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// The item is stored before showDialog(3), because onPrepareDialog for the
						// progress dialog reads it to start the lookup.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}

	
	private void savePlaylist()
	{
		// The manager takes the list from its static current playlist, so it has to be set before
		// the SAVE intent that carries only the file name.
		Intent intent = new Intent("com.priderex.bupeng.voicechat.Audio487885.PlaylistManager.action.SAVE", null, this, Audio487885_PlaylistManager.class);
		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", "Audio487885_playlist.json");
		Audio487885_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	private void startRefreshAnimation()
	{
		// If the menu has not been created yet, progressActive stays true so onCreateOptionsMenu
		// can start the animation later.
		boolean delayed = true;
		if (refreshMenuItem != null)
		{
			delayed = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		progressActive = delayed;
	}
	private void stopRefreshAnimation()
	{
		// The flag is cleared even without a menu item, so a later menu creation does not replay
		// the animation.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * build the playlist options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		// The share item is forced to always show, with an icon. The refresh item is kept only
		// when needRefreshAction is set, and a deferred animation is replayed on it.
		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
		
		if (showShareAction)
		{
		    MenuItem shareItem = menu.findItem(R.id.share);
		    if (shareItem != null)
		    {
			    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	
		    	
			    if (shareItem != null)
			    {
			    	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    	shareItem.setIcon(R.drawable.ic_share_black_24dp);
			    }		
		    }
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
				
		// Passes the inflater and menu to the base class's three-argument variant, with false.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry matching the stored repeat mode, so the radio group reflects
		// the saved preference each time the menu opens.
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode); 
		if (repeatItem != null)
		{
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null)
			{
				RepeatMode repeatMode = loadRepeatMode();
	
				// OFF is the default checked entry.
				int repeatResourceId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						repeatResourceId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						repeatResourceId = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				
				MenuItem repeatOptionItem = submenu.findItem(repeatResourceId);
				if (repeatOptionItem != null)
				{
					repeatOptionItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when the service is connected and its playlist satisfies isSameAs with this
		// activity's list. Broadcasts and the previous and next buttons depend on it.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items left unhandled here, including the shuffle entries, fall through to super.
		boolean handled = false;

		int id = item.getItemId();
		if (id == R.id.shuffle_mode_on)
		{
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
		}
		else if (id == R.id.shuffle_mode_off)
		{
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		else if (id == R.id.repeat_mode_off)
		{
			// Repeat entries count as handled only when a playlist exists.
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.refresh)
		{
			// Saves the scroll row before re-expanding, so refreshPlaylistView restores it when
			// the new list arrives.
			saveListIndex();
			expandPlaylist();
			
    		getEventName();
    		getActivityTitleForAnalytics();

			handled = true;
		}
		else if (id == R.id.goto_current_track)
		{
			// Scrolls only when the list has a current index and its playback state is not
			// Stopped. Otherwise a toast says there is no current track.
			if (playlist != null && playlist.getCurrentIndex() != -1 && playlist.playbackState != AudioService.State.Stopped)
			{
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			}
			else
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}

			handled = true;
		}
		else if (id == R.id.share)
		{
			String nowPlayingText = "";

			// The service's title is preferred. The placeholder no_track text is skipped, and a
			// URL is appended only for items at a remote http(s) address.
			if (audioService != null && audioService.hasCurrentTrack())
			{
				// The service's now-playing text is preferred, and the no_track placeholder text
				// is never shared.
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					nowPlayingText = getString(R.string.listening_to, title);
				}
				
				AudioItem audioItem = audioService.getCurrentItem();
				boolean isUrl = audioItem != null && audioItem.isRemote();
				if (isUrl)
				{
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Without a current service track, the text is built from the list's current item
				// instead.
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}

    		// The last resort is the app label wrapped in listening_to, so the share text is never
    		// empty.
    		if (nowPlayingText.length() == 0)
    		{
    			nowPlayingText = getString(R.string.listening_to, LabelResolver.getLabel(this, labelResId));
    		}

			Intent sendText = new Intent(Intent.ACTION_SEND);
    		sendText.setType("text/plain");
    		sendText.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
    		startActivity(sendText);			
    		handled = true;
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
		}
		
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	/**
	 * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog. It is also read in
	 * onSaveInstanceState for the scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Contents of the info dialog, set by showTrackInfo or restored in onCreate.
	 */
	int trackInfoScrollY;
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * The item whose info lookup is running or waiting for the playlist. It is saved as a
	 * Parcelable, so a lookup survives recreation.
	 */
	AudioItem pendingItem;
	boolean showingTrackInfo;
	/**
	 * The running lookup. It is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	MetadataTask backgroundTask;
	private LocalBroadcastManager localBroadcastManager;
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows track info, and OK or cancel clears showingTrackInfo so recreation does
		// not reopen it. Dialog 3 is an indeterminate progress spinner; cancelling it cancels the
		// lookup, clears the pending item and removes the dialog.
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				return new AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					}
				)
				.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}
				)                    
				.create();
			}
			
			case 3:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true); // show a spinning progress dialog instead of percent-done
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (backgroundTask != null)
						{
							backgroundTask.cancel(true);
							backgroundTask = null;

							pendingItem = null;
							
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}
		
		return super.onCreateDialog(id);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Dialog 2 fills each section from the trackInfo fields. An empty field hides its heading,
		// divider and text together. Dialog 3 starts the lookup for pendingItem.
		switch (id)
		{
			case 2:
			{
				// Without the flag or the inflated view there is nothing to fill, so the dialog
				// keeps its earlier contents.
				if (!showingTrackInfo || trackInfoView == null)
				{
					return;
				}
				
				// Update our own title & description fields here
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);						
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after layout, when the description text
						// has its final height.
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}

					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);						
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);						
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				break;
			}

			case 3:
			{
				// A lookup restored before the playlist is ready cannot resolve asset folders yet,
				// so it waits for the manager broadcast.
				if (pendingItem != null && playlist == null)
				{
					// A lookup restored before the playlist is loaded waits for it (PlaylistManagerReceiver).
				}
				else if (pendingItem != null)
				{
					// Test if the track is live or not
					if (pendingItem.type.isLiveStream())
					{
						// A live stream is fetched only when its URL differs from lastFailedUrl.
						// Otherwise the dialog opens without metadata.
						if (hasNewUrl(pendingItem.url))
						{
							this.pendingItem = pendingItem; // Used to persist the callback across rotations
							
							MetadataFetchTask task = new MetadataFetchTask(new ShowTrackInfoCallback(this, pendingItem));
							backgroundTask = task;
							
							task.execute(pendingItem.url);
						}
						else
						{
							showTrackInfo(pendingItem, StreamInfo.empty());
						}
					}
					else
					{
						this.pendingItem = pendingItem; // Used to persist the callback across rotations
						
						TrackInfoLoadedListener callback = new TrackInfoLoadedListener(this, pendingItem);

						// Assets are opened with the playlist folder prefixed. For example, folder
						// "sounds" and URL "bell.mp3" open "sounds/bell.mp3". Other items go to
						// FileTask by URL.
						if (pendingItem.isAsset())
						{
							AssetLoadTask task = new AssetLoadTask(callback);
							backgroundTask = task;

							try
							{
								String name = pendingItem.url;
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder))	
								{
									name = folder + "/" + name;
								}
								
								AssetFileDescriptor afd = getAssets().openFd(name);
								
								task.execute(afd);
							}
							catch (IOException e)
							{
								e.printStackTrace();
								
								// The item is kept before the fields are cleared, so the fallback
								// runnable can still show it without metadata.
								final AudioItem failedItem = pendingItem;

								backgroundTask = null;

								pendingItem = null;

								if (handler != null)
								{
									// Show the item without metadata
									handler.post(new TrackInfoFallbackRunnable(this, failedItem));
								}
							}
						}
						else
						{
							FileTask task = new FileTask(callback);
							backgroundTask = task;
							task.execute(pendingItem.url);
						}
					}
				}
				else
				{
					// Dialog 3 with no pending item posts the error runnable instead of starting a
					// lookup.
					if (handler != null)
					{
						handler.post(new TrackInfoErrorRunnable(this));
					}
				}
			}
		}
	}
	
	/**
	 * Marked volatile so a value written on another thread is seen by hasNewUrl. It is saved
	 * across recreation under "LastBad7Html".
	 */
	volatile String lastFailedUrl;

	/**
	 * The same click listener serves both buttons, so callers switch on which to tell OK from
	 * Cancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
		    .setMessage(message)
		    .setPositiveButton(android.R.string.ok, onClickListener)
		    .setNegativeButton(android.R.string.cancel, onClickListener)
		    .setOnCancelListener(onCancelListener)
		    .create()
		    .show();
	}
	/**
	 * onPrepareDialog uses this to decide whether a live stream's metadata is fetched again.
	 */
	private boolean hasNewUrl(String url)
	{
		// True for any non-null URL other than the one stored in lastFailedUrl. A null URL always
		// gives false.
		return (url != null) && !url.equals(lastFailedUrl);
	}
}
