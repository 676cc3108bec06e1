package com.priderex.bupeng.voicechat;

/** The soundboard Audio487897: the soundboards' jobs (SoundboardScreenTest). */
public class Audio487897Test extends SoundboardScreenTest
{
    public Audio487897Test()
    {
        // Hands the shared soundboard tests this screen's class to open.
        super(Audio487897.class);
    }
}
