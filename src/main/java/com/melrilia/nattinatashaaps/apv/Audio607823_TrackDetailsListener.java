/*
 * Callback for a tag read on one item. It stores the tags in the activity's trackInfo fields and
 * shows dialog 2, falling back to the item's own title and description.
 */
package com.melrilia.nattinatashaaps.apv;

final class Audio607823_TrackDetailsListener implements TrackDetailsListener {
	final AudioItem audioItem;
	final Audio607823 activity;

	Audio607823_TrackDetailsListener(final Audio607823 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 is removed and the listener unregistered first, so later callbacks cannot
		// update or reopen the dialog. A null trackInfo blanks the fields, so values from a
		// previous track never show.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackInfo = null;
		// The title falls back to the item's title when the tags give none; for example, a
		// TrackInfo with an empty title shows audioItem.title.
		activity.trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0
				? trackInfo.title : audioItem.title;
		if (trackInfo != null)
		{
			// Tag values are copied as they are, so a TrackInfo with a null artist leaves the
			// artist field null, not empty.
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
	}
}
