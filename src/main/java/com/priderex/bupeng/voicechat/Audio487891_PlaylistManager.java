package com.priderex.bupeng.voicechat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.priderex.bupeng.voicechat.Playlist.PlaylistExpander;
import com.priderex.bupeng.voicechat.Playlist.PlaylistLoader;
import com.priderex.bupeng.voicechat.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} which is responsible for loading, expanding and saving a {@link Playlist} data structure.
 * The current {@link PlaylistStatus} is kept in shared preferences and results are sent as local broadcasts.
 * <p>
 * <b>Expected parameters for action "LOAD":</b><br><ul>
 * <li><code>com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME</code> - Name of playlist file to load</li>
 * <li><code>com.priderex.bupeng.voicechat.PlaylistManager.extra.MAX_AGE_MILLISECS</code> - Maximum accepted age of the saved playlist</li>
 * </ul>
 * <p>
 * <b>Expected parameters for action "EXPAND":</b><br><ul>
 * <li><code>com.priderex.bupeng.voicechat.PlaylistManager.extra.FILES_RES_ID</code> - Identifier for an array resource containing files</li>
 * <li><code>com.priderex.bupeng.voicechat.PlaylistManager.extra.TITLES_RES_ID</code> - Identifier for an array resource containing titles</li>
 * <li><code>com.priderex.bupeng.voicechat.PlaylistManager.extra.DESCRIPTIONS_RES_ID</code> - Identifier for an array resource containing descriptions</li>
 * <li><code>com.priderex.bupeng.voicechat.PlaylistManager.extra.TRACK_TYPES_RES_ID</code> - Identifier for an array resource containing track types</li>
 * <li><code>com.priderex.bupeng.voicechat.PlaylistManager.extra.SAVE_AFTER_EXPANDING</code> - Whether the expanded playlist should be saved</li>
 * <li><code>com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME</code> - Filename to save the expanded playlist to. Empty string for no save.</li>
 * </ul>
 */
public class Audio487891_PlaylistManager extends IntentService {

    // Actions:

    /**
     * Action to load a playlist file. Broadcasts either {@link #ACTION_PLAYLIST_LOADED},
     * {@link #ACTION_PLAYLIST_NOT_LOADED} or {@link #ACTION_PLAYLIST_ERROR}.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.priderex.bupeng.voicechat.Audio487891.PlaylistManager.action.LOAD";

    /**
     * Action to expand the current playlist with the array resources given in the extras.
     * Broadcasts either {@link #ACTION_PLAYLIST_EXPANDED} or {@link #ACTION_PLAYLIST_ERROR}.
     */
    private static final String ACTION_EXPAND_PLAYLIST = "com.priderex.bupeng.voicechat.Audio487891.PlaylistManager.action.EXPAND";

    /**
     * Action to write the current playlist to storage.
     * <p>
     * Expected parameters:
     * <ul>
     * <li><code>com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME</code> - Name of file to which to save the loaded playlist</li>
     * </ul>
     */
    public static final String ACTION_SAVE_PLAYLIST = "com.priderex.bupeng.voicechat.Audio487891.PlaylistManager.action.SAVE";

    /**
     * Action to cancel all current activity, such as loading or expanding.
     */
    public static final String ACTION_CANCEL_ALL_ACTIVITY = "com.priderex.bupeng.voicechat.Audio487891.PlaylistManager.action.CANCEL";

    // Broadcasts:

    /**
     * Only sent when action {@link #ACTION_LOAD_PLAYLIST} was completed successfully.
     * <p>
     * <b>Parameters:</b><br>
     * <ul>
     * <li><code>com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME</code> Filename that was loaded.</li>
     * <li><code>com.priderex.bupeng.voicechat.PlaylistManager.extra.PLAYLIST_ID</code> Id of loaded playlist.</li>
     * </ul>
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.priderex.bupeng.voicechat.Audio487891.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Only sent when action {@link #ACTION_EXPAND_PLAYLIST} was completed successfully.
     * <p>
     * <b>Parameters:</b><br>
     * <ul>
     * <li><code>com.priderex.bupeng.voicechat.PlaylistManager.extra.PLAYLIST_ID</code> Id of expanded playlist.</li>
     * </ul>
     */
    private static final String ACTION_PLAYLIST_EXPANDED = "com.priderex.bupeng.voicechat.Audio487891.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Only sent when a playlist was saved successfully.
     * <p>
     * <b>Parameters:</b><br>
     * <ul>
     * <li><code>com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME</code> Filename that was saved.</li>
     * </ul>
     */
    public static final String ACTION_PLAYLIST_SAVED = "com.priderex.bupeng.voicechat.Audio487891.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Only sent when an error stemming from {@link #ACTION_LOAD_PLAYLIST}, {@link #ACTION_EXPAND_PLAYLIST}, or {@link #ACTION_SAVE_PLAYLIST} occurred.
     * <p>
     * <b>Parameters:</b><br>
     * <ul>
     * <li><code>com.priderex.bupeng.voicechat.PlaylistManager.extra.STATUS</code> - Name of the {@link PlaylistStatus} which indicates the error status</li>
     * <li><code>com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME</code> - Filename that was being operated on, if any</li>
     * <li><code>com.priderex.bupeng.voicechat.PlaylistManager.extra.PLAYLIST_ID</code> - Playlist id that was being operated on, if any</li>
     * </ul>
     */
    private static final String ACTION_PLAYLIST_ERROR = "com.priderex.bupeng.voicechat.Audio487891.PlaylistManager.broadcast.ERROR";

