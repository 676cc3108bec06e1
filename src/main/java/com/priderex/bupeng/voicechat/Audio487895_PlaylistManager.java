/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. The current status is kept in a volatile field
 * and also written to private SharedPreferences under "STATUS", so the static helpers can read it
 * from any ContextWrapper. A loaded or expanded playlist is stored in the static currentPlaylist
 * and handed to AudioService. Expand and save both work on currentPlaylist, so a successful load
 * or a setCurrentPlaylist call has to come first. A cancel request is handled in onStartCommand on
 * the main thread, which sets flags that the worker checks.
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

public class Audio487895_PlaylistManager extends IntentService {
	public static String getActionPrefix() {
		return "com.priderex.bupeng.voicechat.Audio487895.PlaylistManager.";
	}

	/**
	 * Reads the persisted status rather than the instance field, so the result reflects the last
	 * setStatus call even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = getStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = getStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. If the stored string matches no constant
	 * name, valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// This preference file name must match the one setStatus writes to, or the stored status
		// will never be seen here.
		SharedPreferences prefs = ctxWrapper.getSharedPreferences("com.priderex.bupeng.voicechat.Audio487895.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private static final String ACTION_LOAD = "com.priderex.bupeng.voicechat.Audio487895.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.priderex.bupeng.voicechat.Audio487895.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.priderex.bupeng.voicechat.Audio487895.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.priderex.bupeng.voicechat.Audio487895.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "com.priderex.bupeng.voicechat.Audio487895.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.priderex.bupeng.voicechat.Audio487895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.priderex.bupeng.voicechat.Audio487895.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.priderex.bupeng.voicechat.Audio487895.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.priderex.bupeng.voicechat.Audio487895.PlaylistManager.broadcast.ERROR";

	/**
	 * Static so the playlist outlives this instance, because an IntentService stops itself once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Replaced by each load and by each save, so at any moment it refers to the most recent
	 * operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
	 * accepted. An intent without this extra falls back to STALE_THRESHOLD_MILLISECS instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio487895_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns a playlist only when the load finished without being cancelled or failing and the
	 * file's age is within maxAgeMillis; that path also sets FRESH. For example, with a max age of
	 * 86,400,000 and a timestamp 90,000,000 ms before start, the file is marked STALE and null is
	 * returned. A cancelled load that did not fail leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist nextPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The start time is taken before loading, so time spent reading the file does not
				// count toward the age.
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = (start - loader.timestamp);
					// When maxAgeMillis is positive, a negative age (a timestamp after start) is
					// also treated as stale.
					if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
						nextPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(nextPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
						nextPlaylist = null;
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return nextPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * commit() writes synchronously, so once this returns, getStatus called from another thread
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus st) {
		status = st;
		SharedPreferences prefs = getSharedPreferences("com.priderex.bupeng.voicechat.Audio487895.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", st.name());
				editor.commit();
			}
		}
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a save in progress is not marked as cancelled
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all lead to ERROR_SAVING plus
	 * an error broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename, then
	 * returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends the current status name so receivers can tell which stage failed. The filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	static final String EXTRA_FILENAME = "com.priderex.bupeng.voicechat.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING 	= "com.priderex.bupeng.voicechat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.priderex.bupeng.voicechat.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.priderex.bupeng.voicechat.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.priderex.bupeng.voicechat.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day. This is the default max age for load
	 * intents that carry no age extra.
	 */
	static final long STALE_THRESHOLD_MILLISECS = 24*60*60*1000L;

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist nextPlaylist;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so that isLoadingOrExpanding reports true for the
				// whole duration of the load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, STALE_THRESHOLD_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					nextPlaylist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The result is delivered only if no cancellation was seen: not the service-wide
				// flag, and not the loader's or expander's own state. Otherwise the status becomes
				// CANCELLED_LOADING and an error is broadcast.
				if (!cancelled
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
					if (nextPlaylist != null) {
						if (nextPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is updated before the broadcast is sent, so
							// receivers that call getCurrentPlaylist already get the new playlist.
							currentPlaylist = nextPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, nextPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						return;
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left behind, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
						return;
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
				}
				// Reached only through the cancellation branch, because both delivery paths above
				// return.
				broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local snapshot shadows the static field, so the whole expansion works on a
				// single playlist even if the field changes partway through.
				Playlist currentPlaylist = Audio487895_PlaylistManager.currentPlaylist;
				boolean saveAfterExpand = false;
				String currentPlaylistId = null;
				if (currentPlaylist != null) {
					currentPlaylistId = currentPlaylist.id;
					// Every resource id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save is queued only when the flag is set and the filename is not empty. A
					// null filename still passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						nextPlaylist = null;
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and name, copies
							// its metadata below, and builds the new playlist from four parallel
							// string arrays.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.version = currentPlaylist.version;
								expander.artwork = currentPlaylist.artwork;
								expander.ownerClassName = currentPlaylist.ownerClassName;
								nextPlaylist = expander.expand(files, titles, descriptions,
										trackTypes).build();
							} else {
								nextPlaylist = null;
							}
						} else {
							nextPlaylist = null;
						}
					} else {
						nextPlaylist = null;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Cancellation of the expander is checked after expand returns, so a cancel that
				// arrives mid-expansion throws away the result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				} else if (nextPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// This is given the expanded playlist, which replaces the static field just
					// below.
					AudioService.onPlaylistExpanded(nextPlaylist);
					if (nextPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio487895_PlaylistManager.currentPlaylist = nextPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, nextPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					// The save runs after the EXPANDED broadcast, so the status moves on to SAVING
					// and then to SAVED or ERROR_SAVING.
					if (saveAfterExpand) {
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						savePlaylist(nextPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist origPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(origPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}



	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int,
	 * int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a running
		// loader or expander immediately instead of waiting behind it. The cancel intent itself
		// still goes to super and is ignored by onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio487895_PlaylistManager() {
		super("Audio487895_PlaylistManager");
	}

}
