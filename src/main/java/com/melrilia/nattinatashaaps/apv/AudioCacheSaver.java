/*
 * IntentService that persists one registered cache map. It looks up the map by file name in
 * AudioCacheService, writes its JSON to a .tmp file and renames that over the target. Then it
 * broadcasts SAVED or ERROR with the file name. It calls startForeground on each start command and
 * drops foreground in onDestroy, once its queue is done.
 */
package com.melrilia.nattinatashaaps.apv;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the files directory, through
 * FILENAME.tmp, and answers SAVED or ERROR with FILENAME. It runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.melrilia.nattinatashaaps.apv.extra.";
    private static final String BROADCAST = "com.melrilia.nattinatashaaps.apv.AudioCacheSaver.broadcast.";
    /** Not R.id.audio_download_notification, so AudioCacheService's notification stays up. */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a helper running in the foreground, on AudioCacheService's channel.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setShowWhen(false)
                .build();
    }

    static void writeCache(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        File temp = context.getFileStreamPath(filename + ".tmp");
        // Writing to a separate file first means a failed write leaves the previous cache file
        // intact; only the rename replaces it.
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(map.toJson().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // renameTo returns false instead of throwing, so a failed rename is turned into an
        // IOException and reported as ERROR.
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to rename " + temp.getPath());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Going foreground before the work lets the service keep running while the app is in the
        // background. Each start repeats the call with the same id, which keeps a single
        // notification.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        // No registered map under that name also gives ERROR, and the file is not touched.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
        if (map != null) {
            try {
                writeCache(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException ex) {
                result = "ERROR";
            }
        }
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
