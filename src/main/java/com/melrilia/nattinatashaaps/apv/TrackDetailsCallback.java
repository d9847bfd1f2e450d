package com.melrilia.nattinatashaaps.apv;

final class TrackDetailsCallback implements TrackDetailsListener {
    final Audio607822 activity;
    final AudioItem item;

    TrackDetailsCallback(Audio607822 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 and any pending track info are cleared before dialog 2 is filled in and shown.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = trackinfo != null && trackinfo.title != null && trackinfo.title.length() > 0
                ? trackinfo.title : item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            // With no details, these are blanked so that nothing from an earlier track stays in
            // the view.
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
