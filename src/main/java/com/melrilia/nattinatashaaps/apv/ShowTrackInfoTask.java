/*
 * Runnable that removes dialog 3, resets the activity's track-info fields to the item's own data
 * and shows dialog 2.
 */
package com.melrilia.nattinatashaaps.apv;

/** Shows the track info dialog with only the item's title and description. */
final class ShowTrackInfoTask implements Runnable {

    final Audio607822 activity; final AudioItem item;

    ShowTrackInfoTask(Audio607822 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        // Artist, album, year and trackInfoShoutcast are set to empty strings so an earlier item's
        // values are not carried over.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
