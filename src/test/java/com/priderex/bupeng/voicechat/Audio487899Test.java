package com.priderex.bupeng.voicechat;

/** The soundboard Audio487899: the soundboards' jobs (SoundboardScreenTest). */
public class Audio487899Test extends SoundboardScreenTest
{
    public Audio487899Test()
    {
        // Hands the shared soundboard tests this screen's class to open.
        super(Audio487899.class);
    }
}
