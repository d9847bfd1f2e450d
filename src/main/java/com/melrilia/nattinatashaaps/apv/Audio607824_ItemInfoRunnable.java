/*
 * Runnable that clears the pending info task and item, closes dialog 3 and shows dialog 2. The
 * dialog holds only the item's own title and description, with artist, album, year and shoutcast
 * emptied.
 */
package com.melrilia.nattinatashaaps.apv;

final class Audio607824_ItemInfoRunnable implements Runnable {

	Audio607824_ItemInfoRunnable(final Audio607824 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.infoTask = null;
		this.activity.pendingInfoItem = null;
		// A scroll of 0 opens the dialog at its top.
		this.activity.trackInfoScrollY = 0;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

	final Audio607824 activity;
	final AudioItem item;
}
