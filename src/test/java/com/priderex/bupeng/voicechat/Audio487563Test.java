package com.priderex.bupeng.voicechat;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The soundboard Audio487563: the soundboards' jobs (SoundboardScreenTest), and its track info. */
public class Audio487563Test extends SoundboardScreenTest
{
    public Audio487563Test()
    {
        super(Audio487563.class);
    }

    @Test
    public void theTrackInfoSurvivesARotation()
    {
        ActivityController<? extends Activity> controller = open();
        Host.tap(controller.get(), 1);
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        controller.get().onContextItemSelected(trackInfo);
        Host.runServices();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("A short " + clips.get(0), ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        rotate(controller);
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(clips.get(0), ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }
}
