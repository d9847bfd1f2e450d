package com.melrilia.nattinatashaaps.apv;

/**
 * On success, the metadata goes to the activity. On error, only codes -3 and -1 keep the URL;
 * other codes are ignored.
 */
final class AudioItemLoadCallback implements HttpTrackInfoTask.AudioItemListener {
    final Audio607821 audioActivity;
    final AudioItem audioItem;

    AudioItemLoadCallback(Audio607821 audioActivity, AudioItem audioItem) {
        this.audioActivity = audioActivity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMediaInfo(MediaInfo mediaInfo) {
        audioActivity.showTrackInfo(audioItem, mediaInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == -3
                || errorCode == -1) {
            audioActivity.lastBadHtml = url;
        }
    }
}
