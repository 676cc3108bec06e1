/*
 * Fills the Audio487885 track info fields from a TrackInfo result, clears the pending task and
 * item, and opens dialog 2 after closing dialog 3.
 */
package com.priderex.bupeng.voicechat;

final class TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio487885 audio;
	final AudioItem track;
	
	TrackInfoLoadedListener(Audio487885 audio_, AudioItem track_)
	{
		audio = audio_;
		track = track_;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.backgroundTask = null;
		
		audio.trackInfoTitle = track.title;
		// A null result blanks artist, album and year, as the fallback runnable does, so values
		// from the previous track are not shown.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = track.description;
		
		// Reset so the dialog opens scrolled to the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		
		audio.pendingItem = null;			
		audio.showDialog(2);
	}
}
