package com.priderex.bupeng.voicechat;

/**
 * How the audio screens play a track: streamed from its location.
 */
public enum PlayerType
{
    /**
     * This is the only constant, so every screen streams its tracks.
     */
    STREAM
}
