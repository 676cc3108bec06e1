/*
 * Runnable that shows dialog 2 using only the AudioItem's title and description, after removing
 * dialog 3 and clearing the owner's current load task and pending item.
 */
package com.priderex.bupeng.voicechat;

final class Audio487899FallbackTask implements Runnable {

    final Audio487899 owner;
    final AudioItem item;

    Audio487899FallbackTask(Audio487899 activity, AudioItem audioitem) {
        super();
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.currentLoadTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier track are not
        // shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scroll resets so the dialog opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
