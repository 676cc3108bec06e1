package com.priderex.bupeng.voicechat;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The soundboard Audio487559: the soundboards' jobs (SoundboardScreenTest), and its track info. */
public class Audio487559Test extends SoundboardScreenTest
{
    public Audio487559Test()
    {
        super(Audio487559.class);
    }

    @Test
    public void trackInfoRunsThroughTheHelpers()
    {
        Audio487559 board = (Audio487559) open().get();
        board.pendingTrackItem = ((PlaylistAdapter) Host.list(board).getAdapter()).getItem(1);
        board.showDialog(3);
        Host.runServices();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(clips.get(1), ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short " + clips.get(1), ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(null, board.pendingTrackItem);

        // The lookup dialog with no track to look up closes with a toast.
        board.removeDialog(3);
        board.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
