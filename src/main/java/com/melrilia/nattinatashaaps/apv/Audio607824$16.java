package com.melrilia.nattinatashaaps.apv;

final class Audio607824$16 implements HttpTrackInfoTask.AudioItemListener {

	Audio607824$16(final Audio607824 this$0, final AudioItem audioItem) {
		this.this$0 = this$0;
		this.item = audioItem;
	}

	@Override
	public final void onMediaInfo(final MediaInfo mediaInfo) {
		this.this$0.showTrackInfo(this.item, mediaInfo);
	}

	@Override
	public final void onError(final String lastBadHtml, final int n) {
		// Only codes -3 and -1 store the HTML; -3 falls through to -1. Any other code is ignored.
		switch (n) {
			case -3:
			case -1: {
				this.this$0.lastBadHtml = lastBadHtml;
			}
		}
	}

	final Audio607824 this$0;
	final AudioItem item;
}
