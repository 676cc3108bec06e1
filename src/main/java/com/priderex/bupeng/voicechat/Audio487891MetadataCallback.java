package com.priderex.bupeng.voicechat;

/**
 * Forwards fetched metadata for one item to the activity; an error shows nothing and at most
 * records the url.
 */
final class Audio487891MetadataCallback implements MetadataFetchTask.ActionCallback {
    final Audio487891 activity;
    final AudioItem item;
    
    Audio487891MetadataCallback(final Audio487891 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final StreamInfo info) {
        // The item comes from this callback, not from the result.
        activity.onTrackInfoLoaded(item, info);
    }
    
    @Override
    public final void onError(final String url, final int errorCode) {
        // The url is kept only for error codes -3 and -1; other codes leave the last value as it
        // was.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastFailedUrl = url;
        }
    }
}
