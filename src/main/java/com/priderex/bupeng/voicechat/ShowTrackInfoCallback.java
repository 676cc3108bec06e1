/*
 * Passes the result of a metadata fetch for one track back to the Audio487885 screen that started
 * it, handing the fetched StreamInfo and the stored track to showTrackInfo.
 */
package com.priderex.bupeng.voicechat;

final class ShowTrackInfoCallback implements MetadataFetchTask.ActionCallback
{
	final Audio487885 audio;
	final AudioItem track;
	
	ShowTrackInfoCallback(Audio487885 audio_, AudioItem track_)
	{
		audio = audio_;
		track = track_;
	}

	@Override
	public final void onResult(StreamInfo trackDetailsResult)
	{
		audio.showTrackInfo(track, trackDetailsResult);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only codes -1 and -3 store the url; any other error is ignored.
		switch (errorCode)
		{
			case -1:
			case -3:
				audio.lastFailedUrl = url;
				break;
		}
	}

}
