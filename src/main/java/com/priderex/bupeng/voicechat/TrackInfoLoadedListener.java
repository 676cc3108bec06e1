package com.priderex.bupeng.voicechat;

final class TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio487885 outerClass;
	final AudioItem track;
	
	TrackInfoLoadedListener(Audio487885 outerClass_, AudioItem track_)
	{
		outerClass = outerClass_;
		track = track_;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outerClass.removeDialog(3);
		outerClass.backgroundTask = null;
		
		outerClass.trackInfoTitle = track.title;
		if (trackInfo != null)
		{
			outerClass.trackInfoArtist = trackInfo.artist;
			outerClass.trackInfoAlbum = trackInfo.album;
			outerClass.trackInfoYear = trackInfo.year;
		}
		else
		{
			outerClass.trackInfoArtist = "";
			outerClass.trackInfoAlbum = "";
			outerClass.trackInfoYear = "";
		}
		// The shoutcast field is always cleared, because a plain track has none.
		outerClass.trackInfoShoutcast = "";
		outerClass.trackInfoDescription = track.description;
		
		outerClass.trackInfoScrollY = 0;
		outerClass.showingTrackInfo = true;
		
		outerClass.pendingItem = null;			
		// Dialog 3 is removed first, so only dialog 2 stays shown.
		outerClass.showDialog(2);
	}
}
