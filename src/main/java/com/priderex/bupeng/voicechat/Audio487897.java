/*
 * Shows a list of audio tracks and drives their playback through a bound audio service, a bound
 * cache service and a playlist-manager service. onStart binds the two services and registers three
 * local broadcast receivers, and onStop undoes all of that. The playlist is either built in place
 * from resource arrays or loaded and expanded by the manager service, whose broadcasts hand back
 * its shared current playlist. refreshAdapter then rebinds the list and runs a background task
 * that matches cache states against the playlist. Context-menu actions set ringtones through a
 * two-step permission flow, share, download, and open track-info dialogs filled by background
 * metadata lookups.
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
 * Serves as the click listener for the transport buttons and as both listener interfaces of the
 * PlaylistAdapter, which refreshAdapter creates with this activity passed in those three roles.
 */
public class Audio487897
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * One checker is shared by every instance; isParentReachable asks it about this activity with
     * a fixed key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a non-null field means it is currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Fetched in onCreate, before onStart needs it; receivers registered through it only get
     * broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one sync task is kept: startCacheTask cancels the old one before replacing it, and
     * onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Aliases for menu resource ids so onOptionsItemSelected can switch on named cases.
     */
    private static final int MENU_GO_TO_CURRENT_TRACK = R.id.goto_current_track;
    private static final int MENU_REPEAT_MODE_OFF = R.id.repeat_mode_off;
    private static final int MENU_REPEAT_MODE_ALL = R.id.repeat_mode_all;
    private static final int MENU_REPEAT_MODE_SINGLE = R.id.repeat_mode_single;
    private static final int MENU_SHUFFLE_MODE_OFF = R.id.shuffle_mode_off;
    private static final int MENU_SHUFFLE_MODE_ON = R.id.shuffle_mode_on;
    private static final int MENU_REFRESH = R.id.refresh;
    private static final int MENU_SHARE = R.id.share;
    private static final int MENU_STOP = R.id.stop;

    /**
     * Managed-dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Used as context-menu group ids, while each entry's item id carries the list position. The
     * three SET_ values also serve as runtime-permission request codes in saveWithPermission and
     * onRequestPermissionsResult, so they must stay distinct from other request codes.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_AFTER_SYNC = 15;
    private static final int CONTEXT_MENU_PAUSE_MARKED = 16;
    private static final int CONTEXT_MENU_STOP_MARKED = 17;
    private static final int CONTEXT_MENU_RESET_MARKED = 18;
    private static final int CONTEXT_MENU_SHOW_MARKED_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Activity-result code for the system write-settings screen; kept apart from the values 1 to 3
     * used as permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * -1 means not resolved yet; onCreate resolves it once and share texts fall back to the label
     * it names.
     */
    private int labelResId = -1;
    /**
     * Updated from the toolbar swatch unless the reported colour is -1.
     */
    private int toolbarColor;
    /**
     * Last text placed in the track title view; saved with the instance state and put back in
     * onCreate.
     */
    private String statusText;

    /**
     * Snapshot of the track-info dialog's content and scroll offset, filled by showTrackInfo,
     * saved and restored across recreation, and read by onPrepareDialog each time the dialog is
     * shown.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being looked up; non-null means a lookup is wanted or running, and it is
     * saved as a parcelable so a lookup survives recreation.
     */
    AudioItem gettingTrackItem;
    /**
     * Background lookup in progress, if any; cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    MetadataTask trackInfoTask;
    /**
     * URL that hasNewUrl compares against: a live stream with this URL skips the metadata fetch.
     * Being volatile, a write on one thread is seen by reads on any other.
     */
    volatile String lastFailedUrl;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel; saved so a recreated activity
     * knows the dialog was open and loads its playlist with a zero max age.
     */
    boolean showingTrackInfo;

    /**
     * Views found lazily by id; onStop nulls the title view and seek bar so they are looked up
     * again afterwards.
     */
    private SeekBar progressBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * serviceBound is set by the connection callback, bindRequested as soon as bindService is
     * issued; together they stop double binding and tell onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Read from the podcast preferences at every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * True when the playlist must come from the manager service; this drives loading in onCreate,
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Dropped when the cache service disconnects.
     */
    private RefreshTask pendingInfo;
    /**
     * Set when progress was asked for before the refresh menu item existed; onCreateOptionsMenu
     * replays it.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which runs after onStop during a
     * configuration change, and cleared in onPause, so onDestroy and onUserLeaveHint see true only
     * while the activity is being recreated and then leave playback running.
     */
    private boolean retainingInstance;
    /**
     * Playlist shown in the list; replaced by manager broadcasts, or by the service's own instance
     * when both describe the same list.
     */
    private Playlist playlist;

    /**
     * Track to play taken from the launching intent's AutoPlayTrack extra, -1 for none; consumed
     * once by the service connection or by refreshAdapter, whichever gets there first with both
     * playlist and service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * One toast is reused so a new repeat-mode message replaces the previous one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Obtained from the binders in the two connection callbacks; audioService is cleared again in
     * onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService, so a bind that failed is never unbound.
     */
    private boolean cacheBound;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null while the menu is not yet built or when the refresh item was removed; progress calls
     * check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    private int noValueA = 0xDfffffff;
    private int noValueB = 0xDfffffff;

    /**
     * Switches for the context-menu entries and the toolbar share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Ringtone request awaiting a permission: the context type (1 to 3) and list position, -1 for
     * none; every outcome of the permission flows resets both.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Display rotation at creation; onPause compares it to tell leaving the screen apart from a
     * rotation.
     */
    private int initialRotation = -1;

    /**
     * Flipped on each blink tick, so the current-time text alternates between shown and hidden.
     */
    private boolean timeVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity; used to post dialog work
     * from lookup callbacks onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * On each tick sets the time view to the current flag and then inverts the flag, making the
     * time blink while the view exists.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Shows the service's playback position on the seek bar and time text, then reposts itself on
     * the seek bar 1000 ms later while the service is still playing, so updates stop by themselves
     * when playback stops or the service reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar == null) {
                    return;
                }

                int seekPosition = audioService.getPosition();
                // A position of -1 is shown as the fixed text 0:00 instead of being formatted.
                if (seekPosition == -1) {
                    progressBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0" + ":" + "00");
                    }
                } else {
                    progressBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
                if (audioService.isPlaying()) { // If still playing, schedule another update 1 second later
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Asks the shared checker, with a fixed key, whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
     * Parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the share text for one item: the title with any artist, album and year in
     * parentheses, then the URL for remote items, all wrapped in the listening_to format string.
     * With title Song, artist A, no album and year 1999 the inner text is Song (A, 1999). An item
     * without a title gives its URL alone, and a null item gives an empty inner text.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean artistSet = artist != null && artist.length() > 0;
                boolean albumSet = album != null && album.length() > 0;
                boolean yearSet = year != null && year.length() > 0;

                String after = "";

                // Parentheses are added only when at least one detail is present; the parts appear
                // in the order artist, album, year, separated by a comma and a space.
                if (artistSet || albumSet || yearSet) {
                    after = title + " (";
                    if (artistSet) {
                        after += artist;
                        if (albumSet) {
                            after += ", " + album;
                            if (yearSet) {
                                after += ", " + year;
                            }
                        } else if (yearSet) {
                            after += ", " + year;
                        }
                    } else if (albumSet) {
                        after += album;
                        if (yearSet) {
                            after += ", " + year;
                        }
                    } else if (yearSet) {
                        after += year;
                    }
                    title = after + ")";
                }

                // Remote items always end with their URL, after a space when some title text
                // precedes it.
                if (audioItem.isRemote()) {
                    after = "";
                    if (title.length() > 0) {
                        after = title + " ";
                    }
                    description = after + audioItem.url;
                } else {
                    description = title;
                }
            } else { // No title
                // Without a title only a non-empty URL is used; otherwise the description stays
                // empty.
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    description = audioItem.url;
                }
            }
        }

        // The result is never the bare description: it is always passed through the listening_to
        // format string.
        return getString(R.string.listening_to, description);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once the storage permission is granted.
     *
     * @param type       The type.
     * @param trackIndex The track index.
     */
    private void saveWithPermission(int type, int trackIndex) {
        // Recorded first so the dialog callbacks and onRequestPermissionsResult can find the
        // request later.
        pendingType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog comes first and only its
            // OK button triggers the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: // yes/OK
                                        // The request code is pendingType (1, 2 or 3), which is
                                        // what onRequestPermissionsResult switches on to pick the
                                        // sound type.
                                        ActivityCompat.requestPermissions(
                                                Audio487897.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE: // no/cancel
                                    default:
                                        // Refusing or cancelling drops the pending request, so
                                        // nothing is set later.
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the request goes out at once, again with the context type as
                // request code.
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is granted
            switch (type) {
                // Each context type maps to its RingtoneManager sound type; any other type value
                // does nothing here.
                case CONTEXT_MENU_SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The work was done synchronously, so the pending request is cleared straight away.
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file; the answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final String ACTION_LOAD = "com.priderex.bupeng.voicechat.Audio487897.PlaylistManager.action.LOAD";
        Intent intent = new Intent(ACTION_LOAD, null, this, Audio487897_PlaylistManager.class);
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME",
                "Audio487897" + "_playlist.json");
        // Callers pass 0 when state is being restored and 86400000 otherwise, which is 24 × 60 ×
        // 60 × 1000, one day in milliseconds.
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends the pending lookup at once by clearing the task and item, then posts the dialog work
     * through the handler so it runs on the handler's thread rather than on the caller's.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            // The progress dialog is removed, not just dismissed, so the next lookup builds a
            // fresh one.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastMetadata;
                    // Without stream info only the item title is shown and the stream section
                    // stays empty, which hides it in onPrepareDialog.
                    if (info == null || info == StreamInfo.empty()) {
                        trackTitle = item.title;
                        shoutcastMetadata = "";
                    } else {
                        String br = System.getProperty("line.separator");

                        // A non-empty stream title is added below the item title after a blank
                        // line made of two line separators.
                        if (info.getTitle().length() > 0) {
                            trackTitle = item.title + br + br + info.getTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, max listeners, and bitrate.
                        shoutcastMetadata = getString(
                                info.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + br +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackShoutcast = shoutcastMetadata;
                    // Artist, album and year are always cleared here, so their sections are hidden
                    // when the dialog is prepared.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";

                    trackDescription = item.description;
                    // A new info dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    hasNewUrl(item.url);
                }
            });
        }
    }

    /**
     * True for any non-null URL that differs from the last failed one; a null lastFailedUrl makes
     * every non-null URL new, since equals returns false for null.
     */
    private boolean hasNewUrl(String url) {
        return (url != null) && !url.equals(lastFailedUrl);
    }

    /**
     * Applies the mode to the service and playlist when present, persists its name under
     * REPEAT_MODE so getRepeatMode reads it back, and toasts only a non-empty message; the menu
     * passes null and stays silent, while the repeat button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Same preferences file and key that getRepeatMode reads; commit writes synchronously
        // before returning.
        SharedPreferences prefs = getSharedPreferences(
                "com.priderex.bupeng.voicechat.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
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
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument; the
        // cancel listener covers back presses and outside touches.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * A colour of -1 is ignored and the previous toolbar colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The text is also stored in statusText so it survives recreation through the saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the local playlist to the index first; if there is no adapter item at that index or no
     * service yet, it returns with only the index moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter's item is used as the check that the index points at a real track.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem == null || audioService == null) {
            return;
        }

        // The service gets this playlist with player type 1 and autoplay off before the play
        // command, so TRACK_INDEX refers to this list.
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX", index);
        startService(intent);

        // Forces the title view to be looked up again on next use.
        trackTitleView = null;

        if (!serviceBound) {
            // Service is not bound
            bindRequested = true;

            // Bind to the already starting service
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device has telephony, with a
     * toast and return at the first failure. On success SetRingtoneService does the work and
     * reports back with a RINGTONE_SET or ERROR broadcast.
     */
    private void setAsRingtone(int index, int type) {
        String storageState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this,
                            getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range index yields no item instead of calling getItem with it.
        AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG)
                    .show();
            return;
        }
        // Notification and alarm sounds are allowed on devices without telephony; only ringtones
        // are refused there.
        if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.priderex.bupeng.voicechat.SetRingtoneService.AUDIO_ITEM",
                audioItem);
        intent.putExtra("com.priderex.bupeng.voicechat.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra("com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * The write-settings screen returns here; its result code is not consulted, the permission is
     * checked directly. When granted, the stored request continues into the storage-permission
     * step of saveWithPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            // Both pending values must be set for the request to continue; when the permission is
            // still missing the request is dropped.
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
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
                // Only the three sound types are valid; setAsRingtone only passes those.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio487897_activity_title);
    }

    /**
     * Sets up the list, restores the saved state, then decides how to get the playlist: load or
     * build it when the manager is idle, or wait for its broadcast when it is busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be fetched here because onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio487897_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (labelResId == -1) {
            labelResId = LabelResolver.getLabelResId(this);
        }

        boolean playFromCache = false;

        // Keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A missing key gives null, so every URL is treated as new.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            // A restored pending lookup sets playFromCache, which makes the playlist load with a
            // zero max age below.
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                playFromCache = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the text back also refills statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Applied later, when onCreateOptionsMenu finds the refresh item.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoPlayTrack defaults to -1 when the launching intent has no such extra.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only the connection callback and refreshAdapter act on this flag, after both the service
        // and the playlist exist.
        autoPlayPending = false;

        // With the manager idle the resource arrays decide whether the playlist must be expanded
        // by the service or can be built here directly.
        if (!Audio487897_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio487897_track_types,
                            R.array.Audio487897_track_files);
            // An expandable playlist keeps the refresh action and is loaded from file with a zero
            // max age when restoring the info dialog or a lookup, else one day.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the playlist from a file. It will be expanded later if needed.
                loadPlaylist(showingTrackInfo || playFromCache ? 0L : 86400000L);
            } else {
                // A non-expandable playlist is built here from the file, title, description and
                // type arrays, with manual expansion and the stored modes, then bound to the list
                // at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio487897/playlist_920167_797311_487897";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio487897_track_files,
                        R.array.Audio487897_track_titles,
                        R.array.Audio487897_track_descriptions,
                        R.array.Audio487897_track_types);
                tracksExpander.expandTrigger = Playlist.ExpandTrigger.MANUAL;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();

                refreshAdapter();
            }
        } else {
            // While the manager is busy its broadcast will deliver the playlist; only a fresh
            // start recomputes the flags, a restored one keeps the saved values.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio487897_track_types,
                                R.array.Audio487897_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress shows the progress view, or marks it pending until
            // the menu exists.
            if (Audio487897_PlaylistManager.isExpanding(this)) {
                startActionProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Recorded for onPause's comparison; stays -1 when there is no display.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode; OFF is the default for any
     * other value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int actionId = MENU_REPEAT_MODE_OFF;
                switch (mode) {
                    case ONE_TRACK:
                        actionId = MENU_REPEAT_MODE_SINGLE;
                        break;
                    case ALL_TRACKS:
                        actionId = MENU_REPEAT_MODE_ALL;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(actionId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads the mode name stored under REPEAT_MODE, defaulting to OFF's name; valueOf throws
     * IllegalArgumentException for a name that is not a constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.priderex.bupeng.voicechat.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        // The playlist, service and OFF fallbacks are used only when no preferences object was
        // returned.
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
     * Starts from SEQUENTIAL, so the result is SEQUENTIAL on every call and the playlists built
     * here and in the receivers all get that mode.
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
     * Called when the audio service binding completes; it unwraps the service from the binder's
     * reference, reconciles playlists and runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();

            serviceBound = true;

            // If the service already holds a non-empty playlist describing the same list, its
            // instance is adopted so activity and service share current index and state; a
            // different non-empty service playlist is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                    if (isSamePlaylist) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one receives this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // A requested track wins over the plain pending flag, and both requests are
                // consumed once played.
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

        // Only the flag is cleared; the service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * True when the service holds a playlist describing the same list as this one; it decides
     * whether transport buttons and service broadcasts apply to this screen.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Called when the cache service binding completes; makes the shared cache file current, merges
     * this screen's own cache file into it, then starts a sync, since the playlist may already be
     * there.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();

            cacheBound = true;

            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio487897"
                    + "_cache.dat");

            startCacheTask();
        }

        // Clears the flag so onStop does not unbind again.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingInfo = null;
        }
    };

    /**
     * False without a cache service or with a null or empty name; otherwise true only if a file
     * exists at the cache path for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Hands a reloaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The field already holds the new playlist, so only a service that holds this very
                // object keeps its index as it is; for any other list the service's current track
                // is looked up again. A service playlist unrelated to the new one returns early, so
                // the service keeps what it is playing.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The index is looked up again when the service has none or its item at that
                    // index is not the service's current item; the item is searched by identity
                    // first and by URL second. With the current track moved from position 3 to 5
                    // in the new list, indexOf gives 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // A lookup that found nothing (-1) leaves the new playlist's own index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the list shows whether the current track is
                // playing, paused or stopped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached unless the early return fired; a service with no playlist also receives the
            // new one here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Keys written here are the ones onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a pending lookup is written; a missing key restores as null.
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and the restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Dialog texts are saved even when no dialog is shown, so they survive as a whole.
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        // Progress state and menu flags are saved so the restored menu matches the expansion in
        // progress.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks a configuration-change recreation so onDestroy leaves playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returning to a stopped screen refreshes an expandable playlist from the manager's status:
     * EXPANDED leads to a new expansion, SAVED to a load with a one-day max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio487897_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stops playback when leaving the screen but not on rotation: the stop command is sent only if
     * the rotation equals the one recorded at creation. Without a display the orientation counts
     * as changed and playback continues.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (audioService != null) {
            if (audioService.isPlaying()) {
                boolean sameOrientation = false;
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                if (display != null) {
                    int currentRotation = display.getRotation();
                    sameOrientation = initialRotation == currentRotation;
                }

                if (sameOrientation) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        // The first fully visible row is saved so refreshAdapter can scroll back to it.
        saveListIndex();

        // Cleared here; a configuration change sets it again after onStop, before onDestroy.
        retainingInstance = false;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync task, unbinds both services, unregisters the receivers, drops
     * cached views and collapses the progress view.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio487897_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested also covers a bind whose connection has not arrived yet, so a pending bind
        // is undone as well.
        if (serviceBound || bindRequested) {
            // Detach our existing connection.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Fields are nulled after unregistering so onStart registers fresh receivers.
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

        trackTitleView = null;
        progressBar = null;

        stopActionProgress();
    }

    /**
     * Binds the audio service with a START intent unless a bind is already done or requested,
     * binds the cache service, and registers the three receivers for service, ringtone and
     * playlist-manager broadcasts.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is refreshed from preferences each time the screen starts.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            // Start the service if not already running and bind to it
            bindRequested = true;

            Intent intent = new Intent("com.priderex.bupeng.voicechat.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 1);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound while the screen is started.
        if (!cacheBound) {
            // The bind result is kept, so a failed bind is neither unbound in onStop nor mistaken
            // for a bound service.
            cacheBound = bindService(new Intent("com.priderex.bupeng.voicechat.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receives state, now-playing text, position, track-change and error broadcasts from the
        // audio service.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.priderex.bupeng.voicechat.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.priderex.bupeng.voicechat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.priderex.bupeng.voicechat.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.priderex.bupeng.voicechat.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.priderex.bupeng.voicechat.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Receives the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.priderex.bupeng.voicechat.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Receives load, not-loaded, saved, expanded and error broadcasts from this screen's
        // playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.priderex.bupeng.voicechat.Audio487897.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.priderex.bupeng.voicechat.Audio487897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.priderex.bupeng.voicechat.Audio487897.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.priderex.bupeng.voicechat.Audio487897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.priderex.bupeng.voicechat.Audio487897.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Stops playback unless the activity is being recreated for a configuration change, cancels
     * any running lookup and drops the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null) {
            if (!retainingInstance) {
                if (audioService.isPlaying()) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        // Cancelling here keeps a late lookup result from posting a dialog for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Leaving through home or a similar user action stops playback, except while the activity is
     * being recreated.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!retainingInstance) {
                if (audioService.isPlaying()) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
    }

    /**
     * Handles the transport and indicator buttons; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent intent;

        switch (view.getId()) {
            // Play sends the playlist's current index, or 0 without a playlist, together with
            // player type 1.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // When the service is playing this list, previous and next go to the service;
            // otherwise only the local index moves and the list is redrawn, or a toast reports a
            // missing playlist.
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
                break;
            case R.id.indicator_shuffle:
                String toastMessage;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                }

                break;
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the
            // new mode.
            case R.id.indicator_repeat:
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        toastMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, toastMessage);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, toastMessage);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, toastMessage);
                        break;
                }
                break;
        }
    }

    /**
     * Share is always shown as an action icon when enabled, otherwise removed. Refresh is kept
     * only while needRefreshAction is set, and a progress start requested before the menu existed
     * is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startActionProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Menu items set as handled return true; anything left unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String toastMessage;
        boolean handled = false;
        switch (item.getItemId()) {
            case MENU_STOP:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Repeat entries are handled only when a playlist exists and are applied silently
            // (null message); without a playlist they fall through to the base class.
            case MENU_REPEAT_MODE_SINGLE: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    toastMessage = null;
                    setRepeatMode(mode, toastMessage);
                    handled = true;
                }
            }
            break;
            case MENU_REPEAT_MODE_ALL: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    toastMessage = null;
                    setRepeatMode(mode, toastMessage);
                    handled = true;
                }
            }
            break;
            case MENU_REPEAT_MODE_OFF: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    toastMessage = null;
                    setRepeatMode(mode, toastMessage);
                    handled = true;
                }
            }
            break;
            case MENU_SHUFFLE_MODE_ON: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            }
            break;
            case MENU_SHUFFLE_MODE_OFF: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            break;
            // Refresh saves the scroll position first, then asks the manager to expand the
            // playlist again.
            case MENU_REFRESH:
                saveListIndex();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // Share text comes from the first source that yields some: the service's now-playing
            // text, then the playlist's current item, then the screen label.
            case MENU_SHARE:
                toastMessage = "";
                // The now-playing text is used unless it is empty or equals the no_track string;
                // for a remote item a space and the item URL are appended.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        toastMessage = getString(R.string.listening_to, nowPlayingText);
                    }

                    // Append the URL to the description
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        String streamTitle = toastMessage;

                        if (streamTitle.length() > 0) {
                            streamTitle += " ";
                        }

                        streamTitle += audioItem.url;
                        toastMessage = streamTitle;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    toastMessage = describeItem(playlist.getCurrentItem());
                }
                // The label fallback keeps the shared text from being empty.
                if (toastMessage.length() == 0) {
                    toastMessage = getString(R.string.listening_to, LabelResolver.getLabel(this, labelResId));
                }
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, toastMessage);
                startActivity(sendIntent);
                handled = true;
                break;
            // Scrolling needs a current index and a playback state other than Stopped; otherwise a
            // toast says there is no current track.
            case MENU_GO_TO_CURRENT_TRACK:
                if (playlist != null && playlist.getCurrentIndex() != -1
                        && playlist.playbackState != AudioService.State.Stopped) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Runs every time a managed dialog is shown: it fills the info dialog from the saved fields,
     * or starts the lookup behind the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filling is skipped when no info is being shown or the view was not inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(
                            R.string.track_has_no_title));
                }
                // Each optional section (artist, album, year, stream info, description) shows its
                // heading, divider and text only when its value is non-empty, and hides all three
                // otherwise.
                View trackArtistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View trackArtistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView trackArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (trackArtistHeadingView != null) {
                        trackArtistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackArtistLineView != null) {
                        trackArtistLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackArtistView != null) {
                        trackArtistView.setText(trackArtist);
                        trackArtistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackArtistHeadingView != null) {
                        trackArtistHeadingView.setVisibility(View.GONE);
                    }
                    if (trackArtistLineView != null) {
                        trackArtistLineView.setVisibility(View.GONE);
                    }
                    if (trackArtistView != null) {
                        trackArtistView.setVisibility(View.GONE);
                    }
                }

                View trackAlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View trackAlbumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView trackAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (trackAlbumHeadingView != null) {
                        trackAlbumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackAlbumLineView != null) {
                        trackAlbumLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackAlbumView != null) {
                        trackAlbumView.setText(trackAlbum);
                        trackAlbumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackAlbumHeadingView != null) {
                        trackAlbumHeadingView.setVisibility(View.GONE);
                    }
                    if (trackAlbumLineView != null) {
                        trackAlbumLineView.setVisibility(View.GONE);
                    }
                    if (trackAlbumView != null) {
                        trackAlbumView.setVisibility(View.GONE);
                    }
                }

                View trackYearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View trackYearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView trackYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (trackYearHeadingView != null) {
                        trackYearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackYearLineView != null) {
                        trackYearLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackYearView != null) {
                        trackYearView.setText(trackYear);
                        trackYearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackYearHeadingView != null) {
                        trackYearHeadingView.setVisibility(View.GONE);
                    }
                    if (trackYearLineView != null) {
                        trackYearLineView.setVisibility(View.GONE);
                    }
                    if (trackYearView != null) {
                        trackYearView.setVisibility(View.GONE);
                    }
                }

                View trackShoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackShoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (trackShoutcastHeadingView != null) {
                        trackShoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackShoutcastLineView != null) {
                        trackShoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackShoutcastView != null) {
                        trackShoutcastView.setText(trackShoutcast);
                        trackShoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackShoutcastHeadingView != null) {
                        trackShoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (trackShoutcastLineView != null) {
                        trackShoutcastLineView.setVisibility(View.GONE);
                    }
                    if (trackShoutcastView != null) {
                        trackShoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the new text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // With no item chosen, the progress dialog is removed and a toast is posted.
                if (gettingTrackItem == null) {
                    // The error task is posted rather than run here, so it runs after dialog
                    // preparation has finished.
                    if (handler != null) {
                        handler.post(new Audio487897ErrorTask(this));
                    }
                    return;
                }
                // A lookup restored before the playlist is loaded waits for it (PlaylistManagerReceiver).
                if (playlist == null) {
                    return;
                }

                // For live streams the metadata is fetched over the network unless the URL last
                // failed; a failed URL goes straight to showTrackInfo with empty info.
                if (gettingTrackItem.type.isLiveStream()) {
                    final String url = gettingTrackItem.url;
                    if (hasNewUrl(url)) {
                        final AudioItem audioItem = gettingTrackItem;
                        gettingTrackItem = audioItem;
                        // A failing URI is remembered by the callback, so the next request for
                        // the same stream skips the fetch.
                        MetadataFetchTask task = new MetadataFetchTask(new Audio487897MetadataCallback(this, audioItem));
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfo(gettingTrackItem, StreamInfo.empty());
                    }
                } else {
                    // Tags of local tracks are read by a task fed either an asset descriptor or
                    // the file path.
                    final AudioItem audioItem = gettingTrackItem;
                    this.gettingTrackItem = audioItem;
                    TrackInfoListener callback = new Audio487897TagsListener(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(callback);
                        trackInfoTask = task;
                        try {
                            // Asset names are prefixed with the playlist folder when one is set:
                            // folder sounds and URL a.mp3 give sounds/a.mp3.
                            String filename = audioItem.url;

                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio487897FallbackTask(this, audioItem));
                            }
                        }
                    } else {
                        // Non-asset items go to the file task with their URL as the path.
                        FileTask task = new FileTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.url});
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds each managed dialog once per id until removeDialog is called; the content is filled
     * in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both end the showing state, so a later save no
                                // longer records an open dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog so the next lookup
                // creates it afresh; with no task running, cancel only dismisses it.
                dialog.setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * BroadcastReceiver to receive intents from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * BroadcastReceiver to receive intents from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles audio service broadcasts, but only while the service plays this screen's
         * playlist.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored so they do not change this list.
            if (!isPlayingPlaylist()) {
                return;
            }

            // A state change only redraws the list, which shows each row's playback state.
            if ("com.priderex.bupeng.voicechat.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.priderex.bupeng.voicechat.extra.STATE");
                intent.getIntExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Position updates move the seek bar and time text only while the seek bar exists.
            if ("com.priderex.bupeng.voicechat.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.priderex.bupeng.voicechat.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
                return;
            }

            // Now-playing text and track changes are received but need no action here.
            if ("com.priderex.bupeng.voicechat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            if ("com.priderex.bupeng.voicechat.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // An error message replaces the track title and, through setTrackTitle, is kept in the
            // saved state.
            if ("com.priderex.bupeng.voicechat.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * BroadcastReceiver to receive intents from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.priderex.bupeng.voicechat.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * BroadcastReceiver to receive intents from PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies playlist-manager results: loaded and expanded playlists are adopted, a missing
         * file triggers expansion, and errors stop the progress view.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.priderex.bupeng.voicechat.Audio487897.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playOnStart is worked out against the old playlist before the field is replaced:
                // true when the service has no playlist or one describing this list.
                boolean playlistServiceIsRunning = audioService != null;

                boolean playOnStart = playlistServiceIsRunning && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(Audio487897.this.playlist));

                final Playlist.RepeatMode mode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist is taken from the manager's shared slot and given the stored
                // repeat and shuffle modes.
                Playlist bgndPlaylist = Audio487897_PlaylistManager.getCurrentPlaylist();
                if (bgndPlaylist != null) {
                    playlist = bgndPlaylist;

                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before rebinding the list so the adapter shows the
                    // service's current track.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // The loaded list is saved back through the manager.
                    savePlaylist();

                    // A lookup restored before the playlist existed is started once both the list
                    // and no running task are there.
                    if (playOnStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    // A lookup restored before the playlist was loaded starts now.
                    if (gettingTrackItem != null && trackInfoTask == null) {
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return;
            }

            // A missing or stale playlist file leads to a full expansion.
            if ("com.priderex.bupeng.voicechat.Audio487897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same adoption as after loading, but without saving here, since expandPlaylist asked
            // the manager to save after expanding; the progress view is then collapsed.
            if ("com.priderex.bupeng.voicechat.Audio487897.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playlistServiceIsRunning = audioService != null;

                boolean playOnStart = playlistServiceIsRunning && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(Audio487897.this.playlist));

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist bgndPlaylist = Audio487897_PlaylistManager.getCurrentPlaylist();
                if (bgndPlaylist != null) {
                    playlist = bgndPlaylist;

                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (playOnStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    if (gettingTrackItem != null && trackInfoTask == null) {
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                stopActionProgress();
                return;
            }

            if ("com.priderex.bupeng.voicechat.Audio487897.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // The status name is parsed with valueOf, which throws for a name that is not a
            // constant; only an expansion error changes the screen, by collapsing the progress
            // view.
            if ("com.priderex.bupeng.voicechat.Audio487897.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopActionProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Uses the action constant as group id and the row position as item id, so
     * onContextItemSelected can read the position from getItemId.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid position or a missing playlist.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_SHOW_MARKED_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony, matching setAsRingtone's
            // own check.
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Takes the row position from the item id and the action from the group id; NO_POSITION and
     * unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // The sound entries need two permissions in turn: write settings first,
                    // through the system screen if missing, then storage through
                    // saveWithPermission.
                    if (canWriteSettings()) {
                        saveWithPermission(CONTEXT_MENU_SET_RINGTONE, position);
                    } else {
                        requestSettingsPermission(CONTEXT_MENU_SET_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(CONTEXT_MENU_SET_ALARM_SOUND, position);
                    } else {
                        requestSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND, position);
                    }
                }
                break;
            // Sharing sends the item's description as plain text; a missing item or playlist gives
            // a toast instead.
            case CONTEXT_MENU_SHARE:
                if (contextShareEnabled) {
                    String itemDescription = "";
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            itemDescription = describeItem(audioItem);
                            if (itemDescription.length() == 0) {
                                itemDescription =
                                        getString(R.string.listening_to, LabelResolver.getLabel(this, labelResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, itemDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download-and-play applies only to downloadable items that are not live streams: a
            // play command is wrapped in a PendingIntent and handed to the cache download, which
            // can fire it when finished.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code, so Android does not merge
                        // it with an earlier one built from an equal intent.
                        int requestCode = RequestCodeGenerator.next();

                        String title = audioItem.title;

                        Intent autoPlayIntent = new Intent(
                                "com.priderex.bupeng.voicechat.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 1);
                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlayIntent.putExtra(
                                "com.priderex.bupeng.voicechat.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio487897_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.priderex.bupeng.voicechat.extra.TITLE",
                                    title);
                        }
                        // A PendingIntent that reloads the playlist file rides along in the play
                        // command under PLAYLIST_LOAD_INTENT.
                        Intent playlistLoadedIntent =
                                Audio487897_PlaylistManager.createLoadIntent(this,
                                        "Audio487897"
                                                + "_playlist.json");
                        int loadRequestCode = RequestCodeGenerator.next();
                        PendingIntent playlistLoadedPendingIntent =
                                PendingIntent.getService(
                                        this, loadRequestCode, playlistLoadedIntent, 0);
                        autoPlayIntent.putExtra(
                                "com.priderex.bupeng.voicechat.extra.PLAYLIST_LOAD_INTENT",
                                playlistLoadedPendingIntent);
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // With the cache service bound the download is started directly;
                            // otherwise a DOWNLOAD intent with the autoplay PendingIntent starts
                            // the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true,
                                        autoPlayPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.priderex.bupeng.voicechat.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // A plain download uses the same checks without autoplay.
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        } else {
                            Intent downloadIntent =
                                    new Intent("com.priderex.bupeng.voicechat.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the entry does nothing.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Both play entries start the chosen row through playTrack.
            case CONTEXT_MENU_PLAY:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_PLAY_AFTER_SYNC:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Deleting a cached file goes directly to the bound cache service, or through a DELETE
            // intent when it is not bound.
            case CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.url);
                        } else {
                            Intent downloadIntent =
                                    new Intent("com.priderex.bupeng.voicechat.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", audioItem.url);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; for any other row nothing is sent.
            case CONTEXT_MENU_PAUSE_MARKED:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isThisTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);
                    if (isThisTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_STOP_MARKED:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isThisTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);
                    if (isThisTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Reset rewinds the playing track to 0 when it is this row and zeroes the saved cache
            // progress; for other rows only the cache progress is zeroed. The list is redrawn when
            // something was reset.
            case CONTEXT_MENU_RESET_MARKED: {
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Stores the item and shows the progress dialog, whose preparation starts the actual
            // lookup.
            case CONTEXT_MENU_SHOW_MARKED_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Binds the playlist to the list, creating the adapter the first time, then starts a cache
     * sync, scrolls back to the saved row and runs any pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first adapter gets this activity as click and context-menu listener and the
        // per-screen row layout; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                    this,
                    this, playlist, R.layout.audio_list_row_audio487897);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        startCacheTask();

        // Reads the row that saveListIndex stored, 0 if none.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another playlist,
                // so a track paused in this list is not restarted; the request is consumed either
                // way.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Runs the cache sync task once the cache and the playlist are both there.
     */
    private void startCacheTask() {
        // Cancelling the previous task keeps two syncs from writing cache states at the same time.
        if (audioCacheService != null && playlist != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The owner must be set before execute because doInBackground reads every field
            // through it.
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Stores the first fully visible row in this activity's preferences, 0 when no row is fully
     * visible.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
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
     * Walks the playlist off the main thread and matches each item's cache entry to the cache
     * files and to what the service is doing, returning a Boolean that tells onPostExecute whether
     * to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read; set by startCacheTask.
         */
        Audio487897 owner;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Without a playlist or cache service nothing is checked and false is returned.
         */
        @Override
        protected final Object doInBackground(Object[] paramsArray) {
            // Returns true when any cache item state has changed
            Playlist playlist = this.owner.playlist;
            if (playlist == null ||
                    this.owner.audioCacheService == null) {
                if (this.owner.playlist != null) {
                    AudioCacheService audioCacheService = this.owner.audioCacheService;
                }
                return new Boolean(false);
            }

            // Storage and download availability are read once for the whole pass.
            boolean cacheEnabled = NetworkState.isStorageAvailable();
            boolean queueEnabled = NetworkState.isDownloadAllowed();

            boolean changed = false;

            if (this.owner.audioService != null) {
                boolean isSamePlaylist =
                        this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                // The current track counts only when the service plays this list; otherwise an
                // empty item matches no row.
                AudioItem currentTrack = isSamePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();

                // Service is connected
                for (int i = 0, n = this.owner.playlist.size(); i < n; i++) {
                    if (this.isCancelled()) {
                        break;
                    }
                    AudioItem audioItem = this.owner.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String path = audioItem.url;
                    // sameItem marks the row that the service is currently on.
                    boolean sameItem = audioItem.isSameTrack(currentTrack);

                    if (this.owner.audioCacheService.contains(path)) {
                        CacheItem item = this.owner.audioCacheService.getItem(path);

                        // A pinned entry whose file is gone, or whose storage is unavailable, is
                        // unpinned.
                        if (item.pinned) {
                            boolean exists = cacheEnabled && this.owner.isCachedFileAvailable(item.fileName);
                            if (!exists) {
                                this.owner.audioCacheService.setPinned(path, false);
                                changed = true;
                            }
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            // A downloaded entry is pinned when its file exists and reset to NONE
                            // when it does not; both count as a change.
                            boolean exists = cacheEnabled && this.owner.isCachedFileAvailable(item.fileName);
                            if (exists) {
                                this.owner.audioCacheService.setPinned(path, true);
                            } else {
                                this.owner.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        // The state is read after the updates above, from the same cache item
                        // object.
                        CacheItem.CacheState status = item.state;

                        // Queued items are downloaded only when downloads are allowed and the item
                        // is downloadable and not a live stream.
                        if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    this.owner.audioCacheService.download(audioItem.url);
                                }
                            }
                        } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                            // A playing or streaming entry that is not the service's current track
                            // is marked STOPPED.
                            if (!isSamePlaylist || !sameItem) {
                                this.owner.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The service's current row gets STREAMING, PLAYING or PAUSED from the service
                    // state; in any other state the row is left as it is.
                    if (isSamePlaylist && sameItem) {
                        AudioCacheService audioCacheService;
                        CacheItem.CacheState status;

                        if (this.owner.audioService.isPlaying()) {
                            if (this.owner.audioService.isStreaming()) {
                                audioCacheService = this.owner.audioCacheService;
                                status = CacheItem.CacheState.STREAMING;
                            } else {
                                audioCacheService = this.owner.audioCacheService;
                                status = CacheItem.CacheState.PLAYING;
                            }
                        } else if (this.owner.audioService.isPaused()) {
                            audioCacheService = this.owner.audioCacheService;
                            status = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }

                        audioCacheService.setStatus(path, status);
                        changed = true;
                    }
                }
            } else {
                // No service connected
                for (int i = 0, n = this.owner.playlist.size(); i < n; i++) {
                    if (this.isCancelled()) {
                        break;
                    }
                    AudioItem audioItem = this.owner.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String path = audioItem.url;

                    if (this.owner.audioCacheService.contains(path)) {
                        CacheItem cacheItem = this.owner.audioCacheService.getItem(path);

                        if (cacheItem.pinned) {
                            boolean exists = cacheEnabled && this.owner.isCachedFileAvailable(cacheItem.fileName);
                            if (!exists) {
                                this.owner.audioCacheService.setPinned(path, false);
                            } else {
                                continue;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean exists = cacheEnabled && this.owner.isCachedFileAvailable(cacheItem.fileName);
                            if (exists) {
                                this.owner.audioCacheService.setPinned(path, true);
                            } else {
                                this.owner.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                            }
                        } else {
                            // Entries in any other state are skipped and do not count as a change.
                            continue;
                        }
                        changed = true;
                    }
                }
            }

            return new Boolean(changed);
        }

        /**
         * Redraws the list only for a finished, non-cancelled pass that changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (((Boolean) result));

            if (this.isCancelled() || !changed) {
                return;
            }
            if (this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns true when no telephony manager is available, and false only for PHONE_TYPE_NONE.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        }
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API level 23 (M) there is no runtime write-settings permission, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Seeds the manager's shared slot with a playlist built from this screen's id, manual trigger
     * and stored modes, then asks the service to fill it from the resource arrays and save it
     * afterwards; the result comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        String ACTION_EXPAND = "com.priderex.bupeng.voicechat.Audio487897.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(),
                Audio487897_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio487897/playlist_920167_797311_487897";
        playlistExpander.expandTrigger = Playlist.ExpandTrigger.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio487897_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio487897_track_files);
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio487897_track_titles);
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio487897_track_descriptions);
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio487897_track_types);
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME",
                "Audio487897" + "_playlist.json");
        // Saving after expanding is why the expanded branch of the receiver does not save again.
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress view stays open until the expanded or error broadcast arrives.
        startActionProgress();
    }

    /**
     * Publishes the playlist to the manager's shared slot before starting the service, since the
     * SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        String ACTION_SAVE = "com.priderex.bupeng.voicechat.Audio487897.PlaylistManager.action.SAVE";

        Intent intent = new Intent(ACTION_SAVE, null, this,
                Audio487897_PlaylistManager.class);
        intent.putExtra(
                "com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME",
                "Audio487897" + "_playlist.json");
        Audio487897_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Expands the refresh action view now, or marks the request pending when the menu item does
     * not exist yet.
     */
    private void startActionProgress() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        startProgressPending = pending;
    }

    /**
     * Collapses the refresh action view and drops any pending start.
     */
    private void stopActionProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Records the request and, on OK, opens the system screen where this package can be allowed to
     * change system settings; the result returns to onActivityResult with
     * REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private void requestSettingsPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: // yes/OK
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                String packageName =
                                        "com.priderex.bupeng.voicechat";
                                intent.setData(Uri.parse("package:" + packageName));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // no/cancel
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The request code is the context type from saveWithPermission; a granted storage permission
     * sets the sound for the stored track index. The pending request is cleared after every
     * result, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative positions, such as NO_POSITION (-1), are ignored; any other row is played through
     * playTrack.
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

}
