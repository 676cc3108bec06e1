package com.priderex.bupeng.voicechat;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.MenuItem;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.priderex.bupeng.voicechat.Host.choose;
import static com.priderex.bupeng.voicechat.Host.list;
import static com.priderex.bupeng.voicechat.Host.rows;
import static com.priderex.bupeng.voicechat.Host.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The soundboard Audio487880 as the app runs it. The host's part: serve the binding of the
 * soundboard player before the screen starts, serve the stand-in server (the feed) for the whole
 * test, and run the services after each action.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio487880Test
{
    /** Its clips and live stream, then the feed's episodes. */
    private static final List<String> ROWS = List.of("E tone", "A high tone", "Live stream", "Episode 1", "Episode 2");
    @Rule
    public final TestRule host = Host.audioScreens();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the soundboard and lets the host load its playlist. */
    private static ActivityController<? extends Activity> open()
    {
        // SoundboardService is named as the screen's player, which player() looks up.
        return Host.open(Audio487880.class, SoundboardService.class);
    }

    /** Long-presses the row at position, picks Track info and runs the services: the dialog shown. */
    private static Dialog trackInfo(Activity board, int position)
    {
        // The rows are read first, so the list's children exist before one is long-pressed.
        rows(board);
        assertTrue(list(board).getChildAt(position).performLongClick());
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Track info must be the first item, since item 0 is clicked next.
        assertEquals("Track info", ((MenuItem) menu.getAdapter().getItem(0)).getTitle().toString());
        menu.clickOnItem(0);
        // The lookup runs in the services, so the dialog is filled only after they run.
        Host.runServices();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static SoundboardService player()
    {
        return Host.service(SoundboardService.class);
    }

    /** Turns the display and recreates the screen, as the system does on a rotation. */
    private void rotate(ActivityController<? extends Activity> controller)
    {
        // The display is turned first, so the recreated screen starts at 90 degrees.
        shadowOf(app.getSystemService(WindowManager.class).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
    }

    @Test
    public void openedFromHomeItListsItsClipsAndTheFeedsEpisodesAndUpGoesHome()
    {
        Activity board = Host.openFromHome(Audio487880.class, SoundboardService.class);

        assertEquals("Soundboard 3", board.getTitle().toString());
        assertEquals(ROWS, rows(board));

        shadowOf(board).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());
        assertTrue(board.isFinishing());
    }

    @Test
    public void tappingAClipPlaysIt()
    {
        Activity board = open().get();
        tap(board, 1);
        assertTrue(player().isPlaying());
        assertEquals("A high tone", player().getCurrentItem().title);
        assertTrue(list(board).getChildAt(1).isActivated());
    }

    @Test
    public void trackInfoShowsAClipsTitleAndDescriptionAndTheLiveStreamsStatusEachTime()
    {
        Activity board = open().get();
        Dialog info = trackInfo(board, 0);
        assertTrue(info.isShowing());
        assertEquals("E tone", text(info, R.id.title_text));
        assertEquals("A short E tone", text(info, R.id.description_text));

        // The host prepares a dialog only when it first shows it: the lookup fills it again.
        info.dismiss();
        info = trackInfo(board, 2);
        // The live stream's title carries its description after a blank line.
        assertEquals("Live stream\n\nStand-in tone, 440 Hz", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Online\nListeners: 1 (1 unique)"));
    }

    @Test
    public void aLongPressOnAnEpisodeOffersTrackInfoAndNoCacheAction()
    {
        // Row 3 is Episode 1, the feed's first episode.
        assertEquals(List.of("Track info"), Host.longPress(open().get(), 3));
    }

    @Test
    public void aRotationKeepsThePlayerPlayingAndBackStopsIt()
    {
        ActivityController<? extends Activity> controller = open();
        tap(controller.get(), 1);
        rotate(controller);
        // Runs what the recreated screen sent before the player is checked.
        Host.runServices();
        assertTrue(player().isPlaying());

        controller.get().onBackPressed();
        // Back alone does not end the screen here, so the rest of its lifecycle is driven by hand.
        controller.pause().stop().destroy();
        Host.runServices();
        assertTrue(player().isStopped());
    }

    @Test
    @Config(shadows = ManagedDialogsShadow.class)
    public void theTrackInfoLookupAndItsDialogSurviveRotations()
    {
        ActivityController<? extends Activity> controller = open();
        // The first rotation comes while the lookup is still under way, so its progress dialog
        // must come back.
        choose(controller.get(), 0, "Track info");
        rotate(controller);
        assertEquals(List.of("Getting track info…"), Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        Host.runServices();

        // The second rotation comes after the result, so the info dialog is rebuilt from it.
        rotate(controller);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("E tone", text(info, R.id.title_text));
        assertEquals("A short E tone", text(info, R.id.description_text));
    }

    @Test
    public void aDayOldListIsExpandedAgainFromTheFeed() throws Exception
    {
        // One full start and stop writes the playlist file whose timestamp is aged below.
        open().pause().stop().destroy();
        Host.runServices();
        // A day goes by: the saved list's time is a day and a millisecond before now.
        Path saved = app.getFileStreamPath("Audio487880_playlist.json").toPath();
        JSONObject list = new JSONObject(Files.readString(saved));
        Files.writeString(saved, list.put("timestamp", list.getLong("timestamp") - 86400001L).toString());

        // The feed can't be read now: the list read again has none of its episodes.
        Host.feedFails = true;
        // Only the first three rows remain, because episodes come from the feed alone.
        assertEquals(ROWS.subList(0, 3), rows(open().get()));
    }

    @Test
    public void itsPlaylistIsExpandedAndSavedThenSavedOnStopAndLoadedBack()
    {
        ActivityController<? extends Activity> first = open();
        // The first open expands the list and saves it at once.
        assertEquals(PlaylistStatus.SAVED, Audio487880_PlaylistManager.getStatus(app));
        tap(first.get(), 1);
        // A stop without a destroy still saves the list, with the tapped track as current.
        first.pause().stop();
        Host.runServices();

        Activity board = open().get();
        // FRESH means the second open loaded the saved list instead of expanding it again.
        assertEquals(PlaylistStatus.FRESH, Audio487880_PlaylistManager.getStatus(app));
        assertEquals(ROWS, rows(board));
        // Row 1 is activated again because the current track was saved with the list.
        assertTrue(list(board).getChildAt(1).isActivated());
    }
}
