package com.priderex.bupeng.voicechat;

/**
 * Fills Audio487897's track fields from a tag lookup for item and shows dialog 2.
 */
final class Audio487897TagsListener implements TrackInfoListener {
	final Audio487897 owner;
	final AudioItem item;
	
	Audio487897TagsListener(Audio487897 audio487897, AudioItem item) {
		this.owner = audio487897;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dismisses dialog 3 before dialog 2 is shown with the fetched fields. A null trackInfo
		// blanks artist, album and year instead of leaving the previous track's values.
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		// Title and description always come from the item, whatever the lookup returned.
		this.owner.trackTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
			this.owner.trackYear = trackInfo.year;
		} else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		// gettingTrackItem is cleared only once the fields are set.
		this.owner.gettingTrackItem = null;
		this.owner.showDialog(2);
	}
	
}
