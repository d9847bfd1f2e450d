/*
 * IntentService that marks one key as downloaded in a named cache file. It takes the registered
 * map, or reads the file, or starts an empty map. It sets keep and the DOWNLOADED state, then
 * writes the file back with AudioCacheSaver.writeCache. Foreground handling mirrors the saver,
 * with its own notification id.
 */
package com.melrilia.nattinatashaaps.apv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Marks KEY as downloaded in the cache file AUDIO_CACHE_FILENAME, which is not the current one,
 * and writes that file. SAVED echoes every extra of the request; ERROR carries KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.melrilia.nattinatashaaps.apv.extra.";
    private static final String BROADCAST = "com.melrilia.nattinatashaaps.apv.AudioCacheUpdater.broadcast.";
    /** Neither AudioCacheService's nor AudioCacheSaver's notification id. */
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        Intent intent;
        try {
            // The registered map if there is one, else the file, else a new map.
            AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
            // When the map is registered, the change goes into the live map, so its
            // statusListener, if one is set, sees the DOWNLOADED state.
            if (map == null) {
                File file = getFileStreamPath(filename);
                if (file.exists()) {
                    map = AudioCacheLoader.readCache(file);
                } else {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // keep is set before the state, so a listener told of DOWNLOADED already sees
            // isDownloaded as true.
            map.setItemFlag(key, true);
            map.setItemState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeCache(this, filename, map);
            intent = new Intent(BROADCAST + "SAVED");
            // Copying all the request's extras lets the receiver see the file name, the key and
            // any other extras the caller added.
            intent.putExtras(request);
        } catch (IOException | JSONException ex) {
            intent = new Intent(BROADCAST + "ERROR");
            // The ERROR broadcast carries only the key, not the file name.
            intent.putExtra(EXTRA + "KEY", key);
        }
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
