/*
 * Listener that fills the audio's track-info fields from the item and the received info, clears
 * the pending task and item, and replaces dialog 3 with dialog 2.
 */
package com.priderex.bupeng.voicechat;

 final class Audio487892TagsListener implements TrackInfoListener {

        final Audio487892 audio;

        final AudioItem item;

        Audio487892TagsListener(
                Audio487892 audio,
                AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            audio.removeDialog(3);
            audio.trackInfoTask = null;
            audio.trackInfoTitle = item.title;
            // A null trackInfo is accepted: artist, album and year then become empty strings, as
            // in Audio487892FallbackTask.
            if (trackInfo != null) {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // Shoutcast info is set empty on both branches.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.pendingTrackItem = null;
            // Dialog 2 is shown only after every field and showingTrackInfo have been set.
            audio.showDialog(2);
        }
    }
