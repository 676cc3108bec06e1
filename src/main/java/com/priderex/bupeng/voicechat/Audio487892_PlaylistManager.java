/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome by local broadcast. A LOAD reads a saved file through a
 * Playlist.PlaylistLoader and checks its age. An EXPAND rebuilds the shared static current
 * playlist from four string-array resources through a Playlist.PlaylistExpander and can then save
 * it. A SAVE writes the current playlist. Each step records a PlaylistStatus both in a field and
 * in shared preferences, so other components can follow progress through readStatus and its
 * helpers, while CANCEL is caught in onStartCommand on the main thread and flags the running
 * reader and expander.
 */
package com.priderex.bupeng.voicechat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio487892_PlaylistManager extends IntentService {
    /**
     * Static so it outlives each service instance; LOAD and EXPAND replace it, EXPAND and SAVE
     * read it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; it is only ever set to true.
     */
    private volatile boolean cancelled;
    /**
     * The reader and expander of the job in progress are kept in fields so that cancellation in
     * onStartCommand and onDestroy can reach them from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistReader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private static final String BROADCAST_ERROR_ACTION = Audio487892_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = Audio487892_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED_ACTION = Audio487892_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = Audio487892_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED_ACTION = Audio487892_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.priderex.bupeng.voicechat.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.priderex.bupeng.voicechat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.priderex.bupeng.voicechat.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFS_STATUS_KEY = "STATUS";
    private static final String PREFS_NAME = "com.priderex.bupeng.voicechat.Audio487892.PlaylistManager";
    /**
     * Mirrors the value stored under PREFS_STATUS_KEY; setStatus writes both, and broadcastError
     * and the NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String ACTION_PREFIX = "com.priderex.bupeng.voicechat.Audio487892.PlaylistManager.";
    private static final String ACTION_LOAD = Audio487892_PlaylistManager.ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = Audio487892_PlaylistManager.ACTION_PREFIX + "action.CANCEL";

    public Audio487892_PlaylistManager() {
        super("Audio487892_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as accepting a saved
     * file of any age; without this extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audio487892_PlaylistManager.ACTION_LOAD, null, context, Audio487892_PlaylistManager.class);
        intent.putExtra(Audio487892_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio487892_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, stale file, missing file or read error; status is set on
     * the failed, stale, missing, error and fresh paths but left as it was on cancel.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.playlistReader = new Playlist.PlaylistLoader();
        if (this.playlistReader != null) {
            try {
                // The time is taken before loading, so the time spent reading is not counted in
                // the file's age.
                final long now = System.currentTimeMillis();
                this.playlistReader.load(this, filename);
                if (this.playlistReader.isCancelled()) {
                    return null;
                }
                if (this.playlistReader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: now 10,000 and timestamp 4,000 give an age of 6,000, which passes a
                // maximum of 8,000 but is STALE under 5,000; a timestamp later than now gives a
                // negative age, which is STALE under any positive maximum.
                final long age = now - this.playlistReader.timestamp;
                // A non-positive maximum age accepts a saved playlist of any age
                if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                    final Playlist playlist = this.playlistReader.toPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // The service is told of the playlist here, before onHandleIntent makes it
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                this.setStatus(PlaylistStatus.STALE);
                return null;
            } catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the status saved by setStatus and returns UNKNOWN when there are no preferences or no
     * stored value; it needs only a ContextWrapper, so any component can call it without this
     * service instance.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Audio487892_PlaylistManager.PREFS_NAME, 0);
        PlaylistStatus status = unknown;
        if (sharedPreferences != null) {
            status = unknown;
            if (sharedPreferences.contains(Audio487892_PlaylistManager.PREFS_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(Audio487892_PlaylistManager.PREFS_STATUS_KEY, unknown.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio487892_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips saving and falls through to the
        // ERROR_SAVING report below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the playlist does the writing and replaces any earlier loader
            // in the field, so a cancel in onStartCommand sets this one's state; onDestroy leaves
            // it alone while the status is SAVING.
            this.playlistReader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistReader == null) {
                return;
            }
            try {
                this.playlistReader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastManager.sendBroadcast(new Intent().setAction(Audio487892_PlaylistManager.BROADCAST_PLAYLIST_SAVED_ACTION).addCategory("android.intent.category.DEFAULT").putExtra(Audio487892_PlaylistManager.EXTRA_FILENAME, filename));
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        // The field is set first so broadcasts sent right after see the new value; commit writes
        // the preference synchronously, so readStatus in another component sees it once this
        // returns.
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences(Audio487892_PlaylistManager.PREFS_NAME, 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(Audio487892_PlaylistManager.PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        // Error broadcasts carry the current status name so receivers can tell which step failed;
        // the filename and playlist id extras are added only when given.
        final Intent intent = new Intent().setAction(Audio487892_PlaylistManager.BROADCAST_ERROR_ACTION).addCategory("android.intent.category.DEFAULT");
        intent.putExtra(Audio487892_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(Audio487892_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio487892_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio487892_PlaylistManager.currentPlaylist;
    }

    /**
     * These checks read the stored status afresh on each call, and isLoading and isSaving both
     * count EXPANDING as true.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending reader is marked cancelled unless the status is SAVING, so a reader
        // writing a save is not marked; a running or pending expander is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING && this.playlistReader != null && (this.playlistReader.isRunning() || this.playlistReader.isPending())) {
            this.playlistReader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (Audio487892_PlaylistManager.ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so even a rejected request passes
            // through it before ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(Audio487892_PlaylistManager.EXTRA_FILENAME);
            // A missing extra means a maximum age of 86,400,000 ms, which is one day.
            final long maxAgeMillis = intent.getLongExtra(Audio487892_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after loading and overrides whatever status loadPlaylist
            // set, so a cancelled job reports CANCELLED_LOADING through the error broadcast
            // instead of a LOADED or NOT_LOADED broadcast, even when a playlist came back.
            if (this.cancelled || (this.playlistReader != null && this.playlistReader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Audio487892_PlaylistManager.currentPlaylist = playlist;
                    this.broadcastManager.sendBroadcast(new Intent().setAction(Audio487892_PlaylistManager.BROADCAST_PLAYLIST_LOADED_ACTION).addCategory("android.intent.category.DEFAULT").putExtra(Audio487892_PlaylistManager.EXTRA_FILENAME, filename).putExtra(Audio487892_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id));
                }
                return;
            }
            // A null result without cancellation sends NOT_LOADED with the status that
            // loadPlaylist stored, such as STALE, NOT_FOUND or ERROR_LOADING.
            this.broadcastManager.sendBroadcast(new Intent().setAction(Audio487892_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED_ACTION).addCategory("android.intent.category.DEFAULT").putExtra(Audio487892_PlaylistManager.EXTRA_STATUS, this.status.name()).putExtra(Audio487892_PlaylistManager.EXTRA_FILENAME, filename));
            return;
        }
        if ("com.priderex.bupeng.voicechat.Audio487892.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the static current playlist, so a LOAD must have succeeded or
            // setCurrentPlaylist been called first; without one it ends in ERROR_EXPANDING with an
            // error broadcast that has no filename or id.
            final Playlist playlist = Audio487892_PlaylistManager.currentPlaylist;
            Playlist expanded = null;
            if (playlist != null) {
                final String playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is absent, and the four ids are
                // passed to getStringArray below.
                final int filesResId = intent.getIntExtra(Audio487892_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Audio487892_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(Audio487892_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(Audio487892_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(Audio487892_PlaylistManager.EXTRA_FILENAME);
                boolean save = false;
                // Saving after expansion needs a non-empty filename; a null filename still lets
                // the flag through, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra(Audio487892_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                            // The expander is built from the playlist's id and name, and these
                            // lines copy the rest of its metadata so the expanded playlist keeps
                            // it.
                            playlistExpander.description = playlist.description;
                            playlistExpander.artwork = playlist.artwork;
                            playlistExpander.author = playlist.author;
                            playlistExpander.version = playlist.version;
                            playlistExpander.ownerClassName = playlist.ownerClassName;
                            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrived during expansion wins over any result, so no EXPANDED
                // broadcast or save follows.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // This is passed the expanded playlist, which currentPlaylist and the
                    // broadcast use too.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Audio487892_PlaylistManager.currentPlaylist = expanded;
                        this.broadcastManager.sendBroadcast(new Intent().setAction(Audio487892_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED_ACTION).addCategory("android.intent.category.DEFAULT").putExtra(Audio487892_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id));
                    }
                    // The save runs only after the EXPANDED broadcast, and its own status then
                    // replaces EXPANDED in preferences.
                    if (save) {
                        this.savePlaylist(expanded, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        } else if ("com.priderex.bupeng.voicechat.Audio487892.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is set here and again inside savePlaylist; the static current playlist is
            // saved, and a null one ends in ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audio487892_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio487892_PlaylistManager.EXTRA_FILENAME));
        } else {
            "com.priderex.bupeng.voicechat.Audio487892.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is handled here because onStartCommand runs at once on the main thread, while
        // onHandleIntent would only see it after the current job finishes; stopSelf is asked for
        // after the flags are set, and the intent is still passed on to the queue.
        if (intent != null && Audio487892_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistReader != null) {
                this.playlistReader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the same prefix as ACTION_PREFIX, and the broadcast action names are built from it
     * so receivers elsewhere can match them.
     */
    public static String getActionPrefix() {
        return "com.priderex.bupeng.voicechat.Audio487892.PlaylistManager.";
    }
}