    /**
     * Sent when no playlist was loaded.
     * <p>
     * <b>Parameters:</b><br>
     * <ul>
     * <li><code>com.priderex.bupeng.voicechat.PlaylistManager.extra.STATUS</code> Status of load attempt. Call {@link Enum#valueOf(Class, String)} on {@link PlaylistStatus} class and pass in name of this status to get item represented by the string.</li>
     * <li><code>com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME</code> Name of file that was requested.</li>
     * </ul>
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.priderex.bupeng.voicechat.Audio487891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Intent extras:

    private static final String EXTRA_PLAYLIST_STATUS = "com.priderex.bupeng.voicechat.PlaylistManager.extra.STATUS";

    /**
     * Playlist id broadcast with loaded, expanded and error results; omitted from error broadcasts
     * when no id is known.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.PLAYLIST_ID";

    // Action parameters:

    private static final String EXTRA_FILENAME = "com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME";

    /**
     * Read only by the expand action, and ignored when the filename extra is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.priderex.bupeng.voicechat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Identifier of the array resource with the titles.
     */
    static final String EXTRA_TITLES_RES_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Identifier of the array resource with the descriptions.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Identifier of the array resource with the files.
     */
    static final String EXTRA_FILES_RES_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Identifier of the array resource with the track types.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Maximum age in milliseconds of a saved playlist; older ones are reported as stale.
     * <p>
     * Expected values:
     * <br>0L to accept any age, or e.g. 86400000L (1 day, in millisecs)
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.priderex.bupeng.voicechat.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Used only when a load intent carries no max-age extra; loadIntent always puts 0L, so its
     * loads accept any age.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Preferences file holding the persisted status under key "STATUS", shared by the service and
     * the static status queries.
     */
    private static final String PREFS_NAME = "com.priderex.bupeng.voicechat.Audio487891.PlaylistManager";

