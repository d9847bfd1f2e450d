/*
 * Callback for a tag read on one item. It fills the activity's trackInfo fields from the tags, or
 * from the item where tags are missing, and reopens dialog 2 scrolled to the top.
 */
package com.melrilia.nattinatashaaps.apv;

final class Audio607824_TrackDetailsListener implements TrackDetailsListener {

	Audio607824_TrackDetailsListener(final Audio607824 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Removes dialog 3 and clears old info before filling fields. A null trackInfo leaves artist,
	 * album and year empty.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.infoTask = null;
		this.activity.pendingInfoItem = null;
		// Example: a TrackInfo whose title is empty shows the item's title instead, as a null
		// TrackInfo does.
		this.activity.trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0
				? trackInfo.title : this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The shoutcast text is always cleared here, and the description always comes from the
		// item, never from the tags.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showingTrackInfo = true;
		this.activity.trackInfoScrollY = 0;
		this.activity.showDialog(2);
	}

	final Audio607824 activity;
	final AudioItem item;
}
