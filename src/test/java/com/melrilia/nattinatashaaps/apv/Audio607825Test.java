/*
 * Drives the Audio607825 screen under Robolectric with a real AudioService bound to it and a
 * laid-out playlist. The test first opens the info dialog for a live item whose address points at
 * a local HTTP server, so that the stream line shows. It then makes the retriever fail for a
 * remote, non-live item and checks that the same dialog id is rebuilt without the artist or stream
 * lines. showInfo triggers the menu action and polls the main looper until an info dialog is
 * showing.
 */
package com.melrilia.nattinatashaaps.apv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Where Audio607825's path differs from the other screens (their shared jobs are in
 * AudioScreenTest): a track whose tags cannot be read gets an info dialog naming its address,
 * without the stream lines of a live stream's info shown before it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Audio607825Test {
    @Test
    public void unreadableTagsShowTheErrorInTheInfoDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created by hand and its binder registered with the shadow, so the
        // activity's bind request receives this instance.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        Audio607825 activity = Robolectric.buildActivity(Audio607825.class).setup().get();
        // Runs the work posted during setup, including the service connection, before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.recycler);
        // An exact measure and layout make the RecyclerView bind its visible rows, which
        // findViewHolderForAdapterPosition in showInfo needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // Precondition: the playlist holds at least one live item within the laid-out rows.
        int live = 0;
        while (!adapter.getItem(live).source.isLive()) {
            live++;
        }
        // Port 0 lets the system pick a free loopback port, read back from the server's address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>3,1,10,100,2,128,Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Pointing the live item at the local server keeps the stream lookup off the network.
        adapter.getItem(live).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        showInfo(activity, list, live);
        // The server can stop once showInfo has returned, because the dialog is already built.
        server.stop(0);
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        // Android prepares a managed dialog on every show, Robolectric only when it creates one.
        activity.removeDialog(2);

        int i = 0;
        // Skips local and live items so the chosen item's tags are read through the retriever for
        // its URL.
        while (!adapter.getItem(i).isRemote() || adapter.getItem(i).source.isLive()) {
            i++;
        }
        String url = adapter.getItem(i).url;
        // The data source key must match what the retriever is given, so it pairs the same URL
        // with an empty header map; setting that source then throws.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
                new IllegalArgumentException("no tags"));

        showInfo(activity, list, i);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // On failure the dialog's title falls back to the item's URL, and the description carries
        // the error text.
        assertEquals(url, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Error while retrieving info for '" + url + "'",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        // The stream line shown for the live item must be hidden again, which shows the rebuilt
        // dialog resets it.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Picks Track info from the row's menu and waits for the info dialog. */
    static void showInfo(Audio607825 activity, RecyclerView list, int i) throws InterruptedException {
        // Builds the row's context menu without a popup, so its items can be fed straight to the
        // activity.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(i).itemView.createContextMenu(menu);
        for (int k = 0; k < menu.size(); k++) {
            // Group 6 holds the Track info entry; every item in that group is sent, not just the
            // first.
            if (menu.getItem(k).getGroupId() == 6) {
                activity.onContextItemSelected(menu.getItem(k));
            }
        }
        // Tag reading runs off the main thread, so the loop sleeps to let it finish and idles the
        // looper to deliver its result, for up to 10 seconds. On timeout it returns quietly, and
        // the caller's assertions then fail.
        long end = System.currentTimeMillis() + 10000;
        while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
