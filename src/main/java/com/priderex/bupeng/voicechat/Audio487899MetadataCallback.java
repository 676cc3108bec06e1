/*
 * Callback for a metadata fetch: a result goes to the owner's showTrackInfo together with the
 * item, while an error can only record the URL.
 */
package com.priderex.bupeng.voicechat;

final class Audio487899MetadataCallback implements MetadataFetchTask.ActionCallback {

      final Audio487899 owner;
      final AudioItem item;

      Audio487899MetadataCallback(Audio487899 activity, AudioItem audioitem) {
          super();
          owner = activity;
          item = audioitem;
      }
      @Override
      public final void onResult(StreamInfo info) {
          owner.showTrackInfo(item, info);
      }

      @Override
      public final void onError(String url, int code) {
          // Only codes -3 and -1 store the failed URL; any other error code is ignored.
          if (code == -3 || code == -1) {
              owner.lastFailedUrl = url;
              }
      }

}
