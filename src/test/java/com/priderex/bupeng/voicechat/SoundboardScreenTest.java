/*
 * Shared test cases for the soundboard screens, each run against the screen a subclass passes in.
 * The constructor reads the screen's title and type arrays to work out the expected clips and
 * rows, and the row of the first episode, which the cases use as their expected values. The cases
 * drive the screen through Host helpers (tap, long-press choices, menu picks) and then check the
 * player and cache services, shared preferences, system default sounds, files and dialogs. After
 * nearly every action they call Host.runServices, because the screen's requests take effect only
 * once the services have run.
 */
package com.priderex.bupeng.voicechat;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.priderex.bupeng.voicechat.Host.cacheActions;
import static com.priderex.bupeng.voicechat.Host.choose;
import static com.priderex.bupeng.voicechat.Host.list;
import static com.priderex.bupeng.voicechat.Host.longPress;
import static com.priderex.bupeng.voicechat.Host.menuItem;
import static com.priderex.bupeng.voicechat.Host.pick;
import static com.priderex.bupeng.voicechat.Host.rows;
import static com.priderex.bupeng.voicechat.Host.shared;
import static com.priderex.bupeng.voicechat.Host.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of a soundboard screen as the app runs it; a subclass names the screen, and its title
 * and clips come from the screen's resources (<screen>_activity_title, <screen>_track_titles and
 * _track_types). The host's part: serve the bindings of the soundboard player and the cache before
 * the screen starts, serve the stand-in server (the feed) for the whole test, and run the services
 * after each action.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SoundboardScreenTest
{
    /**
     * The URL of the first episode, where the cache keeps the downloaded copy; the second
     * episode's URL is checked literally further down.
     */
    private static final String EPISODE = "http://localhost:8080/episode1.wav";
    @Rule
    public final TestRule host = Host.audioScreens();
    /**
     * Package-private, like clips and rows, so subclasses can use them.
     */
    final Application app = RuntimeEnvironment.getApplication();
    private final Class<? extends Activity> screen;
    /** The screen's clips, and its rows: the clips, with the feed's two episodes in the feed's place. */
    final List<String> clips = new ArrayList<>(), rows = new ArrayList<>();
    /** The row of the feed's first episode. */
    private final int episode;

    /**
     * For example, titles [A, Feed, B] with types [asset, podcast, asset] give clips [A, B], rows
     * [A, Episode 1, Episode 2, B] and an episode row of 1. The types array has to be at least as
     * long as the titles array.
     */
    SoundboardScreenTest(Class<? extends Activity> screen)
    {
        this.screen = screen;
        String[] titles = app.getResources().getStringArray(resource("track_titles", "array"));
        String[] types = app.getResources().getStringArray(resource("track_types", "array"));
        for (int i = 0; i < titles.length; i++) {
            if (types[i].equals("podcast")) {
                rows.addAll(List.of("Episode 1", "Episode 2"));
            } else {
                clips.add(titles[i]);
                rows.add(titles[i]);
            }
        }
        // indexOf gives -1 for a screen whose types include no podcast.
        episode = rows.indexOf("Episode 1");
    }

    /** The id of the screen's resource <screen>_name. */
    private int resource(String name, String type)
    {
        // For example, screen class Audio487557 and name "track_titles" give resource
        // Audio487557_track_titles; getIdentifier gives 0 if there is none.
        return app.getResources().getIdentifier(screen.getSimpleName() + "_" + name, type, app.getPackageName());
    }

    /** Starts the soundboard and lets the host load its playlist. */
    ActivityController<? extends Activity> open()
    {
        // The player and cache services are passed in, so the host can serve their bindings before
        // the screen starts.
        return Host.open(screen, SoundboardService.class, AudioCacheService.class);
    }

    /** Turns the display and recreates the screen, as the system does on a rotation. */
    void rotate(ActivityController<? extends Activity> controller)
    {
        // The display is turned before recreate, so the new activity instance starts on a display
        // that is already turned.
        shadowOf(app.getSystemService(WindowManager.class).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        Host.runServices();
    }

    /** Picks the repeat menu item: the player repeats so, and the screens keep the mode. */
    private void repeat(Activity board, int item, Playlist.RepeatMode mode)
    {
        pick(board, item);
        assertEquals(mode, Host.service(SoundboardService.class).getRepeatMode());
        // Every screen stores the mode under REPEAT_MODE in this one preferences file, as the
        // enum's name, so a later screen can read it back.
        assertEquals(mode.name(), app.getSharedPreferences("com.priderex.bupeng.voicechat.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    /** Whether the toolbar's menu, made again, shows the item checked. */
    private static boolean checked(Activity board, int item)
    {
        // Invalidating the menu and idling the main looper rebuilds the menu, so the checked state
        // read below comes from the rebuilt menu.
        board.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return menuItem(board, item).isChecked();
    }

    @Test
    public void openedFromHomeItListsItsClipsAndTheFeedsEpisodesAndUpGoesHome()
    {
        Activity board = Host.openFromHome(screen, SoundboardService.class, AudioCacheService.class);

        assertEquals(app.getString(resource("activity_title", "string")), board.getTitle().toString());
        assertEquals(rows, rows(board));

        shadowOf(board).clickMenuItem(android.R.id.home);
        // Up starts the home screen and finishes the soundboard.
        assertEquals(HomeActivity.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());
        assertTrue(board.isFinishing());
    }

    @Test
    public void tappingAClipPlaysItAnotherTakesOverAndStopStops()
    {
        Activity board = open().get();
        AudioService service = Host.service(SoundboardService.class);
        tap(board, 0);
        assertTrue(service.isPlaying());
        assertEquals(clips.get(0), service.getCurrentItem().title);
        tap(board, 1);
        assertTrue(service.isPlaying());
        assertEquals(clips.get(1), service.getCurrentItem().title);
        // The row that is playing is marked as activated.
        assertTrue(list(board).getChildAt(1).isActivated());

        pick(board, R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void leavingTheScreenByHomeOrOtherwiseStopsPlayback()
    {
        ActivityController<? extends Activity> controller = open();
        AudioService service = Host.service(SoundboardService.class);
        tap(controller.get(), 0);
        // userLeaving is how a press of Home shows up; pause and stop below stand for leaving by
        // any other way.
        controller.userLeaving();
        Host.runServices();
        assertTrue(service.isStopped());

        tap(controller.get(), 0);
        controller.pause().stop();
        Host.runServices();
        assertTrue(service.isStopped());
    }

    @Test
    public void onRotationPlaybackGoesOnAndTheListAndThePlayingRowStay()
    {
        ActivityController<? extends Activity> controller = open();
        // Playing the first episode puts a cached-audio row into play, so the play state can be
        // checked after the rotations.
        tap(controller.get(), episode);

        rotate(controller);
        Activity board = controller.get();
        assertTrue(Host.service(SoundboardService.class).isPlaying());
        assertEquals(rows, rows(board));
        assertTrue(list(board).getChildAt(episode).isActivated());
        // The reloaded list has the player's play state.
        assertEquals(List.of("Download and play", "Download", "Pause", "Stop", "Restart"), cacheActions(board, episode));
    }

    @Test
    public void repeatModeIsSetFromTheMenuAndKept()
    {
        Activity board = open().get();
        repeat(board, R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS);
        repeat(board, R.id.repeat_mode_off, Playlist.RepeatMode.OFF);
        repeat(board, R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK);

        // A new screen starts with the kept mode, and its menu shows it.
        Activity again = open().get();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.service(SoundboardService.class).getRepeatMode());
        assertTrue(checked(again, R.id.repeat_mode_single));
        repeat(again, R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(checked(again, R.id.repeat_mode_all));
    }

    @Test
    public void shareSendsAClipOrWhatIsPlaying()
    {
        Activity board = open().get();
        // Share from a row's long-press menu sends that clip; share from the menu below sends
        // whatever is playing.
        choose(board, 1, "Share");
        assertEquals("Listening to " + clips.get(1), shared(board));

        tap(board, 0);
        pick(board, R.id.share);
        assertEquals("Listening to " + clips.get(0), shared(board));
    }

    @Test
    public void aClipBecomesASoundOnceBothPermissionsAreGiven()
    {
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        // Write settings is denied at the start, so asking for a ringtone first shows the dialog
        // that asks for this permission.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Activity board = open().get();
        choose(board, 1, "Set as ringtone");
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(board.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens the system's write-settings screen for a result. The grant is
        // made before that result is delivered, so the screen can go on to the next permission.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(board).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(board).receiveResult(settings, Activity.RESULT_OK, null);

        // After write settings, the screen asks for storage with request code 1. The grant is then
        // made and its result delivered by hand.
        assertEquals(1, shadowOf(board).getLastRequestedPermission().requestCode);
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        shadowOf(app).grantPermissions(storage);
        board.onRequestPermissionsResult(1, storage, new int[] { PackageManager.PERMISSION_GRANTED });
        Host.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Both permissions are now given, so the notification and alarm choices set their sounds
        // with no further prompts.
        choose(board, 0, "Set as notification sound");
        Host.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        choose(board, 0, "Set as alarm sound");
        Host.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refreshListsTheFeedsEpisodesAndItsSpinnerStopsOnSuccessAndOnError() throws Exception
    {
        // A feed that can't be read adds no rows.
        Host.feedFails = true;
        Activity board = open().get();
        assertEquals(clips, rows(board));

        Host.feedFails = false;
        MenuItem refresh = menuItem(board, R.id.refresh);
        shadowOf(board).clickMenuItem(R.id.refresh);
        // The expanded action view is the spinner; it shows from the click until the services have
        // run.
        assertTrue(refresh.isActionViewExpanded());
        Host.runServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(rows, rows(board));

        // The manager fails when it has no playlist to expand.
        shadowOf(board).clickMenuItem(R.id.refresh);
        // The current playlist is cleared between the click and running the services, so the
        // queued expand finds no list. The spinner has to stop on that failure as well.
        ReflectionHelpers.callStaticMethod(Class.forName(screen.getName() + "_PlaylistManager"), "setCurrentPlaylist",
                ReflectionHelpers.ClassParameter.from(Playlist.class, null));
        Host.runServices();
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void anEpisodeIsDownloadedAndPlayedFromItsCopyWhichCanBeDeleted()
    {
        Activity board = open().get();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // An episode that is not cached offers these three actions; a clip row offers no cache
        // actions at all.
        assertEquals(List.of("Download and play", "Download", "Play"), cacheActions(board, episode));
        assertEquals(List.of(), cacheActions(board, 0));

        choose(board, episode, "Download and play");
        Host.runServices();
        assertTrue(cache.isCached(EPISODE));
        AudioService player = Host.service(AudioService.class);
        assertTrue(player.isPlaying());
        // The episode plays from its downloaded copy, not as a stream.
        assertFalse(player.isStreaming());
        assertEquals("Episode 1", player.getCurrentItem().title);

        // The path is taken before deleting, so the check below can show the file is gone from
        // disk, not just from the cache's records.
        String copy = cache.getCachePath(EPISODE);
        choose(board, episode, "Delete downloaded copy");
        Host.runServices();
        assertFalse(cache.isCached(EPISODE));
        assertFalse(new File(copy).exists());
    }

    @Test
    public void anEpisodeIsKeptADownloadUnderWayCanBeCancelledAndAMissingCopyIsForgotten() throws Exception
    {
        Activity board = open().get();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        choose(board, episode, "Download");
        Host.runServices();
        assertTrue(new File(cache.getCachePath(EPISODE)).exists());
        assertEquals(List.of("Delete downloaded copy", "Play"), cacheActions(board, episode));

        // The host hands the second episode over and the server answers slowly: its download is
        // under way when it is cancelled.
        CountDownLatch slowAnswer = new CountDownLatch(1);
        // The host holds back the server's answer and counts the latch down once the request
        // arrives.
        Host.slowAnswer = slowAnswer;
        choose(board, episode + 1, "Download");
        // The queued download intent is handed straight to the downloader. Awaiting the latch
        // shows that the download has reached the server before it is cancelled.
        Host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
        assertTrue(slowAnswer.await(10, TimeUnit.SECONDS));
        choose(board, episode + 1, "Cancel download");
        Host.runServices();
        // The cancelled download leaves nothing cached for the second episode, and its row offers
        // the not-cached actions again.
        assertFalse(cache.isCached("http://localhost:8080/episode2.wav"));
        assertEquals(List.of("Download and play", "Download", "Play"), cacheActions(board, episode + 1));

        // A copy that went missing is forgotten once the screen is back (its cache sync task).
        assertTrue(new File(cache.getCachePath(EPISODE)).delete());
        board = open().get();
        assertEquals(List.of("Download and play", "Download", "Play"), cacheActions(board, episode));
    }

    @Test
    public void goToCurrentTrackShowsThePlayingRowOrSaysThereIsNone()
    {
        Activity board = open().get();
        pick(board, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // In a short list scrolled to its top, the playing last row is brought into sight.
        list(board).setLayoutParams(new LinearLayout.LayoutParams(480, 100));
        tap(board, rows.size() - 1);
        list(board).scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Host.texts(list(board)).contains(rows.get(rows.size() - 1)));
        pick(board, R.id.goto_current_track);
        assertTrue(Host.texts(list(board)).contains(rows.get(rows.size() - 1)));
        // Only the first toast was shown; going to a track that is playing scrolls without a
        // toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** The text of the view in the dialog shown last. */
    private static String shown(int id)
    {
        // Both the latest dialog and the view are assumed to exist; if not, this throws instead of
        // returning text.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    @Config(shadows = ManagedDialogsShadow.class)
    public void trackInfoOfEveryRowShowsTheStreamsStatusSurvivesRotationsAndNeedsATrack()
    {
        ActivityController<? extends Activity> controller = open();
        // Each screen tested here is expected to have a row titled "Live stream".
        int live = rows.indexOf("Live stream");
        for (int row : new int[] { 0, episode, live }) {
            assertTrue(longPress(controller.get(), row).contains("Track info"));
        }
        choose(controller.get(), live, "Track info");
        // Until the services run, the dialog shows only its progress text.
        assertEquals(List.of("Getting track info…"), Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        Host.runServices();
        assertEquals("Live stream\n\nStand-in tone, 440 Hz", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).startsWith("Online\nListeners: 1 (1 unique)"));

        // Turned while a clip's lookup runs, then while its details show.
        ShadowDialog.getLatestDialog().cancel();
        choose(controller.get(), 0, "Track info");
        // Turning while the lookup is still running: ManagedDialogsShadow lets the screen save its
        // dialog and make it again after the recreate.
        rotate(controller);
        assertEquals(clips.get(0), shown(R.id.title_text));
        rotate(controller);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("A short " + clips.get(0), shown(R.id.description_text));

        // The lookup with no track to look up closes with a toast.
        controller.get().showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
