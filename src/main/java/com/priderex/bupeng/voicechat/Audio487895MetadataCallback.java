package com.priderex.bupeng.voicechat;

/**
 * Callback for a track info request on the given item; results go to the owning activity.
 */
final class Audio487895MetadataCallback implements MetadataFetchTask.ActionCallback {
    final Audio487895 owner;
    final AudioItem val$item;

    Audio487895MetadataCallback(final Audio487895 owner, final AudioItem val$item) {
        this.owner = owner;
        this.val$item = val$item;
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -1 and -3 keep the returned text as lastBadHtml; other codes are
        // ignored.
        switch (n) {
            case -1:
            case -3: {
                this.owner.lastBadHtml = s;
            }
        }
    }

    @Override
    public final void onResult(final StreamInfo trackInfo2) {
        this.owner.showTrackInfo(this.val$item, trackInfo2);
    }
}
