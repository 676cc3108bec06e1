/*
 * Drives a list screen of audio tracks: it shows a playlist in a RecyclerView, plays tracks
 * through a bound playback service, and keeps per-track download state in step with a bound cache
 * service. The playlist is either built straight from resource arrays or requested from a playlist
 * manager service, which answers with local broadcasts that replace the shared playlist field and
 * hand it to the playback service. onStart binds both services and registers the receivers, and
 * onStop undoes all of it, so every service or broadcast callback runs between those two calls. A
 * per-track context menu sets a ringtone, notification or alarm sound after a permission chain,
 * shares text, shows track info in a dialog, and starts cache downloads.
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
 * Passes itself to PlaylistAdapter as its click, item-click and context-menu listener, so list
 * taps arrive at onItemClick and per-row menus at onCreateItemContextMenu and
 * onContextItemSelected.
 */
public class Audio487563 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
  private static boolean sEnabled = true;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private int toolbarColor;
  /**
   * -1 means not resolved yet; onCreate resolves it once through LabelResolver, and the share
   * actions use it for fallback text when a track gives nothing to say.
   */
  int labelResId = -1;

  /**
   * Kept even when no title view exists yet, so onSaveInstanceState can store it and onCreate can
   * show it again after recreation.
   */
  private String statusText;
  private TextView titleView;
  private View trackInfoView;
  private SeekBar seekBar;

  private Playlist playlist;
  /**
   * Track index taken from the launch intent's "AutoPlayTrack" extra; -1 means none. It is
   * consumed, and reset to -1, either when the playback service connects or in refreshAdapter,
   * whichever comes first with both a playlist and a service present.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayPending;

  private PlayerType playerType = PlayerType.STREAM;

  private CacheSyncTask cacheSyncTask;
  private RefreshTask cacheListener;

  private MenuItem refreshItem;

  /**
   * refreshNeeded keeps the refresh menu item; progressActive records a refresh spinner requested
   * before that menu item existed. Both flags and playlistExpandable are saved to and restored
   * from the instance state bundle.
   */
  private boolean refreshNeeded;
  private boolean playlistExpandable;
  private boolean progressActive;
  /**
   * Set in onRetainCustomNonConfigurationInstance, which Android calls after onStop and before
   * onDestroy on a configuration change. onDestroy therefore leaves playback running across a
   * recreation, and onPause resets the flag.
   */
  private boolean configChanging;

  /**
   * The ringtone request in flight: code 1 is ringtone, 2 is notification, 3 is alarm, with the
   * list position alongside; -1 in either field means none. They outlive the permission dialogs
   * and the settings screen, so the later callbacks know which track and sound type to apply.
   */
  private int pendingPermissionRequest = -1;
  private int pendingTrackIndex = -1;

  private int noValueA = 0xDFFFFFFF;
  private int noValueB = 0xDFFFFFFF;

  /**
   * One Toast object is reused by showToast, so a quick series of repeat-mode messages replaces
   * the text on screen instead of queuing separate toasts.
   */
  private Toast toast = null;

  private boolean serviceBound = false;
  /**
   * serviceBindRequested is set before bindService returns and serviceBound only once the
   * connection arrives. onStop unbinds when either flag is set, so a bind still pending at stop
   * time is released too, and onStart checks both flags so it never binds twice.
   */
  private boolean serviceBindRequested = false;

  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionVisible = true;

  private TextView currentTimeView;
  /**
   * Each tick shows or hides the current-time label and then flips the flag, so successive ticks
   * alternate between visible and invisible.
   */
  private boolean statusBlinkVisible = false;
  private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        statusBlinkVisible = !statusBlinkVisible;
      }
    }
  });

  /**
   * Created with the activity, so its work runs on the main thread; showTrackInfo and the fallback
   * and error tasks are posted here to touch dialogs safely.
   */
  private final Handler handler = new Handler();
  /**
   * Copies the service position into the seek bar and time label, then posts itself again 1000 ms
   * later through the seek bar while the service is still playing. A position of -1 means none and
   * shows "0:00". The loop ends once playback stops or the seek bar is gone.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int progress = audioService.getPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
            if (currentTimeView != null) {
              currentTimeView.setText(TimeFormatter.format(progress));
            }
          } else {
            seekBar.setProgress(progress);
            if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
            if (currentTimeView != null) currentTimeView.setText("0:00");
          }
          if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
          return;
        }
        hasPlayerControls();
      }
    }
  };

  /**
   * Screen rotation captured in onCreate; onPause compares against it to tell a rotation (keep
   * playing) from leaving the screen (stop). -1 if no display was found.
   */
  private int initialRotation = -1;

  /**
   * Takes the service through the ServiceBinder's serviceRef, then decides whose playlist wins. An
   * empty service adopts ours, a service already holding the same list keeps its own object (with
   * its current index), and a service on a different list is left alone.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      hasPlayerControls();

      if (playlist != null && audioService != null) {
        Playlist oldPlaylist = audioService.getPlaylist();
        // No playlist or an empty one in the service: ours becomes its playlist, with player type
        // 1.
        if (oldPlaylist == null || oldPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          audioService.setAutoPlay(hasCacheControls());
        } else if (playlist.isSameAs(oldPlaylist)) {
          playlist = oldPlaylist;
          audioService.playerType = 1;
          audioService.setAutoPlay(hasCacheControls());
          hasCacheControls();

          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) adapter.setPlaylist(oldPlaylist);
        }
        hasCacheControls();

        // Auto-play waits for this connection because playTrack needs the service. A specific
        // index wins over the generic "play from the top" request, and both are cleared so a later
        // reconnect does not replay.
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
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  /**
   * On connect, the shared cache file "audio_cache.dat" is selected first and then the activity's
   * own cache file is passed to mergeAndDelete. The cache sync runs last because it needs
   * cacheService to be set.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;

      cacheService.setCurrent("audio_cache.dat");
      cacheService.mergeAndDelete("Audio487563_cache.dat");
      hasCacheControls();
      // Starts only if a playlist is already present; otherwise refreshAdapter starts the sync
      // once the playlist arrives.
      startCacheTask();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      // The bound flag is cleared so onStop does not unbind a connection the system already
      // dropped.
      cacheListener = null;
      hasCacheControls();
    }
  };

  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;

  /**
   * The pending code and index are stored first because every path below may finish later in a
   * dialog or a permission callback. If storage write is already granted, the sound is applied at
   * once; for example, code 2 with index 5 calls setAsRingtone(5, TYPE_NOTIFICATION) and clears
   * the pending pair.
   */
  private void requestWritePermission(int requestCode, int trackIndex) {
    pendingPermissionRequest = requestCode;
    pendingTrackIndex = trackIndex;

    int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      // When Android asks for a rationale, an explanation dialog comes first; OK requests the
      // permission, while Cancel or dismissal drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio487563.this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE: // Let's set it.
              // The stored field is used because this listener runs after the method returned; it
              // holds the same code as requestCode.
              ActivityCompat.requestPermissions(Audio487563.this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  pendingPermissionRequest);
              break;

            case DialogInterface.BUTTON_NEGATIVE: // Canceled.
            default:
              pendingPermissionRequest = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }
        };
        this.showConfirmDialog(getString(R.string.file_save_permission_request), listener, onCancelListener);
      } else {
        // No rationale needed, so the system prompt is shown directly; the answer arrives in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(Audio487563.this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode);
      }
    } else {
      switch (requestCode) {
      case 1: // Permission is granted.
        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2: // Permission is granted.
        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3: // Permission is granted.
        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }

      // No more permission is needed once we have it.
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
    case 1: // Ringtone.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // Permission is granted.
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;

    case 2: // Notification.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // Permission is granted.
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;

    case 3: // Alarm.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // Permission is granted.
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Registered in onStart for SetRingtoneService's success and error actions and unregistered in
   * onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, final Intent intent) {
      String action = intent.getAction();
      if (!"com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.priderex.bupeng.voicechat.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * True when the device reports a phone type other than NONE. With no telephony service object,
   * it is assumed present. It hides the ringtone menu entry and refuses ringtone requests on
   * devices without a phone radio.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(
        Context.TELEPHONY_SERVICE);
    if (tm != null) {
      return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return true;
  }

  /**
   * Asks the playlist manager to load the saved playlist file if it is no older than maxAgeMillis.
   * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent service = new Intent("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.action.LOAD", null, this,
                                Audio487563_PlaylistManager.class);
    service.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", "Audio487563_playlist.json");
    service.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(service);
  }

  /**
   * pendingItem is the track whose info is being looked up and is saved across recreation.
   * currentTask is the running lookup, cancelled from the progress dialog or onDestroy.
   * lastFailedUrl is volatile so a value written off the main thread is seen here, and hasNewUrl
   * compares against it.
   */
  AudioItem pendingItem;
  MetadataTask currentTask;
  volatile String lastFailedUrl;
  boolean showingTrackInfo;

  /**
   * Values shown by track-info dialog 2 in onPrepareDialog; all are saved in onSaveInstanceState
   * and restored in onCreate so the dialog can be rebuilt after rotation.
   */
  int trackInfoScrollY;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;

  /**
   * Called when a lookup finishes; the UI work is posted to the main-thread handler. The progress
   * dialog 3 is removed, the dialog fields are rebuilt and dialog 2 is shown. Artist, album and
   * year are always reset to "", so those rows stay hidden for lookups through this path.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info) {
    currentTask = null;
    pendingItem = null;

    if (handler != null) handler.post(new Runnable() {
      @Override
      public final void run() {
        Audio487563.this.removeDialog(3);

        String shoutcast = "";

        // Listener and bitrate lines are built only for live metadata other than
        // StreamInfo.empty(). Any other case shows the plain title and an empty status block.
        if (info != null && info != StreamInfo.empty()) {
          // Example: item title "Radio" and stream title "Song" give "Radio", two line separators,
          // then "Song"; an empty stream title leaves just "Radio".
          String endline = System.getProperty("line.separator");

          String title = info.getTitle();
          if (title.length() > 0) {
            trackTitle = item.title + endline + endline + title;
          } else {
            trackTitle = item.title;
          }

          // A nonzero online value picks the online status string; the status, listener counts,
          // peak, maximum and bitrate lines are joined with line separators into trackShoutcast.
          shoutcast = Audio487563.this.getString((info.online != 0)
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + endline;

          shoutcast += Audio487563.this.getString(
                                R.string.metadata_current_listeners, info.currentListeners,
                                                                  info.uniqueListeners) + endline +
                         Audio487563.this.getString(
                                R.string.metadata_peak_listeners, info.peakListeners) + endline +
                         Audio487563.this.getString(
                                R.string.metadata_max_listeners, info.maxListeners);

          shoutcast += endline + Audio487563.this.getString(
                                R.string.metadata_bitrate, info.bitrate);
        } else {
          trackTitle = item.title;
        }

        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
        // The dialog opens scrolled to the top for a fresh lookup; only a recreation restores a
        // saved scroll offset.
        trackInfoScrollY = 0;

        showingTrackInfo = true;
        Audio487563.this.showDialog(2);
        hasNewUrl(item.url);
      }
    });
  }

  /**
   * The playlist's current index is set first, so the selection moves even when nothing can be
   * played. A play intent with TRACK_INDEX is sent only when the adapter returns an item and a
   * service is present; it goes through startService, so playback does not depend on the binding.
   * A bind follows if none is active yet.
   */
  private void playTrack(int index) {
    if (playlist != null) playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem playlistItem = (adapter != null) ? adapter.getItem(index) : null;
    if (playlistItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 1;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX", index);
      startService(intent);

      // Dropped so the title view is looked up again the next time a status text is set.
      titleView = null;

      // Bind to Service
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks in order: external storage mounted, a playlist present, a valid index, not a live
   * stream, and, for the ringtone type only, a phone radio. Each failure shows a long toast and
   * returns. Notification and alarm sounds are allowed on devices without telephony. On success
   * SetRingtoneService gets the item, the playlist folder and the sound type.
   */
  private void setAsRingtone(int index, int tone) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(tone)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      AudioItem item;
      if (playlist.isValidIndex(index)) {
        item = playlist.getItem(index);
      } else {
        item = null;
      }
      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, ringtoneTypeName(tone)),
                        Toast.LENGTH_LONG).show();
          return;
        } else if (!hasTelephony() && tone == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.priderex.bupeng.voicechat.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.priderex.bupeng.voicechat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_TYPE", tone);

        startService(intent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three sound types to display names for the error toasts; any other value throws
   * IllegalArgumentException, and the callers here pass only those three.
   */
  private String ringtoneTypeName(int type) {
    int res;
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE: res = R.string.ringtone; break;
    case RingtoneManager.TYPE_NOTIFICATION: res = R.string.notification_sound; break;
    case RingtoneManager.TYPE_ALARM: res = R.string.alarm_sound; break;
    default: throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(res);
  }

  /**
   * Yields "soundboard_event": the lowercased literal with a suffix.
   */
  private static String getSoundboardEventName() {
    return "Soundboard".toLowerCase() + "_event";
  }

  @Override
  public final void onItemClick(int position) {
    if (position < 0) return;

    playTrack(position);

    getSoundboardEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Soundboard";
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex;
          if (playlist != null) {
            trackIndex = playlist.getCurrentIndex();
          } else {
            trackIndex = 0;
          }
          intent.putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 1);
          startService(intent);

          getSoundboardEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent;
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent;
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // While the service is playing this playlist, prev and next go to the service. Otherwise
        // only the local selection moves and the list is redrawn, so nothing starts playing.
        if (isPlaylistPlaying()) {
          Intent intent;
          intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
        if (isPlaylistPlaying()) {
          Intent intent;
          intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        String message;
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          message = getString(R.string.audio_shuffle_is_on);
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          message = getString(R.string.audio_shuffle_is_off);
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycle between modes.
        switch (getRepeatMode()) {
        // Go from Off -> Repeat Once.
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        // Go from Repeat Once -> Repeat All.
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        // Go from Repeat All -> Off.
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        }
      }
    }
  }

  /**
   * The view is looked up lazily and cached in titleView; playTrack and onStop clear that cache so
   * a replaced view is found again.
   */
  private void setStatusText(String message) {
    statusText = message;

    if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      // Display text for the track.
      titleView.setText(message);
    }
  }

  /**
   * From API 23 (M) writing system settings needs the user's special grant, so the answer comes
   * from Settings.System.canWrite; earlier versions grant it at install time, hence true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Check for and reacquire any pending permissions.
        if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
          requestWritePermission(pendingPermissionRequest, pendingTrackIndex);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * First step of the ringtone chain when system settings cannot be written: OK opens this
   * package's write-settings screen with request code 50, and Cancel or dismissal clears the
   * pending request.
   */
  private void requestSettingsPermission(int requestCode, int trackIndex) {
    pendingPermissionRequest = requestCode;
    pendingTrackIndex = trackIndex;

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE: // Let's set it.
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.priderex.bupeng.voicechat"));
          startActivityForResult(intent, 50);
          break;

        case DialogInterface.BUTTON_NEGATIVE: // Canceled.
        default:
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
          break;
        }
      }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        // User canceled.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), listener, onCancelListener);
  }

  /**
   * One click listener serves both buttons and tells them apart through its which argument; the
   * cancel listener covers back-press and outside-tap dismissal, which fire no button.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, final Intent intent) {
      hasCacheControls();
    }
  }

  /**
   * True only when both a service and a playlist exist and the service's playlist isSameAs ours;
   * it gates forwarding prev and next to the service and handling service broadcasts.
   */
  private boolean isPlaylistPlaying() {
    return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, final Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistPlaying()) return; // We're not playing our playlist, so ignore.

      if ("com.priderex.bupeng.voicechat.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.STATE");
        int playerType = intent.getIntExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 0);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.priderex.bupeng.voicechat.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.priderex.bupeng.voicechat.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.format(position));
          }
        } else {
          hasPlayerControls();
        }
      } else if ("com.priderex.bupeng.voicechat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        hasNowPlayingText();
      } else if (!"com.priderex.bupeng.voicechat.broadcast.TRACK_CHANGED".equals(action)
          && "com.priderex.bupeng.voicechat.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.ERROR_MESSAGE");
        if (message != null) setStatusText(message);
      }
    }
  }

  /**
   * Null or empty messages are ignored, so the repeat options of the menu, which pass null, change
   * the mode without a toast.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * The stored REPEAT_MODE name wins, with OFF as the default when none is stored; Enum.valueOf
   * throws IllegalArgumentException if the stored name is not a RepeatMode constant. The playlist
   * and service fallbacks apply only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getSharedPreferences("com.priderex.bupeng.voicechat.SoundBoardActivity", MODE_PRIVATE);
    Playlist.RepeatMode mode = null;

    if (prefs != null) mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

    if (mode == null) {
      if (playlist != null) mode = playlist.repeatMode;
      else if (audioService != null) mode = audioService.getRepeatMode();
      else mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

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
   * False without a cache service or for a null or empty name; otherwise checks whether the file
   * at the cache service's path exists on disk.
   */
  private boolean cacheFileExists(String filename) {
    return cacheService != null && filename != null && filename.length() > 0
        && new File(cacheService.getCachePath(filename)).exists();
  }

  /**
   * Reconciles cache entries for every playlist track off the main thread. The owner field must be
   * set before execute, as startCacheTask does. doInBackground returns whether any entry changed,
   * and onPostExecute redraws the list only for a changed, uncancelled run.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio487563 owner;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist ownerPlaylist = owner.playlist;
      // Set whenever an entry's pin or status is changed, deciding whether onPostExecute redraws
      // the list.
      boolean dirty = false;
      if (ownerPlaylist != null && owner.cacheService != null) {
        // Read once per run: without storage every pinned file counts as missing, and without
        // download permission queued entries stay queued.
        boolean cacheEnabled = NetworkState.isStorageAvailable();
        boolean downloaderEnabled = NetworkState.isDownloadAllowed();

        // With a bound service, the current item is compared only when the service is playing this
        // same playlist. Otherwise AudioItem.empty() stands in, so no item counts as current.
        if (owner.audioService != null) {
          boolean matches = owner.playlist.isSameAs(owner.audioService.getPlaylist());
          AudioItem currentItem = matches ? owner.audioService.getCurrentItem() : AudioItem.empty();

          int trackCount = owner.playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String url = item.url;

              boolean itemIsCurrent = item.isSameTrack(currentItem);

              // The player might be playing one of these at the time.
              if (owner.cacheService.contains(url)) {
                CacheItem entry = owner.cacheService.getItem(url);
                // A pinned entry whose file is gone, or whose storage is unavailable, is unpinned.
                // A downloaded but unpinned entry is pinned when its file exists and reset to NONE
                // when not. Example: DOWNLOADED with its file on disk becomes pinned, and the list
                // is marked for redraw.
                if (entry.pinned) {
                  // Make sure the downloaded file still exists.
                  if (!(cacheEnabled && owner.cacheFileExists(entry.fileName))) {
                    owner.cacheService.setPinned(url, false);
                    dirty = true;
                  }
                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && owner.cacheFileExists(entry.fileName)) {
                    owner.cacheService.setPinned(url, true);
                  } else {
                    owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  dirty = true;
                }
                // The state is read from the entry fetched above, after the pin handling.
                CacheItem.CacheState state = entry.state;

                // Queued entries start downloading only when downloads are allowed and the item is
                // downloadable and not a live stream.
                if (downloaderEnabled &&
                        state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    owner.cacheService.download(item.url);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING ||
                           state == CacheItem.CacheState.STREAMING) && (!matches || !itemIsCurrent)) {
                  owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  dirty = true;
                }
              }
              // The service's current track gets STREAMING, PLAYING or PAUSED from the live
              // service state; if it is neither playing nor paused, continue skips setting dirty.
              if (matches && itemIsCurrent) {
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                  }
                } else if (owner.audioService.isPaused()) {
                  owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                } else continue;
                dirty = true;
              }
            }
          }
        } else {
          // Without a playback service only the pin and file checks run; no downloads start and no
          // playback markers change.
          int trackCount = owner.playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String url = item.url;

              if (owner.cacheService.contains(url)) {
                CacheItem entry = owner.cacheService.getItem(url);
                if (entry.pinned) {
                  if (cacheEnabled && owner.cacheFileExists(entry.fileName)) continue; // All is well.
                  else owner.cacheService.setPinned(url, false);  // The cached file is missing.
                } else {
                  if (entry.state != CacheItem.CacheState.DOWNLOADED) continue;

                  if (cacheEnabled && owner.cacheFileExists(entry.fileName)) owner.cacheService.setPinned(url, true);      // The cached file still exists.
                  else owner.cacheService.setStatus(url, CacheItem.CacheState.NONE); // The cached file is missing.
                }
                dirty = true;
              }
            }
          }
        }
      } else if (owner.playlist != null) {
        AudioCacheService service = owner.cacheService;
      }
      return new Boolean(dirty);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean dirty = (Boolean) result;

      if (!isCancelled() && dirty && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          // Update display.
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Runs the cache sync task once the cache and the playlist are both there.
   */
  private void startCacheTask() {
    // Requires both the cache service and a playlist. An earlier task is cancelled with
    // interruption first, so only one sync runs at a time.
    if (cacheService != null && playlist != null) {
      if (cacheSyncTask != null) cacheSyncTask.cancel(true);
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.owner = this;
      cacheSyncTask.execute();
    }
  }

  /**
   * Hands a freshly loaded playlist to the service while keeping its place. If the service's
   * playlist is the same list under a new object, the current index is looked up again: first by
   * item, then by URI. Example: the service is on item "b" at old index 1, and the new list is [x,
   * b]. The index becomes 1 through indexOf, or through indexOfUrl if the item objects differ. The
   * playback position is copied across whenever the service had a playlist.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null) {
        // When the service's playlist matches our current one, no index lookup is needed and the
        // new playlist keeps its own index; otherwise it must be the same list under a new object,
        // or nothing changes.
        if (!oldPlaylist.matches(playlist)) {
          // We can only make these updates if it's the same playlist.
          if (!oldPlaylist.isSameAs(newPlaylist)) return;

          int index = oldPlaylist.getCurrentIndex();
          // The stored index is trusted only if its item is still the service's current item;
          // otherwise the lookup described above runs, and an index that is still invalid leaves
          // the new playlist's index untouched.
          if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUrl(currentItem.url);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 1;
    }
  }

  /**
   * Receives playlist manager results. LOADED and EXPANDED both replace the playlist, keep the
   * repeat and shuffle modes, sync the service and redraw. NOT_LOADED falls back to expanding from
   * resources. ERROR only hides the spinner for a failed expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, final Intent intent) {
      String action = intent.getAction();

      if ("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the playlist field is replaced: true when the service had no playlist
        // or one that is the same list as our old one, so the new object is handed over again
        // below.
        boolean matches = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

        // Save off our repeat and shuffle modes because
        // everything gets reset in our new playlist.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio487563_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshAdapter();
          // A freshly loaded playlist is written back at once; the EXPANDED branch does not,
          // because expandPlaylist asks the manager to save after expanding.
          savePlaylist();

          if (matches) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }

          hasPlaylistView();
          hasPlayerControls();
          hasCacheControls();
        }
      } else if ("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No playlist saved.
        expandPlaylist();
      } else if ("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean matches = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

        // Save off our repeat and shuffle modes because
        // everything gets reset in our new playlist.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio487563_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshAdapter();

          if (matches) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }

          hasCacheControls();
        }
        hideRefreshProgress();
      } else if ("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // All set.
      } else if ("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.broadcast.ERROR".equals(action)) {
        String state = intent.getStringExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.STATUS");
        if (state != null) {
          // valueOf throws IllegalArgumentException if the status string is not a PlaylistStatus
          // constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(state);
          switch (playlistStatus) {
          case ERROR_SAVING:
            // Unable to save playlist.
            break;
          case ERROR_LOADING:
            // Unable to load playlist.
            break;
          case ERROR_EXPANDING:
            hideRefreshProgress();
            break;
          default:
          }
        }
      }
      // A lookup restored before the playlist was loaded starts now.
      if (playlist != null && pendingItem != null && currentTask == null) showDialog(3);
    }
  }

  /**
   * Applied to the service, the playlist and the shared preferences in that order; commit writes
   * synchronously, so getRepeatMode reads the new value back at once.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) playlist.repeatMode = mode;

    SharedPreferences prefs = getSharedPreferences("com.priderex.bupeng.voicechat.SoundBoardActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    showToast(message);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
    case 2:
      LayoutInflater inflater = LayoutInflater.from(this);
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
      break;
    case 3:
      ProgressDialog progressDialog =
                new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new Dialog.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
            pendingItem = null;
            Audio487563.this.removeDialog(3);
          }
        }
      });
      dialog = progressDialog;
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
    case 2:
      if (showingTrackInfo && trackInfoView != null) {
        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
          title.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
        }

        View heading;
        View line;
        TextView text;

        heading = trackInfoView.findViewById(R.id.artist_heading);
        line = trackInfoView.findViewById(R.id.artist_line);
        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackArtist);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        text = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackAlbum);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        text = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackYear);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        text = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackDescription);
            text.setVisibility(View.VISIBLE);
            // The scroll is posted so it happens after the text is laid out; scrolling immediately
            // would be clamped to the old content height.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }
      }
      break;
    case 3:
      // Lookup choice: no item posts the error task; an item without a playlist waits; a live
      // stream whose URI is not lastFailedUrl fetches metadata, and one whose URI is shows empty
      // info at once; an asset is read through a file descriptor; anything else is read by file or
      // URI.
      AudioItem item = pendingItem;
      if (item != null && playlist == null) {
        // A lookup restored before the playlist is loaded waits for it (PlaylistManagerReceiver).
      } else if (item != null) {
        if (item.type.isLiveStream()) {
          if (hasNewUrl(item.url)) {
            pendingItem = item;
            Audio487563MetadataCallback listener = new Audio487563MetadataCallback(this, item);
            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
            currentTask = fetchTask;
            fetchTask.execute(new String[] { item.url });
          } else {
            showTrackInfo(item, StreamInfo.empty());
          }
        } else {
          pendingItem = item;

          Audio487563TagsListener callback = new Audio487563TagsListener(this, item);
          if (item.isAsset()) {
            AssetLoadTask assetTask = new AssetLoadTask(callback);
            currentTask = assetTask;

            try {
              // Now we load from the assets.
              String filename = item.url;
              // Asset paths are relative to the playlist folder when one is set; for example,
              // folder "sounds" and url "a.mp3" open "sounds/a.mp3".
              String folder = playlist.folder;
              if (folder != null && !("".equals(folder))) {
                filename = folder + "/" + filename;
              }
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
            } catch (IOException e) {
              e.printStackTrace();

              // On an open failure the lookup state is cleared before the fallback task is posted,
              // so the fallback does not see a running lookup.
              currentTask = null;
              pendingItem = null;

              if (handler != null) {
                handler.post(new Audio487563FallbackTask(this, item));
              }
            }
          } else {
            FileTask fileTask = new FileTask(callback);
            currentTask = fileTask;

            fileTask.execute(new String[] { item.url });
          }
        }
      } else {
        if (handler != null) {
          handler.post(new Audio487563ErrorTask(this));
        }
      }
      break;
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio487563_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (labelResId == -1) labelResId = LabelResolver.getLabelResId(this);

    // restored marks that a track-info load was in progress before recreation. Together with
    // showingTrackInfo, it has the load below take the saved playlist at any age.
    boolean restored = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) restored = true;
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setStatusText(statusText);
      progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      boolean launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    if (!Audio487563_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
              R.array.Audio487563_track_types,
              R.array.Audio487563_track_files);

      // An expandable playlist is shown only after the saved or
      // expanded version has been loaded.
      if (playlistExpandable) {
        // Keeps the refresh action in the menu. The normal maximum age is 24 * 60 * 60 * 1000 =
        // 86,400,000 ms, one day.
        refreshNeeded = true;

        // A maximum age of 0 takes the saved playlist at any age while track info is shown.
        loadPlaylist(showingTrackInfo || restored ? 0 : 24 * 60 * 60 * 1000);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same id is given in expandPlaylist, so playlists built here and those produced by
        // the manager carry one id.
        builder.id = "Audio487563/playlist_920167_797311_487563";
        Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                R.array.Audio487563_track_files,
                R.array.Audio487563_track_titles,
                R.array.Audio487563_track_descriptions,
                R.array.Audio487563_track_types);
        trackBuilder.expandTrigger = Playlist.ExpandTrigger.MANUAL;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.ownerClassName = Audio487563.this.getClass().getName();
        playlist = trackBuilder.build();

        refreshAdapter();
      }
    } else {
      // On recreation the restored refreshNeeded and playlistExpandable flags are kept; they are
      // computed here only on a fresh start.
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
              R.array.Audio487563_track_types,
              R.array.Audio487563_track_files);
      }
      if (Audio487563_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) initialRotation = display.getRotation();
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * If the menu item exists, its action view is expanded now; otherwise progressActive is set and
   * onCreateOptionsMenu starts the spinner once the item is created.
   */
  private void showRefreshProgress() {
    boolean needToStartDelayedProgress = true;
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      needToStartDelayedProgress = false;
    }
    progressActive = needToStartDelayedProgress;
  }

  private void hideRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    progressActive = false;
  }

  /**
   * Scrolls to the list position saved by saveScrollPosition, 0 if none. A pending auto-play
   * starts only when the service is stopped, or paused on a different playlist.
   */
  private void refreshAdapter() {
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null) {
      // The adapter is created once with this activity as all three listeners; later calls only
      // swap in the new playlist.
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio487563));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }
    startCacheTask();

    // Restore our position.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean matches = playlist.isSameAs(audioService.getPlaylist());

        // Example: the service is paused on this same playlist, so nothing restarts; the index is
        // still cleared, so a later refresh does not start it either.
        if (audioService.isStopped() ||
                (audioService.isPaused() && !matches)) {
          playTrack(autoPlayTrack);
        }

        // No longer pending, we've handled this just now.
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) return;

        boolean matches = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() ||
                (audioService.isPaused() && !matches)) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio487563_activity_title);
  }

  /**
   * Seeds the manager with an empty playlist carrying this screen's id, repeat and shuffle modes,
   * then sends EXPAND with the resource array ids and asks for a save afterwards. The result
   * arrives as PLAYLIST_EXPANDED or an ERROR, both of which hide the spinner started here.
   */
  private void expandPlaylist() {
    Intent service = new Intent("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                                Audio487563_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.id = "Audio487563/playlist_920167_797311_487563";
    builder.expandTrigger = Playlist.ExpandTrigger.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = this.getClass().getName();

    Audio487563_PlaylistManager.setCurrentPlaylist(builder.build());
    service.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio487563_track_files);
    service.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio487563_track_titles);
    service.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio487563_track_descriptions);
    service.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio487563_track_types);
    service.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", "Audio487563_playlist.json");
    service.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(service);

    // Start the progress now.
    showRefreshProgress();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.soundboard_list_options_menu, menu);

    // Hide or show the Share action.
    if (shareActionVisible) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else menu.removeItem(R.id.share);

    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressActive) {
        // Start the pending progress now that the menu item exists.
        showRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode) {
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1) return super.onContextItemSelected(item);

    int groupId = item.getGroupId();
    switch (groupId) {
    case 1:
      if (ringtoneMenuEnabled) {
        // When system settings cannot be written yet, the settings grant is requested first;
        // onActivityResult then continues with the storage permission.
        if (canWriteSettings()) {
          requestWritePermission(1, position);
        } else requestSettingsPermission(1, position);
        return true;
      }
      break;
    case 2:
      if (notificationMenuEnabled) {
        if (canWriteSettings()) {
          requestWritePermission(2, position);
        } else requestSettingsPermission(2, position);
        return true;
      }
      break;
    case 3:
      if (alarmMenuEnabled) {
        if (canWriteSettings()) {
          requestWritePermission(3, position);
        } else requestSettingsPermission(3, position);
        return true;
      }
      break;
    case 4:
      if (shareMenuEnabled) {
        Intent intent = null;

        if (playlist != null) {
          AudioItem playlistItem = playlist.getItem(position);
          if (playlistItem != null) {
            String shareText = buildListeningText(playlistItem);
            if (shareText.length() == 0) {
              shareText = getString(R.string.listening_to, LabelResolver.getLabel(this, labelResId));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
    case 6:
      if (playlist != null) {
        AudioItem playlistItem = playlist.getItem(position);
        if (playlistItem != null) {
          playlistItem.type.isLiveStream();
          // showDialog(3) runs onPrepareDialog, which starts the lookup for this pending item.
          pendingItem = playlistItem;
          showDialog(3);
        }
      }
      break;
    case 11: {
        if (playlist != null) {
          AudioItem playlistItem = playlist.getItem(position);
          if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
            // Separate RequestCodeGenerator values keep the play intent and the load intent as distinct
            // PendingIntents. With equal request codes and matching intents, the system would
            // return the same PendingIntent.
            int requestCode = RequestCodeGenerator.next();
            // The play intent names the track, player type 1, the playlist id, the manager prefix
            // and the title, and carries a PendingIntent that reloads the saved playlist file. The
            // download is started with autoplay, through the bound cache service when present and
            // by a DOWNLOAD intent otherwise.
            String title = playlistItem.title;
            Intent playIntent = new Intent("com.priderex.bupeng.voicechat.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 1);

            if (playlist != null) playIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYLIST_ID", playlist.id);
            playIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYLIST_MANAGER_PREFIX", Audio487563_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) playIntent.putExtra("com.priderex.bupeng.voicechat.extra.TITLE", title);

            Intent loadIntent = Audio487563_PlaylistManager.createLoadIntent(this, "Audio487563_playlist.json");
            playIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYLIST_LOAD_INTENT",
                         PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
            PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);

            if (pending == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            } else if (cacheService != null) {
              cacheService.download(playlistItem.url, false, true, pending);
            } else {
              Intent cacheIntent = new Intent("com.priderex.bupeng.voicechat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", playlistItem.url);
              cacheIntent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY", true);
              cacheIntent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY_INTENT", pending);
              startService(cacheIntent);
            }

            getSoundboardEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
      }
      break;
    case 12: {
        if (playlist != null) {
          AudioItem playlistItem = playlist.getItem(position);
          if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
            // Download without autoplay: through the bound cache service when present, otherwise
            // by a DOWNLOAD intent with AUTOPLAY false.
            if (cacheService != null) {
              cacheService.download(playlistItem.url);
              return true;
            }
            // Save the file locally.
            Intent cacheIntent = new Intent("com.priderex.bupeng.voicechat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", playlistItem.url);
            cacheIntent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY", false);
            startService(cacheIntent);
            return true;
          }
        }
      }
      break;
    case 13: {
        // Cancelling a download needs the bound cache service; without it the item falls through
        // to break.
        if (playlist != null && cacheService != null) {
          AudioItem playlistItem = playlist.getItem(position);
          if (playlistItem != null) {
            cacheService.cancelDownload(playlistItem.url);
            return true;
          }
        }
      }
      break;
    case 11 + 3:
    case 11 + 4: {
        playTrack(position);

        getSoundboardEventName();
        getActivityTitleForAnalytics();

        return true;
      }
    case 11 + 5: {
        // Pause and stop act only when this position is the current track of the playlist the
        // service is playing; other rows fall through to break.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
          Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pause);
          return true;
        }
      }
      break;
    case 11 + 6: {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
          Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stop);
          return true;
        }
      }
      break;
    case 11 + 7: {
        if (audioService != null && playlist != null) {
          boolean cleared = false;

          // For the track now playing, playback seeks to 0 and the cache's stored progress is also
          // reset; for any other track only the stored progress is reset, which needs the cache
          // service.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);

            // We might also need to zap the seek position in the cache service.
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUrl(position), 0);
            }
            cleared = true;
          } else if (cacheService != null) {
            cacheService.setProgress(playlist.getUrl(position), 0);
            cleared = true;
          }

          if (cleared) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              // Update display.
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
      }
      break;
    case 11 + 8: {
        if (playlist != null) {
          AudioItem playlistItem = playlist.getItem(position);
          if (playlistItem != null) {
            // Deletion goes through the bound cache service when present, otherwise by a DELETE
            // intent to the cache service.
            if (cacheService != null) {
              cacheService.deleteCached(playlistItem.url);
              return true;
            }
            Intent cacheIntent = new Intent("com.priderex.bupeng.voicechat.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
            cacheIntent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", playlistItem.url);
            startService(cacheIntent);
            return true;
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }

    // Any group that reaches break, including disabled entries and the track-info lookup, is
    // reported as handled.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    Playlist.ShuffleMode shuffleMode;

    switch (item.getItemId()) {
    case R.id.refresh:
      saveScrollPosition();
      expandPlaylist();

      getSoundboardEventName();
      getActivityTitleForAnalytics();

      handled = true;
      break;
    case R.id.share:
      String shareText = "";
      if (audioService != null && audioService.hasCurrentTrack()) {
        String text = audioService.getNowPlayingText();
        if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
          shareText = getString(R.string.listening_to, text);
        }

        // Append the address of what's playing.
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.isRemote()) {
          if (shareText.length() > 0) shareText += " ";
          shareText += currentItem.url;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        // Nothing is playing, so add info for what's selected.
        AudioItem playlistItem = playlist.getCurrentItem();
        shareText = buildListeningText(playlistItem);
      }
      if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to, LabelResolver.getLabel(this, labelResId));
      }

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(intent);

      handled = true;
      break;
    case R.id.goto_current_track:
      // Scrolls only when there is a current index and the playlist's playback state is not
      // Stopped; otherwise a toast says there is no current track.
      if (playlist != null && playlist.getCurrentIndex() != -1 && playlist.playbackState != AudioService.State.Stopped) {
        layoutManager.scrollToPosition(playlist.getCurrentIndex());
      } else {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }

      handled = true;
      break;
    case R.id.stop:
      // Stop the service.
      if (audioService != null) {
        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stop);
      }

      handled = true;
      break;
    case R.id.shuffle_mode_off:
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      break;
    case R.id.shuffle_mode_on:
      shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      break;
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    default:
    }

    boolean superHandled = true;
    if (!handled) superHandled = super.onOptionsItemSelected(item);

    return handled || superHandled;
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem playlistItem = playlist.getItem(position);

      if (playlistItem != null) {
        menu.setHeaderTitle(playlistItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    if (audioService != null && !configChanging && audioService.isPlaying()) {
      startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.reset();
      PlaylistStatus status = Audio487563_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * True when the URI is non-null and differs from lastFailedUrl. Only then is a live stream's
   * metadata fetched; otherwise empty info is shown.
   */
  private boolean hasNewUrl(String url) {
    return (url != null && !url.equals(lastFailedUrl));
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // Save our current item.
    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastFailedUrl);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackArtist);
    savedInstanceState.putString("TrackInfoYear", trackYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    // An opaque white swatch (0xffffffff in ARGB) is ignored, keeping the previous colour.
    if (color != 0xffffffff) {
      toolbarColor = color;
    }
  }

  /**
   * Example: title "Song", album "Album", artist "Artist", year "1999" and url "u" give "Song
   * (Album, Artist, 1999) u", passed to R.string.listening_to. Without a title, only the url is
   * used.
   */
  private String buildListeningText(AudioItem playlistItem) {
    StringBuilder sb = new StringBuilder();

    if (playlistItem != null) {
      String trackTitle = playlistItem.title;
      String albumTitle = playlistItem.album;
      String artistTitle = playlistItem.artist;
      String year = playlistItem.year;
      if (trackTitle == null || trackTitle.length() <= 0) {
        String streamUrl = playlistItem.url;
        if (streamUrl != null && streamUrl.length() > 0) {
          sb.append(playlistItem.url);
        }
      } else {
        // Yup, we have a title.
        sb.append(trackTitle);

        boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
        boolean hasArtist = artistTitle != null && artistTitle.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // If there's additional text, append it in parentheses.
        if (hasAlbum || hasArtist || hasYear) {
          sb.append(" (");
          if (hasAlbum) {
            sb.append(albumTitle);
            if (hasArtist) {
              sb.append(", ");
              sb.append(artistTitle);
            }
            if (hasYear) {
              sb.append(", ");
              sb.append(year);
            }
          } else if (hasArtist) {
            sb.append(artistTitle);
            if (hasYear) {
              sb.append(", ");
              sb.append(year);
            }
          } else {
            sb.append(year);
          }
          sb.append(")");
        }

        // The URI is appended only for remote items, after a space.
        if (playlistItem.isRemote()) {
          if (sb.length() > 0) {
            sb.append(" ");
          }
          sb.append(playlistItem.url);
        }
      }
    }
    return getString(R.string.listening_to, sb.toString());
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentResolver.isReachable(this, "material");
  }

  private void saveScrollPosition() {
    // Stores the first fully visible row; RecyclerView.NO_POSITION, as with an empty list or no
    // fully visible row, is stored as 0, and refreshAdapter scrolls back to it.
    if (layoutManager == null) return;
    int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstItem == RecyclerView.NO_POSITION) firstItem = 0;

    // Keep the current scroll position in our preferences.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", firstItem);
        editor.commit();
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
    // Android calls this before onPause when the user leaves by choice, such as with the Home
    // button; playback stops unless a configuration change is in progress.
    if (audioService != null && !configChanging) {
      boolean isPlaying = audioService.isPlaying();
      if (isPlaying) {
        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stop);
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Stop playback unless the screen is only rotating.
    if (audioService != null) {
      boolean isPlaying = audioService.isPlaying();
      if (isPlaying) {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
          int rotation = display.getRotation();
          if (initialRotation == rotation) {
            Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stop);
          }
        }
      }
    }

    saveScrollPosition();

    configChanging = false;
  }

  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio487563_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound || serviceBindRequested) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }

    // Close all listeners.
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    titleView = null;
    seekBar = null;

    // Clear the refresh animation.
    hideRefreshProgress();
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to Service
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;

      Intent intent = new Intent("com.priderex.bupeng.voicechat.soundboard.action.START", null, this, SoundboardService.class);
      intent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 1);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    // Bind to the cache service while started.
    if (!cacheServiceBound) {
      cacheServiceBound = bindService(new Intent("com.priderex.bupeng.voicechat.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.priderex.bupeng.voicechat.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.priderex.bupeng.voicechat.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.priderex.bupeng.voicechat.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.priderex.bupeng.voicechat.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.priderex.bupeng.voicechat.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.priderex.bupeng.voicechat.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }
  }

  /**
   * The playlist is published through the manager's static setCurrentPlaylist before SAVE is sent,
   * since the intent carries only the file name; the outcome arrives as PLAYLIST_SAVED or ERROR.
   */
  private void savePlaylist() {
    Intent service = new Intent("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.action.SAVE", null, this,
                                Audio487563_PlaylistManager.class);
    service.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", "Audio487563_playlist.json");
    Audio487563_PlaylistManager.setCurrentPlaylist(playlist);
    startService(service);
  }

  private static boolean hasPlayerControls() {
    return false;
  }

  private static boolean hasNowPlayingText() {
    return false;
  }

  private static boolean hasCacheControls() {
    return false;
  }

  private static boolean hasPlaylistView() {
    return false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
}
