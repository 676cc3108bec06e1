package com.priderex.bupeng.voicechat;

final class Audio487897$17 implements Runnable {
	final Audio487897 owner;
	final AudioItem item;

	Audio487897$17(Audio487897 audio487897, AudioItem item) {
		this.owner = audio487897;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback with only the item's title and description. It calls the same helpers as $16
		// but in a different order, with access$4800 running before the fields are set.
		this.owner.removeDialog(3);
		Audio487897.access$4600(this.owner);
		Audio487897.access$4800(this.owner);
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackGenre = "";
		this.owner.trackComment = "";
		this.owner.trackDescription = this.item.description;
		Audio487897.access$4400(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
