/*
 * doInBackground derives the status URL, reads about the first 8 KB of the page, takes the text
 * between <body> and </body>, and parses its seven comma-separated fields into a MediaInfo. Every
 * failure goes through fail, which records errorCode and returns MediaInfo.empty(). onPostExecute
 * then reports the code before the result. url and errorCode are set in doInBackground and read in
 * onPostExecute, and errorCode is never reset to 0.
 */
package com.melrilia.nattinatashaaps.apv;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status of a live stream from its SHOUTcast v1 status page, the stream's host and
 * port plus "/7.html", whose body is "CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE". params[0] is
 * the stream URL.
 */
class HttpTrackInfoTask extends TrackInfoTask<MediaInfo> {

    /** Gets the stream status, on the main thread; nothing comes after a cancel. */
    interface AudioItemListener {
        /** Called once per run; MediaInfo.empty() when the status could not be read. */
        void onMediaInfo(MediaInfo info);

        /**
         * Called just before onMediaInfo(MediaInfo.empty()) when the status could not be read.
         * @param url the stream URL given to execute()
         * @param code -1 when the page is no status page, -3 when the server has none, -2 for
         *             an I/O error that may pass
         */
        void onError(String url, int code);
    }

    /**
     * The limit is checked before each read, so the body can exceed it by less than one 1024-byte
     * buffer. A longer page may lose its </body> and then fail with -1.
     */
    private static final int MAX_LENGTH = 8192;

    private final AudioItemListener listener;
    private String url;
    private int errorCode;

    HttpTrackInfoTask(AudioItemListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaInfo doInBackground(Object... params) {
        url = (String) params[0];
        URL statusUrl;
        try {
            URL streamUrl = new URL(url);
            String protocol = streamUrl.getProtocol();
            if (!("http".equals(protocol) || "https".equals(protocol))
                    || streamUrl.getHost().length() == 0) {
                return fail(-1);
            }
            statusUrl = new URL(protocol, streamUrl.getHost(), streamUrl.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            return fail(-1);
        }
        String html;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setRequestMethod("GET");
            // v1 servers send the audio stream instead of the page to agents that are no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            String type = connection.getContentType();
            if (status != HttpURLConnection.HTTP_OK
                    || type != null && type.startsWith("audio/")) {
                // A non-200 status, or a reply that is audio, means the server offers no status
                // page: code -3.
                return fail(-3);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while (out.size() < MAX_LENGTH && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            html = out.toString("UTF-8");
        } catch (IOException e) {
            return fail(-2);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // The tags are matched on a lowercase copy so that case does not matter, and its indices
        // are then used to cut the original text, keeping the title's case.
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return fail(-1);
        }
        // A limit of 7 keeps commas inside the song title in the last field, so "5,1,9,32,4,128,A,
        // B" gives the title "A, B". Fewer than seven fields fails with -1.
        String[] parts = html.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (parts.length != 7) {
            return fail(-1);
        }
        // Html.fromHtml turns HTML entities in the title, such as &amp;, into plain characters.
        MediaInfo info = new MediaInfo(Html.fromHtml(parts[6]).toString());
        try {
            info.currentListeners = Integer.parseInt(parts[0]);
            info.streamStatus = Integer.parseInt(parts[1]);
            info.peakListeners = Integer.parseInt(parts[2]);
            info.maxListeners = Integer.parseInt(parts[3]);
            info.uniqueListeners = Integer.parseInt(parts[4]);
            info.bitrate = Integer.parseInt(parts[5]);
        } catch (NumberFormatException e) {
            // One non-numeric count discards the whole result, title included.
            return fail(-1);
        }
        return info;
    }

    private MediaInfo fail(int code) {
        errorCode = code;
        return MediaInfo.empty();
    }

    @Override
    protected void onPostExecute(MediaInfo result) {
        if (errorCode != 0) {
            // An errorCode of 0 means success, so onError fires only after a fail and always
            // before onMediaInfo.
            listener.onError(url, errorCode);
        }
        listener.onMediaInfo(result);
    }
}
