package com.priderex.bupeng.voicechat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file of the app's private files into an AudioCacheMap, for AudioCacheService.
 * The map is handed over with AudioCacheService.putCache under the file's name before LOADED is
 * broadcast; FILE_NOT_FOUND, CANCELLED and ERROR are the other results. Each result echoes the
 * request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public static final String AUDIOCACHELOADER_BROADCAST = "com.priderex.bupeng.voicechat.AudioCacheLoader.broadcast.";
    public static final String EXTRA_FILENAME = "com.priderex.bupeng.voicechat.extra.FILENAME";

    /** Set once the service is being destroyed: a map read then is not handed over. */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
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
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // getFileStreamPath resolves the name inside the app's private files folder.
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = new AudioCacheMap(null);
                map.load(file);
                // Checked after the read, which can take long; a map read once cancelled is
                // dropped, not registered.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCache(filename, map);
                }
            } catch (IOException | IllegalArgumentException e) {
                // An IllegalArgumentException comes from a state name in the file that CacheState
                // does not have.
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The result is appended to the action, so receivers filter on actions such as the prefix
        // plus LOADED.
        Intent broadcast = new Intent(AUDIOCACHELOADER_BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so FILENAME, MERGE_AND_DELETE and any
        // others come back to the receiver.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
