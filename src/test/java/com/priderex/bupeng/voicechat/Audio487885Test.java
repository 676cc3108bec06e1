package com.priderex.bupeng.voicechat;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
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
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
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
import org.robolectric.shadows.ShadowToast;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The soundboard Audio487885 as the app runs it. The host's part: serve the bindings of the
 * soundboard player and the cache before the screen starts, and run the services after each action.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio487885Test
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

    /** Does the host's part for the services that the soundboard binds: its player and the cache. */
    private void serveBinds()
    {
        Host.serveBind(new Intent(P + "soundboard.action.START", null, app, SoundboardService.class));
        Host.serveBind(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
    }

    /** Starts the soundboard and lets the host load its playlist. */
    private ActivityController<? extends Activity> open()
    {
        serveBinds();
        ActivityController<? extends Activity> board = Host.start(new Intent(app, Audio487885.class));
        Host.runServices();
        return board;
    }

    private static RecyclerView list(Activity board)
    {
        return (RecyclerView) board.findViewById(R.id.recycler);
    }

    /** The titles of the list's rows. */
    private static List<String> rows(Activity board)
    {
        RecyclerView list = list(board);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return Host.texts(list);
    }

    /** Taps the row at position and runs the services. */
    private static void tap(Activity board, int position)
    {
        rows(board);
        list(board).getChildAt(position).performClick();
        Host.runServices();
    }

    /** Picks the options menu item and runs the services. */
    private static void pick(Activity board, int id)
    {
        shadowOf(board).clickMenuItem(id);
        Host.runServices();
    }

    /** Long-presses the row at position: the labels of its context menu. */
    private static List<String> longPress(Activity board, int position)
    {
        rows(board);
        assertTrue(list(board).getChildAt(position).performLongClick());
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            labels.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        return labels;
    }

    /** Long-presses the row at position, picks the context menu item labelled label and runs the services. */
    private static void choose(Activity board, int position, String label)
    {
        int index = longPress(board, position).indexOf(label);
        assertTrue(label, index >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        Host.runServices();
    }

    /** The cache actions that PlaylistAdapter adds to the context menu of the row at position. */
    private static List<String> cacheActions(Activity board, int position)
    {
        List<String> labels = longPress(board, position);
        return labels.subList(labels.indexOf("Share") + 1, labels.size());
    }

    /** The text the screen last asked to share. */
    private static String shared(Activity board)
    {
        Intent send = shadowOf(board).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static MenuItem menuItem(Activity board, int id)
    {
        return ((Toolbar) board.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void openedFromHomeItListsItsClipsAndUpGoesHome()
    {
        Activity home = Host.launch().get();
        List<String> screens = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes));
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(screens.indexOf(Audio487885.class.getName()));
        serveBinds();
        Activity board = Host.startNext(home).get();
        Host.runServices();

        assertEquals("Soundboard 4", board.getTitle().toString());
        assertEquals(List.of("F tone", "B high tone"), rows(board).subList(0, 2));

        shadowOf(board).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());
        assertTrue(board.isFinishing());
    }

    @Test
    public void tappingAClipPlaysItAnotherTapSwitchesAndStopStops()
    {
        Activity board = open().get();
        SoundboardService service = Host.service(SoundboardService.class);
        tap(board, 0);
        assertTrue(service.isPlaying());
        assertEquals("F tone", service.getCurrentItem().title);
        assertTrue(list(board).getChildAt(0).isActivated());

        tap(board, 1);
        assertTrue(service.isPlaying());
        assertEquals("B high tone", service.getCurrentItem().title);

        pick(board, R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void playbackStopsWhenTheScreenIsLeftButNotOnARotation()
    {
        ActivityController<? extends Activity> controller = open();
        SoundboardService service = Host.service(SoundboardService.class);
        tap(controller.get(), 0);
        shadowOf(controller.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        Host.runServices();
        assertTrue(service.isPlaying());

        controller.pause().stop();
        Host.runServices();
        assertTrue(service.isStopped());
    }

    @Test
    public void theRepeatModeIsSetFromTheMenuAndKept()
    {
        Activity board = open().get();
        SoundboardService service = Host.service(SoundboardService.class);
        pick(board, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        pick(board, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        pick(board, R.id.repeat_mode_off);
        assertEquals("OFF", app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        pick(board, R.id.repeat_mode_all);

        // A new screen starts with the kept mode, and its menu shows it.
        Activity again = open().get();
        tap(again, 0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        again.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(menuItem(again, R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsAClipOrWhatIsPlaying()
    {
        Activity board = open().get();
        choose(board, 1, "Share");
        assertEquals("Listening to B high tone", shared(board));

        // Nothing plays: the list's current clip; then what plays.
        pick(board, R.id.share);
        assertEquals("Listening to F tone", shared(board));
        tap(board, 1);
        pick(board, R.id.share);
        assertEquals("Listening to B high tone", shared(board));
    }

    @Test
    public void aClipBecomesASoundOnceBothPermissionsAreGiven()
    {
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Activity board = open().get();
        choose(board, 1, "Set as ringtone");
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(board.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(board).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(board).receiveResult(settings, Activity.RESULT_OK, null);

        assertEquals(1, shadowOf(board).getLastRequestedPermission().requestCode);
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        shadowOf(app).grantPermissions(storage);
        board.onRequestPermissionsResult(1, storage, new int[] { PackageManager.PERMISSION_GRANTED });
        Host.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        choose(board, 0, "Set as notification sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        choose(board, 0, "Set as alarm sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refreshAddsTheFeedsEpisodesAndItsSpinnerStopsOnSuccessAndOnError() throws Exception
    {
        serveStandIn();
        Activity board = open().get();
        MenuItem refresh = menuItem(board, R.id.refresh);
        shadowOf(board).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.runServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(List.of("F tone", "B high tone", "Episode 1", "Episode 2"), rows(board));

        // The manager fails when it has no playlist to expand.
        shadowOf(board).clickMenuItem(R.id.refresh);
        Audio487885_PlaylistManager.setCurrentPlaylist(null);
        Host.runServices();
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void anEpisodeIsDownloadedPlayedFromItsCopyDeletedAndADownloadCanBeCancelled() throws Exception
    {
        serveStandIn();
        Activity board = open().get();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertEquals(List.of("Download and play", "Download", "Play"), cacheActions(board, 2));
        assertEquals(List.of(), cacheActions(board, 0));

        choose(board, 2, "Download and play");
        assertTrue(cache.isCached(EPISODE));
        AudioService player = Host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Episode 1", player.getCurrentItem().title);

        String copy = cache.getCachePath(EPISODE);
        choose(board, 2, "Delete downloaded copy");
        assertFalse(cache.isCached(EPISODE));
        assertFalse(new File(copy).exists());

        choose(board, 2, "Download");
        assertTrue(new File(cache.getCachePath(EPISODE)).exists());

        // The server answers slowly: the second episode's download is under way when it is cancelled.
        slowAnswer = new CountDownLatch(1);
        longPress(board, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(longPress(board, 3).indexOf("Download"));
        Host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
        assertTrue(slowAnswer.await(10, TimeUnit.SECONDS));
        choose(board, 3, "Cancel download");
        assertFalse(cache.isCached("http://localhost:8080/episode2.wav"));
        assertEquals(List.of("Download and play", "Download", "Play"), cacheActions(board, 3));
    }

    @Test
    public void thePlaylistAndWhatIsPlayingSurviveARotation() throws Exception
    {
        serveStandIn();
        ActivityController<? extends Activity> controller = open();
        tap(controller.get(), 2);
        shadowOf(controller.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        Host.runServices();
        Activity board = controller.get();
        assertEquals(List.of("F tone", "B high tone", "Episode 1", "Episode 2"), rows(board));
        assertTrue(list(board).getChildAt(2).isActivated());
        assertEquals("Episode 1", Host.service(SoundboardService.class).getCurrentItem().title);
        // The reloaded list has the service's play state.
        assertEquals(List.of("Download and play", "Download", "Pause", "Stop", "Restart"), cacheActions(board, 2));
    }

    @Test
    public void trackInfoShowsAClipsDetailsOrClosesWithAToastWithoutATrack()
    {
        Audio487885 board = (Audio487885) open().get();
        board.pendingItem = ((PlaylistAdapter) list(board).getAdapter()).getItem(0);
        board.showDialog(3);
        Host.runServices();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("F tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short F tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        info.dismiss();

        board.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // The lookup dialog is removed.
        assertNull(shadowOf(board).getDialogById(3));
    }
}
