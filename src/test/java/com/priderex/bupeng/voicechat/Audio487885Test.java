package com.priderex.bupeng.voicechat;

/** The soundboard Audio487885: the soundboards' jobs (SoundboardScreenTest). */
public class Audio487885Test extends SoundboardScreenTest
{
    public Audio487885Test()
    {
        // Hands the shared soundboard tests this screen's class to open.
        super(Audio487885.class);
    }
}
