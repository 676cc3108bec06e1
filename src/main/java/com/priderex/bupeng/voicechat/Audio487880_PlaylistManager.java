/*
 * Runs load, expand and save requests for a playlist one intent at a time on the IntentService
 * worker thread, and reports each outcome through local broadcasts. A LOAD reads a stored file,
 * rejects it when it is too old, and keeps the result in the static loadedPlaylist. An EXPAND
 * rebuilds that playlist from four resource string arrays, replaces it and may save it. A SAVE
 * writes loadedPlaylist to a file. Every state change goes through setStatus, which also stores
 * the status in shared preferences so the static queries can read it from other components; CANCEL
 * is caught in onStartCommand and sets the volatile fields the worker checks.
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

public class Audio487880_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives one service instance while the process lives; set by a successful
     * LOAD or EXPAND or by setLoadedPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * These fields are written on the worker thread and read or changed on the main thread by
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and never reset here, so after it is set every later LOAD in this
     * instance reports CANCELLED_LOADING and every later EXPAND stops before expanding.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    public Audio487880_PlaylistManager() {
        super("Audio487880_PlaylistManager");
        // Only the in-memory field starts as UNKNOWN; getStatus reads preferences, which may still
        // hold a status written by an earlier run until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The LOAD intent sets max age to one day, as the other soundboards load: an older list is
     * stale, and the screen expands it again from the feed.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The action must match the string compared in onHandleIntent exactly; the explicit class
        // routes the intent to this service.
        Intent intent = new Intent("com.priderex.bupeng.voicechat.Audio487880.PlaylistManager.action.LOAD", null, context,
                Audio487880_PlaylistManager.class);
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, stale file, missing file or IO error. The status is set for
     * each of these cases except cancel, which leaves it as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader == null) return playlist;

        try {
            // The time is taken before the read, so a slow load does not add to the measured file
            // age.
            long now = System.currentTimeMillis();
            // A missing file throws FileNotFoundException, which leads to NOT_FOUND; other read
            // errors throw IOException, which leads to ERROR_LOADING; a load that returns normally
            // reports failure or cancel through hasFailed and isCancelled.
            loader.load(this, filename);

            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) ;
            else {
                long fileAge = now - loader.timestamp;

                // With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, fileAge
                // exceeds the limit and the list is STALE; a timestamp in the future gives a
                // negative age and is stale too; maxAgeMillis of zero or less turns the check off.
                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);

                    return null;
                }

                playlist = loader.toPlaylist(this);
                // FRESH is stored before AudioService is told; onHandleIntent then keeps the
                // playlist and broadcasts it.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }

            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Lets any component with a ContextWrapper read the last stored status without binding to the
     * service; it returns UNKNOWN when nothing was stored, and valueOf throws
     * IllegalArgumentException if the stored text is not an enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name and the STATUS key must match those written in setStatus.
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                "com.priderex.bupeng.voicechat.Audio487880.PlaylistManager", Context.MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Every action and broadcast string in this class begins with this prefix.
     */
    public static String getActionPrefix() {
        return "com.priderex.bupeng.voicechat.Audio487880.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE works on without a LOAD first.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio487880_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename reports ERROR_SAVING and an ERROR broadcast
        // and does not touch the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader is kept in the shared field, and onDestroy leaves it alone while the status
        // is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction("com.priderex.bupeng.voicechat.Audio487880.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", filename);

            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the new status is stored before the caller sends its
     * broadcast and receivers calling getStatus see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(
                "com.priderex.bupeng.voicechat.Audio487880.PlaylistManager", Context.MODE_PRIVATE);

        if (settings == null) return;

        SharedPreferences.Editor editor = settings.edit();

        if (editor == null) return;

        editor.putString("STATUS", status.name());
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.priderex.bupeng.voicechat.Audio487880.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set it first; filename and playlist id are
        // added only when they are not null.
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null until a LOAD or EXPAND succeeds or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because every broadcast path uses it, and onCreate runs before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is running or pending is marked CANCELLED, unless the status is SAVING, in
        // which case a save's loader is left as it is.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null &&
                (expander.isRunning() ||
                        expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.priderex.bupeng.voicechat.Audio487880.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so getStatus callers see it while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME");
                // A missing extra falls back to the same one-day limit that createLoadIntent puts
                // in.
                long maxAgeMillis = intent.getLongExtra(
                        "com.priderex.bupeng.voicechat.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancel is checked before the result, so a CANCEL that arrives during the
                    // load wins even when a playlist came back; a cancelled expander from an
                    // earlier EXPAND in this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(
                                    "com.priderex.bupeng.voicechat.Audio487880.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers that call getLoadedPlaylist
                            // get this playlist.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The status here is the one loadPlaylist set, either STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell a stale list from a missing one.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(
                                "com.priderex.bupeng.voicechat.Audio487880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.STATUS",
                                status.name());
                        notLoadedIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            if ("com.priderex.bupeng.voicechat.Audio487880.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;

                // Without a loaded playlist the expand fails with an ERROR broadcast that carries
                // neither filename nor id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                playlistId = playlist.id;
                // Callers must supply all four resource ids: a missing extra gives 0, and
                // getStringArray throws Resources.NotFoundException for an id that does not exist.
                int filesResId = intent.getIntExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                        "com.priderex.bupeng.voicechat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                        "com.priderex.bupeng.voicechat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off, but a null filename still reads the flag;
                // with the flag set, savePlaylist then reports ERROR_SAVING.
                boolean save = (("".equals(filename) ? false : (intent.getBooleanExtra(
                        "com.priderex.bupeng.voicechat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        // The expander is kept in the field so that CANCEL or onDestroy can cancel
                        // it mid-expand; it keeps the source id and name.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Carry the source playlist's properties over to the expanded one
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.version = playlist.version;
                            expander.artwork = playlist.artwork;
                            expander.ownerClassName = playlist.ownerClassName;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancel is checked first, so a cancelled expand reports CANCELLED_EXPANDING even
                // if a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The listener receives the expanded playlist, which then replaces
                    // loadedPlaylist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(
                                "com.priderex.bupeng.voicechat.Audio487880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast so receivers calling getLoadedPlaylist see
                        // the expanded list.
                        loadedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);

                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    if (save) {
                        // Runs after the EXPANDED broadcast; the status then moves to SAVING and
                        // on to SAVED or ERROR_SAVING, followed by a PLAYLIST_SAVED or ERROR
                        // broadcast.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when no resources were available or the expander produced nothing.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            if ("com.priderex.bupeng.voicechat.Audio487880.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME");
                // With no loaded playlist this ends in ERROR_SAVING and an ERROR broadcast.
                savePlaylist(loadedPlaylist, filename);
            }

            // CANCEL itself is handled in onStartCommand
            boolean cancel = "com.priderex.bupeng.voicechat.Audio487880.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches a loader or expander
     * that is busy on the worker thread instead of waiting behind it; super is still called, so
     * the CANCEL intent is queued like any other.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.priderex.bupeng.voicechat.Audio487880.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without a start id stops the service no matter which requests came
                // later, and onDestroy follows.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
