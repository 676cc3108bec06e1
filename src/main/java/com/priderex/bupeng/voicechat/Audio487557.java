/*
 * Shows one fixed playlist of audio tracks in a RecyclerView, with music controls (play, pause,
 * previous, next, seek bar, shuffle, repeat) that drive a bound AudioService by sending it
 * start-service intents. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved in the background by Audio487557_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver turns back into the playlist field, the adapter and the service's
 * playlist. onStart binds AudioService and AudioCacheService and registers three local receivers,
 * and onStop undoes each of these steps, so every service and receiver reference may be null
 * between those calls. Shuffle and repeat modes persist in a named preferences file, while scroll
 * position and playback state go to the activity's own preferences. Long-tapping a track opens a
 * context menu that shows track metadata or sets the track as a system sound through
 * SetRingtoneService, once the settings and storage permissions have been granted.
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
import java.util.ArrayList;

/**
 * Passes itself to PlaylistAdapter as the item-click and context-menu listener, and to each
 * control button as its click listener.
 */
public class Audio487557 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle; the
     * progress dialog stays up while a metadata lookup runs, and showTrackInfo swaps it for the
     * track info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    // Context menu groups
    private static final int ACTION_RINGTONE = 1;
    /**
     * Each context menu item carries one of these values as its group id and the list position as
     * its item id, which is how onContextItemSelected recovers both from a single MenuItem.
     */
    private static final int ACTION_NOTIFICATION = 2;
    private static final int ACTION_ALARM = 3;
    private static final int ACTION_SHARE = 4;
    private static final int ACTION_TRACK_INFO = 6;
    /**
     * onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and share
     * groups; onContextItemSelected also dispatches the values from here down whenever a menu item
     * carries them.
     */
    private static final int ACTION_DOWNLOAD_AND_PLAY = 11;
    private static final int ACTION_PRECACHE = 12;
    private static final int ACTION_CANCEL_PRECACHE = 13;
    private static final int ACTION_PLAY = 14;
    private static final int ACTION_RESUME = 15;
    private static final int ACTION_PAUSE = 16;
    private static final int ACTION_STOP = 17;
    private static final int ACTION_RESTART = 18;
    private static final int ACTION_DELETE_CACHED_COPY = 19;

    /**
     * Key in the activity's private getPreferences file for the first fully visible row;
     * setupAdapter scrolls back to it.
     */
    static final String LIST_INDEX="listIndex";
    /**
     * Name of the preferences file that getPrefs opens; it stores PLAYLIST_MODE and REPEAT_MODE as
     * enum names.
     */
    private static final String SHARED_PREFS_NAME = "com.priderex.bupeng.voicechat.AudioActivity";
    static final String PLAYLIST_MODE="PLAYLIST_MODE";
    static final String REPEAT_MODE="REPEAT_MODE";
    /**
     * The three request codes also serve as pendingSoundType values, so a permission result can be
     * mapped back to the RingtoneManager sound type it was asked for.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * getEventKey appends this suffix to the lowercased type, giving "audio_event".
     */
    private static final String EVENT = "_event";
    static final String PLAYER_STATE="playerState";
    static final String CURRENT_TRACK="currentTrack";
    /**
     * File name given to the playlist manager for every load, save and expand request, so all
     * three act on the same stored playlist.
     */
    static final String PLAYLIST_FILENAME="Audio487557_playlist.json";

    private static boolean flagEnabled = true;
    /**
     * Static, so all instances of this activity share one checker; isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; nearly every use is null-checked because
     * broadcasts and clicks can arrive before binding completes.
     */
    private AudioService audioService;
    // Receives messages from the audio service
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the bindService return value in onStart and again when the connection arrives;
     * onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task exists at a time: startCacheTask cancels the previous one and onStop
     * cancels and drops it.
     */
    private PlaylistCacheTask cacheTask;
    // The content of the track info dialog
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the open track info dialog; showTrackInfo sets them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog shows
     * them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is pending; a non-null value saved in the instance state makes
     * onCreate treat the lookup as still running, so the progress dialog restarts it.
     */
    AudioItem pendingItem;
    /**
     * The lookup in progress; showTrackInfo clears it, cancelling the progress dialog cancels it,
     * and onDestroy cancels it.
     */
    MetadataTask trackInfoTask;
    /**
     * Declared volatile so a write from any thread is seen on the next read. hasNewUrl compares
     * live stream URLs against it, and it is kept in the saved instance state.
     */
    volatile String lastFailedUrl;
    // True if the playlist can be expanded and refreshed
    private boolean playlistExpandable;
    /**
     * onCreate always sets this to false; onServiceConnected and setupAdapter consume it once and
     * then clear it.
     */
    private boolean autoPlayFirst;
    // True while the instance is retained across a configuration change
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item whose expanded action view shows refresh progress; it stays null until
     * the menu is built or when refreshNeeded is false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh-progress request made before refreshItem existed, so onCreateOptionsMenu
     * can replay it; it also survives recreation through the saved state.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from the
     * playlist's expandability.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Only ever assigned null, in the cache connection's disconnect callback.
     */
    private RefreshTask cacheServiceBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it through LabelResolver, and the share actions
     * use it for their fallback text.
     */
    int labelResId = -1;
    /**
     * pendingSoundType and pendingTrackIndex carry a set-sound request across the permission
     * dialogs and the settings screen; -1 in both means no request is pending.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * selectedColor and unselectedColor start with the same value; applyToolbarColors replaces
     * both from onCreate onward.
     */
    private int selectedColor = -536870913;
    private int unselectedColor = -536870913;
    /**
     * serviceBound is true only while connected, and bindRequested is true from bindService until
     * onStop; together they stop onStart and playTrackAt from binding twice before the first
     * connection callback arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These menu switches start true and are only read in this class.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Toggled on each blink tick, so successive ticks alternate between hiding and showing the
     * current time.
     */
    private boolean blinkVisible = false;
    /**
     * A no-argument Handler uses the looper of the thread that creates the activity, the main
     * thread, so runnables posted to it can touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means none. Whichever of
     * onServiceConnected or setupAdapter runs with both service and playlist ready consumes it.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        /**
         * Called when a connection to the AudioService has been established
         *
         * @param className The ComponentName of the service
         * @param service So we can get the player object from the service
         */
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            // The binder must be a ServiceBinder; the service reference it yields may still be
            // null, so every use of audioService below is guarded.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // Refreshes the seek bar, times, title and buttons from the service's current state
            // before the playlist is reconciled.
            updateControls();

            if (audioService != null) {
                // Restarts the blinking time when the service is paused on this activity's
                // playlist, for instance after a rotation.
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() ==
                        AudioService.State.Paused)
                {
                    startBlink();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, takes the activity's playlist, with
                // auto-play off so that merely binding starts no playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // If the service has no current playlist, then use the current activity
                    // playlist for the service

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service already has a playlist loaded, then use that playlist
                    // for the activity if they are the same playlist

                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's own instance makes the activity and the service
                        // share one Playlist object, so later index and state changes seen by one
                        // are seen by the other; the adapter is pointed at it too.
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // If we need to play a specific track, start playing it

                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayFirst = false;       // Override
                } else if (autoPlayFirst) {
                    playTrackAt(0);

                    autoPlayFirst = false;
                }
            }

            // The icons follow the persisted modes, which getShuffleMode and getRepeatMode read
            // from preferences first.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            updateShuffleIcon(shuffleMode);
            updateRepeatIcon(getRepeatMode());
        }

        /**
         * Called when a connection to the AudioService has been disconnected
         *
         * @param name The ComponentName of the service
         */
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, and
            // bindRequested stays set until onStop unbinds.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Called when a connection is made to the AudioCacheService.
         *
         * @param name The ComponentName of the service
         * @param binder So we can get the cache object from the service
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Connection for the cache service; its binder is read the same way as the player's.
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // Both cache calls run before startCacheTask, so the sync task works on the cache
            // state they leave behind.
            audioCacheService.setCurrent("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio487557_cache.dat");

            // startCacheTask needs both the cache service and the playlist, so whichever of this
            // callback and setupAdapter comes last actually starts the sync.
            startCacheTask();
        }

        /**
         * Called when a connection to the AudioCacheService has been disconnected
         *
         * @param name The ComponentName of the service
         */
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clearing the flag lets the next onStart bind again; audioCacheService keeps its last
            // reference.
            cacheBound = false;
            cacheServiceBinding = null;
        }
    };
    /**
     * startBlink and stopBlink schedule and cancel this task through the timer's handler, interval
     * and running flag.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run()
                {
                    // Blink the current time while playback is paused

                    if (currentTimeView != null) {
                        // The first tick after a start sees blinkVisible false and hides the time;
                        // the next one shows it again.
                        currentTimeView.setVisibility(
                                blinkVisible ? View.VISIBLE : View.INVISIBLE);

                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );
    /**
     * Moves the seek bar and current time once per second while the service is playing;
     * updateControls starts the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when the service has no position to report.
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress( pos );

                        setCurrentTime( TimeFormatter.format( pos ) );
                    } else {
                        // In case the service temporarily lost connection to the player

                        seekBar.setProgress( pos );

                        setCurrentTime( "0:00" );
                    }

                    // Reschedules only while playing, so pausing or stopping ends the chain;
                    // updateControls posts it again once playback is under way.
                    if (audioService.isPlaying()) {
                        // Run again in one second (1000 ms) to update the seekbar

                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                }
            }
        }
    };

    /**
     * Returns the "listening to" text for an item
     *
     * @param item The local item
     *
     * @return The "listening to" text with the item description
     */
    private String describeItem(AudioItem item)
    {
        // Builds "title (album, artist, year)" from whichever parts are non-empty, adds the URL
        // for remote items, and wraps the result in the listening_to format.
        String description="";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                boolean hasAlbum, hasArtist, hasYear;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                hasAlbum = (album != null && album.length() > 0);
                hasArtist = (artist != null && artist.length() > 0);
                hasYear = (year != null && year.length() > 0);

                // Worked example: title "Song", no album, artist "Band", year "1999" gives "Song
                // (Band, 1999)"; with none of the three it is just "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";

                    if (hasAlbum) {
                        description += album;

                        if (hasArtist) {
                            description += ", " + artist;
                        }

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                } else {
                    description = title;
                }

                // If the item has a URL to share, also add the URL

                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.url;
                }
            } else {
                // An untitled item is described by its URL alone; with neither title nor URL the
                // description stays empty.
                String url = item.url;

                if (url != null && url.length() > 0) {
                    description = item.url;
                }
            }
        }

        // The format is applied even to an empty description, and a null item also reaches this
        // line with "".
        return getString( R.string.listening_to, description );
    }

    /**
     * Sets a sound, asking for the "android.permission.WRITE_EXTERNAL_STORAGE" permission first
     * if the app does not have it yet.
     *
     * @param type The sound type request, values 1-3
     * @param index The index in the playlist
     */
    private void setSoundWithPermission(final int type, int index)
    {
        // Recorded first so that both the dialog callbacks and onRequestPermissionsResult know
        // which sound type and track the request was for.
        pendingSoundType = type;
        pendingTrackIndex = index;

        // Setting a system sound needs external storage write access before SetRingtoneService is
        // started.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE )
                !=
                PackageManager.PERMISSION_GRANTED)
        {
            // If the user has declined in the past

            if (ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ))
            {
                // Explain why the permission is required

                showConfirmDialog( getString( R.string.file_save_permission_request ),

                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Display system permission dialog

                                        ActivityCompat.requestPermissions( Audio487557.this,

                                                new String[]
                                                        { Manifest.permission.WRITE_EXTERNAL_STORAGE },

                                                pendingSoundType );

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining clears the pending request, so a later
                                        // permission result has nothing left to act on.
                                        pendingSoundType = - 1;
                                        pendingTrackIndex = - 1;

                                        break;

                                    default:
                                        pendingSoundType = - 1;
                                        pendingTrackIndex = - 1;

                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                // Dismissing the dialog with back or outside touch counts as
                                // declining.
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        } );
            }

            // Otherwise, just ask

            else {
                // The type doubles as the request code, as above; the granted result then calls
                // setSystemSound with pendingTrackIndex.
                ActivityCompat.requestPermissions( this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
            }
        }

        // If the app has the permission

        else {
            // Maps request type 1, 2 and 3 to the ringtone, notification and alarm sound types;
            // any other type sets nothing.
            switch (type) {
                case RINGTONE_PERMISSION_REQUEST:
                    setSystemSound( index, RingtoneManager.TYPE_RINGTONE );

                    break;

                case NOTIFICATION_PERMISSION_REQUEST:
                    setSystemSound( index, RingtoneManager.TYPE_NOTIFICATION );

                    break;

                case ALARM_PERMISSION_REQUEST:
                    setSystemSound( index, RingtoneManager.TYPE_ALARM );

                    break;
            }

            // Permission was already held, so the request is finished and the pending values are
            // cleared.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Loads the playlist from storage
     *
     * @param maxAge The maximum age, in milliseconds, for content being loaded
     */
    private void loadPlaylist(long maxAge)
    {
        // Results come back asynchronously as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts to
        // PlaylistManagerReceiver, which expands the playlist in the second case.
        Intent intent = new Intent( "com.priderex.bupeng.voicechat.Audio487557.PlaylistManager.action.LOAD", null, this,
                Audio487557_PlaylistManager.class );

        intent.putExtra( "com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        // onCreate and onRestart pass 86400000 ms, which is 24 hours; onCreate passes 0 while a
        // track info dialog or lookup is being restored.
        intent.putExtra( "com.priderex.bupeng.voicechat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );

        startService( intent );
    }

    /**
     * Shows track information
     *
     * @param item The audio item
     * @param trackInfo Information describing a ShoutCast server, or StreamInfo.empty() if there is
     * no information or the track doesn't point to a ShoutCast server
     */
    void showTrackInfo(final AudioItem item, final StreamInfo trackInfo)
    {
        // Clearing the task and pending item before anything else means a recreation from here on
        // will not restart the lookup.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog work is posted to the main-thread handler so this method can be called
            // from any thread.
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run()
                        {
                            // Removing the progress dialog rather than dismissing it makes a later
                            // showDialog build a fresh one.
                            removeDialog( DIALOG_PROGRESS );

                            // StreamInfo.empty() is compared by identity. It marks a non-ShoutCast
                            // or failed lookup, which shows only the plain title.
                            if (trackInfo != null && trackInfo != StreamInfo.empty())
                            {
                                String sep = System.getProperty( "line.separator" );

                                // With stream information the title becomes the item title, two
                                // line breaks and the stream's own title, e.g. "Station", blank
                                // line, "Now playing".
                                if (trackInfo.getTitle().length() > 0) {
                                    trackInfoTitle = item.title + sep + sep +
                                            trackInfo.getTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }

                                // online 0 is shown as offline, and any other value as
                                // online.
                                trackInfoShoutcast =
                                        ((trackInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sep +
                                                getString( R.string.metadata_current_listeners, trackInfo.currentListeners,
                                                        trackInfo.uniqueListeners ) + sep +
                                                getString( R.string.metadata_peak_listeners, trackInfo.peakListeners ) + sep +
                                                getString( R.string.metadata_max_listeners, trackInfo.maxListeners ) + sep +
                                                getString( R.string.metadata_bitrate, trackInfo.bitrate );
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }

                            // Artist, year and album are always emptied here, so onPrepareDialog
                            // hides those three sections for any lookup shown through this method.
                            trackInfoArtist = "";
                            trackInfoYear = "";
                            trackInfoAlbum = "";
                            trackInfoDescription = item.description;
                            // A new lookup always opens at the top; only a recreated dialog
                            // restores a saved scroll offset.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            showDialog( DIALOG_TRACK_INFO );
                            hasNewUrl( item.url );
                        }
                    }
            );
        }
    }

    /**
     * Updates the shuffle indicator to show whether shuffle mode is on
     *
     * @param mode The currently active shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // Recolors the shuffle button for the mode: the selected color for SHUFFLE and the dimmed
        // color otherwise.
        ImageButton shuffleIcon = (ImageButton) findViewById( R.id.indicator_shuffle );

        if (shuffleIcon != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp ) );

                    color = unselectedColor;

                    break;

                // SHUFFLE keeps whatever drawable the button already shows and changes only its
                // tint.
                case SHUFFLE:
                    color = selectedColor;

                    break;

                // Any mode not listed above gets the plain icon and dimmed tint, and returns early
                // so the common tint below is skipped.
                default:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp ) );

                    shuffleIcon.setColorFilter( unselectedColor, PorterDuff.Mode.SRC_IN );

                    return;
            }

            shuffleIcon.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Sets the shuffle mode for the playlist
     *
     * @param mode The new shuffle mode to apply
     * @param msg A message to show briefly in a toast, null or "" for no message
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        // Updates the activity's playlist first, then the service's, then the icon, preferences
        // and toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            // When onServiceConnected has made both fields the same object, playlist.shuffle()
            // above has already reordered it; the size check below then succeeds and the copy
            // keeps that order instead of shuffling twice.
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Store the current list order as the play order if they match.  Otherwise,
                // generate a new play order from scratch

                boolean sameOrder = false;

                if (playlist != null) {
                    Playlist newPlaylist = playlist;

                    if (newPlaylist != null &&
                            newPlaylist.playOrder != null)
                    {
                        // The activity's play order is reused only when the sizes agree or the
                        // service list has no items; for example, an order of 5 entries against a
                        // service list of 7 items makes the service shuffle on its own.
                        if ((servicePlaylist.items == null) ||
                                (servicePlaylist.items.size() == 0) ||
                                (newPlaylist.playOrder.size() ==
                                        servicePlaylist.items.size()))
                        {
                            // A copy is stored, so later reshuffles of the activity's order do not
                            // change the service's.
                            servicePlaylist.playOrder =

                                    new ArrayList<Integer>(newPlaylist.playOrder);

                            sameOrder = true;
                        }
                    }
                }

                if (! sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon( mode );

        // Save this setting so it can be applied the next time the app is run

        SharedPreferences prefs = getPrefs();

        // commit writes synchronously, so the mode is on disk before the toast appears and before
        // the next getShuffleMode call.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString( PLAYLIST_MODE, mode.name() );
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast( msg );
        }
    }

    /**
     * Updates the repeat indicator to show whether repeat mode is on
     *
     * @param mode The currently active repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // Chooses the icon for the repeat mode: the repeat-one drawable for ONE_TRACK and the
        // plain repeat drawable for the others, tinted selected unless OFF.
        ImageView repeatIcon = (ImageView) findViewById( R.id.indicator_repeat );

        if (repeatIcon != null) {
            int color;

            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp ) );

                    color = unselectedColor;

                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp ) );

                    color = selectedColor;

                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp ) );

                    repeatIcon.setColorFilter( ThemeUtils.getAttrColor( this,
                            R.attr.colorPrimary ) );

                    color = selectedColor;

                    break;

                // Any mode not listed gets the plain, dimmed icon and returns before the common
                // tint.
                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp ) );

                    repeatIcon.setColorFilter( unselectedColor, PorterDuff.Mode.SRC_IN );

                    return;
            }

            repeatIcon.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Sets the repeat mode
     *
     * @param mode The new repeat mode
     * @param msg A message to show briefly in a toast, null or "" for no message
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        // The service's repeat mode, the activity playlist's and the saved preference are each
        // updated here, because getRepeatMode reads preferences first.
        if (audioService != null) {
            audioService.setRepeatMode( mode );
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon( mode );

        // Save this setting so it can be applied the next time the app is run

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString( REPEAT_MODE, mode.name() );
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast( msg );
        }
    }

    /**
     * Shows a confirmation dialog
     *
     * @param msg The message to show
     * @param handlers Handler for the OK and No buttons
     * @param listener Handler for cancelling the dialog
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener handlers,
                                   DialogInterface.OnCancelListener listener)
    {
        // The same click listener serves both buttons and tells them apart by the which value;
        // dismissal with back or outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( msg )
                .setPositiveButton( android.R.string.ok, handlers )
                .setNegativeButton( android.R.string.cancel, handlers )
                .setOnCancelListener( listener )
                .create()
                .show();
    }

    /**
     * Updates the state of the play and pause buttons of the music controls
     *
     * @param playing True if the audio is playing, false if it is not
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button replaces play only when playback is on and the service holds this
        // activity's playlist; playing another list leaves play visible here.
        boolean disable = false;

        // Only disable the play button if this is the current playlist

        if (playing) {
            disable = isPlayingCurrentPlaylist();
        }

        // The buttons are looked up lazily and then cached, because the controls come from a
        // ViewStub inflated in onCreate.
        if (playButton == null) {
            playButton = (ImageButton) findViewById( R.id.play );
        }

        if (playButton != null) {
            if (disable) {
                playButton.setVisibility( View.GONE );
            } else {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }

        if (pauseButton != null) {
            if (disable) {
                pauseButton.setVisibility( View.VISIBLE );
            } else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * True when the URL is non-null and differs from lastFailedUrl; while lastFailedUrl is null,
     * any non-null URL counts as new.
     */
    private boolean hasNewUrl(String url)
    {
        return ((url != null) && (!url.equals( lastFailedUrl )));
    }

    /**
     * Checks whether a cached file exists for the given path
     *
     * @param path The cached file name
     *
     * @return True if the cached file exists
     */
    private boolean isCachedFileAvailable(String path)
    {
        // False while the cache service is unbound or the name is empty; otherwise it checks for
        // the file at the path the cache service gives for that name.
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File( audioCacheService.getCachePath( path ) ).exists();
    }

    /**
     * Asks the user to allow WRITE_SETTINGS, which setting a system sound also needs; accepting
     * opens the system settings screen for this package with request code 50.
     */
    private void requestWriteSettingsPermission(final int type, int index)
    {
        // Stored so that onActivityResult for code 50 can resume the same request through
        // setSoundWithPermission.
        pendingSoundType = type;
        pendingTrackIndex = index;

        showConfirmDialog( getString( R.string.write_settings_permission_request ),

                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch the activity that requests the WRITE_SETTINGS permission

                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS );

                                intent.setData( Uri.parse( "package:com.priderex.bupeng.voicechat" ) );

                                // onActivityResult checks request 50 for this screen's result.
                                startActivityForResult( intent, 50 );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = - 1;
                                pendingTrackIndex = - 1;

                                break;

                            default:
                                pendingSoundType = - 1;
                                pendingTrackIndex = - 1;

                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                } );
    }

    /**
     * Shows a short toast message
     *
     * @param msg The message to show
     */
    private void showToast(String msg)
    {
        // One Toast is created and then reused, so a rapid run of messages replaces the visible
        // text instead of queueing separate toasts.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if (toast != null) {
                toast.setText( msg );
                toast.show();
            }
        }
    }

    /**
     * Sets the colors of various toolbar controls
     *
     * @param color The color for the controls, -1 to take it from the toolbar theme
     */
    private void applyToolbarColors(int color)
    {
        // -1 means take the text color of the toolbar theme; an explicit opaque white (0xFFFFFFFF)
        // is also -1 and so takes this path too. If the theme attribute resolves to 0,
        // selectedColor keeps its previous value.
        if (color == -1) {
            color = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );

            if (color != 0) {
                color = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext( this, color ) );

                selectedColor = color;
            }
        } else {
            selectedColor = color;
        }

        // The unselected color is a dimmed form of the selected one when the toolbar theme exists,
        // and otherwise equals it.
        unselectedColor = selectedColor;

        int theme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );

        if (theme != 0) {
            unselectedColor = ThemeUtils.getDimmedColor(
                    ThemeUtils.getThemedContext( this, theme ),
                    selectedColor );
        }

        // Play, pause, previous and next plus the title and times get the full color, while the
        // shuffle and repeat indicators start dimmed until their update methods recolor them.
        ImageView playButton = (ImageView) findViewById( R.id.play );

        if (playButton != null) {
            playButton.setColorFilter( selectedColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView pauseButton = (ImageView) findViewById( R.id.pause );

        if (pauseButton != null) {
            pauseButton.setColorFilter( selectedColor, PorterDuff.Mode.SRC_IN );
        }

        TextView trackTitleView = (TextView) findViewById( R.id.track_title );

        if (trackTitleView != null) {
            trackTitleView.setTextColor( selectedColor );
        }

        TextView currentTimeView = (TextView) findViewById( R.id.time_current );

        if (currentTimeView != null) {
            currentTimeView.setTextColor( selectedColor );
        }

        ImageView prevButton = (ImageView) findViewById( R.id.prev );

        if (prevButton != null) {
            prevButton.setColorFilter( selectedColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView nextButton = (ImageView) findViewById( R.id.next );

        if (nextButton != null) {
            nextButton.setColorFilter( selectedColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView shuffleIndicator =
                (ImageView) findViewById( R.id.indicator_shuffle );

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter( unselectedColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView repeatIndicator =
                (ImageView) findViewById( R.id.indicator_repeat );

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter( unselectedColor, PorterDuff.Mode.SRC_IN );
        }

        TextView totalTimeView = (TextView) findViewById( R.id.time_total );

        if (totalTimeView != null) {
            totalTimeView.setTextColor( selectedColor );
        }
    }

    /**
     * Sets a system sound, such as the ringtone or notification
     *
     * @param index The index in the playlist
     * @param soundType See RingtoneManager for list of valid sound types
     */
    private void setSystemSound(int index, int soundType)
    {
        // Setting a sound needs mounted external storage; otherwise a toast names the sound type
        // through getSoundTypeName.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals( state )) {
            if (playlist != null) {
                AudioItem item = null;

                // An out-of-range index, including the -1 a cleared pendingTrackIndex holds,
                // leaves item null and shows the could-not-get-item toast.
                if (playlist.isValidIndex( index )) {
                    item = playlist.getItem( index );
                }

                if (item != null) {
                    // A live stream cannot become a system sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText( this,
                                getString( R.string.unable_to_set_live_stream,
                                        getSoundTypeName( soundType ) ),
                                Toast.LENGTH_LONG ).show();
                    }

                    // If the user doesn't have a phone, don't allow setting the ringtone

                    else if ( !hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG ).show();
                    } else {
                        // The actual file work happens in SetRingtoneService, which receives the
                        // item, the playlist folder and the sound type; its outcome is broadcast
                        // back to SetRingtoneReceiver.
                        Intent intent = new Intent( this, SetRingtoneService.class );

                        intent.putExtra( "com.priderex.bupeng.voicechat.SetRingtoneService.AUDIO_ITEM", item );
                        intent.putExtra( "com.priderex.bupeng.voicechat.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_TYPE", soundType );

                        startService( intent );
                    }
                } else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG ).show();
                }
            } else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString( R.string.unable_to_set_no_external_storage, getSoundTypeName(
                            soundType ) ),
                    Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Sets the total play time for the current track
     *
     * @param time The total time to show, already formatted as a string
     */
    private void setTotalTime(String time)
    {
        // The time views are found on first use and cached; onStop does not clear totalTimeView.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }

        if (totalTimeView != null) {
            totalTimeView.setText( time );
        }
    }

    /**
     * Plays a track from the playlist
     *
     * @param trackIndex The playlist index
     */
    private void playTrackAt(int trackIndex)
    {
        // Marks the track as current in the activity playlist before the service gets that
        // playlist, so both agree on the index.
        if (playlist != null) {
            playlist.setCurrentIndex( trackIndex );
        }

        // The item is read through the adapter, which shows the same playlist; no adapter or no
        // item means nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = (adapter != null) ?
                adapter.getItem( trackIndex ) : null;

        if (item != null) {
            if (audioService != null) {
                // Handing over the activity's playlist replaces whatever list the service was
                // playing.
                audioService.setPlaylist( playlist );
                audioService.playerType = 0;
                audioService.setAutoPlay( false );

                Intent intent = new Intent( audioService.getPlayAction(), null, this,
                        audioService.getClass() );

                // The PLAY intent names the index explicitly, so the service starts at this track
                // whatever its own current index is.
                intent.putExtra( "com.priderex.bupeng.voicechat.extra.TRACK_INDEX", trackIndex );

                startService( intent );

                // Dropping the cached title view makes updateControls see it as null and pull the
                // now-playing text from the service again.
                trackTitleView = null;

                // When not yet bound, the same PLAY intent is used to bind; onServiceConnected
                // then calls updateControls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Sets the current play time for the current track
     *
     * @param time The current play time to show, already formatted as a string
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }

        if (currentTimeView != null) {
            currentTimeView.setText( time );
        }
    }

    /**
     * Gets the event key for this activity
     *
     * @return The event key for analytics
     */
    private static String getEventKey()
    {
        // Lowercasing gives "audio", so the key is "audio_event".
        String event = "Audio";

        event = event.toLowerCase();

        return event + EVENT;
    }

    /**
     * Gets the name of the sound type to display in messages
     *
     * @param soundType The sound type, one of the values found in RingtoneManager
     */
    private String getSoundTypeName(int soundType)
    {
        // Only the three RingtoneManager types used in this class are accepted; any other value
        // throws IllegalArgumentException.
        String typeName;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString( R.string.ringtone );

                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString( R.string.notification_sound );

                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString( R.string.alarm_sound );

                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + soundType );
        }

        return typeName;
    }

    /**
     * Sets the title of the current track
     *
     * @param title The title to display
     */
    private void setTrackTitle(String title)
    {
        // statusText keeps the last title, which is compared against the no_track text elsewhere
        // and saved in the instance state.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }

        if (trackTitleView != null) {
            trackTitleView.setText( title );
        }
    }

    /**
     * Updates the playlist
     */
    private void expandPlaylist()
    {
        // Asks the playlist manager to rebuild the playlist from the resource arrays and save it
        // afterwards; the result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent( "com.priderex.bupeng.voicechat.Audio487557.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio487557_PlaylistManager.class );

        // The expander carries the id, modes and owner class; its built playlist goes to the
        // manager through a static slot before the service is started, so it is in place when the
        // request is handled.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );

        expander.id = "Audio487557/playlist_920167_797311_487557";
        expander.expandTrigger = Playlist.ExpandTrigger.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio487557_PlaylistManager.setCurrentPlaylist( expander.build() );

        intent.putExtra( "com.priderex.bupeng.voicechat.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio487557_track_files );

        intent.putExtra( "com.priderex.bupeng.voicechat.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio487557_track_titles );

        intent.putExtra( "com.priderex.bupeng.voicechat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio487557_track_descriptions );

        intent.putExtra( "com.priderex.bupeng.voicechat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio487557_track_types );

        intent.putExtra( "com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        intent.putExtra( "com.priderex.bupeng.voicechat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );

        // Progress stays visible until PLAYLIST_EXPANDED or ERROR_EXPANDING reaches
        // hideRefreshing, or until onStop.
        showRefreshing();
    }

    /**
     * Sets up the adapter for the recycler view
     */
    private void setupAdapter()
    {
        // Does nothing before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later playlists are swapped into it, keeping its listeners
        // and layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter( this,
                            this, this, playlist, R.layout.audio_list_row_audio487557 ) );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist( playlist );
            }
        }

        // The playlist has just arrived, so the cache sync can run if the cache service is already
        // bound.
        startCacheTask();

        SharedPreferences prefs = this.getPreferences( MODE_PRIVATE );

        if (prefs != null) {
            // Restores the first visible row saved by savePlaybackState, defaulting to the top.
            int savedIndex = prefs.getInt( LIST_INDEX, 0 );

            if (layoutManager != null) {
                layoutManager.scrollToPosition( savedIndex );
            }
        }

        if (playlist != null) {
            if (this.audioService != null) {
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so an existing session on this list is not restarted; the request is
                // used up either way.
                if (autoPlayTrack >= 0) {
                    boolean isCurrentList = playlist.isSameAs( audioService.getPlaylist() );

                    if (this.audioService.isStopped() ||
                            (audioService.isPaused() && !isCurrentList))
                    {
                        // With no service yet, the flags survive and onServiceConnected acts on
                        // them instead.
                        playTrackAt( autoPlayTrack );
                    }

                    autoPlayTrack = -1;
                    autoPlayFirst = false;  // Override
                } else if (autoPlayFirst) {
                    boolean isCurrentList = playlist.isSameAs( audioService.getPlaylist() );

                    if (this.audioService.isStopped() ||
                            (audioService.isPaused() && !isCurrentList))
                    {
                        playTrackAt( 0 );
                    }

                    autoPlayFirst = false;
                }
            }
        }
    }

    /**
     * Gets the handle to the shared preferences
     *
     * @return The preferences, null if unable to get them
     */
    private SharedPreferences getPrefs()
    {
        // Named file shared by every instance of this activity; it holds the shuffle and repeat
        // modes.
        return getSharedPreferences( SHARED_PREFS_NAME, MODE_PRIVATE );
    }

    /**
     * Gets the current repeat mode
     *
     * @return The saved repeat mode, OFF if none was saved
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        // Check if the user has already selected a mode

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // An unsaved mode reads as OFF, and a stored name that is not a RepeatMode constant
            // makes valueOf throw IllegalArgumentException.
            String entryValue = prefs.getString( REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name() );

            mode = Playlist.RepeatMode.valueOf( entryValue );
        }

        // While preferences are available the mode is already set, so these fallbacks run only
        // when getPrefs returns null.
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
     * Gets the current shuffle mode
     *
     * @return The saved shuffle mode, SEQUENTIAL if none was saved
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        // Check if the user has already selected a mode

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Same scheme as getRepeatMode: unsaved reads as SEQUENTIAL, and an unknown stored
            // name throws.
            String entryValue = prefs.getString( PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name() );

            mode = Playlist.ShuffleMode.valueOf( entryValue );
        }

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
     * Saves the playback state
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences( MODE_PRIVATE );

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt( LIST_INDEX, index );

                    if (playlist != null) {
                        // Playback state and current index are saved only when a playlist exists;
                        // the list index is saved regardless.
                        editor.putString( PLAYER_STATE, playlist.playbackState.name() );
                        editor.putInt( CURRENT_TRACK, playlist.getCurrentIndex() );
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks whether the current playlist is the one loaded in the service
     *
     * @return True if the current playlist is in the service, false if not
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // True whenever the service holds a playlist that isSameAs this one, whether it is
        // playing, paused or stopped.
        return ( (audioService != null) && (playlist != null) &&
                playlist.isSameAs( audioService.getPlaylist() ) );
    }

    /**
     * Checks whether the app has permission to write settings. If the device is running a version
     * of Android prior to Marshmallow (API 23), this call always returns true. Otherwise, it
     * returns true if the user has granted the WRITE_SETTINGS permission.
     *
     * @return True if the app is allowed to write settings, false if not allowed
     */
    private boolean canWriteSettings()
    {
        // Before API 23 the permission is granted at install, so the check applies only from
        // Marshmallow on.
        boolean success = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            success = Settings.System.canWrite( this );
        }

        return success;
    }

    /**
     * Checks whether the device should show the ringtone menu option.
     *
     * @return False only if the device reports that it has no phone, true otherwise
     */
    private boolean hasPhoneService()
    {
        // Only a TelephonyManager that reports PHONE_TYPE_NONE means no phone; a missing manager
        // is treated as having one.
        boolean hasPhone = false;

        TelephonyManager manager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );

        if (manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            hasPhone = true;
        }

        return hasPhone;
    }

    /**
     * Shows the refresh progress, or remembers to show it once the menu item exists
     */
    private void showRefreshing()
    {
        // Without the menu item yet, the request is stored in progressPending and
        // onCreateOptionsMenu replays it.
        boolean pending = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
            pending = false;
        }

        progressPending = pending;
    }

    /**
     * Hides the refresh progress
     */
    private void hideRefreshing()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
        }

        progressPending = false;
    }

    /**
     * Updates the play and pause buttons, current+total play time, and track title.
     */
    private void updateControls()
    {
        // The seek bar is found again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById( R.id.seekbar );

        if (seekBar != null) {
            // Live values are shown only while the service holds this activity's playlist;
            // otherwise the else branch resets the controls.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled( true );

                if (audioService.hasCurrentTrack()) {
                    int maxDuration = audioService.getDuration();

                    // The bar's range is the track duration, so progress values are the same
                    // position units getPosition reports.
                    seekBar.setMax( maxDuration );

                    // The title is refreshed from the service only when it is unset, shows
                    // no_track, or its view was dropped, as playTrackAt and onStop do.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals( getString( R.string.no_track ) ))
                    {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    int position = audioService.getPosition();
                    String currentTime = "0:00";

                    if (position != -1) {
                        seekBar.setProgress( position );

                        currentTime = TimeFormatter.format( position );
                    } else {
                        seekBar.setProgress( 0 );
                    }

                    setCurrentTime( currentTime );

                    // Duration is read again for the total time; -1 shows "0:00" here as well.
                    maxDuration = audioService.getDuration();
                    currentTime = "0:00";

                    if (maxDuration != -1) {
                        currentTime = TimeFormatter.format( maxDuration );
                    }

                    setTotalTime( currentTime );

                    // Starts the once-a-second progress chain only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                } else {
                    // If the service temporarily lost connection to the player

                    seekBar.setProgress( 0 );
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                // Only drags by the user seek; progress set by the code itself
                                // also triggers this callback and is ignored.
                                if (fromUser && (audioService != null)) {
                                    // The list is checked again at drag time, since the service
                                    // may have switched playlists after this listener was set; the
                                    // label follows the drag either way.
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo( progress );
                                    }

                                    setCurrentTime( TimeFormatter.format( progress ) );
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) { }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) { }
                        } );

                // audioService is non-null here because isPlayingCurrentPlaylist checked it above.
                updatePlayPauseButtons( audioService.isPlaying() );
            } else {
                // If nothing is playing, a scrubber makes no sense

                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );

                updatePlayPauseButtons( false );

                String currentTime = "0:00";

                setCurrentTime( currentTime );
                setTotalTime( currentTime );
                setTrackTitle( getString( R.string.no_track ) );

                stopBlink();

                // Redraws every row so no item still shows as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the current playlist
     */
    private void savePlaylist()
    {
        // The playlist is handed over through the manager's static slot before the service starts;
        // completion arrives as PLAYLIST_SAVED or ERROR.
        Intent intent = new Intent( "com.priderex.bupeng.voicechat.Audio487557.PlaylistManager.action.SAVE", null, this,
                Audio487557_PlaylistManager.class );

        intent.putExtra( "com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );

        Audio487557_PlaylistManager.setCurrentPlaylist( playlist );

        startService( intent );
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track
     *
     * @param newPlaylist The newly loaded playlist
     */
    private void handPlaylistToService(Playlist newPlaylist)
    {
        // Gives a newly loaded playlist to the service while keeping the track the service is on,
        // where that track can be found in the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // If the service's list no longer matches the activity's old one and is not the
                // same as the new one, the service is playing something else and is left
                // untouched.
                if (!servicePlaylist.matches( playlist )) {
                    if (!servicePlaylist.isSameAs( newPlaylist )) {
                        return;
                    }

                    // When the service's current index no longer points at its current item, that
                    // item is looked up in the new list, first as an item and then by URL; for
                    // example, a track moved from index 3 to 5 ends up current at 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ),
                            audioService.getCurrentItem() ))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf( currentItem );

                            if (index == -1) {
                                index = newPlaylist.indexOfUrl( currentItem.url );
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one that does not fit the new list, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex( index )) {
                        newPlaylist.setCurrentIndex( index );
                    }
                }

                // The new list takes over the service's playback state, so the rows show the right
                // playing or paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Runs whenever the service exists, including when it had no playlist at all.
            audioService.setPlaylist( newPlaylist );
            audioService.playerType = 0;
        }
    }

    /**
     * Runs the cache sync task once the cache and the playlist are both there
     */
    private void startCacheTask()
    {
        // Runs only when both the cache service and the playlist exist; any earlier sync is
        // cancelled first, so only the newest one can update the rows.
        if (audioCacheService != null && playlist != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }

            cacheTask = new PlaylistCacheTask();
            cacheTask.owner = this;
            cacheTask.execute();
        }
    }

    /**
     * Starts the blink animation
     */
    private void startBlink()
    {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;

            // The running flag keeps repeated calls, such as several Paused broadcasts, from
            // posting the task more than once.
            if (!timer.running) {
                timer.handler.postDelayed( timer.task, timer.interval );
                timer.running = true;
            }
        }
    }

    /**
     * Stops the blink animation
     */
    private void stopBlink()
    {
        // Does nothing until the time view has been found, so that view is never left hidden
        // mid-blink when the timer is stopped.
        if (blinkTimer != null && currentTimeView != null) {
            BlinkTimer timer = blinkTimer;

            timer.handler.removeCallbacks( timer.task );
            timer.running = false;

            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Called when the user taps a track.
     *
     * @param position The track to play
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt( position );

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when a list item is long-tapped
     *
     * @param menu The menu object
     * @param position The list position
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each added item stores the list position as its item id and the action as its group id,
        // which onContextItemSelected decodes.
        if (playlist != null) {
            if (playlist.isValidIndex( position )) {
                AudioItem item = playlist.getItem( position );

                if (item != null) {
                    menu.setHeaderTitle( item.title );

                    // Track info is offered only for an item that exists; an unreadable item still
                    // gets the sound and share entries under a generic header.
                    menu.add( ACTION_TRACK_INFO, position, 0,
                            R.string.audio_context_menu_track_info );
                } else {
                    menu.setHeaderTitle( R.string.audio_context_menu_title );
                }

                if (ringtoneMenuEnabled) {
                    // Don't allow setting ringtone if the device has no phone service

                    if (hasPhoneService()) {
                        menu.add( ACTION_RINGTONE, position, 0,
                                R.string.audio_context_menu_ringtone );
                    }
                }

                if (notificationMenuEnabled) {
                    menu.add( ACTION_NOTIFICATION, position, 0,
                            R.string.audio_context_menu_notification_sound );
                }

                if (alarmMenuEnabled) {
                    menu.add( ACTION_ALARM, position, 0,
                            R.string.audio_context_menu_alarm_sound );
                }

                if (shareMenuEnabled) {
                    menu.add( ACTION_SHARE, position, 0,
                            R.string.audio_context_menu_share );
                }
            }
        }
    }

    /**
     * Gets the activity title to be used in analytics reports
     *
     * @return The analytics title for this activity
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio487557_activity_title );
    }

    /**
     * Gets a description of the activity type to be used in analytics reports, not a specific activity
     * name
     *
     * @return The analytics activity type for this activity
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Determines whether this activity can set the color of the system window, including the
     * status bar, to the color of the toolbar
     *
     * @return True to allow, false to prohibit
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The names come from a string-array resource.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    /**
     * Determines whether this activity is a detail activity.
     *
     * @return True if this activity is a detail activity, false if it is not
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the shared static checker with the "material" argument.
        return parentChecker.isReachable( this, "material" );
    }

    /**
     * Determines whether this activity uses the toolbar.
     *
     * @return True if the toolbar is enabled
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent intent)
    {
        switch (request) {
            // 50 is the request code requestWriteSettingsPermission uses for the system settings
            // screen.
            case 50:
                if (canWriteSettings()) {
                    // If the user granted WRITE_SETTINGS, the stored request resumes and goes on
                    // to the storage permission check; otherwise it is dropped.
                    if ((pendingSoundType != -1) && (pendingTrackIndex != -1)) {
                        setSoundWithPermission(
                                pendingSoundType, pendingTrackIndex );
                    }
                } else {
                    pendingSoundType = - 1;
                    pendingTrackIndex = - 1;
                }

                break;

            default:
                break;
        }

        super.onActivityResult( request, result, intent );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands the activity's playlist to the service and resumes at its current index, or
        // at 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist( playlist );
                audioService.playerType = 0;

                Intent intent = new Intent( audioService.getPlayAction(), null, this,
                        audioService.getClass() );

                int trackIndex = 0;

                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                intent.putExtra( "com.priderex.bupeng.voicechat.extra.TRACK_INDEX", trackIndex );
                intent.putExtra( "com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 0 );

                startService( intent );

                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop go to the service whatever playlist it holds.
            if (audioService != null) {
                Intent intent = new Intent( audioService.getPauseAction(), null, this,
                        audioService.getClass() );

                startService( intent );
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent( audioService.getStopAction(), null, this,
                        audioService.getClass() );

                startService( intent );
            }
        } else if (id == R.id.prev) {
            // If the request involves the current playlist, send it to the service

            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent( audioService.getPreviousAction(), null, this,
                        audioService.getClass() );

                startService( intent );
            }

            // Otherwise, just change the track in the activity playlist

            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // If there is no playlist

            else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        } else if (id == R.id.next) {
            // If the request involves the current playlist, send it to the service

            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent( audioService.getNextAction(), null, this,
                        audioService.getClass() );

                startService( intent );
            }

            // Otherwise, just change the track in the activity playlist

            else if (playlist != null) {
                playlist.advance( Playlist.AdvanceMode.MANUAL );

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // If there is no playlist

            else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The button toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
                        getString( R.string.audio_shuffle_is_on ) );
            } else {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
                        getString( R.string.audio_shuffle_is_off ) );
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                            getString( R.string.repeating_current_song ) );

                    break;

                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                            getString( R.string.repeating_all_songs ) );

                    break;

                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF,
                            getString( R.string.repeat_is_off ) );

                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the list position set in onCreateItemContextMenu; -1 marks items not
        // built there, which go to the superclass.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected( item );
        }

        int groupId = item.getGroupId();

        if (groupId == ACTION_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem( position );

                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The lookup itself starts in onPrepareDialog for DIALOG_PROGRESS, which reads
                    // pendingItem.
                    pendingItem = audioItem;

                    showDialog( DIALOG_PROGRESS );
                }
            }

            return true;
        }

        boolean handled = false;

        switch (groupId) {
            case ACTION_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // WRITE_SETTINGS is settled first; onActivityResult then comes back to
                    // setSoundWithPermission for the storage permission.
                    if (canWriteSettings()) {
                        setSoundWithPermission( RINGTONE_PERMISSION_REQUEST,
                                position );
                    } else {
                        requestWriteSettingsPermission(
                                RINGTONE_PERMISSION_REQUEST, position );
                    }
                }

                break;

            case ACTION_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(
                                NOTIFICATION_PERMISSION_REQUEST, position );
                    } else {
                        requestWriteSettingsPermission(
                                NOTIFICATION_PERMISSION_REQUEST, position );
                    }
                }

                break;

            case ACTION_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission( ALARM_PERMISSION_REQUEST,
                                position );
                    } else {
                        requestWriteSettingsPermission( ALARM_PERMISSION_REQUEST,
                                position );
                    }
                }

                break;

            case ACTION_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem( position );

                        if (audioItem != null) {
                            String desc = describeItem( audioItem );

                            // The listening_to text is empty only when the format resource itself
                            // yields nothing, and then the app label fills in.
                            if (desc.length() == 0) {
                                desc = getString(
                                        R.string.listening_to,
                                        LabelResolver.getLabel( this,
                                                labelResId ) );
                            }

                            intent = new Intent( Intent.ACTION_SEND );

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG ).show();
                        }
                    }

                    // If there is no playlist

                    else {
                        Toast.makeText( this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG ).show();
                    }

                    if (intent != null) {
                        startActivity( intent );
                    }
                }

                break;

            case ACTION_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem( position );

                    // Only downloadable items that are not live streams qualify; other items leave
                    // handled false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code; PendingIntents whose
                        // intents differ only in extras are otherwise treated as the same one and
                        // would share extras.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // This PLAY intent carries the index, playlist id, manager prefix and
                        // title, so the service can be started after the download completes
                        // without this activity.
                        Intent playIntent = new Intent( "com.priderex.bupeng.voicechat.audio.action.PLAY",
                                null, this, AudioService.class );

                        playIntent.putExtra( "com.priderex.bupeng.voicechat.extra.TRACK_INDEX", position );
                        playIntent.putExtra( "com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 0 );

                        if (currentPlaylist != null) {
                            playIntent.putExtra( "com.priderex.bupeng.voicechat.extra.PLAYLIST_ID",
                                    currentPlaylist.id );
                        }

                        playIntent.putExtra( "com.priderex.bupeng.voicechat.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio487557_PlaylistManager.getPrefix() );

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra( "com.priderex.bupeng.voicechat.extra.TITLE", title );
                        }

                        Intent loadIntent = Audio487557_PlaylistManager.createLoadIntent( this,
                                PLAYLIST_FILENAME );

                        // A second PendingIntent with its own request code lets the service ask
                        // the playlist manager to load this playlist file.
                        playIntent.putExtra( "com.priderex.bupeng.voicechat.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, RequestCodeGenerator.next(), loadIntent, 0 ) );

                        PendingIntent autoplayIntent = PendingIntent.getService( this, requestCode,
                                playIntent, 0 );

                        if (autoplayIntent == null) {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG ).show();

                            break;
                        }

                        // A bound cache service is called directly; otherwise the same download is
                        // requested by starting the cache service with an intent.
                        if (audioCacheService != null) {
                            audioCacheService.download( audioItem.url, false, true, autoplayIntent );
                        } else {
                            Intent intent = new Intent(
                                    "com.priderex.bupeng.voicechat.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class );

                            intent.putExtra( "com.priderex.bupeng.voicechat.extra.FROM_URI", audioItem.url );
                            intent.putExtra( "com.priderex.bupeng.voicechat.extra.AUTOPLAY", true );
                            intent.putExtra( "com.priderex.bupeng.voicechat.extra.AUTOPLAY_INTENT",
                                    autoplayIntent );

                            startService( intent );
                        }

                        handled = true;
                    }
                }

                break;

            case ACTION_PRECACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem( position );

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download( audioItem.url );
                        } else {
                            Intent intent = new Intent(
                                    "com.priderex.bupeng.voicechat.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class );

                            intent.putExtra( "com.priderex.bupeng.voicechat.extra.FROM_URI",
                                    audioItem.url );

                            intent.putExtra( "com.priderex.bupeng.voicechat.extra.AUTOPLAY", false );

                            startService( intent );
                        }
                    }
                }

                break;

            case ACTION_CANCEL_PRECACHE:
                // Cancelling needs a bound cache service; without one the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem( position );

                    if (audioItem != null) {
                        audioCacheService.cancelDownload( audioItem.url );
                    }
                }

                break;

            case ACTION_PLAY:
            case ACTION_RESUME:
                playTrackAt( position );

                handled = true;
                break;

            case ACTION_PAUSE:
                // Pause and stop act only when the chosen row is the current track of this
                // playlist in the service.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs( audioService.getPlaylist() ) &&
                        playlist.isCurrentIndex( position ))
                {
                    audioService.playerType = 0;
                    audioService.setAutoPlay( false );

                    Intent intent = new Intent( audioService.getPauseAction(), null, this,
                            audioService.getClass() );

                    startService( intent );
                }

                break;

            case ACTION_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs( audioService.getPlaylist() ) &&
                        playlist.isCurrentIndex( position ))
                {
                    audioService.playerType = 0;
                    audioService.setAutoPlay( false );

                    Intent intent = new Intent( audioService.getStopAction(), null, this,
                            audioService.getClass() );

                    startService( intent );
                }

                break;

            case ACTION_RESTART:
                if (audioService != null && playlist != null) {
                    boolean reset = false;

                    // For the current track, playback seeks to 0 and the cached progress is reset;
                    // for any other track only the cached progress is reset, which needs the cache
                    // service.
                    if (playlist.isSameAs( audioService.getPlaylist() ) &&
                            playlist.isCurrentIndex( position ))
                    {
                        audioService.playerType = 0;
                        audioService.setAutoPlay( false );
                        audioService.seekTo( 0 );

                        if (audioCacheService != null) {
                            audioCacheService.setProgress( playlist.getUrl( position ),
                                    0 );
                        }

                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress( playlist.getUrl( position ),
                                0 );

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

            case ACTION_DELETE_CACHED_COPY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem( position );

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached( audioItem.url );
                        } else {
                            Intent intent = new Intent(
                                    "com.priderex.bupeng.voicechat.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class );

                            intent.putExtra( "com.priderex.bupeng.voicechat.extra.FROM_URI",
                                    audioItem.url );

                            startService( intent );
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected( item );
        }

        // Only download-and-play and play/resume count as handled here; every known group still
        // returns true.
        if (handled) {
            getEventKey();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        // Created here because onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audio487557_activity_title );

        // The music controls are inflated from a ViewStub before any of their buttons are looked
        // up below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own id, which onToolbarSwatchReady relies
            // on to find it again.
            stub.setInflatedId(View.NO_ID);

            View createdLayout = stub.inflate();

            // Hide the stub if the controls could not be inflated

            if (createdLayout == null) {
                stub.setVisibility( View.GONE );
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById( R.id.play );
        }

        if (playButton != null) {
            playButton.setOnClickListener( this );
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener( this );
        }

        ImageButton button = (ImageButton) findViewById( R.id.prev );

        if (button != null) {
            button.setOnClickListener( this );
        }

        button = (ImageButton) findViewById( R.id.next );

        if (button != null) {
            button.setOnClickListener( this );
        }

        button = (ImageButton) findViewById( R.id.indicator_shuffle );

        if (button != null) {
            button.setOnClickListener( this );
        }

        button = (ImageButton) findViewById( R.id.indicator_repeat );

        if (button != null) {
            button.setOnClickListener( this );
        }

        recyclerView = (RecyclerView) findViewById( R.id.recycler );

        // The RecyclerView must exist in the layout; it is used without a null check from here on.
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );

        recyclerView.setLayoutManager( layoutManager );

        if (labelResId == -1) {
            labelResId = LabelResolver.getLabelResId( this );
        }

        boolean retrievingInfo = false;

        // Restores the track info dialog state, any lookup in progress and the refresh flags saved
        // by onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean( "ShowingTrackInfo" );

            lastFailedUrl =
                    savedInstanceState.getString( "LastBad7Html" );

            pendingItem =
                    savedInstanceState.getParcelable( "GettingTrackInfo" );

            // A saved pending item means a lookup was running; it also makes the playlist load
            // below use a max age of 0.
            retrievingInfo = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );

            if (statusText != null) {
                setTrackTitle( statusText );
            }

            progressPending =
                    savedInstanceState.getBoolean( "StartProgressWhenActionReady" );

            refreshNeeded =
                    savedInstanceState.getBoolean( "NeedRefreshAction" );

            playlistExpandable =
                    savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        // These parameters passed to this activity override instance state, if any

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent, so a fresh launch plays nothing automatically.
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );

            intent.getBooleanExtra( "fromNotification", false );
        }

        autoPlayFirst = false;

        // While the manager is busy loading or expanding, its broadcast will deliver the playlist,
        // so no second request is made.
        if (! Audio487557_PlaylistManager.isLoadingOrExpanding( this )) {
            playlistExpandable =
                    Playlist.isExpandable( this, R.array.Audio487557_track_types,
                            R.array.Audio487557_track_files );

            if (playlistExpandable) {
                refreshNeeded = true;

                // Loads with a 24-hour (86400000 ms) max age normally, and 0 when a track info
                // dialog or lookup is being restored.
                loadPlaylist( ( !showingTrackInfo && !retrievingInfo) ?
                        86400000L : 0L );
            } else {
                // A playlist that cannot be expanded is built here at once from the resource
                // arrays, using the saved modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );

                expander.id = "Audio487557/playlist_920167_797311_487557";

                Playlist.PlaylistExpander tracks = expander.addTracks( this, R.array.Audio487557_track_files,
                        R.array.Audio487557_track_titles,
                        R.array.Audio487557_track_descriptions,
                        R.array.Audio487557_track_types );

                // Get defaults from preferences

                tracks.expandTrigger = Playlist.ExpandTrigger.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.ownerClassName = getClass().getName();

                playlist = tracks.build();

                setupAdapter();
            }
        } else {
            // After recreation the restored flags stand; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio487557_track_types, R.array.Audio487557_track_files );

                refreshNeeded = playlistExpandable;
            }

            // An expansion already running shows the refresh progress, replayed once the menu
            // exists.
            if (Audio487557_PlaylistManager.isExpanding( this )) {
                showRefreshing();
            }
        }

        // Routes system volume keys to the right volume

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from( this ).inflate(
                        R.layout.audio_track_info, null );

                dialog = new android.support.v7.app.AlertDialog.Builder( this )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                // Closing the dialog by OK or by cancel clears the flag, so it is
                                // not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        } )
                        .create();

                break;

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog( this );

                progressDialog.setMessage( getString( R.string.getting_track_info ) ) ;
                progressDialog.setIndeterminate( true );

                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                // Cancelling the progress dialog stops the lookup and forgets the
                                // item, so no result dialog follows.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel( true );
                                    trackInfoTask = null;

                                    pendingItem = null;

                                    removeDialog( DIALOG_PROGRESS );
                                }
                            }
                        } );

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // The share action is always shown in the toolbar with its own icon.
        if( shareOptionEnabled ) {
            MenuItem menuItem = menu.findItem( R.id.share );

            if ( menuItem != null ) {
                menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if ( menuItem != null ) {
                    menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    menuItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        // The refresh item is kept only for expandable playlists, and progress requested before
        // the menu existed is shown now.
        if ( refreshNeeded ) {
            refreshItem = menu.findItem( R.id.refresh );

            if ( progressPending ) {
                showRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.showContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    @Override
    protected void onDestroy()
    {
        // A lookup still running is cancelled so it cannot post results to a destroyed activity.
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean wasHandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls only when there is a current track and playback is not stopped.
                if (playlist != null && playlist.getCurrentIndex() != -1 &&
                        playlist.playbackState != AudioService.State.Stopped) {
                    layoutManager.scrollToPosition( playlist.getCurrentIndex() );
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                }

                wasHandled = true;

                break;

            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list.
                savePlaybackState();

                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                wasHandled = true;

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );

                    wasHandled = true;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );

                    wasHandled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );

                    wasHandled = true;
                }

                break;

            case R.id.share:
                String desc = "";

                // When the service has a current track, the share text uses the service's
                // now-playing text, even if the service is playing another list.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals( getString( R.string.no_track ) )) {
                            desc = getString( R.string.listening_to, trackTitle );
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }

                        desc += audioItem.url;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        desc = describeItem( playlist.getCurrentItem() );
                    }
                }

                if (desc.length() == 0) {
                    desc = getString( R.string.listening_to,
                            LabelResolver.getLabel( this, labelResId ) );
                }

                Intent intent = new Intent( Intent.ACTION_SEND );

                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, desc );
                startActivity( intent );

                wasHandled = true;
                break;

            // The shuffle cases leave wasHandled false, so after the mode changes the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );

                break;

            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );

                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent( audioService.getStopAction(), null,
                            this, audioService.getClass() );

                    startService( stopIntent );
                }

                wasHandled = true;
                break;

            default:
                break;
        }

        if (!wasHandled) {
            if (super.onOptionsItemSelected( item )) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving here means the scroll position and playback state are stored each time the
        // activity leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog( id, dialog );

        if (id == DIALOG_TRACK_INFO) {
            // Fills the reused dialog view on every showing, so a recreated dialog shows the
            // restored text.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText =
                        (TextView) trackInfoView.findViewById( R.id.title_text );

                if (titleText != null) {
                    String titleTextString;

                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextString = trackInfoTitle;
                    } else {
                        titleTextString =
                                getString( R.string.track_has_no_title );
                    }

                    titleText.setText( titleTextString );
                }

                View artistHeading =
                        trackInfoView.findViewById( R.id.artist_heading );

                View artistLine =
                        trackInfoView.findViewById( R.id.artist_line );

                TextView artistText =
                        (TextView) trackInfoView.findViewById( R.id.artist_text );

                // Each section's heading, divider and text are shown only when its text is
                // non-empty; artist, album and year are always empty after showTrackInfo.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility( View.VISIBLE );
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility( View.VISIBLE );
                    }

                    if (artistText != null) {
                        artistText.setText( trackInfoArtist );
                        artistText.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility( View.GONE );
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility( View.GONE );
                    }

                    if (artistText != null) {
                        artistText.setVisibility( View.GONE );
                    }
                }

                View albumHeading =
                        trackInfoView.findViewById( R.id.album_heading );

                View albumLine =
                        trackInfoView.findViewById( R.id.album_line );

                TextView albumText =
                        (TextView) trackInfoView.findViewById( R.id.album_text );

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility( View.VISIBLE );
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility( View.VISIBLE );
                    }

                    if (albumText != null) {
                        albumText.setText( trackInfoAlbum );
                        albumText.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility( View.GONE );
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility( View.GONE );
                    }

                    if (albumText != null) {
                        albumText.setVisibility( View.GONE );
                    }
                }

                View yearHeading =
                        trackInfoView.findViewById( R.id.year_heading );

                View yearLine =
                        trackInfoView.findViewById( R.id.year_line );

                TextView yearText =
                        (TextView) trackInfoView.findViewById( R.id.year_text );

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility( View.VISIBLE );
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility( View.VISIBLE );
                    }

                    if (yearText != null) {
                        yearText.setText( trackInfoYear );
                        yearText.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility( View.GONE );
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility( View.GONE );
                    }

                    if (yearText != null) {
                        yearText.setVisibility( View.GONE );
                    }
                }

                View shoutcastHeading =
                        trackInfoView.findViewById( R.id.shoutcast_heading );

                View shoutcastLine =
                        trackInfoView.findViewById( R.id.shoutcast_line );

                TextView shoutcastText =
                        (TextView) trackInfoView.findViewById( R.id.shoutcast_text );

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility( View.VISIBLE );
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText( trackInfoShoutcast );
                        shoutcastText.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility( View.GONE );
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility( View.GONE );
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility( View.GONE );
                    }
                }

                View descriptionHeading =
                        trackInfoView.findViewById( R.id.description_heading );

                View descriptionLine =
                        trackInfoView.findViewById( R.id.description_line );

                TextView descriptionText =
                        (TextView) trackInfoView.findViewById( R.id.description_text );

                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility( View.VISIBLE );
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility( View.VISIBLE );
                    }

                    if (descriptionText != null) {
                        descriptionText.setText( trackInfoDescription );
                        descriptionText.setVisibility( View.VISIBLE );

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview );

                        if (scrollView != null) {
                            // The scroll is posted because the dialog has not been laid out yet,
                            // and scrolling before layout would have no effect.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo( 0, trackInfoScrollY );
                                        }
                                    } );
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility( View.GONE );
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility( View.GONE );
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility( View.GONE );
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS && (playlist != null || pendingItem == null)) {
            // A lookup restored before the playlist is loaded waits for it (PlaylistManagerReceiver).
            if (pendingItem != null) {
                final AudioItem item = pendingItem;

                if (item.type.isLiveStream()) {
                    // Live streams are queried for stream metadata unless the URL equals
                    // lastFailedUrl, in which case the info is shown at once without stream
                    // details.
                    if (hasNewUrl( item.url )) {
                        pendingItem = item;

                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask( new Audio487557MetadataCallback( this, item ) );

                        trackInfoTask = metadataFetchTask;

                        metadataFetchTask.execute( new String[] { item.url } );
                    } else {
                        showTrackInfo( item, StreamInfo.empty() );
                    }
                } else {
                    pendingItem = item;

                    TrackInfoListener listener = new Audio487557TagsListener( this, item );

                    // Asset tracks are read through an asset file descriptor; other tracks by
                    // their URL.
                    if( item.isAsset() ) {
                        AssetLoadTask trackTask = new AssetLoadTask( listener );

                        trackInfoTask = trackTask;

                        try {
                            String url = item.url;
                            String folder = playlist.folder;

                            // A non-empty playlist folder is prefixed, e.g. folder "tracks" and
                            // URL "a.mp3" give "tracks/a.mp3".
                            if( ( folder != null ) && ( !"".equals( folder ) ) )
                                url = folder + "/" + url;

                            // openFd fails for missing assets and for assets stored compressed in
                            // the APK, which lands in the catch below.
                            trackTask.execute( new AssetFileDescriptor[] { getAssets().openFd( url ) } );
                        } catch (IOException e) {
                            e.printStackTrace();

                            // On failure the lookup is dropped and a fallback task is posted to
                            // the handler.
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post( new Audio487557FallbackTask( this, item ) );
                            }
                        }
                    } else {
                        FileTask fileTask = new FileTask( listener );

                        trackInfoTask = fileTask;

                        fileTask.execute( new String[] { item.url } );
                    }
                }
            } else {
                // A progress dialog restored with no pending item is dismissed, with a toast. It is
                // posted because it cannot be removed during prepare.
                if (handler != null) {
                    handler.post( new Audio487557ErrorTask( this ) );
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem( R.id.shuffle_mode );

        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;

                // Checks the submenu entry that matches the saved shuffle mode.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem subMenuItem = subMenu.findItem( id );

                if (subMenuItem != null) {
                    subMenuItem.setChecked( true );
                }
            }
        }

        MenuItem repeatMenu = menu.findItem( R.id.repeat_mode );

        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF keeps this default id; the other two modes replace it.
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;

                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;

                        break;
                }

                MenuItem subMenuItem = subMenu.findItem( id );

                if (subMenuItem != null) {
                    subMenuItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int request, String permissions[], int[] grantResults)
    {
        switch (request) {
            case RINGTONE_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(
                            pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }

                break;

            case NOTIFICATION_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(
                            pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }

                break;

            case ALARM_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(
                            pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }

                break;

            default:
                super.onRequestPermissionsResult(
                        request, permissions, grantResults);

                break;
        }

        // The pending request is cleared after every result, including ones passed to the
        // superclass.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an expanded playlist is expanded
        // again, and a saved one is reloaded with the 24-hour max age.
        if ( playlistExpandable ) {
            AdManager.reset();

            PlaylistStatus status = Audio487557_PlaylistManager.getStatus( this );

            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist( 86400000L );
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
        // Marks that the activity is going through a configuration change; onPause clears it
        // again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved only while a lookup is pending; onCreate restarts it from this value.
        if (pendingItem != null) {
            outState.putParcelable( "GettingTrackInfo", pendingItem );
        }

        outState.putString( "LastBad7Html", lastFailedUrl );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The scroll offset is read from the open dialog only while it shows; otherwise nothing is
        // stored and onCreate restores 0.
        if ( showingTrackInfo ) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById( R.id.scrollview );

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();

                    outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
                }
            }
        }

        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        outState.putBoolean( "StartProgressWhenActionReady", progressPending );

        outState.putBoolean( "NeedRefreshAction", refreshNeeded );

        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        outState.putString( "StatusText", statusText );
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start, so a change made in the preferences applies on return.
        streamMode = PodcastPreferences.getPlayerType( this );

        // Start or bind to the player service

        if ((! serviceBound) && (! bindRequested)) {
            bindRequested = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // then reconciles playlists.
            Intent intent = new Intent( "com.priderex.bupeng.voicechat.audio.action.START", null, this,
                    AudioService.class );

            intent.putExtra( "com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 0 );

            bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
        }

        // Bind to the cache service while started

        if (! cacheBound) {
            // The bind result becomes cacheBound at once, so onStop unbinds even if the connection
            // never arrives.
            cacheBound = bindService( new Intent( "com.priderex.bupeng.voicechat.AudioCache.action.START", null, this,
                    AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        }

        // Receivers go through LocalBroadcastManager, so they see only broadcasts from inside this
        // process; each is registered once per start.
        if ( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.priderex.bupeng.voicechat.broadcast.STATE_CHANGED" );

            filter.addAction( "com.priderex.bupeng.voicechat.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.priderex.bupeng.voicechat.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.priderex.bupeng.voicechat.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.priderex.bupeng.voicechat.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();

            if ( audioServiceReceiver != null ) {
                broadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        if ( setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_SET" );

            filter.addAction( "com.priderex.bupeng.voicechat.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            setRingtoneReceiver = new SetRingtoneReceiver();

            if ( setRingtoneReceiver != null ) {
                broadcastManager.registerReceiver( setRingtoneReceiver, filter );
            }
        }

        if ( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.priderex.bupeng.voicechat.Audio487557.PlaylistManager.broadcast.PLAYLIST_LOADED" );

            filter.addAction( "com.priderex.bupeng.voicechat.Audio487557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.priderex.bupeng.voicechat.Audio487557.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.priderex.bupeng.voicechat.Audio487557.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.priderex.bupeng.voicechat.Audio487557.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if ( playlistManagerReceiver != null ) {
                broadcastManager.registerReceiver( playlistManagerReceiver, filter );
            }
        }

        // Manually update all controls in case there was a broadcast

        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist if it has not been saved yet

        if ( playlistExpandable ) {
            // Not saved while the manager is already saving or expanding, since that work ends in
            // its own save.
            if ( ! Audio487557_PlaylistManager.isSavingOrExpanding( this ) ) {
                savePlaylist();
            }
        }

        // The sync task reads the service fields below, so it is cancelled before they are
        // released.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the player service, but do not stop the service if executing

        if (serviceBound || bindRequested) {
            // Unbinding leaves a service that was started through startService running, so
            // playback continues in the background.
            unbindService( playerConnection );
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService( cacheConnection );
            cacheBound = false;
        }

        if ( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null ) {
            broadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null ) {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Dropped so they are found again in onStart; updateControls and setTrackTitle handle the
        // null.
        trackTitleView = null;
        seekBar = null;

        // Clears progressPending as well, so the spinner is not replayed on the next menu build.
        hideRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor)
    {
        // -1 means no primary color; the dark color is passed on as is, and -1 there makes
        // applyToolbarColors use the theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout audioLayout = (LinearLayout) findViewById( R.id.music_controls );

            if (audioLayout != null) {
                audioLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The base class calls this overload to set the layout.
        this.setContentView( R.layout.audio_main );
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; it changes
     * no state in the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ( !"com.priderex.bupeng.voicechat.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                "com.priderex.bupeng.voicechat.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * Turns playlist manager results into the activity's playlist, adapter, icons and service
     * playlist, and resumes a track info lookup that was waiting for the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.priderex.bupeng.voicechat.Audio487557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )) {
                // Hand the new playlist to the service if the service has no playlist or
                // is using the same one

                boolean resetService = false;

                // This is decided before the playlist field is replaced, because isSameAs must
                // compare against the old list.
                if (audioService != null) {
                    // Decided before the playlist field is replaced: the service is reset when it
                    // has no playlist or is using this activity's old one.
                    resetService =
                            (audioService.getPlaylist() == null) ||
                                    audioService.getPlaylist().isSameAs( playlist );
                }

                // The modes come from preferences, so the user's settings override whatever the
                // loaded file stored.
                Playlist.RepeatMode currentRepeatMode = Audio487557.this.getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = Audio487557.this.getShuffleMode();

                Playlist newPlaylist = Audio487557_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // handPlaylistToService keeps the service's current track, and the reset below
                    // then gives the service the new list even when it had none.
                    handPlaylistToService( playlist );

                    setupAdapter();

                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

                    // The loaded playlist is saved at once.
                    savePlaylist();

                    if (resetService) {
                        // resetService can only be true when audioService was non-null above.
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 0;
                    }

                    // Update in case the new list is playing

                    updateControls();

                    if ( audioService != null ) {
                        if ( isPlayingCurrentPlaylist() ) {
                            if ( audioService.getPlaybackState() == AudioService.State.Paused ) {
                                startBlink();
                            }
                        }
                    }
                }
            } else if ("com.priderex.bupeng.voicechat.Audio487557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action )) {
                // Nothing stored could be loaded, so the playlist is built by expanding it
                // instead.
                expandPlaylist();
            } else if ("com.priderex.bupeng.voicechat.Audio487557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action )) {
                // Same handling as a load, without saving: the expand request already asked the
                // manager to save afterwards.
                boolean resetService = false;

                if ( audioService != null ) {
                    resetService = ( ( audioService.getPlaylist() == null ) ||
                            audioService.getPlaylist().isSameAs( playlist ) );
                }

                Playlist.RepeatMode currentRepeatMode = Audio487557.this.getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = Audio487557.this.getShuffleMode();

                Playlist newPlaylist = Audio487557_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    handPlaylistToService( playlist );

                    setupAdapter();

                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

                    if ( resetService ) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 0;
                    }
                }

                // Expansion is finished, so the refresh progress ends.
                hideRefreshing();
            } else if( !"com.priderex.bupeng.voicechat.Audio487557.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
                    && "com.priderex.bupeng.voicechat.Audio487557.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                // Only ERROR reaches this block; PLAYLIST_SAVED and unknown actions fall through
                // to the pending lookup check.
                String statusName = intent.getStringExtra( "com.priderex.bupeng.voicechat.PlaylistManager.extra.STATUS" );

                if( statusName != null ) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusName );

                    switch( status ) {
                        // A failed expansion only stops the progress; a failed load or save goes
                        // on to the lookup check, and any other status returns.
                        case ERROR_EXPANDING:
                            hideRefreshing();

                            return;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            return;
                    }
                }
            }

            // A lookup restored before the playlist was loaded starts now.
            if ((playlist != null) && (pendingItem != null) && (trackInfoTask == null)) {
                showDialog( DIALOG_PROGRESS );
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
     * Mirrors AudioService broadcasts into the controls, but only while the service holds this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Do nothing if the current playlist is not being played

            if (! isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.priderex.bupeng.voicechat.broadcast.STATE_CHANGED".equals( action )) {
                String state = intent.getStringExtra( "com.priderex.bupeng.voicechat.extra.STATE" );

                intent.getIntExtra( "com.priderex.bupeng.voicechat.extra.PLAYER_TYPE", 0 );

                // The state extra must name an AudioService.State constant; an unknown name makes
                // valueOf throw.
                switch (AudioService.State.valueOf( state )) {
                    // Preparing shows the new title and the pause button and resets the time,
                    // before any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is found again
                        // before resetting.
                        if ( seekBar == null ) {
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons( false );

                        stopBlink();

                        // Don't clear "No track"

                        if (statusText != null) {
                            if ( !statusText.equals( getString(
                                    R.string.no_track ) ) )
                            {
                                setTrackTitle("");
                            }
                        }

                        break;

                    case Playing:
                        // updateControls reads duration and position and restarts the progress
                        // chain, which ended while paused.
                        updateControls();

                        updatePlayPauseButtons(true);

                        stopBlink();

                        break;

                    case Paused:
                        updatePlayPauseButtons( false );

                        startBlink();

                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so each item shows its playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.priderex.bupeng.voicechat.broadcast.POSITION_CHANGED".equals( action )) {
                if ( seekBar != null ) {
                    // The position defaults to 0 if the extra is missing.
                    int seekPosition = intent.getIntExtra( "com.priderex.bupeng.voicechat.extra.SEEK_POSITION",
                            0 );

                    seekBar.setProgress( seekPosition );

                    setCurrentTime( TimeFormatter.format( seekPosition ) );
                }
            } else if( "com.priderex.bupeng.voicechat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String nowPlayingText = intent.getStringExtra(
                        "com.priderex.bupeng.voicechat.extra.NOW_PLAYING_TEXT" );

                // An empty text shows no_track; while stopped, a real title is blanked unless
                // no_track is already shown.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString( R.string.no_track );
                } else {
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.State.Stopped))
                    {
                        // When stopped, clear the title unless it shows "No track"

                        if (statusText != null &&
                                !statusText.equals( getString( R.string.no_track ) ))
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle( nowPlayingText );
            } else if (!"com.priderex.bupeng.voicechat.broadcast.TRACK_CHANGED".equals( action )
                    && "com.priderex.bupeng.voicechat.broadcast.ERROR".equals( action )) {
                String message = intent.getStringExtra( "com.priderex.bupeng.voicechat.extra.ERROR_MESSAGE" );

                if (message != null) {
                    setTrackTitle( message );
                }
            }
        }
    }

    /**
     * Raw AsyncTask that reconciles the cache entries for each playlist item with the files on
     * storage and with the service's playback, in the background.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Set by startCacheTask before execute; the background thread reads the owner's playlist
         * and service fields directly.
         */
        Audio487557 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist cacheList = owner.playlist;
            boolean updated = false;

            if ((cacheList != null) && (owner.audioCacheService != null)) {
                boolean storageAllowed = NetworkState.isStorageAvailable();
                boolean networkAllowed = NetworkState.isDownloadAllowed();

                // With a service, cache states are also matched to playback; without one, only the
                // pinning of downloaded files is fixed.
                if (owner.audioService != null) {
                    boolean isCurrentList = owner.playlist.isSameAs(
                            owner.audioService.getPlaylist() );

                    // Get current item from service

                    AudioItem currentItem = null;

                    if (isCurrentList) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, every item is compared against
                        // AudioItem.empty() instead of a service item.
                        currentItem = AudioItem.empty();
                    }

                    int cacheListSize = owner.playlist.size();

                    for (int i = 0; i < cacheListSize; ++i) {
                        // Checked on each item, so cancelling from startCacheTask or onStop stops
                        // the loop after the current item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem( i );

                        if (item != null) {
                            String address = item.url;
                            boolean isCurrentTrack = item.isSameTrack( currentItem );

                            if (owner.audioCacheService.contains(address)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(address);

                                // A pinned entry loses its pin when storage is not allowed or its
                                // file is gone.
                                if (cacheItem.pinned) {
                                    if ( !( storageAllowed && owner.isCachedFileAvailable( cacheItem.fileName ) ) ) {
                                        owner.audioCacheService.setPinned( address, false );

                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAllowed && owner.isCachedFileAvailable( cacheItem.fileName )) {
                                        owner.audioCacheService.setPinned( address, true );
                                    } else {
                                        owner.audioCacheService.setStatus( address, CacheItem.CacheState.NONE );
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A queued entry starts downloading only while downloads are
                                // allowed, and never for live streams.
                                if ( networkAllowed && ( cacheState == CacheItem.CacheState.QUEUED ) ) {
                                    // Live streams can't be downloaded

                                    if ( item.isDownloadable() && !item.type.isLiveStream() ) {
                                        owner.audioCacheService.download(item.url);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        (!isCurrentList || !isCurrentTrack))
                                {
                                    owner.audioCacheService.setStatus( address, CacheItem.CacheState.STOPPED );

                                    updated = true;
                                }
                            }

                            // If this is the current item, set its correct status

                            if (isCurrentList && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if ( owner.audioService.isStreaming() ) {
                                        owner.audioCacheService.setStatus(address, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(address, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(
                                            address, CacheItem.CacheState.PAUSED );

                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int cacheListSize = owner.playlist.size();

                    for (int i = 0; i < cacheListSize; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String address = item.url;

                            if (owner.audioCacheService.contains(address)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(address);

                                if (cacheItem.pinned) {
                                    if (!(storageAllowed && owner.isCachedFileAvailable( cacheItem.fileName ))) {
                                        owner.audioCacheService.setPinned(address, false);

                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAllowed && owner.isCachedFileAvailable( cacheItem.fileName )) {
                                        owner.audioCacheService.setPinned(address, true);
                                    } else {
                                        owner.audioCacheService.setStatus(
                                                address, CacheItem.CacheState.NONE );
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // Reports whether any cache entry changed, so onPostExecute redraws the rows only when
            // needed.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object updated)
        {
            // A cancelled task never redraws, so only the newest sync updates the list.
            if (! isCancelled()) {
                if ((Boolean) updated) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
