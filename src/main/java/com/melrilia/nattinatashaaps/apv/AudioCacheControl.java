/*
 * Interface through which bound clients drive the audio cache service. They pick the active cache
 * file, start, queue or cancel downloads, and read or change per-key items, where the key is the
 * item's URL. Item state changes reach clients through StatusListener.
 */
package com.melrilia.nattinatashaaps.apv;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients.
 */
interface AudioCacheControl {
    /**
     * Told of every item state change, with the item's key.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void selectCache(String filename);

    void mergeAndDelete(String filename);

    boolean queueDownload(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent playIntent);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    String getCacheDirectory();

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isDownloaded(String key);

    String getItemPath(String key);

    String getItemTempPath(String key);

    void setItemPosition(String key, int position);

    void setItemPositionAndState(String key, int position, CacheItem.CacheState state);

    void setItemFlag(String key, boolean flag);

    void setItemState(String key, CacheItem.CacheState state);
}
