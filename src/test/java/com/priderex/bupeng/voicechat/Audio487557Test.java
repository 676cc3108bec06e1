/*
 * Drives the audio player screen, Audio487557, under Robolectric as a user would: tapping rows,
 * clicking control-bar buttons, picking menu items and choosing context-menu entries through
 * Host's helpers, then checking the views, the stored preferences and the AudioService and
 * AudioCacheService the host binds. Services started by an action act only when Host.runServices
 * runs them, so most checks follow that call. The audioScreens rule prepares the host for each
 * test, and ROWS gives the row order that the row indices 0 to 5 used throughout refer to.
 */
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
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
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

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.priderex.bupeng.voicechat.Host.cacheActions;
import static com.priderex.bupeng.voicechat.Host.choose;
import static com.priderex.bupeng.voicechat.Host.list;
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
 * The audio player screen as the app runs it. The host's part: serve the bindings of the player
 * and the cache before the screen starts, serve the stand-in server (the feed, the remote file and
 * the live stream) for the whole test, and run the services after each action.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio487557Test
{
    /**
     * The package name plus a dot; pref reads the AudioActivity preferences under it, and the
     * write-settings check drops the dot to get the package.
     */
    private static final String P = "com.priderex.bupeng.voicechat.";
    /**
     * The remote track's URL: the cache is keyed by it, and sharing that track appends it.
     */
    private static final String REMOTE = "http://localhost:8080/remote_tone.wav";
    /** Its tracks, then the feed's episodes. */
    private static final List<String> ROWS = List.of("Low tone", "High tone", "Remote tone", "Live stream", "Episode 1", "Episode 2");
    @Rule
    public final TestRule host = Host.audioScreens();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the player and lets the host load its playlist. */
    private static ActivityController<? extends Activity> open()
    {
        // The classes name the screen and the two services the host binds for it.
        return Host.open(Audio487557.class, AudioService.class, AudioCacheService.class);
    }

    private static String text(Activity player, int id)
    {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** Clicks the control bar's button and runs the services. */
    private static void click(Activity player, int id)
    {
        // The click runs at once, but the services it starts act only in runServices.
        player.findViewById(id).performClick();
        Host.runServices();
    }

    private String pref(String key)
    {
        // Mode 0 is MODE_PRIVATE; a key the screen never stored reads as null.
        return app.getSharedPreferences(P + "AudioActivity", 0).getString(key, null);
    }

    @Test
    public void openedFromHomeItListsItsTracksAndUpGoesHome()
    {
        // Opened as from the home screen, so the Up button below has a screen to go back to.
        Activity player = Host.openFromHome(Audio487557.class, AudioService.class, AudioCacheService.class);

        assertEquals("Audio Player", player.getTitle().toString());
        assertEquals(ROWS, rows(player));
        // With nothing played yet, the bar shows its placeholder title and a zero length.
        assertEquals("No track", text(player, R.id.track_title));
        assertEquals("0:00", text(player, R.id.time_total));

        // android.R.id.home is the menu id of the Up button.
        shadowOf(player).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertTrue(player.isFinishing());
    }

    @Test
    public void tappingARowPlaysItAndTheControlBarControlsPlayback()
    {
        Activity player = open().get();
        AudioService service = Host.service(AudioService.class);
        // Row 1 is "High tone"; its 0:02 total appears once it plays.
        tap(player, 1);
        assertTrue(service.isPlaying());
        assertEquals("High tone", text(player, R.id.track_title));
        assertEquals("0:02", text(player, R.id.time_total));
        // While playing, the play button is gone, and the current row is the activated one.
        assertEquals(View.GONE, player.findViewById(R.id.play).getVisibility());
        assertTrue(list(player).getChildAt(1).isActivated());

        // Paused, the time blinks.
        click(player, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        View time = player.findViewById(R.id.time_current);
        // The blink has a half-second phase: hidden after 500 ms, shown again after another 500
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        click(player, R.id.play);
        assertTrue(service.isPlaying());
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 1500 ms is 1 s, shown
        // as 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(player, R.id.time_current));

        // Next from row 1 goes to row 2, and previous comes back to row 1.
        click(player, R.id.next);
        assertEquals("Remote tone", text(player, R.id.track_title));
        click(player, R.id.prev);
        assertEquals("High tone", service.getCurrentItem().title);

        // Stop is picked from the options menu, not the bar, and resets the time to 0:00.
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

        // The menu turns shuffle on; the indicator then turns it off, and each mode is stored by
        // its name.
        pick(player, R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(player, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));

        // The repeat indicator steps off, ONE_TRACK, ALL_TRACKS, off; the menu then sets ONE_TRACK
        // directly.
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
        // Redrawing the menu and idling lets it show the kept repeat mode as checked.
        again.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(menuItem(again, R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsATrackOrWhatIsPlaying()
    {
        Activity player = open().get();
        // A local clip is shared by its title alone.
        choose(player, 0, "Share");
        Host.runServices();
        assertEquals("Listening to Low tone", shared(player));

        pick(player, R.id.share);
        assertEquals("Listening to Low tone", shared(player));
        // Tapping row 2 makes the remote track current, so the menu's share sends it with its URL.
        tap(player, 2);
        pick(player, R.id.share);
        assertEquals("Listening to Remote tone " + REMOTE, shared(player));
    }

    @Test
    public void trackInfoShowsAClipsDetailsAndTheLiveStreamsStatus()
    {
        Activity player = open().get();
        choose(player, 0, "Track info");
        Host.runServices();
        Dialog info = ShadowDialog.getLatestDialog();
        // A clip's info shows its title and description and hides the SHOUTcast section.
        assertEquals("Low tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short E tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());

        // The host prepares a dialog only when it first shows it: a new screen shows the next one.
        player = open().get();
        // For the live stream the title block joins title and description with a blank line, and
        // the status text starts with what the server reports.
        choose(player, 3, "Track info");
        Host.runServices();
        info = ShadowDialog.getLatestDialog();
        assertEquals("Live stream\n\nStand-in tone, 440 Hz", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().startsWith("Online\nListeners: 1 (1 unique)"));

        // The lookup dialog with no track to look up closes with a toast.
        player.showDialog(3);
        // Idling lets the dialog, which has no track to look up, close and show its toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aClipBecomesASoundOnceBothPermissionsAreGivenButALiveStreamIsRefused()
    {
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        // Write-settings is refused at first, so the screen must ask for it before setting a
        // sound.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Activity player = open().get();
        choose(player, 1, "Set as ringtone");
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(player.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Accepting opens the system's manage-write-settings screen for this package.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(player).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + P.substring(0, P.length() - 1), settings.getDataString());
        // Allowing the app op and returning RESULT_OK acts as the user granting it there.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(player).receiveResult(settings, Activity.RESULT_OK, null);

        // The screen then asks for storage with request code 1, and the same code carries the
        // grant back.
        assertEquals(1, shadowOf(player).getLastRequestedPermission().requestCode);
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        shadowOf(app).grantPermissions(storage);
        player.onRequestPermissionsResult(1, storage, new int[] { PackageManager.PERMISSION_GRANTED });
        // Running SetRingtoneService sets the default ringtone.
        Host.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With both permissions held, no further asking precedes the alarm sound.
        choose(player, 0, "Set as alarm sound");
        Host.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // The live stream is refused with a toast, and no service is started.
        choose(player, 3, "Set as notification sound");
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshAddsTheFeedsEpisodesAndItsSpinnerStopsOnSuccessAndOnError()
    {
        Activity player = open().get();
        MenuItem refresh = menuItem(player, R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        shadowOf(player).clickMenuItem(R.id.refresh);
        // The refresh item's action view, its spinner, is expanded while the playlist loads and
        // collapses once the services have run.
        assertTrue(refresh.isActionViewExpanded());
        Host.runServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(ROWS, rows(player));

        // The manager fails when it has no playlist to expand.
        shadowOf(player).clickMenuItem(R.id.refresh);
        // Cleared after the click, so the manager has no playlist to expand and fails; the spinner
        // still stops.
        Audio487557_PlaylistManager.setCurrentPlaylist(null);
        Host.runServices();
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void theRemoteFileIsDownloadedAndPlayedFromItsCopyWhichCanBeDeleted()
    {
        Activity player = open().get();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        AudioService service = Host.service(AudioService.class);
        // The remote, uncached, stopped track gets download choices and Play; the live stream gets
        // none, as the adapter adds cache actions only to downloadable tracks.
        assertEquals(List.of("Download and play", "Download", "Play"), cacheActions(player, 2));
        assertEquals(List.of(), cacheActions(player, 3));

        choose(player, 2, "Download and play");
        Host.runServices();
        assertTrue(cache.isCached(REMOTE));
        assertTrue(service.isPlaying());
        // Not streaming shows the track plays from its downloaded copy.
        assertFalse(service.isStreaming());
        assertEquals("Remote tone", service.getCurrentItem().title);
        // Cached and current while playing, it offers deletion and the playback controls, as
        // addCacheActions builds them.
        assertEquals(List.of("Delete downloaded copy", "Pause", "Stop", "Restart"), cacheActions(player, 2));

        // Kept before deletion so the file can be checked as gone.
        String copy = cache.getCachePath(REMOTE);
        choose(player, 2, "Delete downloaded copy");
        Host.runServices();
        assertFalse(cache.isCached(REMOTE));
        assertFalse(new File(copy).exists());
    }

    @Test
    public void aDownloadIsKeptAndOneWaitingOrUnderWayCanBeCancelled() throws Exception
    {
        Activity player = open().get();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        choose(player, 2, "Download");
        Host.runServices();
        assertTrue(new File(cache.getCachePath(REMOTE)).exists());
        // A plain download leaves the player stopped.
        assertTrue(Host.service(AudioService.class).isStopped());
        assertEquals(List.of("Delete downloaded copy", "Play"), cacheActions(player, 2));

        // The host hands the feed's episodes over, and the server answers slowly: the second,
        // cancelled while it waits its turn, is never fetched.
        String episode2 = "http://localhost:8080/episode2.wav";
        // The latch left at 1 of its 2 is how the test sees that only one episode was fetched.
        CountDownLatch slowAnswer = new CountDownLatch(2);
        Host.slowAnswer = slowAnswer;
        choose(player, 4, "Download");
        choose(player, 5, "Download");
        // Each queued download intent is handed to FileDownloader by hand, in start order, so both
        // wait before the cancel.
        Host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
        Host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
        choose(player, 5, "Cancel download");
        Host.runServices();
        assertEquals(1, slowAnswer.getCount());
        assertTrue(cache.isCached("http://localhost:8080/episode1.wav"));
        // The cancelled item stays in the map as CANCELLED, and its menu offers downloading again.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(episode2).state);
        assertEquals(List.of("Download and play", "Download", "Play"), cacheActions(player, 5));

        // Its download under way is cancelled too late to stop the whole file being written: no
        // file is left.
        slowAnswer = new CountDownLatch(1);
        Host.slowAnswer = slowAnswer;
        choose(player, 5, "Download");
        Host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
        // Waits, at most 10 seconds, until the server is reached, so the cancel below comes while
        // the download is under way.
        assertTrue(slowAnswer.await(10, TimeUnit.SECONDS));
        choose(player, 5, "Cancel download");
        Host.runServices();
        assertFalse(cache.isCached(episode2));
        // Neither the cache entry nor the written file is left.
        assertFalse(new File(cache.getCachePath(episode2)).exists());
        assertEquals(List.of("Download and play", "Download", "Play"), cacheActions(player, 5));
    }

    @Test
    @Config(shadows = ManagedDialogsShadow.class)
    public void thePlaylistAndWhatIsPlayingAndATrackInfoLookupSurviveARotation()
    {
        ActivityController<? extends Activity> controller = open();
        tap(controller.get(), 1);
        // "Getting track info..." shows while the screen turns.
        choose(controller.get(), 0, "Track info");

        // Recreating destroys and rebuilds the activity as a rotation does; runServices lets it
        // rebind.
        controller.recreate();
        Host.runServices();
        Activity player = controller.get();
        assertEquals(ROWS, rows(player));
        assertTrue(list(player).getChildAt(1).isActivated());
        assertEquals("High tone", text(player, R.id.track_title));
        assertEquals(View.VISIBLE, player.findViewById(R.id.pause).getVisibility());
        assertTrue(Host.service(AudioService.class).isPlaying());
        // The lookup started on row 0 before the turn shows its dialog after it, though row 1
        // plays.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Low tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());

        // And the info dialog, turned again.
        controller.recreate();
        Host.runServices();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("A short E tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void goToCurrentTrackShowsThePlayingRowOrSaysThereIsNone()
    {
        Activity player = open().get();
        // Nothing has played yet, so the toast says there is no current track.
        pick(player, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // In a short list scrolled to its top, the playing last row is brought into sight.
        list(player).setLayoutParams(new LinearLayout.LayoutParams(480, 100));
        // With the list 100 px tall and scrolled to the top, the playing last row is out of the
        // laid-out rows until the pick below.
        tap(player, 5);
        list(player).scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Host.texts(list(player)).contains("Episode 2"));
        pick(player, R.id.goto_current_track);
        assertTrue(Host.texts(list(player)).contains("Episode 2"));
        // Only the first pick toasted; the second just scrolled.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
