package com.priderex.bupeng.voicechat;

/** The soundboard Audio487892: the soundboards' jobs (SoundboardScreenTest). */
public class Audio487892Test extends SoundboardScreenTest
{
    public Audio487892Test()
    {
        // Hands the shared soundboard tests this screen's class to open.
        super(Audio487892.class);
    }
}
