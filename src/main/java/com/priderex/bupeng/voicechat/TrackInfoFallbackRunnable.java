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
		Audio487885.access$4600(outerClass);
		Audio487885.access$4800(outerClass);
		
		outerClass.trackInfoTitle = track.title;
		outerClass.trackInfoArtist = "";
		outerClass.trackInfoAlbum = "";
		outerClass.trackInfoYear = "";
		outerClass.trackInfoShoutcast = "";
		outerClass.trackInfoDescription = track.description;
		
		Audio487885.access$4400(outerClass);
		outerClass.showingTrackInfo = true;
		outerClass.showDialog(2);
	}
}
