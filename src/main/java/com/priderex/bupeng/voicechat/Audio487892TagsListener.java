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
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            // Dismisses dialog 3 before dialog 2 is shown with the new track details.
            audio.removeDialog(3);
            Audio487892.access$4600(audio);
            audio.trackInfoTitle = item.title;
            if (trackInfo != null) {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            Audio487892.access$4400(audio);
            audio.showingTrackInfo = true;
            Audio487892.access$4800(audio);
            audio.showDialog(2);
        }
    }
