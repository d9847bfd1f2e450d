package com.melrilia.nattinatashaaps.apv;

/** Gets the tags read by AssetInfoTask or MetadataTask, on the main thread. */
interface TrackDetailsListener {
    /** @param info the tags, or null when the track could not be read */
    void onTrackInfo(TrackInfo info);
}
