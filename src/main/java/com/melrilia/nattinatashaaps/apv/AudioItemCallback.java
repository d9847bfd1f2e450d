package com.melrilia.nattinatashaaps.apv;

/**
 * Forwards loaded media info for one item to its owner and keeps the stream URL from certain
 * errors.
 */
final class AudioItemCallback implements HttpTrackInfoTask.AudioItemListener
{
    final Audio607825 owner;
    final AudioItem item;
    
    AudioItemCallback(final Audio607825 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMediaInfo(final MediaInfo mediaInfo) {
        this.owner.showTrackInfo(this.item, mediaInfo);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 keep the stream URL. Any other error code is ignored.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = url;
        }
    }
}
