/*
 * Fills the activity's track fields from a finished track info lookup and then shows dialog 2. The
 * title and description always come from the item, while the artist, album and year come from the
 * TrackInfo, or become empty strings when it is null. The shoutcast field is cleared, the scroll
 * offset reset to 0 and the pending item dropped.
 */
package com.priderex.bupeng.voicechat;

final class Audio487891TagsListener implements TrackInfoListener {
    final Audio487891 activity;
    final AudioItem item;
    
    Audio487891TagsListener(final Audio487891 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the finished lookup dropped before the info dialog (2) shows.
        activity.removeDialog(3);
        activity.trackInfoLoader = null;
        activity.trackTitle = item.title;
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        }
        else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
    
}
