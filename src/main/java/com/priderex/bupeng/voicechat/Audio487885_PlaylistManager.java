/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the result in a static current playlist that other classes read and replace through
 * the static accessors. Each job records its progress through setStatus, which keeps the status
 * both in a field and in private shared preferences, so the static helpers can query it from
 * outside the service. Outcomes go out as local broadcasts that carry the filename, the playlist
 * id or the status name. Cancel intents are caught in onStartCommand on the main thread, so they
 * can stop a job that is still running on the worker thread.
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

public class Audio487885_PlaylistManager extends IntentService {

	/**
	 * Shared preferences file that holds the persisted status; readStatus and setStatus must use
	 * the same name for the static queries to see the service's progress.
	 */
	private static final String PREFS_NAME = 
			"com.priderex.bupeng.voicechat.Audio487885.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_PREFIX = 
			"com.priderex.bupeng.voicechat.Audio487885.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String BROADCAST_PREFIX = 
			"com.priderex.bupeng.voicechat.Audio487885.PlaylistManager.broadcast.";
	private static final String BROADCAST_ERROR = 
			BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String EXTRA_PREFIX = 
			"com.priderex.bupeng.voicechat.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =  
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			Audio487885_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; load and expand set it, and the expand and save actions read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because cancel and onDestroy run on the main thread and touch these objects while
	 * the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by cancel and never cleared within this instance; the load branch checks it after
	 * loading, and the expand branch checks it before expanding.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio487885_PlaylistManager () {
		super ("Audio487885_PlaylistManager");
	}

	private static Intent createBaseIntent (String action, Context context) {
		return new Intent (action, null, context, Audio487885_PlaylistManager.class);
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a stored copy of any age is
	 * accepted.
	 */
	static Intent createLoadIntent (Context context, String playlistFile) {
		Intent intent = createBaseIntent (ACTION_LOAD, context);
		intent.putExtra (EXTRA_FILENAME, playlistFile);
		intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancellation, failure, staleness or a missing file. The status is set on
	 * every path except a cancelled loader, which the caller detects and reports itself.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus error = null;

		loader = new Playlist.PlaylistLoader ();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// started, not from when it ended.
				long now = System.currentTimeMillis ();
				loader.load (this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus (PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: with a max age of 1000 and a stored timestamp 1500 ms before now, the
				// age is 1500, which is over the limit, so the result is STALE and null is
				// returned; a timestamp later than now gives a negative age, which is also STALE.
				long age = now - loader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					error = PlaylistStatus.STALE;
				} else {
					playlist = loader.toPlaylist (this);
					setStatus (PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent stores it as the
					// current playlist and broadcasts it.
					AudioService.onPlaylistLoaded (playlist);
					return playlist;
				}
			} catch (FileNotFoundException e1) {
				error = PlaylistStatus.NOT_FOUND;
			} catch (IOException e1) {
				e1.printStackTrace ();
				error = PlaylistStatus.ERROR_LOADING;				
			}
			// Only the STALE, NOT_FOUND and IOException paths reach this line, so error is never
			// null here.
			setStatus (error);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key has never been written; if the stored name matches no
	 * PlaylistStatus constant, valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains (PREF_STATUS)) {
				String statusString = settings.getString (PREF_STATUS, PlaylistStatus.UNKNOWN.name ());
				playlistStatus = PlaylistStatus.valueOf (statusString);
			}
		}
		return playlistStatus;
	}

