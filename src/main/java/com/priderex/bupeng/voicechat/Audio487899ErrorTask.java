/*
 * Runnable that removes dialog 3 from the given Audio487899 and shows a long toast saying track
 * info could not be obtained.
 */
package com.priderex.bupeng.voicechat;

import android.widget.Toast;

final class Audio487899ErrorTask implements Runnable {

    final Audio487899 owner;

    Audio487899ErrorTask(Audio487899 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
