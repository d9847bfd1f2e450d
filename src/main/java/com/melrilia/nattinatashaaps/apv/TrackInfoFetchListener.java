package com.melrilia.nattinatashaaps.apv;

final class TrackInfoFetchListener implements HttpTrackInfoTask.AudioItemListener {
	final Audio607822 activity;
	final AudioItem item;

	TrackInfoFetchListener(Audio607822 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMediaInfo(MediaInfo mediaInfo) {
		activity.showTrackInfoDialog(item, mediaInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the URL in lastBadHtml; any other error is dropped.
		if (code == -3 || code == -1) {
			activity.lastBadHtml = url;
		}
	}
}
