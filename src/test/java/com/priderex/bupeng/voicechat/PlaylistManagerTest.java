/*
 * Tests the screens' playlist managers, which are services driven by intents and which report back
 * through local broadcasts. Each request goes through send, which clears reports, starts the
 * service and runs the queued services, so each assertion sees only that request's broadcasts. One
 * test follows a single screen from a missing file through expanding, saving and loading to a
 * stale file. Another sends a bad file to all ten screens. The last makes each screen's
 * placeholder the list that a waiting PLAY loads, expands it, and checks that the audio service
 * then plays its first track.
 */
package com.priderex.bupeng.voicechat;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String P = "com.priderex.bupeng.voicechat.";
    /**
     * Action prefix for the first screen's manager; request() builds the same prefix for any
     * screen from P and the screen name.
     */
    private static final String PM = P + "Audio487557.PlaylistManager.";
    /** The screens whose playlist managers are near-copies of each other. */
    private static final String[] SCREENS = { "Audio487557", "Audio487559", "Audio487563", "Audio487880", "Audio487885",
            "Audio487891", "Audio487892", "Audio487895", "Audio487897", "Audio487899" };
    /**
     * Extras are shared by every screen: they all use this one prefix, not a screen-specific one.
     */
    private static final String EXTRA = "com.priderex.bupeng.voicechat.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    /** The manager's broadcasts: the action's last word, with the STATUS extra when it has one. */
    private final List<String> reports = new ArrayList<String>();

    /** Forgets the screens of earlier tests, which still listen to local broadcasts and would answer the managers'. */
    @Before
    public void forgetEarlierScreens()
    {
        // Clearing the singleton makes the next getInstance build a new manager with no receivers
        // registered, so broadcasts reach only the receivers this test adds.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Sends the manager a request, as the player screen does, and runs the services. */
    private void send(Intent intent)
    {
        reports.clear();
        context.startService(intent);
        Host.runServices();
    }

    private Intent load(String filename, long maxAge)
    {
        // The max age is added to the screen's own load intent; the tests use a day (86400000 ms)
        // to get a fresh result and 1 ms to get a stale one.
        return Audio487557_PlaylistManager.createLoadIntent(context, filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Records the broadcasts of the screens' playlist managers in reports. */
    private void listen(String... screens)
    {
        final IntentFilter filter = new IntentFilter();
        for (String screen : screens)
            for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" })
                filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
        // Adding CATEGORY_DEFAULT lets broadcasts that carry that category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                final String status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps only what follows the last dot. For example, action
                // "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" is recorded as
                // "PLAYLIST_NOT_LOADED NOT_FOUND".
                reports.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    /** A request to the screen's playlist manager. */
    private Intent request(String screen, String action) throws ClassNotFoundException
    {
        // An explicit intent: the action names the request, and the class is the screen's nested
        // manager, looked up by name. For example, screen "Audio487559" gives class
        // "...Audio487559_PlaylistManager". A screen without one throws ClassNotFoundException.
        return new Intent(P + screen + ".PlaylistManager.action." + action, null, context, Class.forName(P + screen + "_PlaylistManager"));
    }

    /** The screen's string array of the kind (files, titles, descriptions, types). */
    private int array(String screen, String kind)
    {
        // For example, "Audio487563" and "titles" look up array Audio487563_track_titles;
        // getIdentifier gives 0 when no such array exists.
        return context.getResources().getIdentifier(screen + "_track_" + kind, "array", context.getPackageName());
    }

    @Test
    public void loadReportsAMissingFileThenExpandSaveAndLoadRoundTripUntilTheFileIsStale() throws Exception
    {
        listen("Audio487557");
        send(load("Audio487557_playlist.json", 86400000L));
        // The file has not yet been written in this test, so the first load reports NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), reports);

        // The screen's empty placeholder is expanded from its arrays, and saved.
        final Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(context);
        placeholder.id = "Audio487557/playlist_920167_797311_487557";
        // EXPAND works on the manager's current playlist, so the placeholder has to be set before
        // the request is sent.
        Audio487557_PlaylistManager.setCurrentPlaylist(placeholder.build());
        send(new Intent(PM + "action.EXPAND", null, context, Audio487557_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio487557_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio487557_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio487557_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio487557_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio487557_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // SAVE_AFTER_EXPANDING makes the manager send both broadcasts, in this order, for one
        // request.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), reports);
        final Playlist expanded = Audio487557_PlaylistManager.getCurrentPlaylist();
        assertTrue(expanded.size() >= 4);

        send(load("Audio487557_playlist.json", 86400000L));
        assertEquals(List.of("PLAYLIST_LOADED"), reports);
        final Playlist loaded = Audio487557_PlaylistManager.getCurrentPlaylist();
        // The loaded list is a new object read back from the file, yet it has the expanded list's
        // id and the same tracks in the same order.
        assertNotSame(expanded, loaded);
        assertEquals(expanded.id, loaded.id);
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < loaded.size(); i++)
            assertTrue(loaded.getItem(i).isSameTrack(expanded.getItem(i)));

        // Sleeping 5 ms makes the saved file older than the 1 ms max age used in the next load.
        Thread.sleep(5);
        send(load("Audio487557_playlist.json", 1));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), reports);
    }

    @Test
    public void aFileThatHoldsNoPlaylistIsReportedAsALoadError() throws Exception
    {
        // Every screen's broadcasts are heard; send clears reports before each screen's request.
        listen(SCREENS);
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE))
        {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        for (String screen : SCREENS)
        {
            send(request(screen, "LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
            assertEquals(screen, List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), reports);
            // Apart from the broadcast, the manager keeps its last status under STATUS in shared
            // preferences named after the screen's manager.
            assertEquals(screen, "ERROR_LOADING", context.getSharedPreferences(P + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null));
        }
    }

    @Test
    public void aPlayWaitingForTheListPlaysItOnceItsManagerHasExpandedIt() throws Exception
    {
        final AudioService service = Host.service(AudioService.class);
        for (String screen : SCREENS)
        {
            // The list that the PLAY has loaded is the screen's placeholder, saved before any track was added.
            final Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(context);
            // The id is built like the screen's own id. For example, "Audio487557".substring(5) is
            // "487557", since "Audio" is five characters.
            placeholder.id = screen + "/playlist_920167_797311_" + screen.substring(5);
            placeholder.ownerClassName = P + screen;
            // The empty placeholder is saved to a file, so the manager's LOAD request can read it
            // back.
            new Playlist.PlaylistLoader(placeholder.build()).save(context, "placeholder.json");
            final Intent load = request(screen, "LOAD").putExtra(EXTRA + "FILENAME", "placeholder.json");
            // PLAY is given only the playlist's id and a PendingIntent that loads the placeholder.
            // A fresh request code keeps each screen's PendingIntent apart from those of earlier
            // loop passes.
            send(new Intent(P + "audio.action.PLAY", null, context, AudioService.class).putExtra(P + "extra.PLAYLIST_ID", placeholder.id)
                    .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodeGenerator.next(), load, 0)));
            // EXPAND fills in the loaded placeholder from the screen's arrays; the play that was
            // waiting for the list should start at this point.
            send(request(screen, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"))
                    .putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types")));
            final AudioItem playing = service.getCurrentItem();
            // Compared with the first title in the screen's array. A null current item gives a
            // null title, so the assertion fails with the screen's name and not with an exception.
            assertEquals(screen, context.getResources().getStringArray(array(screen, "titles"))[0], playing == null ? null : playing.title);
            assertTrue(screen, service.isPlaying());
        }
    }
}
