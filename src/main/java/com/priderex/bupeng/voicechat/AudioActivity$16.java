package com.priderex.bupeng.voicechat;

/**
 * Shows track details for the item, using empty artist, album and year when no info was found.
 */
final class AudioActivity$16 implements TrackInfoListener {
    final AudioActivity owner;
    final AudioItem val$item;

    AudioActivity$16(final AudioActivity owner, final AudioItem val$item) {
        this.owner = owner;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown with the track details.
        this.owner.removeDialog(3);
        AudioActivity.access$4600(this.owner);
        this.owner.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The item's own title and description are always used, whatever the lookup returned.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.val$item.description;
        AudioActivity.access$4400(this.owner);
        this.owner.showingTrackInfo = true;
        AudioActivity.access$4800(this.owner);
        this.owner.showDialog(2);
    }
}
