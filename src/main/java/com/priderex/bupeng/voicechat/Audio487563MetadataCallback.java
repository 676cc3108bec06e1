package com.priderex.bupeng.voicechat;

/**
 * Takes the title lookup result for one item and shows its track info on Audio487563.
 */
final class Audio487563MetadataCallback
    implements MetadataFetchTask.ActionCallback
{

    final Audio487563 activity;
    final AudioItem item;

    Audio487563MetadataCallback(Audio487563 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo info)
    {
        // info is forwarded unchecked; Audio487563 handles empty or null results.
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // No error code closes a dialog or shows a toast here.
        switch(code)
        {
        default:
            break;

        case -3: 
        case -1: 
            // Codes -3 and -1 store the failing string in lastFailedUrl; all other codes are
            // ignored.
            activity.lastFailedUrl = url;
            break;
        }
    }
}
