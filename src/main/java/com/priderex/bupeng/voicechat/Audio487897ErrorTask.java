/*
 * Runnable that dismisses dialog 3 on its owner and shows a long toast saying the track
 * information could not be retrieved.
 */
package com.priderex.bupeng.voicechat;

import android.widget.Toast;

final class Audio487897ErrorTask implements Runnable {
	final Audio487897 owner;

	Audio487897ErrorTask(final Audio487897 audio487897) {
		this.owner = audio487897;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
