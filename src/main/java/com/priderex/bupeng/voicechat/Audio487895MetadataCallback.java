/*
 * Relays a MetadataFetchTask outcome for one item to its owner: a StreamInfo result goes to
 * showTrackInfo together with that item, while an error can only record the failed url on the
 * owner.
 */
package com.priderex.bupeng.voicechat;

final class Audio487895MetadataCallback implements MetadataFetchTask.ActionCallback {
    final Audio487895 owner;
    final AudioItem item;

    Audio487895MetadataCallback(final Audio487895 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only error codes -1 and -3 keep the url as lastFailedUrl; other codes are
        // ignored.
        switch (code) {
            case -1:
            case -3: {
                this.owner.lastFailedUrl = url;
            }
        }
    }

    @Override
    public final void onResult(final StreamInfo info) {
        this.owner.showTrackInfo(this.item, info);
    }
}
