package com.priderex.bupeng.voicechat;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The soundboard Audio487880 as the app runs it. The host's part: serve the binding of the
 * soundboard player before the screen starts, and run the services after each action. Without the
 * stand-in server its feed adds no episodes, but a run of another test class may serve it: the
 * checks look at the clips only.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio487880Test
{
    private static final List<String> CLIPS = List.of("E tone", "A high tone");
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private void serveBind()
    {
        Host.serveBind(new Intent("com.priderex.bupeng.voicechat.soundboard.action.START", null, app, SoundboardService.class));
    }

    /** Starts the soundboard and lets the host load its playlist. */
    private ActivityController<? extends Activity> open()
    {
        serveBind();
        ActivityController<? extends Activity> board = Host.start(new Intent(app, Audio487880.class));
        Host.runServices();
        return board;
    }

    private static RecyclerView list(Activity board)
    {
        return (RecyclerView) board.findViewById(R.id.recycler);
    }

    /** The titles of the clips' rows. */
    private static List<String> clips(Activity board)
    {
        RecyclerView list = list(board);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return Host.texts(list).subList(0, 2);
    }

    private static void tap(Activity board, int position)
    {
        clips(board);
        list(board).getChildAt(position).performClick();
        Host.runServices();
    }

    /** Long-presses the row at position, picks Track info and runs the services: the dialog shown. */
    private static Dialog trackInfo(Activity board, int position)
    {
        clips(board);
        assertTrue(list(board).getChildAt(position).performLongClick());
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Track info", ((MenuItem) menu.getAdapter().getItem(0)).getTitle().toString());
        menu.clickOnItem(0);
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

    @Test
    public void openedFromHomeItListsItsClipsAndUpGoesHome()
    {
        Activity home = Host.launch().get();
        List<String> screens = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes));
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(screens.indexOf(Audio487880.class.getName()));
        serveBind();
        Activity board = Host.startNext(home).get();
        Host.runServices();

        assertEquals("Soundboard 3", board.getTitle().toString());
        assertEquals(CLIPS, clips(board));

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
    public void trackInfoShowsTheClipsTitleAndDescriptionEachTime()
    {
        Activity board = open().get();
        Dialog info = trackInfo(board, 0);
        assertTrue(info.isShowing());
        assertEquals("E tone", text(info, R.id.title_text));
        assertEquals("A short E tone", text(info, R.id.description_text));

        // The host prepares a dialog only when it first shows it: the lookup fills it again.
        info.dismiss();
        info = trackInfo(board, 1);
        assertEquals("A high tone", text(info, R.id.title_text));
        assertEquals("A short A high tone", text(info, R.id.description_text));
    }

    @Test
    public void itsPlaylistIsExpandedAndSavedThenSavedOnStopAndLoadedBack()
    {
        ActivityController<? extends Activity> first = open();
        assertEquals(PlaylistStatus.SAVED, Audio487880_PlaylistManager.getStatus(app));
        tap(first.get(), 1);
        first.pause().stop();
        Host.runServices();

        Activity board = open().get();
        assertEquals(PlaylistStatus.FRESH, Audio487880_PlaylistManager.getStatus(app));
        assertEquals(CLIPS, clips(board));
        assertTrue(list(board).getChildAt(1).isActivated());
    }
}
