/*
 * Result callback for a MetadataFetchTask tied to one AudioItem. A result is passed, together with
 * that item, to the owner's showTrackInfo, while certain errors record the failing URL on the
 * owner.
 */
package com.priderex.bupeng.voicechat;

final class Audio487897MetadataCallback implements MetadataFetchTask.ActionCallback {
	final Audio487897 owner;
	final AudioItem item;
	
	Audio487897MetadataCallback(Audio487897 audio487897, AudioItem item) {
		this.owner = audio487897;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamInfo trackInfo) {
		this.owner.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only codes -3 and -1 are stored as lastFailedUrl; other codes are ignored.
		if (code == -3 || code == -1) {
			this.owner.lastFailedUrl = url;
		}
	}
	
}
