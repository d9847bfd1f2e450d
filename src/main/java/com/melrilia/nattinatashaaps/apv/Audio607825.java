/*
 * Runs an audio playlist screen. It builds or loads a track list, shows it in a RecyclerView, and
 * drives playback in a bound AudioService by sending it start intents while reading its state back
 * directly and through local broadcasts. onCreate either builds the playlist at once from resource
 * arrays or, when the list is expandable, asks Audio607825_PlaylistManager to load it;
 * PlaylistManagerReceiver then installs the result and syncs it into the service. onStart binds
 * the service and registers the receivers, and onStop saves, unbinds and unregisters them, so the
 * connection callbacks and receivers act only between those two calls. Shared fields such as
 * playlist, audioService, autoPlayIndex and the pending permission pair link these paths, and
 * context menu groups route each row to playback, sharing, track info dialogs, ringtone setting or
 * cache actions.
 */
package com.melrilia.nattinatashaaps.apv;

import android.Manifest;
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
 * Acts as the click listener for the transport buttons and as PlaylistAdapter's row click and
 * context menu listener. The adapter's callbacks arrive as onItemClick and onCreateContextMenu,
 * and they carry a track position.
 */
public class Audio607825 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean autoPlayEnabled = true;

    /**
     * One static helper serves every instance. isParentReachable is its only use here.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Starts as STREAM, and onStart overwrites it on each start from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Stays null until audioConnection connects, and onDestroy sets it back to null. Nearly every
     * caller checks it for null first, because playback commands arrive before the binding
     * completes or after it ends.
     */
    private AudioService audioService = null;

    /**
     * Obtained in onCreate. Every receiver below registers and unregisters through it, so they
     * only hear broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The three receivers are non-null only between onStart and onStop. The null checks in onStart
     * keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only when onCreateOptionsMenu ran with needRefreshAction set. showRefreshSpinner
     * and hideRefreshSpinner fall back to the refreshSpinning flag when it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * True while the track info dialog should be on screen. It is saved with the trackInfo
     * strings, so after recreation onPrepareDialog fills the same texts in again.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's description. onSaveInstanceState captures it and
     * onPrepareDialog posts a scrollTo with it.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info fetch is in progress. onSaveInstanceState stores it as a parcelable,
     * and a non-null restored value makes onCreate load the playlist with a zero maximum age.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;
    /**
     * Compared by isNewBadHtml to decide whether a live stream's info is fetched over HTTP. It
     * survives recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Holds the last text given to setTrackTitleText, even when the title view was missing. It is
     * saved across recreation, and several checks compare it with the no_track string.
     */
    private String statusText;

    /**
     * -1 means unset. onCreate replaces it with the app's default colour, which is used only to
     * name the app in share text.
     */
    int defaultColor = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * consumed once, either on service connection or in refreshTrackList, and then reset to -1 so
     * a later reconnect does not start the track again.
     */
    private int autoPlayIndex = -1;
    /**
     * Asks for the first track to be played once both the playlist and the service are available.
     * onCreate clears it, and each auto-play path clears it after use.
     */
    private boolean autoPlayPending;

    /**
     * Menu group id (ringtone, notification or alarm) of a set-as action waiting on a permission,
     * with -1 meaning none. It also serves as the runtime permission request code.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the track position for that request. -1 means none.
     */
    private int pendingPermissionPosition = -1;

    /**
     * serviceBound is true only between onServiceConnected and either onServiceDisconnected or
     * onStop. bindPending is true from bindService until onStop, and so covers a binding that is
     * still connecting.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * On connect it caches the service, refreshes the controls, and then reconciles the activity's
     * playlist with the service's before honouring any auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            // The binder is assumed to be this process's LocalBinder. The null checks below allow
            // for its reference yielding no service.
            LocalBinder localBinder = (LocalBinder) binder;
            audioService = (AudioService) localBinder.serviceReference.get();
            serviceBound = true;

            // The controls are refreshed before any playlist handoff, so they first show whatever
            // the service was already playing when the screen came up.
            updatePlaybackControls();

            if (audioService != null) {
                // A service that is paused on this screen's list makes the time text blink, the
                // same as a Paused broadcast would.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }

            if (  (playlist != null)
                    && (audioService != null) )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, receives this screen's playlist. The
                // seek position and the restart flag are reset so that playing starts cleanly.
                if (  (servicePlaylist == null)
                        || (servicePlaylist.size() == 0) )
                {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    audioService.setRestartOnPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.pendingSeekPosition = 0;
                    audioService.setRestartOnPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit index from the intent wins over autoPlayPending. For example, a
                // launch with AutoPlayTrack=3 calls playTrack(3) and then clears both flags. With
                // no index but a pending request, track 0 plays.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Repaints both indicators once the service is known. getShuffleMode and getRepeatMode
            // prefer the saved preference and fall back to the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so calls
            // made after a disconnect still reach the old object.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService = null;
    private AudioCacheControl cacheControl;
    private CacheSyncTask cacheSyncTask;
    /**
     * Connection for the cache service. On connect it selects the shared cache file first and then
     * calls mergeAndDelete with the activity-specific file name. onServiceDisconnected clears
     * cacheServiceBound, and cacheControl is also reset there.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            LocalBinder localBinder = (LocalBinder) binder;
            audioCacheService = (AudioCacheService) localBinder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio607825_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;

            // The cache control belongs to the binding that just went away, so it is dropped.
            cacheControl = null;
        }
    };

    /**
     * The activity's list. It starts from the resource builder in onCreate, can be swapped for the
     * service's instance when they describe the same playlist, and is replaced by the manager's
     * copy on PLAYLIST_LOADED and PLAYLIST_EXPANDED.
     */
    private Playlist playlist;

    /**
     * Set from Playlist.isExpandable over the track type and file arrays, or restored from the
     * bundle. It decides whether loading, saving and the refresh action go through the playlist
     * manager.
     */
    private boolean playlistExpandable;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
     */
    private boolean inConfigChange;


    /**
     * Ids for the deprecated managed dialog API. onCreateDialog and onPrepareDialog switch on
     * them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Records a spinner request made while no refresh menu item existed. onCreateOptionsMenu
     * replays it, and it is also saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * Initial tint values. applyThemeColors replaces both.
     */
    private int primaryColor = -536870913;

    private int secondaryColor = -536870913;

    private int toolbarColor;

    /**
     * Feature switches for the context menu entries and the share action. Each is checked both
     * when the menu is built and when an item is selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * These views are looked up lazily by the text setters and by resetSeekAndTime. onStop and
     * playTrack null some of them, which forces a fresh lookup on the next use.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Drives the blinking of the current-time text while playback is paused. It is built in the
     * constructor.
     */
    private BlinkTimer titleBlinker;

    /**
     * Visibility that the next blink tick applies.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. The info callbacks hand their UI work over through it.
     */
    private final Handler mainHandler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A single Toast is reused, so a new message replaces the one on screen rather than queuing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Display rotation captured in onCreate. -1 means it could not be read.
     */
    private int lastRotation = -1;

    /**
     * Each blinker tick applies the stored visibility and then flips it. Starting from false, the
     * first tick hides the time, the second shows it again, and the pattern repeats.
     */
    public Audio607825() {
        titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleBlinkOn? View.VISIBLE : View.INVISIBLE);
                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });
    }

    /**
     * Updates the seek bar and time once a second. It reschedules itself only while the service
     * reports playing, so a pause or stop ends the chain without any explicit cancel. A position
     * of -1 means unknown, and the text shows "0:00" in that case.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Always returns "audio_event": "Audio" lowercased plus the suffix.
     */
    private static String analyticsEventName() {
        String activityName = "Audio";
        return activityName.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio607825_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" argument.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up, the
     * RecyclerView and layout manager exist before any playlist is shown, and saved state is read
     * before the choice between loading and building the playlist.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio607825_activity_title);

        // Inflates the transport controls into the stub. setInflatedId(View.NO_ID) lets the
        // inflated root keep its own id. If inflation yields nothing, the stub is hidden.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often. The other buttons only need their click listener set.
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
            prevButton.setOnClickListener(Audio607825.this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(Audio607825.this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(Audio607825.this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(Audio607825.this);
        }

        // No null check follows, so the audio_main layout must contain R.id.recycler.
        // refreshTrackList, playTrack and the receivers also call it unchecked.
        recyclerView = findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Replaces the -1 sentinel once. The value only reaches AppInfo.getAppName when share text
        // falls back to the app name.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultColor(this);
        }

        boolean initializingTrackInfo = false;

        // Restores dialog texts, status text and refresh flags. A restored pendingInfoItem marks a
        // fetch that was running when the activity went away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                initializingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text straight back into the title view, so a message such as
            // an error survives rotation.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // The bundle key reads "StartProgressWhenActionReady", but the value feeds
            // refreshSpinning.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Reads the auto-play index. autoPlayPending is reset afterwards whatever the intent
            // holds, so only an explicit index can auto-start here.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Starts fresh work only when the manager is neither loading nor expanding. Otherwise its
        // broadcast will deliver the playlist later.
        if (!Audio607825_PlaylistManager.isLoadingOrExpanding(this)) {
            Context context = Audio607825.this;

            playlistExpandable = Playlist.isExpandable(context,
                    R.array.Audio607825_track_types,
                    R.array.Audio607825_track_files);

            // Expandable lists are loaded through the manager. The maximum age is 0 when the info
            // dialog or an info fetch is being restored, and one day otherwise, which is
            // 24*60*60*1000 = 86,400,000 ms.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo? 0L : (initializingTrackInfo? 0L : (24 * 60 * 60 * 1000L)));
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays. It
                // carries the fixed id "Audio607825/playlist_6" and the current modes, so
                // isSamePlaylist can match it against the service's list later.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio607825.this);
                expander.id = "Audio607825/playlist_6";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(Audio607825.this,
                        R.array.Audio607825_track_files,
                        R.array.Audio607825_track_titles,
                        R.array.Audio607825_track_descriptions,
                        R.array.Audio607825_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();

                playlist = resourceExpander.build();

                refreshTrackList();
            }
        }
        else {
            // While the manager is busy, expandability is only recomputed on a fresh start,
            // because after recreation the bundle already restored it. A running expansion also
            // shows the spinner, or defers it until the menu exists.
            if (savedInstanceState == null) {
                Context context = Audio607825.this;
                playlistExpandable = Playlist.isExpandable(context,
                        R.array.Audio607825_track_types,
                        R.array.Audio607825_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio607825_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Result path for live stream info. The task and pending item are cleared first so a later
     * onSaveInstanceState does not store a fetch that has finished. All view and dialog work is
     * posted to mainHandler, so a caller may hand results over from any thread.
     */
    void showTrackInfo(final AudioItem item, final MediaInfo info) {
        infoTask = null;
        pendingInfoItem = null;

        if (mainHandler == null) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // kill progress, no matter if it was shown or not
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                // Non-empty info extends the title with the stream title after a blank line. For
                // example, item "Radio" with stream title "Song" gives "Radio", an empty line,
                // then "Song". Listener counts and bitrate become the lines of trackInfoShoutcast.
                if (info != null && info != MediaInfo.empty()) {
                    String newline = System.getProperty("line.separator");

                    trackInfoTitle = info.getStreamTitle().length() > 0
                            ? item.title + newline + newline + info.getStreamTitle()
                            : item.title;

                    // A streamStatus of 0 is shown as offline. Any other value is shown as online.
                    boolean online = info.streamStatus != 0;
                    int currentListeners = info.currentListeners;
                    int uniqueListeners = info.uniqueListeners;
                    int maxListeners = info.maxListeners;
                    int peakListeners = info.peakListeners;
                    int bitrate = info.bitrate;

                    String status = getString(online? R.string.metadata_status_online : R.string.metadata_status_offline);
                    trackInfoShoutcast = status + newline
                            + getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + newline
                            + getString(R.string.metadata_peak_listeners, peakListeners) + newline
                            + getString(R.string.metadata_max_listeners, maxListeners) + newline
                            + getString(R.string.metadata_bitrate, bitrate);
                }
                else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // For streams, artist, album and year are cleared so no earlier track's values
                // remain.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                // For streams, the description section shows the item's description, and artist,
                // album and year are cleared so no earlier track's values remain.
                trackInfoDescription = item.description;

                // A new dialog always opens at the top of its text.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isNewBadHtml(item.url);
            }
        });
    }

    /**
     * A toolbarColor of -1 leaves the controls' background alone. The primary colour still passes
     * through applyThemeColors, which treats -1 as "resolve from theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    /**
     * Decides primaryColor from the argument, or from the toolbar theme when the argument is -1.
     * When the theme attribute does not resolve, the previous primaryColor stays. secondaryColor
     * starts equal to primary and then becomes the theme's inactive variant of it.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int colorResId = ThemeUtils.resolveTheme(this, themeResId);
                primaryColor = ThemeUtils.getControlColor(colorResId);
                this.primaryColor = primaryColor;
            }
        }
        else {
            this.primaryColor = primaryColor;
        }

        this.secondaryColor = this.primaryColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            int colorResId = ThemeUtils.resolveTheme(this, themeResId);
            secondaryColor = ThemeUtils.getInactiveColor(colorResId, this.primaryColor);
        }

        // Play, pause, prev, next and both time texts use the primary colour. Shuffle and repeat
        // use the secondary colour until the indicator updates repaint them by mode.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.primaryColor);
        }

        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.primaryColor);
        }

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. An
     * empty expander with the same id and modes is staged as the manager's current playlist before
     * the service starts. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.Audio607825.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio607825_PlaylistManager.class);

        Context context = Audio607825.this;
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Audio607825/playlist_6";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio607825_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio607825_track_files);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio607825_track_titles);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio607825_track_descriptions);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio607825_track_types);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", "Audio607825_playlist.json");
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the manager to read the saved playlist file, passing a maximum age in milliseconds. The
     * outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.Audio607825.PlaylistManager.action.LOAD",
                null,
                this,
                Audio607825_PlaylistManager.class);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", "Audio607825_playlist.json");
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Stages this screen's playlist as the manager's current one, then sends SAVE with the same
     * file name that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.Audio607825.PlaylistManager.action.SAVE",
                null,
                this,
                Audio607825_PlaylistManager.class);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", "Audio607825_playlist.json");
        Audio607825_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise only swaps its playlist, then restores the
     * saved scroll position. After that it honours auto-play, but only when the service is
     * stopped, or paused on a different playlist, so it never takes over playback the user left
     * paused on this list.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio607825));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (  (playlist != null)
                && (audioService != null) )
        {
            // autoPlayIndex is consumed even when the service state blocks playing, so a later
            // refresh cannot start that track unexpectedly.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else {
                // Without a pending request nothing else happens, and autoPlayPending stays false.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Makes track `which` current and asks the service to play it. The row comes from the adapter,
     * so an out-of-range index yields nothing and no command is sent. The call assumes
     * recyclerView is set.
     */
    private void playTrack(int which) {
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(which) : null;
        if (  (trackItem != null)
                && (audioService != null) )
        {
            // The service gets this playlist before the play intent, so TRACK_INDEX is resolved
            // against the list the user sees.
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
            audioService.setRestartOnPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TRACK_INDEX", which);
            startService(intent);

            // Nulled so the next setTrackTitleText looks the view up again.
            trackTitleView = null;

            // When not bound, the same play intent is used to bind. updatePlaybackControls then
            // runs from onServiceConnected rather than here.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackControls();
        }
    }

    /**
     * Scrolls to the index saved by saveListPosition in this activity's private preferences, or to
     * 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, together with the playlist's playback state name and
     * current index. commit() writes synchronously, so the values are on disk before onPause
     * returns.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // With no row fully visible, the list is restored to the top.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Replaces the refresh item's view with a progress layout. Without the item, it only records
     * the request so onCreateOptionsMenu can start the spinner later.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else {
            // remember to start the spinner once the menu item exists
            refreshSpinning = true;
        }
    }

    /**
     * Restores the plain refresh icon and clears any deferred request, so a spinner hidden here
     * does not reappear when the menu is rebuilt.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int which) {
        if (which < 0) {
            return;
        }

        playTrack(which);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * On return from the stopped state, expandable lists are refreshed by what the manager
     * reports: EXPANDED starts a new expansion, and SAVED reloads with a one-day maximum age.
     * Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus readStatus = Audio607825_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Rebinds the audio service, registers the three receivers, and refreshes the controls. This
     * pairs with onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending stops a second bind while the first is still connecting. It is cleared only
        // in onStop.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            // Binding uses the START action with player type 0. BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The service broadcasts state, position, now-playing text, track changes and errors.
        // AudioServiceReceiver handles them.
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

        // Ringtone service results go to SetRingtoneReceiver.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrilia.nattinatashaaps.apv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melrilia.nattinatashaaps.apv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Load, save, expand and error results from the playlist manager go to
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrilia.nattinatashaaps.apv.Audio607825.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.Audio607825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.Audio607825.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.Audio607825.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.Audio607825.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackControls();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds the service, unregisters every receiver, and
     * drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio607825_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens for a binding asked for, connected or not. unbindService throws on a
        // connection that was never bound.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // trackTitleView and seekBar are nulled. POSITION_CHANGED updates and
        // updatePlaybackControls look them up again when needed.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshSpinning, so a spinner does not come back on restart unless an
        // expansion is still running then.
        hideRefreshSpinner();
    }

    /**
     * Cancels a running info fetch before destruction and drops the service reference. A posted
     * result therefore finds no task to clear.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause, so restoreListPosition sees the latest scroll
        // even if the process is killed later.
        saveListPosition();

        inConfigChange = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change. onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        inConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is only taken from the live
     * dialog view while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * The share item is forced into the toolbar with its own icon, or removed when sharing is off.
     * The refresh item is kept only when needRefreshAction is set, and a deferred spinner request
     * is replayed onto it.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes. For example,
     * RepeatMode.ONE_TRACK checks repeat_mode_single, and any shuffle mode other than SEQUENTIAL
     * checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                MenuItem shuffleItem = shuffleSubmenu.findItem(shuffleId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: repeatId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: repeatId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each entry's item id is the track position and its group id is the action.
     * onContextItemSelected relies on this pair. Invalid positions get no menu, and the track info
     * entry needs a non-null item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_ID_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with a phone radio. A missing
        // TelephonyManager counts as having one.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(MENU_GROUP_ID_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(MENU_GROUP_ID_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(MENU_GROUP_ID_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(SHARE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Context menu group ids. onContextItemSelected dispatches on the group id alone, so every
     * value used there must differ from the others.
     */
    private static final int SHARE_MENU_GROUP_ID = 4;

    private static final int MENU_GROUP_ID_SET_AS_RINGTONE = 1;
    private static final int MENU_GROUP_ID_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ID_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_GROUP_ID_SHOW_TRACK_INFO = 6;


    /**
     * The item id carries the track position chosen in onCreateContextMenu, and -1 is passed to
     * super. Every branch handled here returns true, including ones that did nothing because a
     * guard failed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int which = item.getItemId();
        if (which == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_GROUP_ID_SET_AS_RINGTONE: {
                if (ringtoneEnabled) {
                    // Without the system write-settings permission, the user is first sent to the
                    // settings screen. requestPermissionAndSetAs then runs again from
                    // onActivityResult.
                    if (canWriteSettings()) {
                        requestPermissionAndSetAs(MENU_GROUP_ID_SET_AS_RINGTONE, which);
                    }
                    else {
                        requestWriteSettingsAndSetAs(MENU_GROUP_ID_SET_AS_RINGTONE, which);
                    }
                }
            }
            break;

            case MENU_GROUP_ID_SET_AS_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetAs(MENU_GROUP_ID_SET_AS_NOTIFICATION_SOUND, which);
                    }
                    else {
                        requestWriteSettingsAndSetAs(MENU_GROUP_ID_SET_AS_NOTIFICATION_SOUND, which);
                    }
                }
            }
            break;

            case MENU_GROUP_ID_SET_AS_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetAs(MENU_GROUP_ID_SET_AS_ALARM_SOUND, which);
                    }
                    else {
                        requestWriteSettingsAndSetAs(MENU_GROUP_ID_SET_AS_ALARM_SOUND, which);
                    }
                }
            }
            break;

            case SHARE_MENU_GROUP_ID: {
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(which);
                        if (trackItem != null) {
                            // A track with neither a title nor a url gives empty text, which is
                            // replaced by "listening to" plus the app name.
                            String shareTitle = describeTrack(trackItem);

                            if (shareTitle.length() == 0) {
                                shareTitle = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;

            case MENU_GROUP_ID_SHOW_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(which);
                    if (trackItem != null) {
                        // Only records the item and shows the progress dialog. onPrepareDialog for
                        // DIALOG_GETTING_TRACK_INFO starts the real fetch.
                        pendingInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            break;

            case MENU_GROUP_ID_AUDIO_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(which);
                    // Downloads apply only to downloadable, non-live items. The play intent
                    // wrapped in a PendingIntent lets the cache service start playback of this
                    // track once the download completes.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;

                        Intent playIntent = new Intent("com.melrilia.nattinatashaaps.apv.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TRACK_INDEX", which);
                        playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYLIST_MANAGER_PREFIX", Audio607825_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TITLE", title);
                        }

                        Intent reloadIntent = Audio607825_PlaylistManager.createLoadIntent(this, "Audio607825_playlist.json");
                        // A second PendingIntent carries a manager load intent for the same
                        // playlist file, with its own request code from IdGenerator, so it does
                        // not collide with the play intent's code.
                        playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), reloadIntent, 0));

                        int flags = 0;
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, flags);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.melrilia.nattinatashaaps.apv.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI", trackItem.url);
                                downloadIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case MENU_GROUP_ID_AUDIO_QUEUE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(which);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                        // Queues without autoplay, either through the bound service or through a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.melrilia.nattinatashaaps.apv.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI", trackItem.url);
                            downloadIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.queueDownload(trackItem.url);
                        }
                    }
                }
            }
            break;

            case MENU_GROUP_ID_AUDIO_CANCEL_DOWNLOAD: {
                // Cancelling needs a bound cache service. Without one, nothing is sent.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(which);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.url);
                    }
                }
            }
            break;

            case MENU_GROUP_ID_AUDIO_PLAY:
            case MENU_GROUP_ID_AUDIO_RESUME: {
                playTrack(which);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case MENU_GROUP_ID_AUDIO_PAUSE: {
                // Pause and stop apply only when this screen's playlist is the one playing and the
                // row is its current track. The seek and restart fields are reset before the
                // command.
                if (  (playlist != null)
                        && isPlayingThisPlaylist()
                        && (playlist.isCurrent(which)) )
                {
                    audioService.pendingSeekPosition = 0;
                    audioService.setRestartOnPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case MENU_GROUP_ID_AUDIO_STOP: {
                if (  (playlist != null)
                        && isPlayingThisPlaylist()
                        && (playlist.isCurrent(which)) )
                {
                    audioService.pendingSeekPosition = 0;
                    audioService.setRestartOnPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;

            // "Beginning" seeks the playing track to 0, or resets a stored cache position for any
            // other track. The list is redrawn only when something actually changed.
            case MENU_GROUP_ID_AUDIO_BEGINNING: {
                if (  (audioService != null)
                        && (playlist != null) )
                {
                    boolean updateNeeded = false;
                    if (isPlayingThisPlaylist() && playlist.isCurrent(which)) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setRestartOnPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getUrl(which), 0);
                        }
                        updateNeeded = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemPosition(playlist.getUrl(which), 0);
                        updateNeeded = true;
                    }

                    if (updateNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Deletes the cached file directly when the cache service is bound, and otherwise
            // through a DELETE intent.
            case MENU_GROUP_ID_AUDIO_DELETE_CACHE: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(which);
                    if (trackItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.melrilia.nattinatashaaps.apv.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI", trackItem.url);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(trackItem.url);
                        }
                    }
                }
            }
            break;

            default: return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * handled decides the return value. When it is false, super.onOptionsItemSelected also gets
     * the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before expanding, so the rebuilt list can return to
                // the same row.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

            // Repeat choices are applied only when a playlist exists. Otherwise the item is left
            // to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            // The shuffle choice is applied, and handled stays false, so super also sees the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.goto_current_track: {
                handled = true;
                // Scrolls to the current track only while this playlist is loaded in the service
                // and not stopped. Otherwise a toast says there is no current track.
                if (isPlayingThisPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.share: {
                String shareTitle = "";

                // Prefers the service's own track title, unless it is the no_track placeholder,
                // and appends the url for remote items. For example, title "Song" with remote url
                // U gives "listening to Song" followed by " U".
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (  (title != null)
                            && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track)) )
                    {
                        shareTitle = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareTitle.length() > 0) {
                                shareTitle += " ";
                            }
                            shareTitle += currentItem.url;
                        }
                    }
                }
                else {
                    // Without a service track, the playlist's current item is described instead,
                    // when one is selected.
                    if (  (playlist != null)
                            && (playlist.getCurrentIndex() != -1) )
                    {
                        shareTitle = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(intent);

            }
            break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds share text. Title "Intro" with artist "A" and year "2001" gives "Intro (A, 2001)".
     * Remote items get a space and url appended. An empty title falls back to url alone.
     * The result is wrapped in the listening_to string, or "" when it is empty.
     */
    private String describeTrack(AudioItem trackItem) {
        String shareTitle = "";

        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if (  (trackTitle != null)
                    && (trackTitle.length() > 0) )
            {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;

                boolean showArtist = (artist != null) && (artist.length() > 0);
                boolean showAlbum = (album != null) && (album.length() > 0);
                boolean showYear = (year != null) && (year.length() > 0);

                shareTitle = trackTitle;

                // Parentheses appear only when at least one of artist, album or year is non-empty,
                // and the parts that exist are joined with ", ". Album "B" and year "2001" without
                // an artist give "Intro (B, 2001)". Only album "B" gives "Intro (B)".
                if (showArtist || showAlbum || showYear) {
                    shareTitle += " (";
                    if (showArtist) {
                        shareTitle += artist;
                        if (showAlbum) {
                            shareTitle += ", " + album;
                        }
                        if (showYear) {
                            shareTitle += ", " + year;
                        }
                    }
                    else if (showAlbum) {
                        shareTitle += album;
                        if (showYear) {
                            shareTitle += ", " + year;
                        }
                    }
                    else if (showYear) {
                        shareTitle += year;
                    }
                    shareTitle += ")";
                }

                // Remote items add a space and their url after the title part.
                if (trackItem.isRemote()) {
                    if (shareTitle.length() > 0) {
                        shareTitle += " ";
                    }
                    shareTitle += trackItem.url;
                }
            }
            else {
                // A missing or empty title falls back to the url, and the album, artist and year
                // are ignored.
                trackTitle = trackItem.url;
                if (  (trackTitle != null)
                        && (trackTitle.length() > 0) )
                {
                    shareTitle = trackItem.url;
                }
            }
        }

        return shareTitle.length() == 0 ? "" : getString(R.string.listening_to, shareTitle);
    }

    /**
     * Each transport button sends a command intent to the bound service. With no service bound,
     * nothing happens.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // The playlist is handed over first, so the play intent's TRACK_INDEX, the
                    // current index or 0 without a playlist, refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case R.id.prev: {
                // Prev and next go to the service only when it is playing this list. Otherwise
                // only the local current index moves and the rows redraw, and no playback starts.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            break;

            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
            break;
        }
    }

    /**
     * Starts the blinker. Each tick toggles the time text's visibility.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Returns early when the time view was never found. Otherwise it stops the blinker and forces
     * the time visible, so a pause that ends on an invisible tick does not leave it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker == null) {
            return;
        }

        if (currentTimeView == null) {
            return;
        }

        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Looks the seek bar up again, since onStop nulls it, then shows zero progress and "0:00".
     */
    private void resetSeekAndTime() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. When the service
     * is absent or plays another list, everything is reset and disabled and the rows redraw.
     * Otherwise values come from the service and the once-a-second updater is started while
     * playing.
     */
    private void updatePlaybackControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        boolean enabled = (audioService != null) && isPlayingThisPlaylist();
        if (!enabled) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));

            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The service's title replaces the status only when no status is shown yet or it is
            // the no_track placeholder. A now-playing or error message already in the title
            // therefore stays.
            if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(audioService.getTrackTitle());
            }

            // A position or duration of -1 means unknown and is shown as "0:00".
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // A new listener is set on every call. User drags seek the service only when it plays this
        // list, but the time text follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted with
     * primaryColor. OFF shows the plain icon in secondaryColor. The final setColorFilter with
     * SRC_IN decides the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = 0;

            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE only changes the tint to primaryColor and keeps the current drawable. Any other mode
     * sets the shuffle icon in secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;

            switch (mode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist, repaints the indicator, and saves the
     * mode's name under "REPEAT_MODE". Because getRepeatMode reads that preference first, the
     * saved value decides the mode on later reads. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences.Editor editor = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            editor = preferences.edit();
        }

        if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }

        if (  (message != null)
                && (message.length() > 0) )
        {
            showToast(message);
        }
    }

    /**
     * Stores the mode on the activity's playlist and shuffles it when switching to SHUFFLE, then
     * does the same for the service's list. The mode's name is saved under "PLAYLIST_MODE", which
     * getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffled = true;
                if (playlist != null) {
                    // The service's list is reshuffled only when isSameTracks does not report it as
                    // part of the activity list shuffled above. This keeps a shared or matching
                    // list from being shuffled twice.
                    shuffled = !servicePlaylist.isSameTracks(playlist);
                }
                if (shuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences.Editor editor = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            editor = preferences.edit();
        }

        if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
        }

        if (  (message != null)
                && (message.length() > 0) )
        {
            showToast(message);
        }
    }

    /**
     * Shared preferences under PREFS_NAME hold the repeat and shuffle modes. They are separate
     * from the activity-private preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void showToast(String message) {
        if (  (message != null)
                && (message.length() > 0) )
        {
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
     * The saved preference is consulted first. loadSavedRepeatMode returns OFF by default whenever
     * the preferences object exists, so the playlist and service fallbacks apply only when
     * getSharedPreferences yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default and the final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored text is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored text is not a ShuffleMode constant
     * name.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }


    /**
     * Pause shows only when playing is true and the service is on this playlist, and play shows
     * otherwise. For example, while another screen's list is playing, this screen shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when there is no service or no playlist. Otherwise it depends on isSamePlaylist with the
     * service's list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = true;
        if (audioService == null) {
            playingThisPlaylist = false;
        }
        else if (playlist == null) {
            playingThisPlaylist = false;
        }
        else {
            Playlist servicePlaylist = audioService.getPlaylist();
            playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
        }
        return playingThisPlaylist;
    }

    // hands the freshly loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (  (audioService == null)
                || (newPlaylist == null) )
        {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // The id generator is reset before the playlist comparisons below.
            Playlist.resetIdGenerator();
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // The service's index is kept when it still points at the item the service is
                // playing. Otherwise that item is looked up in the new list, first by item and
                // then by url. For example, a service playing url U at index 4, with U at index 6
                // in the new list, makes 6 the new current index.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUrl(currentItem.url);
                        }
                    }
                    else {
                        index = -1;
                    }
                }

                // An index not found, -1, leaves the new list's current index unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            newPlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.pendingSeekPosition = 0;
    }

    /**
     * True only with a bound cache service and a non-empty path whose resolved file exists on
     * disk.
     */
    private boolean isCachedFilePresent(String path) {
        return (audioCacheService != null)
                && (path != null)
                && (path.length() > 0)
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * True for any non-null url that differs from lastBadHtml. With lastBadHtml null, every
     * non-null url counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    private void setCurrentTimeText(String theText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(theText);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text can still be saved and
     * restored.
     */
    private void setTrackTitleText(String theText) {
        statusText = theText;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(theText);
        }
    }

    private void setTotalTimeText(String theText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(theText);
        }
    }

    /**
     * Creates the managed dialogs. The info layout is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its children. Closing the info dialog by OK or cancel clears
     * showingTrackInfo. Cancelling the progress dialog cancels a running fetch, and does nothing
     * when no task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills the texts. For
     * the progress dialog it starts the actual info fetch for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section (artist, album, year, stream statistics, description) shows its
                // heading, divider and text only when its string is non-empty, and hides all three
                // otherwise. A reused dialog therefore never shows stale sections.
                if (showingTrackInfo) {
                    if (trackInfoView == null) {
                        return;
                    }

                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descTextView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descTextView != null) {
                            descTextView.setText(trackInfoDescription);
                            descTextView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, after the
                            // dialog has laid out its text, since scrollTo before layout has no
                            // content to move over.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descTextView != null) {
                            descTextView.setVisibility(View.GONE);
                        }
                    }

                    return;
                }
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    // Live streams are fetched over HTTP unless the url equals lastBadHtml. In
                    // that case the dialog opens at once with empty info, which shows only the
                    // title and description.
                    if (item.source.isLive()) {
                        if (isNewBadHtml(item.url)) {
                            pendingInfoItem = item;
                            HttpTrackInfoTask httpTask = new HttpTrackInfoTask(new AudioItemCallback(this, item));
                            infoTask = httpTask;
                            httpTask.execute(new String[]{item.url});
                        }
                        else {
                            showTrackInfo(item, MediaInfo.empty());
                        }
                    } else {
                        pendingInfoItem = item;

                        // shows the item's address and an error text in the track info dialog
                        final Runnable showInfoError = new Runnable() {
                            @Override
                            public void run() {
                                // kill progress, no matter if it was shown or not
                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                trackInfoTitle = item.url;
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = "Error while retrieving info for '"
                                        + item.url
                                        + "'";

                                pendingInfoItem = null;
                                infoTask = null;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        TrackDetailsListener callback = new TrackDetailsListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // A null TrackInfo is treated as a load error.
                                if (info == null) {
                                    onTrackInfoLoadError(null);
                                    return;
                                }
                                if (mainHandler == null) {
                                    return;
                                }

                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // kill progress, no matter if it was shown or not
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        trackInfoAlbum = info.album;
                                        trackInfoArtist = info.artist;
                                        trackInfoDescription = item.description;
                                        // A non-empty tag title wins. Otherwise the playlist
                                        // item's title is used.
                                        trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                                        trackInfoYear = info.year;
                                        trackInfoShoutcast = "";

                                        pendingInfoItem = null;
                                        infoTask = null;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }

                            // Clears the fetch state at once and shows the error on the handler's
                            // thread.
                            public void onTrackInfoLoadError(Exception e) {
                                pendingInfoItem = null;
                                infoTask = null;

                                if (mainHandler == null) {
                                    return;
                                }

                                mainHandler.post(showInfoError);
                            }
                        };

                        // Assets are opened through AssetManager.openFd. Any other url goes to
                        // MetadataTask. An IOException from openFd takes the error path right
                        // away.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String filename = item.url;

                                // A restored fetch may start before the playlist is loaded again,
                                // with no folder. For example, folder "music" and url "a.mp3"
                                // open "music/a.mp3". An empty or null folder opens url as it is.
                                String folder = playlist != null ? playlist.folder : null;
                                if ( (folder != null) && !"".equals(folder) ) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException ioex) {
                                ioex.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(showInfoError);
                                }
                            }
                        } else {
                            MetadataTask metadataTask = new MetadataTask(callback);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.url});
                        }
                    }
                }
                else if (mainHandler != null) {
                    // With no pending item, which happens when the dialog shows without a selected
                    // track, a TrackInfoErrorRunnable is posted.
                    mainHandler.post(new TrackInfoErrorRunnable(this));
                }
            }
            break;
        }
    }

    /**
     * Request code 50 is the one passed with the write-settings screen in
     * requestWriteSettingsAndSetAs. When the permission is now granted, the pending action
     * resumes. When it is still denied, the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (  (pendingPermissionRequest != -1)
                        && (pendingPermissionPosition != -1) )
                {
                    // The stored position is the track position from the context menu.
                    // requestPermissionAndSetAs passes it on as the track index.
                    requestPermissionAndSetAs(pendingPermissionRequest, pendingPermissionPosition);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Here position is the track position and requestCode is the menu group id. Both are kept for
     * when the user returns from the settings screen.
     */
    private void requestWriteSettingsAndSetAs(int requestCode, int position) {
        // Stores the action and track before sending the user away, because the answer only
        // arrives later in onActivityResult.
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = position;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any answer other than positive clears the pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The settings screen is opened for this app's own package so the
                                // user can grant write-settings there.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.melrilia.nattinatashaaps.apv"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                            }
                            break;
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                });
    }

    /**
     * requestCode is the menu group id and doubles as the permission request code, so
     * onRequestPermissionsResult can tell ringtone, notification and alarm apart. position is
     * the track position.
     */
    private void requestPermissionAndSetAs(int requestCode, int position) {
        // Needs WRITE_EXTERNAL_STORAGE. When it is granted, the file is set at once and the
        // pending pair is cleared. Otherwise a rationale dialog or the system prompt follows, and
        // onRequestPermissionsResult finishes the action.
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = position;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the stored request rather than the parameter, so
                                        // the permission result maps back to the right set-as
                                        // action.
                                        ActivityCompat.requestPermissions(Audio607825.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                    }
                                    break;
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionPosition = -1;
                                    }
                                    break;
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionPosition = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio607825.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case MENU_GROUP_ID_SET_AS_RINGTONE: {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case MENU_GROUP_ID_SET_AS_NOTIFICATION_SOUND: {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case MENU_GROUP_ID_SET_AS_ALARM_SOUND: {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * without a button goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request code is the menu group id. Only a first result of PERMISSION_GRANTED applies the
     * stored track position. The pending pair is cleared afterwards in every case, including codes
     * handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode) {
            case MENU_GROUP_ID_SET_AS_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case MENU_GROUP_ID_SET_AS_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case MENU_GROUP_ID_SET_AS_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Below API 23 (M) settings are always treated as writable. From M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canChange;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canChange = Settings.System.canWrite(this);
        }
        else {
            canChange = true;
        }
        return canChange;
    }

    /**
     * A missing TelephonyManager is treated as a phone-capable device. Only PHONE_TYPE_NONE counts
     * as no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and a phone for ringtones. Each failure shows its own toast. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back
     * through the broadcasts SetRingtoneReceiver listens to.
     */
    private void setAsRingtone(int which, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem trackItem = null;
        if (playlist.isValidIndex(which)) {
            trackItem = playlist.getItem(which);
        }
        if (trackItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (trackItem.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.SetRingtoneService.AUDIO_ITEM", trackItem);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other type throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        final int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * File name for the shared preferences that hold the repeat and shuffle modes.
     */
    private final static String PREFS_NAME = "com.melrilia.nattinatashaaps.apv.AudioActivity";

    /**
     * Group ids for the playback and cache actions dispatched in onContextItemSelected. They are
     * kept apart from 1–4 and 6 used above.
     */
    private static final int MENU_GROUP_ID_AUDIO_PLAY = 14;
    private static final int MENU_GROUP_ID_AUDIO_RESUME = 15;
    private static final int MENU_GROUP_ID_AUDIO_PAUSE = 16;
    private static final int MENU_GROUP_ID_AUDIO_STOP = 17;
    private static final int MENU_GROUP_ID_AUDIO_BEGINNING = 18;
    private static final int MENU_GROUP_ID_AUDIO_DOWNLOAD = 11;
    private static final int MENU_GROUP_ID_AUDIO_QUEUE_DOWNLOAD = 12;
    private static final int MENU_GROUP_ID_AUDIO_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_ID_AUDIO_DELETE_CACHE = 19;

    /**
     * Registered in onStart for the ringtone service's result broadcasts. Both recognised actions
     * return without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrilia.nattinatashaaps.apv.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.melrilia.nattinatashaaps.apv.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded lists replace this screen's playlist
     * and are synced into the service. A missing saved list triggers expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrilia.nattinatashaaps.apv.Audio607825.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // justLoaded is computed before the playlist is replaced. It is true only when the
                // service exists and holds either no list or the same playlist as this screen's
                // old one. That also guarantees audioService is non-null at the setPlaylist call
                // below.
                boolean justLoaded = true;

                if (  (audioService == null)
                        || (  (audioService.getPlaylist() != null)
                           && !audioService.getPlaylist().isSamePlaylist(playlist) ) )
                {
                    justLoaded = false;
                }

                // The modes are read from preferences and applied to the new list, so a freshly
                // loaded file does not override the user's saved shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist current = Audio607825_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only the loaded branch saves again right away. An expansion was already
                    // asked to save through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (justLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }

                    updatePlaybackControls();

                    // Resumes the paused blink when the service is paused on the newly installed
                    // list.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startTitleBlink();
                            }
                        }
                    }
                }
            }
            else if ("com.melrilia.nattinatashaaps.apv.Audio607825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that cannot be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.melrilia.nattinatashaaps.apv.Audio607825.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean justLoaded = true;

                if (  (audioService == null)
                        || (  (audioService.getPlaylist() != null)
                           && !audioService.getPlaylist().isSamePlaylist(playlist) ) )
                {
                    justLoaded = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist current = Audio607825_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (justLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }

                // The spinner is hidden even when the manager delivered no playlist.
                hideRefreshSpinner();
            }
            else if ("com.melrilia.nattinatashaaps.apv.Audio607825.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.melrilia.nattinatashaaps.apv.Audio607825.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen, by hiding the spinner. Other statuses
                // are read and left alone.
                String errorStatus = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // Throws IllegalArgumentException if the status text is not a
                    // PlaylistStatus name. Only ERROR_EXPANDING changes the UI, because
                    // only expansion shows the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                        }
                        break;

                        default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist, so another
     * list's playback cannot rewrite these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.melrilia.nattinatashaaps.apv.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant. valueOf throws otherwise,
                // including for a missing extra.
                String stateCode = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.STATE");

                intent.getIntExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateCode);
                switch (state) {
                    // Preparing shows the service's title and the pause button and starts the time
                    // from 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    // Stopped resets the seek bar and shows play. A real status text is blanked,
                    // while the no_track placeholder stays.
                    case Stopped: {
                        resetSeekAndTime();
                        updatePlayPauseButtons(false);

                        stopTitleBlink();

                        if (  (statusText != null)
                                && !statusText.equals(getString(R.string.no_track)) )
                        {
                            setTrackTitleText("");
                        }
                    }
                    break;

                    // Playing refreshes everything from the service, which also restarts the
                    // once-a-second updater.
                    case Playing: {
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);

                        stopTitleBlink();
                    }
                    break;

                    // Paused shows play and starts the blinking time text.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                    }
                    break;

                    default:
                    break;
                }

                // Rows are redrawn after every state change, so per-row state reflects the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.melrilia.nattinatashaaps.apv.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped while seekBar is null, for example after onStop, until
                // updatePlaybackControls or resetSeekAndTime looks it up again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.melrilia.nattinatashaaps.apv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.melrilia.nattinatashaaps.apv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. Non-empty text is blanked when the
                // service is stopped and the title already shows a real status. For example, a
                // late "Song" after Stop with status "Song" clears the title rather than showing
                // it again.
                String message = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.NOW_PLAYING_TEXT");
                if (  (message != null)
                        && (message.length() != 0) )
                {
                    if (  (audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track)) )
                    {
                        message = "";
                    }
                }
                else {
                    message = getString(R.string.no_track);
                }
                setTrackTitleText(message);
            }
            else if ("com.melrilia.nattinatashaaps.apv.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.melrilia.nattinatashaaps.apv.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title text, and statusText keeps it for
                // recreation.
                String message = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Background reconciliation of cache entries with the current playlist. The activity field
     * must be set before execute, because doInBackground reads the activity's playlist and
     * services off the main thread. A true result makes onPostExecute redraw the rows unless the
     * task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio607825 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist activityPlaylist = activity.playlist;
            boolean changed = false;

            // Does nothing without a playlist and a bound cache service. The branch then depends
            // on whether the audio service is present, because only with it can entries take
            // playback states.
            if ((activityPlaylist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoQueue = CachePrefs.isAutoDownload();

                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in, so the
                    // isSameTrack calls below still have something to compare against.
                    AudioItem currentItem = playingThis
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int max = activity.playlist.size();
                    // isCancelled is checked on each pass, so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; i < max && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.url;
                        boolean itemIsSameAsServiceItem = item.isSameTrack(currentItem);

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // A flagged entry stays flagged only while caching is enabled and its
                            // cached file still exists. In every other case the flag is cleared.
                            if (cacheItem.keep) {
                                if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.filename))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.filename)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // state comes from the cacheItem fetched above. With auto download on,
                            // QUEUED downloadable, non-live items are queued again with the cache
                            // service.
                            CacheItem.CacheState state = cacheItem.state;
                            if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.audioCacheService.queueDownload(item.url);
                                }
                            }
                            else if (  (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingThis || !itemIsSameAsServiceItem) )
                            {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's entry takes the service's playback. Streaming gives
                        // STREAMING, playing a file gives PLAYING, and paused gives PAUSED. A
                        // stopped service leaves the entry as it is.
                        if (playingThis && itemIsSameAsServiceItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the keep flags and DOWNLOADED entries are
                    // reconciled. The continue statements skip entries that need no change, so
                    // changed stays false for them.
                    int max = activity.playlist.size();
                    for (int i = 0; i < max && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.url;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.keep) {
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.filename)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.filename)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Redraws the list only when entries changed, the task was not cancelled, and the
         * RecyclerView still exists.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
