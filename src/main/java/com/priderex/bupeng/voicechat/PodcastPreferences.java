package com.priderex.bupeng.voicechat;

import android.content.Context;

/**
 * The podcast settings the audio screens read when they start.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /** The player type: tracks are streamed, as no other kind of player exists. */
    public static PlayerType getPlayerType(Context context)
    {
        // Returns the same value on every call, for any context.
        return PlayerType.STREAM;
    }
}
