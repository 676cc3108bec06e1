/*
 * Handles load, expand and save requests one at a time on the IntentService worker thread and
 * answers each with a local broadcast. Every status change goes both into a volatile field and
 * into SharedPreferences under "STATUS", so the static helpers can report progress from any
 * context without a service instance. The loaded or expanded playlist lives in a static field that
 * callers read and replace through getCurrentPlaylist and setCurrentPlaylist. Cancel requests are
 * handled in onStartCommand on the main thread while the worker may still be busy: it sets a flag,
 * cancels whichever loader or expander is stored in the fields, and stops the service.
 */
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
 * Loads, expands or saves the current playlist in the background and reports
 * the result through local broadcasts.
 * 
 * Example usage:
 * 
 * Intent intent = new Intent(Audio487557_PlaylistManager.createLoadIntent(context, filename));
 * context.startService(intent);
 */
public class Audio487557_PlaylistManager extends IntentService
{
    /**
     * Name of the preferences file that holds the persisted status; getPrefix returns it with a
     * trailing dot.
     */
    private static final String PREFS_NAME = "com.priderex.bupeng.voicechat.Audio487557.PlaylistManager";
	private static final String ACTION_LOAD = "com.priderex.bupeng.voicechat.Audio487557.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.priderex.bupeng.voicechat.Audio487557.PlaylistManager.action.EXPAND";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.priderex.bupeng.voicechat.Audio487557.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.priderex.bupeng.voicechat.Audio487557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_SAVE = "com.priderex.bupeng.voicechat.Audio487557.PlaylistManager.action.SAVE";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.priderex.bupeng.voicechat.Audio487557.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.priderex.bupeng.voicechat.Audio487557.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.priderex.bupeng.voicechat.Audio487557.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.priderex.bupeng.voicechat.PlaylistManager.extra.STATUS";
	private static final String ACTION_CANCEL_LOADING_OR_EXPANDING = "com.priderex.bupeng.voicechat.Audio487557.PlaylistManager.action.CANCEL";
	/**
	 * Static, so it outlives any single service instance and is shared with the callers of the
	 * static accessors.
	 */
	private static Playlist s_playlist = null;
	/**
	 * Volatile because the worker thread assigns it and the main thread reads it in onStartCommand
	 * and onDestroy to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never reset, so once a cancel arrives every later load or
	 * expand handled by this instance reports as cancelled.
	 */
	private volatile boolean cancelled = false; // True once loading or expanding has been cancelled.
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * @param context
	 * @param filename
	 * @return Intent used to load the specified filename, with no maximum file age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio487557_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the freshness check in loadPlaylistFile; without this
		// extra, onHandleIntent defaults to one day.
		intent.putExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
    public Audio487557_PlaylistManager()
    {
        super("Audio487557_PlaylistManager");
    }

