package com.priderex.bupeng.voicechat;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file's name (AudioCacheService.getCache)
 * to that file of the app's private files, and broadcasts SAVED, CANCELLED or ERROR with the
 * FILENAME. Started as a foreground service, so it goes foreground with each request.
 */
public class AudioCacheSaver extends IntentService
{
    public static final String AUDIOCACHESAVER_BROADCAST = "com.priderex.bupeng.voicechat.AudioCacheSaver.broadcast.";

    /** Set once the service is being destroyed: a save not begun by then is dropped. */
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /** The notification that the cache workers show while they run in the foreground. */
    static Notification getNotification(Context context)
    {
        // On API 26 and up the "audio_cache" channel has to exist for this notification to appear;
        // this method does not create it.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // startForeground is called before the intent is queued, since a service started with
        // startForegroundService must call it within a few seconds or the system stops it.
        startForeground(R.id.audio_cache_notification, getNotification(this));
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
        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        // cancelled is checked only before the write; once save starts it runs to the end.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map == null) {
            result = "ERROR";
        } else {
            try {
                // save holds the map's lock while writing, so changes to the map wait until the
                // file is written.
                map.save(getFileStreamPath(filename));
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(AUDIOCACHESAVER_BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is echoed, not the request's other extras.
        broadcast.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
