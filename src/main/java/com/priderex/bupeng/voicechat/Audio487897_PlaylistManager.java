package com.priderex.bupeng.voicechat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service responsible for loading, expanding and saving Playlists.
 */
public class Audio487897_PlaylistManager extends IntentService {

  /**
   * Static, so it outlives each service instance; the load action sets it on success, and the
   * expand action reads it and replaces it with the expanded copy.
   */
  private static Playlist sCurrentPlaylist; // the currently-active expanded Playlist

  /**
   * Kept in memory for broadcastError, and mirrored into shared preferences by setStatus so
   * readStatus can see it from other components.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // service operation status, set before/after an operation or when it changes

  /**
   * Written from onStartCommand on the main thread while onHandleIntent runs on the worker thread,
   * hence volatile. It is never reset, so it stays true for the rest of this instance's life.
   */
  private volatile boolean cancelled; // set when a cancel request arrives

  private volatile Playlist.PlaylistLoader loader; // instance so can cancel if service is being destroyed

  private volatile Playlist.PlaylistExpander expander; // instance so can cancel if service is being destroyed

  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Audio487897_PlaylistManager() {
    super("Audio487897_PlaylistManager");
  }

  /**
   * @return Broadcast action prefix
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * @return Currently-expanded Playlist or null if not available
   */
  static Playlist getCurrentPlaylist() {
    return sCurrentPlaylist;
  }

  /**
   * Set current Playlist
   * @param current Playlist to set
   */
  static void setCurrentPlaylist(final Playlist current) {
    sCurrentPlaylist = current;
  }

  /**
   * @param context Context for which the service status should be retrieved
   * @return The current service operation status
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    // Falls back to UNKNOWN when no status has been persisted yet. valueOf throws if the stored
    // name is not a PlaylistStatus constant.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(KEY_STATUS)) {
        status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  /**
   * @param context Context for which the read status should be retrieved
   * @return True if service is in expanding status
   */
  static boolean isExpanding(final ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * @param context Context for which the read status should be retrieved
   * @return True if service is in saving or expanding status
   */
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING ||
           status == PlaylistStatus.EXPANDING;
  }

  /**
   * @param context Context for which the read status should be retrieved
   * @return True if service is in loading or expanding status
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING ||
           status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // if available & can be cancelled, stop the loader
    if (status != PlaylistStatus.SAVING && loader != null &&
        (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    // if available & can be cancelled, stop the expander
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {

      final String action = intent.getAction();

      // ---------------------------------------------------------------------
      // LOAD_PLAYLIST_ACTION
      // ---------------------------------------------------------------------
      if (LOAD_PLAYLIST_ACTION.equals(action)) {

        /*
         * Load a Playlist
         * 1.  Update status
         * 2.  Get filename and max-age from the intent; broadcast ERROR if no filename
         * 3.  Load the Playlist with the specified filename
         * 4.  If cancelled, update status & broadcast ERROR
         * 5.  If not loaded or not fresh enough, broadcast NOT_LOADED
         * 6.  If loaded, broadcast the filename & playlist ID
         */

        // 1. Update status
        setStatus(PlaylistStatus.LOADING);

