package com.priderex.bupeng.voicechat;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A tag that the file does not have is null.
 */
final class TrackInfo
{
    final String title;
    final String artist;
    final String album;
    final String year;

    /** Reads the tags from a retriever that has its data source set; the year falls back to the date. */
    TrackInfo(MediaMetadataRetriever retriever)
    {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String tagYear = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        year = (tagYear != null) ? tagYear
                : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
    }
}
