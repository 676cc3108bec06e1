package com.priderex.bupeng.voicechat;

/**
 * Shows the track dialog with only the item's title and description, every other field blank.
 */
final class AudioActivity$17 implements Runnable {
    final AudioActivity owner;
    final AudioItem val$item;

    AudioActivity$17(final AudioActivity owner, final AudioItem val$item) {
        this.owner = owner;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        AudioActivity.access$4600(this.owner);
        AudioActivity.access$4800(this.owner);
        this.owner.trackInfoTitle = this.val$item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.val$item.description;
        AudioActivity.access$4400(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
