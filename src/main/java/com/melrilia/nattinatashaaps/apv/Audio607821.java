/*
 * Runs a music player screen. It builds or loads a playlist of tracks, shows it in a RecyclerView,
 * and sends play, pause, stop, previous and next requests to AudioService as intents, while
 * staying bound to that service to read its state. When the resource arrays make the playlist
 * expandable, the playlist manager service loads or expands it, and PlaylistManagerReceiver swaps
 * the result in, hands it to the player and redraws the rows; otherwise the list is built at once
 * from the arrays. onStart binds the service and registers three local receivers, and onStop
 * undoes each of these and saves an expandable list, so the two must stay paired. Playback state
 * reaches the controls bar through AudioServiceReceiver and a once-a-second progress runnable, and
 * shuffle and repeat choices live in shared preferences and are copied onto both the activity's
 * list and the service's list.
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, so refreshList passes this one instance to the
 * adapter three times. Each of those callbacks works on the same fields (playlist, audioService,
 * audioCacheService), which is why most handlers first check that the service is bound and playing
 * this same playlist before acting.
 */
public class Audio607821 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener{
    private static boolean enabled = true;
    /**
     * Static, so every instance shares it; in this class it is only used by isParentReachable to
     * decide whether the toolbar can navigate up.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    /**
     * Set in onCreate, before onStart registers receivers on it. All three receivers go through
     * this manager, so the broadcasts they see are local to the app's own process rather than
     * system-wide.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it
     * only when the field is null, and onStop unregisters it and sets it back to null. This
     * pairing is what keeps a second onStart from registering a receiver twice and onStop from
     * unregistering one that was never registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background color of the music controls bar, set in onToolbarSwatchReady only when a real
     * theme color (not -1) arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved and restored with the instance state, and
     * refreshPlaybackUi and the service receiver compare it with the no_track string to decide
     * whether a title from the service should replace what is shown.
     */
    private String statusText;

