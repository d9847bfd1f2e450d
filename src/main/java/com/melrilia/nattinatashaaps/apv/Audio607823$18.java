package com.melrilia.nattinatashaaps.apv;

final class Audio607823$18 implements Runnable {
	final AudioItem val$audioItem;
	final Audio607823 this$0;

	Audio607823$18(final Audio607823 audioNew_constants, final AudioItem audioitem) {
		this$0 = audioNew_constants;
		val$audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		// Same result as a details callback that brings no track info: fields are blanked and
		// dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.gettingTrackInfo = null;
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoTitle = val$audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
