/*
 * Runs AudioCacheService under Robolectric, with a local HTTP server for audio, HTML and missing
 * files. Helper intent services (downloader, loader, saver, updater) are run by hand through
 * runHelpers, and every AudioCache broadcast is recorded in order. Tests either send start
 * commands or call a bound instance directly, then run the helpers and idle the main looper before
 * checking item states, files, broadcasts, foreground state and the autoplay PendingIntent. One
 * downloader instance is shared so that a cancel reaches later requests, and the service
 * controller is destroyed after each test.
 */
package com.melrilia.nattinatashaaps.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and extra names are built from this package prefix to match what the service sends
     * and reads.
     */
    private static final String P = "com.melrilia.nattinatashaaps.apv.";
    private static final String EXTRA = P + "extra.";
    /**
     * 40000 zero bytes; only the length matters, and it is checked against the file size and the
     * progress values.
     */
    private static final byte[] AUDIO = new byte[40000];

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private FileDownloader downloader;
    private HttpServer server;
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Captures the download notification at the moment of each PROGRESS broadcast, so the
            // last entry shows the final progress.
            progress.add(shadowOf(service.getSystemService(NotificationManager.class))
                    .getNotification(R.id.audio_download_notification));
        }
    };
    /** The download notification as it stood after each downloader PROGRESS. */
    private final List<Notification> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 takes a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        // An HTML page served with 200 lets the content-type check be tested apart from HTTP
        // errors.
        server.createContext("/page", exchange -> {
            byte[] body = "<html></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        // Only created here; start() delivers commands through the same controller.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // A single downloader serves every request, so a CANCEL given to it is seen when the
        // queued requests are handled.
        downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING",
                "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Adding the default category keeps broadcasts that carry it matching the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        lbm.registerReceiver(receiver, filter);
        IntentFilter progressFilter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        lbm.registerReceiver(progressReceiver, progressFilter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and the cache registry outlive a test.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progressReceiver);
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for about 5 seconds (500 rounds of 10 ms), idling each round; on timeout it
        // returns and the following assertion reports the failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private AudioCacheService bind() {
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) service.onBind(
                new Intent(app, AudioCacheService.class));
        // The binder holds a reference to the service, so the test calls the very instance the
        // controller manages.
        return binder.serviceReference.get();
    }

    private void start(String action, Intent extras) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Flags 0 and start id 1; idling afterwards delivers anything the command posted.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    /**
     * Runs the helper services the cache service started, as their worker threads would. A
     * downloader CANCEL reaches onStartCommand before the queued requests are worked.
     */
    private void runHelpers() {
        // Drains every service start recorded so far. CANCEL intents go to the downloader's
        // onStartCommand first, then each request is handled on its own service. Handling may
        // start more services, so the method recurses until a pass starts nothing.
        idle();
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            if (FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
                downloader.onStartCommand(intent, 0, 1);
            }
        }
        for (Intent request : started) {
            String name = request.getComponent().getClassName();
            intent = request;
            if (name.equals(FileDownloader.class.getName())) {
                downloader.onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                // Loader, saver and updater each get a fresh instance per request, as an intent
                // service would.
                Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildIntentService(AudioCacheUpdater.class).create().get().onHandleIntent(intent);
            }
            // Idling after each request lets broadcasts and main-thread callbacks land before the
            // next request is handled.
            idle();
        }
        if (!started.isEmpty()) {
            runHelpers();
        }
    }

    private Intent lastReceived(String action) {
        // Scans the whole list so that the latest matching broadcast wins; returns null if none
        // arrived.
        Intent last = null;
        for (Intent intent : received) {
            if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private PendingIntent playIntent() {
        // The same request code and intent give the same PendingIntent each time; it is immutable,
        // as newer SDKs require a mutability flag.
        return PendingIntent.getBroadcast(app, 1, new Intent(P + "test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private int playCount() {
        int count = 0;
        // Counts broadcasts of the test PLAY action, so each send of the autoplay intent adds one.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "test.PLAY").equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void downloadFetchesTheFileShowsProgressAndPlays() {
        String key = url("/a.mp3");
        Intent extras = new Intent();
        extras.putExtra(EXTRA + "FROM_URI", key);
        extras.putExtra(EXTRA + "AUTOPLAY", true);
        extras.putExtra(EXTRA + "AUTOPLAY_INTENT", playIntent());
        start("DOWNLOAD", extras);
        // A DOWNLOAD command puts the service in the foreground with the download notification
        // before any helper runs.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());

        runHelpers();

        AudioCacheService cache = bind();
        CacheItem item = cache.getItem(key);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // A finished download marks the item DOWNLOADED and kept.
        assertTrue(item.keep);
        File file = new File(cache.getItemPath(item.filename));
        assertEquals(AUDIO.length, file.length());
        assertEquals(file.getPath(), lastReceived("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        Notification note = progress.get(progress.size() - 1);
        // Progress and maximum both equal the 40000-byte length, since the server sends a
        // Content-Length.
        assertEquals(AUDIO.length, note.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(AUDIO.length, note.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(1, playCount());
        // Foreground ends once nothing is left to download.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void urlsThatDifferOnlyInOddCharactersAreCachedApart() throws Exception {
        // The paths would collide if "/" were turned into "_", and each body is its own path, so
        // the file content shows which download landed where.
        String[] paths = {"/music/a.ogg", "/music_a.ogg"};
        AudioCacheService cache = bind();
        for (String path : paths) {
            byte[] body = path.getBytes("UTF-8");
            server.createContext(path, exchange -> {
                exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            start("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", url(path)));
            runHelpers();
        }
        for (String path : paths) {
            assertEquals(path, new String(Files.readAllBytes(
                    new File(cache.getItemPath(url(path))).toPath()), "UTF-8"));
        }
    }

    @Test
    public void htmlPageHttpErrorAndUnreachableUrlEndInError() throws Exception {
        int closedPort;
        // Binding a free port and closing it right away leaves a port that refuses connections.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        String[] keys = {url("/page"), url("/missing.mp3"), "http://127.0.0.1:" + closedPort + "/b.mp3"};
        // The unreachable case has no fixed message, since its text depends on the platform; only
        // a non-empty message is required.
        String[] messages = {"Unacceptable content type text/html", "HTTP 404", null};
        AudioCacheService cache = bind();
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            // queueDownload returns true when the request is accepted; the outcome arrives later
            // as state and broadcasts.
            assertTrue(cache.queueDownload(key));
            runHelpers();
            assertEquals(key, CacheItem.CacheState.ERROR, cache.getItem(key).state);
            // A failed download leaves no file behind, not even for the HTML page whose body was
            // received.
            assertFalse(new File(cache.getItemPath(key)).exists());
            String message = lastReceived("ERROR").getStringExtra(EXTRA + "FILE");
            assertTrue(key + ": " + message, message.length() > 0);
            if (messages[i] != null) {
                assertEquals(messages[i], message);
            }
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void queuedDownloadIsCancelled() {
        String key = url("/a.mp3");
        AudioCacheService cache = bind();
        assertTrue(cache.queueDownload(key));
        // The item is QUEUED before any helper runs, so the cancel below comes before the download
        // starts.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(key).state);
        cache.cancelDownload(key);
        // runHelpers hands CANCEL to the downloader before the queued request is handled, so
        // nothing is fetched.
        runHelpers();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(key).state);
        assertFalse(cache.isDownloaded(key));
        assertFalse(new File(cache.getItemPath(key)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception {
        AudioCacheService cache = bind();
        String key = "http://127.0.0.1/x.mp3";
        cache.setItemFlag(key, true);
        File file = new File(cache.getItemPath(key));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        Intent extras = new Intent().putExtra(EXTRA + "FROM_URI", key);
        start("DELETE", extras);
        // The file is deleted asynchronously, so the test waits for DELETED.
        waitFor(() -> lastReceived("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(key));
        // A deleted item stays in the map as READY instead of being dropped.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(key).state);

        // A non-empty directory in the file's place cannot be deleted.
        String key2 = "http://127.0.0.1/y.mp3";
        cache.setItemFlag(key2, true);
        File dir = new File(cache.getItemPath(key2));
        // A directory with a child at the item's path makes the delete fail.
        new File(dir, "inside").mkdirs();
        // true means the delete was requested; the failure is reported later through ERROR, and
        // the item stays downloaded.
        assertTrue(cache.deleteCachedFile(key2));
        waitFor(() -> lastReceived("ERROR") != null);
        Intent error = lastReceived("ERROR");
        assertEquals(key2, error.getStringExtra(EXTRA + "FILE"));
        assertEquals(app.getString(R.string.unable_to_delete_file, dir.getPath()),
                error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(cache.isDownloaded(key2));
    }

    @Test
    public void selectedCacheIsSavedAndLoadedBack() {
        String name = "select_save.dat";
        AudioCacheService cache = bind();
        cache.selectCache(name);
        // The first selection finds no file, so no LOADED is expected yet.
        runHelpers(); // no file yet
        cache.setItemFlag("k1", true);
        cache.setItemPositionAndState("k1", 5000, CacheItem.CacheState.PAUSED);
        cache.setItemState("k2", CacheItem.CacheState.QUEUED);
        // ONLY_IF_CHANGED still writes, because items changed after the selection.
        start("SAVE_CACHE", new Intent().putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        runHelpers();
        assertEquals(name, lastReceived("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath(name).exists());

        // Destroying the service and running whatever it started closes out this instance before a
        // new one is built.
        controller.destroy();
        runHelpers();
        // The registry outlives the service, so the name's entry is reset to null, making the
        // reselect below go through the loader and the file.
        AudioCacheService.registerCache(name, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        cache = bind();
        cache.selectCache(name);
        runHelpers();
        assertEquals(name, lastReceived("LOADED").getStringExtra(EXTRA + "FILENAME"));
        CacheItem item = cache.getItem("k1");
        assertTrue(item.keep);
        assertEquals(5000, item.position);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem("k2").state);
    }

    @Test
    public void saveCacheWritesTheNamedFilesOwnMapAndAChangeMadeWhileSavingLater() throws Exception {
        AudioCacheService cache = bind();
        cache.selectCache("named_a.dat");
        // The flag for a goes into named_a's map before the switch to named_b.
        cache.setItemFlag("a", true);
        cache.selectCache("named_b.dat");
        runHelpers();
        cache.setItemFlag("b", true);
        // Saving by file name writes that file's own map, which holds a but not b, which was
        // flagged after the switch.
        start("SAVE_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "named_a.dat"));
        runHelpers();
        AudioCacheMap a = AudioCacheLoader.readCache(app.getFileStreamPath("named_a.dat"));
        assertTrue(a.isDownloaded("a"));
        assertFalse(a.hasItem("b"));

        // The current file is written, then an item changes before the confirmation arrives.
        start("SAVE_CACHE", null);
        // The saver runs directly and idle is delayed, so the write finishes before its
        // confirmation reaches the service.
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get()
                .onHandleIntent(shadowOf(app).getNextStartedService());
        // The short sleeps keep the change apart in time from the write before it and the
        // confirmation after it.
        Thread.sleep(5);
        cache.setItemState("b", CacheItem.CacheState.PAUSED);
        Thread.sleep(5);
        idle();
        // The change came after the written snapshot, so a save limited to changes must write
        // again and record PAUSED.
        start("SAVE_CACHE", new Intent().putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        runHelpers();
        assertEquals(CacheItem.CacheState.PAUSED,
                AudioCacheLoader.readCache(app.getFileStreamPath("named_b.dat")).getItemState("b"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentOne() throws Exception {
        String name = "merge_other.dat";
        AudioCacheMap other = new AudioCacheMap(16, null);
        other.setItemPositionAndState("shared", 100, CacheItem.CacheState.STOPPED);
        other.setItemFlag("theirs", true);
        AudioCacheSaver.writeCache(app, name, other);
        AudioCacheService cache = bind();
        // The current map holds the shared key at 200 PLAYING, against 100 STOPPED in the file.
        cache.setItemPositionAndState("shared", 200, CacheItem.CacheState.PLAYING);

        cache.mergeAndDelete(name);
        runHelpers();
        assertEquals(name, lastReceived("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isDownloaded("theirs"));
        // Where both maps have a key, the current item wins: the position stays at 200.
        assertEquals(200, cache.getItem("shared").position);
        // The merged file is deleted after loading, asynchronously, so the test waits for it to
        // go.
        waitFor(() -> !app.getFileStreamPath(name).exists());
        assertFalse(app.getFileStreamPath(name).exists());

        // The merged file is marked, so it is not asked for again.
        cache.mergeAndDelete(name);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void itemFlagsStatesAndPositionsReadBackWithStatusChange() {
        AudioCacheService cache = bind();
        String key = "http://127.0.0.1/song.mp3";
        // An unknown key gives an item in state NONE, not null.
        assertEquals(CacheItem.CacheState.NONE, cache.getItem(key).state);
        cache.setItemState(key, CacheItem.CacheState.PLAYING);
        idle();
        Intent status = lastReceived("STATUS_CHANGE");
        // STATUS_CHANGE carries the new state's name and the item's key.
        assertEquals("PLAYING", status.getStringExtra(EXTRA + "STATUS"));
        assertEquals(key, status.getStringExtra(EXTRA + "FILE"));
        cache.setItemPosition(key, 1500);
        cache.setItemFlag(key, true);
        assertTrue(cache.hasItem(key));
        assertTrue(cache.isDownloaded(key));
        assertEquals(1500, cache.getItem(key).position);
        cache.setItemPositionAndState(key, 2500, CacheItem.CacheState.PAUSED);
        idle();
        assertEquals("PAUSED", lastReceived("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals(2500, cache.getItem(key).position);
        assertEquals(cache.getItemPath(key), cache.getItemPath(cache.getItem(key).filename));
    }

    @Test
    public void cachedOrRefusedDownloadLeavesNoForegroundAndCachedOnePlays() throws Exception {
        AudioCacheService cache = bind();
        String key = "http://127.0.0.1/cached.mp3";
        cache.setItemFlag(key, true);
        File file = new File(cache.getItemPath(key));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        // An item that is flagged and has a file on disk is not fetched again: it is announced as
        // ALREADY_IN_CACHE and autoplay fires once.
        assertTrue(cache.download(key, false, true, playIntent()));
        idle();
        assertNotNull(lastReceived("ALREADY_IN_CACHE"));
        assertEquals(1, playCount());

        // commit writes synchronously, so the refusal below sees the preference at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("download_allowed", false).commit();
        assertFalse(cache.queueDownload(url("/a.mp3")));
        assertNull(shadowOf(service).getLastForegroundNotification());
        // A refused download starts neither foreground nor any helper.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadBeforeTheFirstSelectionIsKept() {
        String key = url("/a.mp3");
        start("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", key));
        AudioCacheService cache = bind();
        cache.selectCache("first_select.dat");
        // An item queued before any cache is selected is carried into the selected map.
        assertTrue(cache.hasItem(key));
        runHelpers();
        assertTrue(cache.isDownloaded(key));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherFileIsRecordedThereAndPlaysOnce() throws Exception {
        String key = url("/a.mp3");
        AudioCacheService cache = bind();
        cache.selectCache("other_a.dat");
        // The download is queued while other_a is current.
        assertTrue(cache.download(key, false, true, playIntent()));
        cache.selectCache("other_b.dat");
        // Touching the key under other_b while the download is still pending makes the item exist
        // in both maps.
        cache.setItemPosition(key, 0);
        runHelpers();
        assertTrue(cache.isDownloaded(key));
        // The finished download is recorded in other_a's file too, and autoplay still fires only
        // once.
        assertTrue(AudioCacheLoader.readCache(app.getFileStreamPath("other_a.dat")).isDownloaded(key));
        assertEquals(1, playCount());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void loadOfAnotherFileDoesNotBlockALaterLoad() throws Exception {
        String name = "load_other.dat";
        AudioCacheService cache = bind();
        cache.selectCache("load_current.dat");
        AudioCacheSaver.writeCache(app, name, new AudioCacheMap(16, null));
        // A LOAD_CACHE for a file that is not the selected one sends no LOADED.
        start("LOAD_CACHE", new Intent().putExtra(EXTRA + "FILENAME", name));
        runHelpers();
        assertNull(lastReceived("LOADED"));
        cache.selectCache(name);
        runHelpers();
        // After selecting that file, a new load is not held back by the earlier one and sends
        // LOADED.
        start("LOAD_CACHE", new Intent().putExtra(EXTRA + "FILENAME", name));
        runHelpers();
        assertEquals(name, lastReceived("LOADED").getStringExtra(EXTRA + "FILENAME"));
    }
}
