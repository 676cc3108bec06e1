/*
 * Runnable that dismisses dialog 3 on Audio487563 and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.priderex.bupeng.voicechat;

import android.widget.Toast;

final class Audio487563ErrorTask
    implements Runnable
{

    final Audio487563 activity;

    Audio487563ErrorTask(Audio487563 activity)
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
