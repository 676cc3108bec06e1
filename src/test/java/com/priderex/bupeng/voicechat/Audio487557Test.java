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
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio player screen as the app runs it. The host's part: serve the bindings of the player
 * and the cache before the screen starts, and run the services after each action.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio487557Test
{
    private static final String P = "com.priderex.bupeng.voicechat.";
    private static final String REMOTE = "http://localhost:8080/remote_tone.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /** When set, the server counts it down on a request, then takes a second to answer. */
    private volatile CountDownLatch slowAnswer;

    @Before
    public void setUp()
    {
        // The host's device has its shared storage, where sounds and downloads go, mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The screens of earlier tests still listen to local broadcasts: this test's get their own.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void stop()
    {
        if (server != null) {
            server.stop(0);
        }
        // The cache's maps live in a static, which outlives the test's application.
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    /**
     * Serves stubs/server at http://localhost:8080/, where the player's data points. Another run
     * on this machine may hold the port for a while: wait for it.
     */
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
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".wav") ? "audio/wav" : "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** Does the host's part for the services that an audio screen binds: the player and the cache. */
    private void serveBinds()
    {
        Host.serveBind(new Intent(P + "audio.action.START", null, app, AudioService.class));
        Host.serveBind(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
    }

    /** Starts the player and lets the host load its playlist. */
    private ActivityController<? extends Activity> open()
    {
        serveBinds();
        ActivityController<? extends Activity> player = Host.start(new Intent(app, Audio487557.class));
        Host.runServices();
        return player;
    }

    private static RecyclerView list(Activity player)
    {
        return (RecyclerView) player.findViewById(R.id.recycler);
    }

    /** The titles of the list's rows. */
    private static List<String> rows(Activity player)
    {
        RecyclerView list = list(player);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return Host.texts(list);
    }

    private static String text(Activity player, int id)
    {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** Taps the row at position and runs the services. */
    private static void tap(Activity player, int position)
    {
        rows(player);
        list(player).getChildAt(position).performClick();
        Host.runServices();
    }

    /** Clicks the control bar's button and runs the services. */
    private static void click(Activity player, int id)
    {
        player.findViewById(id).performClick();
        Host.runServices();
    }

    /** Picks the options menu item and runs the services. */
    private static void pick(Activity player, int id)
    {
        shadowOf(player).clickMenuItem(id);
        Host.runServices();
    }

    /** Long-presses the row at position: the labels of its context menu. */
    private static List<String> longPress(Activity player, int position)
    {
        rows(player);
        assertTrue(list(player).getChildAt(position).performLongClick());
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            labels.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        return labels;
    }

    /** Long-presses the row at position and picks the context menu item labelled label. */
    private static void choose(Activity player, int position, String label)
    {
        int index = longPress(player, position).indexOf(label);
        assertTrue(label, index >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /** The cache actions that PlaylistAdapter adds to the context menu of the row at position. */
    private static List<String> cacheActions(Activity player, int position)
    {
        List<String> labels = longPress(player, position);
        return labels.subList(labels.indexOf("Share") + 1, labels.size());
    }

    /** The text the screen last asked to share. */
    private static String shared(Activity player)
    {
        Intent send = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String pref(String key)
    {
        return app.getSharedPreferences(P + "AudioActivity", 0).getString(key, null);
    }

    @Test
    public void openedFromHomeItListsItsTracksAndUpGoesHome()
    {
        Activity home = Host.launch().get();
        List<String> screens = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes));
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(screens.indexOf(Audio487557.class.getName()));
        serveBinds();
        Activity player = Host.startNext(home).get();
        Host.runServices();

        assertEquals("Audio Player", player.getTitle().toString());
        assertEquals(List.of("Low tone", "High tone", "Remote tone", "Live stream"), rows(player).subList(0, 4));
        assertEquals("No track", text(player, R.id.track_title));
        assertEquals("0:00", text(player, R.id.time_total));

        shadowOf(player).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertTrue(player.isFinishing());
    }

    @Test
    public void tappingARowPlaysItAndTheControlBarControlsPlayback()
    {
        Activity player = open().get();
        AudioService service = Host.service(AudioService.class);
        tap(player, 1);
        assertTrue(service.isPlaying());
        assertEquals("High tone", text(player, R.id.track_title));
        assertEquals("0:02", text(player, R.id.time_total));
        assertEquals(View.GONE, player.findViewById(R.id.play).getVisibility());
        assertTrue(list(player).getChildAt(1).isActivated());

        // Paused, the time blinks.
        click(player, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        View time = player.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        click(player, R.id.play);
        assertTrue(service.isPlaying());
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(player, R.id.time_current));

        click(player, R.id.next);
        assertEquals("Remote tone", text(player, R.id.track_title));
        click(player, R.id.prev);
        assertEquals("High tone", service.getCurrentItem().title);

        pick(player, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(player, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSetFromTheMenuAndTheIndicatorsAndKept()
    {
        Activity player = open().get();
        AudioService service = Host.service(AudioService.class);

        pick(player, R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(player, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));

        click(player, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(player, R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        click(player, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        pick(player, R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));

        // A new screen starts with the kept modes, and its menu shows them.
        Activity again = open().get();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        again.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(((Toolbar) again.findViewById(R.id.toolbar)).getMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsATrackOrWhatIsPlaying()
    {
        Activity player = open().get();
        choose(player, 0, "Share");
        Host.runServices();
        assertEquals("Listening to Low tone", shared(player));

        pick(player, R.id.share);
        assertEquals("Listening to Low tone", shared(player));
        tap(player, 2);
        pick(player, R.id.share);
        assertEquals("Listening to Remote tone " + REMOTE, shared(player));
    }

    @Test
    public void trackInfoShowsAClipsDetailsAndTheLiveStreamsStatus() throws Exception
    {
        serveStandIn();
        Activity player = open().get();
        choose(player, 0, "Track info");
        Host.runServices();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Low tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short E tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());

        // The host prepares a dialog only when it first shows it: a new screen shows the next one.
        player = open().get();
        choose(player, 3, "Track info");
        Host.runServices();
        info = ShadowDialog.getLatestDialog();
        assertEquals("Live stream\n\nStand-in tone, 440 Hz", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().startsWith("Online\nListeners: 1 (1 unique)"));

        // The lookup dialog with no track to look up closes with a toast.
        player.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aClipBecomesASoundOnceBothPermissionsAreGivenButALiveStreamIsRefused()
    {
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Activity player = open().get();
        choose(player, 1, "Set as ringtone");
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(player.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(player).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + P.substring(0, P.length() - 1), settings.getDataString());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(player).receiveResult(settings, Activity.RESULT_OK, null);

        assertEquals(1, shadowOf(player).getLastRequestedPermission().requestCode);
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        shadowOf(app).grantPermissions(storage);
        player.onRequestPermissionsResult(1, storage, new int[] { PackageManager.PERMISSION_GRANTED });
        Host.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        choose(player, 0, "Set as alarm sound");
        Host.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        choose(player, 3, "Set as notification sound");
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshAddsTheFeedsEpisodesAndItsSpinnerStopsOnSuccessAndOnError() throws Exception
    {
        serveStandIn();
        Activity player = open().get();
        MenuItem refresh = ((Toolbar) player.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        shadowOf(player).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.runServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(List.of("Low tone", "High tone", "Remote tone", "Live stream", "Episode 1", "Episode 2"), rows(player));

        // The manager fails when it has no playlist to expand.
        shadowOf(player).clickMenuItem(R.id.refresh);
        Audio487557_PlaylistManager.setCurrentPlaylist(null);
        Host.runServices();
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void theRemoteFileIsDownloadedAndPlayedFromItsCopyWhichCanBeDeleted() throws Exception
    {
        serveStandIn();
        Activity player = open().get();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        AudioService service = Host.service(AudioService.class);
        assertEquals(List.of("Download and play", "Download", "Play"), cacheActions(player, 2));
        assertEquals(List.of(), cacheActions(player, 3));

        choose(player, 2, "Download and play");
        Host.runServices();
        assertTrue(cache.isCached(REMOTE));
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals("Remote tone", service.getCurrentItem().title);
        assertEquals(List.of("Delete downloaded copy", "Pause", "Stop", "Restart"), cacheActions(player, 2));

        String copy = cache.getCachePath(REMOTE);
        choose(player, 2, "Delete downloaded copy");
        Host.runServices();
        assertFalse(cache.isCached(REMOTE));
        assertFalse(new File(copy).exists());
    }

    @Test
    public void aDownloadIsKeptAndOneUnderWayCanBeCancelled() throws Exception
    {
        serveStandIn();
        Activity player = open().get();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        choose(player, 2, "Download");
        Host.runServices();
        assertTrue(new File(cache.getCachePath(REMOTE)).exists());
        assertTrue(Host.service(AudioService.class).isStopped());
        assertEquals(List.of("Delete downloaded copy", "Play"), cacheActions(player, 2));

        // The host hands the feed's first episode over, and the server answers slowly: its
        // download is under way when it is cancelled.
        slowAnswer = new CountDownLatch(1);
        choose(player, 4, "Download");
        Host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
        assertTrue(slowAnswer.await(10, TimeUnit.SECONDS));
        choose(player, 4, "Cancel download");
        Host.runServices();
        assertFalse(cache.isCached("http://localhost:8080/episode1.wav"));
        assertEquals(List.of("Download and play", "Download", "Play"), cacheActions(player, 4));
    }

    @Test
    public void thePlaylistAndWhatIsPlayingSurviveARotation()
    {
        ActivityController<? extends Activity> controller = open();
        tap(controller.get(), 1);
        choose(controller.get(), 0, "Track info");
        Host.runServices();

        controller.recreate();
        Host.runServices();
        Activity player = controller.get();
        assertEquals(List.of("Low tone", "High tone", "Remote tone", "Live stream"), rows(player).subList(0, 4));
        assertTrue(list(player).getChildAt(1).isActivated());
        assertEquals("High tone", text(player, R.id.track_title));
        assertEquals(View.VISIBLE, player.findViewById(R.id.pause).getVisibility());
        assertTrue(Host.service(AudioService.class).isPlaying());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Low tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }
}
