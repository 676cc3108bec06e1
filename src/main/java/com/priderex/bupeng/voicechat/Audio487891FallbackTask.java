package com.priderex.bupeng.voicechat;

final class Audio487891FallbackTask implements Runnable
{
	final /* synthetic */ Audio487891	this$0;

	final /* synthetic */ AudioItem	val$item;

	Audio487891FallbackTask(final Audio487891 this$0, final AudioItem val$item)
	{
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run()
	{
		// This is the fallback when no track info arrives: it shows dialog 2 with just the item's
		// title and description.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoLoader = null;
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.trackTitle = this.val$item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
