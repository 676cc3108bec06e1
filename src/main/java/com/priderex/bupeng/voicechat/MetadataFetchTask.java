package com.priderex.bupeng.voicechat;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Looks up a live stream's status on its SHOUTcast v1 server: GETs /7.html of the stream's host
 * and port, whose body is seven comma-separated fields. A cancelled task reports nothing.
 */
final class MetadataFetchTask extends MetadataTask<String, StreamInfo>
{
    /** Gets the result on the main thread. */
    interface ActionCallback
    {
        /** The stream's status, or {@link StreamInfo#empty()} after a failed lookup. */
        void onResult(StreamInfo info);

        /**
         * The lookup of the url failed: -1 when the page is no status page, -3 on an HTTP error or
         * a malformed url (both: don't ask again), -2 on an I/O error or a timeout.
         */
        void onError(String url, int code);
    }

    /** v1 servers serve the status page to browsers only. */
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
    private static final int TIMEOUT_MS = 10000;
    /** Enough for any status page; a stream served in its place is not read on. */
    private static final int MAX_PAGE_BYTES = 8192;

    private final ActionCallback callback;
    private String url;
    private int errorCode;

    MetadataFetchTask(ActionCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... urls)
    {
        // Kept for onError, which runs later on the main thread.
        url = urls[0];
        HttpURLConnection connection = null;
        try
        {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode sends the request; any status other than 200 gives -3.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                errorCode = -3;
                return null;
            }
            String page = read(connection.getInputStream());
            int start = page.toLowerCase().indexOf("<body>");
            int end = page.toLowerCase().lastIndexOf("</body>");
            // Adding 6 skips past "<body>". Without both tags in order, the whole page is parsed.
            String body = (start >= 0 && end > start) ? page.substring(start + 6, end) : page;
            // The limit of 7 keeps commas inside the last field, the title: "5,1,20,100,4,128,A,
            // B" yields the title "A, B".
            String[] fields = body.trim().split(",", 7);
            if (fields.length == 7)
            {
                return new StreamInfo(number(fields[0]), number(fields[1]), number(fields[2]),
                        number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
            }
            errorCode = -1;
        }
        catch (NumberFormatException e)
        {
            // A non-numeric value among the first six fields means the page is no status page.
            errorCode = -1;
        }
        catch (MalformedURLException | ClassCastException e)
        {
            // ClassCastException: a url whose scheme is not HTTP.
            errorCode = -3;
        }
        catch (IOException e)
        {
            errorCode = -2;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        // Reached only on failure, with errorCode already set.
        return null;
    }

    @Override
    protected void onPostExecute(StreamInfo info)
    {
        // On failure onError runs first, and onResult is then still called with the empty info.
        if (info == null)
        {
            callback.onError(url, errorCode);
            info = StreamInfo.empty();
        }
        callback.onResult(info);
    }

    private static int number(String field)
    {
        return Integer.parseInt(field.trim());
    }

    private static String read(InputStream in) throws IOException
    {
        try
        {
            byte[] buffer = new byte[MAX_PAGE_BYTES];
            int length = 0;
            int count;
            // Stops at MAX_PAGE_BYTES however much the server sends, so an endless stream served
            // instead of the page ends the read. A multi-byte character cut at the limit decodes
            // as a replacement character.
            while (length < buffer.length && (count = in.read(buffer, length, buffer.length - length)) > 0)
            {
                length += count;
            }
            return new String(buffer, 0, length, "UTF-8");
        }
        finally
        {
            // The stream is closed on every exit, including a read error.
            in.close();
        }
    }
}