    /**
     * Playlist currently held in memory.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the value written to preferences by setStatus; broadcastError reads this field, so
     * set the status before broadcasting an error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced on every load or save so onDestroy and the cancel action can reach the operation in
     * progress.
     */
    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    /**
     * Set on the main thread by the cancel action and read on the worker thread, hence volatile.
     * Never reset, so once set it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    public Audio487891_PlaylistManager() {
        super("Audio487891_PlaylistManager");
    }

    /**
     * Builds a load request with max age 0L, so the saved playlist is accepted however old it is.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio487891_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio487891_PlaylistManager.class);
        intent.putExtra(Audio487891_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio487891_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load was cancelled or aborted, the file is stale, missing or
     * unreadable; the status is set on every path except cancel, which leaves it at LOADING for
     * the caller to check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long current = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Age of the file at the moment loading began, e.g. 90000000 - 86400000 gives a
                // 3600000 ms margin under a one-day limit.
                long age = current - loader.timestamp;
                // A negative age means the file's timestamp is in the future, and that is treated
                // as stale as well; maxAge 0 or below skips the check entirely.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // Playlist file is too old for purpose of this request:
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The status becomes FRESH only after the full read succeeds, so a failing read
                // leaves ERROR_LOADING or NOT_FOUND instead.
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Other Method Signatures:

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws if the stored name no longer matches a constant, for example after an
            // enum constant is renamed.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return "com.priderex.bupeng.voicechat.Audio487891.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty input is reported as ERROR_SAVING without touching storage. Success sends
     * ACTION_PLAYLIST_SAVED, and failure sends the error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field while saving; onDestroy checks SAVING and leaves a save in
        // progress uncancelled.
        loader = new PlaylistLoader(playlistToSave);
        Intent broadcastIntent;
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously so that readStatus in another component sees the new state at
     * once; this runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers must call setStatus with the error status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio487891_PlaylistManager.ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio487891_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio487891_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audio487891_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio487891_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio487891_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save is never interrupted on destroy, only loads. Interrupting a save could leave a
        // partly written file.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Intent broadcastIntent;
        // A null intent is skipped, for example after the system restarts the service without
        // redelivering one.
        if (workIntent == null) {
            return;
        }
        String action = workIntent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            // Missing max age falls back to one day; loadIntent always sends 0L.
            long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                // Cannot load a file that's not specified:
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            Playlist newPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
            // Checked after loading because cancellation can arrive from onStartCommand on another
            // thread while the load runs.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (newPlaylist != null) {
                if (newPlaylist != null) {
                    // Notify all listeners:
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio487891_PlaylistManager.ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared in-memory playlist is swapped in before listeners are told, so
                    // receivers calling getCurrentPlaylist see the new one.
                    Audio487891_PlaylistManager.currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(Audio487891_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(Audio487891_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio487891_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                broadcastIntent.putExtra(Audio487891_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist partialPlaylist = Audio487891_PlaylistManager.currentPlaylist;
            if (partialPlaylist == null) {
                // Nothing to expand. Notify clients:
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            String playlistId = partialPlaylist.id;
            Playlist expandedPlaylist = null;
            // Missing resource ids default to 0, which getStringArray does not resolve and throws
            // on.
            int filesResId = workIntent.getIntExtra(Audio487891_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            int titlesResId = workIntent.getIntExtra(Audio487891_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            int descsResId = workIntent.getIntExtra(Audio487891_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = workIntent.getIntExtra(Audio487891_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = workIntent.getStringExtra(Audio487891_PlaylistManager.EXTRA_FILENAME);
            // A null filename still allows saving here; savePlaylist then rejects it with
            // ERROR_SAVING.
            boolean save = !"".equals(filename) && workIntent.getBooleanExtra(Audio487891_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                // Notify any clients:
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, partialPlaylist.id);
                return;
            } else if (partialPlaylist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // We have all required data. Instantiate the expander:
                    expander = new PlaylistExpander(partialPlaylist.id, partialPlaylist.name);
                    if (expander != null) {
                        // Fetch all strings pointed to by the extras and pass them into the expander:
                        String[] fileArray = resources.getStringArray(filesResId);
                        String[] titleArray = resources.getStringArray(titlesResId);
                        String[] descriptionArray = resources.getStringArray(descsResId);
                        String[] typeArray = resources.getStringArray(typesResId);
                        // Copy the relevant properties from previous, partial playlist to new, full playlist:
                        expander.author = partialPlaylist.author;
                        expander.description = partialPlaylist.description;
                        expander.artwork = partialPlaylist.artwork;
                        expander.version = partialPlaylist.version;
                        expander.ownerClassName = partialPlaylist.ownerClassName;
                        expandedPlaylist = expander.expand(fileArray,
                                titleArray,
                                descriptionArray,
                                typeArray).build();
                    }
                }
            }
            // The expander can be cancelled from onStartCommand or onDestroy while expand() runs,
            // so the result is discarded in that case.
            if (expander != null && expander.isCancelled()) {
                // Notify any clients:
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, not the partial one.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                // We got something. Notify all listening objects:
                if (expandedPlaylist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio487891_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Change reference to currently held playlist:
                    Audio487891_PlaylistManager.currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(Audio487891_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (save) {
                    // We are supposed to save immediately after expanding:
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                // Fail. Notify clients:
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // Perform savePlaylist.
            this.setStatus(PlaylistStatus.SAVING);
            Playlist playlistToSave = Audio487891_PlaylistManager.currentPlaylist;
            String filename =
                    workIntent.getStringExtra(Audio487891_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(playlistToSave, filename);
        } else if (ACTION_CANCEL_ALL_ACTIVITY.equals(action)) {
            // Clean up in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread rather than queued, because the worker thread is
            // busy with the operation being cancelled.
            if (ACTION_CANCEL_ALL_ACTIVITY.equals(action)) {
                cancelled = true;
                // Shut down any active operations:
                if (loader != null) {
                    loader.state = LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service after the queued intents; onDestroy then cancels the loader
                // and expander again where they are still active.
                this.stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it when it runs.
        return super.onStartCommand(intent, flags, startId);
    }

}
