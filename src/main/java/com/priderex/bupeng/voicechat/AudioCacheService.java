/*
 * Keeps an in-memory audio cache map for one current cache file and hands loading, saving,
 * downloading and per-file updates to other services through intents. The results of that work
 * come back as local broadcasts, which four receivers registered in onCreate turn into map changes
 * and re-broadcasts. Maps for files switched away from stay in the static caches registry, so
 * setCurrent, switchTo and mergeCache can reuse or merge them. loadingFilename and savingFilename
 * hold one load and one save in flight, and a matching result broadcast clears them. Each download
 * raises pendingCount and puts the service in the foreground; pendingFinished lowers the count,
 * and at zero it saves the map if it changed and leaves the foreground.
 */
package com.priderex.bupeng.voicechat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements RefreshTask {

    /**
     * Registry shared by every instance, created lazily by putCache and only on the first put. It
     * maps a cache file name to its map so a file left behind can be adopted or merged later.
     * ConcurrentHashMap rejects null keys and values, so putCache removes the entry for a null map
     * instead of storing it.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Name of the cache file the live map belongs to, empty until setCurrent or switchTo names
     * one. download sends it with each request so results can be routed back to the file that
     * asked.
     */
    private String currentKey = "";
    /**
     * URLs whose download or update is still in flight. The set is set back to null rather than
     * left empty when the last one goes, so every read goes through isPending.
     */
    private Set<String> pendingKeys;
    /**
     * Name of a file to load once the running save ends. The saver receiver, loadFile and the
     * loader receiver clear it.
     */
    private String pendingKey = "";
    private NotificationManager notificationManager;
    /**
     * Requests that have not yet reached pendingFinished. It is clamped at zero, and reaching zero
     * ends the foreground state.
     */
    private int pendingCount;

    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Compared with lastSaveTime in isDirty. A status change or a merge stamps this, and a
     * finished save copies savingTime into lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Stamped when the save request is sent. Example: a save sent at 100 and a status change at
     * 105 leave lastChangeTime 105 above lastSaveTime 100 once SAVED arrives, so isDirty stays
     * true.
     */
    private long savingTime;
    /**
     * File a save is running for, or empty. saveCacheFile refuses a second save of this name, and
     * only saver broadcasts carrying exactly this name are acted on.
     */
    private String savingFilename;
    /**
     * File a plain load is running for, or empty. loadFile refuses to repeat it, and the loader's
     * CANCELLED, FILE_NOT_FOUND and ERROR cases act only when their name matches it.
     */
    private String loadingFilename;

    private RefreshTaskStatusListener externalListener;
    /**
     * Built once and reused, so startForeground and the PROGRESS updates share one notification
     * and setOnlyAlertOnce keeps the updates quiet.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Attached to each map this service adopts. It turns a finished delete into a DELETED
     * broadcast, or into an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onResult(String from, String path, boolean result) {
            if (result) {
                broadcastDeleted(from, path);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The live map. switchTo, mergeCache and onCreate replace it, and onDestroy sets it to null,
     * which is why the public accessors check it. Its status listener is attached only in
     * onCreate.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);
    LocalBroadcastManager broadcastManager;

    /**
     * Each status change on the live map stamps lastChangeTime, which makes the map dirty. It then
     * sends STATUS_CHANGE with the state's enum name and the key, and passes the change on to
     * externalListener when that is non-null.
     */
    private RefreshTaskStatusListener statusListener = new RefreshTaskStatusListener() {
        @Override
        public void setStatus(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.priderex.bupeng.voicechat.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.priderex.bupeng.voicechat.extra.STATUS", state.name());
            intent.putExtra("com.priderex.bupeng.voicechat.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if(externalListener != null) {
                externalListener.setStatus(key, state);
            }
        }

    };

    /**
     * Handles load outcomes. A broadcast flagged MERGE_AND_DELETE comes from a mergeAndDelete
     * request and folds another file into the live map. An unflagged one is matched against
     * currentKey or loadingFilename, so a result for a file no longer wanted is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.priderex.bupeng.voicechat.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.priderex.bupeng.voicechat.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeCache returns false when the file is current or not registered, and
                        // then nothing is broadcast and the change time is left alone.
                        if (mergeCache(AudioCacheService.this, filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentKey)) {
                        switchTo(filename, true);
                        if (filename.equals(pendingKey)) {
                            pendingKey = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.priderex.bupeng.voicechat.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.priderex.bupeng.voicechat.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.priderex.bupeng.voicechat.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.priderex.bupeng.voicechat.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.priderex.bupeng.voicechat.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles save outcomes for the name in savingFilename. Success, cancel and error each free
     * the save slot and then start any load deferred in pendingKey, so the deferred load begins
     * only after the save ends, however it ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.priderex.bupeng.voicechat.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save holds the changes made before it started; later ones stay dirty.
                    lastSaveTime = savingTime;
                    Intent i = new Intent();
                    i.setAction("com.priderex.bupeng.voicechat.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.priderex.bupeng.voicechat.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                    savingFilename = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadFile(pendingKey);
                        pendingKey = "";
                    }
                }
            } else if ("com.priderex.bupeng.voicechat.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadFile(pendingKey);
                        pendingKey = "";
                    }
                }
            } else if ("com.priderex.bupeng.voicechat.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadFile(pendingKey);
                        pendingKey = "";
                    }
                }
            }
        }
    }

    /**
     * Mirrors the downloader's progress into the live map. A broadcast counts when its
     * AUDIO_CACHE_FILENAME equals currentKey or when the live map already holds the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while file A was current and finishing after a switch to
            // B carries A. isCurrent is then false, and the live map is updated only if B's map
            // also holds the URL.
            final boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentKey);
            if ("com.priderex.bupeng.voicechat.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        final String outFileName = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Marking the URL pending lets the later DOWNLOADED, CANCELLED or ERROR
                        // case settle the pending count even after isCurrent stops holding.
                        addPending(fromUri);
                        Intent i = new Intent();
                        i.setAction("com.priderex.bupeng.voicechat.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", fromUri);
                        i.putExtra("com.priderex.bupeng.voicechat.extra.TO_PATH", outFileName);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            // Pins the URL as cached, marks it DOWNLOADED, fires the caller's autoplay intent if
            // asked, then settles the pending bookkeeping.
            if ("com.priderex.bupeng.voicechat.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        final String outFileName = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.TO_PATH");
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // send throws CanceledException when the PendingIntent was
                                    // cancelled. The exception is swallowed so the cache update
                                    // still completes.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removePending; afterwards isPending would be false and
                        // pendingFinished would be skipped for a non-current file.
                        boolean cleanupAfter = isCurrent || isPending(fromUri);
                        removePending(AudioCacheService.this, fromUri);
                        broadcastDownloaded(fromUri, outFileName);
                        if (cleanupAfter)
                            pendingFinished(AudioCacheService.this);
                    }
                    // A download made for another cache file is recorded in that file by the updater.
                    if (!isCurrent) {
                        String outFileName = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.TO_PATH");
                        startSetDownloaded(AudioCacheService.this, audioCacheFilename, fromUri, outFileName, intent);
                    }
                }
            } else if ("com.priderex.bupeng.voicechat.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        final long progress = intent.getLongExtra("com.priderex.bupeng.voicechat.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.priderex.bupeng.voicechat.extra.TOTAL_BYTES", 0);
                        final String outFileName = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.TO_PATH");
                        // Only the last path segment is shown, for example a.mp3 from
                        // /music/a.mp3.
                        final String fileName = outFileName != null ? fileNameOf(outFileName) : "";
                        // Both byte counts default to 0 when the extra is missing and are narrowed
                        // to int for setProgress. The shared builder updates the same foreground
                        // notification in place.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.priderex.bupeng.voicechat.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // The pending count is settled only when this service owns the request:
                        // either the file is current or the URL is still in pendingKeys.
                        if (isCurrent || isPending(fromUri)) {
                            removePending(AudioCacheService.this, fromUri);
                            pendingFinished(AudioCacheService.this);
                        }
                    }
                }
            } else if ("com.priderex.bupeng.voicechat.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        final String errorMessage = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.ERROR_MESSAGE");
                        // The downloader's message is put in the FILE extra, the slot where
                        // broadcastError puts an empty string.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.priderex.bupeng.voicechat.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.priderex.bupeng.voicechat.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(fromUri)) {
                            removePending(AudioCacheService.this, fromUri);
                            pendingFinished(AudioCacheService.this);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes of startSetDownloaded requests, keyed by URL. A pending key is removed and
     * counted down. SAVED fires any autoplay intent first and is re-announced as DOWNLOADED
     * whether pending or not.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.priderex.bupeng.voicechat.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The order is removePending, then the broadcast, then pendingFinished.
                    // Listeners hear of the download before pendingFinished may save the map and
                    // leave the foreground.
                    if (isPending(key)) {
                        removePending(AudioCacheService.this, key);
                        broadcastDownloaded(key, path);
                        pendingFinished(AudioCacheService.this);
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.priderex.bupeng.voicechat.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(AudioCacheService.this, key);
                        pendingFinished(AudioCacheService.this);
                    }
                }
            } else if ("com.priderex.bupeng.voicechat.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(AudioCacheService.this, key);
                        pendingFinished(AudioCacheService.this);
                    }
                }
            }
        }
    }

    public AudioCacheService() {
        super();
    }

    /**
     * A null or empty key is ignored, and a null map removes the entry. The registry is created
     * here, so getCache returns null for every key before the first put.
     */
    public static void putCache(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0)
            return;
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches != null) {
            if (map != null) {
                caches.put(key, map);
            } else {
                caches.remove(key);
            }
        }
    }

    /**
     * Returns null for an empty key, before any put, or when the name is not registered.
     */
    public static AudioCacheMap getCache(String key) {
        if (key == null || key.length() <= 0 || caches == null)
            return null;
        return caches.get(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Sent for fresh downloads and for downloads the updater recorded in another file; carries the
     * URL and the local path.
     */
    final void broadcastDownloaded(String fromUri, String outFileName) {
        Intent i = new Intent();
        i.setAction("com.priderex.bupeng.voicechat.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", fromUri);
        i.putExtra("com.priderex.bupeng.voicechat.extra.TO_PATH", outFileName);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String fromUri, String outFileName) {
        Intent i = new Intent();
        i.setAction("com.priderex.bupeng.voicechat.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", fromUri);
        i.putExtra("com.priderex.bupeng.voicechat.extra.TO_PATH", outFileName);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.priderex.bupeng.voicechat.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.priderex.bupeng.voicechat.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.priderex.bupeng.voicechat.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.priderex.bupeng.voicechat.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The FILE extra is an empty string, so receivers cannot tie this error to a file or URL.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.priderex.bupeng.voicechat.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.priderex.bupeng.voicechat.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Unlike broadcastError, this carries both the message and the file or URL it concerns.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.priderex.bupeng.voicechat.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.priderex.bupeng.voicechat.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.priderex.bupeng.voicechat.extra.FILE", fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sets up broadcasting, the notification channel, the live map's listener and the four
     * receivers. Each receiver is registered only while its field is null, so the same instance
     * never registers it twice. The load and save slots are reset alongside their receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on. The id audio_cache must match the id given
        // to NotificationCompat.Builder in getNotificationBuilder; the channel has low importance
        // and shows no lights, vibration, badge or lock-screen content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map or the shared EMPTY instance is replaced, so the listener below is never
        // attached to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteCallback);
        }
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.priderex.bupeng.voicechat.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.priderex.bupeng.voicechat.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.priderex.bupeng.voicechat.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.priderex.bupeng.voicechat.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.priderex.bupeng.voicechat.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.priderex.bupeng.voicechat.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.priderex.bupeng.voicechat.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.priderex.bupeng.voicechat.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.priderex.bupeng.voicechat.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.priderex.bupeng.voicechat.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.priderex.bupeng.voicechat.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.priderex.bupeng.voicechat.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.priderex.bupeng.voicechat.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.priderex.bupeng.voicechat.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.priderex.bupeng.voicechat.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

    }

    /**
     * Unregisters the receivers first so no result reaches an instance being destroyed. It then
     * requests a save if dirty and detaches the map's callbacks. savingFilename is cleared with
     * the saver receiver, so the final save is not refused as a duplicate. saveCacheFile registers
     * the map statically, so the map stays in the registry after this instance is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches started-service actions. START_NOT_STICKY tells the system not to recreate the
     * service after it is killed unless more start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.priderex.bupeng.voicechat.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.priderex.bupeng.voicechat.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentKey. If that is empty too,
            // saveCacheFile receives an empty or null name and does nothing.
            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.priderex.bupeng.voicechat.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save runs only when a change came after the last finished
            // save.
            if (!onlyIfChanged || (onlyIfChanged && isDirty())) {
                saveKey(filename);
            }
        } else if (action.equals("com.priderex.bupeng.voicechat.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.FILENAME");
            // Same fallback to the current file as for saving. loadFile drops an empty name and a
            // name already loading.
            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }
            loadFile(filename);
        } else if (action.equals("com.priderex.bupeng.voicechat.AudioCache.action.SET_ITEM")) {
            // ignored
        } else if (action.equals("com.priderex.bupeng.voicechat.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.priderex.bupeng.voicechat.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY", false);
            final PendingIntent pendingIntent = intent.getParcelableExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.priderex.bupeng.voicechat.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.priderex.bupeng.voicechat.extra.FROM_URI");
            deleteCached(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Saves only when dirty. An empty currentKey makes saveCacheFile drop the request.
     */
    private void saveCurrent() {
        if (isDirty()) {
            saveCacheFile(currentKey, cache);
        }
    }

    /**
     * Saves the live map under the given name whether dirty or not, and registers it under that
     * name.
     */
    private void saveKey(String key) {
        saveCacheFile(key, cache);
    }

    /**
     * An empty key is ignored and the current key returns at once. Otherwise the outgoing map is
     * registered and saved under its old name, then switchTo runs. switchable is true only when
     * there was no previous file or no live map. Example: the first setCurrent("A") merges the
     * initial map into A, and a later setCurrent("B") merges nothing.
     */
    public final void setCurrent(String key) {
        if (key.length() > 0) {
            if (cache != null) {
                if (key.equals(currentKey)) {
                    return;
                }
                if (currentKey != null && currentKey.length() > 0) {
                    putCache(currentKey, cache);
                    saveKey(currentKey);
                }
            }
            boolean switchable = currentKey == null || currentKey.length() <= 0 || cache == null;
            switchTo(key, switchable);
        }
    }

    /**
     * Requests a load of another cache file flagged MERGE_AND_DELETE, so the loader receiver folds
     * it into the live map through mergeCache. A file marked not found in preferences is skipped,
     * and the current file is never requested.
     */
    public final void mergeAndDelete(String key) {
        if (key.length() > 0) {
            boolean foundAbsent = false;
            if (key != null && key.length() > 0) {
                SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPrefs != null) {
                    foundAbsent = sharedPrefs.getBoolean("notfound_" + key, false);
                }
            }
            if (foundAbsent) {
                return;
            }
            if (!key.equals(currentKey)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.priderex.bupeng.voicechat.extra.FILENAME", key);
                intent.putExtra("com.priderex.bupeng.voicechat.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Adopts the map registered under key. If there is none, it creates a fresh empty map,
     * registers it at once and asks for it to be loaded. An adopted map gets this service's
     * callbacks and, when switchable, has merge called with the outgoing live map. currentKey
     * changes last, once the map is in place.
     */
    private void switchTo(String key, boolean switchable) {
        AudioCacheMap stored = getCache(key);
        if (stored == null) {
            cache = new AudioCacheMap(deleteCallback);
            cache.statusListener = statusListener;
            putCache(key, cache);
            loadFile(key);
        } else {
            stored.deleteCallback = deleteCallback;
            stored.statusListener = statusListener;
            if (switchable && cache != null && stored != cache) {
                stored.merge(cache);
            }
            cache = stored;
        }
        currentKey = key;
    }

    /**
     * Stores a notfound_ flag for key in the AudioCacheService preferences; apply writes it to
     * disk asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Acts only when key is registered and is not current. The registered map has merge called
     * with the live map, becomes the live map, and is re-registered under currentKey. The file on
     * disk is then deleted in the background, key is marked not found and dropped from the
     * registry. Returns true only on that path.
     */
    static boolean mergeCache(AudioCacheService context, String key) {
        if (key != null && key.length() > 0 && !key.equals(context.currentKey)) {
            AudioCacheMap stored = getCache(key);
            if (stored != null) {
                if (stored != null) {
                    stored.deleteCallback = context.deleteCallback;
                    stored.statusListener = context.statusListener;
                    if (stored != context.cache && context.cache != null) {
                        stored.merge(context.cache);
                    }
                    context.cache = stored;
                    putCache(context.currentKey, context.cache);
                }
                // getFileStreamPath resolves key inside the app's private files directory. The
                // delete result is not used.
                File localFile = context.getFileStreamPath(key);
                String localPath = localFile.getAbsolutePath();
                if (localFile.exists()) {
                    new DeleteFileTask(new DeleteFileTask.ResultCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                        }
                    }).execute(localPath);
                }
                markNotFound(context, key);
                if (key != null && key.length() > 0) {
                    if (caches != null) {
                        caches.remove(key);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a load unless that name is already loading. Only one name is tracked: asking for B
     * while A loads replaces the slot, so A's CANCELLED, FILE_NOT_FOUND and ERROR results are then
     * ignored.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.priderex.bupeng.voicechat.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingKey)) {
                pendingKey = "";
            }
        }
    }

    /**
     * Registers the map under filename, then records the save slot and the request time before
     * starting the saver as a foreground service. A save for the name already being saved is
     * dropped, not queued.
     */
    private void saveCacheFile(String filename, AudioCacheMap saved) {
        if (filename != null && filename.length() > 0 && saved != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, saved);
            intent.putExtra("com.priderex.bupeng.voicechat.extra.FILENAME", filename);
            savingFilename = filename;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet stores each URL once, so adding a URL again does not require a second removal.
     */
    private void addPending(String fromUri) {
        if (pendingKeys == null) {
            pendingKeys = new ArraySet<>();
        }
        pendingKeys.add(fromUri);
    }

    /**
     * Drops the set once it is empty, so isPending's null check answers false without a lookup.
     */
    static void removePending(AudioCacheService context, String fromUri) {
        if (context.pendingKeys != null) {
            context.pendingKeys.remove(fromUri);
            if (context.pendingKeys.isEmpty()) {
                context.pendingKeys = null;
            }
        }
    }

    final boolean isPending(String fromUri) {
        return pendingKeys != null && fromUri != null && pendingKeys.contains(fromUri);
    }

    /**
     * Counts one request down. At zero or below it clamps to zero, saves if dirty and removes the
     * foreground notification. Example: two downloads raise the count to 2; the first finish
     * leaves 1 and stays in the foreground, and the second reaches 0 and saves.
     */
    static void pendingFinished(AudioCacheService context) {
        context.pendingCount--;
        if (context.pendingCount <= 0) {
            context.pendingCount = 0;
            context.saveCurrent();
            context.stopForeground(true);
        }
    }

    /**
     * Plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or a
     * request was sent. Returns false when the map is null, the URL is empty or the network is
     * unavailable. A pending URL returns before the count is raised, so it is not counted twice.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(url)) {
            return true;
        }

        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The count is raised and the service goes foreground before the URL, cache or network
        // checks run, on every path past the pending check; a path that starts no download
        // finishes the count again.
        ++pendingCount;
        startForeground(R.id.audio_download_notification, notification);

        if (cache != null && url != null && url.length() > 0) {
            if (!overwrite) {
                boolean isCached = cache.isCached(url);
                if (isCached) {
                    String inPath = cache.getPath(url);
                    // The cached flag alone is not enough; the file must still exist, otherwise
                    // the URL is downloaded again.
                    if (new File(inPath).exists()) {
                        cache.setStatus(url, CacheItem.CacheState.READY);
                        Intent i = new Intent();
                        i.setAction("com.priderex.bupeng.voicechat.AudioCache.broadcast.ALREADY_IN_CACHE");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", url);
                        i.putExtra("com.priderex.bupeng.voicechat.extra.TO_PATH", inPath);
                        broadcastManager.sendBroadcast(i);
                        pendingFinished(this);
                        return true;
                    }
                }
            }
            // When offline, the request falls through to the shared exit below, which settles the
            // count and returns false.
            if (NetworkState.isAvailable()) {
                cache.setStatus(url, CacheItem.CacheState.QUEUED);
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                // The path is stored on the item before the request goes out and read back for
                // TO_PATH.
                String path = cache.createPath(url);
                cache.setPath(url, path);
                Intent deliveryIntent = new Intent(this, FileDownloader.class);
                deliveryIntent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", url);
                deliveryIntent.putExtra("com.priderex.bupeng.voicechat.extra.TO_PATH", cache.getPath(url));
                deliveryIntent.putExtra("com.priderex.bupeng.voicechat.extra.ACCEPT_HEADER", "audio/*");
                deliveryIntent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY", autoplay);
                // Tagging the request with the current file lets FileDownloaderReceiver tell
                // whether a result belongs to the live map or must go to the updater.
                deliveryIntent.putExtra("com.priderex.bupeng.voicechat.extra.AUDIO_CACHE_FILENAME", currentKey);
                deliveryIntent.putExtra("com.priderex.bupeng.voicechat.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    deliveryIntent.putExtra("com.priderex.bupeng.voicechat.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // OVERWRITE is always sent as false; the caller's flag only decides whether the
                // already-cached check above is skipped.
                deliveryIntent.putExtra("com.priderex.bupeng.voicechat.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypesList = new ArrayList<>();
                unacceptableMimeTypesList.add("text/html");
                deliveryIntent.putStringArrayListExtra("com.priderex.bupeng.voicechat.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypesList);
                startService(deliveryIntent);
                // Added only after the request is sent. From now on another download call for this
                // URL returns early.
                addPending(url);
                return true;
            }
        }

        pendingFinished(this);
        return false;
    }

    /**
     * Only a queued or downloading item gets a cancel request, tagged with the current file. The
     * item's status is not changed here.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.CacheState state = cache.getStatus(url);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.priderex.bupeng.voicechat.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.priderex.bupeng.voicechat.extra.FROM_URI", url);
                cancelIntent.putExtra("com.priderex.bupeng.voicechat.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.priderex.bupeng.voicechat.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns false when there is no map, the URL is empty, the network is unavailable or the URL
     * is not cached. For a cached item whose file exists, the delete runs in the background and
     * true returns at once; the callback then clears the cached flag, sets READY and broadcasts.
     * If the file is already gone, the item is reset immediately without a broadcast. A cached
     * item with an empty path returns true unchanged.
     */
    public final boolean deleteCached(final String url) {
        if (cache == null || url == null || url.length() <= 0 || !NetworkState.isAvailable()) {
            return false;
        }
        if (cache.isCached(url)) {
            final String path = cache.getPath(url);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new DeleteFileTask(new DeleteFileTask.ResultCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                cache.setCached(url, false);
                                cache.setStatus(url, CacheItem.CacheState.READY);
                                broadcastDeleted(url, path);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                } else {
                    cache.setCached(url, false);
                    cache.setStatus(url, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The setters and getters from here on forward to the live map. While it is null, setters do
     * nothing and getters return false, an empty item or an empty path.
     */
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setStatus(key, state);
        }
    }

    /**
     * Pinning sets the map's cached flag, the same flag DOWNLOADED sets and deleteCached clears.
     */
    public final void setPinned(String key, boolean pinned) {
        if (cache != null) {
            cache.setCached(key, pinned);
        }
    }

    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean contains(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    public final String getCachePath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    /**
     * Cuts after the last forward slash, or after the last backslash only when there is no forward
     * slash. Example: a/b\c gives b\c. A name without separators is returned whole, and null gives
     * an empty string.
     */
    public static String fileNameOf(String name) {
        if (name == null) {
            return "";
        }
        int indexOfSeparator = name.lastIndexOf('/');
        if (indexOfSeparator < 0) {
            indexOfSeparator = name.lastIndexOf('\\');
        }
        if (indexOfSeparator >= 0) {
            name = name.substring(indexOfSeparator + 1);
        }
        return name;
    }

    /**
     * Sends the updater a SET_DOWNLOADED request. It copies every extra of the source broadcast,
     * such as AUTOPLAY and AUTOPLAY_INTENT, then overrides the cache file name, KEY and PATH. The
     * request is dropped if any of the three names is null or empty.
     */
    static void startSetDownloaded(AudioCacheService context, String filename, String from, String to, Intent sourceIntent) {
        if (filename != null && !filename.isEmpty() && from != null && !from.isEmpty() && to != null && !to.isEmpty()) {
            Intent intent = new Intent("com.priderex.bupeng.voicechat.AudioCacheUpdater.action.SET_DOWNLOADED", null, context.getApplicationContext(), AudioCacheUpdater.class);
            if (sourceIntent != null) {
                intent.putExtras(sourceIntent.getExtras());
            }
            intent.putExtra("com.priderex.bupeng.voicechat.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("com.priderex.bupeng.voicechat.extra.KEY", from);
            intent.putExtra("com.priderex.bupeng.voicechat.extra.PATH", to);
            ContextCompat.startForegroundService(context, intent);
        }
    }

}
