/*
 * Runnable that fills the track-info fields of an Audio487892 from the item alone, with artist,
 * album, year and shoutcast left empty, clears its pending task and item, then swaps dialog 3 for
 * dialog 2.
 */
package com.priderex.bupeng.voicechat;

final class Audio487892FallbackTask implements Runnable {

    final Audio487892 audio;

    final AudioItem item;

    Audio487892FallbackTask(
            Audio487892 audio,
            AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset is reset to 0 for each newly shown track info.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
