package com.priderex.bupeng.voicechat;

import android.widget.Toast;

final class Audio487897$18 implements Runnable {
	final Audio487897 owner;

	Audio487897$18(final Audio487897 audio487897) {
		this.owner = audio487897;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and then reports by toast that no track information could be fetched.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
