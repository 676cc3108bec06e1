/*
 * Callback for a metadata fetch about one item: a result is passed to showTrackInfo together with
 * the item, while an error only records the failing url.
 */
package com.priderex.bupeng.voicechat;

final class Audio487892MetadataCallback implements MetadataFetchTask.ActionCallback {

        final Audio487892 audio;

        final AudioItem item;

        Audio487892MetadataCallback(
                Audio487892 audio,
                AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(StreamInfo info) {
            audio.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String url, int errorType) {
            // Only error types -3 and -1 keep the url:
            if (errorType != -3 && errorType != -1) {
                // Any other error type returns here and leaves lastFailedUrl as it was; errorType
                // -2, for example, changes nothing.
                return;
            }
            audio.lastFailedUrl = url;
        }
    }
