/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.priderex.bupeng.voicechat;

import android.widget.Toast;

final class Audio487895ErrorTask implements Runnable {
    final Audio487895 owner;

    Audio487895ErrorTask(final Audio487895 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
