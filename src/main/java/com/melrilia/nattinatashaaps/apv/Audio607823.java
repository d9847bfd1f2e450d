/*
 * Runs a playlist screen for audio. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, stop, previous and next requests to AudioService
 * as intents. onStart binds the service and registers three local broadcast receivers, and onStop
 * undoes both; when the connection arrives, the screen either hands its list to the service or
 * adopts the service's matching list. Expandable lists go through Audio607823_PlaylistManager,
 * whose loaded, expanded and error results come back as broadcasts that replace the playlist and
 * redraw the list. Shuffle and repeat modes live in shared preferences and are copied onto both
 * the local list and the service. The context menu adds a track-info dialog, download and cache
 * actions, sharing, and setting a track as a ringtone, notification or alarm sound, gated by
 * settings and storage permission checks.
 */
package com.melrilia.nattinatashaaps.apv;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and it is passed three times to
 * PlaylistAdapter in refreshList. Row taps therefore arrive in onItemClick and long presses arrive
 * in the two-argument onCreateContextMenu defined below.
 */
public class Audio607823 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back. Changing a value makes
     * state saved under the old key unreadable after recreation.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT = "StatusText";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Playlist file name used for load, save and expand, and for the reload intent attached to
     * download-and-play. A saved list is found again only if all of these use the same name.
     */
    private static final String PLAYLIST_FILENAME = "Audio607823_playlist.json";
    /**
     * Storage permission request codes. They also select the RingtoneManager type in
     * handleStoragePermission and onRequestPermissionsResult, so each code maps to exactly one
     * sound type.
     */
    private static final int RC_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int RC_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int RC_STORAGE_PERMISSION_ALARM = 3;
    /**
     * Request code passed to startActivityForResult when opening the system write-settings page.
     */
    private static final int RC_CHANGE_PERMISSION = 50;
    /**
     * Context-menu group ids. onContextItemSelected switches on the group id and takes the track
     * index from the item id, so every id here must stay distinct.
     */
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_ID_RINGTONE = 1;
    private static final int MENU_ID_NOTIFICATION_SOUND = 2;
    private static final int MENU_ID_ALARM_SOUND = 3;
    private static final int MENU_ID_SHARE = 4;
    private static final int MENU_ID_DOWNLOAD = 11;
    private static final int MENU_ID_QUEUE_DOWNLOAD = 12;
    private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ID_PLAY_STREAM = 14;
    private static final int MENU_ID_PLAY_TRACK = 15;
    private static final int MENU_ID_PAUSE = 16;
    private static final int MENU_ID_STOP = 17;
    private static final int MENU_ID_REPLAY = 18;
    private static final int MENU_ID_DELETE_FILE = 19;
    /**
     * Equal to RC_CHANGE_PERMISSION, so onActivityResult recognises the return from the
     * write-settings page.
     */
    private static final int RESULT_CHANGE_PERMISSION = 50;
    private static boolean firstRun = true;
    /**
     * Static helper shared by every instance of this activity; only isParentReachable uses it
     * here.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * A value of -1 means no colour has been chosen yet. onCreate replaces it with the app
     * default, and the colour is passed to AppInfo.getAppName when building fallback share text.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none. It is
     * used once by whichever of playerConnection or refreshList first sees both a playlist and a
     * service, and is then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played once the playlist and the service both exist. onCreate resets
     * it to false.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    /**
     * Record which sound type and track a permission prompt was for, because the answer arrives in
     * a separate callback. A value of -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int rotation = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True for expandable lists. It decides whether onCreateOptionsMenu keeps the refresh item,
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start the spinner once the item is inflated.
     */
    private boolean startProgressWhenReady;
    private boolean playlistIsExpandable;
    private MenuItem refreshMenuItem;

    /**
     * bindRequested stops onStart from binding a second time while a connection is pending.
     * serviceBound is set by the connection callback. onStop unbinds when either is set and clears
     * both.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    /**
     * Null until playerConnection connects. Most service actions check it and do nothing when it
     * is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * When audioCacheService is null, the download, queue and delete actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private AudioCacheControl cacheControl;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * A single Toast reused by showToast, so quick mode changes replace the shown message instead
     * of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * The list this screen shows. It can be replaced by the service's own instance when the two
     * match, or by the manager's list after a load or expand.
     */
    private Playlist playlist;
    /**
     * Last text put in the title view. It is saved across recreation and compared with the
     * no_track string to decide whether a redraw may overwrite the title.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Bound to the looper of the thread that constructs the activity, so posts from lookup
     * callbacks run the dialog work on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Defaults used until applyThemeColors runs. Primary tints active controls; secondary tints
     * shuffle and repeat while they are off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Flipped on each blink tick. True means the next tick shows the elapsed time; false means it
     * hides it.
     */
    private boolean titleVisible = false;

    /**
     * Switches for the share, ringtone, notification and alarm menu entries. The chosen handler
     * checks each switch again, so turning one off removes both the entry and its action.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuOption = true;

    /**
     * Content view of dialog 2. It is inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Track-info dialog state kept in fields and saved in the bundle, so a recreated activity can
     * show the same text at the same scroll offset.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * isNewHtml compares a live item's URL with this value; a match skips the network lookup and
     * shows empty metadata. It is marked volatile so a write from another thread is seen here.
     */
    volatile String lastBadHtml;
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched. Non-null means a lookup or dialog 3 is pending. It
     * is saved as a Parcelable, and on restore it makes onCreate load the list with no age limit.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup, kept so that cancelling the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Callbacks for the bound AudioService. On connect it decides whose playlist is used, restarts
     * blinking for paused playback and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object comes from the binder's serviceReference, and the checks below
            // allow for it being null.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            // The redraw happens with the new service before the playlist reconciliation below, so
            // it shows whatever the service held at bind time.
            refreshPlayerUi();

            if (audioService != null) {
                // If the service has this list paused, the elapsed time blinks, just as after a
                // Paused broadcast.
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service has no playlist, or an empty one, it takes this screen's list
                // with restart-on-play off, so binding alone never starts sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    audioService.setRestartOnPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.pendingSeekPosition = 0;
                    audioService.setRestartOnPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An index from the launch intent takes priority over the pending first-track
                // request. Both are cleared, so the request plays at most once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are redrawn from the stored modes now that the service exists.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its old reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Callbacks for an AudioCacheService binding. On connect it selects the shared cache file and
     * passes this screen's own cache file name to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio607823_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the cache control means nothing keeps using a cache service that has
            // gone away.
            cacheControl = null;
        }
    };

    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying makes successive ticks alternate between visible and
                // invisible.
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reschedules itself on the seek bar only while
     * isPlaying is true, so a pause or stop ends the loop until refreshPlayerUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service reports no position, so the label shows 0:00 instead of a
                // formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens above this one, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio607823_activity_title);
    }

    /**
     * Builds the event name from the fixed word Audio. Lowercased it is audio, then audio_, then
     * audio_event. The empty-string branch would return the same text.
     */
    private static String getEventName() {
        String lower;
        lower = "Audio";
        lower = lower.toLowerCase();
        if (lower.length() == 0) {
            return "audio_event";
        }

        lower = lower + "_";
        lower += "event";
        return lower;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper, passing the style name material.
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The body is empty with no super call, so the base class's handling of this hint does not run
     * for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative indexes from the adapter are ignored. Any other index goes to playTrack, which
     * returns early when the adapter has no item at that index or no service is bound.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();

    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop need a bound service.
     * Previous and next move the local list instead when the service is playing another list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands this screen's list to the service, so pressing play after
                    // another screen used the service switches it to this list. Playback starts at
                    // the list's current index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    String eventName = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, the service moves and then broadcasts.
                // Otherwise only the local index changes and the rows are redrawn to show the new
                // current row.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example, two taps
                // starting from OFF leave ALL_TRACKS.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the controls, wires listeners, restores saved dialog and menu
     * state, then either asks the playlist manager to load an expandable list or builds the fixed
     * list directly from resources.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio607823_activity_title);

        // The controls layout is held in a ViewStub. Setting NO_ID before inflating means the stub
        // assigns no id, so the inflated view keeps the id its own layout gives it.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up lazily and stay null if the layout lacks them; every later use
        // checks for null.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used here and in later methods without a null check, so the layout must
        // contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getDefaultColor(this);
        }

        boolean showMetaData = false;
        // Restores dialog and menu flags from a previous instance. A saved gettingTrackInfo marks
        // a lookup that was in progress, and that sets the age limit used below to 0.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = bundle.getString(LAST_BAD_HTML);
            gettingTrackInfo = bundle.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackInfo != null) {
                showMetaData = true;
            }
            trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = bundle.getString(STATUS_TEXT);
            // The saved title is put back at once, so the header shows the same text before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = bundle.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent asked for no particular track.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Loading starts only when the manager is not already loading. Otherwise the flags are
        // recomputed for a fresh start and the spinner is shown if an expansion is running.
        if (!Audio607823_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio607823_track_types, R.array.Audio607823_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The age limit is 0 while a track-info dialog is open or pending. Otherwise it is
                // one day.
                long maxAge = showingTrackInfo || showMetaData ? 0L : DateUtils.DAY_IN_MILLIS;
                // The result arrives later as a broadcast that PlaylistManagerReceiver handles by
                // replacing playlist. Until then playlist can still be null, and the null checks
                // throughout allow for that.
                loadPlaylist(maxAge);
            } else {
                // A list that is not expandable is built at once from the four resource arrays,
                // using the stored shuffle and repeat modes, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio607823/playlist_4";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio607823_track_files, R.array.Audio607823_track_titles, R.array.Audio607823_track_descriptions, R.array.Audio607823_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            // With a saved bundle these flags were already restored, so they are recomputed only
            // on a fresh start.
            if (bundle == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio607823_track_types, R.array.Audio607823_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio607823_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 asks applyThemeColors to resolve the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int background, int textColor) {
        // A background of -1 means no swatch colour, so the controls keep their background while
        // the text colour is still applied.
        if (background != -1) {
            toolbarColor = background;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Returns false for null; otherwise true unless the text equals lastBadHtml. For example, with
     * lastBadHtml null, any non-null URL counts as new.
     */
    private boolean isNewHtml(String html) {
        if (html == null) {
            return false;
        }
        return !html.equals(lastBadHtml);
    }

    /**
     * Dialog 2 shows track details, and dialog 3 is an indeterminate progress dialog shown while
     * they are fetched. Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // Both the OK button and cancelling clear the flag, so a later recreation
                        // does not reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup, clears the pending item
                        // and removes the dialog, so the next showDialog(3) builds it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs before every showing. For dialog 2 it fills the views from the trackInfo fields; for
     * dialog 3 it starts the lookup that later shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set, which showTrackInfo does just
            // before showDialog(2) and onCreate restores after recreation.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = trackInfoView.findViewById(R.id.title_text);
                String title;
                if (text != null) {
                    // A missing or empty title falls back to the track_has_no_title string.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    text.setText(title);
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistRule = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, rule and text only when its string is non-empty, and hides all
                // three otherwise. fillTrackInfo sets artist, album and year to empty, so those
                // stay hidden after a fresh lookup.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistRule != null) {
                        artistRule.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistRule != null) {
                        artistRule.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumRule = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumRule != null) {
                        albumRule.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumRule != null) {
                        albumRule.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearRule = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearRule != null) {
                        yearRule.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearRule != null) {
                        yearRule.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionRule != null) {
                        descriptionRule.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, once the text has its
                            // height. It restores the offset saved in onSaveInstanceState, or 0
                            // after a new lookup.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionRule != null) {
                        descriptionRule.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The item is copied into a final local so the error runnable below still has it after
            // the field is cleared.
            final AudioItem audioItem = this.gettingTrackInfo;
            if (audioItem != null) {
                // Live items only get a network lookup when their URL differs from lastBadHtml.
                if (audioItem.source.isLive()) {
                    if (isNewHtml(audioItem.url)) {
                        gettingTrackInfo = audioItem;
                        // The task is stored in trackInfoTask so cancelling the progress dialog
                        // can stop it, and it reports through a listener built for this activity
                        // and item.
                        HttpTrackInfoTask.AudioItemListener callback = new Audio607823_MediaInfoListener(this, audioItem);

                        HttpTrackInfoTask httpTask = new HttpTrackInfoTask(callback);
                        trackInfoTask = httpTask;
                        httpTask.execute(new String[]{audioItem.url});
                    } else {
                        // A URL equal to lastBadHtml skips the lookup and shows the item's own
                        // title and description with empty metadata.
                        showTrackInfo(audioItem, MediaInfo.empty());
                    }
                } else {
                    gettingTrackInfo = audioItem;
                    TrackDetailsListener callback = new Audio607823_TrackDetailsListener(this, audioItem);

                    // Asset items are opened from the app's assets, prefixed with the playlist
                    // folder when one is set; for example, folder music and url a.mp3 open
                    // music/a.mp3. Other items go to MetadataTask by URL.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

                        trackInfoTask = assetInfoTask;
                        String filename = audioItem.url;
                        try {
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor file = getAssets().openFd(filename);
                            assetInfoTask.execute(new AssetFileDescriptor[]{file});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                Runnable showError = new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, MediaInfo.empty());
                                    }
                                };
                                handler.post(showError);
                            }
                        }
                    } else {
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.url});
                    }
                }
            } else if (handler != null) {
                // With no item to look up, an error runnable is posted instead.
                handler.post(new Audio607823_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Entry point for lookup results. It clears the pending state at once and posts the dialog
     * switch to the handler, so the dialog work runs on the handler's thread whichever thread
     * calls in.
     */
    void showTrackInfo(final AudioItem audioItem, final MediaInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Progress dialog 3 is removed, not just dismissed, so the next showDialog(3)
                    // runs a fresh lookup. The scroll offset resets to the top for the new
                    // content.
                    removeDialog(3);
                    fillTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Metadata counts as empty only when it is the very instance MediaInfo.empty() returns,
     * because the test compares with !=. Other metadata appends the stream title after a blank
     * line; for example, title Radio with stream title Song gives Radio, an empty line, then Song.
     */
    private void fillTrackInfo(AudioItem audioItem, MediaInfo info) {
        String shoutcastText;
        if (info != null && info != MediaInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + info.getStreamTitle() : audioItem.title;
            // The status block lists online state, current and unique listeners, peak, maximum and
            // bitrate, one per line. A streamStatus of 0 reads as offline and any other value as
            // online.
            shoutcastText = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        // Artist, album and year are reset to empty for every lookup, so onPrepareDialog hides
        // those sections.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * When sharing is enabled, share is forced into the toolbar with its own icon. Refresh is kept
     * only for expandable lists and is stored in refreshMenuItem so the spinner can be attached
     * later.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenuOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that refreshMenuItem is
            // set.
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Built on each long press. Each entry stores the row position as its item id and its action
     * as its group id, which is how onContextItemSelected recovers both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption) {
                // The ringtone entry appears only on devices that hasTelephony reports as phones.
                if (hasTelephony()) {
                    menu.add(MENU_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationOption) {
                menu.add(MENU_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(MENU_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 carries no track, so the item goes to the base class untouched.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int selectedItem = item.getItemId();
        if (selectedItem == -1) {
            return super.onContextItemSelected(item);
        }
        boolean usedIt = true;
        switch (item.getGroupId()) {
            case MENU_ID_RINGTONE:
                if (showRingtoneOption) {
                    // Setting a sound needs write-settings access first. Without it the user is
                    // sent to the system settings page, and the flow resumes in onActivityResult
                    // with the same request code and track.
                    if (canWriteSettings()) {
                        handleStoragePermission(RC_STORAGE_PERMISSION_RINGTONE, selectedItem);
                    } else {
                        handleWriteSettingsPermission(RC_STORAGE_PERMISSION_RINGTONE, selectedItem);
                    }
                }
                break;
            case MENU_ID_NOTIFICATION_SOUND:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        handleStoragePermission(RC_STORAGE_PERMISSION_NOTIFICATION, selectedItem);
                    } else {
                        handleWriteSettingsPermission(RC_STORAGE_PERMISSION_NOTIFICATION, selectedItem);
                    }
                }
                break;
            case MENU_ID_ALARM_SOUND:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        handleStoragePermission(RC_STORAGE_PERMISSION_ALARM, selectedItem);
                    } else {
                        handleWriteSettingsPermission(RC_STORAGE_PERMISSION_ALARM, selectedItem);
                    }
                }
                break;
            case MENU_ID_SHARE:
                if (showShareOption) {
                    Intent sendIntent = null;
                    String shareMessage;
                    // Sharing builds text from the chosen item and falls back to a listening_to
                    // message with the app name when that text is empty. A missing list or item
                    // shows an error toast instead.
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(selectedItem);
                        if (audio != null) {
                            shareMessage = buildNowPlayingText(audio);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case MENU_ID_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(selectedItem);
                    if (audio != null) {
                        // Download-and-play is offered only for downloadable, non-live items. It
                        // prepares a PendingIntent asking AudioService to play this track of this
                        // list, carrying the list id, manager prefix, title and a second
                        // PendingIntent that reloads the saved list, and gives it to the cache
                        // service as the autoplay intent.
                        if (audio.isDownloadable()) {
                            if (!audio.source.isLive()) {
                                // Request codes come from IdGenerator, so PendingIntents that
                                // would otherwise match stay distinct as long as the ids differ.
                                int requestCode = IdGenerator.nextId();
                                Playlist thisPlaylist = playlist;
                                String audioTitle = audio.title;
                                Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TRACK_INDEX", selectedItem);
                                intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYER_TYPE", 0);

                                if (thisPlaylist != null) {
                                    intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYLIST_ID", thisPlaylist.id);
                                }
                                intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYLIST_MANAGER_PREFIX", Audio607823_PlaylistManager.getActionPrefix());
                                if ((audioTitle != null) && (!audioTitle.isEmpty())) {
                                    intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TITLE", audioTitle);
                                }

                                Intent loadIntent = Audio607823_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (pendingIntent != null) {
                                    // With a cache service the download is requested directly;
                                    // otherwise an intent with the same URL and autoplay intent
                                    // starts the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audio.url, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.melrilia.nattinatashaaps.apv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI", audio.url);
                                        downloadIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }

                                    String eventName = getEventName();
                                    String activityName = getActivityTitleForAnalytics();
                                } else {
                                    // A null PendingIntent means the play intent could not be
                                    // created; the user sees the unable-to-start-service message.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            // Queues a download without autoplay, under the same downloadable and non-live checks
            // as download-and-play.
            case MENU_ID_QUEUE_DOWNLOAD:
                if ((playlist != null)) {
                    AudioItem audio = playlist.getItem(selectedItem);
                    if (audio != null) {
                        if (audio.isDownloadable()) {
                            if (!audio.source.isLive()) {
                                if (audioCacheService == null) {
                                    Intent serviceIntent = new Intent("com.melrilia.nattinatashaaps.apv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI", audio.url);
                                    serviceIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                } else {
                                    audioCacheService.queueDownload(audio.url);
                                }
                            }
                        }
                    }
                }
                break;
            // Cancelling needs a cache service; without one nothing happens.
            case MENU_ID_CANCEL_DOWNLOAD:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audio = playlist.getItem(selectedItem);
                    if (audio != null) {
                        audioCacheService.cancelDownload(audio.url);
                    }
                }
                break;
            // Both play entries start the chosen track in the same way.
            case MENU_ID_PLAY_STREAM:
            case MENU_ID_PLAY_TRACK:
                playTrack(selectedItem);
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
                break;
            case MENU_ID_PAUSE:
                if ((audioService != null) && (playlist != null)) {
                    // Pause, stop and replay act on the service only when it holds this list and
                    // the index is the current track.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(selectedItem)) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setRestartOnPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case MENU_ID_STOP:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(selectedItem)) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setRestartOnPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case MENU_ID_REPLAY:
                if ((audioService != null) && (playlist != null)) {
                    // Replay seeks to 0 when the item is the service's current track of this list.
                    // In either case it resets the cached position so a later play starts from the
                    // beginning. The rows are redrawn only when something changed.
                    boolean replay = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(selectedItem)) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setRestartOnPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getUrl(selectedItem), 0);
                        }
                        replay = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPosition(playlist.getUrl(selectedItem), 0);
                        replay = true;
                    }
                    if (replay) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting goes to the cache service directly when there is one, and through a DELETE
            // intent otherwise.
            case MENU_ID_DELETE_FILE:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(selectedItem);
                    if (audio != null) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.melrilia.nattinatashaaps.apv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI", audio.url);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audio.url);
                        }
                    }
                }
                break;
            // Track info stores the item and shows progress dialog 3; onPrepareDialog then starts
            // the actual lookup.
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedItem);
                    if (audioItem != null) {
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                usedIt = false;
                break;
        }

        if (!usedIt) {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current modes. An
     * unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                MenuItem item;
                switch (mode) {
                    case OFF:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean usedIt = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolling needs this list to be the service's list and the service not to be
                // stopped; otherwise a no-current-track toast appears.
                if (isCurrentPlaylistPlaying() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                usedIt = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so that refreshList can restore it
                // when the new list arrives.
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
                usedIt = true;
                break;
            // The shuffle entries leave usedIt false, so after the mode changes the item is also
            // passed to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one, usedIt stays false and the item
                // falls through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    usedIt = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    usedIt = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    usedIt = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                usedIt = true;
                break;
            // Share prefers the service's loaded track: listening_to with its title unless that
            // title is no_track, followed by the URL for remote items. Without a loaded track it
            // uses the local current item, and with neither it names the app.
            case R.id.share:
                String shareMessage = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            shareMessage = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += audioItem.url;
                    }
                } else if ((playlist != null) && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareMessage = buildNowPlayingText(audioItem);
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);

                usedIt = true;
                break;
            default:
                break;
        }

        return usedIt || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts; for example, title "Song",
     * artist "Band" and album "Live" give "Song (Band, Live)". Streams then get " " and the URL.
     * An item with no title uses its URL alone, and the result is wrapped in listening_to; with
     * neither it is "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                String title = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }

                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.url;
                }
            } else if ((audioItem.url != null) && (audioItem.url.length() > 0)) {
                text = audioItem.url;
            }
        }

        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Remembers the request, then asks through a confirm dialog. OK opens the system
     * write-settings page for this package with request code 50; Cancel or back clears the pending
     * request.
     */
    private void handleWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okClick = new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melrilia.nattinatashaaps.apv"));
                        startActivityForResult(intent, RC_CHANGE_PERMISSION);
                    }
                    break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, okClick, cancelListener);
    }

    /**
     * With storage permission already granted, it sets the sound at once and clears the pending
     * state. Otherwise it requests the permission, after a rationale dialog when the system says
     * one is due, and onRequestPermissionsResult finishes the job.
     */
    private void handleStoragePermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case RC_STORAGE_PERMISSION_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RC_STORAGE_PERMISSION_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RC_STORAGE_PERMISSION_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okClick = new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode, set at the start of this method, is used as
                                // the request code so the result maps back to the sound type.
                                ActivityCompat.requestPermissions(
                                        Audio607823.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, okClick, cancelListener);
            } else {
                ActivityCompat.requestPermissions(
                        Audio607823.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument, so Cancel
     * reaches the default branch and clears the pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onYes, DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onYes).setNegativeButton(android.R.string.cancel, onYes).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Only the write-settings return is handled here, and resultCode is ignored because the
     * permission is checked again. With access granted, a pending request continues to the storage
     * step; without it the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RESULT_CHANGE_PERMISSION:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        this.handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each granted code sets the matching sound type for the remembered track; for example, code 2
     * granted sets it as the notification sound. A denied or empty result does nothing, and the
     * pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RC_STORAGE_PERMISSION_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RC_STORAGE_PERMISSION_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RC_STORAGE_PERMISSION_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves the scroll row and current track each time the screen loses focus.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainedInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return from the stopped state, an expandable list is refreshed according to the manager's
     * stored status: EXPANDED starts a new expansion, and SAVED reloads the file with a one-day
     * age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio607823_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog content and flags that onCreate reads back. The scroll offset is taken
     * from the live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackInfo != null) {
            bundle.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
        }
        bundle.putString(LAST_BAD_HTML, lastBadHtml);

        bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        bundle.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        bundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);

        bundle.putString(STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds the service once, registers the three local receivers if they
     * are not already registered, and redraws the player controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps a repeated onStart from binding again before the connection callback
        // sets serviceBound.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE creates the service if it is not running; the result arrives
                // through playerConnection.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Receivers are kept in fields so onStop can unregister exactly these instances and null
        // them for the next start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrilia.nattinatashaaps.apv.broadcast.STATE_CHANGED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.broadcast.TRACK_CHANGED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrilia.nattinatashaaps.apv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melrilia.nattinatashaaps.apv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrilia.nattinatashaaps.apv.Audio607823.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.Audio607823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.Audio607823.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.Audio607823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.Audio607823.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Releases what onStart acquired. It saves an expandable list unless a save is already
     * running, cancels the cache sync, unbinds, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio607823_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these makes setTrackTitle and refreshPlayerUi look the views up again after a
        // restart.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Cancels any running lookup and drops the item and service references before the base class
     * is destroyed.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * statusText is recorded even when no title view exists, so it can still be saved and compared
     * later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The time views are looked up on first use and cached; a missing view makes the call do
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A value of -1 resolves the control colour from the toolbar theme; any other value is used as
     * given. Secondary becomes the theme's inactive form of primary. For example, with -1 and no
     * toolbar_theme, primary keeps its previous value and secondary becomes equal to it.
     */
    private void applyThemeColors(int color) {
        int accent = color;
        if (accent == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accent = ThemeUtils.getControlColor(ThemeUtils.resolveTheme(this, themeId));
                primaryColor = accent;
            }
        } else {
            primaryColor = accent;
        }

        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), primaryColor);
        }

        // Play, pause, the title, both times and the skip buttons take the primary tint. Shuffle
        // and repeat start with the secondary tint until their icons are updated.
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Moves the local current index first, then asks the adapter for the item at that position,
     * returning if there is none or no service. Otherwise it makes this list the service's list
     * and sends a play intent carrying the index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audio = null;
        if (adapter != null) {
            audio = adapter.getItem(position);
        }

        if (audio == null) {
            return;
        }

        if (audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.pendingSeekPosition = 0;
        audioService.setRestartOnPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TRACK_INDEX", position);
        startService(intent);

        // titleView is cleared so refreshPlayerUi takes the title from the service's new track.
        titleView = null;

        // serviceBound can be false here after a disconnect while audioService still holds its old
        // reference, so binding is requested again with the play intent; when bound, only the UI
        // is redrawn.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Checks in order: external storage, a valid item, a non-live source and, for ringtones, a
     * phone radio. The first failure shows a toast and returns; otherwise SetRingtoneService is
     * started with the item, folder and type.
     */
    private void setAsRingtone(final int trackIndex, final int type) {
        AudioItem audioItem;
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            } else {
                audioItem = null;
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (audioItem.source.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            if (type == RingtoneManager.TYPE_RINGTONE) {
                if (!hasTelephony()) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.melrilia.nattinatashaaps.apv.SetRingtoneService.AUDIO_ITEM", audioItem);

            setRingtoneIntent.putExtra("com.melrilia.nattinatashaaps.apv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("com.melrilia.nattinatashaaps.apv.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setRingtoneIntent);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE marks a device
        // without a phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int messageId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(messageId);
    }

    /**
     * Looks up the seek bar again and redraws the controls. When the service plays this list, the
     * bar is enabled, sized to the duration, set to the position and polled once a second while
     * playing. Otherwise everything resets to 0:00 and no_track.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if ((audioService != null) && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when no title view is cached, no status is known, or
                // the status reads no_track, so text set by an error broadcast survives a redraw.
                if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int position = audioService.getPosition();
                String currentTime;
                // -1 means the service has no position; the bar and label then show zero.
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);

                String totalTime;
                int totalSecs = audioService.getDuration();
                if (totalSecs != -1) {
                    totalTime = TimeFormatter.format(totalSecs);
                } else {
                    totalTime = "0:00";
                }
                setTotalTimeText(totalTime);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is set on each refresh. Only user drags seek, and only while the
            // service plays this list, but the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            showCurrentTimeView();

            // The rows are redrawn so none of them still shows a playing state for a list the
            // service no longer holds.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops the blinking and leaves the time visible; both the timer and the view must exist.
     */
    private void showCurrentTimeView() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, restores the saved scroll
     * row, then runs a pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio607823));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending autoplay starts only while the service is stopped, or is paused on
                // another list. Either way the request is cleared so it runs at most once.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the list's
     * playback state name and current index, in this activity's private preferences. commit writes
     * synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());

                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Only the row index is read back here; the list scrolls to it, or to 0 when nothing was
     * stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.melrilia.nattinatashaaps.apv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored. valueOf throws IllegalArgumentException if
     * the stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences appPrefs = getAppPrefs();
        Playlist.ShuffleMode saved = null;
        if (appPrefs != null) {
            saved = Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return saved;
    }

    /**
     * Applies the mode to the local list, reshuffling it for SHUFFLE, then to the service's list.
     * It then updates the icon, stores the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled separately unless isSameTracks reports that it
            // matches the local list.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference comes first. The playlist, the service and SEQUENTIAL are fallbacks
     * used only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE changes only the tint, to primary, and keeps the current drawable; the other cases
     * also reset the drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Defaults to OFF when nothing is stored; a stored text that names no RepeatMode makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences appPrefs = getAppPrefs();
        Playlist.RepeatMode saved = null;
        if (appPrefs != null) {
            saved = Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return saved;
    }

    /**
     * Same lookup order as getShuffleMode: stored value, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Unlike shuffle, the repeat mode goes to the service through its setter rather than onto the
     * service's playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK swaps in the single-repeat drawable. ALL_TRACKS uses the plain repeat
                // drawable with the primary tint, which is how it differs from OFF.
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * When both buttons exist, exactly one is visible: pause only when the caller reports playing
     * and the service holds this list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service and the local list both exist and isSamePlaylist matches them, whether
     * or not audio is actually playing. Many methods use it as the guard before acting on the
     * service.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService == null) {
            return false;
        }

        if (playlist == null) {
            return false;
        }

        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager to load the saved file under the given age limit. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.Audio607823.PlaylistManager.action.LOAD", null, this, Audio607823_PlaylistManager.class);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * If the refresh item exists, the spinner layout replaces its icon. Otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        boolean showSpinner = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            showSpinner = false;
        }
        startProgressWhenReady = showSpinner;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Publishes a list built without resource arrays as the manager's current playlist, then asks
     * the manager to expand from the four arrays and save afterwards. A PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast stops the spinner.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.melrilia.nattinatashaaps.apv.Audio607823.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio607823_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio607823/playlist_4";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio607823_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio607823_track_files);
        expandIntent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio607823_track_titles);
        expandIntent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio607823_track_descriptions);
        expandIntent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio607823_track_types);
        expandIntent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshSpinner();
    }

    /**
     * The manager reads the list set through setCurrentPlaylist, so it is set before the intent
     * starts the save.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.Audio607823.PlaylistManager.action.SAVE", null, this, Audio607823_PlaylistManager.class);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio607823_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles a freshly loaded list with the service. It copies the service's current track and
     * playback state onto the new list, then makes the new list the service's list.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetIdGenerator();
                // The index is only corrected when the service holds a different Playlist object
                // that isSamePlaylist reports as the same list. A list that isSamePlaylist
                // rejects makes the method return, so the service keeps playing it untouched.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's index no longer points at its current item, that item is
                    // looked up in the new list by identity and then by URL; for example, an item
                    // that moved from row 3 to row 5 is found at 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = audioService.getState();
            }
            // Also reached when the service has no list, so the new list is handed over in that
            // case too.
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service holds this screen's
     * list; broadcasts about another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.melrilia.nattinatashaaps.apv.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.STATE");
                intent.getIntExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState; valueOf throws on a null or unknown
                // value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the new title and the pause button ahead of playback and
                    // resets the time to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTimeView();
                        // Stopping blanks the title unless it already reads no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so their indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melrilia.nattinatashaaps.apv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position;
                    // Positions arrive in the SEEK_POSITION extra, or 0 when it is absent.
                    position = intent.getIntExtra("com.melrilia.nattinatashaaps.apv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.melrilia.nattinatashaaps.apv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, non-empty text is
                // blanked unless the title already reads no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.melrilia.nattinatashaaps.apv.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded list replaces playlist, takes the stored
     * modes, is synced with the service and shown; a missing saved list triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrilia.nattinatashaaps.apv.Audio607823.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoPlay = false;
                // autoPlay is decided before playlist is replaced, by comparing the service's list
                // with the old one. It is true only when audioService is non-null, which the
                // setPlaylist call below relies on.
                if (audioService != null) {
                    autoPlay = (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist thisPlaylist = Audio607823_PlaylistManager.getCurrentPlaylist();
                if (thisPlaylist != null) {
                    playlist = thisPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved back through the manager right away.
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.melrilia.nattinatashaaps.apv.Audio607823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved list to load, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.melrilia.nattinatashaaps.apv.Audio607823.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = false;
                if (audioService != null) {
                     autoPlay = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist thisPlaylist = Audio607823_PlaylistManager.getCurrentPlaylist();
                if (thisPlaylist != null) {
                    playlist = thisPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.melrilia.nattinatashaaps.apv.Audio607823.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the spinner; other error statuses leave the
                // screen as it is.
                String errorText = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorText);
                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrilia.nattinatashaaps.apv.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melrilia.nattinatashaaps.apv.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass over the playlist that brings cache records in line with the files on disk
     * and with what the service plays. It returns whether anything changed, so onPostExecute can
     * redraw. activity must be set before execute, because every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio607823 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            // Without a playlist or a cache service there is nothing to check, so false is
            // returned.
            if (playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
                return changed;
            }

            // With caching disabled, every file counts as missing: kept items lose their flag and
            // downloaded items fall back to NONE.
            boolean enabled = CachePrefs.isCacheEnabled();
            boolean autoDownload = CachePrefs.isAutoDownload();
            if (activity.audioService != null) {
                // isCurrent says whether the service plays this list. When it does not,
                // currentItem is the empty item, so no row matches it.
                boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.url;
                        boolean isCurrentItem = item.isSameTrack(currentItem);

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // Kept items lose the keep flag when their file is gone. Items that
                            // are not kept but are marked DOWNLOADED gain the flag if the file
                            // exists, or fall back to NONE if it does not.
                            if (cacheItem.keep) {
                                boolean isDownloaded = enabled && (cacheItem.filename != null) && (cacheItem.filename.length() > 0) && new File(activity.audioCacheService.getItemPath(cacheItem.filename)).exists();
                                if (!isDownloaded) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = enabled && (cacheItem.filename != null) && (cacheItem.filename.length() > 0) && new File(activity.audioCacheService.getItemPath(cacheItem.filename)).exists();
                                    if (isDownloaded) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued downloadable non-live items are queued
                            // again. A PLAYING or STREAMING record for anything other than the
                            // service's current item is marked STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                     activity.audioCacheService.queueDownload(item.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if (!isCurrent || !isCurrentItem) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item's record mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves the record
                        // as it is.
                        if (isCurrent && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only the file checks run, and playback states are not touched.
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.url;

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            boolean isDownloaded;
                            if (cacheItem.keep) {
                                isDownloaded = enabled && (cacheItem.filename != null) && (cacheItem.filename.length() > 0) && new File(activity.audioCacheService.getItemPath(cacheItem.filename)).exists();
                                if (!isDownloaded) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                isDownloaded = enabled && (cacheItem.filename != null) && (cacheItem.filename.length() > 0) && new File(activity.audioCacheService.getItemPath(cacheItem.filename)).exists();
                                if (isDownloaded) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the pass changed something and was not cancelled; result is the
         * Boolean returned by doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
