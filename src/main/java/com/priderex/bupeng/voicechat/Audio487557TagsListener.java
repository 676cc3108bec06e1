/*
 * Receives the tags read for one item and shows them in the activity's track info dialog. It
 * closes dialog 3 and clears the running task. It takes the title and description from the item
 * and the artist, album and year from the result. It then marks the dialog as showing, clears the
 * pending item and opens dialog 2.
 */
package com.priderex.bupeng.voicechat;

final class Audio487557TagsListener implements TrackInfoListener
{
	final Audio487557 activity;
	final AudioItem item;
	
	@Override public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3); // get track info dialog
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result is shown as empty tag fields, not treated as an error.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The dialog opens at its top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2); // track info dialog
	}
	
	Audio487557TagsListener(Audio487557 activity, AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}
}