        // 2. Get filename from intent (max age defaults to one day)
        final String filename = intent.getStringExtra(FILENAME_EXTRA);
        // The default of 86400000 ms is 24 h. createLoadIntent passes 0, which turns the age check
        // in loadPlaylist off.
        final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
            86400000L);

        // An empty or missing name leaves ERROR_LOADING as the broadcast status. The filename
        // extra is omitted when it is null.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // 3. Load playlist, trash if older than max age
        final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

        // 4. Check if task cancelled
        if (cancelled || (loader != null && loader.isCancelled()) ||
            (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        // 5. Playlist wasn't loaded or wasn't fresh enough
        if (playlist == null) {
          final Intent noLoadIntent = new Intent();
          noLoadIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
          noLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // broadcast status & filename
          noLoadIntent.putExtra(STATUS_EXTRA, status.name());
          noLoadIntent.putExtra(FILENAME_EXTRA, filename);
          broadcastManager.sendBroadcast(noLoadIntent);
          return;
        }

        // 6. Broadcast success
        if (playlist != null) {
          final Intent loadedIntent = new Intent();
          loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Only set on success; a failed or stale load keeps the previous current playlist.
          sCurrentPlaylist = playlist;
          // broadcast filename & playlist ID
          loadedIntent.putExtra(FILENAME_EXTRA, filename);
          loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
          broadcastManager.sendBroadcast(loadedIntent);
        }
      }

      // ---------------------------------------------------------------------
      // EXPAND_PLAYLIST_ACTION
      // ---------------------------------------------------------------------
      else if (EXPAND_PLAYLIST_ACTION.equals(action)) {

        /*
         * Expand the current Playlist using string-array resources.
         * 1.  Set status
         * 2.  Get playlist to expand; broadcast error if null
         * 3.  Get resource IDs for files, titles, descriptions and track types
         * 4.  Check if we need to save the expanded playlist
         * 5.  If cancelled, update status & broadcast error
         * 6.  Expand playlist
         * 7.  If expansion was cancelled or failed, update status & broadcast error
         * 8.  Otherwise broadcast new status & new Playlist ID
         * 9.  Save if required
         */

        // 1. Update status
        setStatus(PlaylistStatus.EXPANDING);

        // 2. Get playlist and exit if null
        final Playlist playlist = sCurrentPlaylist;
        // Expanding needs a prior successful load, or a setCurrentPlaylist call, to supply the
        // source playlist.
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // A zero resource ID from a missing extra makes getStringArray throw
        // Resources.NotFoundException, which this method does not catch.
        int filesResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int typesResId = 0;
        String filename = "";
        boolean saveExpandedPlaylist = false;

        if (playlist != null) {
          // 3. Get resource IDs for files, titles, descriptions and track types
          filesResId = intent.getIntExtra(FILES_RESID_EXTRA, 0);
          titlesResId = intent.getIntExtra(TITLES_RESID_EXTRA, 0);
          descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RESID_EXTRA, 0);
          typesResId = intent.getIntExtra(TYPES_RESID_EXTRA, 0);
          // 4. Check if we need to save the expanded playlist
          filename = intent.getStringExtra(FILENAME_EXTRA);
          // A null filename passes this test. In that case savePlaylist rejects it and broadcasts
          // ERROR_SAVING.
          saveExpandedPlaylist = (!"".equals(filename) &&
              intent.getBooleanExtra(SAVE_AFTER_EXPANDING_FLAG, false));
        }

        // 5. Check whether cancelled
        Playlist newPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else {
          // 6. Expand playlist
          if (playlist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // A new expander is built for each request and stored in the field, so onDestroy and
              // a cancel intent can reach it.
              expander = new Playlist.PlaylistExpander(
                  playlist.id,
                  playlist.name);

              if (expander != null) {
                // Expanded playlist is a separate object from the playlist being expanded
                String[] filesArray = resources.getStringArray(filesResId);
                String[] titlesArray = resources.getStringArray(titlesResId);
                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                String[] typesArray = resources.getStringArray(typesResId);
                // Copy settings from the original playlist
                expander.description = playlist.description;
                expander.author = playlist.author;
                expander.version = playlist.version;
                expander.artwork = playlist.artwork;
                expander.ownerClassName = playlist.ownerClassName;
                newPlaylist = expander.expand(filesArray,
                    titlesArray, descriptionsArray, typesArray).build();
              }

            }
          }
        }

        // 7. Check if expanding cancelled
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }

        // 7. Check if playlist was expanded
        if (newPlaylist != null) {

          // 8. Update status
          setStatus(PlaylistStatus.EXPANDED);

          // 8. Notify the audio service
          AudioService.onPlaylistExpanded(newPlaylist);

          // 8. Broadcast success
          if (newPlaylist != null) {
            final Intent expandedIntent = new Intent();
            expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Refresh current playlist
            sCurrentPlaylist = newPlaylist;
            // broadcast playlist id
            expandedIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
            broadcastManager.sendBroadcast(expandedIntent);
          }

          // 9. Save if required
          if (saveExpandedPlaylist) {
            // Runs after the EXPANDED broadcast, so receivers may see EXPANDED before the status
            // moves to SAVING and then SAVED or ERROR_SAVING.
            savePlaylist(newPlaylist, filename);
          }

        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlist.id);
        }
      }

      // ---------------------------------------------------------------------
      // SAVE_PLAYLIST_ACTION
      // ---------------------------------------------------------------------
      else if (SAVE_PLAYLIST_ACTION.equals(action)) {

        /*
         * Save an expanded Playlist to a specified file.
         * 1.  Set status
         * 2.  Get filename from intent
         * 3.  Check if Playlist current & valid, and filename is valid
         * 3a. If not, broadcast error and return
         * 4.  Save Playlist
         * 5.  Broadcast status & filename
         */

        // 1. Save playlist
        setStatus(PlaylistStatus.SAVING);

        // 2. Save file
        final String filename = intent.getStringExtra(FILENAME_EXTRA);
        // Saves whatever is current. A null playlist or filename makes savePlaylist broadcast
        // ERROR_SAVING.
        savePlaylist(sCurrentPlaylist, filename);
      }

      // ---------------------------------------------------------------------
      // CANCEL_PLAYLIST_ACTION
      // ---------------------------------------------------------------------
      else if (CANCEL_PLAYLIST_ACTION.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Ensure cancelled is updated immediately
    if (intent != null) {
      final String action = intent.getAction();
      // 1. Preemptive soft cancel
      if (CANCEL_PLAYLIST_ACTION.equals(action)) {
        // IntentService queues intents on one worker, so a CANCEL would otherwise wait behind the
        // running job. Handling it here on the main thread reaches the job while it runs.
        cancelled = true;
        // 2. Signal loader to cancel
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // 3. Signal expander to cancel
        if (expander != null) {
          expander.cancel();
        }
        // 4. Force cancel
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Load a playlist & update status.  If loaded, notify the audio service.
   * @param filename File to load
   * @param maxAgeMillis Maximum age in milliseconds for the loaded file to be considered fresh enough to keep
   * @return Loaded Playlist or null if could not be loaded
   */
  private Playlist loadPlaylist(
          final String filename,
          final long maxAgeMillis) {
    Playlist newPlaylist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        final long now = System.currentTimeMillis();
        // Perform the load
        loader.load(this, filename);
        // Check for cancelled or failed
        if (loader.isCancelled() || loader.hasFailed()) {
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return newPlaylist;
        } else {
          // The current time is taken before the load, so a slow load does not add to the measured
          // age.
          final long ageMillis = now - loader.timestamp;
          // Check that age is OK
          if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
            return null;
          } else {
            newPlaylist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Notify the audio service
            AudioService.onPlaylistLoaded(newPlaylist);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return newPlaylist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    /*
     * Save playlist to file
     */
    if (playlist != null && filename != null && !"".equals(filename)) {

      setStatus(PlaylistStatus.SAVING);
      // Reuses the loader field, which onDestroy checks against SAVING before cancelling it.
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader == null) {
        return;
      }
      try {
        // Save to the specified file
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // Broadcast success
        final Intent savedIntent = new Intent();
        savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // broadcast name of saved playlist
        savedIntent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(savedIntent);
        return;
      } catch (IOException io) {
        io.printStackTrace();
      }
    }
    // Reached for invalid arguments and for an IOException alike; the success path returns before
    // this point.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);

  }

  /**
   * Broadcast an error.
   *
   * @param filename    Filename being processed, or null if none
   * @param playlistId  Playlist ID, or null if none
   */
  private void broadcastError(
      String filename,
      String playlistId) {
    final Intent errorIntent = new Intent();
    errorIntent.setAction(PLAYLIST_ERROR_BROADCAST);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

    // The current status goes in the broadcast, so callers must set it before calling this method.
    errorIntent.putExtra(STATUS_EXTRA, status.name());
    if (filename != null) {
      errorIntent.putExtra(FILENAME_EXTRA, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

  /**
   * Set the service status & remember it
   *
   * @param status Service status to set.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    // Persist it
    final SharedPreferences prefs = getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor speditor = prefs.edit();
      if (speditor != null) {
        speditor.putString(KEY_STATUS, status.name());
        // commit writes synchronously, so readStatus in another component sees the new value as
        // soon as this returns.
        speditor.commit();
      }
    }
  }

  /**
   * Service intent action prefix.
   */
  private static final String ACTION_PREFIX = "com.priderex.bupeng.voicechat.Audio487897.PlaylistManager.";

  /**
   * Intent extra prefix.
   */
  private static final String EXTRA_PREFIX = "com.priderex.bupeng.voicechat.PlaylistManager.";

  /**
   * Preferences holding the persisted service status.
   */
  private static final String PREFS_NAME = "com.priderex.bupeng.voicechat.Audio487897.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";

  private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

  private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
  private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
  private static final String FILES_RESID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String TITLES_RESID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String DESCRIPTIONS_RESID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String TYPES_RESID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String SAVE_AFTER_EXPANDING_FLAG = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String LOAD_PLAYLIST_ACTION = ACTION_PREFIX + "action.LOAD";
  private static final String EXPAND_PLAYLIST_ACTION = ACTION_PREFIX + "action.EXPAND";
  private static final String SAVE_PLAYLIST_ACTION = ACTION_PREFIX + "action.SAVE";
  private static final String CANCEL_PLAYLIST_ACTION = ACTION_PREFIX + "action.CANCEL";

  /**
   * @param context  Context used to build the intent
   * @param filename Filename to load
   * @return Start load service intent, with no maximum age
   */
  static Intent createLoadIntent(
      final Context context,
      final String filename) {

    final Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audio487897_PlaylistManager.class);
    intent.putExtra(FILENAME_EXTRA, filename);
    // Zero disables the freshness check, so any saved copy is accepted.
    intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
    return intent;
  }
}
