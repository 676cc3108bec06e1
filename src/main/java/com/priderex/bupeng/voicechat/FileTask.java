package com.priderex.bupeng.voicechat;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track from a file path or an http(s) URL, and hands them to its listener
 * on the main thread (null when nothing could be read).
 */
final class FileTask extends MetadataTask<String, TrackInfo>
{
    private final TrackInfoListener listener;

    FileTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // http(s) URLs go through the overload that takes headers, which accepts a remote URI.
            // The one-argument overload is for file paths.
            if (urls[0].startsWith("http://") || urls[0].startsWith("https://"))
            {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(urls[0]);
            }
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            try
            {
                // Released on every path, including failure, so the native retriever is freed.
                retriever.release();
            }
            catch (IOException e)
            {
                // Released as far as it goes.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        // info may be null, so the listener must handle that.
        listener.onTrackInfo(info);
    }
}
