package com.priderex.bupeng.voicechat;

/**
 * Receives the track-info fetch result for one item and forwards it to the activity.
 */
final class AudioActionCallback implements MetadataFetchTask.ActionCallback {
    final AudioItem item;
    final Audio487880 audio;

    AudioActionCallback(Audio487880 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int status) {
        // Only the failure codes -1 and -3 keep the url: it is not asked again.
        switch (status) {
            case -1:
            case -3:
                audio.lastFailedUrl = url;
                break;
        }
    }

}
