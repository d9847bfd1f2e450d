package com.melrilia.nattinatashaaps.apv;

final class Audio607824$18 implements Runnable {

	Audio607824$18(final Audio607824 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.infoTask = null;
		this.this$0.pendingInfoItem = null;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

	final Audio607824 this$0;
	final AudioItem item;
}