	public static String getActionPrefix () {
		return "com.priderex.bupeng.voicechat.Audio487885.PlaylistManager.";
	}

	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * On success the status goes from SAVING to SAVED and a saved broadcast is sent; a null
	 * playlist, a null or empty filename, or an IOException leads to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		boolean saved = false;
		if ( (playlist != null) && (filename != null) && (! "".equals (filename)) ) {
			setStatus (PlaylistStatus.SAVING);
			// Replacing the shared loader lets cancel and onDestroy see the save's loader;
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader (playlist);
			if (loader != null) {
				try {
					loader.save (this, filename);
					saved = true;
					setStatus (PlaylistStatus.SAVED);
					Intent intent = new Intent ();
					intent.setAction (BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra (EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast (intent);
				} catch (IOException e1) {
					// Handled below.
					e1.printStackTrace ();
				}
			}
		}
		if (! saved) {
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
		}
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus in another component sees the
	 * new value; broadcastError reads the field copy.
	 */
	private void setStatus (PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences settings = getSharedPreferences (PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit ();
			if (editor != null) {
				editor.putString (PREF_STATUS, newStatus.name ());
				editor.commit ();
			}
		}
	}

	/**
	 * The extra reports the current status, so callers must call setStatus before this method.
	 */
	private void broadcastError (String filename, String playlistId) {
		Intent intent = new Intent ();
		intent.setAction (BROADCAST_ERROR);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_STATUS, status.name ());
		if (filename != null) {
			intent.putExtra (EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast (intent);
	}

	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}

	static boolean isExpanding (ContextWrapper contextWrapper) {
		return (readStatus (contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus (contextWrapper);
		return (status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus (contextWrapper);
		return (status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate () {
		super.onCreate ();
		broadcastManager = LocalBroadcastManager.getInstance (this);
	}

	@Override
	public void onDestroy () {
		// A loader is not cancelled while the status is SAVING, so a save that is in progress is
		// not marked cancelled when the service is destroyed.
		if ( (status != PlaylistStatus.SAVING)
				&& (loader != null) 
				&& (loader.isPending() || loader.isRunning()) ) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ( (expander != null)
				&& (expander.isPending() || expander.isRunning()) ) {
			expander.cancel ();
		}
		super.onDestroy ();
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			final String action = intent.getAction ();
			if (ACTION_LOAD.equals (action)) {

				// Load a playlist. The Intent extras must include the
				// filename key EXTRA_FILENAME (key FILENAME).

				setStatus (PlaylistStatus.LOADING);

				Playlist playlist = null;

				// Load the playlist. 
				final String filename = intent.getStringExtra (EXTRA_FILENAME);
				// This default applies only when the extra is absent; createLoadIntent always sets
				// 0.
				long maxAgeMillisecs = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				if ( (filename != null) && (! "".equals (filename)) ) {
					playlist = loadPlaylist (filename, maxAgeMillisecs);

					// Cancellation is checked before the playlist, because loadPlaylist returns
					// null on a cancelled loader without setting a status; this branch sets
					// CANCELLED_LOADING.
					if ( (cancelled)
							|| ( (loader != null) && loader.isCancelled() ) 
							|| ( (expander != null) && expander.isCancelled() ) ) {

						// Loading was cancelled. Ignore the load request and cause no
						// mischief.

						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					} else if (playlist != null) {

						// The playlist was loaded. Notify the activity.

						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent ();
							playlistLoadedIntent.setAction (BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
							Audio487885_PlaylistManager.currentPlaylist = playlist;

							// Let the Intent listeners know about the new playlist.
							playlistLoadedIntent.putExtra (EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast (playlistLoadedIntent);
						}  
					} else {

						// There was an error loading the playlist. Notify the activity.

						Intent playlistNotLoadedIntent = new Intent ();
						playlistNotLoadedIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra (EXTRA_STATUS, status.name ());
						playlistNotLoadedIntent.putExtra (EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast (playlistNotLoadedIntent);
					} 
				} else {
					// Reached when the filename is null or empty.
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}

			}
			else if (ACTION_EXPAND.equals (action)) {

				// Expand the current playlist. The Intent extras must include
				// the resource IDs of the arrays of file names, titles,
				// descriptions and track types (EXTRA_FILES_RES_ID,
				// EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID and
				// EXTRA_TRACK_TYPES_RES_ID). If EXTRA_SAVE_AFTER_EXPANDING is
				// set, the expanded playlist is then saved to the file named
				// by EXTRA_FILENAME.

				setStatus (PlaylistStatus.EXPANDING);
				Playlist playlist = Audio487885_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra (EXTRA_FILENAME);
					// With a null filename, "".equals returns false, so save can still be true;
					// savePlaylist then reports ERROR_SAVING.
					boolean save = (! "".equals (filename))
							&& intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlist.id);
						return;
					} else if (playlist != null) {

						Resources r = getResources ();
						if (r != null) {
							// The expander reuses the current playlist's id and name, and the next
							// lines copy its other metadata, so the expanded playlist keeps them.
							expander = new Playlist.PlaylistExpander (playlist.id, playlist.name);
							if (expander != null) {
								String[] filenames = r.getStringArray (filesResId);
								String[] titles = r.getStringArray (titlesResId);
								String[] descriptions = r.getStringArray (descriptionsResId);
								String[] trackTypes = r.getStringArray (trackTypesResId);

								expander.version = playlist.version;
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.ownerClassName = playlist.ownerClassName;

								newPlaylist = expander.expand (filenames, titles, descriptions, trackTypes).build ();
							}
						}
					}

					// A cancel that arrives during expansion is checked before the result, so a
					// playlist that was built anyway is discarded.
					if ( (expander != null) && expander.isCancelled () ) {

						// Expanding was cancelled. Ignore the expand request and cause no
						// mischief.

						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistId);
					} else if (newPlaylist != null) {

						// The playlist was expanded. Notify the activity.

						setStatus (PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, and listeners receive
						// its id.
						AudioService.onPlaylistExpanded (newPlaylist);
						if (newPlaylist != null) {
							Intent playlistExpandedIntent = new Intent ();
							playlistExpandedIntent.setAction (BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory (Intent.CATEGORY_DEFAULT);
							// The expanded play list is now the current play list.
							Audio487885_PlaylistManager.currentPlaylist = newPlaylist;
							// Let the Intent listeners know about the new playlist.
							playlistExpandedIntent.putExtra (EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast (playlistExpandedIntent);
						}

						// The save runs after the expanded playlist has become current and been
						// broadcast, so the status moves from EXPANDED to SAVING and then to SAVED
						// or ERROR_SAVING.
						if (save) {
							savePlaylist (newPlaylist, filename);
						}
					} else {

						// There was an error expanding the playlist. Notify the activity.

						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, playlistId);
					} 
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}

			} else if (ACTION_SAVE.equals (action)) {
				setStatus (PlaylistStatus.SAVING);
				// Save the current playlist.
				Playlist playlist = Audio487885_PlaylistManager.currentPlaylist;
				// Saves the static current playlist; if none has been loaded, savePlaylist reports
				// ERROR_SAVING.
				String filename = intent.getStringExtra (EXTRA_FILENAME);
				savePlaylist (playlist, filename);
			}
			else if (ACTION_CANCEL.equals (action)) {

				// Handled in onStartCommand.
			} 
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction ();
			// This runs on the main thread, so it takes effect while a job is running; super still
			// queues the intent, and its branch in onHandleIntent does nothing.
			if (ACTION_CANCEL.equals (action)) {
				cancel ();
			}
		}
		return super.onStartCommand (intent, flags, startId);
	}

	/**
	 * stopSelf leads to onDestroy, which checks the loader and expander again and cancels them if
	 * they are pending or running.
	 */
	void cancel () {
		cancelled = true;

		if (loader != null) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null) {
			expander.cancel ();
		}
		stopSelf ();
	}

}
