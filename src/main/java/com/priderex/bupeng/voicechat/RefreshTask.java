package com.priderex.bupeng.voicechat;

/**
 * Marks what keeps a screen's view of the audio cache fresh: AudioCacheService is one, and each
 * screen holds one in a field that it clears. A marker: it declares nothing.
 */
public interface RefreshTask
{
}
