package com.priderex.bupeng.voicechat;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets, and hands them to its listener on the main
 * thread (null when nothing could be read). It closes the descriptor.
 */
final class AssetLoadTask extends MetadataTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoListener listener;

    AssetLoadTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files)
    {
        // The retriever and the descriptor are released in finally, on success and failure alike.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Only files[0] is read. Offset and length pick the asset's bytes out of the file the
            // descriptor covers.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                    files[0].getLength());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            // An unreadable source gives null, which the listener receives as "no tags".
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                // Released as far as it goes.
            }
            try
            {
                files[0].close();
            }
            catch (IOException e)
            {
                // Closed as far as it goes.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        // Runs on the main thread, and info may be null.
        listener.onTrackInfo(info);
    }
}
