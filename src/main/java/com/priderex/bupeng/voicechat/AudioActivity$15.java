package com.priderex.bupeng.voicechat;

/**
 * Callback for a track info request on the given item; results go to the owning activity.
 */
final class AudioActivity$15 implements TrackInfoRequest.ActionCallback {
    final AudioActivity owner;
    final AudioItem val$item;

    AudioActivity$15(final AudioActivity owner, final AudioItem val$item) {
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
    public final void onResult(final TrackInfo2 trackInfo2) {
        AudioActivity.access$2700(this.owner, this.val$item, trackInfo2);
    }
}
