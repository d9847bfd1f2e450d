/*
 * Drives each audio screen class through its jobs under Robolectric: playback and its controls,
 * shuffle and repeat modes, sharing, list position, track info and setting a track as a sound. The
 * parameterized runner builds one instance per class listed in screens(). setUp installs the
 * MediaPlayer and asset shadows, a created AudioService that every bind returns, storage and
 * write-settings grants, and mounted storage. Each test launches the screen and then works it
 * through the helpers, which lay out the list, build menus, read dialogs and settle. Settling
 * alternates main-looper idling with running whatever services the screen started. tearDown
 * destroys a screen still running and stops any loopback status server a test started.
 */
package com.melrilia.nattinatashaaps.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The audio screens' jobs, run through each real screen as Android drives it: launched from its
 * launcher entry, bound to a real AudioService, the started services run as the system would run
 * them, and the screen's own menus, rows and buttons used. One test per job; the screen is the
 * parameter. Other screens join by adding their class to {@link #screens()}.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioScreenTest {
    /** Length of every track under the MediaPlayer shadow, in ms. */
    static final int DURATION = 180000;
    static final String PREFS = "com.melrilia.nattinatashaaps.apv.AudioActivity";

    /**
     * Each row holds one screen class, which is passed to the constructor; the {0} pattern labels
     * every run with that class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio607819.class},
                {Audio607821.class},
                {Audio607822.class},
                {Audio607823.class},
                {Audio607824.class},
                {Audio607825.class},
        });
    }

    /**
     * The screen class under test; res() also builds resource names from its simple name.
     */
    final Class<? extends AndromoActivity> screen;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The one AudioService instance that binds return, and the one to which run() delivers
     * AudioService start intents, so started and bound calls reach the same object; newService
     * replaces it.
     */
    AudioService service;
    /**
     * Drives the current screen instance's lifecycle; launch and restart replace it, and tearDown
     * reads it together with activity.
     */
    ActivityController<? extends AndromoActivity> controller;
    AndromoActivity activity;
    /** Intents for services other than AudioService and the playlist managers, in start order. */
    final List<Intent> started = new ArrayList<>();
    /**
     * Set only by statusServer; tearDown stops it when present.
     */
    HttpServer server;
    /**
     * Counts onStartCommand deliveries so each start gets a distinct, rising id, beginning at 1.
     */
    int startId;

    public AudioScreenTest(Class<? extends AndromoActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        // Every data source reports DURATION ms and no preparation delay, so time_total and seeks
        // work against a known length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Asset descriptors are told apart by their offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The service must exist before any launch, so that the screen's bind in onCreate has a
        // binder to receive.
        newService();
        // Tests that need refusals revoke these grants or unmount storage after setUp, before the
        // step under test.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setCanWriteSettings(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: a screen left running would keep its receivers.
        if (activity != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Clears the static DataSource setting, including the blocking transform one test
        // installs, so it does not carry into the next test.
        DataSource.reset();
        if (server != null) {
            // A delay of 0 closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    // ---- helpers shared by the screen tests ----

    /** A fresh AudioService for the screens to bind, as after the system ended an idle one. */
    void newService() {
        // Only created, never started here; run() starts it later through onStartCommand when the
        // screen asks.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binds to the AudioService component now return this instance's binder, so a screen
        // launched after newService binds the new instance and not the old one.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
    }

    /** Starts the screen as the launcher does, then lets the services it started finish. */
    AndromoActivity launch() {
        // setup() runs create, start, postCreate, resume and visible in order.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        // Lets services the screen started while being created run, such as a playlist manager
        // reading its list.
        settle();
        return activity;
    }

    /** Stops and destroys the screen, as leaving it does. */
    void leave() {
        // No instance state is saved, so the next launch() starts fresh and sees only what the
        // screen stored elsewhere.
        controller.pause().stop().destroy();
        settle();
    }

    /** Restarts the screen from its saved state, as after the process was ended in the background. */
    void restart() {
        Bundle state = new Bundle();
        // State is saved before pause, stop and destroy, and the same bundle goes to a new
        // instance through setup(state), which hands it to onCreate and onRestoreInstanceState.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(screen).setup(state);
        activity = controller.get();
        settle();
    }

    static void idle() {
        // Runs only the tasks due now; delayed tasks wait until a test advances the clock with
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and every started service until nothing is left to do. */
    void settle() {
        // Capped at 50 rounds so services that keep starting others cannot loop forever; past the
        // cap it returns quietly. For example, a screen that starts one playlist manager takes two
        // rounds: the first idles, then takes and runs the intent; the second idles to deliver its
        // result and finds the queue empty.
        for (int i = 0; i < 50; i++) {
            idle();
            // Taking the intent removes it from the shadow's queue, so each start is handled once.
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            run(next);
        }
    }

    /**
     * Runs a started service as the system would: AudioService is the one bound instance, a
     * playlist manager handles its intent on a fresh instance; others wait in {@link #started}.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void run(Intent intent) {
        // The component's class name picks the branch, so starts reaching here are explicit
        // intents.
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            service.onStartCommand(intent, 0, ++startId);
        } else if (name.endsWith("_PlaylistManager")) {
            try {
                // Each playlist manager intent gets a fresh service built with that intent;
                // create() and then handleIntent() run its handler on this thread, so whatever it
                // posts is ready for the next idle.
                Robolectric.buildIntentService((Class) Class.forName(name), intent).create().handleIntent();
            } catch (ClassNotFoundException e) {
                // A named manager class that cannot be loaded fails the test.
                throw new AssertionError(e);
            }
        } else {
            // Kept for the test to inspect, for example the SetRingtoneService starts in the
            // set-as-sound tests.
            started.add(intent);
        }
    }

    /** Runs the main looper until the condition holds; background tasks run meanwhile. */
    static void waitFor(BooleanSupplier condition) {
        // Gives the condition 10 s of wall time, polling every 10 ms; background threads such as
        // info fetches run in real time, while the main looper only moves through idle().
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    int res(String type, String suffix) {
        // Looks up a resource named after the screen plus a suffix: Audio607819 with
        // _activity_title gives the string Audio607819_activity_title. getIdentifier returns 0
        // when there is no such resource.
        return app.getResources().getIdentifier(screen.getSimpleName() + suffix, type, app.getPackageName());
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    RecyclerView list() {
        return list(200);
    }

    RecyclerView list(int height) {
        // Without a measure and layout pass the RecyclerView creates no view holders, so each call
        // lays it out again at 480 px wide.
        RecyclerView rv = view(R.id.recycler);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // The height decides how many rows get bound: 200 px by default, 40 px where a test needs
        // the playing row scrolled out of view.
        rv.layout(0, 0, 480, height);
        return rv;
    }

    PlaylistAdapter adapter() {
        return (PlaylistAdapter) list().getAdapter();
    }

    /** The laid-out row of the track at the position. */
    View row(int position) {
        // Scrolling only records the target; the second layout pass applies it and binds that row,
        // so the holder lookup after it can find it.
        RecyclerView rv = list();
        rv.scrollToPosition(position);
        rv = list();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The position of the first track that matches. */
    int track(Predicate<AudioItem> test) {
        PlaylistAdapter adapter = adapter();
        // Scans in shown order and returns the first match; a screen with no such track fails the
        // test here.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (test.test(adapter.getItem(i))) {
                return i;
            }
        }
        throw new AssertionError("no such track in " + screen.getSimpleName());
    }

    int fileTrack() {
        // A file track is any track whose source is not live, whether it is an asset or remote.
        return track(item -> !item.source.isLive());
    }

    int liveTrack() {
        return track(item -> item.source.isLive());
    }

    /** The screen's options menu, created and prepared as the action bar does it. */
    Menu menu() {
        // A fresh menu is created and prepared on each call, so item checks reflect the screen's
        // current modes and not a cached menu.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    void clickMenu(int id) {
        // Settles after the action so any services it starts run before the test checks their
        // effects.
        activity.onOptionsItemSelected(menu().findItem(id));
        settle();
    }

    /** The row's context menu as a long press builds it. */
    Menu rowMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row fills the builder through its own context-menu creation, the path a long press
        // takes.
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Picks the entry of the group (the action) from the row's context menu. */
    void clickRowMenu(int position, int group) {
        // Entries are matched by group id, not item id, and the first one in the group is picked.
        // As the tests use them, 1 is ringtone, 2 notification sound, 3 alarm, 4 share and 6 track
        // info.
        Menu menu = rowMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no context entry " + group);
    }

    static Dialog latestDialog() {
        // The last dialog shown by any screen instance, so after a restart it can still be the old
        // instance's dialog until a new one shows.
        return ShadowDialog.getLatestDialog();
    }

    /** The shown track-info dialog's text for the view id, or null when that line is hidden. */
    static String infoLine(int id) {
        TextView tv = latestDialog().findViewById(id);
        // A line that is gone or invisible yields null, so assertNull checks that the line is not
        // shown.
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
    }

    void clickDialogButton(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        settle();
    }

    void setCanWriteSettings(boolean can) {
        // Write-settings access is kept as an app op for this app's uid and package; MODE_ERRORED
        // makes the screen ask for the write-settings screen first.
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                can ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Serves the SHOUTcast status page /7.html on 127.0.0.1 and counts its requests. */
    String statusServer(int code, String body, CountDownLatch hold, AtomicInteger hits) throws Exception {
        // Port 0 lets the system pick a free loopback port, and a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            // Counted before any wait, so a test can see that a request arrived while its reply is
            // still held.
            hits.incrementAndGet();
            try {
                // With a latch, the reply waits until it is counted down or 5 s pass, keeping the
                // screen's fetch in flight.
                if (hold != null) {
                    hold.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still replies.
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // The declared length matches the body exactly, and the body is written for a 404 too.
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Only /7.html is served, and other paths get the server's default 404, so the status
        // tests pass only if the screen fetches that page on the stream's host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    // ---- the screen's own jobs ----

    @Test
    public void showsItsTitleControlsAndTrackList() {
        launch();
        // The title comes from the screen's own string resource, looked up through res().
        assertEquals(app.getString(res("string", "_activity_title")), activity.getTitle().toString());
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.seekbar, R.id.time_total,
                R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.next, R.id.indicator_repeat}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        // Pause stays hidden until something plays; play and pause take turns in the same place.
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        // Before anything plays, the title line shows the no_track text.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        PlaylistAdapter adapter = adapter();
        assertTrue(adapter.getItemCount() > 0);
        TextView title = row(0).findViewById(R.id.row_title);
        assertEquals(adapter.getItem(0).title, title.getText().toString());
    }

    @Test
    public void playsThroughTheServiceAndItsControlsFollowIt() {
        launch();
        int first = fileTrack();
        AudioItem item = adapter().getItem(first);
        // The click asks the screen to play; settle delivers the resulting AudioService start.
        row(first).performClick();
        settle();
        assertTrue(service.isPlaying());
        assertEquals(item.url, service.getCurrentItem().url);
        assertEquals(item.title, text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        // DURATION is 180000 ms, the total every track reports.
        assertEquals(TimeFormatter.format(DURATION), text(R.id.time_total));

        SeekBar bar = view(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true. 61000 ms is 1 minute and 1
        // second, so the current time reads 1:01.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 61000, true);
        idle();
        // At least, not exactly, since playback may move on after the seek.
        assertTrue(service.getPosition() >= 61000);
        assertEquals("1:01", text(R.id.time_current));

        view(R.id.pause).performClick();
        settle();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // While paused the current time blinks: 500 ms later its visibility has flipped, whichever
        // state it started in.
        View time = view(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertNotEquals(before, time.getVisibility());
        view(R.id.play).performClick();
        settle();
        assertTrue(service.isPlaying());

        view(R.id.next).performClick();
        settle();
        AudioItem next = service.getCurrentItem();
        // Next must move to a different track, and prev must come back to the first one.
        assertNotEquals(item.url, next.url);
        assertEquals(next.title, text(R.id.track_title));
        view(R.id.prev).performClick();
        settle();
        assertEquals(item.url, service.getCurrentItem().url);
    }

    @Test
    public void shuffleAndRepeatChangeTheModeTintAndAreRemembered() {
        launch();
        // Captured before shuffle is ever turned on, so it is the tracks' array order.
        List<String> inArrayOrder = urls();
        int tries = 0;
        ImageView shuffle = view(R.id.indicator_shuffle);
        ImageView repeat = view(R.id.indicator_repeat);
        // The play button carries the active tint and the off shuffle indicator the inactive one;
        // they must differ for the later tint checks to mean anything.
        Object active = ((ImageView) view(R.id.play)).getColorFilter();
        Object inactive = shuffle.getColorFilter();
        assertNotEquals(active, inactive);

        shuffle.performClick();
        assertEquals(active, shuffle.getColorFilter());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The first click on repeat shows the repeat-one icon, tinted active.
        repeat.performClick();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(active, repeat.getColorFilter());
        // The options menu sets the same modes as the indicators; the end state is repeat all with
        // shuffle on.
        clickMenu(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(active, repeat.getColorFilter());
        clickMenu(R.id.shuffle_mode_off);
        assertEquals(inactive, shuffle.getColorFilter());
        clickMenu(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // Leaving and relaunching against the same service must bring back both tints and both
        // menu checks.
        leave();
        launch();
        assertEquals(active, ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(active, ((ImageView) view(R.id.indicator_repeat)).getColorFilter());
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // A remembered shuffle orders the list at random too; by chance that may be the arrays' order.
        do {
            // Turning shuffle off and on again draws a new order, and the new service makes the
            // next launch read that order back rather than get it from a running service; it tries
            // at most ten times.
            clickMenu(R.id.shuffle_mode_off);
            clickMenu(R.id.shuffle_mode_on);
            leave();
            newService();
            launch();
        } while (urls().equals(inArrayOrder) && ++tries < 10);
        assertNotEquals(inArrayOrder, urls());
    }

    /** The urls of the shown tracks, in their order. */
    List<String> urls() {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < adapter().getItemCount(); i++) {
            urls.add(adapter().getItem(i).url);
        }
        return urls;
    }

    @Test
    public void sharesTheNowPlayingTextStopsAndAnswersGoToCurrentTrack() {
        launch();
        int first = fileTrack();
        AudioItem item = adapter().getItem(first);
        row(first).performClick();
        settle();
        // Remote tracks also carry their url after the title; local ones give just the title.
        String expected = app.getString(R.string.listening_to,
                item.title + (item.isRemote() ? " " + item.url : ""));

        clickMenu(R.id.share);
        // Taking the started activity removes it, so the next call returns the share started from
        // the row menu.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(expected, share.getStringExtra(Intent.EXTRA_TEXT));
        clickRowMenu(first, 4);
        assertEquals(expected, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Go to current track brings the playing row back into a list scrolled away from it.
        LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
        // Scrolling to the last row in a 40 px high list leaves the playing row above the first
        // visible one.
        layout.scrollToPositionWithOffset(adapter().getItemCount() - 1, 0);
        list(40);
        assertTrue(layout.findFirstVisibleItemPosition() > first);
        clickMenu(R.id.goto_current_track);
        list(40);
        // Go to current track must bring the playing row into the visible range.
        assertTrue(layout.findFirstVisibleItemPosition() <= first && first <= layout.findLastVisibleItemPosition());
        // No toast has been shown during this test, so going to a playing track stays silent.
        assertNull(ShadowToast.getTextOfLatestToast());

        clickMenu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // Stopping clears the title to an empty string, not the no_track text shown before the
        // first play.
        assertEquals("", text(R.id.track_title));

        clickMenu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsAnExpandableListThroughItsManager() {
        launch();
        // The refresh item exists only when the screen's type and file arrays make the list
        // expandable; otherwise the test just checks that it is absent.
        MenuItem refresh = menu().findItem(R.id.refresh);
        if (!Playlist.isExpandable(app, res("array", "_track_types"), res("array", "_track_files"))) {
            assertNull(refresh);
            return;
        }
        // Selected directly instead of through clickMenu, so the item's action view can be checked
        // while the expansion is still pending.
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        // The expand request goes to the playlist manager and is taken off the queue to run here;
        // once done, the action view is cleared.
        Intent expand = shadowOf(app).getNextStartedService();
        assertTrue(expand.getAction().endsWith("PlaylistManager.action.EXPAND"));
        run(expand);
        settle();
        assertNull(refresh.getActionView());
        assertTrue(adapter().getItemCount() > 0);

        // The player's notification opens the screen, for the expanded list and for it read back.
        playOpensTheScreenFromTheNotification();
        leave();
        // A new service makes the relaunch read the expanded list back instead of taking it from
        // the running service.
        newService();
        launch();
        playOpensTheScreenFromTheNotification();
    }

    void playOpensTheScreenFromTheNotification() {
        row(fileTrack()).performClick();
        settle();
        // The foreground notification's content intent must open this screen's class.
        Notification note = shadowOf(service).getLastForegroundNotification();
        assertEquals(screen.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void savesAndRestoresTheListPosition() {
        launch();
        RecyclerView rv = list();
        ((LinearLayoutManager) rv.getLayoutManager()).scrollToPositionWithOffset(adapter().getItemCount() - 1, 0);
        rv = list();
        // The first fully visible row must be past 0, so a restored position can be told apart
        // from the default top.
        int top = ((LinearLayoutManager) rv.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(top > 0);
        // Leaving saves no instance state, so the same top row after relaunch shows the screen
        // stores the position itself.
        leave();
        launch();
        assertEquals(top, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    // ---- track info ----

    @Test
    public void assetTrackInfoShowsItsTags() throws Exception {
        launch();
        int i = track(AudioItem::isAsset);
        AudioItem item = adapter().getItem(i);
        // Matches the setUp transform: "asset@" plus the asset's start offset, so the tags are
        // registered under the same data source the screen's retriever opens.
        String key = "asset@" + app.getAssets().openFd(item.url).getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Group 6 opens track info: a progress dialog shows first while the tags are read in the
        // background. ProgressDialog is not the support AlertDialog, so the wait ends only on the
        // info dialog.
        clickRowMenu(i, 6);
        waitFor(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        assertEquals("Tagged", infoLine(R.id.title_text));
        assertEquals("An Artist", infoLine(R.id.artist_text));
        assertEquals("An Album", infoLine(R.id.album_text));
        assertEquals("1999", infoLine(R.id.year_text));
    }

    @Test
    public void assetTrackInfoPendingAtARestartIsFetchedWhileTheListLoads() {
        launch();
        int i = track(AudioItem::isAsset);
        AudioItem item = adapter().getItem(i);
        CountDownLatch hold = new CountDownLatch(1);
        // This transform holds the metadata read for up to 5 s, keeping the fetch running while
        // the screen is destroyed.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                hold.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return "asset@" + offset;
        });
        clickRowMenu(i, 6);
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // Released only after the old instance is gone, so the fetch ends with no screen to show
        // it.
        hold.countDown();
        // The progress dialog comes back before the playlist manager has read an expandable list.
        controller = Robolectric.buildActivity(screen).setup(state);
        activity = controller.get();
        // Dialog 3 is the progress dialog, shown as the system's restore of managed dialogs would
        // show it.
        activity.showDialog(3);
        settle();
        waitFor(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        // No tags were registered in this test, so the title line falls back to the item's own
        // title.
        assertEquals(item.title, infoLine(R.id.title_text));
    }

    @Test
    public void trackWithoutTagsShowsItsOwnTitleAndDescription() {
        launch();
        // Needs a track that is not live and has a non-empty description to compare.
        int i = track(item -> !item.source.isLive() && item.description != null && item.description.length() > 0);
        AudioItem item = adapter().getItem(i);
        clickRowMenu(i, 6);
        waitFor(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        assertEquals(item.title, infoLine(R.id.title_text));
        assertEquals(item.description, infoLine(R.id.description_text));
        // With no tags and no status page, the artist and status lines stay hidden.
        assertNull(infoLine(R.id.artist_text));
        assertNull(infoLine(R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        launch();
        int i = liveTrack();
        AudioItem item = adapter().getItem(i);
        // Comma-separated fields; the test reads back 128 as the bitrate and the text after the
        // last comma as the song.
        item.url = statusServer(200, "<html><body>3,1,10,100,2,128,Artist - Song</body></html>", null,
                new AtomicInteger());
        clickRowMenu(i, 6);
        waitFor(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        String sep = System.getProperty("line.separator");
        // The title line is the track's title, a blank line, then the song from the status page.
        assertEquals(item.title + sep + sep + "Artist - Song", infoLine(R.id.title_text));
        String shoutcast = infoLine(R.id.shoutcast_text);
        assertTrue(shoutcast, shoutcast.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(shoutcast, shoutcast.contains(app.getString(R.string.metadata_bitrate, "128")));
        assertNull(infoLine(R.id.artist_text));
    }

    @Test
    public void unreadableStatusPageIsRememberedAndNotAskedAgain() throws Exception {
        launch();
        int i = liveTrack();
        AudioItem item = adapter().getItem(i);
        AtomicInteger hits = new AtomicInteger();
        // A 404 reply makes the page unreadable.
        item.url = statusServer(404, "not here", null, hits);
        clickRowMenu(i, 6);
        waitFor(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        assertEquals(item.title, infoLine(R.id.title_text));
        // With the page unreadable, only the title is shown and the status line stays hidden.
        assertNull(infoLine(R.id.shoutcast_text));
        latestDialog().dismiss();

        restart();
        clickRowMenu(i, 6);
        // After the restart the dialog shows at once with no wait, and the hit count stays at 1,
        // so the failed read survives the restart and the page is not requested again.
        assertTrue(latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        assertEquals(1, hits.get());
    }

    @Test
    public void trackInfoDialogKeepsItsScrollPositionAcrossARestart() {
        launch();
        int i = track(item -> !item.source.isLive() && item.description != null && item.description.length() > 0);
        clickRowMenu(i, 6);
        waitFor(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        ScrollView scroll = shortScroll();
        scroll.scrollTo(0, 15);
        // The 20 px high view lets the text scroll, so a 15 px scroll is kept.
        assertEquals(15, scroll.getScrollY());

        restart();
        // Robolectric keeps shown dialogs itself and does not bring them back; show it again as the
        // system's restore of the screen's managed dialogs would.
        activity.showDialog(2);
        // The restored scroll view is a new view that must still sit at 15 px.
        ScrollView restored = shortScroll();
        assertNotEquals(scroll, restored);
        assertEquals(15, restored.getScrollY());
    }

    /** The shown dialog's scroll view, made 20 px high so that its text scrolls. */
    ScrollView shortScroll() {
        ScrollView scroll = latestDialog().findViewById(R.id.scrollview);
        // Shrinking the height only takes effect after a layout pass; idling 100 ms lets the
        // posted pass run before any scrolling.
        scroll.getLayoutParams().height = 20;
        scroll.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        return scroll;
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        launch();
        int i = liveTrack();
        AudioItem item = adapter().getItem(i);
        CountDownLatch hold = new CountDownLatch(1);
        AtomicInteger hits = new AtomicInteger();
        // The held reply keeps the fetch pending until the test cancels.
        item.url = statusServer(200, "<html><body>3,1,10,100,2,128,Song</body></html>", hold, hits);
        clickRowMenu(i, 6);
        Dialog progress = latestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Waits until the request has reached the server, so the cancel hits a fetch that is
        // running.
        waitFor(() -> hits.get() == 1);
        // Cancel, release the reply, then give the background fetch 300 ms to finish and post
        // whatever it would show.
        progress.cancel();
        idle();
        hold.countDown();
        Thread.sleep(300);
        idle();
        assertFalse(progress.isShowing());
        // No new dialog appeared after the cancel: the progress dialog is still the latest one,
        // and it stays hidden.
        assertTrue(latestDialog() == progress);
    }

    @Test
    public void progressDialogWithNothingToFetchGoesAwayWithTheErrorToast() {
        launch();
        restart();
        // The progress dialog comes back after a restart whose fetch had already ended, as the
        // system's restore of the screen's managed dialogs would show it.
        activity.showDialog(3);
        assertTrue(latestDialog() instanceof ProgressDialog);
        idle();
        // One idle removes dialog 3, so the screen no longer holds it.
        assertNull(shadowOf(activity).getDialogById(3));
        // Audio607819 only removes the dialog; the other screens also say why.
        assertEquals(screen == Audio607819.class ? null : app.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
    }

    // ---- set as ringtone, notification or alarm ----

    @Test
    public void writeSettingsScreenComesFirstAndItsResultSetsTheSound() {
        // Refused before launch, so the first attempt to set a sound has to go through the
        // explanation dialog.
        setCanWriteSettings(false);
        launch();
        int i = fileTrack();
        AudioItem item = adapter().getItem(i);
        // Group 3 sets the alarm sound.
        clickRowMenu(i, 3);
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The write-settings screen is opened for a result with request code 50.
        assertEquals(50, screen.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());

        setCanWriteSettings(true);
        // Access is granted before the result arrives, so on RESULT_OK the screen carries out the
        // set it held back.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        settle();
        // Exactly one start reaches SetRingtoneService, carrying the alarm type and the chosen
        // item.
        assertEquals(1, started.size());
        Intent set = started.get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM,
                set.getIntExtra("com.melrilia.nattinatashaaps.apv.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(item.url, ((AudioItem) set.getParcelableExtra(
                "com.melrilia.nattinatashaaps.apv.SetRingtoneService.AUDIO_ITEM")).url);
        // Running the service must leave a default alarm sound set.
        Robolectric.buildIntentService(SetRingtoneService.class, set).create().handleIntent();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void storagePermissionIsExplainedThenRequestedWithTheSoundsCode() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        // With a rationale due, the screen explains before it asks for the permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        int i = fileTrack();
        clickRowMenu(i, 2);
        assertEquals(app.getString(R.string.file_save_permission_request),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The permission is requested with code 2, and nothing has been started before the grant.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(started.isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivering the granted result lets the screen carry out the set it held back, here as a
        // notification sound.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, started.get(0).getIntExtra(
                "com.melrilia.nattinatashaaps.apv.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void refusesWhatCannotBeASound() {
        launch();
        // Group 1 on a live stream is refused with a toast naming the ringtone.
        clickRowMenu(liveTrack(), 1);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());

        // With storage unmounted, setting a file track as the alarm sound is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        clickRowMenu(fileTrack(), 3);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A device with no phone offers no group 1 (ringtone) entry in any row's menu.
        Menu menu = rowMenu(fileTrack());
        for (int i = 0; i < menu.size(); i++) {
            assertNotEquals(1, menu.getItem(i).getGroupId());
        }
        // None of the refusals started a service.
        assertTrue(started.isEmpty());
    }
}
