package com.priderex.bupeng.voicechat;

final class TrackInfoFallbackRunnable implements Runnable
{
	final Audio487885 outerClass;
	final AudioItem track;
	
	TrackInfoFallbackRunnable(Audio487885 outerClass_, AudioItem track_)
	{
		outerClass = outerClass_;
		track = track_;
	}

	@Override
	public final void run()
	{
		outerClass.removeDialog(3);
		outerClass.backgroundTask = null;
		outerClass.pendingItem = null;
		
		outerClass.trackInfoTitle = track.title;
		outerClass.trackInfoArtist = "";
		outerClass.trackInfoAlbum = "";
		outerClass.trackInfoYear = "";
		outerClass.trackInfoShoutcast = "";
		outerClass.trackInfoDescription = track.description;
		
		outerClass.trackInfoScrollY = 0;
		outerClass.showingTrackInfo = true;
		outerClass.showDialog(2);
	}
}
