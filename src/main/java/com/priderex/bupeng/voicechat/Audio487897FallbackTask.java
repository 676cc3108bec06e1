/*
 * Runnable that shows track-info dialog 2 using only an AudioItem's title and description, with
 * the other fields blanked, after dismissing dialog 3.
 */
package com.priderex.bupeng.voicechat;

final class Audio487897FallbackTask implements Runnable {
	final Audio487897 owner;
	final AudioItem item;

	Audio487897FallbackTask(Audio487897 audio487897, AudioItem item) {
		this.owner = audio487897;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback with only the item's title and description.
		this.owner.removeDialog(3);
		// Clears the owner's references to the pending lookup before its fields are overwritten.
		this.owner.trackInfoTask = null;
		this.owner.gettingTrackItem = null;
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		// The scroll position resets to the top so that a new item's info does not open partway
		// down.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
