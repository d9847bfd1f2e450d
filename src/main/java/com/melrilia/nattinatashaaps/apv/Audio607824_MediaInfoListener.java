/*
 * Callback for an HTTP track-info fetch of one item. On success it hands the item and its
 * MediaInfo to showTrackInfo; on error, only selected codes save the failing URL in lastBadHtml.
 */
package com.melrilia.nattinatashaaps.apv;

final class Audio607824_MediaInfoListener implements HttpTrackInfoTask.AudioItemListener {

	Audio607824_MediaInfoListener(final Audio607824 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onMediaInfo(final MediaInfo mediaInfo) {
		this.activity.showTrackInfo(this.item, mediaInfo);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only codes -3 and -1 store the URL; -3 falls through to -1. Any other code is ignored.
		switch (code) {
			case -3:
			case -1: {
				this.activity.lastBadHtml = url;
			}
		}
	}

	final Audio607824 activity;
	final AudioItem item;
}
