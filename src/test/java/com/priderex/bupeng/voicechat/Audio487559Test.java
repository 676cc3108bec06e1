package com.priderex.bupeng.voicechat;

/** The soundboard Audio487559: the soundboards' jobs (SoundboardScreenTest). */
public class Audio487559Test extends SoundboardScreenTest
{
    public Audio487559Test()
    {
        // Hands the shared soundboard tests this screen's class to open.
        super(Audio487559.class);
    }
}
