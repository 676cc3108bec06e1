/*
 * Runs file downloads one at a time on the IntentService worker thread and reports their course as
 * local broadcasts. A start intent carries the source URI, target path and options; onHandleIntent
 * reads them and checks for a remembered cancel. It then calls downloadFile, which holds a Wi-Fi
 * lock while DownloadUtils.download writes the file and a DownloadListener reports progress.
 * Cancel intents are handled first in onStartCommand on the calling thread: they flag the running
 * download through the shared volatile fields, or are kept in waitingCancels for a queued one.
 * Each broadcast carries the extras of the intent that caused it, so receivers can match it to
 * their request.
 */
package com.priderex.bupeng.voicechat;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Supports downloading files
 */
public class FileDownloader extends IntentService {
	
	public static final String FILEDOWNLOADER_ACTION_CANCEL = "com.priderex.bupeng.voicechat.FileDownloader.action.CANCEL";
	public static final String FILEDOWNLOADER_BROADCAST_DOWNLOADING = "com.priderex.bupeng.voicechat.FileDownloader.broadcast.DOWNLOADING";
	public static final String FILEDOWNLOADER_BROADCAST_CANCELLED = "com.priderex.bupeng.voicechat.FileDownloader.broadcast.CANCELLED";
	public static final String FILEDOWNLOADER_BROADCAST_ERROR = "com.priderex.bupeng.voicechat.FileDownloader.broadcast.ERROR";
	public static final String FILEDOWNLOADER_BROADCAST_DOWNLOADED = "com.priderex.bupeng.voicechat.FileDownloader.broadcast.DOWNLOADED";
	public static final String FILEDOWNLOADER_BROADCAST_PROGRESS = "com.priderex.bupeng.voicechat.FileDownloader.broadcast.PROGRESS";
	
	public static final String EXTRA_FROM_URI = "com.priderex.bupeng.voicechat.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.priderex.bupeng.voicechat.extra.TO_PATH";
	public static final String EXTRA_TIMESTAMP = "com.priderex.bupeng.voicechat.extra.TIMESTAMP";
	public static final String EXTRA_ACCEPT_HEADER = "com.priderex.bupeng.voicechat.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.priderex.bupeng.voicechat.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.priderex.bupeng.voicechat.extra.OVERWRITE";
	public static final String EXTRA_ERROR_MESSAGE = "com.priderex.bupeng.voicechat.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "com.priderex.bupeng.voicechat.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.priderex.bupeng.voicechat.extra.TOTAL_BYTES";
	
	/**
	 * Receives progress callbacks from DownloadUtils.download for one download and turns them into
	 * PROGRESS broadcasts.
	 */
	private final class DownloadListener implements DownloadUtils.ProgressListener {
		private String fromUri;
		private Intent originalIntent;
		private long totalBytes;
		/**
		 * Set from onStartCommand or onDestroy while the download runs on the worker thread, hence
		 * volatile.
		 */
		volatile boolean cancelled;
		
		DownloadListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}
		
		@Override
		public final int getProgressInterval() {
			// Reports every 5% of the total, but never more often than every 2 MiB. For 100 MiB,
			// 5% is 5,242,880 bytes, which wins; for 10 MiB, 5% is 524,288, so 2,097,152 is used;
			// a total of 0 also gives 2 MiB.
			return Math.max((int)(totalBytes * 0.05), 2*1024*1024);
		}
		
		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
	
