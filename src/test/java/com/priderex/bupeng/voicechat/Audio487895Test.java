package com.priderex.bupeng.voicechat;

/** The soundboard Audio487895: the soundboards' jobs (SoundboardScreenTest). */
public class Audio487895Test extends SoundboardScreenTest
{
    public Audio487895Test()
    {
        // Hands the shared soundboard tests this screen's class to open.
        super(Audio487895.class);
    }
}
