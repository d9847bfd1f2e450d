/*
 * Tests three tasks. HttpTrackInfoTask turns a stream host's status page into MediaInfo or an
 * error code. AssetInfoTask and MetadataTask read tags through the shadowed
 * MediaMetadataRetriever. Every listener callback is appended to calls, so the tests can check the
 * order and count of callbacks. serve() starts a local server that answers every path and records
 * each request's path and User-Agent. run() waits for the background work and then idles the main
 * looper so the results are delivered. tearDown stops whichever server was started last.
 */
package com.melrilia.nattinatashaaps.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Holds only the latest server; a test that serves twice must stop the first server itself,
     * because tearDown sees only this one.
     */
    private HttpServer server;
    /**
     * Each entry is the request URI, a space, then the User-Agent header.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Collects MediaInfo, "url code" strings, TrackInfo or null in arrival order. For failures,
     * the error string is expected first and the shared empty MediaInfo second.
     */
    private final List<Object> calls = new ArrayList<>();

    private final HttpTrackInfoTask.AudioItemListener streamListener =
            new HttpTrackInfoTask.AudioItemListener() {
                @Override
                public void onMediaInfo(MediaInfo info) {
                    calls.add(info);
                }

                @Override
                public void onError(String url, int code) {
                    calls.add(url + " " + code);
                }
            };

    private final TrackDetailsListener tagListener = new TrackDetailsListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info);
        }
    };

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves every request with the given status, type and body; returns the base URL. */
    private String serve(final int status, final String type, final String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Context "/" matches every path, so the server answers whatever path the task derives
        // from the item URL, such as /7.html.
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            // The exact body length is sent as Content-Length, and the status is the one passed
            // in, e.g. 404 to mimic a missing page.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // No trailing slash, so tests append paths such as "/stream" directly.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * execute starts the background work, and get waits up to 15 seconds for it (a
     * TimeoutException fails the test). The listener calls happen only in onPostExecute, which is
     * queued on the paused main looper, so idle is what delivers them.
     */
    private void run(TrackInfoTask<?> task, Object param) throws Exception {
        task.execute(param);
        task.get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageOfTheStreamHostGivesMediaInfo() throws Exception {
        String url = serve(200, "text/html",
                "<HTML><BODY> 3,1,10,100,2,128,Artist &amp; Song, Live </BODY></HTML>")
                + "/stream;stream.mp3?x=1";
        run(new HttpTrackInfoTask(streamListener), url);

        assertEquals(1, requests.size());
        // The task must ignore the item's path and query and ask the same host for /7.html, with a
        // User-Agent starting "Mozilla/5.0".
        assertTrue(requests.get(0), requests.get(0).startsWith("/7.html Mozilla/5.0"));
        assertEquals(1, calls.size());
        MediaInfo info = (MediaInfo) calls.get(0);
        // Must be a real result, not the shared empty instance used on failure.
        assertTrue(info != MediaInfo.empty());
        // The title keeps its own comma and arrives entity-decoded and trimmed: " Artist &amp;
        // Song, Live " becomes "Artist & Song, Live".
        assertEquals("Artist & Song, Live", info.getStreamTitle());
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(10, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
    }

    @Test
    public void pageWithoutStatusLineIsBadHtml() throws Exception {
        // The "x" in the max field makes the line unparsable, which must give code -1 followed by
        // the empty MediaInfo.
        String url = serve(200, "text/html", "<html><body>3,1,10,x,2,128,Song</body></html>")
                + "/stream";
        run(new HttpTrackInfoTask(streamListener), url);
        assertEquals(url + " -1", calls.get(0));
        assertSame(MediaInfo.empty(), calls.get(1));
    }

    @Test
    public void missingStatusPageOrAudioReplyIsNoStatusPage() throws Exception {
        // A 404 status page and an audio/mpeg reply both mean there is no status page, code -3.
        String url = serve(404, "text/html", "<html><body>Not found</body></html>") + "/live";
        run(new HttpTrackInfoTask(streamListener), url);
        // Must stop here, since the next serve() replaces the field and tearDown would never stop
        // this server.
        server.stop(0);
        String audio = serve(200, "audio/mpeg", "ID3") + "/live";
        run(new HttpTrackInfoTask(streamListener), audio);

        assertEquals(url + " -3", calls.get(0));
        assertSame(MediaInfo.empty(), calls.get(1));
        assertEquals(audio + " -3", calls.get(2));
        assertSame(MediaInfo.empty(), calls.get(3));
    }

    @Test
    public void refusedConnectionIsTransient() throws Exception {
        int port;
        // Binding and then closing a socket yields a port with nothing listening, so connecting is
        // refused; this is expected to be reported as -2.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/stream";
        run(new HttpTrackInfoTask(streamListener), url);
        assertEquals(url + " -2", calls.get(0));
        assertSame(MediaInfo.empty(), calls.get(1));
    }

    @Test
    public void cancelledTaskCallsNothing() throws Exception {
        String url = serve(200, "text/html", "<html><body>3,1,10,100,2,128,Song</body></html>");
        HttpTrackInfoTask task = new HttpTrackInfoTask(streamListener);
        task.execute(url);
        // Waiting first makes the background work finish. The cancel then lands while the result
        // is still queued, and AsyncTask's finish step sends it to onCancelled instead of
        // onPostExecute.
        task.get(15, TimeUnit.SECONDS);
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Passes only if no listener is called outside onPostExecute.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void assetTagsFallBackToAlbumArtistAndDateAndCloseTheFile() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        ParcelFileDescriptor pfd =
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        AssetFileDescriptor afd = new AssetFileDescriptor(pfd, 0, 1000);
        // The shadow keys metadata by this fd, offset 0 and length 1000, so the task must call
        // setDataSource with the descriptor's own fd, start offset and length.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 1000);
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "");
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_DATE, "20080101T000000.000Z");

        run(new AssetInfoTask(tagListener), afd);

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Title", info.title);
        assertEquals("Band", info.artist);
        assertNull(info.album);
        assertEquals("2008", info.year);
        // The descriptor is invalid only if the task closed it after reading.
        assertFalse(pfd.getFileDescriptor().valid());
    }

    @Test
    public void urlTagsAreReadAndUnreadableFileGivesNull() throws Exception {
        String url = "http://127.0.0.1:8123/files/a.mp3";
        // Registered against the URL with an empty header map; no server listens on 8123, and none
        // is needed because the shadow answers.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Makes setDataSource throw for this path, which the task must turn into a null result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"),
                new IllegalArgumentException("unreadable"));

        run(new MetadataTask(tagListener), url);
        run(new MetadataTask(tagListener), "/sdcard/bad.mp3");

        TrackInfo info = (TrackInfo) calls.get(0);
        assertNull(info.title);
        assertEquals("Artist", info.artist);
        assertEquals("1999", info.year);
        // Exactly two callbacks: the URL's TrackInfo (title null, since no title key was given),
        // then null for the unreadable file.
        assertEquals(2, calls.size());
        assertNull(calls.get(1));
    }
}
