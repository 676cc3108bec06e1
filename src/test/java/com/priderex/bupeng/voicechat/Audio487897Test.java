package com.priderex.bupeng.voicechat;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The soundboard screen Audio487897 as the app runs it. The host's part: serve the bindings of
 * the soundboard player and the cache before the screen starts, and run the services after each
 * action.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio487897Test
{
    private static final String P = "com.priderex.bupeng.voicechat.";
    private static final String EPISODE = "http://localhost:8080/episode1.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /** When set, the server counts it down on a request, then takes a second to answer. */
    private volatile CountDownLatch slowAnswer;

    @Before
    public void setUp()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void stop()
    {
        if (server != null) {
            server.stop(0);
        }
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    /** Serves stubs/server at http://localhost:8080/, where the feed is; waits while another run holds the port. */
    private void serveStandIn() throws Exception
    {
        for (long giveUp = System.currentTimeMillis() + 60000; server == null; ) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > giveUp) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        server.createContext("/", exchange -> {
            if (slowAnswer != null) {
                slowAnswer.countDown();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            String name = exchange.getRequestURI().getPath();
            byte[] body = Files.readAllBytes(Paths.get("stubs/server", name));
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".wav") ? "audio/wav" : "text/xml");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** Does the host's part for the services that the screen binds: the soundboard player and the cache. */
    private void serveBinds()
    {
        Host.serveBind(new Intent(P + "soundboard.action.START", null, app, SoundboardService.class));
        Host.serveBind(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
    }

    /** Starts the screen and lets the host load its playlist. */
    private ActivityController<? extends Activity> open()
    {
        serveBinds();
        ActivityController<? extends Activity> screen = Host.start(new Intent(app, Audio487897.class));
        Host.runServices();
        return screen;
    }

    private static RecyclerView list(Activity screen)
    {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The titles of the list's rows. */
    private static List<String> rows(Activity screen)
    {
        RecyclerView list = list(screen);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return Host.texts(list);
    }

    /** Taps the row at position and runs the services. */
    private static void tap(Activity screen, int position)
    {
        rows(screen);
        list(screen).getChildAt(position).performClick();
        Host.runServices();
    }

    /** Picks the options menu item and runs the services. */
    private static void pick(Activity screen, int id)
    {
        shadowOf(screen).clickMenuItem(id);
        Host.runServices();
    }

    /** Long-presses the row at position: the labels of its context menu. */
    private static List<String> longPress(Activity screen, int position)
    {
        rows(screen);
        assertTrue(list(screen).getChildAt(position).performLongClick());
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            labels.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        return labels;
    }

    /** Long-presses the row at position and picks the context menu item labelled label. */
    private static void choose(Activity screen, int position, String label)
    {
        int index = longPress(screen, position).indexOf(label);
        assertTrue(label, index >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /** The cache actions that PlaylistAdapter adds to the context menu of the row at position. */
    private static List<String> cacheActions(Activity screen, int position)
    {
        List<String> labels = longPress(screen, position);
        return labels.subList(labels.indexOf("Share") + 1, labels.size());
    }

    /** The text the screen last asked to share. */
    private static String shared(Activity screen)
    {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static MenuItem menuItem(Activity screen, int id)
    {
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void openedFromHomeItListsItsClipsAndUpGoesHome()
    {
        Activity home = Host.launch().get();
        List<String> screens = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes));
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(screens.indexOf(Audio487897.class.getName()));
        serveBinds();
        Activity screen = Host.startNext(home).get();
        Host.runServices();

        assertEquals("Soundboard 8", screen.getTitle().toString());
        assertEquals(List.of("C5 tone", "D high tone"), rows(screen).subList(0, 2));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappingAClipPlaysItAnotherTapPlaysThatOneAndStopStops()
    {
        Activity screen = open().get();
        AudioService service = Host.service(SoundboardService.class);
        tap(screen, 0);
        assertTrue(service.isPlaying());
        assertEquals("C5 tone", service.getCurrentItem().title);
        assertTrue(list(screen).getChildAt(0).isActivated());

        tap(screen, 1);
        assertTrue(service.isPlaying());
        assertEquals("D high tone", service.getCurrentItem().title);
        assertTrue(list(screen).getChildAt(1).isActivated());

        pick(screen, R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void aRotationKeepsTheListAndThePlaybackButLeavingTheScreenStopsIt()
    {
        ActivityController<? extends Activity> controller = open();
        AudioService service = Host.service(SoundboardService.class);
        tap(controller.get(), 1);

        Display display = ((WindowManager) app.getSystemService(WindowManager.class)).getDefaultDisplay();
        shadowOf(display).setRotation(Surface.ROTATION_90);
        controller.recreate();
        Host.runServices();
        Activity screen = controller.get();
        assertEquals(List.of("C5 tone", "D high tone"), rows(screen).subList(0, 2));
        assertTrue(list(screen).getChildAt(1).isActivated());
        assertTrue(service.isPlaying());

        controller.pause();
        Host.runServices();
        assertTrue(service.isStopped());
    }

    @Test
    public void theRepeatModeIsSetFromTheMenuAndKept()
    {
        Activity screen = open().get();
        AudioService service = Host.service(SoundboardService.class);
        pick(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        pick(screen, R.id.repeat_mode_off);
        assertEquals("OFF", app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        pick(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // A new screen starts with the kept mode, and its menu shows it.
        Activity again = open().get();
        tap(again, 0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTrue(menuItem(again, R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsAClipOrWhatIsPlaying()
    {
        Activity screen = open().get();
        choose(screen, 1, "Share");
        Host.runServices();
        assertEquals("Listening to D high tone", shared(screen));

        pick(screen, R.id.share);
        assertEquals("Listening to C5 tone", shared(screen));
        tap(screen, 1);
        pick(screen, R.id.share);
        assertEquals("Listening to D high tone", shared(screen));
    }

    @Test
    public void aClipBecomesASoundOnceBothPermissionsAreGiven()
    {
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Activity screen = open().get();
        choose(screen, 1, "Set as ringtone");
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        shadowOf(app).grantPermissions(storage);
        screen.onRequestPermissionsResult(1, storage, new int[] { PackageManager.PERMISSION_GRANTED });
        Host.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        choose(screen, 0, "Set as notification sound");
        Host.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        choose(screen, 0, "Set as alarm sound");
        Host.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refreshAddsTheFeedsEpisodesAndItsSpinnerStopsOnSuccessAndOnError() throws Exception
    {
        Activity screen = open().get();
        serveStandIn();
        MenuItem refresh = menuItem(screen, R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.runServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(List.of("C5 tone", "D high tone", "Episode 1", "Episode 2"), rows(screen));

        // The manager fails when it has no playlist to expand.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Audio487897_PlaylistManager.setCurrentPlaylist(null);
        Host.runServices();
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void anEpisodeIsDownloadedAndPlayedFromItsCopyWhichCanBeDeleted() throws Exception
    {
        serveStandIn();
        Activity screen = open().get();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertEquals(List.of("Download and play", "Download", "Play"), cacheActions(screen, 2));
        assertEquals(List.of(), cacheActions(screen, 0));

        choose(screen, 2, "Download and play");
        Host.runServices();
        assertTrue(cache.isCached(EPISODE));
        AudioService player = Host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        assertEquals("Episode 1", player.getCurrentItem().title);

        String copy = cache.getCachePath(EPISODE);
        choose(screen, 2, "Delete downloaded copy");
        Host.runServices();
        assertFalse(cache.isCached(EPISODE));
        assertFalse(new File(copy).exists());
    }

    @Test
    public void aCopyWhoseFileIsGoneIsForgottenWhenTheScreenComesBack() throws Exception
    {
        serveStandIn();
        ActivityController<? extends Activity> controller = open();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        choose(controller.get(), 2, "Download");
        Host.runServices();
        assertTrue(new File(cache.getCachePath(EPISODE)).delete());

        controller.pause().stop().restart().start().resume();
        Host.runServices();
        assertFalse(cache.isCached(EPISODE));
        assertEquals(List.of("Download and play", "Download", "Play"), cacheActions(controller.get(), 2));
    }

    @Test
    public void anEpisodeIsDownloadedAndADownloadUnderWayCanBeCancelled() throws Exception
    {
        serveStandIn();
        Activity screen = open().get();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        choose(screen, 2, "Download");
        Host.runServices();
        assertTrue(new File(cache.getCachePath(EPISODE)).exists());
        assertEquals(List.of("Delete downloaded copy", "Play"), cacheActions(screen, 2));

        // The host hands the second episode over, and the server answers slowly: its download is
        // under way when it is cancelled.
        slowAnswer = new CountDownLatch(1);
        choose(screen, 3, "Download");
        Host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
        assertTrue(slowAnswer.await(10, TimeUnit.SECONDS));
        choose(screen, 3, "Cancel download");
        Host.runServices();
        assertFalse(cache.isCached("http://localhost:8080/episode2.wav"));
        assertEquals(List.of("Download and play", "Download", "Play"), cacheActions(screen, 3));
    }
}
