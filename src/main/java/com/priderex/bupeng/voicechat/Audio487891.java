/*
 * Shows a fixed playlist of audio tracks in a list and drives playback, caching, ringtone
 * assignment, sharing and track-info dialogs for it through bound and started services. onCreate
 * either builds the playlist straight from resource arrays or asks the playlist manager service to
 * load or expand it, and PlaylistManagerReceiver then installs the result, redraws the list and
 * hands it to the audio service. onStart binds the audio and cache services and registers three
 * local broadcast receivers, and onStop releases them again. The playlist, audioService and
 * cacheService fields are shared by the connections, receivers and menu handlers, and each may be
 * null, so every use checks them first. Permission and dialog flows keep their pending request
 * code, track index and track-info item in fields so the answer from a system callback can finish
 * the job.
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
 * Implements the click, row-click and context-menu callbacks itself, so the PlaylistAdapter built
 * in updateList receives this activity as its listeners.
 */
public class Audio487891 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by all instances; isParentReachable asks it, with the "material" key, whether a
     * parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean enabledFlag = true;

    /**
     * Inflated when the track-info dialog is first created; onPrepareDialog fills its child views
     * and onSaveInstanceState reads its scroll position. Null until that dialog has been created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. Saved with instance state, reapplied by a posted
     * scrollTo in onPrepareDialog, and reset to 0 for each newly loaded track.
     */
    int trackInfoScrollY;
    /**
     * True from the moment loaded info is shown until the dialog's OK button or a cancel clears
     * it. onPrepareDialog fills the view only while it is set, and onCreate uses it to choose the
     * file age passed to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown in the track-info dialog. onTrackInfoLoaded sets all six, with artist, album and
     * year set to empty strings, and they survive recreation through the saved instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose info is being looked up. Set when the lookup is requested, cleared when it
     * finishes, fails or is cancelled. If it is restored from saved state while no playlist exists
     * yet, PlaylistManagerReceiver shows the loader dialog again once a playlist arrives, which
     * restarts the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, or null. PlaylistManagerReceiver restarts a restored lookup only
     * while this is null, and cancelling the loader dialog cancels it.
     */
    MetadataTask trackInfoLoader;
    /**
     * Read by hasNewUrl to decide whether stream metadata is fetched for a URL; kept across
     * recreation in the saved state. Being volatile, a write from one thread is seen by reads on
     * any other.
     */
    volatile String lastFailedUrl;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id, while the item id
     * carries the playlist position set in onCreateItemContextMenu.
     */
    private static final int CONTEXT_MENU_PLAY_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_RESET_TRACK = 18;
    private static final int CONTEXT_MENU_CACHE_REMOVE = 19;
    private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD_QUEUE = 12;
    private static final int CONTEXT_MENU_CACHE_REMOVE_QUEUED = 13;
    private static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;

    // also used as the context menu group ids
    private static final int REQUEST_CODE_SET_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_CODE_SET_ALARM_PERMISSION = 3;
    /**
     * Activity request code for the system write-settings screen; onActivityResult resumes the
     * pending ringtone request when that screen returns.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ringtone type (request codes 1 to 3) and track asked for while a permission dialog or system
     * screen is open; -1 means nothing is pending. Each dialog outcome and each permission result
     * sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Managed dialog ids: showDialog creates a dialog once through onCreateDialog and calls
     * onPrepareDialog every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_LOADER = 3;

    /**
     * Starts at -1 and is resolved once in onCreate; LabelResolver turns it into the app label
     * used in the fallback share text.
     */
    int labelResId = -1;

    /**
     * Set in onCreate; onStart registers and onStop unregisters the three receivers with it, so it
     * has to exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Looked up lazily by setStatusText; playTrack and onStop set it to null so the next status
     * update finds the view again.
     */
    private TextView titleView;
    /**
     * Found lazily by setCurrentTimeText; the blink runnable toggles its visibility once it has
     * been found.
     */
    private TextView currentTimeView;
    /**
     * Moved by POSITION_CHANGED broadcasts and by progressUpdater; both leave it alone while it is
     * null, and onStop sets it to null.
     */
    private SeekBar seekBar;
    /**
     * A single toast reused by setRepeatMode, so quick repeated mode changes replace the shown
     * text instead of queueing several toasts.
     */
    private Toast toast = null;

    private int sentinelFirst = -536870913;
    private int sentinelSecond = -536870913;

    /**
     * serviceBound is true once the audio connection reports connected; serviceBindRequested is
     * true from the bindService call on. onStart and playTrack check them to avoid a second bind,
     * and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Updated from the toolbar swatch only when a real colour (not -1) is delivered.
     */
    private int toolbarColor;

    /**
     * Feature switches for menu entries; onCreateItemContextMenu adds entries only for enabled
     * ones and onContextItemSelected checks the matching switch again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flipped on each run of the blink runnable, so the time view alternates between visible and
     * invisible.
     */
    private boolean textBlinkVisible = false;
    /**
     * Last status message; saved in onSaveInstanceState and put back into the title view by
     * onCreate.
     */
    private String statusText;


    /**
     * The list shown and played. Replaced when the playlist manager reports a load or an
     * expansion, and swapped for the service's own instance in onServiceConnected when both
     * describe the same playlist, so both sides then share one object.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; it can be null
     * whenever the service isn't connected yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Taken from the binder in cacheServiceConnection; CacheSyncTask and the context menu read it,
     * and the menu falls back to started commands while it is null.
     */
    private AudioCacheService cacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private RefreshTask pendingHtmlLoader;

    /**
     * True when the track resources call for expansion by the playlist manager rather than a
     * direct build; decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework asks for a non-configuration instance, which happens on a
     * configuration change, and cleared in onPause; while set, onUserLeaveHint and onDestroy leave
     * playback running.
     */
    private boolean activityRetained;

    /**
     * The cache sync in flight; startCacheTask replaces it and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Display rotation recorded at creation; onPause compares it with the current rotation before
     * stopping playback.
     */
    private int initialRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Consumed once, by
     * whichever of onServiceConnected and updateList first has both the service and the playlist.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, track 0 is played on the same one-shot terms as autoPlayTrack; onCreate sets it to
     * false.
     */
    private boolean autoPlayFirst;

    /**
     * Holds the result of bindService from onStart and then the connection state; onStop unbinds
     * the cache connection only while it is true.
     */
    private boolean cacheBound;

    /**
     * The refresh action, kept only while refreshNeeded; its expanded action view is what
     * startRefreshing and stopRefreshing toggle.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refreshing starts before the options menu exists, so onCreateOptionsMenu can start
     * the progress then; saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;

    /**
     * Built while the activity is constructed on the main thread, so runnables posted by
     * onTrackInfoLoaded and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Wraps a runnable that toggles the current-time view each time BlinkTimer runs it.
     */
    private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
                // Nothing toggles until setCurrentTimeText has found the view.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    textBlinkVisible = !textBlinkVisible;
                }
            }
        });


    /**
     * Overwritten in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;


    /**
     * Plays the row at index: makes this playlist the service's playlist and sends the play action
     * with TRACK_INDEX set. Returns without playing when the adapter has no item at index or the
     * service isn't connected, though the playlist's current index has already moved. Example:
     * tapping row 3 sets current index 3 and starts the service with TRACK_INDEX 3. When the
     * service was never bound it also binds with the same intent, so the connection callback fills
     * audioService.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The current index changes before the item is checked, so the list reflects the
            // tapped row even when playback cannot start.
            playlist.setCurrentIndex(index);
        }
        AudioItem selectedTrack = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedTrack = adapter.getItem(index);
        }

        if (selectedTrack == null || audioService == null) {
            return;
        }

        // The playlist, player type 1 and auto-play off are handed to the service before the play
        // command, so the command's index refers to this playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX", index);

        // Starting the service, not only binding it, keeps it running when the activity unbinds in
        // onStop.
        startService(intent);

        // look the title view up again the next time it is needed
        titleView = null;

        // serviceBindRequested is set before binding so onStart does not bind a second time while
        // this bind is pending.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }



    /**
     * On connect, reconciles the activity's playlist with the service's: an empty service gets
     * ours, a service already holding the same playlist lends us its instance, and a different
     * playlist is left alone. Any pending auto-play request is then carried out once.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service in its serviceRef field; a null result is tolerated by
            // the checks below.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced with this activity's list.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // Auto-play is consumed here so updateList does not play it again; a specific
                // track takes precedence over autoPlayFirst, and unlike updateList this path plays
                // regardless of the service's state.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else {
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };


    /**
     * On connect, points the cache service at its shared data file, merges this activity's own
     * cache file into it, then starts a cache sync if the playlist is already there.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The shared file is selected first, the per-activity file is merged and deleted
            // second, and the sync runs last against the merged records.
            cacheService.setCurrent("audio_cache.dat");

            cacheService.mergeAndDelete("Audio487891_cache.dat");

            // startCacheTask does nothing until a playlist exists; updateList calls it again once
            // one does.
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Marks the cache service as gone so onStop's unbind check sees it.
            cacheBound = false;
            pendingHtmlLoader = null;
        }
    };


    /**
     * Builds the share text for an item: the title plus a parenthesised list of whichever of
     * album, artist and year are non-empty, then the URL for remote items; without a title only
     * the URL is used. Example: title "Song", artist "Band", year "1999", no album gives "Song
     * (Band, 1999)". A null item, or one with neither title nor URL, passes an empty argument to
     * the listening_to template.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        StringBuilder buf = new StringBuilder();
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Parentheses appear only when at least one of album, artist and year is present, with
            // ", " between the present parts.
            if (hasAlbum || hasArtist || hasYear) {
                buf.append(title);
                buf.append(" (");
                if (hasAlbum) {
                    buf.append(album);
                    if (hasArtist) {
                        buf.append(", ");
                        buf.append(artist);
                    }
                    if (hasYear) {
                        buf.append(", ");
                        buf.append(year);
                    }
                } else if (hasArtist) {
                    buf.append(artist);
                    if (hasYear) {
                        buf.append(", ");
                        buf.append(year);
                    }
                } else if (hasYear) {
                    buf.append(year);
                }
                buf.append(")");
            } else {
                buf.append(title);
            }
            // The URL is appended after the title part only when the item is at a remote URL.
            if (audioItem.isRemote()) {
                // A space separates the URL from the title part before it.
                if (buf.length() > 0) {
                    buf.append(" ");
                }
                buf.append(audioItem.url);
            }
        } else if (audioItem != null && audioItem.url != null && audioItem.url.length() > 0) {
            buf.append(audioItem.url);
        }
        return getString(R.string.listening_to, buf.toString());
    }


    /**
     * Before API 23 (M) system-settings write access is granted at install, so only newer versions
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }


    /**
     * True when the device reports any phone type, and also when no telephony manager is
     * available. Gates the ringtone entry and the ringtone type in setAsRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Shows refresh progress by expanding the refresh item's action view; if the menu doesn't
     * exist yet, records progressPending so onCreateOptionsMenu starts the progress later.
     */
    private void startRefreshing() {
        boolean showInitialProgress = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // the menu item isn't there yet; start the progress once it is
            showInitialProgress = true;
        }
        progressPending = showInitialProgress;
    }


    /**
     * Collapses the action view and clears any pending start, so a refresh that ends before the
     * menu exists shows no progress afterwards.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }


    /**
     * Mirrors audio-service broadcasts in the list, seek bar, time text and status line, but only
     * while the service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // some other activity is playing a playlist, so ignore its notifications
                return;
            }

            if ("com.priderex.bupeng.voicechat.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.STATE");
                int playerType = intent.getIntExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 0);
                // STATE_CHANGED redraws every row so they reflect the service's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.priderex.bupeng.voicechat.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar and the time text together; nothing
                // changes while the seek bar reference is null.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.priderex.bupeng.voicechat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.priderex.bupeng.voicechat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.priderex.bupeng.voicechat.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.priderex.bupeng.voicechat.broadcast.ERROR".equals(action)) {
                // An error message replaces the status text, which is also kept for recreation.
                String message = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.priderex.bupeng.voicechat.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, a non-live item and,
     * for the ringtone type only, telephony, showing a toast and returning at the first failure.
     * Otherwise hands the item, the playlist folder and the type to SetRingtoneService as a
     * started command; its outcome comes back as a SetRingtoneService broadcast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Live streams are refused for all three types.
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds are allowed without telephony; only the ringtone type is
        // refused.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.priderex.bupeng.voicechat.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.priderex.bupeng.voicechat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }


    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, and the callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }


    /**
     * Storage-permission step of setting a sound, after write-settings access is confirmed: once
     * external storage write permission is held, calls setAsRingtone with the type matching
     * requestCode. The code and track are stored first so the asynchronous answer can finish the
     * job. Example: requestCode 2 for track 5 with permission already held calls setAsRingtone(5,
     * TYPE_NOTIFICATION) at once and clears the pending fields.
     */
    private void handleRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, it is shown first; OK then requests with
            // the stored pendingRequestCode, and Cancel or back clear the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio487891.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, okListener, cancelListener);
            } else {
                // The request code comes back in onRequestPermissionsResult, where it selects the
                // ringtone type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes outside 1 to 3 do nothing here but still clear the pending state.
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE_PERMISSION: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_SET_NOTIFICATION_PERMISSION: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_SET_ALARM_PERMISSION: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Asks the user to open the system write-settings screen for this package. OK launches it for
     * a REQUEST_WRITE_SETTINGS result, and onActivityResult re-checks access and continues to
     * handleRingtonePermission with the stored code and track; Cancel and back clear the pending
     * state.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the write-settings page of this package directly.
                        intent.setData(Uri.parse("package:com.priderex.bupeng.voicechat"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, okListener, cancelListener);
    }


    /**
     * Both buttons get okListener, which tells them apart by its which argument; cancelListener
     * covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        Dialog alert = alertBuilder.create();
        alert.show();
    }


    /**
     * Handles playlist manager results: a loaded or expanded playlist replaces the current one, a
     * failed load falls back to expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.priderex.bupeng.voicechat.Audio487891.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service follows the new list only
                // if it had none or held the old one.
                boolean autoPlay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat and shuffle modes come from this activity and override whatever the
                // loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio487891_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setCurrentPlaylistFromLoad carries the service's current track into the new
                    // list before the list is redrawn.
                    setCurrentPlaylistFromLoad(playlist);
                    updateList();
                    // A loaded list is saved straight back through the manager; the expanded
                    // branch doesn't, since expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.priderex.bupeng.voicechat.Audio487891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist to load: rebuild it by expansion, which reports back as
                // PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.priderex.bupeng.voicechat.Audio487891.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio487891_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistFromLoad(playlist);
                    updateList();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Both a successful expansion and ERROR_EXPANDING stop the progress that
                // expandPlaylist started.
                stopRefreshing();
            } else if ("com.priderex.bupeng.voicechat.Audio487891.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.priderex.bupeng.voicechat.Audio487891.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusArg = intent.getStringExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.STATUS");
                if (statusArg != null) {
                    // valueOf throws IllegalArgumentException for a status name that isn't a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusArg);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshing();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
            // A lookup restored before the playlist was loaded starts now.
            if (playlist != null && pendingTrackInfoItem != null && trackInfoLoader == null) {
                showDialog(DIALOG_TRACK_LOADER);
            }
        }
    }


    /**
     * Asks the playlist manager service to load the stored JSON playlist, passing maxAgeMillis in
     * the MAX_AGE_MILLISECS extra; onCreate passes one day (86,400,000 ms) or 0. The outcome
     * arrives through PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.priderex.bupeng.voicechat.Audio487891.PlaylistManager.action.LOAD", null, this, Audio487891_PlaylistManager.class);
        playlistIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", "Audio487891_playlist.json");
        playlistIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }


    /**
     * Registers an empty expandable playlist with the manager, then asks the manager service to
     * fill it from the four track resource arrays and save the result to the JSON file. It uses
     * the same playlist id as the direct build in onCreate. Starts the refresh progress, which
     * PlaylistManagerReceiver stops.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.priderex.bupeng.voicechat.Audio487891.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio487891_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio487891/playlist_920167_797311_487891";
        builder.expandTrigger = Playlist.ExpandTrigger.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist expandablePlaylist = builder.build();
        Audio487891_PlaylistManager.setCurrentPlaylist(expandablePlaylist);

        int trackFilesResId = R.array.Audio487891_track_files;
        int trackTitlesResId = R.array.Audio487891_track_titles;
        int trackDescriptionsResId = R.array.Audio487891_track_descriptions;
        int trackTypesResId = R.array.Audio487891_track_types;
        playlistIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILES_RES_ID", trackFilesResId);
        playlistIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.TITLES_RES_ID", trackTitlesResId);
        playlistIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", trackDescriptionsResId);
        playlistIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
        playlistIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", "Audio487891_playlist.json");
        playlistIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshing();
    }


    /**
     * Returns SEQUENTIAL, which expandPlaylist, onCreate and the load receiver copy into their
     * playlists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }


    /**
     * Reads the mode that setRepeatMode stored under REPEAT_MODE in the shared SoundBoardActivity
     * preferences, defaulting to OFF when nothing is stored. A stored name that isn't a RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.priderex.bupeng.voicechat.SoundBoardActivity", 0);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }


    /**
     * Applies a repeat mode to the service and the playlist, stores it for getRepeatMode, and
     * shows message in the reused toast when one is given; the options-menu path passes null and
     * stays silent. commit writes the preference before returning.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.priderex.bupeng.voicechat.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Points the list at the current playlist, creating the adapter the first time, restarts the
     * cache sync, scrolls back to the saved position, and then carries out a pending auto-play.
     * Auto-play here starts only when the service is stopped, or paused on another playlist, so a
     * track of this playlist that is playing or paused isn't restarted; the request is consumed
     * either way.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Every row uses the audio_list_row_audio487891 layout.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio487891);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        startCacheTask();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Position saved by saveListPosition; the top row when nothing was saved.
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        // Example: AutoPlayTrack 2 with the service stopped plays track 2; with the service paused
        // on this same playlist nothing plays, yet autoPlayTrack is still reset to -1.
        if (autoPlayTrack >= 0) {
            boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayFirst = false;
        } else if (autoPlayFirst) {
            boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrack(0);
            }
            autoPlayFirst = false;
        }
    }


    /**
     * Null never counts as new. A URL equal to the last one recorded in lastFailedUrl is not fetched
     * again.
     */
    private boolean hasNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }


    /**
     * True when the service is connected and holds the same playlist as this activity; gates the
     * service broadcasts and decides whether prev and next go to the service or only move the
     * local index.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }


    /**
     * Checks the file at the cache service's path for filename; false without a cache service or
     * for a null or empty name. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCachePath(filename)).exists();
    }


    /**
     * Finds the time view on first use and sets its text if the layout has one.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    /**
     * Hands the current playlist to the manager and asks it to write the JSON file; the intent
     * carries only the filename, so the playlist goes through the static setCurrentPlaylist first.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.priderex.bupeng.voicechat.Audio487891.PlaylistManager.action.SAVE", null, this, Audio487891_PlaylistManager.class);
        saveIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", "Audio487891_playlist.json");
        Audio487891_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }


    /**
     * Stores the first fully visible row in the activity's private preferences for updateList to
     * scroll back to; -1, when no row is fully visible, is stored as 0.
     */
    private void saveListPosition() {

        if (layoutManager == null) {
            return;
        }

        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == -1) {
            firstVisibleItem = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);
                editor.commit();
            }
        }
    }


    /**
     * Binds the audio and cache services and registers the three local receivers; each step is
     * skipped when its flag or field shows it already done, so a repeated onStart doesn't bind or
     * register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the soundboard START action and player type 1; audioServiceConnection
        // receives the service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.priderex.bupeng.voicechat.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service while started
        if (!cacheBound) {
            // bindService returns false when the service can't be bound, which leaves cacheBound
            // false so onStop won't unbind it.
            cacheBound = bindService(new Intent("com.priderex.bupeng.voicechat.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered through LocalBroadcastManager, these receivers get only broadcasts sent in
        // this process through the same manager.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.priderex.bupeng.voicechat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.priderex.bupeng.voicechat.Audio487891.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.priderex.bupeng.voicechat.Audio487891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.priderex.bupeng.voicechat.Audio487891.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.priderex.bupeng.voicechat.Audio487891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.priderex.bupeng.voicechat.Audio487891.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }


    /**
     * When the base activity signals a delayed ad load, the content ad is placed into
     * contentAdLayout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    /**
     * Releases what onStart acquired: saves an expandable playlist unless the manager reports
     * saving or expanding, cancels the cache sync, unbinds both services, unregisters the
     * receivers and drops cached views. The saved file is what onRestart loads.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio487891_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The task reads the services that are released below, so it is cancelled first.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The audio service connection is unbound once it has connected or while its bind is
        // still pending.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached view references are cleared; setStatusText looks the title view up again when
        // next needed.
        titleView = null;
        seekBar = null;

        // Collapses any refresh progress and clears progressPending.
        stopRefreshing();
    }


    /**
     * Saves the track-info lookup and dialog texts, the refresh flags, expandability and the
     * status text for onCreate; the dialog scroll is read from the live view only while the info
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a lookup is in flight; onCreate treats its presence as a restored
        // lookup.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    /**
     * When the user leaves for another task, playback is stopped unless a configuration change is
     * in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !activityRetained && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }


    /**
     * The framework calls this during a configuration change; the flag tells onUserLeaveHint and
     * onDestroy to keep playback going.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Stops playback unless this destroy belongs to a configuration change, cancels any metadata
     * lookup, and drops the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null && !activityRetained && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Back from the write-settings screen: with access granted and a ringtone request pending,
     * continue to the storage-permission step; without access, forget the request. Every result is
     * also passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Finishes the storage-permission step: when the first result is granted, the stored
     * pendingTrackIndex is set as the type that requestCode names. A denial or an empty result, as
     * from an interrupted request, does nothing; other codes go to the base class. The pending
     * fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_SET_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_SET_ALARM_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Besides the rotation test below, saves the list position and resets activityRetained, which
     * is set again if a configuration change follows. Example: created at ROTATION_0 and still at
     * ROTATION_0 while playing sends the stop action; turned to ROTATION_90, playback continues.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // same rotation as at creation: not a configuration change, so stop playback
                if (initialRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }

        saveListPosition();

        activityRetained = false;
    }


    /**
     * Back from stopped, an expandable playlist is refreshed: a last status of EXPANDED re-expands
     * it, SAVED loads the file with a one-day age (86,400,000 ms), and any other status leaves the
     * list as it is. AdManager.reset runs first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio487891_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                final long FILE_AGE = 1000 * 60 * 60 * 24;
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(FILE_AGE);
                }
            }
        }
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        // Analytics type reported by the base activity.
        return "Soundboard";
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio487891_activity_title);
    }


    /**
     * Runs the cache sync task once the cache and the playlist are both there.
     */
    private void startCacheTask() {
        if (cacheService != null && playlist != null) {
            // A running sync is cancelled and replaced, so only the latest one updates the list.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist, services and list through this reference.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }


    /**
     * Yields "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }


    /**
     * Makes a newly loaded playlist the service's playlist without losing the playing track. When
     * the service holds a list that doesn't match the activity's previous one but is the same
     * playlist as the loaded one, the service's current track is located in the loaded list: by
     * the service list's own index, else by the item, else by its URL. The loaded list also takes
     * the service's playback state. A service holding an unrelated playlist is left untouched.
     */
    private void setCurrentPlaylistFromLoad(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // When the service list matches the activity's old list, the index search is skipped
            // and only the playback state is copied.
            if (!servicePlaylist.matches(this.playlist)) {
                if (!servicePlaylist.isSameAs(playlist)) {
                    return;
                }
                // carry the service's current track over into the loaded playlist
                int index = servicePlaylist.getCurrentIndex();
                // Example: the service list says index 4 but its item 4 isn't the service's
                // current item; that item is then searched in the loaded list, found say at 6, and
                // 6 becomes the current index. Not found by item or URL gives -1, which
                // isValidIndex rejects.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = playlist.indexOf(currentItem);
                        if (index == -1) {
                            index = playlist.indexOfUrl(currentItem.url);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            playlist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
    }


    /**
     * Handles the player buttons: play sends this playlist with its current index, or 0 without a
     * playlist; pause and stop go straight to the service; prev and next go to the service when it
     * plays this playlist, otherwise they only move the local current index and redraw. The repeat
     * indicator cycles OFF, ONE_TRACK, ALL_TRACKS, OFF through setRepeatMode with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent intent = null;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 1);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            String message;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            String message;
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, message);
                    break;
                }
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, message);
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, message);
                    break;
                }
            }
        }

        // Pause, stop, prev and next are sent here; play has sent its own intent above.
        if (intent != null) {
            startService(intent);
        }
    }


    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other row goes
     * to playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Copies the service's position into the seek bar and time text, and reposts itself every 1000
     * ms while the service is playing; it stops rescheduling once playback stops or the seek bar
     * is gone. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };


    /**
     * Stores the text for onSaveInstanceState and shows it in the track title view when the layout
     * has one.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }


    /**
     * Dispatches on the menu group id; the item id is the playlist position set in
     * onCreateItemContextMenu. Item id -1 and unknown groups go to the base class; all handled
     * groups return true even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_MENU_CACHE_AND_PLAY: {
                if (playlist != null) {
                    // getItem is called with the raw item id. onCreateItemContextMenu only adds items
                    // for valid positions.
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Caching and playing needs a downloadable, non-live item; otherwise the
                    // choice is ignored.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestId = RequestCodeGenerator.next();
                        String trackTitle = audioItem.title;
                        // The play intent names AudioService and carries the track index, player
                        // type, playlist id, manager prefix and title; wrapped in a PendingIntent
                        // it goes to the cache service with the download, which can start it
                        // later.
                        Intent playIntent = new Intent("com.priderex.bupeng.voicechat.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 1);
                        if (playlist != null) {
                            playIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYLIST_MANAGER_PREFIX", Audio487891_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.priderex.bupeng.voicechat.extra.TITLE", trackTitle);
                        }
                        // A PendingIntent that loads the playlist file travels inside the play
                        // intent.
                        Intent loadIntent = Audio487891_PlaylistManager.loadIntent(this, "Audio487891_playlist.json");
                        // Each PendingIntent gets its own request code from RequestCodeGenerator. Otherwise
                        // intents differing only in extras would match the same PendingIntent and
                        // overwrite each other's extras.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodeGenerator.next(),
                                loadIntent, 0);
                        playIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent playPending = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (playPending != null) {
                            // A bound cache service takes the request directly; otherwise the same
                            // request goes out as a DOWNLOAD command with AUTOPLAY true and the
                            // play PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, playPending);
                            } else {
                                Intent downloadIntent = new Intent("com.priderex.bupeng.voicechat.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY_INTENT", playPending);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download without playing, under the same downloadable and non-live
            // conditions.
            case CONTEXT_MENU_CACHE_DOWNLOAD_QUEUE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url);
                        } else {
                            Intent downloadIntent = new Intent("com.priderex.bupeng.voicechat.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancels a queued download; needs the bound cache service.
            case CONTEXT_MENU_CACHE_REMOVE_QUEUED: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            // Group 14 is handled like CONTEXT_MENU_PLAY_TRACK.
            case 14:
            case CONTEXT_MENU_PLAY_TRACK: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the row that is current in the playlist the service is
            // playing; other rows are ignored.
            case CONTEXT_MENU_PAUSE_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Shows the loader dialog; onPrepareDialog then reads pendingTrackInfoItem and starts
            // the lookup.
            case CONTEXT_MENU_SHOW_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        boolean liveStream = audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_LOADER);
                    }
                }
                break;
            }
            case CONTEXT_MENU_STOP_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Rewinds saved progress to 0: for the current row of the playing playlist the player
            // also seeks to 0; for other rows only the cache progress is reset, which needs the
            // cache service. Rows are redrawn only when something was reset.
            case CONTEXT_MENU_RESET_TRACK: {
                boolean reset = false;
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(itemId), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly, or through a DELETE command when the cache service
            // isn't bound.
            case CONTEXT_MENU_CACHE_REMOVE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.url);
                        } else {
                            Intent downloadIntent = new Intent("com.priderex.bupeng.voicechat.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", audioItem.url);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Each sound type first checks write-settings access: without it the system screen is
            // requested and onActivityResult continues; with it the storage-permission step
            // follows at once.
            case REQUEST_CODE_SET_RINGTONE_PERMISSION: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(REQUEST_CODE_SET_RINGTONE_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE_PERMISSION, itemId);
                    }
                }
                break;
            }
            case REQUEST_CODE_SET_NOTIFICATION_PERMISSION: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(REQUEST_CODE_SET_NOTIFICATION_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_PERMISSION, itemId);
                    }
                }
                break;
            }
            case REQUEST_CODE_SET_ALARM_PERMISSION: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(REQUEST_CODE_SET_ALARM_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_PERMISSION, itemId);
                    }
                }
                break;
            }
            // Group 4 shares one row: formatNowPlaying gives the text, and an empty result falls
            // back to listening_to with the app label.
            case 4: {
                if (shareMenuEnabled) {
                    String shareText = null;
                    if (playlist != null) {

                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            shareText = formatNowPlaying(audioItem);
                            if (shareText.length() == 0) {
                                String from = LabelResolver.getLabel(this, labelResId);
                                shareText = getString(R.string.listening_to, from);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareText != null) {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        startActivity(intent);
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


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Sets up the list, restores saved track-info, refresh and status state, reads the auto-play
     * request, then obtains a playlist. If the manager isn't loading or expanding already,
     * expandable resources go to loadPlaylist and fixed ones to a direct build plus updateList; if
     * it is busy, only the flags and progress are set and the result arrives through
     * PlaylistManagerReceiver. Finally the volume stream, content ad and initial rotation are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio487891_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // labelResId starts at -1, so this resolves it once per instance.
        if (labelResId == -1) {
            labelResId = LabelResolver.getLabelResId(this);
        }

        // Records whether a lookup was restored, which selects the file age below.
        boolean hasSavedTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                hasSavedTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        if (!Audio487891_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio487891_track_types,
                    R.array.Audio487891_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a fresh start, with no info showing and no restored lookup, loads with
                // a one-day age; recreation with the info dialog open or a lookup pending passes
                // 0.
                boolean scanFilesystem =
                        (!showingTrackInfo && !hasSavedTrackInfo);
                final long FILE_AGE = scanFilesystem
                        ? 1000 * 60 * 60 * 24
                        : 0;
                loadPlaylist(FILE_AGE);
            } else {
                // Fixed playlists are built from the four resource arrays with the same id that
                // expandPlaylist uses, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio487891/playlist_920167_797311_487891";
                builder = builder.addTracks(this,
                        R.array.Audio487891_track_files,
                        R.array.Audio487891_track_titles,
                        R.array.Audio487891_track_descriptions,
                        R.array.Audio487891_track_types);
                builder.expandTrigger = Playlist.ExpandTrigger.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateList();
            }
        } else {
            // The manager is busy with an earlier load or expansion; a fresh instance computes
            // expandability, a recreated one keeps the restored flag.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio487891_track_types,
                        R.array.Audio487891_track_files);
            }
            // Shows progress again for an expansion that is still running.
            if (Audio487891_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Recorded for onPause's rotation comparison.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * -1 means no swatch colour, and the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchIndex) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }


    /**
     * Share is pinned as an always-shown action with its icon, or removed when disabled; refresh
     * is kept only when refreshNeeded. The base call receives the inflater, the menu and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that started before the menu existed shows its progress now.
            if (progressPending) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * goto_current_track scrolls to the current row; refresh saves the position and re-expands;
     * the repeat items set the mode silently; stop sends the stop command; share builds text from
     * the service or the playlist. Shuffle items and unknown ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track: {
                // Example: current index 7 with state Paused scrolls to row 7; state Stopped or
                // index -1 shows the no_current_track toast.
                if (playlist != null && playlist.getCurrentIndex() != -1 && playlist.playbackState != AudioService.State.Stopped) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            }

            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                result = super.onOptionsItemSelected(item);
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                result = super.onOptionsItemSelected(item);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }

            case R.id.share: {
                // The service's now-playing text is preferred, skipping the no_track text, with
                // the URL appended for remote items; without a current service track the
                // playlist's current item is formatted; an empty result falls back to the app
                // label.
                String s = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            s = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    s = formatNowPlaying(audioItem);
                }
                if (s.length() == 0) {
                    String from = LabelResolver.getLabel(this, labelResId);
                    s = getString(R.string.listening_to, from);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(shareIntent);
                result = true;
                break;
            }

            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }


    /**
     * Creates each managed dialog once; the info dialog's content is filled in onPrepareDialog
     * each time it is shown. OK and cancel on the info dialog clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Inflated without a parent and kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                View view = trackInfoView;
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setView(view);
                builder.setPositiveButton(android.R.string.ok, positiveListener);
                builder.setOnCancelListener(cancelListener);
                return builder.create();
            }
            case DIALOG_TRACK_LOADER: {
                ProgressDialog dialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                dialog.setMessage(message);
                dialog.setIndeterminate(true);
                // Cancelling the loader stops a running lookup and removes the dialog, so the next
                // request creates a new one.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_LOADER);
                        }
                    }
                };
                dialog.setOnCancelListener(cancelListener);
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }


    /**
     * Completion callback for every lookup kind: clears the lookup state at once, then on the
     * handler's thread removes the loader dialog, builds the title and statistics text, stores
     * them in the track-info fields and shows the info dialog. Example: item title "Radio" with
     * info title "Live set" gives "Radio", two line separators, then "Live set".
     */
    void onTrackInfoLoaded(final AudioItem item, final StreamInfo info) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to handler, which runs it on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_LOADER);
                    String audioTitle;
                    String shoutcastInfo;
                    // The empty info is compared by identity. Only StreamInfo.empty() itself skips
                    // the details.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getTitle().length() > 0) {
                            audioTitle = item.title + newline + newline + info.getTitle();
                        } else {
                            audioTitle = item.title;
                        }
                        StringBuilder buf = new StringBuilder();
                        int titleId;
                        // Any non-zero online value counts as online; the lines that follow give
                        // current and unique listeners, peak, maximum and bitrate.
                        if (info.online != 0) {
                            titleId = R.string.metadata_status_online;
                        } else {
                            titleId = R.string.metadata_status_offline;
                        }
                        buf.append(getString(titleId));
                        buf.append(newline);
                        buf.append(getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));
                        buf.append(newline);
                        buf.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)));
                        buf.append(newline);
                        buf.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)));
                        buf.append(newline);
                        buf.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
                        shoutcastInfo = buf.toString();
                    } else {
                        audioTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackTitle = audioTitle;
                    trackShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // every result shown here.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewUrl(item.url);
                }
            });
        }
    }


    /**
     * For the info dialog, fills the title, or the no-title text, and shows each artist, album,
     * year, statistics and description row only when its text is non-empty, hiding heading, line
     * and value together. For the loader dialog, starts the lookup for pendingTrackInfoItem: a
     * metadata fetch for live streams, tag reading from an asset or file otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackTitle != null && trackTitle.length() > 0
                            ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackDescription);
                        valueView.setVisibility(View.VISIBLE);
                        // The restored scroll is posted so it runs after the new text has been
                        // laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            Runnable scrollHandler = new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(scrollHandler);
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_LOADER) {
            AudioItem item = pendingTrackInfoItem;
            if (item != null && playlist == null) {
                // A lookup restored before the playlist is loaded waits for it (PlaylistManagerReceiver).
            } else if (item != null) {
                boolean liveStream = item.type.isLiveStream();
                // Live streams fetch metadata only for a URL not recorded in lastFailedUrl.
                // Otherwise the empty info is shown at once.
                if (liveStream) {
                    if (hasNewUrl(item.url)) {
                        pendingTrackInfoItem = item;
                        trackInfoLoader = new MetadataFetchTask(new Audio487891MetadataCallback(this, item));
                        trackInfoLoader.execute(new String[]{item.url});
                    } else {
                        onTrackInfoLoaded(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener onLoadCallback = new Audio487891TagsListener(this, item);
                    // Assets are opened inside the playlist folder when one is set. Example:
                    // folder "sounds" and url "a.mp3" open "sounds/a.mp3".
                    if (item.isAsset()) {
                        String filename = item.url;
                        String assetFolder = playlist.folder;
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            filename = assetFolder + "/" + filename;
                        }
                        try {
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            trackInfoLoader = new AssetLoadTask(onLoadCallback);
                            trackInfoLoader.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio487891FallbackTask(this, item));
                            }
                        }
                    } else {
                        trackInfoLoader = new FileTask(onLoadCallback);
                        trackInfoLoader.execute(new String[]{item.url});
                    }
                }
            } else {
                // No pending item: the error task is posted.
                if (handler != null) {
                    handler.post(new Audio487891ErrorTask(this));
                }
            }
        }
    }


    /**
     * Checks the repeat submenu entry that matches the stored repeat mode; OFF, and any other
     * value, checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu repeatModeMenu = null;
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            repeatModeMenu = repeatMenuItem.getSubMenu();
        }
        if (repeatModeMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int resId = R.id.repeat_mode_off;
            switch (repeatMode) {
                case ALL_TRACKS: {
                    resId = R.id.repeat_mode_all;
                    break;
                }
                case ONE_TRACK: {
                    resId = R.id.repeat_mode_single;
                    break;
                }
                default: {
                    break;
                }
            }
            repeatMenuItem = repeatModeMenu.findItem(resId);
            if (repeatMenuItem != null) {
                repeatMenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }


    /**
     * Builds the long-press menu for a valid row: each entry uses its action as the group id and
     * the row position as the item id, which onContextItemSelected reads back. Track info needs a
     * non-null item, ringtone needs telephony and its switch, and the other entries follow their
     * switches.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(REQUEST_CODE_SET_RINGTONE_PERMISSION, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(REQUEST_CODE_SET_NOTIFICATION_PERMISSION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(REQUEST_CODE_SET_ALARM_PERMISSION, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }


    // Brings the cache states of the playlist's tracks in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheTask before execute; the task reads the playlist, services and list
         * through it.
         */
        Audio487891 activity;

        /**
         * Walks each playlist row whose URL is cached and corrects its record: a pinned entry
         * loses its pin when storage or its file is missing; an unpinned DOWNLOADED entry is
         * pinned if its file exists, else set to NONE. With the audio service connected it also
         * restarts QUEUED downloads when downloads are allowed, turns PLAYING or STREAMING on any
         * row but the current one into STOPPED, and gives the current row its live state. Returns
         * whether anything changed, and the loop ends early once cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, rows are compared with AudioItem.empty(),
                    // and the current-row branch below is skipped because playingThisPlaylist is
                    // false.
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.url;
                        boolean isCurrent = audioItem.isSameTrack(currentItem);
                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.pinned) {
                                if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setPinned(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setPinned(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads resume only when NetworkState allows downloading
                            // and the item is downloadable and not a live stream.
                            if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrent)) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Runs whether or not the row's URL was cached: STREAMING or PLAYING while
                        // the service plays, PAUSED while it is paused.
                        if (playingThisPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin and DOWNLOADED corrections run; the
                    // continue statements skip rows needing no change, so changed stays false for
                    // them.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.url;
                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.pinned) {
                                if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setPinned(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setPinned(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the whole list when the background pass reported a change and the task wasn't
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
