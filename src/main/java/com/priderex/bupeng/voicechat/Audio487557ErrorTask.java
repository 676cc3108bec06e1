/*
 * Ends a failed track info lookup by closing the activity's dialog 3 and showing a long toast
 * saying the track info could not be fetched.
 */
package com.priderex.bupeng.voicechat;

import android.widget.Toast;

final class Audio487557ErrorTask implements Runnable
{
	final Audio487557 activity;
	
	@Override public final void run()
	{
		activity.removeDialog(3); // get track info dialog
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	Audio487557ErrorTask(Audio487557 activity)
	{
		super();
		this.activity = activity;
	}
}
