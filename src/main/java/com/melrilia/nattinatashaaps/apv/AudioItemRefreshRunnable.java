/*
 * Shows an item's info without fetched details: it removes dialog 3, clears the pending task and
 * item, resets the scroll position to 0, takes the title and description from the item with every
 * other field empty, and shows dialog 2.
 */
package com.melrilia.nattinatashaaps.apv;

final class AudioItemRefreshRunnable implements Runnable {
    final Audio607821 audioActivity;
    final AudioItem audioItem;

    AudioItemRefreshRunnable(Audio607821 audioActivity, AudioItem audioItem) {
        this.audioActivity = audioActivity;
        this.audioItem = audioItem;
    }

    /**
     * Fills the same fields as AudioItemInfoCallback with no track info.
     */
    @Override
    public final void run() {
        audioActivity.removeDialog(3);
        audioActivity.trackInfoTask = null;
        audioActivity.trackInfoItem = null;
        audioActivity.trackInfoScrollY = 0;
        audioActivity.trackInfoTitle = audioItem.title;
        audioActivity.trackInfoArtist = "";
        audioActivity.trackInfoAlbum = "";
        audioActivity.trackInfoYear = "";
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = audioItem.description;
        audioActivity.showingTrackInfo = true;
        audioActivity.showDialog(2);
    }
}
