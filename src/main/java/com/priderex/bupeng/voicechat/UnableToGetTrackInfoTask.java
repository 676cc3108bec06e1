/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.priderex.bupeng.voicechat;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {

    final Audio487892 audio;

    UnableToGetTrackInfoTask(
            Audio487892 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The audio object serves as the toast's Context.
        Toast.makeText(
                audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
