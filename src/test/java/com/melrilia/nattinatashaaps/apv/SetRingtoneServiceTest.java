/*
 * Runs SetRingtoneService under Robolectric the way a screen starts it, and checks both its
 * success path and its failure path. A local HttpServer serves fixed bytes for a REMOTE item. A
 * receiver records each broadcast's action with the shared prefix removed. The test then checks
 * where the bytes were written, the MediaStore values that were inserted and the new default alarm
 * URI. A second start with a LIVE item must broadcast ERROR instead. start() fills the extras,
 * runs the service and polls the main looper until a broadcast arrives.
 */
package com.melrilia.nattinatashaaps.apv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService started as a screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action and extra name is this prefix plus a suffix, so the receiver's substring leaves
     * just "RINGTONE_SET" or "ERROR".
     */
    private static final String P = "com.melrilia.nattinatashaaps.apv.SetRingtoneService.";

    /**
     * Filled on the main looper by the receiver, polled by start(), and cleared between the two
     * runs so each assertion sees only its own broadcasts.
     */
    private final List<String> results = new ArrayList<String>();

    @Test
    public void copiesARemoteTrackAndMakesItTheDefaultAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] tone = "OggS not really a tone".getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort()
        // when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tones/chime.ogg", exchange -> {
            // The length becomes Content-Length: 22 bytes for "OggS not really a tone" in UTF-8,
            // which is exactly what the written stream must later hold.
            exchange.sendResponseHeaders(200, tone.length);
            exchange.getResponseBody().write(tone);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // IntentFilter.match requires every category of an intent to be in the filter, so adding
        // DEFAULT also accepts broadcasts that carry that category, while intents with no category
        // still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, which is
        // why start() has to idle it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        // The first MediaStore row the service inserts, and where its bytes go.
        Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow resolver returns written when row is opened for output, so the byte check
        // below only passes if the service's insert gets id 1.
        shadowOf(app.getContentResolver()).registerOutputStream(row, written);

        SetRingtoneService service;
        try {
            service = start(app, new AudioItem("http://127.0.0.1:" + server.getAddress().getPort()
                    + "/tones/chime.ogg", "Chime", "", AudioItem.Source.REMOTE));
        } finally {
            // Stopped in finally so the server thread ends even if start throws; the download is
            // already over by then, because start waits for the broadcast.
            server.stop(0);
        }
        assertEquals(Arrays.asList("RINGTONE_SET"), results);
        assertArrayEquals(tone, written.toByteArray());
        ContentValues values = shadowOf(service.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Chime", values.getAsString(MediaStore.MediaColumns.TITLE));
        // The expected name is the last path segment of "/tones/chime.ogg".
        assertEquals("chime.ogg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Alarms", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // Only IS_ALARM is true, matching the TYPE_ALARM extra that start() always sends.
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(
                values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM),
                values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE),
                values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
        assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(app,
                RingtoneManager.TYPE_ALARM));

        // A live stream cannot be copied.
        results.clear();
        // No server is started for port 1, so the expected ERROR must come without any download.
        start(app, new AudioItem("http://127.0.0.1:1/live", "Radio", "", AudioItem.Source.LIVE));
        assertEquals(Arrays.asList("ERROR"), results);
    }

    /** Starts the service as the screens do and waits for its broadcast. */
    private SetRingtoneService start(Application app, AudioItem item) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        // The cast selects the putExtra(String, String) overload; a bare null would match several
        // overloads and not compile.
        intent.putExtra(P + "AUDIO_FOLDER", (String) null);
        intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // startCommand hands the intent to the created service as the system would, but the
        // broadcast can arrive later, so the loop below waits for it.
        SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class, intent)
                .create().startCommand(0, 1).get();
        // The 10-second deadline bounds the wait; on timeout results stays empty and the assertion
        // fails instead of the test hanging.
        long end = System.currentTimeMillis() + 10000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // Each idle runs the tasks queued on the main looper, where the local broadcast
            // reaches the receiver.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return service;
    }
}
