package com.priderex.bupeng.voicechat;

final class Audio487891TagsListener implements TrackInfoListener {
    final /* synthetic */ Audio487891 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio487891TagsListener(final Audio487891 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the finished lookup dropped before the info dialog (2) shows.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoLoader = null;
        this.this$0.trackTitle = this.val$item.title;
        // Without fetched info the fields become empty strings rather than null, so the dialog has
        // something to display.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.showDialog(2);
    }
    
}
