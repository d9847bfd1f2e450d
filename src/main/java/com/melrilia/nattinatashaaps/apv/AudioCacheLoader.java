/*
 * IntentService that loads one cache file on its worker thread. It reads the whole file, decodes
 * it as UTF-8 JSON, parses it with AudioCacheMap.fromJson and registers the map with
 * AudioCacheService. It reports the outcome as a local broadcast whose action ends in the result
 * name. The MERGE_AND_DELETE flag is passed back unchanged for the receiver to act on.
 */
package com.melrilia.nattinatashaaps.apv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into a new map and registers it with AudioCacheService under that
 * name, then answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE. The file
 * itself is left in place.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.melrilia.nattinatashaaps.apv.extra.";
    private static final String BROADCAST = "com.melrilia.nattinatashaaps.apv.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Parses a cache file written by AudioCacheSaver.
     */
    static AudioCacheMap readCache(File file) throws IOException, JSONException {
        // The file is buffered whole before decoding, so a multi-byte character split across two
        // 8192-byte reads still decodes correctly.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A null request sends no broadcast at all.
        if (request == null) {
            return;
        }
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        String result;
        // The name is looked up in the app's files directory, where AudioCacheSaver writes it.
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(filename, readCache(file));
                result = "LOADED";
            } catch (IOException | JSONException ex) {
                result = "ERROR";
            }
        }
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MERGE_AND_DELETE", request.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
