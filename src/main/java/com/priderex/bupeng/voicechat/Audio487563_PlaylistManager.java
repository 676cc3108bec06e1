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

/**
 * IntentService that loads, expands and saves the shared current playlist on one worker thread,
 * one intent at a time. Each phase is written to SharedPreferences so other components can poll it
 * through readStatus, and results go out as local broadcasts.
 */
public class Audio487563_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio487563_PlaylistManager() {
        super("Audio487563_PlaylistManager");
    }

    static Intent createLoadIntent(Context paramContext, String paramString) {
        Intent intent = new Intent("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.action.LOAD", null, paramContext, Audio487563_PlaylistManager.class);
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", paramString);
        // A max age of 0 turns off the staleness check in loadPlaylist. An intent built elsewhere
        // without this extra falls back to one day (86400000 ms).
        intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or cannot be read. A failed load
     * writes ERROR_LOADING. On the cancelled path no status is written, so the caller's
     * cancellation check decides what is reported.
     */
    private Playlist loadPlaylist(String paramString, long paramLong) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader localPlaylistLoader = this.loader;
        Playlist localObject = null;
        if (localPlaylistLoader != null) {
            PlaylistStatus localPlaylistStatus;
            try {
                // The time is taken before reading, so a slow read does not count toward the
                // playlist's age.
                long l1 = System.currentTimeMillis();
                this.loader.load(this, paramString);
                if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
                    if (this.loader.hasFailed())
                        writeStatus(PlaylistStatus.ERROR_LOADING);
                    return (Playlist) localObject;
                }
                // A positive max age rejects playlists saved too long ago or with a future timestamp.
                long l2 = l1 - this.loader.timestamp;
                if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong))) {
                    writeStatus(PlaylistStatus.STALE);
                    return null;
                }
                localObject = this.loader.toPlaylist(this);
                writeStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded((Playlist) localObject);
                return (Playlist) localObject;
            } catch (FileNotFoundException localFileNotFoundException) {
                localPlaylistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
                localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after a caught IOException. A missing file is reported as NOT_FOUND and
            // other I/O errors as ERROR_LOADING.
            writeStatus(localPlaylistStatus);
        }
        return (Playlist) localObject;
    }

    /**
     * Reads the status persisted by writeStatus, so it works from any component without a running
     * service. UNKNOWN means nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager", 0);
        if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
            localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return localPlaylistStatus;
    }

    static void setCurrentPlaylist(Playlist paramPlaylist) {
        currentPlaylist = paramPlaylist;
    }

    /**
     * A null playlist or a null or empty file name skips the write and reports ERROR_SAVING. An
     * IOException falls through to the same error path.
     */
    private void savePlaylist(Playlist paramPlaylist, String paramString) {
        if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString))) {
            writeStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(paramPlaylist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, paramString);
                writeStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.broadcast.PLAYLIST_SAVED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                localIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", paramString);
                this.broadcastManager.sendBroadcast(localIntent);
                return;
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
            }
        }
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(paramString, null);
    }

    public static String getActionPrefix() {
        return "com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.";
    }

    /**
     * Keeps the in-memory status used in broadcasts and the persisted one in step. commit() writes
     * synchronously, so readers see the new value as soon as this returns.
     */
    private void writeStatus(PlaylistStatus paramPlaylistStatus) {
        this.status = paramPlaylistStatus;
        SharedPreferences localSharedPreferences = getSharedPreferences("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager", 0);
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("STATUS", paramPlaylistStatus.name());
                localEditor.commit();
            }
        }
    }

    /**
     * The error broadcast carries the current status name so receivers can tell which phase
     * failed. The file name and playlist id are added only when non-null.
     */
    private void broadcastError(String paramString1, String paramString2) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.STATUS", this.status.name());
        if (paramString1 != null)
            localIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", paramString1);
        if (paramString2 != null)
            localIntent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.PLAYLIST_ID", paramString2);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper paramContextWrapper) {
        return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load is cancelled on destroy, but a save is left to finish so the file is not left
        // half written.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent paramIntent) {
        if (paramIntent == null) {
            return;
        }
        String str1 = paramIntent.getAction();
        // LOADING is written before validation, so readers see activity even when the file name is
        // rejected straight after.
        if ("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.action.LOAD".equals(str1)) {
            writeStatus(PlaylistStatus.LOADING);
            String str2 = paramIntent.getStringExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME");
            long l = paramIntent.getLongExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((str2 == null) || ("".equals(str2))) {
                writeStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(str2, null);
                return;
            }
            Playlist localPlaylist3 = loadPlaylist(str2, l);
            // Checked after loading, so a cancel that arrives mid-load wins over a successful
            // result.
            if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                writeStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(str2, null);
                return;
            }
            if (localPlaylist3 != null) {
                Intent localIntent2 = new Intent();
                localIntent2.setAction("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent2.addCategory("android.intent.category.DEFAULT");
                // The static current playlist is replaced only after a successful, uncancelled
                // load.
                currentPlaylist = localPlaylist3;
                localIntent2.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", str2);
                localIntent2.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
                this.broadcastManager.sendBroadcast(localIntent2);
                return;
            }
            Intent localIntent1 = new Intent();
            localIntent1.setAction("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent1.addCategory("android.intent.category.DEFAULT");
            localIntent1.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.STATUS", this.status.name());
            localIntent1.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME", str2);
            this.broadcastManager.sendBroadcast(localIntent1);
            return;
        }
        // EXPAND rebuilds the current playlist from four string-array resources named in the
        // intent and can optionally save the result.
        if ("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.action.EXPAND".equals(str1)) {
            writeStatus(PlaylistStatus.EXPANDING);
            Playlist localPlaylist1 = currentPlaylist;
            if (localPlaylist1 == null) {
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is kept before expansion so error broadcasts can name the playlist even when
            // expansion yields nothing.
            String localObject1 = localPlaylist1.id;
            boolean save = false;
            int resFiles = paramIntent.getIntExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILES_RES_ID", 0);
            int resTitles = paramIntent.getIntExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.TITLES_RES_ID", 0);
            int resDescriptions = paramIntent.getIntExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int resTypes = paramIntent.getIntExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String saveTo = paramIntent.getStringExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME");
            // A null file name passes this test, but savePlaylist then reports ERROR_SAVING.
            if ((!"".equals(saveTo)) && (paramIntent.getBooleanExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                save = true;
            }
            Playlist localPlaylist2;
            if (this.cancelled) {
                writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, localPlaylist1.id);
                localPlaylist2 = null;
                return;
            } else if (localPlaylist1 != null) {
                Resources resources = getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(resFiles);
                        String[] titles = resources.getStringArray(resTitles);
                        String[] descriptions = resources.getStringArray(resDescriptions);
                        String[] types = resources.getStringArray(resTypes);
                        Playlist.PlaylistExpander localExpander = this.expander;
                        // Metadata is copied from the source playlist; only the tracks come from
                        // the resources.
                        localExpander.version = localPlaylist1.version;
                        localExpander.description = localPlaylist1.description;
                        localExpander.author = localPlaylist1.author;
                        localExpander.artwork = localPlaylist1.artwork;
                        localExpander.ownerClassName = localPlaylist1.ownerClassName;
                        localPlaylist2 = localExpander.expand(files, titles, descriptions, types).build();
                    } else {
                        localPlaylist2 = null;
                    }
                } else {
                    localPlaylist2 = null;
                }
            } else {
                localPlaylist2 = null;
            }
            // A cancel during addTracks or build takes priority over any result.
            if ((this.expander != null) && (this.expander.isCancelled())) {
                writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, localObject1);
                return;
            }
            if (localPlaylist2 != null) {
                writeStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(localPlaylist2);
                if (localPlaylist2 != null) {
                    Intent localIntent3 = new Intent();
                    localIntent3.setAction("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    localIntent3.addCategory("android.intent.category.DEFAULT");
                    // The expanded playlist replaces the current one before the save, so a later
                    // SAVE intent writes the same content.
                    currentPlaylist = localPlaylist2;
                    localIntent3.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
                    this.broadcastManager.sendBroadcast(localIntent3);
                }
                if (save) {
                    savePlaylist(localPlaylist2, saveTo);
                    return;
                }
            } else {
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, localObject1);
            }
            return;
        }
        if ("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.action.SAVE".equals(str1)) {
            // SAVE always writes the static current playlist; the intent supplies only the file
            // name.
            writeStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME"));
            return;
        }
        // CANCEL needs no work here; it is handled in onStartCommand.
    }

    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        // CANCEL is handled here, on the main thread, because onHandleIntent runs queued intents
        // one by one and would reach it only after the work it means to stop.
        if ((paramIntent != null) && ("com.priderex.bupeng.voicechat.Audio487563.PlaylistManager.action.CANCEL".equals(paramIntent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            // Stops the service, and onDestroy then cancels any loader or expander still pending
            // or running.
            stopSelf();
        }
        // Every intent, CANCEL included, is still passed on to the queue; onHandleIntent ignores
        // CANCEL.
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }
}
