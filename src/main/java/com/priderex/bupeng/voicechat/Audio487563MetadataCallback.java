package com.priderex.bupeng.voicechat;

/**
 * Takes the title lookup result for one item and shows its track info on the second activity.
 */
final class Audio487563MetadataCallback
    implements MetadataFetchTask.ActionCallback
{

    final Audio487563 activity;
    final AudioItem item;

    Audio487563MetadataCallback(Audio487563 audio487563, AudioItem audioitem)
    {
        activity = audio487563;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo titledata)
    {
        activity.showTrackInfo(item, titledata);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        default:
            break;

        case -3: 
        case -1: 
            // Codes -3 and -1 store the failing string in lastFailedUrl; all other codes are
            // ignored.
            activity.lastFailedUrl = s;
            break;
        }
    }
}
