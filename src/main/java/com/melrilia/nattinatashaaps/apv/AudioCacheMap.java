/*
 * Synchronized, access-ordered LinkedHashMap from URL key to CacheItem, with a JSON round trip for
 * the loader and saver services. Every setter goes through getOrCreate, which inserts a missing
 * key. Once the size passes capacity, it evicts the least recently used entry, deletes that
 * entry's kept file and tells deleteListener. State setters notify statusListener outside the
 * lock, so a listener can call back into the map. toJson writes only key, state, keep and
 * position; fromJson rebuilds with the default capacity and no delete listener.
 */
package com.melrilia.nattinatashaaps.apv;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items of one cache file, keyed by URL and kept in least recently used order. An insert
 * past the capacity drops the eldest item and deletes its kept file. All methods are synchronized,
 * since the helper services use the map from their worker threads.
 */
class AudioCacheMap {
    /** A map that is never written. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    interface DeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * Called from getOrCreate while this map's lock is held.
     */
    DeleteListener deleteListener;
    /**
     * Read once into a local per notification, so a concurrent change cannot null it between the
     * check and the call.
     */
    AudioCacheControl.StatusListener statusListener;

    private final int capacity;
    /**
     * The third argument, true, selects access order: each get or put moves a key to the end, so
     * the first entry is always the least recently used.
     */
    private final LinkedHashMap<String,CacheItem> items = new LinkedHashMap<String,CacheItem>(16, 0.75f, true);

    AudioCacheMap(int capacity, DeleteListener l) {
        this.capacity = capacity;
        deleteListener = l;
    }

    /**
     * Writes each UTF-8 byte of the key outside [A-Za-z0-9.-] as '_' and two hex digits, so
     * different keys give different names. A result over 120 characters is shortened to the key's
     * name-based UUID, '_' and its last 83 characters. A result is returned unchanged, so a key
     * and its file name give the same path.
     */
    static String toFileName(String key) {
        // Example: 'track-01.mp3' matches and is returned as it is.
        if (key.matches("[A-Za-z0-9._-]{1,120}")) {
            return key;
        }
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        StringBuilder name = new StringBuilder();
        for (byte b : bytes) {
            if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9') || b == '.' || b == '-') {
                name.append((char) b);
            } else {
                // Example: a space, byte 0x20, becomes '_20'; a two-byte UTF-8 character gives two
                // such groups.
                name.append(String.format("_%02x", b & 0xff));
            }
        }
        // The 36-character UUID, '_' and 83 characters make 120, the same limit as the regex.
        if (name.length() > 120) {
            return UUID.nameUUIDFromBytes(bytes) + "_" + name.substring(name.length() - 83);
        }
        return name.toString();
    }

    /**
     * Returns the key's item, creating it (READY) if it is missing.
     */
    private CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.filename = toFileName(key);
            items.put(key, item);
            if (items.size() > capacity) {
                Iterator<Map.Entry<String,CacheItem>> it = items.entrySet().iterator();
                // In access order the first entry is the eldest; the new key sits at the end, so
                // it is evicted itself only when capacity is below 1, as for EMPTY.
                Map.Entry<String,CacheItem> eldest = it.next();
                it.remove();
                // Only kept entries, the ones isDownloaded reports, have their file removed; other
                // evicted entries are only dropped from the map.
                if (eldest.getValue().keep) {
                    String path = getItemPath(eldest.getKey());
                    File file = new File(path);
                    if (file.exists()) {
                        boolean result = file.delete();
                        // The listener learns both the path and whether the delete succeeded.
                        if (deleteListener != null) {
                            deleteListener.onDeleteResult(eldest.getKey(), path, result);
                        }
                    }
                }
            }
        }
        return item;
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the key's item, or CacheItem.empty() when it is missing.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            return CacheItem.empty();
        }
        // Returning a copy means callers cannot change the stored item outside the lock.
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.keep = item.keep;
        copy.filename = item.filename;
        copy.position = item.position;
        copy.tempPath = item.tempPath;
        return copy;
    }

    synchronized CacheItem.CacheState getItemState(String key) {
        // A get on this access-ordered map also moves the key to the newest end, so every read
        // here and in the other getters counts as a use.
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.keep;
    }

    synchronized String getItemTempPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.tempPath : "";
    }

    /**
     * The statusListener is called on every call, outside the lock.
     */
    void setItemState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            getOrCreate(key).state = state;
        }
        AudioCacheControl.StatusListener l = statusListener;
        if (l != null) {
            l.onStatusChanged(key, state);
        }
    }

    void setItemPositionAndState(String key, int position, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            item.position = position;
            item.state = state;
        }
        AudioCacheControl.StatusListener l = statusListener;
        if (l != null) {
            l.onStatusChanged(key, state);
        }
    }

    synchronized void setItemFlag(String key, boolean flag) {
        getOrCreate(key).keep = flag;
    }

    synchronized void setItemPosition(String key, int position) {
        getOrCreate(key).position = position;
    }

    synchronized void setItemTempPath(String key, String path) {
        getOrCreate(key).tempPath = path;
    }

    /**
     * Nothing is cached here: each path call asks CachePrefs for the directory again.
     */
    String getDirectory() {
        return CachePrefs.getCacheDirectory().getAbsolutePath();
    }

    String getItemPath(String key) {
        return getDirectory() + "/" + toFileName(key);
    }

    String createTempPath(String key) {
        // Example: key 'a.mp3' gives '<dir>/a.mp3.tmp'.
        return getItemPath(key) + ".tmp";
    }

    /**
     * Copies other's items in; other wins on shared keys. No listener is called.
     */
    void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock, which is released before this map's lock is
        // taken, so the two locks are never held together.
        LinkedHashMap<String,CacheItem> snapshot;
        synchronized (other) {
            snapshot = new LinkedHashMap<String,CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String,CacheItem> entry : snapshot.entrySet()) {
                // Merged entries can evict this map's eldest items and delete their files like any
                // insert; filename is not copied because getOrCreate derives it from the key.
                CacheItem item = getOrCreate(entry.getKey());
                item.state = entry.getValue().state;
                item.keep = entry.getValue().keep;
                item.position = entry.getValue().position;
                item.tempPath = entry.getValue().tempPath;
            }
        }
    }

    /**
     * The items, least recently used first: {"items":[{"key":..,"state":..,"keep":..,"position":..}]}.
     */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Iterating does not reorder entries, so the file lists the least recently used first, and
        // fromJson rebuilds the same order.
        for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("state", entry.getValue().state.name());
            object.put("keep", entry.getValue().keep);
            object.put("position", entry.getValue().position);
            array.put(object);
        }
        JSONObject json = new JSONObject();
        json.put("items", array);
        return json.toString();
    }

    /**
     * While loading, entries past the default capacity evict the earliest ones, just as in use.
     */
    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = map.getOrCreate(object.getString("key"));
            try {
                // A missing or unknown state name makes valueOf throw, and the item reads as
                // READY.
                item.state = CacheItem.CacheState.valueOf(object.optString("state"));
            } catch (IllegalArgumentException ex) {
                item.state = CacheItem.CacheState.READY;
            }
            item.keep = object.optBoolean("keep", false);
            item.position = object.optInt("position", 0);
        }
        return map;
    }
}
