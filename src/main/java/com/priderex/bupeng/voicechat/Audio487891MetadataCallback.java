package com.priderex.bupeng.voicechat;

final class Audio487891MetadataCallback implements MetadataFetchTask.ActionCallback {
    final /* synthetic */ Audio487891 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio487891MetadataCallback(final Audio487891 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final StreamInfo info) {
        this.this$0.onTrackInfoLoaded(this.val$item, info);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // The HTML is kept only for error codes -3 and -1; other codes leave the last value as it
        // was.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
