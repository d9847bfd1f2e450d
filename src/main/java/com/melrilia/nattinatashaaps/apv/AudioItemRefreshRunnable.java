package com.melrilia.nattinatashaaps.apv;

final class AudioItemRefreshRunnable implements Runnable {
    final Audio607821 audioActivity;
    final AudioItem audioItem;

    AudioItemRefreshRunnable(Audio607821 audioActivity, AudioItem audioItem) {
        this.audioActivity = audioActivity;
        this.audioItem = audioItem;
    }

    /**
     * Fills the same fields as AudioItemInfoCallback with no track info, but resets the playback
     * view before filling them.
     */
    @Override
    public final void run() {
        audioActivity.removeDialog(3);
        Audio607821.clearTrackInfoState(audioActivity);
        Audio607821.resetPlaybackView(audioActivity);
        audioActivity.trackInfoTitle = audioItem.title;
        audioActivity.trackInfoArtist = "";
        audioActivity.trackInfoAlbum = "";
        audioActivity.trackInfoYear = "";
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = audioItem.description;
        Audio607821.updateTrackInfoView(audioActivity);
        audioActivity.showingTrackInfo = true;
        audioActivity.showDialog(2);
    }
}
