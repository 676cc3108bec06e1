/*
 * Runs MetadataFetchTask against a local HTTP server whose only route, /7.html, returns whatever
 * the current test put in page, and records every callback in reports. Each test sets page, starts
 * the task on a stream URL for that server and blocks on get(). It then idles the main looper so
 * that callbacks queued there run before the asserts.
 */
package com.priderex.bupeng.voicechat;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The lookups behind the Track info dialog: a stream's /7.html and a file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest
{
    private HttpServer server;
    private String page;
    /**
     * Holds StreamInfo results and "url code" strings in the order the callbacks fire, so tests
     * can check both the count and the order.
     */
    private final List<Object> reports = new ArrayList<>();
    private final MetadataFetchTask.ActionCallback callback = new MetadataFetchTask.ActionCallback()
    {
        @Override
        public void onResult(StreamInfo info)
        {
            reports.add(info);
        }

        @Override
        public void onError(String url, int code)
        {
            reports.add(url + " " + code);
        }
    };

    @Before
    public void serve() throws Exception
    {
        // Port 0 lets the system pick a free port, which streamUrl reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange ->
        {
            // page is read on each request, so a test must set it before calling execute.
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop()
    {
        server.stop(0);
    }

    private String streamUrl()
    {
        // The stream path is not /7.html, and the server answers only under /7.html.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream?live";
    }

    @Test
    public void statusPageGivesTheFieldsAndATitleWithCommas() throws Exception
    {
        // The first six numbers fill current, online, peak, max, unique and bitrate in that order,
        // and everything after the sixth comma, commas included, becomes the title.
        page = "<html><body>3,1,9,100,5,128,Artist, Song, Live</body></html>";
        new MetadataFetchTask(callback).execute(streamUrl()).get();
        // get() only waits for the task itself; without this idle, callbacks queued on the main
        // looper would not have run yet.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, reports.size());
        StreamInfo info = (StreamInfo) reports.get(0);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(9, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist, Song, Live", info.getTitle());
    }

    @Test
    public void pageThatIsNoStatusPageMarksTheUrlBadThenGivesTheEmptyResult() throws Exception
    {
        page = "<html><body>Welcome, listener</body></html>";
        new MetadataFetchTask(callback).execute(streamUrl()).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, reports.size());
        // A page with no status fields is reported as an error with code -1 before any result.
        assertEquals(streamUrl() + " -1", reports.get(0));
        // assertSame holds because the task passes the instance that StreamInfo.empty() returns.
        assertSame(StreamInfo.empty(), reports.get(1));
    }
}
