/*
 * Receives a MetadataFetchTask outcome for one AudioItem. A StreamInfo goes with the item to
 * Audio487559.showTrackInfoDialog. Error codes -3 and -1 record the failing url in lastFailedUrl,
 * and every other code is ignored.
 */
package com.priderex.bupeng.voicechat;

final class Audio487559MetadataCallback implements MetadataFetchTask.ActionCallback{
    final Audio487559 activity;
    final AudioItem item;

    Audio487559MetadataCallback(Audio487559 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo info)
    {
        activity.showTrackInfoDialog(item, info);
    }

    @Override
    public final void onError(String url, int err) {
        switch(err) {
            case -3:
            case -1:
                activity.lastFailedUrl = url;
                break;
            case -2:
            default:
                break;
        }
    }
}