	/**
	 * URI and timestamp of the download being handled; written in onHandleIntent on the worker
	 * thread and read by onStartCommand on the main thread. They keep their values after a
	 * download ends.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set by a matching cancel or by onDestroy, reset at the start of each download;
	 * onHandleIntent checks it after downloadFile returns to choose CANCELLED over DOWNLOADED.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each download, so a cancel can reach the progress loop of the one now running.
	 */
	volatile DownloadListener listener;
	/** The TIMESTAMP of each cancel, by URI, for a download that still waits its turn. */
	private final Map<String, Long> waitingCancels = new ConcurrentHashMap<>();
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	/**
	 * Returns the written file, the existing one when overwrite is off, or null after an
	 * IOException (already broadcast as ERROR) or for null arguments. An IllegalArgumentException
	 * for an unguessable name is thrown before the try, so it leaves onHandleIntent.
	 */
	private File downloadFile(String fromUri, String toPath,
			String acceptHeader,
			Collection<String> unacceptableMimeTypes,
			boolean overwrite,
			Intent originalIntent) {
		
		if (fromUri == null || toPath == null) {
			return null;
		}
		
		File toFile = new File(toPath);
		
		// A directory target gets the file name URLUtil guesses from the URL.
		if (toFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			toFile = new File(toFile, filename);
		}
		
		// An existing file is kept as is: no DOWNLOADING broadcast is sent, yet onHandleIntent
		// still reports it as DOWNLOADED.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}
		
		WifiLock appWifiLock = null;
		try {
			// Get a WifiLock
			appWifiLock = ((WifiManager)getApplicationContext().getSystemService(
					Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			if (appWifiLock != null) {
				// Not reference counted, so the single release in finally frees the lock; an
				// unsupported acquire is only logged and the download goes on without the lock.
				appWifiLock.setReferenceCounted(false);
				try {
					appWifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			
			String toPathAbsolute = toFile.getAbsolutePath();
			
			broadcastDownloading(fromUri, toPathAbsolute, originalIntent);
			
			// The listener gets its own copy of the intent, so progress broadcasts carry the
			// request's extras.
			listener = new DownloadListener(fromUri, new Intent(originalIntent));
			
			DownloadUtils.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
			
			return toFile;
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), originalIntent); 
		} finally {
			if (appWifiLock != null && appWifiLock.isHeld()) {
				appWifiLock.release();
			}
		}
		
		return null;
	}
	
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes,
			Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(FILEDOWNLOADER_BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Extras of the request are copied first, so the URI and byte counts set below override
		// any same-named extras it had.
		if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastDownloading(String fromUri, String toPath,
			Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(FILEDOWNLOADER_BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String fromUri, String errorMessage,
			Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(FILEDOWNLOADER_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);		
	}
	
	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(FILEDOWNLOADER_BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A cancel request may carry no extras at all; copying from the intent allows for that.
		if (originalIntent != null) intent.putExtras(originalIntent);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);		
	}
	
	private void broadcastDownloaded(String fromUri, String toPath,
			Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(FILEDOWNLOADER_BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Flags both the service and the current listener so a running download sees the cancel at
		// its next progress report.
		cancelled = true;
		if (listener != null) listener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request was handled in onStartCommand; it is not a download.
		if (FILEDOWNLOADER_ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// Cleared for every new download, so a cancel aimed at an earlier download does not carry
		// over.
		cancelled = false;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Missing OVERWRITE means overwrite; a missing TIMESTAMP reads as 0, which the cancel
        // checks treat as matching any cancel.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        
        if (fromUri == null || toPath == null) {
        	broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        	return;
        }
        
        // A cancel that came while this download waited its turn skips it, unless the cancel is
        // stamped earlier than the download (as in onStartCommand).
        Long cancelStamp = waitingCancels.remove(fromUri);
        // The stored stamp is removed either way, so one cancel skips at most one queued request.
        // With a download stamped 100, a waiting cancel stamped 90 lets it run, while one stamped
        // 100 or 0 skips it.
        if (cancelStamp != null && (cancelStamp == 0 || timestamp == 0 || cancelStamp >= timestamp)) {
        	broadcastCancelled(fromUri, intent);
        	return;
        }
        
        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        
        if (cancelled) {
        	// A cancel that came after the whole file was written leaves no file.
        	if (toFile != null) toFile.delete();
        	broadcastCancelled(fromUri, intent);
        	return;
        }
        
        // A null file here means downloadFile already sent ERROR, so nothing more is broadcast.
        if (toFile != null) {
        	broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// A cancel stops the current download; one for a download that still waits its turn is
			// remembered, and onHandleIntent skips that download.
			String action = intent.getAction();
			if (action != null && action.equals(FILEDOWNLOADER_ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				boolean cancel = true;
				// A cancel older than the current download's request does not stop it: current
				// stamp 200 and cancel stamp 150 leave cancel false; a 0 on either side always
				// cancels.
				if (timestamp != 0 && this.timestamp != 0) {
					if (timestamp < this.timestamp) {
						cancel = false;
					}
				}
				// A cancel with no URI stops whatever is running; an empty URI never matches the
				// current one.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && cancel)) {
					cancelled = true;
					if (listener != null) listener.cancelled = true;
					// The broadcast names the running download's URI, not the cancel's; stopSelf()
					// asks the whole service to stop, not just this request.
					broadcastCancelled(this.fromUri, intent);
					stopSelf();
				} else if (fromUri != null) {
					// Any other cancel is kept for onHandleIntent, including a stale one for the
					// current URI; a later cancel for the same URI replaces the earlier stamp.
					waitingCancels.put(fromUri, timestamp);
				}
			}
		}
		// Every intent, cancels included, still goes through the IntentService queue;
		// onHandleIntent drops the cancels.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
