/*
 * Callback for an HTTP track-info fetch of one item. A result is passed with that item to the
 * activity's showTrackInfo, and selected error codes record the failing URL in lastBadHtml.
 */
package com.melrilia.nattinatashaaps.apv;

final class Audio607823_MediaInfoListener implements HttpTrackInfoTask.AudioItemListener {
	final AudioItem audioItem;
	final Audio607823 activity;

	Audio607823_MediaInfoListener(final Audio607823 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMediaInfo(final MediaInfo mediaInfo)
	{
		activity.showTrackInfo(audioItem, mediaInfo);
	}

	@Override
	public final void onError(final String url, final int errorCode)
	{
		// Only codes -3 and -1 keep the URL as lastBadHtml. Other codes are ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			activity.lastBadHtml = url;
		}
	}
}
