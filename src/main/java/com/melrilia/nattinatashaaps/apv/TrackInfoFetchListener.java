package com.melrilia.nattinatashaaps.apv;

final class TrackInfoFetchListener implements HttpTrackInfoTask.AudioItemListener {
	final Audio607822 activity;
	final AudioItem item;

	TrackInfoFetchListener(Audio607822 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMediaInfo(MediaInfo mediainfo) {
		activity.showTrackInfoDialog(item, mediainfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message text in lastBadHtml; any other error is dropped.
		if (i == -3 || i == -1) {
			activity.lastBadHtml = s;
		}
	}
}
