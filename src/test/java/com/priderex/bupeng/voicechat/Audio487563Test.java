package com.priderex.bupeng.voicechat;

/** The soundboard Audio487563: the soundboards' jobs (SoundboardScreenTest). */
public class Audio487563Test extends SoundboardScreenTest
{
    public Audio487563Test()
    {
        // Hands the shared soundboard tests this screen's class to open.
        super(Audio487563.class);
    }
}
