package com.priderex.bupeng.voicechat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one: on
 * SET_DOWNLOADED it marks KEY downloaded and kept at PATH in the map of AUDIO_CACHE_FILENAME (the
 * one in memory, else the file's), saves that file and broadcasts SAVED, echoing the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). CANCELLED and ERROR echo them too. Started as a
 * foreground service, so it goes foreground with each request.
 */
public class AudioCacheUpdater extends IntentService
{
    public static final String AUDIOCACHEUPDATER_ACTION_SET_DOWNLOADED = "com.priderex.bupeng.voicechat.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String AUDIOCACHEUPDATER_BROADCAST = "com.priderex.bupeng.voicechat.AudioCacheUpdater.broadcast.";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.priderex.bupeng.voicechat.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.priderex.bupeng.voicechat.extra.KEY";
    public static final String EXTRA_PATH = "com.priderex.bupeng.voicechat.extra.PATH";

    /** Set once the service is being destroyed: an update not begun by then is dropped. */
    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // startForeground is called before the intent is queued, since a service started with
        // startForegroundService must call it within a few seconds.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents with any other action are dropped without a broadcast.
        if (!AUDIOCACHEUPDATER_ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "SAVED";
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                File file = getFileStreamPath(filename);
                // The in-memory map is preferred so the change reaches it too; otherwise the
                // file's items are read, and a missing file starts from an empty map.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    map = new AudioCacheMap(null);
                    if (file.exists()) {
                        map.load(file);
                    }
                }
                // When the map was made here it has no DeleteCallback, so a former copy that
                // setPath deletes goes unreported.
                map.setCached(key, true);
                map.setPath(key, intent.getStringExtra(EXTRA_PATH));
                // setStatus also tells the map's statusListener, if any.
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // The file is written even when the map came from memory.
                map.save(file);
            } catch (IOException | IllegalArgumentException e) {
                // An IllegalArgumentException comes from load meeting a state name CacheState does
                // not have.
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(AUDIOCACHEUPDATER_BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
