package com.priderex.bupeng.voicechat;

/**
 * A snapshot of one entry of the audio cache, keyed by the track's URL.
 */
public class CacheItem
{
    /** States are broadcast and stored by name(). */
    public enum CacheState
    {
        /**
         * States are stored by name(), so renaming a constant stops stored entries with the old
         * name from being read back.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * empty() always returns this one shared instance, with state NONE, not pinned and an empty
     * fileName.
     */
    private static final CacheItem EMPTY = new CacheItem(CacheState.NONE, false, "");

    public final CacheState state;
    /** True when the downloaded copy is kept. */
    public final boolean pinned;
    /** The cached file, as given to AudioCacheService.getCachePath. */
    public final String fileName;

    public CacheItem(CacheState state, boolean pinned, String fileName)
    {
        this.state = state;
        this.pinned = pinned;
        this.fileName = fileName;
    }

    /** The item of a URL the cache does not hold. */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
