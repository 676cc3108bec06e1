/*
 * Runnable that shows the activity's dialog 2 using only the item's title and description: it
 * clears the artist, album, year and shoutcast fields, drops the pending lookup and resets the
 * scroll offset to 0.
 */
package com.priderex.bupeng.voicechat;

final class Audio487891FallbackTask implements Runnable
{
	final Audio487891	activity;

	final AudioItem	item;

	Audio487891FallbackTask(final Audio487891 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.trackInfoLoader = null;
		activity.pendingTrackInfoItem = null;
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
