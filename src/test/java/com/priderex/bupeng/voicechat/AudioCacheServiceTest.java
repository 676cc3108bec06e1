/*
 * Tests the audio cache service and FileDownloader against an HttpServer started on a free local
 * port before each test and stopped after it. Both served paths return the same bytes and differ
 * only in Content-Type, so a test can isolate how the cache treats that header. Each action goes
 * through an Intent, and Host.runServices runs it before the test reads the cache's state. Cache
 * files are chosen by name with setCurrent, and putCache(name, null) drops the map held for a name
 * so that the next setCurrent has to read it back from the file.
 */
package com.priderex.bupeng.voicechat;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The audio cache, its workers and FileDownloader, with tracks served from this JVM. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix of the cache's and downloader's action and extra names.
     */
    private static final String P = "com.priderex.bupeng.voicechat.";
    private static final byte[] TRACK = "a track's bytes".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private String track;

    @Before
    public void serve() throws IOException
    {
        // Port 0 lets the system pick a free port, and a backlog of 0 leaves the queue length to
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/track.mp3", "audio/mpeg");
        // Same body as the track but served as an HTML page.
        serve("/page.mp3", "text/html; charset=utf-8");
        server.start();
        // Built from the bound port because it is only known once the server is created.
        track = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
    }

    private void serve(String path, String contentType)
    {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The declared length must equal the bytes written below, or the exchange cannot
            // complete.
            exchange.sendResponseHeaders(200, TRACK.length);
            exchange.getResponseBody().write(TRACK);
            exchange.close();
        });
    }

    @After
    public void stop()
    {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /** Sends the cache an action about url, as the screens do, and lets the host run it. */
    private static AudioCacheService send(String action, String url)
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action)
                .putExtra(P + "extra.FROM_URI", url);
        app.startService(intent);
        Host.runServices();
        return Host.service(AudioCacheService.class);
    }

    @Test
    public void downloadRefusedForItsContentTypeEndsInError()
    {
        // Same server and bytes, but the text/html path.
        String page = track.replace("track", "page");
        AudioCacheService cache = send("DOWNLOAD", page);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        // Nothing is left at the path the cache would have used.
        assertFalse(new File(cache.getCachePath(page)).exists());
    }

    @Test
    public void askingAgainForACachedTrackLeavesNoDownloadingNotification()
    {
        AudioCacheService cache = send("DOWNLOAD", track);
        assertTrue(cache.isCached(track));
        // The second request finds the track already cached.
        send("DOWNLOAD", track);
        NotificationManager notifications = (NotificationManager) cache.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void theCacheIsSavedAndLoadedBackByItsWorkers()
    {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheService cache = send("DOWNLOAD", track);
        String path = cache.getCachePath(track);
        app.startService(new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.FILENAME", "saved_cache.dat"));
        Host.runServices();
        // Clears the in-memory map so that only the saved file can restore the entry.
        AudioCacheService.putCache("saved_cache.dat", null);
        cache.setCurrent("saved_cache.dat");
        Host.runServices();
        assertTrue(cache.isCached(track));
        // The entry loaded back keeps the path it had before saving.
        assertEquals(path, cache.getCachePath(track));
    }

    @Test
    public void aDownloadForAFileNoLongerCurrentIsRecordedInThatFileByTheUpdater()
    {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        cache.setCurrent("first_cache.dat");
        // Queued while the first file is current, but it only runs after the switch below.
        cache.download(track);
        cache.setCurrent("second_cache.dat");
        Host.runServices();
        // The finished download is not recorded in the file that is current when it ends.
        assertFalse(cache.isCached(track));
        AudioCacheService.putCache("first_cache.dat", null);
        cache.setCurrent("first_cache.dat");
        // Reading the first file back shows the updater wrote the entry there.
        Host.runServices();
        assertTrue(cache.isCached(track));
    }

    @Test
    public void aCancelWithNothingUnderWayDoesNotStopTheNextDownload()
    {
        Application app = RuntimeEnvironment.getApplication();
        // A cancel that names no URI stops whatever download runs: here none.
        app.startService(new Intent(FileDownloader.FILEDOWNLOADER_ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis()));
        // So does one with no extras at all.
        app.startService(new Intent(FileDownloader.FILEDOWNLOADER_ACTION_CANCEL, null, app, FileDownloader.class));
        Host.runServices();
        // The download after both cancels still finishes.
        assertEquals(CacheItem.CacheState.DOWNLOADED, send("DOWNLOAD", track).getItem(track).state);
    }
}
