package com.melrilia.nattinatashaaps.apv;

final class Audio607824$17 implements TrackDetailsListener {

	Audio607824$17(final Audio607824 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	/**
	 * Removes dialog 3 and clears old info before filling fields. A null trackInfo leaves artist,
	 * album and year empty.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.infoTask = null;
		this.this$0.pendingInfoItem = null;
		this.this$0.trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0
				? trackInfo.title : this.item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showDialog(2);
	}

	final Audio607824 this$0;
	final AudioItem item;
}
