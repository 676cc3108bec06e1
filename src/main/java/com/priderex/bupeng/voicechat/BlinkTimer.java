package com.priderex.bupeng.voicechat;

import android.os.Handler;

/**
 * Runs a tick every interval while running, e.g. to blink the time while playback is paused.
 * Started by setting running and posting task to handler after interval; stopped by clearing
 * running and removing task.
 */
public class BlinkTimer
{
    public Handler handler = new Handler();
    public Runnable task;
    /** Milliseconds between ticks. */
    public long interval = 500;
    public boolean running;

    public BlinkTimer(final Runnable tick)
    {
        task = new Runnable()
        {
            @Override
            public void run()
            {
                // A tick already posted when running is cleared does nothing and posts no more, so
                // stopping holds even if removing task misses it.
                if (running)
                {
                    tick.run();
                    // The delay is read from interval on each post, so a change takes effect from
                    // the next tick.
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
