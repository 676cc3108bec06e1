package com.priderex.bupeng.voicechat;

final class Audio487557$17 implements TrackInfoListener
{
	final Audio487557 activity;
	final AudioItem item;
	
	/**
	 * A null trackInfo blanks the artist, album and year fields rather than keeping values from an
	 * earlier item.
	 */
	@Override public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		activity.removeDialog(3); // get track info dialog
		activity.stopBlink();
		activity.trackInfoTitle = item.title;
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
		// State is saved before showingTrackInfo is set and before the dialog is shown.
		activity.savePlaybackState();
		activity.showingTrackInfo = true;
		activity.showRefreshing();
		activity.showDialog(2); // track info dialog
	}
	
	Audio487557$17(Audio487557 activity, AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}
}
