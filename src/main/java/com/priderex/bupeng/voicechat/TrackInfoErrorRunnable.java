/*
 * Runs when track info cannot be fetched: it closes dialog 3 and shows a long toast on the
 * Audio487885 activity.
 */
package com.priderex.bupeng.voicechat;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio487885 audio;
	
	TrackInfoErrorRunnable(Audio487885 audio_)
	{
		audio = audio_;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
