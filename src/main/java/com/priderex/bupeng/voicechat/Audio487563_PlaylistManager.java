/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a saved playlist, EXPAND
 * builds a larger playlist from string-array resources, and SAVE writes the current one out. Each
 * job writes a PlaylistStatus to SharedPreferences, which the static readStatus helpers read
 * without a service instance, and reports its outcome as a local broadcast. The static
 * currentPlaylist links the jobs: a LOAD or EXPAND that succeeds replaces it, and EXPAND and SAVE
 * work on it, so one of those or setCurrentPlaylist has to come first. CANCEL is acted on in
 * onStartCommand, which marks the running loader or expander cancelled, and onHandleIntent checks
 * those flags after the work returns.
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

public class Audio487563_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service: set at the end of a LOAD or EXPAND that succeeds
     * and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, read and cancel these
     * while onHandleIntent fills them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to writeStatus; the ERROR and PLAYLIST_NOT_LOADED broadcasts
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio487563_PlaylistManager() {
        super("Audio487563_PlaylistManager");
    }

    /**
     * Sets max age 0, which turns off the staleness check in loadPlaylist; a LOAD intent without
     * this extra gets one day (86400000 ms) instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.action.LOAD", null, context, Audio487563_PlaylistManager.class);
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or cannot be read. A failed load
     * writes ERROR_LOADING. On the cancelled path no status is written, so the caller's
     * cancellation check decides what is reported.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in the field rather than a local so a CANCEL arriving during the read can mark this
        // loader cancelled.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus errorStatus;
            try {
                // Taken before load runs, so the age is measured from the start of the call.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
                    if (this.loader.hasFailed())
                        writeStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // A positive max age rejects playlists saved too long ago or with a future timestamp.
                long age = now - this.loader.timestamp;
                // Example: with the one-day default of 86400000 ms, a file stamped 90000000 ms
                // before now gives age 90000000, over the limit, so it is STALE; a max age of 0
                // accepts any timestamp.
                if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                    writeStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.toPlaylist(this);
                writeStatus(PlaylistStatus.FRESH);
                // AudioService is told here, before onHandleIntent sets currentPlaylist and
                // broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            writeStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the same private preferences file and key that writeStatus commits to; with no stored
     * value it returns UNKNOWN, and a stored string that names no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager", 0);
        if ((prefs != null) && (prefs.contains("STATUS")))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an ERROR
     * broadcast; an IOException from save takes the same path after its stack trace is printed.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            writeStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from a LOAD; onDestroy does not cancel it while status is
            // SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                writeStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", filename);
                // broadcastManager is set in onCreate, which runs before any intent reaches
                // onHandleIntent.
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The action and broadcast strings in this class start with this prefix; the extra keys use a
     * different prefix without the class name.
     */
    public static String getActionPrefix() {
        return "com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.";
    }

    /**
     * commit writes synchronously, so the new status is stored before the job moves to its next
     * step.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure happened; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy both here and in isSavingOrExpanding; an expand can go on to a
     * save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running load or expand is cancelled when the service is destroyed, but a loader
     * used for saving is left alone while status is SAVING.
     */
    @Override
    public void onDestroy() {
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.action.LOAD".equals(action)) {
            // Written before the filename check, so isLoadingOrExpanding reports true for the
            // whole job.
            writeStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((filename == null) || ("".equals(filename))) {
                writeStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation outranks whatever loadPlaylist wrote: a CANCEL during the read turns
            // NOT_FOUND, STALE or FRESH into CANCELLED_LOADING with an ERROR broadcast. An
            // expander from an earlier EXPAND that was cancelled also counts here.
            if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                writeStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // Set before the broadcast so receivers that call getCurrentPlaylist get this
                // playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
                return;
            }
            // Reached when loadPlaylist returned null without cancellation, so the STATUS extra is
            // NOT_FOUND, STALE or ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
        }
        if ("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.action.EXPAND".equals(action)) {
            writeStatus(PlaylistStatus.EXPANDING);
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = sourcePlaylist.id;
            boolean save = false;
            // A missing resource-id extra leaves 0, and getStringArray(0) throws
            // Resources.NotFoundException, which this method does not catch.
            int resFiles = intent.getIntExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILES_RES_ID", 0);
            int resTitles = intent.getIntExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.TITLES_RES_ID", 0);
            int resDescriptions = intent.getIntExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int resTypes = intent.getIntExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String saveTo = intent.getStringExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME");
            // saveTo must not be "" and SAVE_AFTER_EXPANDING must be true; a null saveTo passes
            // this test and is then refused by savePlaylist with ERROR_SAVING.
            if ((!"".equals(saveTo)) && (intent.getBooleanExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                save = true;
            }
            Playlist expandedPlaylist;
            if (this.cancelled) {
                writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                expandedPlaylist = null;
                return;
            } else if (sourcePlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander takes the source id and name, gets version, description,
                    // author, artwork and owner class copied below, and expand receives the four
                    // resource arrays before build.
                    this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(resFiles);
                        String[] titles = resources.getStringArray(resTitles);
                        String[] descriptions = resources.getStringArray(resDescriptions);
                        String[] types = resources.getStringArray(resTypes);
                        Playlist.PlaylistExpander localExpander = this.expander;
                        localExpander.version = sourcePlaylist.version;
                        localExpander.description = sourcePlaylist.description;
                        localExpander.author = sourcePlaylist.author;
                        localExpander.artwork = sourcePlaylist.artwork;
                        localExpander.ownerClassName = sourcePlaylist.ownerClassName;
                        expandedPlaylist = localExpander.expand(files, titles, descriptions, types).build();
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
            } else {
                expandedPlaylist = null;
            }
            // Checked after build, so a CANCEL during expand discards a finished result.
            if ((this.expander != null) && (this.expander.isCancelled())) {
                writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // On success the order is EXPANDED status, AudioService notice, new currentPlaylist,
            // PLAYLIST_EXPANDED broadcast, then the optional save, which leaves SAVED or
            // ERROR_SAVING.
            if (expandedPlaylist != null) {
                writeStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                }
                if (save) {
                    savePlaylist(expandedPlaylist, saveTo);
                    return;
                }
            } else {
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if ("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is written here and again inside savePlaylist; a null currentPlaylist ends in
            // ERROR_SAVING.
            writeStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME"));
            return;
        }
        // CANCEL needs no work here; it is handled in onStartCommand.
    }

    /**
     * Runs on the main thread when the intent arrives, so CANCEL takes effect while an earlier
     * intent is still in onHandleIntent; the CANCEL intent is still passed to super, and
     * onHandleIntent has no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
