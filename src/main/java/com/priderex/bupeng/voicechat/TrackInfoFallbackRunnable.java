/*
 * Opens track info dialog 2 without fetched metadata after closing dialog 3, taking the title and
 * description from the track and blanking the other fields so no values from an earlier track
 * remain; it also clears the pending work and scrolls to the top.
 */
package com.priderex.bupeng.voicechat;

final class TrackInfoFallbackRunnable implements Runnable
{
	final Audio487885 audio;
	final AudioItem track;
	
	TrackInfoFallbackRunnable(Audio487885 audio_, AudioItem track_)
	{
		audio = audio_;
		track = track_;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.backgroundTask = null;
		audio.pendingItem = null;
		
		audio.trackInfoTitle = track.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = track.description;
		
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
