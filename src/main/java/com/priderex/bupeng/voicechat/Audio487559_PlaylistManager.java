/*
 * Runs playlist jobs one intent at a time on IntentService's worker thread: ACTION_LOAD reads a
 * saved playlist, ACTION_EXPAND builds a new one from the current playlist and four string-array
 * resources, and ACTION_SAVE writes the current playlist. Outcomes go out as local broadcasts, and
 * each PlaylistStatus is persisted in SharedPreferences so the static status helpers work from
 * other components. The static currentPlaylist, replaced by each successful load or expand, is
 * what expand and save act on. ACTION_CANCEL is handled on the main thread in onStartCommand; the
 * worker checks for cancellation after each long step.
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

public class Audio487559_PlaylistManager extends IntentService
{

    /**
     * Action strings pick the branch in onHandleIntent; ACTION_CANCEL takes effect in
     * onStartCommand instead and does nothing once it reaches the worker.
     */
    public static final String ACTION_CANCEL = "com.priderex.bupeng.voicechat.Audio487559.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.priderex.bupeng.voicechat.Audio487559.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.priderex.bupeng.voicechat.Audio487559.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.priderex.bupeng.voicechat.Audio487559.PlaylistManager.action.SAVE";
    /**
     * Static, so the playlist outlives each instance of the service within the process.
     */
    private static Playlist currentPlaylist;
    /**
     * Sent for cancellations and for failures other than a load that returns no playlist, carrying
     * EXTRA_STATUS plus the filename or playlist id when known.
     */
    public static final String ERROR = "com.priderex.bupeng.voicechat.Audio487559.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.FILES_RES_ID";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * ACTION_LOAD uses 86400000 ms, one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.priderex.bupeng.voicechat.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.priderex.bupeng.voicechat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.priderex.bupeng.voicechat.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PLAYLIST_EXPANDED = "com.priderex.bupeng.voicechat.Audio487559.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_LOADED = "com.priderex.bupeng.voicechat.Audio487559.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.priderex.bupeng.voicechat.Audio487559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED = "com.priderex.bupeng.voicechat.Audio487559.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * reads and writes these fields on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status; other components read the persisted copy through
     * readStatus instead.
     */
    private volatile PlaylistStatus status;

    public Audio487559_PlaylistManager()
    {
        super("Audio487559_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved playlist however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio487559_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, or the file is missing or
     * unreadable. The status is set for each but the first.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        boolean error = false;
        // Kept in a field so a cancel on the main thread can mark this loader cancelled while load
        // runs.
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
            try
            {
                long loadTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null with no status change; onHandleIntent then sees
                // loader.isCancelled and records CANCELLED_LOADING.
                if(loader.isCancelled() || loader.hasFailed()) {
                    if(loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // loadTime becomes the age of the saved data; e.g. now 100000 and timestamp 40000
                // give 60000 ms, which is stale if maxAgeMillis is 30000.
                loadTime -= loader.timestamp;
                // A negative age, meaning a timestamp later than now, also counts as stale when a
                // positive limit is set.
                if(maxAgeMillis <= 0L)
                    error = false;
                else
                if(loadTime < 0L || loadTime > maxAgeMillis)
                    error = true;
                if(error)
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Only a fresh load reaches here; AudioService is told before onHandleIntent
                // broadcasts PLAYLIST_LOADED.
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch(FileNotFoundException e)
            {
                // FileNotFoundException is an IOException, so this catch must stay first to report
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        return null;
    }

    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        // UNKNOWN when no status was ever written; PlaylistStatus.valueOf throws
        // IllegalArgumentException if the stored text names no constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE; this file name must match the one setStatus writes to.
        SharedPreferences prefs = contextwrapper.getSharedPreferences("com.priderex.bupeng.voicechat.Audio487559.PlaylistManager", 0);
        if(prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPreferencesPrefix() {
        return "com.priderex.bupeng.voicechat.Audio487559.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE act on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, and an IOException all end in ERROR_SAVING plus
     * an ERROR broadcast; success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves the loader alone, so a save is not
            // cancelled midway.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later cancel or onDestroy sees this save loader
            // rather than an earlier load's.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);

                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.priderex.bupeng.voicechat.Audio487559.PlaylistManager", 0);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                // commit writes synchronously, so the status is stored before the caller goes on
                // to broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Every caller sets the failure status first, because EXTRA_STATUS is taken from the status
     * field.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they report whatever was last written even when
     * no service is running.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        boolean flag = false;
        if(readStatus(contextwrapper) == PlaylistStatus.EXPANDING)
            flag = true;
        return flag;
    }

    /**
     * EXPANDING counts as loading too, so during ACTION_EXPAND both isLoading and isExpanding
     * return true.
     */
    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        boolean flag;
        if(playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        boolean flag;
        if(playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any onHandleIntent call, and every broadcast path depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancels a load or expand still in progress; a save is left to finish because the status
        // is SAVING.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored without touching the status.
        if(intent == null) {
            return;
        }

        String action = intent.getAction();
        Playlist playlist = null;

        if (ACTION_LOAD.equals(action)) {
            Playlist newPlaylist = null;
            // LOADING is persisted before the filename is checked, so isLoading is true for the
            // whole job.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is missing; createLoadIntent always sets it to 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && ! "".equals(filename)) {
                newPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading because a cancel can arrive from the main thread during
                // it; this overrides any status loadPlaylist set, and an expander left cancelled
                // by an earlier ACTION_EXPAND in this instance also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);


                    return;
                }
            } else {
                // A null or empty filename fails at once with ERROR_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);


                return;
            }
            // A null result reports PLAYLIST_NOT_LOADED with whatever status loadPlaylist stored,
            // such as STALE, NOT_FOUND or ERROR_LOADING, rather than an ERROR broadcast.
            if (newPlaylist == null) {

                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_NOT_LOADED);
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);


                return;
            } else {

                if (newPlaylist == null) {
                    return;
                }
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_LOADED);
                broadcast.addCategory("android.intent.category.DEFAULT");
                // currentPlaylist is replaced only on a successful load, and before the broadcast,
                // so receivers can read it through getCurrentPlaylist.
                currentPlaylist = newPlaylist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(broadcast);



                return;
            }


        }
        else
        if(ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works from the current playlist; without one it fails with ERROR_EXPANDING
            // and no playlist id.
            Playlist sourcePlaylist = currentPlaylist;
            if(sourcePlaylist != null)
            {
                String playlistId = sourcePlaylist.id;
                boolean saveAfterExpanding = false;
                // The four array ids default to 0, which names no resource, so getStringArray
                // would throw Resources.NotFoundException for any extra left out.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING after the expand has already succeeded.
                if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                    saveAfterExpanding = true;
                // A cancel already received skips the expand entirely.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else
                if(sourcePlaylist != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        // Stored in the field so onStartCommand or onDestroy can cancel it while
                        // expand runs.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if(expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander newExpander = expander;
                            // The id and name go in through the constructor; the remaining
                            // metadata is copied here before expand is called.
                            newExpander.author = sourcePlaylist.author;
                            newExpander.description = sourcePlaylist.description;
                            newExpander.version = sourcePlaylist.version;
                            newExpander.artwork = sourcePlaylist.artwork;
                            newExpander.ownerClassName = sourcePlaylist.ownerClassName;
                            playlist = newExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expand wins even if a playlist was built, and currentPlaylist is
                // then left unchanged.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Passes the expanded result, not the source playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if(playlist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED);
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        // Replaced before the broadcast, so receivers calling getCurrentPlaylist
                        // get the expanded playlist.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs after PLAYLIST_EXPANDED is sent, so receivers see that broadcast
                    // before PLAYLIST_SAVED or the save error.
                    if(saveAfterExpanding)
                    {
                        savePlaylist(playlist, filename);
                        return;
                    }
                } else
                {
                    // Reached when getResources returned null or build produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        } else
        if(ACTION_SAVE.equals(action))
        {
            // Saves currentPlaylist as it stands; if it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        } else
        {
            // cancelling is handled in onStartCommand
            ACTION_CANCEL.equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, so it can flag cancellation while onHandleIntent is still busy
        // with an earlier intent.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if(expander != null)
                expander.cancel();
            // stopSelf leads to onDestroy, which repeats the cancel checks; the cancel intent is
            // still passed to super, and if it reaches onHandleIntent it does nothing there.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
