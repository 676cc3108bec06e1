package com.priderex.bupeng.voicechat;

import java.util.Locale;

/**
 * Formats a play time for the time labels.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /** @return The time as "m:ss", e.g. 0:00 or 12:05. */
    public static String format(int millisecs)
    {
        // Integer division truncates, so 1999 ms shows 0:01. Minutes are not capped: 3600000 ms
        // shows 60:00.
        final int seconds = millisecs / 1000;
        // Locale.US keeps ASCII digits whatever the device locale.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
