/*
 * Runnable that closes dialog 3, clears the pending task fields and shows dialog 2 holding only
 * the item's own title and description.
 */
package com.melrilia.nattinatashaaps.apv;

final class Audio607823_ItemInfoRunnable implements Runnable {
	final AudioItem audioItem;
	final Audio607823 activity;

	Audio607823_ItemInfoRunnable(final Audio607823 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		// Same result as a details callback that brings no track info: fields are blanked and
		// dialog 2 is shown.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackInfo = null;
		// A scroll of 0 makes the dialog open at its top, not where an earlier track left it.
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
