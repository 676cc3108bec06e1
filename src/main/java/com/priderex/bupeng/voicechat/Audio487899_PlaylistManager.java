/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, and announces
 * each result with a local broadcast. It also persists every status change to SharedPreferences,
 * so that other components can query progress through the static helpers. onHandleIntent
 * dispatches on the action. LOAD reads a file, checks its age and publishes it as the static
 * currentPlaylist. EXPAND builds a new playlist from currentPlaylist plus four string-array
 * resources, replaces currentPlaylist with it and may save it. SAVE writes currentPlaylist to a
 * file. Cancel requests are handled in onStartCommand, which marks the active loader and expander
 * as cancelled while the worker thread is still running.
 */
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
 * IntentService handles queued intents one at a time on a single worker thread. onStartCommand and
 * onDestroy run on the main thread, which is why the fields they touch are volatile.
 */
public class Audio487899_PlaylistManager extends IntentService {
    /**
     * Returned by getActionPrefix. Every action and broadcast name below begins with this prefix.
     */
    private static final String ACTION_BASE = "com.priderex.bupeng.voicechat.Audio487899.PlaylistManager.";
    public static final String ACTION_CANCEL = "com.priderex.bupeng.voicechat.Audio487899.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.priderex.bupeng.voicechat.Audio487899.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.priderex.bupeng.voicechat.Audio487899.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.priderex.bupeng.voicechat.Audio487899.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "com.priderex.bupeng.voicechat.Audio487899.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.priderex.bupeng.voicechat.Audio487899.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.priderex.bupeng.voicechat.Audio487899.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.priderex.bupeng.voicechat.Audio487899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.priderex.bupeng.voicechat.Audio487899.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * The extra keys use a different prefix from the action names, so they do not start with
     * ACTION_BASE.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.priderex.bupeng.voicechat.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.priderex.bupeng.voicechat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.priderex.bupeng.voicechat.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * setStatus stores the status as its enum name under PREFERENCES_KEY_STATUS in this file, and
     * readStatus parses it back.
     */
    public static final String PREFERENCES_FILE = "com.priderex.bupeng.voicechat.Audio487899.PlaylistManager";
    public static final String PREFERENCES_KEY_STATUS = "STATUS";
    /**
     * This is static, so it is shared by every instance of the service and by callers of
     * getCurrentPlaylist and setCurrentPlaylist. It keeps its value after the service stops.
     * EXPAND and SAVE act on whatever it holds.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a cancel request. Nothing here clears it, so it lasts for the life of this
     * service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
    /**
     * Mirrors the persisted status, so broadcasts can read the status without a preferences
     * lookup.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio487899_PlaylistManager() {
        super("Audio487899_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads whatever its
     * timestamp.
     */
    static Intent newLoadIntent(Context ctxt, String filename) {
        Intent intent = new Intent("com.priderex.bupeng.voicechat.Audio487899.PlaylistManager.action.LOAD", null, ctxt, Audio487899_PlaylistManager.class);
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled, fails, is stale, is missing or raises an I/O error;
     * each of these except cancel leaves a matching status that the NOT_LOADED broadcast
     * reports.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Each load replaces the loader, so that onDestroy and cancel requests act on the latest
        // one.
        this.loader = new PlaylistLoader();
        if (this.loader != null) {
            PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
            try {
                // The age is the time at which loading started minus the loader's timestamp.
                // Example: with a max age of 86400000 and a timestamp 90000000 ms before now, the
                // age exceeds the limit and the result is STALE. A negative age, meaning a
                // timestamp in the future, is also treated as stale.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // Cancel returns without touching the status, so it stays LOADING; the caller then
                // tells cancellation apart from other outcomes. Failure sets ERROR_LOADING.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                } else {
                    long ageMillisecs = now - this.loader.timestamp;
                    // A non-positive maximum age disables the staleness check
                    if (maxAgeMillisecs > 0) {
                        if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    // The status becomes FRESH and AudioService is notified before the playlist is
                    // returned. The LOADED broadcast is sent later, by onHandleIntent.
                    playlist = this.loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. PlaylistStatus.valueOf throws
     * IllegalArgumentException for a string that is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(PREFERENCES_FILE, 0);
        if (pref == null || !pref.contains(PREFERENCES_KEY_STATUS)) {
            return status;
        }
        return PlaylistStatus.valueOf(pref.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Sets the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast that
     * carries no playlist id. An IOException gives the same result. Only a successful save
     * broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is replaced with one that wraps the playlist. The status is SAVING at this
        // point, so onDestroy does not cancel this loader.
        this.loader = new PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(broadcastIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The in-memory field is updated first. commit applies the preference change before it
     * returns, so a readStatus made afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREFERENCES_FILE, 0);
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString(PREFERENCES_KEY_STATUS, status.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the current status, so callers must set the error status
     * first. Every call here calls setStatus immediately before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not a live instance, so they work without a
     * reference to the service. They report the last status written, even after the service has
     * stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcaster is set before any
        // handler sends.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Abort unfinished file work unless a save is in progress
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null)) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                // Marks the loader by setting its state directly. loadPlaylist then sees
                // isCancelled after load returns.
                this.loader.state = LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the current status is.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is validated, so observers briefly see it
                // even for an invalid request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME");
                // If the extra is absent the max age is 86400000 ms, or 24 hours. newLoadIntent
                // always sets it to 0.
                long maxAgeMillisecs = intent.getLongExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Any of three signals means cancelled: the service flag, the loader state or the
                // expander state. This branch comes before the success branch, so a playlist read
                // before the cancel is neither published nor broadcast.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is set before the broadcast is sent, so receivers that
                        // call getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The STATUS extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart, because loadPlaylist set one of these before returning null.
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copies the static field to a local, so that a setCurrentPlaylist call during
                // expansion does not change which playlist this run uses.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = sourcePlaylist.id;
                    // A missing resource id defaults to 0. getStringArray throws
                    // Resources.NotFoundException for 0, so callers must supply all four ids.
                    int filesResId = intent.getIntExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME");
                    // A save needs the flag to be true and a filename that is not empty. A null
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // The flag is checked once, before any work. A cancel that arrives during
                    // expansion is detected later through expander.isCancelled.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Each request gets a new expander seeded with the source id and name.
                            // The source's metadata is copied onto it before expand runs.
                            this.expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.version = sourcePlaylist.version;
                                playlistExpander.artwork = sourcePlaylist.artwork;
                                playlistExpander.ownerClassName = sourcePlaylist.ownerClassName;
                                // The four resource arrays are passed in this order: files,
                                // titles, descriptions and track types. build produces the new
                                // playlist.
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins even when expand returned a playlist, so that playlist is
                    // discarded.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notified with the expanded playlist, not with the one from before
                        // expansion.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // Once currentPlaylist is replaced, a later SAVE writes the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // savePlaylist overwrites the status, so after an expand followed by a
                            // save the final status is SAVED or ERROR_SAVING, not EXPANDED.
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when EXPAND arrives before any successful load or setCurrentPlaylist
                    // call. The error broadcast then has no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again unless its arguments are invalid. If they are
                // invalid, this status becomes ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME"));
            } else {
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the cancel request arrives, so it can
        // affect work that is already running instead of waiting in the queue behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // After stopSelf, onDestroy repeats the cancellation of the loader and expander once
            // the service is torn down.
            stopSelf();
        }
        // super queues every intent, including a cancel. onHandleIntent takes no action for a
        // cancel request.
        return super.onStartCommand(intent, flags, startId);
    }
}
