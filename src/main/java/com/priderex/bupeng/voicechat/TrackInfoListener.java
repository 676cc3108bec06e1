package com.priderex.bupeng.voicechat;

/**
 * Receives the tags that an {@link AssetLoadTask} or a {@link FileTask} read from a track, on the
 * main thread.
 */
interface TrackInfoListener
{
    /** @param info the track's tags, or null when nothing could be read */
    void onTrackInfo(TrackInfo info);
}
