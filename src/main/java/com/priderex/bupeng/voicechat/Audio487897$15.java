package com.priderex.bupeng.voicechat;

final class Audio487897$15 implements MetadataFetchTask.ActionCallback {
	final Audio487897 owner;
	final AudioItem item;
	
	Audio487897$15(Audio487897 audio487897, AudioItem item) {
		this.owner = audio487897;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo2 trackInfo) {
		Audio487897.access$2700(this.owner, this.item, trackInfo);
	}

	@Override
	public final void onMessage(final String s, final int n) {
		// Only codes -3 and -1 are stored as fetchError; other codes are ignored.
		if (n == -3 || n == -1) {
			this.owner.fetchError = s;
		}
	}
	
}
