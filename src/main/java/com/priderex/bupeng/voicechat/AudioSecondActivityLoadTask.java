package com.priderex.bupeng.voicechat;

/**
 * Fallback that fills only the item's title and description and opens the track dialog.
 */
final class AudioSecondActivityLoadTask
    implements Runnable
{

    final Audio487563 activity;
    final AudioItem item;

    AudioSecondActivityLoadTask(Audio487563 audio487563, AudioItem audioitem)
    {
        activity = audio487563;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.hideRefreshProgress();
        // The views refresh before the fields are reset, so they may show old values until the
        // dialog is drawn.
        activity.updateTrackInfoViews();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.refreshAdapter();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
