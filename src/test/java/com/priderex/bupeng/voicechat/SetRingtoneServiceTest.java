/*
 * Tests SetRingtoneService, which a screen starts with an audio item, the folder its asset lives
 * in and a RingtoneManager type. The service reports back through a RINGTONE_SET or an ERROR local
 * broadcast. For an asset clip, the test checks that the new default ringtone Uri opens to the
 * same bytes as the asset. For a clip that is not in the folder, it checks that ERROR is reported
 * and that the earlier ringtone is left as it was.
 */
package com.priderex.bupeng.voicechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    private static final String P = "com.priderex.bupeng.voicechat.SetRingtoneService.";
    /**
     * The folder is joined to the item's file name to find the asset, as in FOLDER +
     * "/tone_low.wav" below.
     */
    private static final String FOLDER = "Audio487557/playlist_920167_797311_487557";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> reports = new ArrayList<String>();

    /** Asks for the item as the default sound of the type, as a screen does, and runs the services. */
    private void set(AudioItem item, int type)
    {
        context.startService(new Intent(context, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", FOLDER).putExtra(P + "RINGTONE_TYPE", type));
        // startService only queues the intent; the service's work and its broadcast happen while
        // Host.runServices runs.
        Host.runServices();
    }

    @Test
    public void anAssetClipBecomesTheRingtoneAndAnItemThatCannotBeCopiedIsAnError() throws Exception
    {
        final IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The prefix is stripped. For example, "...SetRingtoneService.RINGTONE_SET" is
                // recorded as "RINGTONE_SET".
                reports.add(intent.getAction().substring(P.length()));
            }
        }, filter);

        set(new AudioItem("tone_low.wav", "Low tone", "", AudioItem.Type.ASSET, null, null, null), RingtoneManager.TYPE_RINGTONE);
        assertEquals(List.of("RINGTONE_SET"), reports);
        final Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        try (InputStream asset = context.getAssets().open(FOLDER + "/tone_low.wav");
             InputStream copy = context.getContentResolver().openInputStream(ringtone))
        {
            // Comparing the bytes shows that the Uri points to a full copy of the asset, not just
            // to some existing entry.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }

        // Earlier reports are cleared, so the next assertion sees only the failed request's
        // broadcast.
        reports.clear();
        set(new AudioItem("gone.wav", "Gone", "", AudioItem.Type.ASSET, null, null, null), RingtoneManager.TYPE_ALARM);
        assertEquals(List.of("ERROR"), reports);
        // The failed request was for the alarm type; the ringtone set by the first request stays
        // in place.
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
