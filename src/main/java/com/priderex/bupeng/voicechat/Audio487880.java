package com.priderex.bupeng.voicechat;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * A soundboard. Its playlist is kept by Audio487880_PlaylistManager: loaded from its saved file,
 * or, when there is none, expanded from the track arrays and saved; it is saved again when the
 * screen stops. A tap plays a row through SoundboardService, which stops when the user leaves the
 * screen; a long-press offers the track's info (dialog 3 while it is looked up, then dialog 2).
 */
public class Audio487880 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static final String PLAYLIST_FILE = "Audio487880_playlist.json";
    /** The playlist's id, which is also the asset folder of its clips. */
    private static final String PLAYLIST_ID = "Audio487880/playlist_920167_797311_487880";
    /**
     * Prefix of every extra the manager reads; the suffixes added below must match the manager's
     * keys.
     */
    private static final String MANAGER_EXTRA = "com.priderex.bupeng.voicechat.PlaylistManager.extra.";
    /** Context menu group of Track info (item id = position). */
    private static final int ACTION_TRACK_INFO = 6;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Shared by all instances; it holds no state.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private final Handler handler = new Handler();
    private RecyclerView recyclerView;
    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound;
    /** The display's rotation at creation: a pause at another rotation is a rotation, which keeps playing. */
    private int initialRotation;
    /** Set in onRetainCustomNonConfigurationInstance: the screen is only recreated, and keeps playing. */
    private boolean configChanging;

    /** The item whose info dialog 3 looks up, and the lookup under way. */
    AudioItem pendingItem;
    /**
     * Cancelled when dialog 3 is cancelled or the screen is destroyed.
     */
    MetadataTask trackInfoTask;
    /** A live stream whose status lookup failed for good: its info is shown without asking again. */
    volatile String lastFailedUrl;
    /** Set once a lookup has filled the fields below, which dialog 2 shows. */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    private final ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Null until the binding connects; onItemClick and stopPlayback check for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioService = null;
        }
    };

    /** A list that the manager loaded or expanded is adopted; with no saved list, it expands one. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Actions are compared in full, prefix included. LOADED and EXPANDED both adopt the
            // manager's current list.
            if ((Audio487880_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                playlist = Audio487880_PlaylistManager.getLoadedPlaylist();
                ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio487880_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts with no playlist; the rows appear once the manager's broadcast supplies one.
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio487880);
        adapter.cacheActions = false;
        recyclerView.setAdapter(adapter);
        // Taken once at creation and compared in onPause to tell a rotation from leaving the
        // screen.
        initialRotation = getWindowManager().getDefaultDisplay().getRotation();

        // Keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        }

        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" }) {
            filter.addAction(Audio487880_PlaylistManager.getActionPrefix() + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started below, so its first broadcast cannot be missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // The manager loads in its own service and answers with one of the broadcasts above.
        startService(Audio487880_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Bound on every start and unbound on stop. serviceBound records whether binding
        // succeeded, so unbinding happens only then.
        serviceBound = bindService(new Intent("com.priderex.bupeng.voicechat.soundboard.action.START", null, this,
                SoundboardService.class), playerConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    /** A pause at the rotation of creation (not a rotation) stops the playback. */
    @Override
    protected void onPause()
    {
        super.onPause();

        // At a different rotation the pause is a configuration change and playback continues.
        if (getWindowManager().getDefaultDisplay().getRotation() == initialRotation) {
            stopPlayback();
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Leaving through Home or a similar action always stops playback, whatever the rotation.
        stopPlayback();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set before destruction so onDestroy keeps the player running.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding. The current list is handed over before
        // SAVE so the manager writes this one.
        if (playlist != null && !Audio487880_PlaylistManager.isSavingOrExpanding(this)) {
            Audio487880_PlaylistManager.setLoadedPlaylist(playlist);
            startService(managerIntent("SAVE").putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE));
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onDestroy()
    {
        if (!configChanging) {
            stopPlayback();
        }
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        super.onDestroy();
    }

    /** Has the soundboard player stop, if it plays. */
    private void stopPlayback()
    {
        if (audioService != null && audioService.isPlaying()) {
            // The stop is sent as a start command with the service's own stop action.
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    private Intent managerIntent(String action)
    {
        return new Intent(Audio487880_PlaylistManager.getActionPrefix() + "action." + action, null, this,
                Audio487880_PlaylistManager.class);
    }

    /**
     * Has the manager expand an empty list with this playlist's id from the track arrays (a feed
     * becomes its episodes) and save it.
     */
    private void expandPlaylist()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        // The empty list with its id must be in place before EXPAND starts, since the manager
        // fills it.
        Audio487880_PlaylistManager.setLoadedPlaylist(expander.build());

        startService(managerIntent("EXPAND")
                .putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio487880_track_files)
                .putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio487880_track_titles)
                .putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio487880_track_descriptions)
                .putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio487880_track_types)
                .putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /** Hands the playlist to the soundboard player and has it play the track at index. */
    @Override
    public void onItemClick(int index)
    {
        // Taps before the player is bound, or outside the list, are ignored.
        if (audioService == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                .putExtra("com.priderex.bupeng.voicechat.extra.TRACK_INDEX", index));
        // Every row is redrawn because the current index changed.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The item id carries the position, which onContextItemSelected reads back.
            menu.add(ACTION_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /** Track info: dialog 3 looks the item up (onPrepareDialog), then dialog 2 shows it. */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        if (menuItem.getGroupId() != ACTION_TRACK_INFO) {
            return super.onContextItemSelected(menuItem);
        }
        // A position with no item leaves pendingItem null, and dialog 3 then reports the failure.
        pendingItem = playlist.getItem(menuItem.getItemId());
        // The lookup itself starts in onPrepareDialog, each time dialog 3 is shown.
        showDialog(DIALOG_PROGRESS);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == DIALOG_TRACK_INFO) {
            // Kept so updateTrackInfoViews can fill it; it is null until dialog 2 is first
            // created.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == DIALOG_PROGRESS) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the lookup; the next Track info builds the dialog anew.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                    }
                    resetTrackInfoState();
                    removeDialog(DIALOG_PROGRESS);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 3 starts the lookup of the pending item: a live stream's status, or the tags of an
     * asset or of a file. With no item it closes with a toast. A screen recreated during a lookup
     * restores the dialog before its playlist is loaded: an asset is then in PLAYLIST_ID's folder.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
            updateTrackInfoViews();
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem item = pendingItem;

            // Dialogs are removed and shown by posted tasks: not while this one is prepared.
            if (item == null) {
                handler.post(new TrackInfoErrorTask(this));
            } else if (item.type.isLiveStream()) {
                // A stream whose lookup failed before is shown without status and is not fetched
                // again.
                if (item.url.equals(lastFailedUrl)) {
                    showTrackInfo(item, StreamInfo.empty());
                } else {
                    MetadataFetchTask fetchTask = new MetadataFetchTask(new AudioActionCallback(this, item));
                    trackInfoTask = fetchTask;
                    fetchTask.execute(item.url);
                }
            } else if (item.isAsset()) {
                // Example: url "a.mp3" in folder PLAYLIST_ID opens
                // "Audio487880/playlist_920167_797311_487880/a.mp3". A null or empty folder opens
                // the url from the assets root.
                String folder = playlist == null ? PLAYLIST_ID : playlist.folder;
                String path = (folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url;
                try {
                    // AssetLoadTask closes this descriptor when it finishes.
                    AssetFileDescriptor asset = getAssets().openFd(path);
                    AssetLoadTask assetTask = new AssetLoadTask(new Audio487880TagsListener(this, item));
                    trackInfoTask = assetTask;
                    assetTask.execute(asset);
                } catch (IOException e) {
                    // An asset that cannot be opened gets no tag lookup.
                    handler.post(new ShowTrackInfoTask(this, item));
                }
            } else {
                FileTask fileTask = new FileTask(new Audio487880TagsListener(this, item));
                trackInfoTask = fileTask;
                fileTask.execute(item.url);
            }
        }
    }

    /**
     * Shows a live stream's info in dialog 2: its title, and its status unless the lookup found
     * none (StreamInfo.empty()).
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Cleared before posting, so cancelling dialog 3 in the meantime has nothing to stop.
        resetTrackInfoState();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(DIALOG_PROGRESS);
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // Compared by identity with StreamInfo.empty(); only a status that was found is
                // formatted.
                if (info != null && info != StreamInfo.empty()) {
                    String sep = System.getProperty("line.separator");
                    if (info.getTitle().length() > 0) {
                        // Example: item title "Radio" with stream title "Song" gives "Radio", a
                        // blank line, then "Song".
                        trackInfoTitle = item.title + sep + sep + info.getTitle();
                    }
                    trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + sep
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + sep
                            + getString(R.string.metadata_bitrate, info.bitrate);
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // showingTrackInfo must be true before showDialog, because onPrepareDialog refills
                // the views only when it is set.
                updateTrackInfoViews();
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /** This screen has no refresh action, so the end of a lookup has no refresh spinner to stop. */
    void stopRefreshSpinner()
    {
    }

    /** The lookup is over: cancelling dialog 3 has nothing left to stop. */
    void resetTrackInfoState()
    {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Fills dialog 2's views, once it exists, from the track-info fields; a section with no text is
     * hidden, and the dialog opens at its top.
     */
    void updateTrackInfoViews()
    {
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                ? trackInfoTitle : getString(R.string.track_has_no_title));
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
    }

    private void showSection(int heading, int line, int text, String value)
    {
        // A null or empty value hides the heading, the line and the text together.
        int visibility = (value != null && value.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(text);
        textView.setText(value);
        textView.setVisibility(visibility);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio487880_activity_title);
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
        // Candidates for Up; the first that resolves to another class in this app is used.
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
        // True only when a parent from the array resolves, which also decides the Up arrow.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
}
