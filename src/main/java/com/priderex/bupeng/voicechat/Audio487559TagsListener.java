/*
 * Receives a TrackInfo for one AudioItem and shows it in Audio487559's dialog 2, after first
 * dismissing dialog 3 and clearing infoTask. Title and description always come from the item, and
 * artist, album and year come from the TrackInfo.
 */
package com.priderex.bupeng.voicechat;

final class Audio487559TagsListener implements TrackInfoListener
{

    final Audio487559 activity;
    final AudioItem item;

    Audio487559TagsListener(Audio487559 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        // A null TrackInfo still opens dialog 2, with artist, album and year blank, the same
        // values Audio487559FallbackTask sets.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
