/*
 * Starts a screen from the given activity with an intent the caller builds; the class is never
 * instantiated.
 */
package com.priderex.bupeng.voicechat;

import android.app.Activity;
import android.content.Intent;

/** Opens the app's screens. */
final class ActivityNavigator
{
    private ActivityNavigator()
    {
    }

    static void start(Activity from, Intent intent)
    {
        from.startActivity(intent);
    }
}
