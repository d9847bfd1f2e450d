/*
 * Holds the mutable per-URL record of a cache entry. A new item starts READY with an empty file
 * name and temp path, while empty() gives NONE so that callers can tell a missing key from a
 * stored entry.
 */
package com.melrilia.nattinatashaaps.apv;

/**
 * One entry of an AudioCacheMap: the state of a cached URL, whether its file is downloaded and
 * kept, the file name in the cache directory and the last playback position.
 */
class CacheItem {
    enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    CacheState state = CacheState.READY;
    /** Downloaded and kept in the cache. */
    boolean keep;
    /** File name in the cache directory. */
    String filename = "";
    /** Playback position in milliseconds. */
    int position;
    String tempPath = "";

    /**
     * The item handed out for a key that is not in the map.
     */
    static CacheItem empty() {
        CacheItem item = new CacheItem();
        // NONE is what marks this item as handed out for a missing key rather than taken from the
        // map.
        item.state = CacheState.NONE;
        return item;
    }
}
