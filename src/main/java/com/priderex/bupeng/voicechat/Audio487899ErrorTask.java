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
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

}
