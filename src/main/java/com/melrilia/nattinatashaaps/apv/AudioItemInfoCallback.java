/*
 * Fills the activity's track-info fields for one audio item when track details arrive, then
 * removes dialog 3 and shows dialog 2. Title and description always come from the item; artist,
 * album and year come from the TrackInfo, or are empty strings when it is null.
 */
package com.melrilia.nattinatashaaps.apv;

final class AudioItemInfoCallback implements TrackDetailsListener {
    final Audio607821 audioActivity;
    final AudioItem audioItem;

    AudioItemInfoCallback(Audio607821 audioActivity, AudioItem audioItem) {
        this.audioActivity = audioActivity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audioActivity.removeDialog(3);

        // Clearing the pending task and item marks the request as finished.
        audioActivity.trackInfoTask = null;
        audioActivity.trackInfoItem = null;

        audioActivity.trackInfoTitle = audioItem.title;

		if (trackInfo != null) {
            audioActivity.trackInfoArtist = trackInfo.artist;
            audioActivity.trackInfoAlbum = trackInfo.album;
            audioActivity.trackInfoYear = trackInfo.year;
		} else {
            audioActivity.trackInfoArtist = "";
            audioActivity.trackInfoAlbum = "";
            audioActivity.trackInfoYear = "";
		}

        // Always empty on this path, whatever the TrackInfo holds.
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = audioItem.description;

        audioActivity.showingTrackInfo = true;
        audioActivity.trackInfoScrollY = 0;
        // The flag is set before the dialog is shown.
        audioActivity.showDialog(2);
    }
}
