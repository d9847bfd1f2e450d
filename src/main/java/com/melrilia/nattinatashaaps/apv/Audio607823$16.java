package com.melrilia.nattinatashaaps.apv;

final class Audio607823$16 implements HttpTrackInfoTask.AudioItemListener {
	final AudioItem val$audioItem;
	final Audio607823 this$0;

	Audio607823$16(final Audio607823 audioNew_constants, final AudioItem audioitem) {
		this$0 = audioNew_constants;
		val$audioItem = audioitem;
	}

	@Override
	public final void onMediaInfo(final MediaInfo mediaInfo)
	{
		this$0.showTrackInfo(val$audioItem, mediaInfo);
	}

	@Override
	public final void onError(final String descriptionOfIssue, final int errorCode)
	{
		// Only codes -3 and -1 keep the description as lastBadHtml. Other codes are ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			this$0.lastBadHtml = descriptionOfIssue;
		}
	}
}
