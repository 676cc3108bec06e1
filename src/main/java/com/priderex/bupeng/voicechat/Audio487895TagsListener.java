/*
 * Receives the TrackInfo for one item and shows it in the owner's dialog 2, after removing dialog
 * 3 and clearing the owner's info task and pending item. The title and description always come
 * from the item, and the shoutcast field is always blanked.
 */
package com.priderex.bupeng.voicechat;

final class Audio487895TagsListener implements TrackInfoListener {
    final Audio487895 owner;
    final AudioItem item;

    Audio487895TagsListener(final Audio487895 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year instead, so the dialog still opens with
        // the item's own title and description.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
