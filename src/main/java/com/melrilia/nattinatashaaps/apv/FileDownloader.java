/*
 * Requests arrive as intents. onStartCommand runs on the main thread and records cancels at once,
 * while the IntentService queues every intent for one worker thread, where onHandleIntent
 * downloads. Because cancels are recorded before queueing, a CANCEL reaches requests already
 * waiting or running; they check it before starting and after every read. Status and progress go
 * out as local broadcasts named BROADCAST plus the status, carrying the request's extras so
 * receivers can match them. Partial data is written to the .tmp file, which is renamed onto
 * TO_PATH only once complete.
 */
package com.melrilia.nattinatashaaps.apv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, through TO_PATH.tmp. Each request ends
 * in exactly one DOWNLOADED, CANCELLED or ERROR broadcast, which carries the request's extras.
 * A CANCEL stops every request for its URI made at or before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    /**
     * EXTRA prefixes every extra key, both in requests and in the broadcasts sent back.
     */
    private static final String EXTRA = "com.melrilia.nattinatashaaps.apv.extra.";
    private static final String BROADCAST = "com.melrilia.nattinatashaaps.apv.FileDownloader.broadcast.";
    static final String ACTION_CANCEL = "com.melrilia.nattinatashaaps.apv.FileDownloader.action.CANCEL";

    /** URI to the TIMESTAMP of its latest CANCEL. Written on the main thread, read by the worker. */
    private final Map<String,Long> cancelled = new ConcurrentHashMap<String,Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recording the cancel here, before the intent is queued, lets it stop requests queued
        // ahead of it. The cancel intent itself is still passed on and is ignored by
        // onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                cancelled.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelled.get(uri);
        // Example: a CANCEL with TIMESTAMP 100 stops requests stamped 100 or less, but a request
        // stamped 101, made after it, still runs. A missing TIMESTAMP reads as 0 on both sides,
        // and 0 >= 0 matches.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void reply(Intent request, String what, String errorMessage) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers identify the request by FROM_URI, TO_PATH
        // and TIMESTAMP.
        intent.putExtras(request);
        if (errorMessage != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void replyProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = new Intent(BROADCAST + "PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
        intent.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel intents still reach this queue through super.onStartCommand, but they were fully
        // handled there.
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(uri, timestamp)) {
            reply(request, "CANCELLED", null);
            return;
        }
        File file = new File(toPath);
        // Without OVERWRITE, an existing target counts as done and is reported DOWNLOADED with no
        // DOWNLOADING or PROGRESS broadcast.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            reply(request, "DOWNLOADED", null);
            return;
        }
        reply(request, "DOWNLOADING", null);

        File temp = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setInstanceFollowRedirects(true);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                // Any status outside 200–299, for example 404, ends the request as ERROR with the
                // message "HTTP 404".
                reply(request, "ERROR", "HTTP " + code);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters are cut off and the type is lowercased: "Audio/MPEG; charset=x"
                // becomes "audio/mpeg". The unacceptable list must therefore hold lowercase types
                // without parameters.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    reply(request, "ERROR", "Unacceptable content type " + mimeType);
                    return;
                }
            }
            // getContentLength gives -1 when the length is unknown; clamping turns that into a
            // TOTAL_BYTES of 0.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            temp.getParentFile().mkdirs();
            long progressBytes = 0;
            long lastProgressTime = 0;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // A cancel is checked after each read of up to 16 KB, before that chunk is
                    // written, so at most one chunk is read past it.
                    if (isCancelled(uri, timestamp)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // Progress is sent at most once every 500 ms. Because lastProgressTime starts
                    // at 0, the first chunk always reports.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        replyProgress(request, progressBytes, totalBytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (stopped) {
                temp.delete();
                reply(request, "CANCELLED", null);
                return;
            }
            // This final report sends the full byte count even when the last chunks fell inside
            // the throttle window.
            replyProgress(request, progressBytes, totalBytes);
            // A failed rename becomes an IOException, so it takes the ERROR path below, which also
            // deletes the temp file.
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to rename " + temp.getPath());
            }
            reply(request, "DOWNLOADED", null);
        } catch (IOException ex) {
            temp.delete();
            // It falls back to toString when the exception has no message, so ERROR_MESSAGE is
            // never null here.
            reply(request, "ERROR", (ex.getMessage() != null) ? ex.getMessage() : ex.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
