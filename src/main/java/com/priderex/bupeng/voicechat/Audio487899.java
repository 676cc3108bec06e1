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
 * The activity is its own click listener for the player buttons and also serves as the item-click
 * and context-menu listener of the PlaylistAdapter created in refreshTrackList, so row taps end in
 * onItemClick and row menus in onCreateItemContextMenu.
 */
public class Audio487899 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean allowAutoUpdate = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen under the key "material" can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Permission request codes
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * These request codes also serve as pendingType values and as the request code passed to
     * requestPermissions, so onRequestPermissionsResult and saveWithPermission can map each one
     * back to a RingtoneManager sound type.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    // Services
    private AudioService audioService;
    /**
     * Set by cacheConnection and null until the bind completes; the download, delete and reset
     * actions fall back to starting AudioCacheService with an intent when it is still null.
     */
    private AudioCacheService audioCacheService;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null and is
     * unregistered and nulled in onStop, so a receiver is never registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one sync task is kept: startCacheTask cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Inflated once in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill its
     * sections and onSaveInstanceState can read the scroll offset of its scroll view.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; it is saved in the instance state, so after
     * recreation the lookup can be restarted once a playlist exists, and it is cleared when the
     * lookup ends, fails, is cancelled or the activity is destroyed.
     */
    AudioItem pendingTrackItem;
    /**
     * The running tag or metadata task, kept so cancelling the progress dialog or destroying the
     * activity can stop it; showTrackInfo sets it to null when a result arrives.
     */
    MetadataTask currentLoadTask;

    /**
     * Declared volatile so a write from another thread is seen by hasNewUrl; a live stream whose
     * URL equals this value skips the metadata fetch and shows empty stream info instead.
     */
    volatile String lastFailedUrl;

    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    // Playlist expansion
    private boolean playlistExpandable;
    /**
     * A request to play the first track once both the playlist and the service are present;
     * onServiceConnected and refreshTrackList consume it and reset it.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Color of the toolbar (or -1, if not yet set)
    private int themeColor;

    /**
     * Null until the playlist is built or loaded; PlaylistManagerReceiver replaces it with the
     * manager's instance on every load or expand, and onServiceConnected may replace it with the
     * service's own instance when both describe the same list.
     */
    private Playlist playlist;

    private RefreshTask loadingTask;

    /**
     * pendingType and pendingIndex carry the chosen sound type and track index across the
     * permission dialogs and the system settings screen; -1 in either means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Track index read from the launching intent's AutoPlayTrack extra; -1 means none, and it is
     * reset to -1 after the first attempt to play it.
     */
    private int autoPlayTrack = -1;

    /**
     * Resolved through LabelResolver in onCreate and used for the fallback share text when no
     * track label can be built.
     */
    int labelResId = -1;

    private int unsetValueA = -536870913;
    private int unsetValueB = -536870913;

    // Status tracking
    private String statusText;
    /**
     * Overwritten in onStart with the stored player type from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Remembers that the refresh progress should show as soon as the refresh menu item exists;
     * showRefreshAction sets it when the item is not there yet and onCreateOptionsMenu acts on it.
     */
    private boolean progressWanted;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable and is saved
     * across recreation.
     */
    private boolean refreshNeeded;
    private boolean retainingInstance;
    /**
     * bindRequested is set when bindService is called and serviceConnected when the callback
     * arrives; onStop unbinds when either is set, so a bind still waiting for its callback is
     * released too.
     */
    private boolean bindRequested = false;
    private boolean serviceConnected = false;

    /**
     * Flipped on each blink tick so the current-time label alternates between shown and hidden.
     */
    private boolean textBlinkVisible = false;
    /**
     * Display rotation when the activity was created; onPause compares it with the current
     * rotation to tell a rotation from leaving the screen.
     */
    private int initialRotation = -1;

    /**
     * One toast is kept and its text replaced, so quick repeated messages replace each other
     * instead of queueing.
     */
    private Toast toast = null;

    // Controls
    private TextView currentTimeView;
    /**
     * Both the progress updater and POSITION_CHANGED broadcasts do nothing while this is null, and
     * onStop sets it to null.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setStatusText; setting it to null forces a fresh findViewById on the
     * next status update.
     */
    private TextView trackTitleView;

    /**
     * Held only while the menu keeps its refresh item, so showRefreshAction and hideRefreshAction
     * can expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    // Menu settings
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with its icon
     * or removed from the menu.
     */
    private boolean showShareAction = true;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio487899_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch colour of -1 means none was found, and the last stored colour is kept.
        if (swatchColor != -1) {
            themeColor = swatchColor;
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * lookup callbacks run on that thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder ibinder) {
            // The binder is unwrapped through its serviceRef field to reach the service object,
            // which is then used directly instead of through messages.
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
            serviceConnected = true;
            // Without a playlist nothing else happens here; the playlist receiver hands the list
            // to the service later through syncServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds the same list, its instance is adopted so the
                    // activity and the service share one current index and playback state; a
                    // different non-empty list in the service is left untouched.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // A service with no list or an empty one is given this activity's list, with
                    // player type 1 and autoplay off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over playing the first track,
                // and both requests are cleared so autoplay happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; because serviceConnected is now false, the next playTrack
            // binds again.
            serviceConnected = false;
        }
    };

    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache service is given both data file names before startCacheTask runs, so the
            // sync task reads the cache as it stands after these two calls.
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio487899_cache.dat");
            // Runs only when the playlist is also present; if it is not, refreshTrackList starts
            // the sync once the playlist arrives.
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Marks the cache as unbound so onStart binds again and startCacheTask no longer runs
            // against it.
            cacheBound = false;
            loadingTask = null;
        }
    };

    // Blinks the current time label
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current flag and then flips it: starting from false, the first
            // tick hides the label, the second shows it, and so on.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater re-posts itself every 1000 ms only while the service reports playing, so
            // the loop stops by itself when playback ends; a position of -1 means no position is
            // known, the bar is given -1, which a progress bar clamps to its minimum, and the
            // label shows 0:00.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the list view, restores the saved dialog and status state, then obtains the
        // playlist either directly from resources or through the playlist manager service.
        super.onCreate(savedInstanceState);

        // Initialize the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title on the toolbar
        setToolbarTitle(R.string.Audio487899_activity_title);

        // Get the list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label id is resolved once. After that, -1 no longer appears, so this lookup is
        // skipped.
        if (labelResId == -1) {
            labelResId = LabelResolver.getLabelResId(this);
        }

        // Restores the track info texts, the pending lookup, the status text and the refresh flags
        // written by onSaveInstanceState; the key names must match the ones used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is also put back on the track title view, not only kept in
            // the field.
            if (statusText != null) { setStatusText(statusText); }
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The AutoPlayTrack extra defaults to -1, which means no track was requested.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // The manager may still be loading or expanding for an earlier instance; starting another
        // request then is avoided, and the result of the running one arrives through the playlist
        // receiver.
        if (!Audio487899_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go through the manager: the saved file is loaded with a maximum
            // age of 86400000 ms, which is 24 hours, or with 0 when the track info dialog or a
            // pending lookup is being restored.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio487899_track_types, R.array.Audio487899_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                if (!showingTrackInfo && pendingTrackItem == null) {
                    loadPlaylist(86400000L);
                }
                else {
                    loadPlaylist(0L);
                }
            }
            else {
                // A playlist that is not expandable is built here straight from the track resource
                // arrays, with the repeat and shuffle modes from getRepeatMode and getShuffleMode,
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio487899/playlist_920167_797311_487899";
                expander = expander.addTracks(this, R.array.Audio487899_track_files,
                        R.array.Audio487899_track_titles,
                        R.array.Audio487899_track_descriptions,
                        R.array.Audio487899_track_types);
                expander.expandTrigger = Playlist.ExpandTrigger.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }
        else {
            // On a fresh start the expandable flag is computed here because no saved state holds
            // it; after recreation the restored value is kept, and a running expansion shows the
            // refresh progress again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio487899_track_types, R.array.Audio487899_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio487899_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Lets the volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the initial display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        // The rotation at creation is what onPause later compares against.
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // A delayed ad load shows the content ad again in the same layout slot.
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets the current index on the playlist first so the list can mark it even without a service,
     * then asks the adapter for the item; playback starts only when both the item and the service
     * exist, by handing over the playlist and starting the service with the play action and the
     * track index, and binding if no connection is up.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent serviceIntent
                    = new Intent(audioService.getPlayAction(),
                    null, Audio487899.this, audioService.getClass());
            serviceIntent.putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX", position);

            // startService keeps the audio service running beyond the binding, so playback
            // survives onStop unbinding it.
            startService(serviceIntent);

            // Look up the track title view again on the next status update
            trackTitleView = null;

            if (!serviceConnected) {
                bindRequested = true;
                bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
            }
        }
    }

    // Called when the user clicks on an item in the list
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 a RecyclerView reports for a row without a position,
        // are ignored.
        if (position >= 0) {

            // Play the selected track
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // The menu group id encodes the action and the item id holds the track index, which
        // onContextItemSelected decodes; nothing is added for an index outside the playlist, and
        // the ringtone entry also needs telephony hardware.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneHardware()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused, with onPrepareDialog refreshing them
        // each time they are shown; removeDialog(3) forces a new progress dialog.
        Dialog dialog = null;
        switch (id) {
            case 2: {           // Track info
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a closed dialog is
                                // not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {           // Getting track info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                dialog = progress;
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running lookup, forgets the item and removes the
                        // dialog, so the next showDialog(3) builds a fresh dialog and
                        // onPrepareDialog starts a new lookup; with no running task, cancelling
                        // changes nothing else.
                        if (currentLoadTask != null) {
                            currentLoadTask.cancel(true);
                            currentLoadTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Every section is filled only while showingTrackInfo is set; an empty or null
                // title falls back to the no-title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    // The heading, divider line and text of a section are shown together when its
                    // text is non-empty and hidden with GONE otherwise, so they take no space; the
                    // album, year, stream info and description sections below follow the same
                    // rule.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    }
                    else {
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    }
                    else {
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    }
                    else {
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    }
                    else {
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            // The scroll is posted so it runs after the dialog is laid out; the
                            // offset is the one saved in onSaveInstanceState, or 0 after
                            // showTrackInfo.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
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
            // Each showing of the progress dialog starts one lookup for pendingTrackItem, chosen
            // by the item type.
            case 3: {
                if (pendingTrackItem != null && playlist == null) {
                    // A lookup restored before the playlist is loaded waits for it (PlaylistManagerReceiver).
                } else if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // A live stream gets stream metadata, unless its URL equals lastFailedUrl;
                    // then the dialog is shown at once with empty stream info, that is the title
                    // and description only.
                    if (item.type.isLiveStream()) {
                        if (hasNewUrl(item.url)) {
                            pendingTrackItem = item;
                            // The fetched metadata is delivered to an Audio487899MetadataCallback
                            // built with this activity and the item.
                            MetadataFetchTask task = new MetadataFetchTask(new Audio487899MetadataCallback(this, item));
                            currentLoadTask = task;
                            task.execute(item.url);
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;
                        // Other items are read for tags; asset items are opened from the app's
                        // assets, with the playlist folder prefixed when it is non-empty: folder
                        // "sounds" and url "a.mp3" give "sounds/a.mp3", while a null or empty
                        // folder gives "a.mp3".
                        TrackInfoListener listener = new Audio487899TagsListener(this, item);
                        if (item.isAsset()) {
                            final AssetLoadTask task = new AssetLoadTask(listener);
                            currentLoadTask = task;
                            try {
                                String url = item.url;
                                String folder = playlist.folder;
                                String path = (folder != null && !"".equals(folder) ?
                                        folder + "/" + url : url);
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // an Audio487899FallbackTask is posted to the main thread instead
                                // of a tag read.
                                e.printStackTrace();
                                currentLoadTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio487899FallbackTask(this, item));
                                }
                            }
                        } else {
                            // Items that are not assets are read by FileTask from their url.
                            FileTask task = new FileTask(listener);
                            currentLoadTask = task;
                            task.execute(item.url);
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to look up, and an
                    // Audio487899ErrorTask is posted.
                    if (handler != null) {
                        handler.post(new Audio487899ErrorTask(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the menu
        MenuInflater inflater = getMenuInflater();
        // The refresh item stays only when refreshNeeded is set; if a refresh began before the
        // menu existed, progressWanted makes its progress show now.
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Return the menu
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Called before showing the menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // The repeat submenu checks the entry for the stored repeat mode, with OFF
                // checking the off entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF checks the "off" entry.
                int selectedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        selectedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        selectedId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem selectedItem = repeatMenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Handle menu selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean okay = false;
        switch (item.getItemId()) {
            // Share text is chosen in order: the service's now-playing text plus the URL when the
            // current track is remote; else the label of the playlist's current item; else the app
            // label. A now-playing text equal to the no-track string, with a local track, leaves
            // the text empty and falls through to the label.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem trackForMenu = audioService.getCurrentItem();
                    if (trackForMenu != null && trackForMenu.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += trackForMenu.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            LabelResolver.getLabel(this, labelResId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                okay = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the manager is asked to expand the playlist
                // again.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                okay = true;
                break;
            }

            case R.id.goto_current_track: {
                okay = true;
                // Scrolling needs a current index and a playback state other than Stopped;
                // otherwise a toast says there is no current track.
                if (playlist != null && playlist.getCurrentIndex() != -1 && playlist.playbackState != AudioService.State.Stopped) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    // A null message makes setRepeatMode change the mode without a toast.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    okay = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    okay = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    okay = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {

                break;
            }

            case R.id.shuffle_mode_on: {

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // The stop request goes to the service as an intent, so it reaches the service
                    // whether or not it is still bound.
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                okay = true;
                break;
            }
        }
        // Items not handled here go to the superclass.
        return (okay ? true : super.onOptionsItemSelected(item));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // Binds to the soundboard service and the cache service and registers the three local
        // receivers; onStop undoes each step.
        super.onStart();

        // Store the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the soundboard service
        if (!serviceConnected && !bindRequested) {
            // bindRequested blocks a second bind while the first callback is still pending; the
            // START intent carries player type 1.
            bindRequested = true;
            Intent startIntent = new Intent("com.priderex.bupeng.voicechat.soundboard.action.START",
                    null, Audio487899.this, SoundboardService.class);
            startIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 1);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Bind to the cache service while started
        if (!cacheBound) {
            // cacheBound takes the result of bindService, so a bind that fails leaves it false and
            // the next onStart tries again.
            cacheBound = bindService(new Intent("com.priderex.bupeng.voicechat.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Create the audio broadcast receiver
        if (audioServiceReceiver == null) {
            // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
            // process reach them.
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

        // Create the ringtone broadcast receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.priderex.bupeng.voicechat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create the playlist manager broadcast receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.priderex.bupeng.voicechat.Audio487899.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.priderex.bupeng.voicechat.Audio487899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.priderex.bupeng.voicechat.Audio487899.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.priderex.bupeng.voicechat.Audio487899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.priderex.bupeng.voicechat.Audio487899.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Playback is stopped on pause only while playing and only when the rotation matches the
        // one at creation: created at ROTATION_0 and rotated to ROTATION_90, the values differ and
        // playback continues through the recreation.
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int currentRotation = display.getRotation();
                if (initialRotation == currentRotation) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            }
        }
        // Saving the list position here lets refreshTrackList scroll back to it later.
        saveListPosition();
        // retainingInstance is cleared on every pause. onRetainCustomNonConfigurationInstance sets
        // it again before onDestroy when the activity is only being recreated.
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Expandable playlists are reloaded on restart from the status the manager wrote: EXPANDED
        // expands again and SAVED loads the file with a 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio487899_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The playlist is written to file unless the manager is already saving or expanding
            // it.
            if (!Audio487899_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        // Stops the cache sync, unbinds both services, unregisters the receivers and drops view
        // references, leaving only state that can be rebuilt in onStart.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceConnected || bindRequested) {
            // Unbinds whenever a bind was requested, even if the connection callback has not come
            // yet.
            unbindService(playbackConnection);
            serviceConnected = false;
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
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again on the next update, after the layout may have changed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Playback stops on destroy only when no configuration change is being retained; any
        // running info lookup is cancelled and the references are dropped.
        if (audioService != null) {
            // Playback stops on destroy unless the destroy is part of a configuration change
            // marked by retainingInstance.
            if (!retainingInstance && audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        }
        if (currentLoadTask != null) {
            currentLoadTask.cancel(true);
            currentLoadTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before a configuration-change destroy, so onDestroy and onUserLeaveHint keep
        // playing; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
        // When the user leaves the screen by choice, such as pressing Home, playing audio is
        // stopped unless the activity is only being recreated.
        if (audioService != null) {
            if (!retainingInstance && audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWanted);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Handle context menu items (the item ID holds the track index)
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }
        boolean okay = true;
        switch (item.getGroupId()) {

            case 1: {             // Ringtone
                if (ringtoneMenuEnabled) {
                    int index = item.getItemId();
                    // Setting a sound needs write-settings access first; canWriteSettings is
                    // always true before Android 6.0, so older devices go straight to the
                    // storage-permission step.
                    if (canWriteSettings()) {
                        saveWithPermission(RINGTONE_PERMISSION_REQUEST, index);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, index);
                    }
                }
                break;
            }
            case 2: {             // Notification sound
                if (notificationMenuEnabled) {
                    int index = item.getItemId();
                    if (canWriteSettings()) {
                        saveWithPermission(NOTIFICATION_PERMISSION_REQUEST, index);
                    }
                    else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, index);
                    }
                }
                break;
            }
            case 3: {             // Alarm sound
                if (alarmMenuEnabled) {
                    int index = item.getItemId();
                    if (canWriteSettings()) {
                        saveWithPermission(ALARM_PERMISSION_REQUEST, index);
                    }
                    else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, index);
                    }
                }
                break;
            }
            case 4: {            // Send URL in text message, email, etc.
                // Shares the chosen track's label, or the app label when the label is empty; a
                // missing item or playlist shows a toast and nothing is sent.
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(item.getItemId());
                        if (selectedItem != null) {
                            String shareText = buildTrackLabel(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        LabelResolver.getLabel(this, labelResId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case 6: {            // Track info
                if (playlist != null) {
                    // Records the item and shows the progress dialog; onPrepareDialog then starts
                    // the lookup.
                    AudioItem selectedItem = playlist.getItem(item.getItemId());
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                // Downloads a track that is downloadable and not a live stream, and has it played
                // afterwards: a PLAY intent for the audio service carries the track index, player
                // type, playlist id, manager prefix and title, plus a pending intent that reloads
                // the playlist file, all wrapped in a pending intent the cache service receives
                // with the download.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(item.getItemId());
                    boolean canDownload = (selectedItem != null &&
                            selectedItem.isDownloadable() &&
                            !selectedItem.type.isLiveStream());
                    if (canDownload) {
                        // Each pending intent gets its own request code from RequestCodeGenerator,
                        // so the two do not share an identity, which for pending intents depends
                        // on the request code as well as the intent.
                        int requestCode = RequestCodeGenerator.next();
                        String trackTitle = selectedItem.title;
                        Intent playAfterIntent = new Intent("com.priderex.bupeng.voicechat.audio.action.PLAY", null, this, AudioService.class);
                        playAfterIntent.putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX", item.getItemId());
                        playAfterIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 1);
                        if (playlist != null) {
                            playAfterIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYLIST_ID", playlist.id);
                        }
                        playAfterIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYLIST_MANAGER_PREFIX", Audio487899_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playAfterIntent.putExtra("com.priderex.bupeng.voicechat.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio487899_PlaylistManager.newLoadIntent(this, "Audio487899_playlist.json");
                        playAfterIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playAfterIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache bound the download goes through the bound service;
                            // otherwise a DOWNLOAD intent with the URL, the autoplay flag and the
                            // autoplay intent starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.priderex.bupeng.voicechat.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Plain download without autoplay, under the same downloadable and non-stream
                // rule, through the bound service or a DOWNLOAD intent with autoplay false.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(item.getItemId());
                    boolean canDownload = (selectedItem != null &&
                            selectedItem.isDownloadable() &&
                            !selectedItem.type.isLiveStream());
                    if (canDownload) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.url);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.priderex.bupeng.voicechat.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", selectedItem.url);
                            downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download needs the bound cache service; without it this does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(item.getItemId());
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;
            }
            case 14: {
                playTrack(item.getItemId());
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrack(item.getItemId());
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                if (audioService != null && playlist != null) {
                    // Pause, stop and reset act only when the service is playing this playlist
                    // and the index is its current one.
                    boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(item.getItemId()));
                    if (isCurrentTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio487899.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(item.getItemId()));
                    if (isCurrentTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio487899.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            case 18: {
                // Resetting the current track seeks the service to 0 and clears its saved
                // progress; for another track only the saved progress is cleared, which needs the
                // cache service. The list is redrawn only when something was changed.
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(item.getItemId()));
                    boolean invalidate = false;
                    if (isCurrentTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(item.getItemId()), 0);
                        }
                        invalidate = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(item.getItemId()), 0);
                        invalidate = true;
                    }
                    if (invalidate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Removes the cached copy through the bound service, or with a DELETE intent
                // carrying the URL when the cache is not bound.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(item.getItemId());
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selectedItem.url);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.priderex.bupeng.voicechat.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", selectedItem.url);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            default:
                okay = super.onContextItemSelected(item);
        }
        return okay;
    }

    /**
     * True for a non-null URL that differs from lastFailedUrl; while lastFailedUrl is null, any
     * non-null URL counts as new.
     */
    private boolean hasNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    // Check whether the cached file for the given key exists
    private boolean cacheFileExists(String key) {
        // False when the cache is unbound or the key is null or empty; otherwise the file at the
        // path the cache service reports for the key must exist.
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getCachePath(key)).exists();
    }

    /**
     * May be called from a lookup callback off the main thread: the task state is cleared at once,
     * and the dialog work is posted to the handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        currentLoadTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfoText = "";
                    // Null or the StreamInfo.empty() instance means no stream data; then the title
                    // is the item title alone and the stream section stays empty.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A stream title is appended after two line separators: item title "Radio"
                        // and stream title "Song" give "Radio", a blank line, then "Song".
                        if (info.getTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream section has five lines: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate; any nonzero
                        // online value counts as online.
                        String statusString = getString((info.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline));
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcastInfoText = statusString + newline +
                                currentListeners + newline +
                                peakListeners + newline +
                                maxListeners + newline +
                                bitrate;
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfoText;
                    // Artist, album and year are emptied so onPrepareDialog hides their sections;
                    // the scroll is reset to the top for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Runs in the background to bring each playlist track's cache entry in line with its file on
     * disk and with the service's playback state; the result tells onPostExecute whether the list
     * must be redrawn. host must be set before execute, as startCacheTask does.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio487899 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = host.playlist;
            boolean difference = false;
            if (currentPlaylist != null && host.audioCacheService != null) {
                // Storage and download availability are read once per run, not once per track.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean isOnline = NetworkState.isDownloadAllowed();
                if (host.audioService != null) {
                    boolean isSamePlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
                    // currentItem is AudioItem.empty() when the service plays another list, so no
                    // track of this list matches it as the current one.
                    AudioItem currentItem = (isSamePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty());
                    int size = host.playlist.size();
                    // The loop also checks isCancelled, so a newer sync or onStop ends this run
                    // early.
                    for (int ix = 0; ix < size && !isCancelled(); ++ix) {
                        AudioItem audioItem = host.playlist.getItem(ix);
                        if (audioItem != null) {
                            String trackUrl = audioItem.url;
                            boolean sameTrack = audioItem.isSameTrack(currentItem);
                            if (host.audioCacheService.contains(trackUrl)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(trackUrl);
                                if (cacheItem.pinned) {
                                    // A pinned entry stays pinned only with storage available and
                                    // its file present. Otherwise it is unpinned.
                                    if (!(storageAvailable && host.cacheFileExists(cacheItem.fileName))) {
                                        host.audioCacheService.setPinned(trackUrl, false);
                                        difference = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && host.cacheFileExists(cacheItem.fileName)) {
                                        host.audioCacheService.setPinned(trackUrl, true);
                                    }
                                    else {
                                        host.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    difference = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are downloaded when downloads are allowed and the
                                // item is downloadable and not a live stream; entries marked
                                // playing or streaming are set to STOPPED unless they are the
                                // current track of the same playlist.
                                if (isOnline && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.type.isLiveStream()) {
                                        host.audioCacheService.download(audioItem.url);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                        (!isSamePlaylist || !sameTrack)) {
                                    host.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    difference = true;
                                }
                            }
                            // The current track of the same playlist gets STREAMING or PLAYING
                            // while playing and PAUSED while paused; this runs even when its URL
                            // has no cache entry yet.
                            if (isSamePlaylist && sameTrack) {
                                if (host.audioService.isPlaying()) {
                                    host.audioCacheService.setStatus(trackUrl,
                                            (host.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
                                    difference = true;
                                }
                                else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    difference = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the pin rules apply: a pinned entry whose file is
                    // present is skipped, a pinned entry without its file is unpinned, and a
                    // downloaded entry is pinned or reset to NONE.
                    int size = host.playlist.size();
                    for (int ix = 0; ix < size && !isCancelled(); ++ix) {
                        AudioItem audioItem = host.playlist.getItem(ix);
                        if (audioItem != null) {
                            String trackUrl = audioItem.url;
                            if (host.audioCacheService.contains(trackUrl)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(trackUrl);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && host.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    host.audioCacheService.setPinned(trackUrl, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && host.cacheFileExists(cacheItem.fileName)) {
                                        host.audioCacheService.setPinned(trackUrl, true);
                                    }
                                    else {
                                        host.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                difference = true;
                            }
                        }
                    }
                }
            }
            else if (host.playlist != null) {
                AudioCacheService audioCacheService = host.audioCacheService;
            }
            // The result is boxed because the task is declared with raw Object types.
            return new Boolean(difference);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;
            // A cancelled run leaves the list as it is, even if it changed entries.
            if (!isCancelled() && changed && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the service exists and holds the same playlist as this activity; the audio
     * receiver and the previous and next buttons use it to decide whether to act through the
     * service.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    // Hand the loaded playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a list that neither matches the activity's list nor is the same
        // as the new one, it is left alone; otherwise the service's current track is found in the
        // new list, first by item and then by URL, and the playback state is copied over before
        // the new list is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if the item there is still the service's
                    // current item; otherwise a search is made. Example: index 3 holds another
                    // item, the current item sits at 5 in the new list, so 5 becomes current; if
                    // it is not found, -1 fails isValidIndex and the new list's index is left as
                    // is.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(serviceItem.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state comes from the service, so the new list shows the playing or
                // paused row.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Runs the cache sync task once the cache and the playlist are both there.
     */
    private void startCacheTask() {
        // Cancelling the previous run first means only the newest sync can redraw the list.
        if (audioCacheService != null && playlist != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new PlaylistCacheTask();
            cacheTask.host = this;
            cacheTask.execute();
        }
    }

    private void savePlaylistToFile() {
        // The playlist goes to the manager through its static setter rather than inside the
        // intent, so setCurrentPlaylist must run before the SAVE service starts.
        Intent intent = new Intent("com.priderex.bupeng.voicechat.Audio487899.PlaylistManager.action.SAVE",
                null, this, Audio487899_PlaylistManager.class);
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", "Audio487899_playlist.json");
        Audio487899_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, for example with an empty list,
            // is stored as 0, and commit writes the preference synchronously.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, then starts
     * the cache sync and scrolls back to the saved position.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    Audio487899.this,
                    Audio487899.this,
                    Audio487899.this,
                    playlist, R.layout.audio_list_row_audio487899
            );
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheTask();
        int selectedIndex = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            selectedIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(selectedIndex);
            }
        }

        // If playlist is loaded, play the requested track
        if (playlist != null && audioService != null) {
            // A requested autoplay runs only when the service is stopped, or paused on another
            // list, so a track already playing is not interrupted; the request is cleared either
            // way. Example: autoPlayTrack 2 while the service plays this list leaves playback as
            // is and resets autoPlayTrack to -1.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The manager gets an expander with only id, trigger and modes set, through its static setter,
     * and the track resource ids through the intent; it saves the result to the JSON file after
     * expanding, and the refresh progress shows until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.priderex.bupeng.voicechat.Audio487899.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio487899_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio487899/playlist_920167_797311_487899";
        expander.expandTrigger = Playlist.ExpandTrigger.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio487899_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487899_track_files);
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487899_track_titles);
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio487899_track_descriptions);
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487899_track_types);
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", "Audio487899_playlist.json");
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver reacts to the
     * second by expanding the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.priderex.bupeng.voicechat.Audio487899.PlaylistManager.action.LOAD", null,
                this, Audio487899_PlaylistManager.class);
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", "Audio487899_playlist.json");
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    // Called when the user clicks on a button
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent serviceIntent;
            switch (view.getId()) {
                case R.id.play: {
                    // Play hands the playlist to the service and starts the current index, or
                    // index 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        serviceIntent = new Intent(audioService.getPlayAction(), null,
                                Audio487899.this, audioService.getClass());
                        serviceIntent.putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX",
                                (playlist != null ? playlist.getCurrentIndex() : 0));
                        serviceIntent.putExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 1);
                        startService(serviceIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        serviceIntent = new Intent(audioService.getPauseAction(), null,
                                Audio487899.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        serviceIntent = new Intent(audioService.getStopAction(), null,
                                Audio487899.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    // Previous and next go through the service when it plays this playlist;
                    // otherwise only the local current index moves and the list is redrawn to show
                    // it.
                    if (isPlayingThisPlaylist()) {
                        serviceIntent = new Intent(audioService.getPreviousAction(), null,
                                Audio487899.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        serviceIntent = new Intent(audioService.getNextAction(), null,
                                Audio487899.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    String msg;
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist.ShuffleMode newShuffleMode;
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        msg = getString(R.string.audio_shuffle_is_on);
                    }
                    else {
                        newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        msg = getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    String msg;
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                    // and a toast names the new mode.
                    switch (repeatMode) {
                        case OFF: {
                            msg = getString(R.string.repeating_current_song);
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        }
                        case ONE_TRACK: {
                            msg = getString(R.string.repeating_all_songs);
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        }
                        case ALL_TRACKS: {
                            msg = getString(R.string.repeat_is_off);
                            repeatMode = Playlist.RepeatMode.OFF;
                            break;
                        }
                        default: return;
                    }
                    setRepeatMode(repeatMode, msg);
                    break;
                }
            }
        }
    }

    /**
     * Reads the mode name stored by setRepeatMode, defaulting to OFF; Enum.valueOf throws
     * IllegalArgumentException for a name no constant has. The fallbacks below are reached only if
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.priderex.bupeng.voicechat.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * mode starts non-null, so SEQUENTIAL is returned in every case and the fallbacks below are
     * never reached.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the playlist and stores it under REPEAT_MODE in the same
     * preferences file getRepeatMode reads, so the choice outlives the activity.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("com.priderex.bupeng.voicechat.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                // The single toast is created on first use and then only has its text replaced.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    // Handle permission requests
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code gives the sound type and pendingIndex the track; an empty grant array,
        // as after a cancelled request, sets nothing. The pending values are cleared in every
        // case.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Always yields "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    // Ask the user to allow writing system settings
    private void requestWriteSettingsPermission(final int requestType, final int index) {
        // Records the pending choice, then offers to open the system write-settings screen for
        // this package; the answer comes back to onActivityResult with request code 50, and
        // declining or cancelling clears the pending values.
        pendingType = requestType;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonCallback
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.priderex.bupeng.voicechat"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelCallback
                = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showPermissionDialog(message, buttonCallback, cancelCallback);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonCallback,
                                      DialogInterface.OnCancelListener cancelCallback) {
        // One click callback serves both buttons and tells them apart by the button argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonCallback)
                .setNegativeButton(android.R.string.cancel, buttonCallback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentResult) {
        // The result code is not read; permission is checked again directly, and the pending save
        // continues only if it was granted and both pending values are still set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    saveWithPermission(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intentResult);
    }

    // Save using the specified request type (ringtone, notification or alarm) and selected index,
    // asking for storage permission first if needed
    private void saveWithPermission(final int requestType, final int index) {
        // Records the pending choice, then checks storage permission: when missing, either a
        // rationale dialog leads to the request or the request is made at once, with the type as
        // request code; when granted, the sound is set now and the pending values are cleared.
        pendingType = requestType;
        pendingIndex = index;
        if (ContextCompat.
                checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // We need a permission, see if we should show the "reason"
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (Audio487899.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // We think we need to provide a rationale for the permission
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonCallback
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio487899.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            }
                            default: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelCallback
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showPermissionDialog(message, buttonCallback, cancelCallback);
            } else {
                // We think we can ask for permission directly
                ActivityCompat.requestPermissions(Audio487899.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            switch (requestType) {
                case RINGTONE_PERMISSION_REQUEST: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_PERMISSION_REQUEST: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_PERMISSION_REQUEST: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    // Call the ringtone setter service to save and set the ringtone
    private void setAsSound(int index, int ringtoneType) {
        // Refuses with a toast when external storage is not mounted, the index is invalid, the
        // track is a live stream, or a ringtone is requested on a device without telephony;
        // otherwise SetRingtoneService gets the item, the playlist folder and the sound type.
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item != null) {
                    boolean isStream = item.type.isLiveStream();
                    if (isStream) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!(hasPhoneHardware()) && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.priderex.bupeng.voicechat.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.priderex.bupeng.voicechat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    // Get the name of the ringtone type
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        // Maps the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " +
                        ringtoneType);
        }
        return getString(resId);
    }

    // Make a "listening to" text from the track title and details (artist, album, etc.)
    // for sharing
    private String buildTrackLabel(AudioItem audioItem) {
        // Builds title plus details in parentheses, with the URL appended for remote items: title
        // "Rain" with artist "A" and album "B" gives "Rain (A, B)", with album only "Rain (B)",
        // and a year is added the same way. Without a title the URL is used, and with neither the
        // empty label goes into the listening-to string.
        String trackLabel = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            trackLabel = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // If only the track title available, skip the details
            if (hasArtist || hasAlbum || hasYear) {
                trackLabel += " (";
                if (hasArtist) {
                    trackLabel += artist;
                    if (hasAlbum) {
                        trackLabel += ", " + album;
                    }
                    if (hasYear) {
                        trackLabel += ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        trackLabel += album;
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasYear) {
                        trackLabel += year;
                    }
                }
                trackLabel += ")";
            }

            // Add the URL if available
            if (audioItem.isRemote()) {
                trackLabel = (trackLabel.length() > 0 ? trackLabel + " " : trackLabel);
                trackLabel += audioItem.url;
            }
        } else {
            if (audioItem != null && audioItem.url != null && audioItem.url.length() > 0) {
                trackLabel = audioItem.url;
            }
        }

        return getString(R.string.listening_to, trackLabel);
    }

    // Determine if the device has telephony hardware (true) or WiFi only (false)
    private boolean hasPhoneHardware() {
        // A missing TelephonyManager counts as having phone hardware; only PHONE_TYPE_NONE counts
        // as Wi-Fi only.
        TelephonyManager telMgr
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Check whether this app may write system settings
    private boolean canWriteSettings() {
        // Before Android 6.0 writing system settings needs no runtime grant, so true is returned
        // there.
        boolean okay = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            okay = (Settings.System.canWrite(this));
        }
        return okay;
    }

    private void showRefreshAction() {
        // With the menu item present its action view is expanded and progressWanted is cleared;
        // without it only progressWanted is set, so onCreateOptionsMenu expands it later.
        boolean animate = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            animate = true;
        }
        progressWanted = animate;
    }

    private void hideRefreshAction() {
        // Collapses the action view if the item exists and drops any request to show it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWanted = false;
    }

    private void setCurrentTimeText(String value) {
        // The time label is looked up on first use and kept afterwards.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    // Class for receiving service messages
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts from the audio service are handled only while it plays this playlist;
            // state changes redraw the list, position changes move the seek bar and time label,
            // and an error message becomes the status text.
            String action = intent.getAction();

            // Ignore messages about other playlists
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.priderex.bupeng.voicechat.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.STATE");
                int playerTypeValue = intent.getIntExtra("com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 0);

                // Update buttons to reflect audio player state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.priderex.bupeng.voicechat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.priderex.bupeng.voicechat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.priderex.bupeng.voicechat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if (!"com.priderex.bupeng.voicechat.broadcast.TRACK_CHANGED".equals(action)
                    && "com.priderex.bupeng.voicechat.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setStatusText(errorString);
                }
            }
        }
    }

    // Class for receiving messages from the ringtone setter service
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
            if (!"com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.priderex.bupeng.voicechat.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Handle playlist manager broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On load or expansion the manager's playlist replaces the current one and takes the
            // stored repeat and shuffle modes, is synced with the service and shown; a loaded list
            // is also saved again, and an expansion or expansion error ends the refresh progress.
            String action = intent.getAction();
            String statusString;
            if ("com.priderex.bupeng.voicechat.Audio487899.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean current = false;
                // current is decided before the playlist is replaced: true when the service has no
                // list or the same list as the old one, and then the new list is handed to the
                // service after the sync.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    current = true;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist currentManagerPlaylist = Audio487899_PlaylistManager.getCurrentPlaylist();
                if (currentManagerPlaylist != null) {
                    playlist = currentManagerPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylistToFile();
                    if (current) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.priderex.bupeng.voicechat.Audio487899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.priderex.bupeng.voicechat.Audio487899.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean current = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    current = true;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist currentManagerPlaylist = Audio487899_PlaylistManager.getCurrentPlaylist();
                if (currentManagerPlaylist != null) {
                    playlist = currentManagerPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (current) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshAction();
            } else if ("com.priderex.bupeng.voicechat.Audio487899.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.priderex.bupeng.voicechat.Audio487899.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusString = intent.getStringExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status string that names
                    // no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {

                        case ERROR_SAVING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

                        case ERROR_LOADING: {
                            break;
                        }
                    }
                }
            }
            // A lookup restored before the playlist was loaded starts now.
            if (playlist != null && pendingTrackItem != null && currentLoadTask == null) {
                showDialog(3);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void setStatusText(String value) {
        // Storing the text lets onSaveInstanceState keep it, and the title view is looked up
        // lazily because onStop and playTrack drop the cached reference.
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

}
