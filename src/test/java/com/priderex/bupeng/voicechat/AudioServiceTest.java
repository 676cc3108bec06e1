/*
 * Tests AudioService, and in one test SoundboardService, with the Host rule standing in for the
 * audio screens. A local receiver registered before each test records the service's state and
 * now-playing broadcasts in the order they arrive, and tests compare or clear that list. Most
 * tests bind the service through its ServiceBinder and hand it the list that Audio487557's screen
 * builds from resource arrays, with player type 0 and autoplay off. They then send control intents
 * and run the services before checking the state, the foreground notification, the cache copy,
 * repeat on completion, or a list loaded from another screen's JSON through a PendingIntent.
 */
package com.priderex.bupeng.voicechat;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Prefix of the service's action, extra and broadcast names.
     */
    private static final String P = "com.priderex.bupeng.voicechat.";
    /**
     * Id the screen gives its list; the load test checks that the loaded list carries it.
     */
    private static final String ID = "Audio487557/playlist_920167_797311_487557";
    /**
     * Screen the notification's intent is expected to open.
     */
    private static final String OWNER = P + "Audio487557";
    @Rule
    public final TestRule host = Host.audioScreens();
    private final Context context = RuntimeEnvironment.getApplication();
    /** The STATE and NOW_PLAYING_TEXT extras of the service's broadcasts, in order. */
    private final List<String> reports = new ArrayList<String>();

    @Before
    public void listen()
    {
        final IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        // Each category an intent carries must be in the filter, so broadcasts with the default
        // category match only if it is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // A broadcast carrying a STATE extra records the state; otherwise it records the
                // now-playing text, so one list mixes both, for example High tone, Preparing,
                // Playing.
                reports.add(intent.hasExtra(P + "extra.STATE") ? intent.getStringExtra(P + "extra.STATE")
                        : intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
            }
        }, filter);
    }

    /** The player screen's list, as the screen builds it. */
    private Playlist player()
    {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The id and owner are set before the tracks are added, so the built list carries them.
        expander.id = ID;
        expander.ownerClassName = OWNER;
        return expander.addTracks(context, R.array.Audio487557_track_files, R.array.Audio487557_track_titles,
                R.array.Audio487557_track_descriptions, R.array.Audio487557_track_types).build();
    }

    /** Sends the service one of its control intents, as a screen does, and runs the services. */
    private void send(AudioService service, String action, int index)
    {
        // Targets the service's own class, and always sends a track index, 0 where the action does
        // not use it.
        context.startService(new Intent(action, null, context, service.getClass()).putExtra(P + "extra.TRACK_INDEX", index));
        Host.runServices();
    }

    /** The service bound and handed the player screen's list, as the screen does. */
    private AudioService boundService()
    {
        // Binding with the START action returns a ServiceBinder, whose serviceRef gives the
        // running service.
        final AudioService service = (AudioService) ((ServiceBinder) Host.service(AudioService.class)
                .onBind(new Intent(P + "audio.action.START", null, context, AudioService.class))).serviceRef.get();
        service.setPlaylist(player());
        // Player type 0 and autoplay off keep a PLAY intent from starting anything but the track
        // it names.
        service.playerType = 0;
        service.setAutoPlay(false);
        return service;
    }

    @Test
    public void playPlaysTheChosenTrackAsAForegroundServiceAndReportsIt()
    {
        final AudioService service = boundService();
        send(service, service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals("High tone", service.getCurrentItem().title);
        // The title is reported first, then Preparing, then Playing.
        assertEquals(List.of("High tone", "Preparing", "Playing"), reports);
        assertEquals(Host.CLIP_MILLISECS, service.getDuration());

        // The notification opens the playlist's screen on that track.
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        // The Intent held by the PendingIntent that the notification opens.
        final Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        // The screen is asked to auto-play index 1, the track that was playing.
        assertEquals(1, open.getIntExtra("AutoPlayTrack", -1));
    }

    @Test
    public void controlsMoveBetweenPauseAndStopTracks()
    {
        final AudioService service = boundService();
        send(service, service.getPlayAction(), 0);
        // Next moves from index 0 to 1 (High tone), and Previous moves back to 0 (Low tone).
        send(service, service.getNextAction(), 0);
        assertEquals("High tone", service.getNowPlayingText());
        send(service, service.getPreviousAction(), 0);
        assertEquals("Low tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        send(service, service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        reports.clear();
        send(service, service.getPlayAction(), 0);
        // Resuming reports only Playing: no title and no Preparing.
        assertEquals("a PLAY of the paused track resumes it", List.of("Playing"), reports);

        send(service, service.getStopAction(), 0);
        assertTrue(service.isStopped());
        // Stopping resets the position to -1 and ends the foreground state.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aTrackThatTheCacheKeepsPlaysFromItsCopy()
    {
        final AudioService service = boundService();
        final AudioCacheMap cache = new AudioCacheMap(null);
        // Marks index 2's URL as cached, with a copy in the cache directory.
        cache.setCached(service.getPlaylist().getUrl(2), true);
        cache.setPath(service.getPlaylist().getUrl(2), AudioCacheMap.getDirectory() + "/remote_tone.wav");
        AudioCacheService.putCache("audio_cache.dat", cache);
        try
        {
            send(service, service.getPlayAction(), 2);
            assertTrue(service.isPlaying());
            // Not streaming shows the track plays from the cached path rather than the URL.
            assertFalse(service.isStreaming());
        }
        finally
        {
            // Clears the map so later tests see no cached copy.
            AudioCacheService.putCache("audio_cache.dat", null);
        }
    }

    @Test
    public void aCompletedTrackRepeatsOrTheNextOneStreams()
    {
        final AudioService service = boundService();
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, service.getPlayAction(), 1);
        reports.clear();
        // Idling the main looper 100 ms past the clip's length ends it; with ONE_TRACK the same
        // track restarts, repeating the three reports at index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.CLIP_MILLISECS + 100));
        assertEquals(List.of("High tone", "Preparing", "Playing"), reports);
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, one more clip length ends index 1 and moves to index 2, which streams
        // because nothing caches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.CLIP_MILLISECS));
        assertEquals("Remote tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying() && service.isStreaming());
    }

    @Test
    public void playOfAnotherScreensListPlaysOnceItsManagerHasLoadedIt() throws Exception
    {
        // Saves the list as Audio487557's JSON so its manager has something to load.
        new Playlist.PlaylistLoader(player()).save(context, "Audio487557_playlist.json");
        // This service is neither bound nor given a list: the PLAY intent must get it.
        final AudioService service = Host.service(AudioService.class);
        final Intent load = Audio487557_PlaylistManager.createLoadIntent(context, "Audio487557_playlist.json");
        // The PLAY intent carries the list's id, player type 1 and a PendingIntent that runs the
        // manager's load, which the service uses to fetch the list before playing.
        context.startService(new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYER_TYPE", 1)
                .putExtra(P + "extra.PLAYLIST_ID", ID).putExtra(P + "extra.TITLE", "High tone")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodeGenerator.next(), load, 0)));
        Host.runServices();
        assertTrue(service.isPlaying());
        assertEquals(ID, service.getPlaylist().id);
        assertEquals("High tone", service.getCurrentItem().title);
        // The player type comes from the intent, not the default.
        assertEquals(1, service.playerType);
    }

    @Test
    public void theNotificationOpensTheScreenOfAnExpandedListAndOfOneLoadedFromItsJson() throws Exception
    {
        for (Class<? extends Activity> screen : List.of(Audio487557.class, Audio487892.class)) {
            // Audio487892 is played by SoundboardService and Audio487557 by AudioService.
            final Class<? extends AudioService> player = screen == Audio487557.class ? AudioService.class : SoundboardService.class;
            // The first start expands the list and saves it; the second loads it from the JSON.
            for (int start = 0; start < 2; start++) {
                Host.tap(Host.open(screen, player, AudioCacheService.class).get(), 0);
                // Fires the content intent of the notification of the player that was just
                // started.
                shadowOf(Host.service(player)).getLastForegroundNotification().contentIntent.send();
                assertEquals(screen.getName(),
                        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }
}
