package com.melrilia.nattinatashaaps.apv;

final class TrackDetailsCallback implements TrackDetailsListener {
    final Audio607822 activity;
    final AudioItem item;

    TrackDetailsCallback(Audio607822 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackInfo trackinfo) {
        // Dialog 3 and any pending track info are cleared before dialog 2 is filled in and shown.
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        activity.trackInfoTitle = item.title;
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
        activity.refreshTrackInfoView();
        activity.showingTrackInfo = true;
        // Runs after the fields are set and the view is refreshed.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
