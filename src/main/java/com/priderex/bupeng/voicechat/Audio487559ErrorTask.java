/*
 * Runnable that dismisses dialog 3 on Audio487559 and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.priderex.bupeng.voicechat;

import android.widget.Toast;

final class Audio487559ErrorTask
    implements Runnable
{

    final Audio487559 activity;

    Audio487559ErrorTask(Audio487559 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
