/*
 * Callback that copies a TrackInfo result into the activity's track-info fields, falling back to
 * the item's data where the result is missing, then removes dialog 3 and shows dialog 2.
 */
package com.melrilia.nattinatashaaps.apv;

final class TrackDetailsCallback implements TrackDetailsListener {
    final Audio607822 activity;
    final AudioItem item;

    TrackDetailsCallback(Audio607822 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        // Example: a null result, a null title or "" all give item.title.
        activity.trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0
                ? trackInfo.title : item.title;
        if (trackInfo != null) {
            // These values are copied as they are and may be null.
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            // With no result these fields are cleared so an earlier item's values do not appear.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }
}
