package com.priderex.bupeng.voicechat;

/** The soundboard Audio487891: the soundboards' jobs (SoundboardScreenTest). */
public class Audio487891Test extends SoundboardScreenTest
{
    public Audio487891Test()
    {
        // Hands the shared soundboard tests this screen's class to open.
        super(Audio487891.class);
    }
}
