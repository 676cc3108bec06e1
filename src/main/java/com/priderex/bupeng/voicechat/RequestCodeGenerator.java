package com.priderex.bupeng.voicechat;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each PendingIntent its own request code, so that PendingIntents of equal intents with
 * different extras do not replace each other.
 */
public final class RequestCodeGenerator
{
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodeGenerator()
    {
    }

    public static int next()
    {
        // The first call gives 1. Codes are unique only within one process, since the counter
        // restarts with it.
        return last.incrementAndGet();
    }
}