    /**
     * Returns a playlist only when loading succeeded, was not cancelled and the file is fresh
     * enough; otherwise it returns null with the reason left in status. The loader is kept in a
     * field so a cancel from onStartCommand can reach it mid-load.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs)
    {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null)
    	{
	    	// UNKNOWN here means no error was seen; a cancelled load sets no status, so the status
	    	// stays LOADING until onHandleIntent sets CANCELLED_LOADING.
	    	PlaylistStatus statusOnError = PlaylistStatus.UNKNOWN;
	    	try
	    	{
	    		// The time is taken before loading, so a slow load does not add to the file's age.
	    		final long nowMillisecs = System.currentTimeMillis();
				loader.load(Audio487557_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) // Not cancelled nor had an error
				{
					final long fileModifiedAgeMillisecs = nowMillisecs - loader.timestamp; // A file modified in the future counts as stale.
		    		// Example: now 10,000,000 ms, timestamp 9,000,000 ms and a maximum of
		    		// 86,400,000 ms give an age of 1,000,000 ms, so the file is fresh. With a
		    		// maximum of 500,000 ms it would be STALE and return null.
		    		if (maxAgeMillisecs <= 0 || (fileModifiedAgeMillisecs >= 0 && fileModifiedAgeMillisecs <= maxAgeMillisecs))
		    		{
						playlist = loader.toPlaylist(Audio487557_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
		    		}
		    		else
		    			setStatus(PlaylistStatus.STALE);
	    		}
				else if (loader.hasFailed())
					statusOnError = PlaylistStatus.ERROR_LOADING;
			}
			catch (FileNotFoundException e)
			{
				statusOnError = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				statusOnError = PlaylistStatus.ERROR_LOADING;
			}
	    	if (statusOnError != PlaylistStatus.UNKNOWN)
	    		setStatus(statusOnError);
    	}
    	return playlist;
    }
    
    /**
     * Reads the persisted status, so it works from any context; with no stored key it is UNKNOWN,
     * and a stored name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
    }

    public static String getPrefix()
    {
    	return PREFS_NAME + ".";
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	s_playlist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
     * with an error broadcast, as does an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
		boolean savedOk = false;
    	if (playlist != null && filename != null && !"".equals(filename))
    	{
    		setStatus(PlaylistStatus.SAVING);
        	// This replaces the loader field with a wrapper for the save, which is why onDestroy
        	// leaves the loader alone while the status is SAVING.
        	loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(Audio487557_PlaylistManager.this, filename);
					savedOk = true;
					setStatus(PlaylistStatus.SAVED);
					final Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
				return;
    	}
    	
		if (!savedOk)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }
    
    /**
     * commit writes synchronously, so the new status is stored before the caller goes on to
     * broadcast.
     */
    private void setStatus(PlaylistStatus status)
    {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
	    		prefsEditor.putString("STATUS", status.name());
	    		prefsEditor.commit();
			}
		}
    }
	
	/**
	 * The extra carries the current status name, so every caller sets the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return s_playlist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context
	 * @return Whether the service is either loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override public void onCreate()
	{
		super.onCreate();
		// Must exist before onHandleIntent runs; IntentService calls onCreate first.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Loads, expands or saves the playlist.
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, one intent at a time, in the order they were queued.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename check, so a missing filename moves from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxfileAgeMillisecs = intent.getLongExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // One day by default.
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylistFile(filename, maxfileAgeMillisecs);
					// Cancel flags are checked after the load, so a load cancelled while running
					// reports CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is updated before the broadcast, so receivers
							// that call getCurrentPlaylist see the new one.
							s_playlist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
					}
					else
					{
						// Error - broadcast that loading has failed.
						final Intent localIntent = new Intent();
						// Covers STALE, NOT_FOUND and ERROR_LOADING; the status set by
						// loadPlaylistFile travels in EXTRA_STATUS so receivers can tell them
						// apart.
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever playlist the last load or expand left in the static field.
				final Playlist loadedPlaylist = s_playlist;
				if (loadedPlaylist != null)
				{
					final String playlistId = loadedPlaylist.id;
					// An absent extra gives id 0, for which getStringArray below throws
					// Resources.NotFoundException.
					final int filesId = intent.getIntExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saving = ("".equals(filename) ? false : intent.getBooleanExtra("com.priderex.bupeng.voicechat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					final Playlist expandedPlaylist;
					if (cancelled)
					{
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// Stored in the field so a cancel from onStartCommand can stop the
							// expansion while it runs.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null)
							{
								final String[] expandedFiles, expandedTitles, expandedDescriptions, expandedTypes;
								expandedFiles = res.getStringArray(filesId);
								expandedTitles = res.getStringArray(titlesId);
								expandedDescriptions = res.getStringArray(descriptionsId);
								expandedTypes = res.getStringArray(trackTypesId);
								expander.artwork = loadedPlaylist.artwork;
								expander.version = loadedPlaylist.version;
			      			    expander.description = loadedPlaylist.description;
								expander.author = loadedPlaylist.author;
								expander.ownerClassName = loadedPlaylist.ownerClassName;

								expandedPlaylist = expander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTypes).build();
							}
							else
								expandedPlaylist = null;
						}
						else
							expandedPlaylist = null;
					}
					else
						expandedPlaylist = null;
					
					// Cancellation is checked before success, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// Notified with the expanded playlist, which s_playlist is set to below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							final Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							s_playlist = expandedPlaylist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
  	  					    broadcastManager.sendBroadcast(localIntent);
						}
						
						// The save runs after the expanded broadcast, so the status moves from
						// EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (saving)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No playlist is loaded, so the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is loaded, savePlaylist reports ERROR_SAVING.
				savePlaylist(s_playlist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL_LOADING_OR_EXPANDING.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
    }
	
	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
		// the loader or expander while the worker thread is still busy. The cancel intent is still
		// passed to super and later reaches the empty branch in onHandleIntent.
		if (intent != null && ACTION_CANCEL_LOADING_OR_EXPANDING.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();

			// Requests that the service stop whatever is still queued, which leads to onDestroy
			// cancelling any loader or expander still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
