/*
 * Runnable that fills Audio487563's track fields from the AudioItem alone. Title and description
 * come from the item, and artist, album, year and shoutcast are blank. It clears currentTask and
 * pendingItem, resets the scroll position to 0, then replaces dialog 3 with dialog 2.
 */
package com.priderex.bupeng.voicechat;

final class Audio487563FallbackTask
    implements Runnable
{

    final Audio487563 activity;
    final AudioItem item;

    Audio487563FallbackTask(Audio487563 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.pendingItem = null;
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
