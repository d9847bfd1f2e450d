/*
 * Shows one audio playlist as a scrolling list under a control bar with play, pause, previous,
 * next, shuffle, repeat and a seek bar, and drives playback through a bound AudioService. The
 * playlist is either built at once from resource arrays or, when it counts as expandable, loaded,
 * expanded and saved by Audio607824_PlaylistManager, whose results come back as local broadcasts.
 * The service reports state, position, now-playing text and errors as local broadcasts too; the
 * receivers turn these into seek bar, title, button and list updates. onStart binds and registers,
 * onStop unbinds and unregisters, and onServiceConnected reconciles the activity's playlist with
 * the service's before running any pending auto-play. Shuffle and repeat modes live in shared
 * preferences and are read back on every use. Long-pressing a track offers tone setting behind
 * permission checks, sharing, a track-info dialog filled by background tasks, and download-cache
 * actions.
 */
package com.melrilia.nattinatashaaps.apv;

import android.Manifest;
import android.app.Activity;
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

public class Audio607824 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	private static final String ACTIVITY_TITLE = "Audio";

	private static boolean firstLaunch = true;

	/**
	 * Static, so every instance of this activity shares one helper; here it only answers
	 * isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	private int toolbarColor;

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; the two values must
	 * stay distinct so those callbacks can tell the dialogs apart.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Given as the expander id both when the playlist is built synchronously in onCreate and in
	 * expandPlaylist, so a playlist built either way carries the same id.
	 */
	private static final String PLAYLIST_NAME = "Audio607824/playlist_5";

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy; null before the first
	 * connection, so almost every use is guarded.
	 */
	private AudioService audioService;
	/**
	 * Filled in by audioCacheConnection. While it is null, the cache actions in
	 * onContextItemSelected fall back to starting AudioCacheService with an intent instead of
	 * calling it directly.
	 */
	private AudioCacheService audioCacheBindService;
	private boolean audioCacheBound;

	/**
	 * Cancelled and cleared in onStop so a background pass never outlives the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
	 * showingTrackInfo is true from showTrackInfo until the dialog is confirmed or cancelled, and
	 * trackInfoScrollY carries the dialog's scroll offset across recreation.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;

	/**
	 * Texts the track-info dialog displays; each one is saved to and restored from instance state
	 * so the dialog can be rebuilt after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * pendingInfoItem is the item whose details are being fetched and is saved as a parcelable.
	 * infoTask is the running fetch. lastBadHtml is compared by isNewStatusText: a live item whose
	 * url equals it skips the network lookup and gets empty info.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask infoTask;
	volatile String lastBadHtml;

	/**
	 * True when the playlist goes through the playlist manager service; it gates saving in onStop
	 * and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, track 0 is started once the service and the playlist are both ready. onCreate
	 * resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the system asks for a retained instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * refreshMenuItem is non-null only while needRefresh keeps the refresh item in the menu.
	 * progressWhenReady records that a spinner was requested before the menu existed, so
	 * onCreateOptionsMenu starts it later.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefresh;

	private Playlist playlist;

	/**
	 * Last text passed to setTrackTitle; it is kept even when the title view is missing, is saved
	 * across recreation, and is compared against the no_track string in several places.
	 */
	private String statusText;

	private AudioCacheControl cacheControl;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means no theme chosen yet; onCreate replaces it with AppInfo's default, and it is later
	 * passed to AppInfo.getAppName for share text.
	 */
	int colorTheme = -1;
	/**
	 * -1 means nothing pending. The type is 1, 2 or 3 (ringtone, notification, alarm), the same
	 * numbers used as context-menu group ids and as permission request codes, so the permission
	 * result can resume the right action for the stored list position.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionPosition = -1;

	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created lazily by showToast and reused afterwards, with only its text replaced on each call.
	 */
	private Toast toast = null;
	/**
	 * Tint for active controls and text (primaryColor) and for inactive shuffle and repeat
	 * indicators (secondaryColor); both are recomputed by applyThemeColors.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBound follows the connection callbacks; bindRequested is set as soon as bindService
	 * is called, so onStop unbinds even when the connection never arrived.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Switches for the context-menu entries and for showing share as a toolbar action; the shown
	 * code sets all of them to true.
	 */
	private boolean showRingtoneMenuItem = true;
	private boolean showNotificationMenuItem = true;
	private boolean showAlarmMenuItem = true;
	private boolean showShareMenuItem = true;
	private boolean showShareAction = true;

	/**
	 * Flipped on each titleBlinker tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Created along with the activity, so it posts to the main looper; showTrackInfo and the
	 * dialog code use it to run UI work from task callbacks.
	 */
	private final Handler handler = new Handler();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private int lastRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * once, by onServiceConnected or by refreshList, whichever gets there first with both service
	 * and playlist available.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service is reached through the binder's serviceReference; get() can return null,
			// which is why the code below checks audioService again.
			audioService = (AudioService)((LocalBinder)service).serviceReference.get();
			serviceBound = true;

			// Runs first so the seek bar, times, title and buttons show the service's current
			// state before the playlist is reconciled.
			updateSeekBar();

			// A service paused on this playlist makes the current-time view blink, just as a
			// Paused broadcast would.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already holds a non-empty playlist that isSamePlaylist with
				// ours, the activity adopts the service's object, so both sides share one current
				// index. A service holding a different playlist is left untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Clears any pending seek and turns off restart-on-play so the adopted
						// playlist carries on from where the service is.
						audioService.pendingSeekPosition = 0;
						audioService.setRestartOnPlay(false);

						// Points the list at the adopted object so highlighted rows follow the
						// service's index.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Audio service doesn't have a playlist yet, so give it the current list.
					audioService.setPlaylist(playlist);
					audioService.pendingSeekPosition = 0;
					audioService.setRestartOnPlay(false);
				}

				// An explicit AutoPlayTrack takes precedence over autoPlayPending. For example,
				// AutoPlayTrack 3 leads to playTrackAt(3), then both flags are cleared so
				// refreshList does not start playback a second time.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Modes are re-applied because getShuffleMode and getRepeatMode can fall back to the
			// service's values when no preference exists.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheBindService = (AudioCacheService)((LocalBinder)service).serviceReference.get();
			audioCacheBound = true;

			// The shared cache file is selected before mergeAndDelete is given the file name
			// specific to this activity.
			audioCacheBindService.selectCache("audio_cache.dat");
			audioCacheBindService.mergeAndDelete("Audio607824_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;

			// Losing the cache service also drops cacheControl.
			cacheControl = null;
		}
	};

	private static String getEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TITLE;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio607824_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper, passing the "material" style name.
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio607824_activity_title);

		// The control bar lives in a ViewStub. NO_ID leaves the inflated root with the id from its
		// own layout rather than overriding it; if inflation yields nothing, the stub is hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility often; the remaining buttons only need their click listener.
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

		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// There is no null check here, so the layout must contain R.id.recycler; refreshList later
		// attaches the adapter.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (colorTheme == -1) {
			// Use color scheme choice from AppInfo.
			colorTheme = AppInfo.getDefaultColor(this);
		}

		// True when a track-info lookup was in progress at save time; together with
		// showingTrackInfo it forces a max age of 0 on the playlist load below.
		boolean initializingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key "LastBad7Html" must match the one written in onSaveInstanceState character
			// for character.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			initializingTrackInfo = (pendingInfoItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A restored status text is written straight back into the title view.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means the intent asked for no track to start.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager service is idle, this instance decides how to get the playlist. While
		// it is busy loading or expanding, its broadcast will deliver the playlist instead.
		if (!Audio607824_PlaylistManager.isLoadingOrExpanding(this)) {
			// Decided from the track types and files resource arrays: expandable playlists are
			// loaded asynchronously, others are built right here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio607824_track_types, R.array.Audio607824_track_files);
			if (playlistExpandable) {
				// Load playlist asynchronously.
				needRefresh = true;
				// The max age is one day. It is 0 while the
				// track info dialog is showing or being restored from saved state.
				loadPlaylist(!showingTrackInfo && !initializingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Expand playlist now, synchronously.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Builds the playlist from the files, titles, descriptions and types arrays,
				// applying the saved shuffle and repeat modes, and records this activity's class
				// name on it.
				expander.id = PLAYLIST_NAME;
				expander = expander.withResources(this, R.array.Audio607824_track_files, R.array.Audio607824_track_titles, R.array.Audio607824_track_descriptions, R.array.Audio607824_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();

				// Installs the adapter and handles auto-play; audioService is normally still null
				// here, so auto-play then waits for onServiceConnected.
				refreshList();
			}
		} else {
			// On a fresh start the flags are computed now; after recreation the values restored
			// from the bundle are kept.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio607824_track_types, R.array.Audio607824_track_files);
			}

			// If the menu does not exist yet, startRefreshSpinner only sets progressWhenReady, and
			// onCreateOptionsMenu starts the spinner later.
			if (Audio607824_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the tint from the toolbar theme; onToolbarSwatchReady
		// may call it again with a real colour later.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);

		// Share is forced to show as a toolbar action with its own icon; when disabled the item is
		// removed from the menu.
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. A spinner requested before this
		// point is started now that the item can be found.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the inflater and menu to the superclass overload, which decides the final result.
		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Radio items are checked from the saved modes each time the menu opens: SEQUENTIAL checks
		// "off" and any other shuffle mode checks "on".
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int radioItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = submenu.findItem(radioItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat defaults to the "off" radio item; only ONE_TRACK and ALL_TRACKS select a
				// different one.
				int radioItemId = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ONE_TRACK:
						radioItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						radioItemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						break;
				}
				menuItem = submenu.findItem(radioItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		String message = null;

		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		Intent intent;

		int itemId = item.getItemId();
		switch (itemId) {
			// Scrolling needs the service to hold this playlist and not be stopped; otherwise a
			// toast says there is no current track.
			case R.id.goto_current_track:
				if (isPlayingThisPlaylist() && !audioService.isStopped()) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;

			// The shuffle cases pass a null message, so no toast appears, and they leave handled
			// false, so the item also reaches the superclass.
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, message);
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, message);
				break;

			case R.id.refresh:
				// The scroll position is saved first so refreshList can restore it when the
				// expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, message);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, message);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, message);
					handled = true;
				}
				break;

			case R.id.share:
				String shareText = "";
				String trackTitle;
				AudioItem audioItem;
				// Share text comes from the service when it has a track: "listening to" plus the
				// title, unless the title is empty or is the no_track text, then the url for
				// remote items. Without a service track it describes the playlist's current item.
				// If both give nothing, the app name is used.
				if (audioService != null && audioService.hasTrack()) {
					trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.url;
					}
				} else if (playlist != null) {
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						audioItem = playlist.getCurrentItem();
						shareText = describeItem(audioItem);
					}
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, colorTheme));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					// The stop request goes as an intent to the service's own class rather than as
					// a direct call.
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}

				handled = true;
				break;

			default:
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the first fully visible row and the playlist's state so restoreListPosition can
		// bring them back.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists re-sync after a restart. A status of EXPANDED triggers a fresh
		// expansion, and SAVED reloads the file with a one-day max age.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio607824_PlaylistManager.readStatus(this);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is refreshed on every start, although the bind intent below always sends
		// player type 0.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind while the first connection is still pending. onStop
		// clears it. BIND_AUTO_CREATE creates the service if
		// it is not running.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// START action with player type 0; the connection callback above completes the setup.
			Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so every start registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melrilia.nattinatashaaps.apv.broadcast.STATE_CHANGED");
			filter.addAction("com.melrilia.nattinatashaaps.apv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melrilia.nattinatashaaps.apv.broadcast.POSITION_CHANGED");
			filter.addAction("com.melrilia.nattinatashaaps.apv.broadcast.TRACK_CHANGED");
			filter.addAction("com.melrilia.nattinatashaaps.apv.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melrilia.nattinatashaaps.apv.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melrilia.nattinatashaaps.apv.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Shows the controls' state from the existing service reference, if any, before the new
		// connection arrives.
		updateSeekBar();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Polls the service once a second and re-posts itself only while playback continues.
			// It stops when the service or seekBar is null, and onStop nulls seekBar, which ends
			// the loop.
			int position = 0;
			if (audioService == null || seekBar == null) {
				return;
			}

			position = audioService.getPosition();
			// -1 means the service has no position; the time text then falls back to "0:00".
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
	};

	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies the current visibility and then flips the flag, so a visible view
			// turns invisible on the next tick.
			if (currentTimeView != null) {
				int visibility = titleBlinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	@Override
	public void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding, which
		// would otherwise start a second write.
		if (playlistExpandable && !Audio607824_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding a binding asked for, whether or not it is connected. bindRequested is reset so
		// the next onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregistering and nulling the receivers lets the next onStart register them again.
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

		// Both views are re-found on next use; a null seekBar also stops progressUpdater from
		// re-posting itself.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		// Cancels any metadata lookup so its listener does not open a dialog on a destroyed
		// activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch colour, so only the text colour is applied; applyThemeColors itself
		// treats -1 as "resolve from theme".
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Sets the mode on the activity's playlist and reorders it at once when turning shuffle
		// on.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			// After onServiceConnected the two playlists can be one object. isSameTracks then
			// keeps a list that was just shuffled above from being shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioServicePlaylist.isSameTracks(playlist))) {
				audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE as the enum name; loadSavedShuffleMode reads it back
				// with valueOf, so the saved text must stay a valid constant name. commit writes
				// synchronously.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// Menu callers pass null and button callers pass a message, so only button presses show a
		// toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void applyThemeColors(int color) {
		// With -1 the control colour comes from the toolbar theme; if that theme attribute does
		// not resolve, primaryColor keeps its earlier value.
		if (color == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getControlColor(ThemeUtils.resolveTheme(this, themeId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		// The secondary colour starts equal to the primary and becomes the theme's inactive
		// variant of it when the toolbar theme resolves.
		secondaryColor = primaryColor;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), primaryColor);
		}

		// Play, pause, prev, next and both time texts use the primary colour; the shuffle and
		// repeat indicators use the secondary one until the indicator updates recolour them.
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int filterColor;
			// SHUFFLE keeps whatever drawable is shown and tints it primary. SEQUENTIAL and any
			// other mode reset the shuffle icon and tint it secondary.
			switch(shuffleMode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					filterColor = secondaryColor;
					break;
				case SHUFFLE:
					filterColor = primaryColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					filterColor = secondaryColor;
					break;
			}
			imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int filterColor;
			// OFF and unknown modes show the plain repeat icon in secondary, ONE_TRACK shows the
			// repeat-one icon, and ALL_TRACKS shows the plain icon. The tint set after the switch
			// is the one that remains.
			switch(repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					filterColor = secondaryColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					filterColor = primaryColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					filterColor = primaryColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					filterColor = secondaryColor;
					break;
			}
			imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service is updated first so a running track follows the new mode immediately; the
		// playlist field keeps the local copy in step.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under REPEAT_MODE as the enum name, read back with valueOf by
				// loadSavedRepeatMode.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		Intent intent = null;

		int id = view.getId();
		if (id == R.id.play) {
			// Play always hands the activity's playlist to the service first, then asks it to play
			// the playlist's current index, or 0 when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.pendingSeekPosition = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYER_TYPE", 0);

				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist, prev and next go to the service. Otherwise
			// only the selection in the local playlist moves and the list is redrawn, without
			// starting playback.
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

				startService(intent);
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
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

				startService(intent);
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
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch(repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public void onItemClick (int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, final int position) {
		// Menu entries encode the action in the group id and the playlist position in the item id;
		// onContextItemSelected decodes both. Invalid positions get no menu.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);

			// Track info (group 6) is offered only when the row has an item.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs telephony as well as the flag; notification and alarm only need
		// their flags.
		if (showRingtoneMenuItem && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationMenuItem) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmMenuItem) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (showShareMenuItem) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no playlist position, so it goes straight to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();

		Intent intent;
		String trackTitle;
		AudioItem audioItem;

		switch (groupId) {
			case 1:
				// Setting a tone first needs permission to change system settings. Without it,
				// requestWriteSettingsAction sends the user to the system screen, and
				// onActivityResult resumes the action.
				if (showRingtoneMenuItem) {
					if (canWriteSettings()) {
						requestRingtoneAction(1, itemId);
					} else {
						requestWriteSettingsAction(1, itemId);
					}
				}
				break;
			case 2:
				if (showNotificationMenuItem) {
					if (canWriteSettings()) {
						requestRingtoneAction(2, itemId);
					} else {
						requestWriteSettingsAction(2, itemId);
					}
				}
				break;
			case 3:
				if (showAlarmMenuItem) {
					if (canWriteSettings()) {
						requestRingtoneAction(3, itemId);
					} else {
						requestWriteSettingsAction(3, itemId);
					}
				}
				break;
			case 4:
				if (showShareMenuItem) {
					shareTrack(itemId);
				}
				break;
			case 6:
				// Storing the item before showDialog matters: onPrepareDialog reads
				// pendingInfoItem to start the lookup.
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						pendingInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11:
				if (playlist == null) {
					break;
				}

				audioItem = playlist.getItem(itemId);
				// Download-and-play applies only to downloadable, non-live items.
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLive()) {
					break;
				}

				// Fresh request codes keep each PendingIntent distinct; with flags 0, an equal
				// intent under a reused code would return the existing PendingIntent instead.
				int requestCode = IdGenerator.nextId();
				Playlist currentPlaylist = playlist;
				trackTitle = audioItem.title;

				// The PLAY intent targets the clicked index, and carries the playlist id, the
				// manager's action prefix and the title, so playback can begin once the download
				// completes.
				intent = new Intent("com.melrilia.nattinatashaaps.apv.audio.action.PLAY", null, this, AudioService.class);
				intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TRACK_INDEX", itemId);
				intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null) {
					intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYLIST_MANAGER_PREFIX", Audio607824_PlaylistManager.getActionPrefix());
				if (trackTitle != null && !trackTitle.isEmpty()) {
					intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TITLE", trackTitle);
				}
				// A second PendingIntent that reloads the saved playlist file travels inside the
				// play intent.
				Intent loadIntent = Audio607824_PlaylistManager.createLoadIntent(this, "Audio607824_playlist.json");
				PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
				intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

				PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

				if (pendingIntent != null) {
					// Without a bound cache service the download is requested by intent; otherwise
					// it is a direct call. Both ask for auto-play with the pending play intent.
					if (audioCacheBindService == null) {
						intent = new Intent("com.melrilia.nattinatashaaps.apv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI", audioItem.url);
						intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY", true);
						intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					} else {
						audioCacheBindService.download(audioItem.url, false, true, pendingIntent);
					}

					getEventName();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
				break;
			case 12:
				if (playlist == null) {
					break;
				}

				audioItem = playlist.getItem(itemId);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLive()) {
					break;
				}

				intent = null;
				// Queues the item for download without auto-play, either by intent or directly.
				if (audioCacheBindService == null) {
					intent = new Intent("com.melrilia.nattinatashaaps.apv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI", audioItem.url);
					intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY", false);
				} else {
					audioCacheBindService.queueDownload(audioItem.url);
				}

				if (intent != null) {
					startService(intent);
				}
				break;
			case 13:
				// Cancelling a download needs the bound cache service; there is no intent
				// fallback.
				if (playlist == null || audioCacheBindService == null) {
					break;
				}
				audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioCacheBindService.cancelDownload(audioItem.url);
				}
				break;
			case 14:
			case 15:
				playTrackAt(itemId);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				if (audioService == null || playlist == null) {
					break;
				}
				// Pause (16) and stop (17) act only when the row is the service's current track on
				// this same playlist.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
					audioService.pendingSeekPosition = 0;
					audioService.setRestartOnPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(intent);
				}
				break;
			case 17:
				if (audioService == null || playlist == null) {
					break;
				}
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
					audioService.pendingSeekPosition = 0;
					audioService.setRestartOnPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
				break;
			case 18:
				if (audioService == null || playlist == null) {
					break;
				}

				// Rewind resets the playback position in the service when the row is its current
				// track, and the cached position in either case when the cache is bound; the list
				// redraws only if something changed.
				boolean refreshAdapter = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
					// The track is loaded in the service, so rewind it there as well.
					audioService.pendingSeekPosition = 0;
					audioService.setRestartOnPlay(false);
					audioService.seekTo(0);
					if (audioCacheBindService != null) {
						audioCacheBindService.setItemPosition(playlist.getUrl(itemId), 0);
					}
					refreshAdapter = true;
				} else if (audioCacheBindService != null) {
					audioCacheBindService.setItemPosition(playlist.getUrl(itemId), 0);
					refreshAdapter = true;
				}

				if (refreshAdapter) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if (playlist == null) {
					break;
				}
				audioItem = playlist.getItem(itemId);
				if (audioItem == null) {
					break;
				}
				intent = null;

				// Deletion goes by intent when the cache service is unbound and by direct call
				// otherwise.
				if (audioCacheBindService == null) {
					intent = new Intent("com.melrilia.nattinatashaaps.apv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI", audioItem.url);
				} else {
					audioCacheBindService.deleteCachedFile(audioItem.url);
				}
				if (intent != null) {
					startService(intent);
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	private void shareTrack(int itemIndex) {
		Intent shareIntent = null;
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(itemIndex);
			if (audioItem != null) {
				String shareText = describeItem(audioItem);
				// An item that describes to nothing is shared as "listening to" plus the app name.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, colorTheme));
				}

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}

		if (shareIntent != null) {
			startActivity(shareIntent);
		}
	}

	private String describeItem(AudioItem audioItem) {
		// Builds "title (artist, album, year)" from whichever parts are non-empty, then appends
		// the url for remote items, and wraps the result in the listening_to string. For example,
		// title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". With no title
		// only the url is used; if that is also empty the result is "".
		String trackTitle = "";
		if (audioItem != null) {
			String itemTitle = audioItem.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String itemArtist = audioItem.artist;
				String itemAlbum = audioItem.album;
				String itemYear = audioItem.year;
				boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
				boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
				boolean hasYear = (itemYear != null && itemYear.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					// The artist, album, and year are displayed in parentheses after the title, separated by commas.
					itemTitle += " (";
					if (hasArtist) {
						itemTitle += itemArtist;
						if (hasAlbum) {
							itemTitle += ", " + itemAlbum;
						}
						if (hasYear) {
							itemTitle += ", " + itemYear;
						}
					} else if (hasAlbum) {
						itemTitle += itemAlbum;
						if (hasYear) {
							itemTitle += ", " + itemYear;
						}
					} else if (hasYear) {
						itemTitle += itemYear;
					}
					itemTitle += ")";
				}

				trackTitle = itemTitle;

				if (audioItem.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += audioItem.url;
				}
			} else {
				// No title, so use the URL.
				String uri = audioItem.url;
				if (uri != null && uri.length() > 0) {
					trackTitle = audioItem.url;
				}
			}
		}

		return trackTitle.length() == 0 ? "" : getString(R.string.listening_to, trackTitle);
	}

	private boolean isNewStatusText(String text) {
		// A null lastBadHtml makes every non-null text count as new.
		return text != null && !text.equals(lastBadHtml);
	}

	private boolean cachedFileExists(String key) {
		// True only with a bound cache service and a non-empty key whose file exists at the path
		// the cache reports.
		return audioCacheBindService != null && key != null && key.length() > 0 && new File(audioCacheBindService.getItemPath(key)).exists();
	}

	void showTrackInfo(final AudioItem audioItem, final MediaInfo mediaInfo) {
		// Clearing these first marks the lookup as finished, so a later cancel of the progress
		// dialog has nothing left to cancel.
		infoTask = null;
		pendingInfoItem = null;

		if (handler != null) {
			// The dialog work is posted to the main-thread handler because this method is called
			// from lookup listeners.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastText = "";

					// With real stream info the title gains the stream title after a blank line,
					// and a status block lists online state, listeners, peak, maximum and bitrate.
					// Otherwise only the item title is shown.
					if (mediaInfo != null && mediaInfo != MediaInfo.empty()) {
						String newline = System.getProperty("line.separator");
						if (mediaInfo.getStreamTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newline + newline + mediaInfo.getStreamTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// A nonzero `streamStatus` value counts as online.
						shoutcastText = (mediaInfo.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline;
						shoutcastText += getString(R.string.metadata_current_listeners, mediaInfo.currentListeners, mediaInfo.uniqueListeners) + newline;
						shoutcastText += getString(R.string.metadata_peak_listeners, mediaInfo.peakListeners) + newline;
						shoutcastText += getString(R.string.metadata_max_listeners, mediaInfo.maxListeners) + newline;
						shoutcastText += getString(R.string.metadata_bitrate, mediaInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are cleared, so their rows are hidden; the scroll
					// offset resets because this is new content.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewStatusText(audioItem.url);
				}
			});
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView textView;
		// onPrepareDialog runs on every showDialog. Each section (artist, album, year, status,
		// description) is shown with its heading and line only when its text is non-empty, and
		// hidden otherwise.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the newly set description has been
						// laid out; trackInfoScrollY restores the position saved across rotation.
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
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Preparing the progress dialog is what starts the lookup, so every showDialog of it
			// starts a new task.
			if (pendingInfoItem != null) {
				final AudioItem audioItem = pendingInfoItem;
				// Live sources are queried over HTTP unless their url equals lastBadHtml, in which
				// case empty info is shown at once.
				if (audioItem.source.isLive()) {
					if (isNewStatusText(audioItem.url)) {
						pendingInfoItem = audioItem;
						infoTask = new HttpTrackInfoTask(new Audio607824_MediaInfoListener(this, audioItem));

						infoTask.execute(audioItem.url);
					} else {
						showTrackInfo(audioItem, MediaInfo.empty());
					}
				} else {
					pendingInfoItem = audioItem;
					TrackDetailsListener trackInfoListener = new Audio607824_TrackDetailsListener(this, audioItem);

					// Non-asset files are read by MetadataTask from the url; bundled assets are
					// opened as a file descriptor, under the playlist folder when one is set. For
					// example, folder "music" and url "a.mp3" give "music/a.mp3".
					if (!audioItem.isAsset()) {
						infoTask = new MetadataTask(trackInfoListener);
						infoTask.execute(audioItem.url);
					} else {
						infoTask = new AssetInfoTask(trackInfoListener);

						try {
							String url = audioItem.url;
							String assetFilename = playlist != null ? playlist.folder : null;
							if (assetFilename != null && !"".equals(assetFilename)) {
								assetFilename += "/" + url;
							} else {
								assetFilename = url;
							}

							AssetFileDescriptor afd = getAssets().openFd(assetFilename);
							infoTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showTrackInfo(audioItem, MediaInfo.empty());
									}
								});
							}
						}
					}
				}
			} else {
				// Nothing to look up, so the progress dialog is taken down with an error toast.
				if (handler != null) {
					handler.post(new Audio607824_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both confirming and cancelling clear showingTrackInfo, so a later
						// recreation does not bring the dialog back.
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
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the task and removes, rather than dismisses, the
						// dialog, so the next showDialog builds it again and onPrepareDialog
						// starts a new lookup.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from requestWriteSettingsAction. The permission is checked again;
		// if it is now granted and an action is pending, that action continues, otherwise the
		// pending action is dropped.
		if (requestCode == 50) {
			if (!canWriteSettings()) {
				pendingPermissionType = -1;
				pendingPermissionPosition = -1;
			} else {
				if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
					requestRingtoneAction(pendingPermissionType, pendingPermissionPosition);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the tone type set by requestRingtoneAction, and the position comes
		// from pendingPermissionPosition. The pending fields are cleared after every result,
		// granted or not.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionType = -1;
		pendingPermissionPosition = -1;
	}

	private void startTitleBlink() {
		// Stops any blinking and leaves the current-time view visible.
		if (titleBlinker == null || currentTimeView == null) {
			return;
		}

		titleBlinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the view is missing, so onSaveInstanceState still saves
		// it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Exactly one of the play and pause buttons is visible. Pause shows only when `playing` is true
	 * and the service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();

		// Buttons are looked up again if onCreate could not find them.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateSeekBar() {
		// Looked up on every call because onStop nulls the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		int duration = 0;
		int position = 0;

		// The bar is live only when the service holds this playlist. Its maximum is the track
		// duration, so progress values are in the same units as the service's positions.
		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				duration = audioService.getDuration();
				seekBar.setMax(duration);

				// The title is taken from the service only when there is no title view yet, no
				// status text, or the text is the no_track string, so a now-playing text already
				// shown is not overwritten.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getTrackTitle());
				}

				position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}

				// Starts the once-a-second progressUpdater loop while playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
					// Only changes made by the user seek; programmatic setProgress calls from the
					// updater are ignored here.
					if (!fromUser || audioService == null) {
						return;
					}

					if (isPlayingThisPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekbar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekbar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			// With no service or another playlist playing, the controls reset to zero, the title
			// reads no_track, and the list redraws to clear any highlighted row.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			startTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			// The index is set on the local playlist even when playback cannot start, so the
			// selection still moves.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at that index and the service is
		// available.
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.pendingSeekPosition = 0;
			audioService.setRestartOnPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TRACK_INDEX", trackIndex);

			startService(intent);

			// The title view is re-found on next use.
			trackTitleView = null;
			// If the connection is not up yet, the play intent also serves as the bind intent;
			// onServiceConnected then refreshes the controls, so this returns before
			// updateSeekBar.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager to load the saved playlist file if it is not older than maxAgeMillis
		// (DAY_IN_MILLIS is 86,400,000); the answer arrives as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager.action.LOAD", null, this, Audio607824_PlaylistManager.class);
		intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", "Audio607824_playlist.json");
		intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager.action.SAVE", null, this, Audio607824_PlaylistManager.class);
		intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", "Audio607824_playlist.json");
		// The intent carries only a file name, so the playlist to write is handed over through the
		// manager's static current playlist before the service starts.
		Audio607824_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio607824_PlaylistManager.class);
		// Builds a playlist with this activity's id, modes and class name and passes it through
		// the manager's static slot, while the resource ids travel as extras. The manager saves
		// after expanding and answers with PLAYLIST_EXPANDED or ERROR.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_NAME;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();

		Audio607824_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio607824_track_files);
		intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio607824_track_titles);
		intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio607824_track_descriptions);
		intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio607824_track_types);
		intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", "Audio607824_playlist.json");
		intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshSpinner();
	}

	private void startRefreshSpinner() {
		// If the refresh item does not exist yet, progressWhenReady is set so onCreateOptionsMenu
		// shows the spinner later.
		boolean needListener = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		} else {
			// Can't show progress indicator yet because options menu isn't created.
			needListener = true;
		}

		progressWhenReady = needListener;
	}

	private void stopRefreshSpinner() {
		// Clears the action view and any spinner request that was still waiting.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		progressWhenReady = false;
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION, for example an empty list, is saved as 0. These preferences belong to
			// this activity only, unlike getPrefs.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// Also stores the playlist's playback state name and current index
						// alongside the scroll position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private SharedPreferences getPrefs() {
		// A named preferences file, so any code opening the same name reads the saved shuffle and
		// repeat modes.
		return getSharedPreferences("com.melrilia.nattinatashaaps.apv.AudioActivity", Activity.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The default is SEQUENTIAL's name, so valueOf always gets a string; a stored value
			// that is not a constant name makes valueOf throw.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffleMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The saved preference wins; the playlist, the service and finally SEQUENTIAL are used
		// only when the preferences could not be opened.
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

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

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same scheme as shuffle, with OFF as the default name.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Saved value first; the playlist, then the service, then OFF serve only when no
		// preferences are available.
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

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

	private boolean isPlayingThisPlaylist() {
		// True only when both the service and the playlist exist and the service's playlist
		// isSamePlaylist with ours; most UI updates hinge on this.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			// The id generator is reset before the incoming playlist is compared with or handed to
			// the service.
			Playlist.resetIdGenerator();
			// A service playlist that no longer matches ours, and is not the same playlist as the
			// new one, belongs to other content and is left alone.
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				// The service's index is trusted only if it points at the item actually playing.
				// Otherwise the playing item is looked up in the new list, first by item and then
				// by url; for example, if it is found at 4, the new list's current index becomes
				// 4.
				int trackIndex = servicePlaylist.getCurrentIndex();
				if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						trackIndex = newPlaylist.indexOf(currentItem);
						if (trackIndex == -1) {
							trackIndex = newPlaylist.indexOfUrl(currentItem.url);
						}
					} else {
						trackIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(trackIndex)) {
					newPlaylist.setCurrentIndex(trackIndex);
				}
			}
			// The new playlist takes on the service's playback state before replacing the
			// service's playlist.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.pendingSeekPosition = 0;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel both report to confirmListener, which tells them apart by the which
		// argument; the cancel listener covers dismissal by back or touching outside.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void requestRingtoneAction(int type, int position) {
		// The pending fields survive the permission round trip and are read again by the result
		// callbacks.
		pendingPermissionType = type;
		pendingPermissionPosition = position;

		// Without storage permission, either a rationale dialog or a direct request is shown, and
		// the request code is the tone type, so onRequestPermissionsResult can finish the action.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio607824.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							}
							case Dialog.BUTTON_NEGATIVE: {
								pendingPermissionType = -1;
								pendingPermissionPosition = -1;
								break;
							}
							default:
								pendingPermissionType = -1;
								pendingPermissionPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionPosition = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		}

		// With permission already granted, the menu type maps straight to a RingtoneManager type
		// and the pending fields are cleared.
		switch (type) {
			case 1: {
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
				break;
			}
		}
		pendingPermissionType = -1;
		pendingPermissionPosition = -1;
	}

	private void requestWriteSettingsAction(int type, int position) {
		pendingPermissionType = type;
		pendingPermissionPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE: {
						// Opens the system screen for this package's settings-write permission;
						// request code 50 routes the return to onActivityResult.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.melrilia.nattinatashaaps.apv"));
						startActivityForResult(intent, 50);
						break;
					}
					case Dialog.BUTTON_NEGATIVE: {
						pendingPermissionType = -1;
						pendingPermissionPosition = -1;
						break;
					}
					default:
						pendingPermissionType = -1;
						pendingPermissionPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionPosition = -1;
			}
		});
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int resId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types have names; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return getString(resId);
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before API 23 the permission is settled at install, so the answer is true; from then on
		// it is checked at runtime.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean hasTelephony() {
		// Defaults to true when no TelephonyManager is available; otherwise any phone type other
		// than NONE counts.
		boolean result = true;

		final TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	private void setAsRingtone(int index, int ringtoneType) {
		// Fails early with a toast when external storage is not mounted, naming the tone type.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null) {
				// Live streams cannot be tones, and the ringtone type also needs telephony. The
				// item, the playlist folder and the type go to SetRingtoneService, whose result
				// comes back as a broadcast.
				if (item.source.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else {
					if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.melrilia.nattinatashaaps.apv.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.melrilia.nattinatashaaps.apv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.melrilia.nattinatashaaps.apv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reconciles cache entries for every playlist item with the files on disk and the current
	 * playback, off the main thread. The activity field must be set before execute, because
	 * doInBackground uses it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio607824 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean refresh = (Boolean)result;
			// Redraws the list only when the background pass changed something and the task was
			// not cancelled; the Boolean comes from doInBackground.
			if (!isCancelled() && refresh) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] args) {
			boolean refresh = false;

			if (activity.playlist != null && activity.audioCacheBindService != null) {
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean queueDownloads = CachePrefs.isAutoDownload();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, currentItem is an empty item, so no
					// track counts as current.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					String uri;
					int trackCount = activity.playlist.size();

					// The loop re-checks isCancelled on each item so cancelling in onStop ends it
					// early.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						uri = audioItem.url;
						boolean isCurrentTrack = audioItem.isSameTrack(currentItem);

						if (activity.audioCacheBindService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheBindService.getItem(uri);

							// A kept entry loses its keep flag when caching is off or its file is
							// gone. A downloaded entry gains the flag if its file exists, and is
							// otherwise reset to NONE.
							if (cacheItem.keep) {
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.filename))) {
									activity.audioCacheBindService.setItemFlag(uri, false);
									refresh = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem.filename)) {
									activity.audioCacheBindService.setItemFlag(uri, true);
								} else {
									activity.audioCacheBindService.setItemState(uri, CacheItem.CacheState.NONE);
								}
								refresh = true;
							}

							CacheItem.CacheState previousState = cacheItem.state;
							// With auto-download on, entries still marked QUEUED are queued again
							// if they can be downloaded and are not live. Entries left as PLAYING
							// or STREAMING that are not the current track become STOPPED.
							if (queueDownloads && previousState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
									activity.audioCacheBindService.queueDownload(audioItem.url);
								}
							} else if ((previousState == CacheItem.CacheState.PLAYING || previousState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentTrack)) {
								// Previously playing or streaming but not playing now.
								activity.audioCacheBindService.setItemState(uri, CacheItem.CacheState.STOPPED);
								refresh = true;
							}
						}

						// The current track's entry follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (samePlaylist && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheBindService.setItemState(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheBindService.setItemState(uri, CacheItem.CacheState.PLAYING);
								}
								refresh = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheBindService.setItemState(uri, CacheItem.CacheState.PAUSED);
								refresh = true;
							}
						}
					}
				} else {
					// With no service connected, only the keep-flag and downloaded-file checks
					// run.
					String uri;
					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						uri = audioItem.url;

						if (activity.audioCacheBindService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheBindService.getItem(uri);

							if (cacheItem.keep) {
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.filename))) {
									activity.audioCacheBindService.setItemFlag(uri, false);
									refresh = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem.filename)) {
									activity.audioCacheBindService.setItemFlag(uri, true);
								} else {
									activity.audioCacheBindService.setItemState(uri, CacheItem.CacheState.NONE);
								}
								refresh = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheBindService = activity.audioCacheBindService;
			}

			return refresh;
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this playlist, so another
			// activity's playback does not touch these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.melrilia.nattinatashaaps.apv.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.STATE");
				intent.getIntExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYER_TYPE", 0);
				// The state extra is an enum name; valueOf throws on anything else.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// Paused shows play and starts blinking. Playing refreshes the bar and starts
					// its updater. Preparing shows the new title at 0:00. Stopped zeroes the bar
					// and clears a title other than no_track. The list redraws in every case.
					case Paused: {
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					}
					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);
						startTitleBlink();
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						startTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startTitleBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.melrilia.nattinatashaaps.apv.broadcast.POSITION_CHANGED".equals(action)) {
				// Position broadcasts move the bar and time text directly, between the updater's
				// one-second polls.
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.melrilia.nattinatashaaps.apv.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
			} else if ("com.melrilia.nattinatashaaps.apv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while the service is stopped and the title shows
				// something other than no_track, the title is blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.melrilia.nattinatashaaps.apv.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.ERROR_MESSAGE");
				// Service errors are shown in place of the track title.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service with
				// the old playlist; a service with no playlist also counts.
				boolean playlistAlreadyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio607824_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					// The loaded playlist takes the saved modes, the service is synced to it, and
					// the list and indicators redraw. It is then saved again, and the bar is
					// refreshed.
					playlist = expandedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (playlistAlreadyPlaying) {
						audioService.setPlaylist(playlist);
						audioService.pendingSeekPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from resources.
				expandPlaylist();
			} else if ("com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistAlreadyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Handled like a load but without saving here, since expandPlaylist asked the
				// manager to save after expanding; the spinner stops either way.
				Playlist expandedPlaylist = Audio607824_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playlistAlreadyPlaying) {
						audioService.setPlaylist(playlist);
						audioService.pendingSeekPosition = 0;
					}
				}

				stopRefreshSpinner();
			} else if ("com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has a visible effect: the spinner stops.
				String statusString = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
							break;
						}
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
			boolean okay = "com.melrilia.nattinatashaaps.apv.SetRingtoneService.RINGTONE_SET".equals(action);
			if (!okay) {
				boolean failed = "com.melrilia.nattinatashaaps.apv.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private void refreshList() {
		// Creates the adapter once, with this activity as its click and context-menu listener;
		// later calls only swap the playlist.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio607824));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// Scroll position is restored before any auto-play.
		restoreListPosition();

		// Auto-play needs both a playlist and a service; without them the flags wait for
		// onServiceConnected.
		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			// Always let autoPlayTrack start the new playlist, even if AudioService is already running.
			boolean audioServicePlaylistIsSame = (playlist.isSamePlaylist(audioService.getPlaylist()));
			// Starts the requested track only if the service is stopped, or paused on a different
			// playlist. autoPlayTrack is consumed either way, so it never fires twice.
			if (audioService.isStopped() || (audioService.isPaused() && !audioServicePlaylistIsSame)) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			boolean audioServicePlaylistIsSame = (playlist.isSamePlaylist(audioService.getPlaylist()));
			// Same test for autoPlayPending, which starts track 0.
			if (audioService.isStopped() || (audioService.isPaused() && !audioServicePlaylistIsSame)) {
				playTrackAt(0);
			}
		} else {
			return;
		}
		// Reached after either auto-play branch, so a pending request is handled once.
		autoPlayPending = false;
	}

}
