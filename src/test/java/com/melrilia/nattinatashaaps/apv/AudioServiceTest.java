/*
 * Drives AudioService under Robolectric the way the screens and the cache service's PLAY intent
 * do, and checks the exact order of the local broadcasts it sends. setUp clears the static loaded
 * playlist and makes every media source a one-second track. It also registers one receiver that
 * turns each STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, ERROR and TRACK_CHANGED broadcast into a
 * short string in events. Each test binds or builds the service first, then sends commands through
 * send. send delivers an intent with a fresh start id and drains the main looper, so preparation
 * and broadcasts have run before the assertions. finishTrack moves the clock on by one track
 * length so that completion fires.
 */
package com.melrilia.nattinatashaaps.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** AudioService as the screens and the download-and-play PendingIntent drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every action and extra key below is built on this prefix, so it has to match the strings the
     * service reads. A mismatch shows up as missing events, not as a compile error.
     */
    private static final String P = "com.melrilia.nattinatashaaps.apv.";

    /**
     * The receiver fills this in arrival order. Tests clear it before each step they compare as an
     * exact list.
     */
    private final List<String> events = new ArrayList<String>();
    private Application app;
    private ServiceController<AudioService> controller;
    /**
     * Incremented before each startCommand, so every command gets a new start id as the system
     * would give; the first is 1.
     */
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // loadedPlaylist is static and outlives a test; PlaylistManagerTest fills it through
        // AudioService.onPlaylistLoaded. Resetting it keeps a leftover list from being picked up
        // by a PLAY.
        AudioService.loadedPlaylist = null;
        // Every source plays for one second; prepareAsync completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the shared prefix so the branches compare only the last part of the
                // action. Only the four actions in the filter can arrive, so the final else is
                // always TRACK_CHANGED.
                String action = intent.getAction().substring((P + "broadcast.").length());
                // Enum.valueOf throws for a null or unknown state name. A state the screens could
                // not read therefore fails the test here instead of being recorded.
                if (action.equals("STATE_CHANGED")) {
                    // The screens read the state with valueOf.
                    events.add(AudioService.PlaybackState.valueOf(
                            intent.getStringExtra(P + "extra.STATE")).name());
                } else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
                    events.add("text " + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
                } else if (action.equals("ERROR")) {
                    events.add("error " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                } else {
                    // The track's extras are not recorded, so "track" marks only that the current
                    // item changed.
                    events.add("track");
                }
            }
        }, filter);
    }

    /** Binds the service as a screen's onStart does. */
    private AudioService bind() {
        // START with PLAYER_TYPE 0 is the intent a screen binds with. create() runs onCreate only,
        // so the service has no command yet.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        start.putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // onBind returns a LocalBinder, and the service is reached through its serviceReference,
        // the same route a screen uses.
        LocalBinder binder = (LocalBinder) controller.get().onBind(start);
        return (AudioService) binder.serviceReference.get();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        // withIntent replaces the controller's intent; startCommand then calls onStartCommand with
        // flags 0 and the next start id.
        controller.withIntent(intent).startCommand(0, ++startId);
        // Local broadcasts and the zero-delay prepare completion are posted to the main looper, so
        // idling here makes the events complete when send returns.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the playing track run to its end. */
    private static void finishTrack() {
        // Advances the paused looper clock by the 1000 ms duration that the media info provider
        // gives every source, which makes ShadowMediaPlayer report completion. The following idle
        // runs whatever the service posts in response.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        idle();
    }

    /** An item of the given kind, a remote file with a title and one without. */
    private static Playlist tones(String firstType) {
        // Index 0 is of firstType with title A, index 1 is a remote URL titled B, and index 2 is a
        // remote URL with an empty title. All descriptions are empty.
        Playlist list = new Playlist.PlaylistExpander("Audio607819/playlist_1", "Tones")
                .addTracks(new String[] { "tone_a.ogg", "http://127.0.0.1/b.ogg", "http://127.0.0.1/c.ogg" },
                        new String[] { "A", "B", "" }, new String[] { "", "", "" },
                        new String[] { firstType, "remote", "remote" })
                .build();
        // The foreground notification's content intent opens this class, as the first test checks.
        list.activityClassName = P + "Audio607819";
        return list;
    }

    @Test
    public void playsTheHandedOverListAndReportsItsState() {
        AudioService service = bind();
        // A bound service with no list is stopped and shows the no_track string as its title.
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.no_track), service.getTrackTitle());

        Playlist list = tones("asset");
        list.setCurrentIndex(0);
        service.setPlaylist(list);
        service.pendingSeekPosition = 0;
        service.setRestartOnPlay(false);
        // The Play button sends the list's current index; -1 falls back to it as well.
        send(service.getPlayAction(), -1);
        // TRACK_CHANGED comes first, then Preparing, then item 0's title as now-playing text, then
        // Playing once the zero-delay prepare completes.
        assertEquals(Arrays.asList("track", "Preparing", "text A", "Playing"), events);
        assertSame(list.getItem(0), service.getCurrentItem());
        // Item 0 is an asset, so it is not streaming. Its duration is the 1000 ms from the
        // provider.
        assertFalse(service.isStreaming());
        assertEquals(1000, service.getDuration());
        // The service writes its state into the playlist object too, so a screen holding the same
        // list sees Playing.
        assertEquals(AudioService.PlaybackState.Playing, list.playbackState);

        // A row tap: the screen moves the index, then sends PLAY for that row.
        events.clear();
        list.setCurrentIndex(2);
        send(service.getPlayAction(), 2);
        // Item 2 has an empty title, so the now-playing text falls back to its URL.
        assertEquals(Arrays.asList("track", "Preparing", "text http://127.0.0.1/c.ogg", "Playing"),
                events);
        assertTrue(service.isStreaming());
        // The content intent of the last foreground notification must name the list's
        // activityClassName and carry fromNotification set to true.
        Notification note = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(P + "Audio607819", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // Pause, then PLAY of the loaded item resumes it without preparing again.
        events.clear();
        // PAUSE ignores the index. The paused service leaves the foreground but keeps its item.
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        assertTrue(shadowOf(service).isForegroundStopped());
        send(service.getPlayAction(), 2);
        // No track or Preparing events: PLAY for the item already loaded resumes the paused
        // player.
        assertEquals(Arrays.asList("Paused", "Playing"), events);

        events.clear();
        // STOP clears the current item, reports position -1 and the no_track title, and makes the
        // service stop itself.
        send(service.getStopAction(), 0);
        assertEquals(Arrays.asList("Stopped"), events);
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getTrackTitle());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void advancesWhenATrackEndsUnderEachRepeatMode() {
        AudioService service = bind();
        // All three items are remote here, so every track change goes through prepareAsync.
        Playlist list = tones("remote");
        service.setPlaylist(list);

        // OFF: on to the next item, then stop after the last.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // PLAY with index 1 starts B. Its completion under OFF moves both the service and the
        // list's current index to 2.
        send(service.getPlayAction(), 1);
        finishTrack();
        assertSame(list.getItem(2), service.getCurrentItem());
        assertEquals(2, list.getCurrentIndex());
        // Under OFF there is no item after the last one, so the service stops and clears its item.
        finishTrack();
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());

        // ALL_TRACKS: from the last item round to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // setRepeatMode on the service writes through to the repeatMode field of the list it
        // holds.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
        send(service.getPlayAction(), 2);
        // Under ALL_TRACKS, the end of item 2 wraps round to item 0 and playback continues.
        finishTrack();
        assertSame(list.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // ONE_TRACK: the same item again from the start, without preparing it again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events.clear();
        // Two completions under ONE_TRACK send no broadcast at all, neither TRACK_CHANGED nor
        // Preparing, so the same player restarts without being prepared again.
        finishTrack();
        finishTrack();
        assertSame(list.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
        assertEquals(new ArrayList<String>(), events);

        // NEXT and PREV wrap at the ends whatever the mode.
        send(service.getPrevAction(), 0);
        // PREV from item 0 wraps to the last item. The 0 that send passes is not the target.
        assertSame(list.getItem(2), service.getCurrentItem());
        // NEXT from the last item wraps to 0 even though the mode is still ONE_TRACK.
        send(service.getNextAction(), 0);
        assertSame(list.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBePreparedStopsAndReportsAnError() {
        AudioService service = bind();
        // The first item is an asset name with no file in the assets, and the second is a remote
        // URL.
        Playlist list = new Playlist.PlaylistExpander("Audio607819/playlist_1", "Tones")
                .addTracks(new String[] { "missing.ogg", "http://127.0.0.1/gone.ogg" },
                        new String[] { "Lost", "Gone" }, new String[] { "", "" },
                        new String[] { "asset", "remote" })
                .build();
        service.setPlaylist(list);

        // An asset that is not there fails in openFd.
        send(service.getPlayAction(), 0);
        // Stopped comes before the error, and the error text is "Unable to play " followed by the
        // item's title.
        assertEquals(Arrays.asList("track", "Preparing", "text Lost", "Stopped",
                "error Unable to play Lost"), events);
        assertNull(service.getCurrentItem());
        // A failed start also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A remote file whose preparation fails reaches onError; ERROR still comes last.
        final MediaPlayer[] created = new MediaPlayer[1];
        // Captures the MediaPlayer the service creates for the next track, so the test can fire
        // that player's error listener.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        // A negative preparation delay keeps prepareAsync from completing on its own. The player
        // stays in preparation until the error is injected below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, -1));
        events.clear();
        send(service.getPlayAction(), 1);
        // Fires onError with MEDIA_ERROR_UNKNOWN and extra MEDIA_ERROR_IO, as a failing network
        // source would.
        shadowOf(created[0]).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN,
                MediaPlayer.MEDIA_ERROR_IO);
        idle();
        assertEquals(Arrays.asList("track", "Preparing", "text Gone", "Stopped",
                "error Unable to play Gone"), events);
        assertTrue(service.isStopped());
        // After the error no track is loaded, and the duration reads -1.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void downloadAndPlayReloadsItsListThroughTheManager() throws Exception {
        // The screen saved its list, then went away; the cache service fires the PLAY intent.
        Playlist saved = tones("asset");
        // Writes the list under the same file name that the manager's load intent in
        // downloadAndPlay names.
        new Playlist.PlaylistLoader(saved).write(app, "Audio607819_playlist.json");
        Intent play = downloadAndPlay(1, "B");
        // The PLAY itself creates and starts the service, with no screen bound and loadedPlaylist
        // cleared by setUp.
        controller = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1);
        AudioService service = controller.get();
        // Foreground at once, with the title, while the list loads.
        assertEquals("B", shadowOf(shadowOf(service).getLastForegroundNotification())
                .getContentText().toString());

        // The manager runs the load the service sent.
        Intent load = shadowOf(app).getNextStartedService();
        // handleIntent runs the manager's work on the test thread. The idle then delivers its
        // broadcast to the service.
        Robolectric.buildIntentService(Audio607819_PlaylistManager.class, load).create()
                .handleIntent();
        idle();
        // The service adopts the list with the saved id and plays row 1, the remote b.ogg, instead
        // of the asset at row 0.
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("http://127.0.0.1/b.ogg", service.getCurrentItem().url);
        assertTrue(service.isPlaying());

        // A list the manager cannot load: ERROR names the title and the idle service stops.
        app.deleteFile("Audio607819_playlist.json");
        play.putExtra(P + "extra.PLAYLIST_ID", "Audio607819/other");
        // STOP first makes the service idle. Clearing events afterwards leaves only the failed
        // PLAY's broadcasts to compare.
        send(service.getStopAction(), 0);
        events.clear();
        controller.withIntent(play).startCommand(0, 2);
        Robolectric.buildIntentService(Audio607819_PlaylistManager.class,
                shadowOf(app).getNextStartedService()).create().handleIntent();
        idle();
        // Only ERROR arrives. It names the title from the TITLE extra because no item could be
        // loaded.
        assertEquals(Arrays.asList("error Unable to play B"), events);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** The PLAY a screen hands the cache service for Download and play of row index. */
    private Intent downloadAndPlay(int index, String title) {
        // Built as a screen builds it, with an explicit component so it always reaches
        // AudioService.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", index);
        play.putExtra(P + "extra.PLAYER_TYPE", 0);
        play.putExtra(P + "extra.PLAYLIST_ID", "Audio607819/playlist_1");
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio607819_PlaylistManager.getKeyPrefix());
        // The title lets the service put up its notification before the list has been read.
        play.putExtra(P + "extra.TITLE", title);
        // A PendingIntent for the manager's load of the list file. The service starts it when it
        // does not hold the list the PLAY names.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio607819_PlaylistManager.createLoadIntent(app, "Audio607819_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE));
        return play;
    }

    /** Runs the playlist manager's job the intent asks for, as its worker thread would. */
    private void runManager(Intent intent) {
        // handleIntent runs onHandleIntent synchronously; the idle delivers the broadcasts it
        // sent.
        Robolectric.buildIntentService(Audio607819_PlaylistManager.class, intent).create().handleIntent();
        idle();
    }

    @Test
    public void downloadAndPlayAfterARefreshPlaysTheRowOfTheExpandedList() throws Exception {
        new Playlist.PlaylistLoader(tones("asset")).write(app, "Audio607819_playlist.json");
        // Loads the saved three-item list first, so a stale copy exists before the Refresh.
        runManager(Audio607819_PlaylistManager.createLoadIntent(app, "Audio607819_playlist.json"));
        // Refresh: the manager expands the screen's list from its arrays and saves it.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.id = "Audio607819/playlist_1";
        // The seed carries only the id. The EXPAND below fills it from Audio607819's resource
        // arrays.
        Audio607819_PlaylistManager.setCurrentPlaylist(seed.build());
        Intent expand = new Intent(Audio607819_PlaylistManager.getKeyPrefix() + "action.EXPAND", null, app,
                Audio607819_PlaylistManager.class);
        expand.putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio607819_track_files);
        expand.putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio607819_track_titles);
        expand.putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio607819_track_descriptions);
        expand.putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio607819_track_types);
        expand.putExtra(P + "PlaylistManager.extra.FILENAME", "Audio607819_playlist.json");
        // Makes the manager overwrite the same file with the expanded list.
        expand.putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        runManager(expand);

        // Built without an intent; the PLAY is delivered by withIntent below.
        controller = Robolectric.buildService(AudioService.class).create();
        controller.withIntent(downloadAndPlay(3, "C")).startCommand(0, 1);
        // The expanded list is played at once, not the one read before the Refresh.
        assertNull(shadowOf(app).getNextStartedService());
        // Row 3 exists only in the expanded list; the three-item list written first has no such
        // row.
        assertEquals("tone_c.ogg", controller.get().getCurrentItem().url);
    }
}