    /**
     * Looked up lazily and cached; updatePlayPauseButtons keeps exactly one of the two visible
     * when both exist, and onClick tells them apart by view id.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tints for the controls bar. Both start with the same fixed color and are overwritten by
     * applyThemeColors, which onCreate calls; activeTint marks controls and modes that are on,
     * inactiveTint the shuffle and repeat indicators when their mode is off.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * One Toast object created on first use by showToast and reused afterwards, its text replaced
     * on each call, so fast shuffle or repeat toggles update a single toast.
     */
    private Toast toast = null;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * the track info callbacks run on the main thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current phase and then flips blinkVisible, so successive ticks
            // alternate visible and invisible. Nothing happens before the time view has been
            // looked up; stopBlinking later forces the view visible again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: each run reads the position, moves the seek
     * bar and current time label, and reposts itself only if the service is still playing. The
     * loop therefore ends on its own at pause or stop, and refreshPlaybackUi starts it again. It
     * quits early once onStop has cleared seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            SeekBar seekBar = Audio607821.this.seekBar;
            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            // getPosition returns -1 when the service has no position; the label then reads 0:00
            // instead of a formatted time. Example: a position of 75000 ms is passed to
            // TimeFormatter and shown as the formatted time.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Binding callbacks for AudioCacheService. On connect the service object is taken from the
     * LocalBinder, the bound flag is set, the shared audio_cache.dat cache is selected, and then
     * mergeAndDelete is called with this screen's own Audio607821_cache.dat name; the select call
     * comes first, so the merge runs with the shared cache already selected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio607821_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and cacheControl; audioCacheService is left as it was.
            cacheBound = false;
            cacheControl = null;
        }
    };

    /**
     * Inflates the list options menu, then shapes it from flags: share is pinned to the action bar
     * or removed, and the refresh item is kept in refreshItem or removed. A refresh spinner that
     * was asked for before the menu existed (startProgressWhenReady) is started here, since
     * startRefreshAnimation can only attach its progress view once refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Asks the playlist manager service to load the saved Audio607821_playlist.json, passing
     * maxAgeMilliSecs as the MAX_AGE_MILLISECS extra. onCreate passes one day normally and 0 while
     * a track info dialog is being restored, and onRestart passes one day. The answer arrives
     * later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver; the
     * second leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager.action.LOAD", null, this, Audio607821_PlaylistManager.class);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", "Audio607821_playlist.json");
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Builds share text for one item. Example: title Song, artist A, year 1999 and no album gives
     * Song (A, 1999); a remote item then gets a space and its url appended. With no title the url
     * alone is used, with neither tags nor parenthesis. The result is wrapped in the listening_to
     * string, or is empty when item is null or nothing could be built.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title == null || title.length() <= 0) {
                if (item.url != null && item.url.length() > 0) {
                    title = item.url;
                } else {
                    title = "";
                }
            } else {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                // Only fields that are present go in, joined by a comma and space, so there are no
                // empty slots: album Best and year 1999 with no artist give (Best, 1999), and year
                // alone gives (1999).
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += item.artist;
                        if (hasAlbum) {
                            title += ", " + item.album;
                        }
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        title += item.album;
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasYear) {
                        title += item.year;
                    }
                    title += ")";
                }
                // For remote items the url follows the title after a single space; the space is
                // skipped only if the title built so far is empty.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            }
            text = title;
        }

        // An empty text returns an empty string rather than the formatted listening_to text; both
        // share paths replace that empty result with the app name.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Sets up the controls and the list, restores the track info and title state, then chooses how
     * the playlist is obtained. If the playlist manager is already busy, only the refresh flags
     * are rebuilt and the activity waits for the manager's broadcast; otherwise an expandable
     * playlist is loaded from the saved file, while a plain one is built at once from resource
     * arrays and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio607821_activity_title);

        // The controls layout is inflated into the stub. setInflatedId(NO_ID) makes the inflated
        // root keep the id from its own layout instead of taking one from the stub; the play,
        // pause and other child ids looked up below are unaffected either way.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached; both play and pause route to
        // onClick, which separates them by view id.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // prev, next, shuffle and repeat are not cached: onClick identifies them by id, and the
        // indicator updaters look them up again each time they run.
        ImageButton buttonView = findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        // The recycler view has to be present in audio_main: unlike the buttons it is used without
        // a null check here and in later handlers such as playTrack and refreshPlaybackUi.
        this.recyclerView = findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change the size of the recycler view
        // itself, so data updates do not force a relayout of its parent.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager (this.layoutManager);

        // -1 means no theme color has been set; the app default is used then.
        if (this.themeColor == -1) {
            this.themeColor = AppInfo.getDefaultColor(this);
        }

        // True when, at save time, a track info dialog was showing or its lookup was still
        // pending. When either is true, the load below passes 0 instead of one day as the maximum
        // age.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = this.showingTrackInfo;
            // Keys here must match those written in onSaveInstanceState; an absent key silently
            // yields null, false or the given default.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showingInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring statusText through setTrackTitle puts the last title back on screen before
            // the service is bound again.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to start once both the playlist and the service are ready; -1 means
            // none. refreshList and the service connection callback both consume it and reset it
            // to -1.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared at creation; refreshList and the connection callback start track 0 only while
        // this is true.
        this.pendingAutoPlay = false;
        // When the manager service is still loading or expanding, for example after a rotation, no
        // second load is started; the else branch below only rebuilds the refresh state and waits
        // for the broadcast.
        if (!Audio607821_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track types and track files arrays; an expandable
            // playlist is obtained through the manager service and needs the refresh action.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio607821_track_types, R.array.Audio607821_track_files);
            if (this.playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMilliSecs = 0;
                if (!this.showingTrackInfo && !showingInfo) {
                    maxAgeMilliSecs = PLAYLIST_MAX_AGE_MILLISECS;
                }
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // A non-expandable list needs no service: the expander builds it from the files,
                // titles, descriptions and types arrays with the saved shuffle and repeat modes,
                // under the same fixed id Audio607821/playlist_2 that expandPlaylist uses, and
                // refreshList shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio607821/playlist_2";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio607821_track_files, R.array.Audio607821_track_titles, R.array.Audio607821_track_descriptions, R.array.Audio607821_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.activityClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes the flags; after a restore the saved NeedRefreshAction
            // and PlaylistIsExpandable values are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio607821_track_types, R.array.Audio607821_track_files);
            }
            // During an expansion the refresh spinner is requested now. With the menu not built
            // yet this only sets startProgressWhenReady, which onCreateOptionsMenu then acts on.
            if (Audio607821_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors read the control color from the toolbar theme;
        // onToolbarSwatchReady reapplies the tints once a real color is known.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same content container that onCreate used, after the base class's
        // delayed ad step.
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the menu items this screen adds. Items marked handled return true; everything else,
     * including the two shuffle choices, also goes on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (this.audioService != null) {
                    // Stop is sent as a start request aimed at the service's own class, with the
                    // action string the service itself reports.
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                // Scrolls to the current track only when the service is playing this same list and
                // is not stopped; the first check also guarantees audioService is non-null before
                // isStopped is called. Otherwise a toast says there is no current track.
                if (isPlayingCurrentPlaylist() && !this.audioService.isStopped()) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // The scroll position is saved first so that refreshList, run when the expanded list
            // comes back, can restore it; expandPlaylist then starts the manager and the refresh
            // spinner.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Prefers the service's live title: with a track loaded, the text is listening_to with
            // that title (unless it is the no_track text), plus the url for remote items. Without
            // a track it falls back to the list's current item through buildNowPlayingText, and
            // finally to listening_to with the app name.
            case R.id.share: {
                String shareBody = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlayingText = this.audioService.getTrackTitle();
                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        if (!nowPlayingText.equals(getString(R.string.no_track))) {
                            shareBody = getString(R.string.listening_to, nowPlayingText);
                        }
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareBody.length() > 0) {
                            shareBody += " ";
                        }
                        shareBody += currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1 ) {
                    shareBody = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareBody.length() == 0) {
                    shareBody = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the current shuffle and repeat modes each time the
        // menu opens, so the check marks follow changes made through the indicator buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleModeItem = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // Starts at the off entry; each repeat mode then maps to its own submenu id.
                int repeatId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(repeatId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        final Playlist playlist = this.playlist;
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(GROUP_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(GROUP_SET_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(GROUP_SET_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            menu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id. Every group handled here returns true, and unknown groups go to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Context items carry the chosen action in their group id and the playlist index in their
        // item id, as added in onCreateContextMenu. An item id of -1 is not one of these.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // Track info stores the item and opens the progress dialog. onPrepareDialog for that
        // dialog starts the lookup from trackInfoItem, so the field must be set before showDialog
        // is called.
        if (item.getGroupId() == GROUP_TRACK_INFO) {
            final Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(id);
                if (selectedItem != null) {
                    this.trackInfoItem = selectedItem;
                    showDialog(DIALOG_GET_TRACK_INFORMATION);
                }
            }
            return true;
        }

        switch (item.getGroupId()) {
            // Setting a sound needs two grants, in order: write-settings first, through the system
            // screen, then storage. The pending action and index survive those round trips in
            // pendingRequestType and pendingItemId.
            case GROUP_SET_RINGTONE: {
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_SET_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, id);
                    }
                }
                break;
            }

            case GROUP_SET_NOTIFICATION: {
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_SET_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, id);
                    }
                }
                break;
            }

            case GROUP_SET_ALARM: {
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_SET_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, id);
                    }
                }
                break;
            }

            // Shares the tapped track's text, or listening_to with the app name when none can be
            // built; a missing item or playlist shows a toast instead of opening the share
            // chooser.
            case GROUP_SHARE: {
                if (this.shareEnabled) {
                    Intent sharingIntent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(id);
                        if (selectedItem != null) {
                            String shareBody = buildNowPlayingText(selectedItem);
                            if (shareBody.length() == 0) {
                                shareBody = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            }

            // Downloads a non-live, downloadable item and plays it when done. A PLAY intent for
            // AudioService carrying the track index, playlist id, manager prefix, title and a
            // pending load intent for the saved playlist is wrapped in a PendingIntent and handed
            // to the cache service, directly when it is bound or through a DOWNLOAD intent
            // otherwise.
            case GROUP_MEDIA_CACHE: {
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                        // Fresh request codes from IdGenerator keep the two PendingIntents apart;
                        // the system hands back an existing PendingIntent when request code and
                        // intent match.
                        int requestCode = IdGenerator.nextId();
                        Playlist playlist = this.playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.melrilia.nattinatashaaps.apv.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYLIST_MANAGER_PREFIX", Audio607821_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio607821_PlaylistManager.buildLoadIntent(this, "Audio607821_playlist.json");
                        playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(selectedItem.url, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.melrilia.nattinatashaaps.apv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // The same download without playback: a bound cache service just queues the url;
            // otherwise a DOWNLOAD intent with AUTOPLAY false starts the service.
            case GROUP_MEDIA_CACHE_DONT_PLAY: {
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.melrilia.nattinatashaaps.apv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI", selectedItem.url);
                            downloadIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.queueDownload(selectedItem.url);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it the choice does nothing.
            case GROUP_MEDIA_CACHE_CANCEL: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(id);
                    if (selectedItem != null) {
                        this.audioCacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;
            }

            // Both play groups play the tapped track exactly as a row click does.
            case GROUP_PLAY:
            case GROUP_PLAY_SINGLE: {
                this.playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only if the service is on this same list and the chosen row is
            // its current track. A pending seek of 0 and no restart on play are set on the service
            // before the request is sent.
            case GROUP_PAUSE: {
                final Playlist playlist = this.playlist;
                final AudioService audioService = this.audioService;
                boolean isPlaylistActive = audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id);
                if (isPlaylistActive) {
                    audioService.pendingSeekPosition = 0;
                    audioService.setRestartOnPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case GROUP_STOP: {
                final Playlist playlist = this.playlist;
                final AudioService audioService = this.audioService;
                boolean isPlaylistActive = audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id);
                if (isPlaylistActive) {
                    audioService.pendingSeekPosition = 0;
                    audioService.setRestartOnPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // For the current track of this list, the service seeks to 0 and the cached position
            // is reset too; for any other track only the cached position is reset, which needs the
            // cache service. The rows are redrawn only when something changed, so their shown
            // positions update.
            case GROUP_RESTART: {
                final Playlist playlist = this.playlist;
                final AudioService audioService = this.audioService;
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setRestartOnPlay(false);
                        audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemPosition(playlist.getUrl(id), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemPosition(playlist.getUrl(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy of the item's file, through the bound service or with a
            // DELETE intent when it is not bound.
            case GROUP_MEDIA_UNCACHE: {
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(id);
                    if (selectedItem != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.melrilia.nattinatashaaps.apv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI", selectedItem.url);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCachedFile(selectedItem.url);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Writes the track info dialog state, the refresh flags and the title under the keys onCreate
     * reads back. The scroll offset is taken from the live dialog only while it is showing;
     * otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a pending lookup is saved; after a restore a non-null item makes onCreate treat the
        // info dialog as showing.
        if (this.trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Compared by isNewHtml: a live item whose url equals this value gets empty metadata at once
     * instead of a new HTTP lookup. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment the info dialog is shown until it is confirmed or cancelled; saved so
     * that onCreate knows a dialog is up.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is non-null only while a lookup is pending and is
     * cleared by each completion path, by cancelling the progress dialog and by onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * Values shown by the info dialog; onPrepareDialog hides each section whose value is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Content view of the info dialog, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Receives asset or file tag lookups for one item and turns the result into the info dialog. A
     * null TrackInfo is passed on as all-null fields, so the dialog falls back to the item's own
     * title and description.
     */
    private class AudioItemInfoCallback implements TrackDetailsListener {
        private AndromoActivity activity;
        private AudioItem item;

        public AudioItemInfoCallback(AndromoActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo t) {
            complete(t == null ? null : t.title, t == null ? null : t.album,
                    t == null ? null : t.artist, t == null ? null : t.year);
        }

        /**
         * Clears the task and the pending item at once, then, through the handler on the main
         * thread, swaps the progress dialog for the info dialog. An empty title falls back to the
         * item's title, and the shoutcast text is set empty so that section stays hidden.
         */
        public void complete(final String title, final String album, final String artist, final String year) {
            trackInfoTask = null;
            trackInfoItem = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFORMATION);
                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Running lookup, if any; kept so that cancelling the progress dialog and onDestroy can stop
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Builds the two managed dialogs once per id. Their contents are filled in onPrepareDialog,
     * which the framework runs each time showDialog is called, including for a dialog created
     * earlier.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_DIALOG: {
                // Inflated without a parent because the alert dialog attaches it; the reference is
                // kept for onPrepareDialog and the scroll offset save.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both confirming and cancelling clear showingTrackInfo, so a
                                // later save does not restore a dialog that was closed.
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
                break;
            }

            case DIALOG_GET_TRACK_INFORMATION: {
                final ProgressDialog.OnCancelListener cancelListener =
                        new ProgressDialog.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the lookup with interruption, drops the pending
                                // item and removes the dialog, so the next showDialog creates a
                                // new one instead of reusing it.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFORMATION);
                                }
                            }

                        };
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(cancelListener);
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView titleText;

        switch (id) {
            case DIALOG_TRACK_INFO_DIALOG: {
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    break;
                }
                titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = this.trackInfoTitle;
                    // A missing or empty title shows the track_has_no_title text rather than a
                    // blank header.
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                // A missing value hides the heading, divider line and text together so no empty
                // label remains; a present one makes all three visible again, since the same view
                // can be reused for another track.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied through a post on the scroll view, so
                        // it runs later, after the new description text has been laid out.
                        final ScrollView scroll = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DIALOG_GET_TRACK_INFORMATION: {
                final AudioItem item = this.trackInfoItem;
                // With nothing to fetch, the progress dialog is removed through the handler, with an
                // error toast, after this prepare call has returned.
                if (item == null) {
                    if (this.handler != null) {
                        this.handler.post(new TrackInfoErrorRunnable(this));
                    }
                    break;
                }
                // Live streams get HTTP metadata unless their url is the remembered failing one,
                // in which case the dialog opens at once with empty metadata. Other items read
                // their tags: assets through a file descriptor, everything else by url.
                boolean isMetadataItem = item.source.isLive();
                if (isMetadataItem) {
                    if (isNewHtml(item.url)) {
                        this.trackInfoItem = item;
                        AudioItemLoadCallback callback = new AudioItemLoadCallback(this, item);
                        HttpTrackInfoTask metadataTask = new HttpTrackInfoTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {item.url});
                    } else {
                        this.showTrackInfo(item, MediaInfo.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    AudioItemInfoCallback callback = new AudioItemInfoCallback(this, item);
                    boolean isAsset = item.isAsset();
                    if (isAsset) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.url;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Assets live under the playlist's folder when one is set: folder
                            // music and file a.mp3 give music/a.mp3, while a null or empty folder
                            // uses the file name alone.
                            String assetName = folder != null && !"".equals(folder) ?
                                    folder + "/" + fileName : fileName;
                            AssetFileDescriptor afd = this.getAssets().openFd(assetName);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            final Handler handler = this.handler;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, MediaInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataTask infoTask = new MetadataTask(callback);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[] {item.url});
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Set when the framework asks for a non-configuration instance, which happens around a
     * configuration change, and reset in onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Back from the stopped state, an expandable list is refreshed according to the manager's
     * recorded status: EXPANDED triggers a new expansion and SAVED a reload of the file with the
     * one-day limit; any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio607821_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving the scroll position here means restoreListPosition finds it on the next
        // refreshList.
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Reads the player type, binds AudioService unless bound or binding already, registers the
     * three local receivers, and redraws the controls from whatever state is known. The binding
     * flag stops a second bind request while the first connection is still pending.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceConnected && !this.serviceBinding) {
            this.serviceBinding = true;
            // BIND_AUTO_CREATE creates the service for the binding if it is not running; the START
            // action and player type 0 travel in the bind intent.
            Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrilia.nattinatashaaps.apv.broadcast.STATE_CHANGED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.broadcast.TRACK_CHANGED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrilia.nattinatashaaps.apv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melrilia.nattinatashaaps.apv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers, and forgets the title and seek bar views so
     * that the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio607821_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding also covers a bind still pending, since bindService was already called in that
        // case; both flags are reset so onStart binds again.
        if (this.serviceConnected || this.serviceBinding) {
            unbindService(this.audioConnection);
            this.serviceConnected = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;

        // Also clears startProgressWhenReady, so a spinner request does not carry over to the next
        // time the menu is built.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        // Cancels any running info lookup and clears the pending item and the service reference
        // before the base class tears the activity down.
        TrackInfoTask task = this.trackInfoTask;
        if (task != null) {
            task.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Blink phase: the visibility the blink timer applies on its next tick.
     */
    private boolean blinkVisible = false;

    /**
     * Returns audio_event: the fixed word Audio lowercased with _event appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Marks the index as current in the activity's list, then, if the adapter has an item there
     * and the service reference is set, hands the service this list and sends a PLAY request for
     * that index. Without a live connection a new bind is started; otherwise the controls are
     * redrawn at once.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            AudioService audioService = this.audioService;
            audioService.setPlaylist(this.playlist);
            audioService.pendingSeekPosition = 0;
            audioService.setRestartOnPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes refreshPlaybackUi take the title from the service instead
            // of keeping the one on screen, and makes setTrackTitle look the view up again.
            this.titleView = null;
            if (!this.serviceConnected) {
                this.serviceBinding = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * True when a spinner was asked for before refreshItem existed; onCreateOptionsMenu starts it
     * then.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps the refresh item; onCreate sets it for expandable playlists and it is
     * saved with the instance state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    @Override
    protected void onToolbarSwatchReady(int themeColor, int primaryColor) {
        if (themeColor != -1) {
            this.toolbarColor = themeColor;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    /**
     * Works out the active tint (the given color, or the toolbar theme's control color when -1)
     * and an inactive tint derived from it, then applies them. When the toolbar theme attribute
     * resolves to 0, activeTint keeps its previous value and inactiveTint becomes equal to it.
     * Shuffle and repeat start with the inactive tint until their indicator updaters recolor them.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int themeStyle = ThemeUtils.resolveTheme(this, theme);
                textColor = ThemeUtils.getControlColor(themeStyle);
                this.activeTint = textColor;
            }
        } else {
            this.activeTint = textColor;
        }

        this.inactiveTint = this.activeTint;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int themeStyle = ThemeUtils.resolveTheme(this, theme);
            this.inactiveTint = ThemeUtils.getInactiveColor(themeStyle, this.activeTint);
        }

        ImageView icon = findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.activeTint);
        }
        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.activeTint);
        }
        icon = findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.activeTint);
        }
    }

    /**
     * Puts a progress view on the refresh item; without the item yet, it records the wish in
     * startProgressWhenReady so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshAnimation() {
        boolean tryAgain = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            tryAgain = false;
        }
        this.startProgressWhenReady = tryAgain;
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use or gives the existing one the new list, restores the saved
     * scroll position, then consumes a pending autoplay. Nothing happens before the recycler view
     * exists, and autoplay needs both a playlist and the service.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    this.playlist, R.layout.audio_list_row_audio607821));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();

        final Playlist playlist = this.playlist;
        if (playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final Playlist serviceList = this.audioService.getPlaylist();
                boolean isSameList = playlist.isSamePlaylist(serviceList);
                // Autoplay starts only if the service is stopped, or is paused on a different
                // list. Either way the request is cleared below, so a later refresh does not
                // replay it.
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !isSameList)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.pendingAutoPlay = false;
            } else if (this.pendingAutoPlay) {
                final Playlist serviceList = this.audioService.getPlaylist();
                boolean isSameList = playlist.isSamePlaylist(serviceList);
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    private int autoPlayTrack = -1;

    private boolean pendingAutoPlay;
    private boolean playlistExpandable;

    /**
     * Publishes a playlist built by the expander, with the fixed id and the current modes, to the
     * manager through setCurrentPlaylist, then asks the manager to expand it from the four
     * resource arrays and save the result to the playlist file. The outcome comes back as
     * PLAYLIST_EXPANDED or an ERROR status, and the refresh spinner runs until one of them
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio607821_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio607821/playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio607821_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio607821_track_files);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio607821_track_titles);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio607821_track_descriptions);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio607821_track_types);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", "Audio607821_playlist.json");
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows live stream info: clears the pending lookup, then on the handler replaces the progress
     * dialog with the info dialog. Real metadata puts the stream title below the item title after
     * two line breaks and fills the status section with online state, listener counts and bitrate;
     * null or MediaInfo.empty() leaves only the title and description.
     */
    void showTrackInfo(final AudioItem item, final MediaInfo metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFORMATION);
                    String line = System.getProperty("line.separator");
                    String metaText = "";
                    // MediaInfo.empty() is compared by identity, so only that exact object counts
                    // as no metadata.
                    boolean showSummary = metadata != null && metadata != MediaInfo.empty();
                    if (showSummary) {
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    line + line + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A streamStatus of 0 reads as offline and any other value as online; each
                        // figure goes on its own line.
                        metaText =
                                getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + line
                                        + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                        + line
                                        + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                        + line
                                        + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                        + line
                                        + getString(R.string.metadata_bitrate, metadata.bitrate)
                                ;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = metaText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_DIALOG);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * True for any non-null url other than lastBadHtml; a null url is never new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Group ids for context items; onContextItemSelected switches on them, so each value must
     * differ from the others. Track info (6) is tested before the switch.
     */
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_SINGLE = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_MEDIA_CACHE = 11;
    private static final int GROUP_MEDIA_CACHE_DONT_PLAY = 12;
    private static final int GROUP_MEDIA_CACHE_CANCEL = 13;
    private static final int GROUP_MEDIA_UNCACHE = 19;

    /**
     * Storage permission request codes. They are also stored in pendingRequestType, so the same
     * value reaches onRequestPermissionsResult and selects the sound type there.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Maximum age of the saved playlist: one day.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Switches for the context menu entries and the share toolbar item; all are on as written.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    @Override
    public void onItemClick(int itemIndex) {
        // A negative index, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * From Android 6.0 changing system sounds needs the special write-settings grant, checked with
     * Settings.System.canWrite; older versions report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Returns false only when the telephony manager reports PHONE_TYPE_NONE; a missing manager
     * gives true.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            int simState = (TelephonyManager.PHONE_TYPE_NONE == telMgr.getPhoneType()) ?
                    TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY;
            if (simState == TelephonyManager.SIM_STATE_ABSENT) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument; back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets the sound at once when storage access is granted and clears the pending request.
     * Otherwise it asks for the permission, after an explanation dialog when the system says one
     * should be shown; the request code is the action, so onRequestPermissionsResult can finish
     * the job with pendingItemId.
     */
    private void checkStoragePermissionAndSet(int action, int id) {

        // Stored first because both permission paths finish later and read these fields.
        this.pendingRequestType = action;
        this.pendingItemId = id;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (action) {
                case REQUEST_SET_RINGTONE:
                    setAudioAs(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAudioAs(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAudioAs(id, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingRequestType = -1;
            this.pendingItemId = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the action (REQUEST_SET_*), so
                                        // onRequestPermissionsResult can map it back to the
                                        // ringtone type. The track index comes from
                                        // pendingItemId.
                                        ActivityCompat.requestPermissions(Audio607821.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        }
    }

    /**
     * -1 means no request in flight; each ending path resets it to -1 together with pendingItemId.
     */
    private int pendingRequestType = -1;

    private int pendingItemId = -1;

    /**
     * Explains the write-settings need; on confirm it opens the system screen for this package,
     * and the answer arrives in onActivityResult under REQUEST_WRITE_SETTINGS, which then moves on
     * to the storage check.
     */
    private void requestWriteSettingsPermission(int action, int id) {

        this.pendingRequestType = action;
        this.pendingItemId = id;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: scheme with this app's package name opens the
                                // settings screen for this app.
                                grantIntent.setData(Uri.parse("package:" + PACKAGE_NAME));
                                startActivityForResult(grantIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code from the system screen is not used; the grant is checked again directly
        // with canWriteSettings, and a missing grant drops the pending request.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (this.pendingRequestType != -1 && this.pendingItemId != -1) {
                        checkStoragePermissionAndSet(this.pendingRequestType, this.pendingItemId);
                    }
                } else {
                    this.pendingRequestType = -1;
                    this.pendingItemId = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the sound only if the first result is a grant; an empty result array, as for an
     * interrupted request, sets nothing. The pending fields are cleared for every code, including
     * codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingItemId = -1;
    }

    /**
     * Checks, in order: storage mounted, a playlist, a valid item, not a live stream, and for
     * ringtones telephony; the first failure shows a toast naming the sound type. Passing all, it
     * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAudioAs(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        Playlist playlist = this.playlist;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.melrilia.nattinatashaaps.apv.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.melrilia.nattinatashaaps.apv.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.melrilia.nattinatashaaps.apv.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
    }

    /**
     * Routes the control buttons by view id. Play, pause and stop go to the service as intents;
     * when the service is on another list, prev and next only move this list's current index and
     * redraw the rows, without playing anything.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                final AudioService service = this.audioService;
                service.setPlaylist(this.playlist);
                service.pendingSeekPosition = 0;
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                // With no playlist, index 0 is sent.
                int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TRACK_INDEX", index);
                intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                final AudioService service = this.audioService;
                Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // isPlayingCurrentPlaylist also guarantees audioService is non-null before it is used
            // here.
            if (isPlayingCurrentPlaylist()) {
                final AudioService service = this.audioService;
                Intent intent = new Intent(service.getPrevAction(), null, this, service.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                final AudioService service = this.audioService;
                Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF, each step with its own toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
            }
        }
    }

    /**
     * Shuffle on applies the active tint to the current drawable; off, or any other mode, resets
     * the shuffle icon and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }

        int tintColor = 0;

        switch (shuffleMode) {
            case SHUFFLE:
                tintColor = this.activeTint;
                break;
            case SEQUENTIAL:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tintColor = this.inactiveTint;
                break;
            default:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tintColor = this.inactiveTint;
                break;
        }
        button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the activity's list and to the service's list, shuffling on SHUFFLE. The
     * service list is shuffled only when there is no activity list or isSameTracks reports
     * different tracks. The mode is then stored as PLAYLIST_MODE, which getShuffleMode reads
     * first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist serviceList = null;
        Playlist shufflePlaylist = this.playlist;
        if (shufflePlaylist != null) {
            shufflePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                shufflePlaylist.shuffle();
            }
        }
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (shufflePlaylist != null ? !serviceList.isSameTracks(shufflePlaylist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS and OFF show the plain repeat icon and ONE_TRACK the repeat-one icon; both
     * repeating modes end with the active tint and OFF with the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }

        int indicatorId = 0;
        int tintColor = 0;

        switch (repeatMode) {
            case ALL_TRACKS:
                indicatorId = R.drawable.ic_repeat_black_24dp;
                indicator.setImageDrawable(this.getResources().getDrawable(indicatorId));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                tintColor = this.activeTint;
                break;
            case ONE_TRACK:
                indicatorId = R.drawable.ic_repeat_one_black_24dp;
                indicator.setImageDrawable(this.getResources().getDrawable(indicatorId));
                tintColor = this.activeTint;
                break;
            case OFF:
                indicatorId = R.drawable.ic_repeat_black_24dp;
                indicator.setImageDrawable(this.getResources().getDrawable(indicatorId));
                tintColor = this.inactiveTint;
                break;
            default:
                indicatorId = R.drawable.ic_repeat_black_24dp;
                indicator.setImageDrawable(this.getResources().getDrawable(indicatorId));
                tintColor = this.inactiveTint;
                break;
        }
        indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on the service and on the activity's list, updates the icon and stores the
     * name as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        AudioService audioService = this.audioService;
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        final Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Private preference file holding PLAYLIST_MODE and REPEAT_MODE; any code in the app opening
     * the same name shares these values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.melrilia.nattinatashaaps.apv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. getSavedRepeatMode returns OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks below apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text names no RepeatMode constant, so
     * whatever is written under REPEAT_MODE must stay an enum name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String pref = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(pref);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String pref = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(pref);
        }
        return shuffleMode;
    }

    /**
     * Only acts once the time view has been looked up; the time is left visible so a stopped blink
     * never hides it.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the view up on first use and caches it.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }
    /**
     * True only when the service is set and its list is the same playlist as this one; most
     * playback UI paths and buttons check it first.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Scrolls to the row saved by saveListPosition, 0 by default; these are the activity's own
     * preferences, separate from getPrefs.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, storing -1 (no fully visible row, as with an empty list)
     * as 0, plus the playlist's playback state name and current index.
     */
    private void saveListPosition() {
        LinearLayoutManager lm = layoutManager;
        if (lm != null) {
            int index = lm.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with files on disk and with what the service
     * is playing, then redraws the rows if any flag or state changed. fileExists is false whenever
     * caching is off, so with caching off every kept item loses its keep flag and every downloaded
     * one goes back to NONE.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio607821 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean flagsChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepAll = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownload();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another list, currentItem is AudioItem.empty(), so no row is treated as
                    // the playing track.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !(isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        boolean isSameItem = item.isSameTrack(currentItem);

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.keep) {
                                boolean fileExists = keepAll
                                        && activity.audioCacheService != null
                                        && cacheItem.filename != null
                                        && cacheItem.filename.length() > 0
                                        && new File(activity.audioCacheService.getItemPath(cacheItem.filename)).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    flagsChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = keepAll
                                        && activity.audioCacheService != null
                                        && cacheItem.filename != null
                                        && cacheItem.filename.length() > 0
                                        && new File(activity.audioCacheService.getItemPath(cacheItem.filename)).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                flagsChanged = true;
                            }
                            CacheItem.CacheState itemState = cacheItem.state;
                            // With auto download on, queued playable, non-live items are queued
                            // again. A PLAYING or STREAMING entry that is not the service's
                            // current item is marked STOPPED.
                            if (autoDownload && (itemState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.audioCacheService.queueDownload(item.url);
                                }
                            } else if (((itemState == CacheItem.CacheState.PLAYING)
                                    || (itemState == CacheItem.CacheState.STREAMING))
                                    && (!isSamePlaylist || !isSameItem)) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                flagsChanged = true;
                            }
                        }

                        // The service's current track takes STREAMING, PLAYING or PAUSED from the
                        // live service state; a stopped service leaves its state unchanged.
                        if (isSamePlaylist && isSameItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                }
                                flagsChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                flagsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no playback states are changed.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !(isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.keep) {
                                boolean fileExists = keepAll
                                        && activity.audioCacheService != null
                                        && cacheItem.filename != null
                                        && cacheItem.filename.length() > 0
                                        && new File(activity.audioCacheService.getItemPath(cacheItem.filename)).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    flagsChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = keepAll
                                        && activity.audioCacheService != null
                                        && cacheItem.filename != null
                                        && cacheItem.filename.length() > 0
                                        && new File(activity.audioCacheService.getItemPath(cacheItem.filename)).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                flagsChanged = true;
                            }
                        }
                    }
                }
            }

            return flagsChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean, so the cast holds; a cancelled task does not
            // redraw.
            boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Both flags are cleared only in onStop; either being true keeps onStart from binding again.
     */
    private boolean serviceBinding = false;
    private boolean serviceConnected = false;
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        // On connect: keeps the service, redraws the controls, resumes blinking if paused on this
        // list, then reconciles lists. An empty service gets this list; a service already on the
        // same playlist replaces this activity's list with its own object. A pending autoplay is
        // then started and the indicators redrawn.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceConnected = true;
            refreshPlaybackUi();

            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (Audio607821.this.playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(Audio607821.this.playlist);
                    audioService.pendingSeekPosition = 0;
                    audioService.setRestartOnPlay(false);
                } else if (Audio607821.this.playlist.isSamePlaylist(serviceList)) {
                    // Adopting the service's object means later index changes made here act on the
                    // list the service plays.
                    Audio607821.this.playlist = serviceList;
                    audioService.pendingSeekPosition = 0;
                    audioService.setRestartOnPlay(false);
                    RecyclerView.Adapter rvAdapter = Audio607821.this.recyclerView.getAdapter();
                    PlaylistAdapter adapter = rvAdapter != null ?
                            ((PlaylistAdapter)rvAdapter) : null;
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService keeps its reference; with serviceConnected false, playTrack binds
            // again.
            serviceConnected = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheControl cacheControl;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Redraws the controls bar from the service. With no service or another list playing,
     * everything resets to 0:00 and no_track. Otherwise it sets the bar's maximum to the duration,
     * the two times and the title when none is shown, starts the progress loop if playing, and
     * reattaches the seek listener.
     */
    private void refreshPlaybackUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }

        if (this.audioService == null || !isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        this.seekBar.setEnabled(true);

        if (this.audioService.hasTrack()) {
            int duration;

            this.seekBar.setMax(this.audioService.getDuration());
            // The title comes from the service only when no title view is cached, no status exists
            // or the status is no_track, so titles set by broadcasts are not overwritten on each
            // refresh.
            if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(this.audioService.getTrackTitle());
            }

            int position = this.audioService.getPosition();
            String progress;
            if (position != -1) {
                this.seekBar.setProgress(position);
                progress = TimeFormatter.format(position);
            } else {
                this.seekBar.setProgress(0);
                progress = "0:00";
            }
            setCurrentTime(progress);
            duration = this.audioService.getDuration();
            String durationText;
            if (duration != -1) {
                durationText = TimeFormatter.format(duration);
            } else {
                durationText = "0:00";
            }
            setTotalTime(durationText);

            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressRunnable, 1000);
            }
        } else {
            this.seekBar.setProgress(0);
        }

        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; setProgress calls from the progress loop arrive with
                // fromUser false. When another list is playing, the time label moves but the
                // service is not told.
                if (fromUser && Audio607821.this.audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        Audio607821.this.audioService.seekTo(progress);
                    }
                    Audio607821.this.setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());

    }

    /**
     * Shows pause while this list is playing and play otherwise, so one of the two is visible
     * whenever both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isAudioPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isAudioPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isAudioPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the text in statusText even when the title view cannot be found.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Hands a newly loaded list to the service while keeping its place. If the service list
     * matches this.playlist, list only gets the playback state. If it is instead the same playlist
     * as list, list's current index moves to the service's track, for example index 2 when the
     * service's current item now sits at position 2. Another playlist ends the method without
     * handing over.
     */
    private void applyPlaylist(Playlist list) {
        if (this.audioService == null || list == null) {
            return;
        }

        Playlist serviceList = this.audioService.getPlaylist();
        if (serviceList != null) {
            // Playlist.resetIdGenerator() runs only when the service already has a list. A null
            // service list skips straight to the hand-over at the end.
            Playlist.resetIdGenerator();

            boolean matched = serviceList.matches(this.playlist);
            if (!matched) {
                boolean isSameList = serviceList.isSamePlaylist(list);
                if (isSameList) {
                    int serviceIndex = serviceList.getCurrentIndex();
                    boolean isSameTrack = serviceIndex != -1 &&
                            AudioItem.areSame(serviceList.getItem(serviceIndex),
                                    audioService.getCurrentItem());
                    if (!isSameTrack) {
                        AudioItem item = this.audioService.getCurrentItem();
                        serviceIndex = -1;
                        if (item != null) {
                            int newIndex = list.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = list.indexOfUrl(item.url);
                            }
                            serviceIndex = newIndex;
                        }
                    }

                    // An index of -1 or out of range leaves list's current index as it was.
                    if (list.isValidIndex(serviceIndex)) {
                        list.setCurrentIndex(serviceIndex);
                    }
                } else {
                    return;
                }
            }

            list.playbackState = this.audioService.getState();
        }

        this.audioService.setPlaylist(list);
        this.audioService.pendingSeekPosition = 0;
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED adopt the manager's current playlist
     * with the saved modes, hand it to the service and redraw the rows; LOADED also saves it and
     * refreshes the controls. NOT_LOADED starts an expansion, and EXPANDED and ERROR_EXPANDING
     * stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // applyToPlayer is decided before this.playlist is replaced: it is true only if
                // the service has no list or is already on the current one, so a service playing
                // another list is left alone.
                boolean applyToPlayer = true;
                if (audioService == null ||
                        !(audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    applyToPlayer = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedList = Audio607821_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after a load writes the list back to the file with the modes
                    // just applied.
                    savePlaylist();

                    if (applyToPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean applyToPlayer = true;
                if (audioService == null ||
                        !(audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    applyToPlayer = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedList = Audio607821_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (applyToPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service plays this
     * activity's playlist; broadcasts about another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.melrilia.nattinatashaaps.apv.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.STATE");
                intent.getIntExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYER_TYPE", 0);
                // STATE must name a PlaybackState for valueOf. Stopped resets position and buttons
                // and blanks the title unless it shows no_track; Preparing shows the new title
                // with pause visible; Playing redraws fully; Paused shows play and starts the
                // blinking time.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // The rows are redrawn after each state change so row states follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melrilia.nattinatashaaps.apv.broadcast.POSITION_CHANGED".equals(action)) {

                // The seek position defaults to 0 when the extra is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.melrilia.nattinatashaaps.apv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.melrilia.nattinatashaaps.apv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty text shows no_track. A non-empty one is blanked when the service is
                // stopped and the shown status is something other than no_track.
                String title = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);

            } else if ("com.melrilia.nattinatashaaps.apv.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.melrilia.nattinatashaaps.apv.broadcast.ERROR".equals(action)) {

                // An error message from the service replaces the track title.
                String message = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws, so callers pass only the
     * three types used here.
     */
    private String getSoundTypeName(int type) {
        int titleId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(titleId);
    }

    /**
     * Publishes this.playlist to the manager through setCurrentPlaylist before starting the SAVE
     * request, since the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager.action.SAVE", null, this, Audio607821_PlaylistManager.class);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", "Audio607821_playlist.json");
        Audio607821_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * onActivityResult matches the write-settings screen's result by this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final String PACKAGE_NAME = "com.melrilia.nattinatashaaps.apv";

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; other ids go to the
     * base class.
     */
    private static final int DIALOG_TRACK_INFO_DIALOG = 2;
    private static final int DIALOG_GET_TRACK_INFORMATION = 3;

    /**
     * The list shown; replaced by loaded or expanded lists and by the service's own object when it
     * plays the same playlist.
     */
    private Playlist playlist;

    /**
     * Looked up again in refreshPlaybackUi and set to null in onStop, which ends the progress
     * loop.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private int lastRotation = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 means unset; onCreate fills it with the app's default color.
     */
    int themeColor = -1;

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * audio_main holds the views onCreate looks up; of those only the recycler view is used
     * without a null check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Analytics type for this screen; the title comes from the activity title string.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio607821_activity_title);
    }

}
