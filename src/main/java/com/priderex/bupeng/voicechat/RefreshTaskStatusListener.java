package com.priderex.bupeng.voicechat;

/**
 * Told of every status change of an item of an AudioCacheMap.
 */
public interface RefreshTaskStatusListener
{
    /** The item of the URL key has the state now. */
    void setStatus(String key, CacheItem.CacheState state);
}
