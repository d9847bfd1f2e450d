/*
 * Runs LOAD, EXPAND, SAVE and CANCEL against each of the seven playlist manager IntentServices,
 * once per class through the parameterized runner. Every manager keeps a static playlist slot and
 * a readable status. The test reaches both by reflection because two managers name the slot
 * accessors differently. One local receiver collects all manager broadcasts. run builds a fresh
 * service per intent, handles it synchronously, destroys it and idles the main looper. That way
 * expect can compare the broadcasts by action suffix and then clear them for the next step.
 */
package com.melrilia.nattinatashaaps.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The LOAD, EXPAND and SAVE jobs of each of the seven playlist managers, started by intent. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are shared by all managers, while the action and broadcast names use the
     * per-manager prefix.
     */
    private static final String EXTRA = "com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // "{0}" labels each run with its manager class.
        return Arrays.asList(new Object[][] {
                {Audio607819_PlaylistManager.class}, {Audio607821_PlaylistManager.class},
                {Audio607822_PlaylistManager.class}, {Audio607823_PlaylistManager.class},
                {Audio607824_PlaylistManager.class}, {Audio607825_PlaylistManager.class},
                {Audioplayer_1621470792_c39e965c0b_PlaylistManager.class}});
    }

    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    public PlaylistManagerTest(Class<? extends IntentService> manager) {
        this.manager = manager;
        // Derived from the class name. For example, Audio607821_PlaylistManager gives
        // com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager.
        this.prefix = "com.melrilia.nattinatashaaps.apv."
                + manager.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
    }

    @Before
    public void listen() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The slot is static, so it is emptied before each test to keep one test's list out of the
        // next.
        setSlot(null);
    }

    private Object callStatic(String name, Class<?> type, Object arg) throws Exception {
        // The name holds alternatives separated by "|", tried in order. Only NoSuchMethodException
        // is swallowed, so an exception thrown by the method itself still fails the test.
        for (String candidate : name.split("\\|")) {
            try {
                // getDeclaredMethod finds methods declared on the manager class itself, including
                // private ones, which setAccessible then opens. A null type means a method with no
                // parameters.
                Method method = type == null ? manager.getDeclaredMethod(candidate)
                        : manager.getDeclaredMethod(candidate, type);
                method.setAccessible(true);
                // The receiver is null because the method is static.
                return type == null ? method.invoke(null) : method.invoke(null, arg);
            } catch (NoSuchMethodException e) {
                // Audio607822_PlaylistManager and the Audioplayer manager name the slot "loaded".
            }
        }
        // Reached only when none of the alternatives exists on this manager.
        throw new NoSuchMethodException(name);
    }

    private void setSlot(Playlist playlist) throws Exception {
        callStatic("setCurrentPlaylist|setLoadedPlaylist", Playlist.class, playlist);
    }

    private Playlist slot() throws Exception {
        return (Playlist) callStatic("getCurrentPlaylist|getLoadedPlaylist", null, null);
    }

    private PlaylistStatus status() throws Exception {
        // The parameter type must be exactly ContextWrapper for the lookup to match; the
        // application is passed as that argument.
        return (PlaylistStatus) callStatic("readStatus", ContextWrapper.class, context);
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(prefix + "action." + action, null, context, manager);
        // CANCEL passes null and gets no FILENAME extra. An empty string is still put, which the
        // LOAD test uses.
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        return intent;
    }

    private Intent expandIntent() {
        // The four resource ids are always Audio607819's arrays, whichever manager runs, and the
        // list is saved to e.json afterwards.
        Intent intent = intent("EXPAND", "e.json");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio607819_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio607819_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio607819_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio607819_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** Starts a fresh manager with the intent and runs it as its worker thread would. */
    private void run(Intent intent) {
        // Destroying the service after each intent means every run starts from a fresh instance.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asserts the broadcasts since the last call, by action suffix, and returns them. */
    private List<Intent> expect(String... names) {
        // On a count mismatch the message shows every broadcast received.
        assertEquals(broadcasts.toString(), names.length, broadcasts.size());
        for (int i = 0; i < names.length; i++) {
            assertEquals(prefix + "broadcast." + names[i], broadcasts.get(i).getAction());
        }
        // Copied before clearing, so the returned list survives the clear.
        List<Intent> got = new ArrayList<Intent>(broadcasts);
        broadcasts.clear();
        return got;
    }

    /** A plain list, built as the screens build one. */
    private Playlist plainList() {
        // The id is set before withResources, which returns the expander that build is called on.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Audio607821/playlist_1";
        return expander.withResources(context, R.array.Audio607821_track_files,
                R.array.Audio607821_track_titles, R.array.Audio607821_track_descriptions,
                R.array.Audio607821_track_types).build();
    }

    @Test
    public void saveWritesTheCurrentList() throws Exception {
        setSlot(plainList());
        // SAVE writes the slot's list and echoes the file name in PLAYLIST_SAVED.
        run(intent("SAVE", "s.json"));
        assertEquals("s.json", expect("PLAYLIST_SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(context.getFileStreamPath("s.json").exists());

        // With an empty slot, SAVE sends ERROR with ERROR_SAVING instead of PLAYLIST_SAVED.
        setSlot(null);
        run(intent("SAVE", "s.json"));
        assertEquals("ERROR_SAVING", expect("ERROR").get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void loadHandsOnTheSavedList() throws Exception {
        Playlist saved = plainList();
        setSlot(saved);
        run(intent("SAVE", "l.json"));
        expect("PLAYLIST_SAVED");
        // Emptying the slot means the list found after LOAD can only have come from the file.
        setSlot(null);

        run(intent("LOAD", "l.json"));

        Intent loaded = expect("PLAYLIST_LOADED").get(0);
        assertEquals("Audio607821/playlist_1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("l.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        // After a successful load the status is FRESH, not SAVED.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist list = slot();
        // A new object with the same id and tracks; the live flag of item 3 survives the file.
        assertNotSame(saved, list);
        assertTrue(list.isSamePlaylist(saved));
        assertTrue(list.isSameTracks(saved));
        assertTrue(list.getItem(3).source.isLive());
    }

    @Test
    public void loadReportsMissingUnreadableAndStaleFiles() throws Exception {
        // A file that does not exist gives PLAYLIST_NOT_LOADED with NOT_FOUND.
        run(intent("LOAD", "none.json"));
        assertEquals("NOT_FOUND",
                expect("PLAYLIST_NOT_LOADED").get(0).getStringExtra(EXTRA + "STATUS"));

        OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("not json".getBytes("UTF-8"));
        out.close();
        // Content that does not parse gives PLAYLIST_NOT_LOADED with ERROR_LOADING.
        run(intent("LOAD", "bad.json"));
        assertEquals("ERROR_LOADING",
                expect("PLAYLIST_NOT_LOADED").get(0).getStringExtra(EXTRA + "STATUS"));

        // An empty file name is reported through ERROR, not PLAYLIST_NOT_LOADED.
        run(intent("LOAD", ""));
        assertEquals("ERROR_LOADING", expect("ERROR").get(0).getStringExtra(EXTRA + "STATUS"));

        // Past MAX_AGE a file is stale; with 0 any age loads.
        setSlot(plainList());
        run(intent("SAVE", "old.json"));
        expect("PLAYLIST_SAVED");
        // Sleeping 20 ms makes the file older than the 10 ms MAX_AGE below.
        Thread.sleep(20);
        Intent stale = intent("LOAD", "old.json");
        stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        run(stale);
        assertEquals("STALE",
                expect("PLAYLIST_NOT_LOADED").get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, status());
        Intent anyAge = intent("LOAD", "old.json");
        anyAge.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        // The same file loads once MAX_AGE is 0.
        run(anyAge);
        expect("PLAYLIST_LOADED");
    }

    @Test
    public void expandBuildsTheListFileInPlaceAndSavesIt() throws Exception {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        seed.id = "Audio607819/playlist_1";
        // The seed is marked AUTOMATIC and carries an activity class name that must survive
        // expansion.
        seed.expandMode = Playlist.ExpandMode.AUTOMATIC;
        seed.activityClassName = "com.melrilia.nattinatashaaps.apv.Audio607819";
        setSlot(seed.build());
        // Gives AudioService the seed so that the assertion below can show the expansion replaced
        // it.
        AudioService.onPlaylistLoaded(slot());

        run(expandIntent());

        // EXPANDED comes before SAVED, and both carry the list in the slot.
        List<Intent> got = expect("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals("Audio607819/playlist_1", got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist list = slot();
        assertEquals("Audio607819/playlist_1", list.id);
        // Six items come from Audio607819's arrays: a live stream at 2, tone_c.ogg at 3 and a
        // downloadable file at 5.
        assertEquals(6, list.size());
        assertTrue(list.getItem(2).source.isLive());
        assertEquals("tone_c.ogg", list.getUrl(3));
        assertTrue(list.getItem(5).isDownloadable());
        assertEquals(seed.activityClassName, list.activityClassName);
        // AudioService plays the expanded list when a PLAY names it.
        assertSame(list, AudioService.loadedPlaylist);
        assertTrue(context.getFileStreamPath("e.json").exists());
    }

    @Test
    public void expandReportsEachFailureOnce() throws Exception {
        // With an empty slot, EXPAND fails once with ERROR_EXPANDING and no PLAYLIST_ID, since
        // there is no list to name.
        run(expandIntent());
        Intent error = expect("ERROR").get(0);
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertFalse(error.hasExtra(EXTRA + "PLAYLIST_ID"));

        // A CANCEL reaches the manager before its EXPAND runs.
        Playlist seed = new Playlist.PlaylistExpander("Audio607819/playlist_1", null).build();
        // The seed has an id and a null name.
        setSlot(seed);
        IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService(manager, expandIntent()).create();
        // The CANCEL goes through onStartCommand before handleIntent runs the EXPAND given at
        // build time.
        controller.get().onStartCommand(intent("CANCEL", null), 0, 1);
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // The cancelled EXPAND sends a single ERROR with CANCELLED_EXPANDING and the seed's id.
        error = expect("ERROR").get(0);
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("Audio607819/playlist_1", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // The slot still holds the very seed object, so a cancelled expansion replaces nothing.
        assertSame(seed, slot());
    }
}
