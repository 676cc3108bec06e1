package com.priderex.bupeng.voicechat;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A tag that the file does not have is null.
 */
final class TrackInfo
{
    final String artist;
    final String album;
    final String year;

    /** Reads the tags from a retriever that has its data source set. */
    TrackInfo(MediaMetadataRetriever retriever)
    {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // The year is the tag's raw string and is not parsed, so readers must expect any text or
        // null.
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
