/*
 * Dismisses dialog 3 and clears currentTask before filling anything, and clears pendingItem just
 * before showing dialog 2. Title and description always come from the item, and the shoutcast
 * field is always blank.
 */
package com.priderex.bupeng.voicechat;

/**
 * Copies the lookup result into Audio487563's track fields, then shows dialog 2.
 */
final class Audio487563TagsListener
    implements TrackInfoListener
{

    final Audio487563 activity;
    final AudioItem item;

    Audio487563TagsListener(Audio487563 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.trackTitle = item.title;
        // A null TrackInfo still opens dialog 2, with artist, album and year blank, the same
        // values Audio487563FallbackTask sets.
        if (trackInfo != null)
        {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
