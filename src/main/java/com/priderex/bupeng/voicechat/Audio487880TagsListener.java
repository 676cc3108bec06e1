package com.priderex.bupeng.voicechat;

/**
 * Fills the activity's track-info fields for one item and opens the info dialog. With no track
 * info, artist, album and year are blanked rather than kept from the previous track.
 */
final class Audio487880TagsListener implements TrackInfoListener
{
  Audio487880TagsListener(Audio487880 paramAudio487880, AudioItem paramAudioItem)
  {
    this.audio = paramAudio487880;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.stopRefreshSpinner();
    this.audio.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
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
    // The fields are set and the views updated before dialog 2 is shown, so it opens with this
    // item's data.
    this.audio.showingTrackInfo = true;
    this.audio.resetTrackInfoState();
    this.audio.showDialog(2);
  }

  final Audio487880 audio;
  final AudioItem item;
}
