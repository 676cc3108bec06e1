package com.priderex.bupeng.voicechat;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio487885 outerClass;
	
	TrackInfoErrorRunnable(Audio487885 outerClass_)
	{
		outerClass = outerClass_;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 before the toast, so it does not stay open after the failure.
		outerClass.removeDialog(3);
		
		Toast.makeText(outerClass, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
