/*
 * Receives the tags read for one item and shows them in Audio487880's track-info dialog: it
 * removes dialog 3, stops the refresh spinner, fills the trackInfo fields from the item and the
 * tags, refreshes the views, then shows dialog 2.
 */
package com.priderex.bupeng.voicechat;

final class Audio487880TagsListener implements TrackInfoListener
{
  Audio487880TagsListener(Audio487880 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.stopRefreshSpinner();
    this.audio.trackInfoTitle = this.item.title;
    // A null trackInfo, meaning nothing could be read, blanks artist, album and year so values
    // from an earlier item are not shown.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.resetTrackInfoState();
    this.audio.showDialog(2);
  }

  final Audio487880 audio;
  final AudioItem item;
}
