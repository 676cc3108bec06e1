/*
 * Runnable that shows track info built only from the item itself: it removes dialog 3, clears the
 * owner's task and pending item, takes the title and description from the item, blanks the other
 * fields, resets the scroll and opens dialog 2.
 */
package com.priderex.bupeng.voicechat;

final class Audio487895FallbackTask implements Runnable {
    final Audio487895 owner;
    final AudioItem item;

    Audio487895FallbackTask(final Audio487895 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
