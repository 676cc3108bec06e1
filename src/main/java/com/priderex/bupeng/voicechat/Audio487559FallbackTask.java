/*
 * Runnable that fills Audio487559's track-info fields from the AudioItem alone. Title and
 * description come from the item, and artist, album, year and shoutcast are blank. It clears the
 * pending task and item, resets the scroll position to 0, then replaces dialog 3 with dialog 2.
 */
package com.priderex.bupeng.voicechat;

final class Audio487559FallbackTask
    implements Runnable
{

    final Audio487559 activity;
    final AudioItem item;

    Audio487559FallbackTask(Audio487559 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
