/*
 * Listener that gets tag info for an AudioItem, removes dialog 3, copies the title, description
 * and tags into the owner's track info fields, clears the load task and pending item, and then
 * shows dialog 2.
 */
package com.priderex.bupeng.voicechat;

final class Audio487899TagsListener implements TrackInfoListener {

    final Audio487899 owner;
    final AudioItem item;

    Audio487899TagsListener(Audio487899 activity, AudioItem audioitem) {
        super();
        owner = activity;
        item = audioitem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.currentLoadTask = null;
        owner.trackInfoTitle = item.title;
        // A null TrackInfo gives empty artist, album and year strings, so the dialog still opens
        // with the item's title and description.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }

}
