package com.priderex.bupeng.voicechat;

/**
 * Receives the stream status looked up for one item and forwards it to the activity.
 */
final class Audio487557MetadataCallback implements MetadataFetchTask.ActionCallback
{
	final Audio487557 activity;
	final AudioItem item;
	
	/**
	 * trackInfo is passed on unchecked, so a null result reaches showTrackInfo as it is.
	 */
	@Override public final void onResult(StreamInfo trackInfo)
	{
		activity.showTrackInfo(item, trackInfo);
	}

	/**
	 * No dialog or toast changes on any error code.
	 */
	@Override public final void onError(String url, int errorId)
	{
		// Only error codes -3 and -1 remember the url.
		if (errorId == -3 || errorId == -1)
			activity.lastFailedUrl = url;
	}
	
	Audio487557MetadataCallback(Audio487557 activity, AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}
}
