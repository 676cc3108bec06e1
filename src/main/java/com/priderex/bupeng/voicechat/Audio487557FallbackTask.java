/*
 * Shows the track info dialog from the item's own data when no tags are available. It closes
 * dialog 3, clears the activity's pending task and item, fills the title and description from the
 * item with empty tag fields, resets the scroll and opens dialog 2.
 */
package com.priderex.bupeng.voicechat;

final class Audio487557FallbackTask implements Runnable
{
	final Audio487557 activity;
	final AudioItem item;
	
	@Override public final void run()
	{
		activity.removeDialog(3); // get track info dialog
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2); // track info dialog
	}
	
	Audio487557FallbackTask(Audio487557 activity, AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}
}
