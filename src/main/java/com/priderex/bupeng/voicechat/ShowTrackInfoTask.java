/*
 * Shows Audio487880's track-info dialog for an item without tags: title and description come from
 * the item, the other fields are blanked, and unlike Audio487880TagsListener it calls
 * resetTrackInfoState before filling rather than after.
 */
package com.priderex.bupeng.voicechat;

final class ShowTrackInfoTask
  implements Runnable
{
  ShowTrackInfoTask(Audio487880 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.stopRefreshSpinner();
    this.audio.resetTrackInfoState();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }

  final Audio487880 audio;
  final AudioItem item;
}
