/*
 * Runnable that removes the activity's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.priderex.bupeng.voicechat;

import android.widget.Toast;

final class Audio487891ErrorTask implements Runnable {
    final Audio487891 activity;
    
    Audio487891ErrorTask(final Audio487891 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
