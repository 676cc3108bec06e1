/*
 * Tests Playlist on its own. It covers building the list from the first screen's resource arrays,
 * expanding podcast feeds served by a local HTTP server, failing to load a file that is not a
 * playlist, and moving through the list under the repeat and shuffle modes. The walk helper
 * records the current index after each step, so each movement test can be checked against one
 * expected list of indices.
 */
package com.priderex.bupeng.voicechat;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Used as the playlist id; the built list also takes it as its folder, which is where its
     * asset clips are read from.
     */
    private static final String ID = "Audio487557/playlist_920167_797311_487557";
    private final Context context = RuntimeEnvironment.getApplication();

    /** The player screen's list as the activity builds it from its arrays. */
    private Playlist player()
    {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = ID;
        expander.ownerClassName = "Owner";
        // The four arrays are read in parallel, one track per entry: file, title, description and
        // type.
        return expander.addTracks(context, R.array.Audio487557_track_files, R.array.Audio487557_track_titles,
                R.array.Audio487557_track_descriptions, R.array.Audio487557_track_types).build();
    }

    @Test
    public void buildsTheListFromTheScreensArrays() throws Exception
    {
        assertTrue(Playlist.isExpandable(context, R.array.Audio487557_track_types, R.array.Audio487557_track_files));
        final Playlist playlist = player();
        // The first screen's arrays give five tracks, indices 0 to 4, which the walks below rely
        // on.
        assertEquals(5, playlist.size());
        assertEquals(ID, playlist.folder);
        assertEquals("Low tone", playlist.getCurrentItem().title);
        assertTrue(playlist.getItem(0).isAsset());
        // Opening the asset at folder/url throws IOException if the clip is missing, so this line
        // alone checks that the file is there.
        context.getAssets().open(playlist.folder + "/" + playlist.getUrl(1)).close();
        assertTrue(playlist.getItem(2).isDownloadable());
        assertTrue(playlist.getItem(3).type.isLiveStream());
        assertFalse(playlist.getItem(3).isDownloadable());
        assertTrue(playlist.getItem(3).isRemote());
        // An index past the end gives null rather than an exception.
        assertNull(playlist.getItem(5));
    }

    @Test
    public void expandingReplacesAFeedByItsEpisodesAndDropsAFeedThatCannotBeRead() throws Exception
    {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /feed.xml is served. A request for /gone.xml matches no context, so the server
        // answers with an error, which is what the expander meets for an unreadable feed.
        server.createContext("/feed.xml", exchange ->
        {
            final byte[] body = ("<rss><channel><title>Feed</title>"
                    + "<item><title>One</title><description>First</description><enclosure url=\"http://h/1.mp3\"/></item>"
                    + "<item><title>Two</title><enclosure url=\"http://h/2.mp3\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        try
        {
            final String host = "http://127.0.0.1:" + server.getAddress().getPort();
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Player");
            // Three inputs give three items: the asset, the feed's two episodes in the feed's
            // place, and nothing for the unreadable feed (1 + 2 + 0).
            final Playlist playlist = expander.expand(new String[] { "a.wav", host + "/feed.xml", host + "/gone.xml" },
                    new String[] { "A", "Feed", "Gone" }, new String[] { "", "", "" },
                    new String[] { "asset", "podcast", "podcast" }).build();
            // Once expand returns, the expander is neither running, pending nor cancelled, so the
            // work is done when build is called.
            assertFalse(expander.isRunning() || expander.isPending() || expander.isCancelled());
            assertEquals(3, playlist.size());
            assertEquals("A", playlist.getItem(0).title);
            assertEquals("One", playlist.getItem(1).title);
            assertEquals("First", playlist.getItem(1).description);
            // An episode's URL comes from its enclosure; the second item has no description
            // element.
            assertEquals("http://h/2.mp3", playlist.getUrl(2));
            assertTrue(playlist.getItem(2).isDownloadable());

            // A cancelled expander reads no more.
            final Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander(ID, "Player");
            cancelled.cancel();
            // The feed can be read, but cancelling before expand leaves the built list with no
            // items.
            assertEquals(0, cancelled.expand(new String[] { host + "/feed.xml" }, new String[] { "Feed" },
                    new String[] { "" }, new String[] { "podcast" }).build().size());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void aFileThatHoldsNoPlaylistFailsToLoad() throws Exception
    {
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE))
        {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        final Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.load(context, "bad.json");
        // Bad content does not throw from load; the failure is reported through hasFailed.
        assertTrue(bad.hasFailed());
    }

    /** The indices that advance (or previous) visits from the current one, steps times. */
    private static List<Integer> walk(Playlist playlist, int steps, boolean forwards)
    {
        final List<Integer> visited = new ArrayList<Integer>();
        for (int i = 0; i < steps; i++)
        {
            if (forwards)
                playlist.advance(Playlist.AdvanceMode.MANUAL);
            else
                playlist.previous();
            visited.add(playlist.getCurrentIndex());
        }
        return visited;
    }

    @Test
    public void nextAndPreviousFollowRepeatModeAndPlayOrder()
    {
        final Playlist playlist = player();
        // Starting at 0 with repeat off, manual advance goes 1, 2, 3, 4 and then stays on the last
        // track.
        assertEquals(List.of(1, 2, 3, 4, 4), walk(playlist, 5, true));
        playlist.setCurrentIndex(1);
        // Going back from 1 reaches 0 and then stays there.
        assertEquals(List.of(0, 0), walk(playlist, 2, false));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, going back from 0 wraps to the last track (4) and then goes on to 3.
        assertEquals(List.of(4, 3), walk(playlist, 2, false));
        // Going forwards from 3 reaches 4 and then wraps to 0.
        assertEquals(List.of(4, 0), walk(playlist, 2, true));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, a manual previous from 0 still moves, here to index 4.
        assertEquals(List.of(4), walk(playlist, 1, false));

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle fills playOrder; the copy fixes the order for the checks that follow.
        playlist.shuffle();
        final List<Integer> order = new ArrayList<Integer>(playlist.playOrder);
        playlist.setCurrentIndex(order.get(4));
        // Starting on the last entry of the order, five forward steps (repeat still ONE_TRACK)
        // wrap to the first entry and then visit the whole order.
        assertEquals(order, walk(playlist, 5, true));
        final List<Integer> sorted = new ArrayList<Integer>(order);
        Collections.sort(sorted);
        // The shuffled order is a permutation of the five indices, each visited once.
        assertEquals(List.of(0, 1, 2, 3, 4), sorted);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, advancing from the last entry of the order stays where it is.
        assertEquals(List.of(order.get(4)), walk(playlist, 1, true));
    }
}
