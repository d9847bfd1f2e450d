/*
 * A plain holder of a stream's listener counts, bitrate and current song title, whose
 * package-private counters are filled in by whoever creates it. empty() always returns one shared
 * instance, so callers can recognise "no data" by identity.
 */
package com.melrilia.nattinatashaaps.apv;

/**
 * Status of a live stream, from its SHOUTcast status page. The one instance returned by empty()
 * stands for "no data": the dialog then shows the item's title and description only.
 */
class MediaInfo {
    /**
     * Shared sentinel with a "" title; its counters keep their default 0 unless set, so its
     * streamStatus reads as offline.
     */
    private static final MediaInfo EMPTY = new MediaInfo("");

    /** 1 when a source feeds the stream; 0 shows it offline. */
    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbit/s. */
    int bitrate;
    private final String streamTitle;

    MediaInfo(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    /** The song now playing; "" when there is none. */
    String getStreamTitle() {
        return streamTitle;
    }

    static MediaInfo empty() {
        return EMPTY;
    }
}
