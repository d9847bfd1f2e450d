package com.melrilia.nattinatashaaps.apv;

final class Audio607823$17 implements TrackDetailsListener {
	final AudioItem val$audioItem;
	final Audio607823 this$0;

	Audio607823$17(final Audio607823 audioNew_constants, final AudioItem audioitem) {
		this$0 = audioNew_constants;
		val$audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 is removed and the listener unregistered first, so later callbacks cannot
		// update or reopen the dialog. A null trackInfo blanks the fields, so values from a
		// previous track never show.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.gettingTrackInfo = null;
		this$0.trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0
				? trackInfo.title : val$audioItem.title;
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.showingTrackInfo = true;
		this$0.trackInfoScrollY = 0;
		this$0.showDialog(2);
	}
}
