/*
 * Shows one audio playlist with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService. onCreate builds the playlist straight from
 * resource arrays, or, when the list is expandable, asks Audio607819_PlaylistManager to load or
 * expand it and waits for its local broadcasts. onStart binds the service and registers three
 * local receivers, and onStop undoes both. Once the service connects, audioServiceConnection
 * reconciles the activity's playlist with the service's and runs any pending autoplay. Context
 * menu actions set a track as ringtone, notification or alarm sound by first getting the
 * write-settings grant, then storage permission, then calling SetRingtoneService.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio607819 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

  /**
   * Name of the SharedPreferences file read and written by getPrefs, which holds only the repeat
   * and shuffle modes. The list position, current track and player state go instead to
   * getPreferences, the activity's own default file.
   */
  private static final String PREFS_NAME = "com.melrilia.nattinatashaaps.apv.AudioActivity";
  // Saved preferences keys.
  private static final String KEY_LIST_INDEX = "listIndex";
  /**
   * Written by saveListPosition together with KEY_PLAYER_STATE, from the playlist's current index
   * and playback state.
   */
  private static final String KEY_CURRENT_TRACK = "currentTrack";
  private static final String KEY_PLAYER_STATE = "playerState";
  /**
   * The repeat and shuffle keys store enum constant names, and getSaved*Mode parses them back with
   * valueOf, so a stored string must match a constant name exactly.
   */
  private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
  private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";

  /**
   * Static, so every instance of this activity shares one helper; isParentReachable queries it.
   */
  private static AndromoActivity.ActivityHelper sParentHelper = new AndromoActivity.ActivityHelper();

  // Broadcast receivers.
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Each receiver field is created and registered in onStart, then unregistered and set back to
   * null in onStop, so a non-null value means the receiver is registered.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;

  private SetRingtoneReceiver setRingtoneReceiver;
  // A local broadcast manager for internal broadcast messages.
  private LocalBroadcastManager broadcastManager;
  /** When bound to AudioCacheService, this is a reference to the service. */
  private AudioCacheService audioCacheService;
  /** Non-null when bound to AudioService, holds playback state. */
  private AudioService audioService;
  /** Default theme color, also passed where the app's display name is looked up. */
  int defaultColor = -1;
  /** Maintained state of the track play position bar */
  private SeekBar seekBar;
  /** Maintained state of the track title. */
  private TextView trackTitleView;
  /** Maintained state of the current track time. */
  private TextView currentTimeView;
  /** Maintained state of the track's total time. */
  private TextView totalTimeView;
  /** Maintained state of the play button during restarts. */
  private ImageButton playButton;
  /** Maintained state of the pause button during restarts. */
  private ImageButton pauseButton;
  /** Action bar menu item to refresh indicator. */
  private MenuItem refreshMenuItem;
  /** True while bound to AudioCacheService. */
  private boolean cacheBound;
  /** Last known toolbar color. */
  private int toolbarColor;
  /** If true, onStart shouldn't bind the audio service as it is in process of doing so. */
  private boolean bindRequested = false;
  /** Player type read from the preferences. */
  private PlayerType playerType = PlayerType.STREAM;

  /** Holds the last track title or other status, like "No track playing". */
  private String statusText;
  /** Display rotation when the activity started */
  private int displayRotation = -1;
  /** Text for displaying track info. */
  String trackInfoTitle;
  /**
   * These fields, together with trackInfoTitle, are what onPrepareDialog shows in dialog 2.
   * showTrackInfo or the metadata listener fills them, and they pass through the saved instance
   * state so the dialog can be rebuilt after recreation.
   */
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  /**
   * Holds the multi-line status, listener and bitrate summary that showTrackInfo builds for a live
   * stream. It is empty for every other kind of item.
   */
  String trackInfoShoutcast;
  String trackInfoDescription;
  /** Item whose track info is being fetched. */
  AudioItem pendingItem;
  /** Saved position of the metadata dialog scroll view. */
  int trackInfoScrollY;
  /** Track index to autoplay after playlist built. */
  private int autoPlayTrack = -1;
  /** True to autoplay the first track in the list. */
  private boolean autoPlayFirst;
  /** Track info task currently running, if any. */
  TrackInfoTask infoTask;
  /** True while the track info dialog is showing. */
  boolean showingTrackInfo;
  /** Last stream address whose info page could not be read. */
  volatile String lastBadHtml;
  /** Maintained visibility flag of the current time */
  private boolean titleVisible = false;

  /** Requests cache update. */
  private PlaylistCacheSyncTask syncTask;
  /** True if bound to AudioService. */
  private boolean serviceBound = false;
  /**
   * Cleared when the cache service disconnects.
   */
  private AudioCacheControl cacheControl;
  /**
   * The activity's current playlist. It is null until it is built or a manager broadcast delivers
   * one, so most methods check for null first. When it describes the same list as the service, it
   * is replaced by the service's own instance, and from then on both sides share one object.
   */
  private Playlist playlist;

  // Sound Attributes
  private boolean allowRingtone = true;
  /**
   * These four flags decide which entries onCreateContextMenu adds, and each matching branch of
   * onContextItemSelected checks its flag again before acting.
   */
  private boolean allowNotification = true;
  private boolean allowAlarm = true;
  private boolean allowShare = true;

  // Options menu flags.

  private boolean needRefreshAction;

  /** True while the playlist is expanded from resources. */
  private boolean playlistExpandable;

  /** Retaining state for possibly rotation. */
  private boolean retaining;
  /** If true, shows the share action in the toolbar. */
  private boolean showShareAction = true;

  // Handler for various delayed and scheduled actions.
  private final Handler handler = new Handler();
  /** Runnable to update the position of the seek bar as the track plays. */
  private Runnable progressUpdater = new Runnable() {
    // Reads the service position and reschedules itself one second later only while the service is
    // playing, so it stops on its own after a pause or stop.
    public void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar == null) {
        return;
      }
      int pos = audioService.getPosition();
      // A position of -1 means the service has no position to report, so the time text falls back
      // to 0:00.
      if (pos != -1) {
        seekBar.setProgress(pos);
        setCurrentTime(TimeFormatter.format(pos));
      } else {
        seekBar.setProgress(pos);
        setCurrentTime("0:00");
      }

      if (audioService.isPlaying()) {
        seekBar.postDelayed(this, 1000);
      }
    }
  };
  /** Runnable to blink the current time while paused. */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    // Each tick flips visibility and then toggles titleVisible, so two ticks make one on-off blink
    // of the current time.
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
        titleVisible = !titleVisible;
      }
    }
  });
  /** Holds a reference to the AudioService. */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
      // The binder is cast to LocalBinder, and the service comes from its reference. audioService
      // may therefore be null even after a connection, which is why the code below checks it
      // again.
      LocalBinder localBinder = (LocalBinder) binder;
      audioService = (AudioService) localBinder.serviceReference.get();
      serviceBound = true;

      // Update the UI based on current service state.
      updatePlaybackUi();

      // Resume blinking if the service is paused on this playlist.
      if (audioService != null && isPlayingThisPlaylist()
        && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (titleBlinker != null) {
          titleBlinker.start();
        }
      }

      // Reconciles the two playlists. If the service has none, it is handed this one. If both
      // describe the same list, the activity adopts the service's object and points the adapter at
      // it, so the current index and state are shared. A different list playing in the service is
      // left untouched.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.pendingSeekPosition = 0;
          audioService.setRestartOnPlay(false);
        } else {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // Use the playlist reference from the service.
            playlist = servicePlaylist;
            audioService.pendingSeekPosition = 0;
            audioService.setRestartOnPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // Autoplay a requested track.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else {
          if (autoPlayFirst) {
            playTrack(0);
            autoPlayFirst = false;
          }
        }
      }
      // Refreshes the indicators after binding, because getShuffleMode and getRepeatMode can fall
      // back to the service's modes.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Clears only the bound flag. audioService keeps its last reference until onDestroy nulls
      // it.
      serviceBound = false;
    }
  };
  /** Service connection for the audio cache service. */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName,
                                   IBinder binder) {
      LocalBinder localBinder = (LocalBinder) binder;
      // When connected, selectCache runs with the shared cache file name and then mergeAndDelete
      // runs with this activity's own cache file name, in that order.
      audioCacheService = (AudioCacheService) localBinder.serviceReference.get();
      cacheBound = true;
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio607819_cache.dat");
    }

    // The cache control is dropped along with the binding.
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Drops the cache control along with the binding, so nothing keeps using it after the
      // service is gone.
      cacheBound = false;
      cacheControl = null;
    }
  };

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio607819_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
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
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return sParentHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * A color of -1 means the toolbar swatch has no color, and the controls bar then keeps its
   * background. The accent is passed on either way; applyThemeColors treats -1 as a request for
   * the theme's control color.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int accent) {
    if (color != -1) {
      toolbarColor = color;
      LinearLayout layout = findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(accent);
  }

  /**
   * Overridden with an empty body, so the superclass's handling of this callback does not run
   * here.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Holds the pending sound type (1 ringtone, 2 notification, 3 alarm), which also serves as the
   * runtime permission request code, and the track index it applies to. Both stay set across the
   * trip to the settings screen (request code 50) and the permission prompt. A value of -1 means
   * nothing is pending.
   */
  private int pendingPermRequest = -1;
  private int pendingPermTrack = -1;

  /**
   * If storage write permission is already granted, the sound is set at once. Otherwise a
   * rationale dialog or a direct request is shown with the type as the request code, and
   * onRequestPermissionsResult maps that code back to a ringtone type. Example: type 2 and track
   * 5, with permission already granted, calls setAsSound(5, TYPE_NOTIFICATION) and clears the
   * pending pair.
   */
  private void requestExtStorePermission(int type, int trackIndex) {
    pendingPermRequest = type;
    pendingPermTrack = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The positive button uses the saved pendingPermRequest as the request code. The
            // negative button and any other value drop the pending request, so nothing acts on it
            // later.
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio607819.this,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermRequest = -1;
              pendingPermTrack = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermRequest = -1;
            pendingPermTrack = -1;
          }
        });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      int ringtoneType;
      // Maps this activity's type codes 1, 2 and 3 to RingtoneManager types. Any other code sets
      // no sound, but the pending pair is still cleared below.
      switch (type) {
      case 1:
        ringtoneType = RingtoneManager.TYPE_RINGTONE;
        setAsSound(trackIndex, ringtoneType);
        break;
      case 2:
        ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
        setAsSound(trackIndex, ringtoneType);
        break;
      case 3:
        ringtoneType = RingtoneManager.TYPE_ALARM;
        setAsSound(trackIndex, ringtoneType);
        break;
      }
      pendingPermRequest = -1;
      pendingPermTrack = -1;
    }
  }

  /**
   * Both colors share a default until applyThemeColors replaces them. Indicator methods then pick
   * one of the two, depending on whether a mode is on.
   */
  private int activeIconColor = 0xdfffffff;
  private int inactiveIconColor = 0xdfffffff;

  /**
   * With -1, the active color comes from the control color of the toolbar theme, and stays
   * unchanged if the toolbar_theme attribute does not resolve (resid 0). The inactive color starts
   * equal to the active one and is then derived from the theme when possible. The play, pause,
   * previous, next and time views get the active color, while both mode indicators start out
   * inactive.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      // Use theme color
      int resid =
        ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (resid != 0) {
        int themeStyle = ThemeUtils.resolveTheme(this, resid);
        activeIconColor = ThemeUtils.getControlColor(themeStyle);
      }
    } else {
      activeIconColor = color;
    }

    inactiveIconColor = activeIconColor;

    // Resolved again so the inactive color is derived from the theme even when an explicit accent
    // color was passed.
    int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (resid != 0) {
      int themeStyle = ThemeUtils.resolveTheme(this, resid);
      inactiveIconColor = ThemeUtils.getInactiveColor(themeStyle, activeIconColor);
    }

    ImageView iv = findViewById(R.id.play);
    if (iv != null) {
      iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }

    iv = findViewById(R.id.pause);
    if (iv != null) {
      iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tv = findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(activeIconColor);
    }

    tv = findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(activeIconColor);
    }

    iv = findViewById(R.id.prev);
    if (iv != null) {
      iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }

    iv = findViewById(R.id.next);
    if (iv != null) {
      iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }

    // Both indicators start in the inactive color. updateShuffleIndicator and
    // updateRepeatIndicator switch them to the active color when a mode is on.
    iv = findViewById(R.id.indicator_shuffle);
    if (iv != null) {
      iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }

    iv = findViewById(R.id.indicator_repeat);
    if (iv != null) {
      iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }

    tv = findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(activeIconColor);
    }

  }

  /**
   * Checks run in order: storage mounted, playlist present, index valid, item not a live stream,
   * and phone service present for a ringtone. The first failure shows a toast and stops. On
   * success the item, the playlist folder and the type go to SetRingtoneService, and its result
   * broadcasts reach SetRingtoneReceiver.
   */
  private void setAsSound(int selectedIndex, int which) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(which)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = null;
    if (playlist.isValidIndex(selectedIndex)) {
      item = playlist.getItem(selectedIndex);
    }
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.source.isLive()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(which)), Toast.LENGTH_LONG).show();
      return;
    }
    // Only a ringtone needs a phone radio. Notification and alarm sounds are allowed on devices
    // without one.
    if (!hasPhoneService() && which == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    Intent setRingtoneIntent =
      new Intent(this, SetRingtoneService.class);
    setRingtoneIntent.putExtra("com.melrilia.nattinatashaaps.apv.SetRingtoneService.AUDIO_ITEM", item);
    setRingtoneIntent.putExtra("com.melrilia.nattinatashaaps.apv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    setRingtoneIntent.putExtra("com.melrilia.nattinatashaaps.apv.SetRingtoneService.RINGTONE_TYPE", which);
    startService(setRingtoneIntent);
  }

  /**
   * PHONE_TYPE_NONE marks a device with no voice radio. A missing TelephonyManager counts as
   * having service.
   */
  private boolean hasPhoneService() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (tm == null) {
      // Don't know if we have phone service, so assume yes.
      return true;
    }
    return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Accepts only the three RingtoneManager types this activity uses. Any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType) {
    int resid;
    switch (ringtoneType) {
    case RingtoneManager.TYPE_RINGTONE:
      resid = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      resid = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      resid = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resid);
  }

  /**
   * Displays track information.
   *
   * @param item user selected playlist item
   * @param info shoutcast information
   */
  private void showTrackInfo(final AudioItem item, final MediaInfo info) {
    // Clears the task and pending item first, so onSaveInstanceState stops saving a fetch that has
    // finished and the progress dialog's cancel listener finds no task to cancel.
    infoTask = null;
    pendingItem = null;

    if (handler == null) {
      return;
    }

    // Posting through handler moves the dialog changes onto the looper that created the activity,
    // whichever thread the result callback ran on.
    handler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(3);
        // A null info or the MediaInfo.empty() marker leaves only the item title and an empty
        // stream summary.
        if (info != null && info != MediaInfo.empty()) {
          String lineSep = System.getProperty("line.separator");
          String title;
          // Example: item title "Radio" with stream title "Song" gives "Radio", two line
          // separators, then "Song". An empty stream title leaves just "Radio".
          if (info.getStreamTitle().length() > 0) {
            title = item.title + lineSep + lineSep + info.getStreamTitle();
          } else {
            title = item.title;
          }
          trackInfoTitle = title;
          // A non-zero streamStatus selects the online text, and zero selects the offline text.
          int resid = info.streamStatus != 0 ? R.string.metadata_status_online
            : R.string.metadata_status_offline;
          StringBuilder msg = new StringBuilder();
          msg.append(getString(resid))
            .append(lineSep)
            .append(getString(R.string.metadata_current_listeners, info.currentListeners,
              info.uniqueListeners))
            .append(lineSep)
            .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
            .append(lineSep)
            .append(getString(R.string.metadata_max_listeners, info.maxListeners))
            .append(lineSep)
            .append(getString(R.string.metadata_bitrate, info.bitrate));
          trackInfoShoutcast = msg.toString();
        } else {
          trackInfoTitle = item.title;
          trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        // removeDialog(3) above discards the progress dialog, and showDialog(2) then shows the
        // info dialog, which onPrepareDialog fills from the fields just set.
        showDialog(2);
        isNewBadHtml(item.url);
      }
    });
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    // Play hands the activity's playlist to the service and sends the play action with the
    // playlist's current index, or index 0 when there is no playlist.
    if (id == R.id.play) {
      if (audioService != null) {
        // Hand the activity's playlist to the service before playing.
        audioService.setPlaylist(playlist);
        audioService.pendingSeekPosition = 0;
        Intent intent =
          new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYER_TYPE", 0);
        startService(intent);
        getActivityEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent =
          new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent =
          new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // When the service is playing this playlist, previous and next go to the service. Otherwise
      // only the local cursor moves and the list is redrawn, so the highlighted current row
      // changes without starting playback.
      if (isPlayingThisPlaylist()) {
        Intent intent =
          new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent intent =
          new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Tapping the indicator toggles between SEQUENTIAL and SHUFFLE.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Each tap moves one step along the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
      // Example: a tap while at ONE_TRACK switches to ALL_TRACKS and shows the "repeating all
      // songs" toast.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
      case OFF:
        String msg = getString(R.string.repeating_current_song);
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
        break;
      case ONE_TRACK:
        msg = getString(R.string.repeating_all_songs);
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
        break;
      case ALL_TRACKS:
        msg = getString(R.string.repeat_is_off);
        setRepeatMode(Playlist.RepeatMode.OFF, msg);
        break;
      }
    }
  }

  private View trackInfoView;

  /**
   * Looks up the view only once and keeps it. onStop does not clear this one, unlike the seek bar
   * and title view.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Ensures that only one toast is shown at a time and the
   * previous one is replaced if another is requested.
   */
  private Toast toast = null;

  /**
   * Reuses a single Toast, so rapid mode toggles replace the text instead of queuing several
   * toasts. A null or empty message is ignored.
   */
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

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    final ImageButton iv = findViewById(R.id.indicator_shuffle);
    if (iv != null) {
      // SHUFFLE only recolors the icon to the active color. SEQUENTIAL, and any other value, also
      // resets the drawable and uses the inactive color.
      switch (shuffleMode) {
      case SHUFFLE:
        iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        break;
      case SEQUENTIAL:
      default:
        iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Sets the mode on the activity's playlist and reorders it when shuffling, applies the mode to
   * the service's copy, updates the indicator, stores the mode name with commit so the next
   * getShuffleMode reads it back, and finally shows the message if one is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = newShuffleMode;
      if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // Rearrange order of the service copy too
    if (audioService != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        serviceList.shuffleMode = newShuffleMode;
        if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
          // Reorder the service's playlist only if the tracks are different.
          boolean different = playlist != null ? !serviceList.isSameTracks(playlist) : true;
          if (different) {
            serviceList.shuffle();
          }
        }
      }
    }
    updateShuffleIndicator(newShuffleMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(KEY_SHUFFLE_MODE, newShuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    final ImageView iv = findViewById(R.id.indicator_repeat);
    if (iv != null) {
      // OFF and any other value show the plain repeat icon in the inactive color. ONE_TRACK shows
      // the repeat-one icon and ALL_TRACKS the plain icon, both ending in the active color.
      switch (repeatMode) {
      case OFF:
        iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Applies the mode to the service and to the playlist, redraws the indicator, and stores the
   * mode name with commit. A null or empty message skips the toast, as it does for the options
   * menu items.
   */
  private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(newRepeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = newRepeatMode;
    }
    updateRepeatIndicator(newRepeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(KEY_REPEAT_MODE, newRepeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    // One click listener handles both buttons and tells them apart by the which argument. Back or
    // a touch outside the dialog goes to the cancel listener instead.
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create().show();
  }

  /**
   * The pause button shows only when playback is active and the service is playing this playlist.
   * Otherwise the play button shows. Example: while the service plays another activity's list,
   * this screen still offers Play.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean visible = playing && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (visible) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (visible) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
  }

  /**
   * True when the address is non-null and differs from the last one whose info page failed. This
   * lets the info dialog skip a new fetch of a stream already known to fail.
   */
  private boolean isNewBadHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /** True if the cache service has a file with the given name on storage. */
  private boolean cachedFileExists(String filename) {
    // False when the cache service is unbound or the name is null or empty. Otherwise the file
    // path comes from the service and is checked on disk.
    return audioCacheService != null
      && filename != null
      && filename.length() > 0
      && new File(audioCacheService.getItemPath(filename)).exists();
  }

  /**
   * Off the main thread, this task brings the cache service's entries in line with the playlist
   * and returns whether anything changed; onPostExecute then redraws the list. It reads the
   * activity through its audio field. When the audio service is bound, it also marks the service's
   * current item as playing, streaming or paused and stops stale entries.
   */
  private final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Audio607819 audio;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Boolean doInBackground(Void... v) {
      boolean changed = false;
      // Without both a playlist and a cache service there is nothing to reconcile, so the task
      // returns false.
      if (audio.playlist == null || audio.audioCacheService == null) {
        if (audio.playlist != null) {
          AudioCacheService cachesvc = audio.audioCacheService;
        }
        return changed;
      }

      // Resync the cache states with the playlist
      boolean cacheEnabled = CachePrefs.isCacheEnabled();
      boolean downloadEnabled = CachePrefs.isAutoDownload();

      if (audio.audioService != null) {
        AudioItem currentItem;
        // playing is true when the service's list is this playlist. Otherwise an empty item stands
        // in as the current item, so same is false for every row.
        boolean playing = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
        if (playing) {
          currentItem = audio.audioService.getCurrentItem();
        } else {
          currentItem = AudioItem.empty();
        }
        int totalItems = audio.playlist.size();
        for (int i = 0; i < totalItems && !isCancelled(); ++i) {
          AudioItem item = audio.playlist.getItem(i);
          if (item == null) {
            continue;
          }
          String uri = item.url;
          boolean same = item.isSameTrack(currentItem);
          if (audio.audioCacheService.hasItem(uri)) {
            CacheItem cacheItem = audio.audioCacheService.getItem(uri);
            // A kept entry whose file is missing, or whose caching is disabled, loses its keep
            // flag. A downloaded entry gets the keep flag if its file exists and is reset to NONE
            // if not; both count as a change.
            if (cacheItem.keep) {
              boolean exists = cacheEnabled && audio.cachedFileExists(cacheItem.filename);
              if (!exists) {
                audio.audioCacheService.setItemFlag(uri, false);
                changed = true;
              }
            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              boolean exists = cacheEnabled && audio.cachedFileExists(cacheItem.filename);
              if (exists) {
                audio.audioCacheService.setItemFlag(uri, true);
              } else {
                audio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
              }
              changed = true;
            }
            CacheItem.CacheState state = cacheItem.state;
            // With auto-download on, queued entries are queued again, but only for downloadable,
            // non-live items.
            if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
              if (item.isDownloadable() && !item.source.isLive()) {
                audio.audioCacheService.queueDownload(item.url);
              }
            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
              if (!playing || !same) {
                audio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
          }
          // The current item always gets its live state: STREAMING or PLAYING while playing,
          // PAUSED while paused. In any other state it is not touched.
          if (playing && same) {
            if (audio.audioService.isPlaying()) {
              if (audio.audioService.isStreaming()) {
                audio.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
              } else {
                audio.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
              }
              changed = true;
            } else if (audio.audioService.isPaused()) {
              audio.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
              changed = true;
            }
          }
        }
      } else {
        int totalItems = audio.playlist.size();
        for (int i = 0; i < totalItems && !isCancelled(); ++i) {
          AudioItem item = audio.playlist.getItem(i);
          if (item == null) {
            continue;
          }
          String uri = item.url;
          if (audio.audioCacheService.hasItem(uri)) {
            CacheItem cacheItem = audio.audioCacheService.getItem(uri);
            // Without the audio service only file checks run. A kept entry whose file exists, or
            // an entry in any state other than downloaded, is skipped with continue, so changed is
            // set only when an entry was actually rewritten.
            if (cacheItem.keep) {
              boolean exists = cacheEnabled && audio.cachedFileExists(cacheItem.filename);
              if (exists) {
                continue;
              }
              audio.audioCacheService.setItemFlag(uri, false);
            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              boolean exists = cacheEnabled && audio.cachedFileExists(cacheItem.filename);
              if (exists) {
                audio.audioCacheService.setItemFlag(uri, true);
              } else {
                audio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
              }
            } else {
              continue;
            }
            changed = true;
          }
        }
      }

      return changed;
    }

    @Override
    protected void onPostExecute(Boolean changed) {
      // The list is redrawn only when the task was not cancelled and something changed.
      if (!isCancelled() && changed && audio.playlistView != null) {
        RecyclerView.Adapter adapter = audio.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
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
   * A broadcast receiver for various playlist manager intents.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the new playlist,
     * applying the saved repeat and shuffle modes over whatever the stored list carried.
     * NOT_LOADED falls back to expanding from resources. An ERROR with ERROR_EXPANDING stops the
     * refresh spinner.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.melrilia.nattinatashaaps.apv.Audio607819.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it compares the service's list with the
        // previous playlist. The service is re-attached only when it had no list or was on this
        // one.
        boolean shouldAttach = audioService != null &&
          (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio607819_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Called after playlist already points at the new list, so inside syncServicePlaylist
          // both the playlist field and the parameter refer to the same new object.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Save the loaded playlist again.
          savePlaylist();

          if (shouldAttach) {
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
          }

          // Refreshes the controls from the service, then restarts the blink if the service is
          // paused on this list, as onServiceConnected does.
          updatePlaybackUi();
          // Resume blinking if the service is paused on this playlist.
          if (audioService != null && isPlayingThisPlaylist()
            && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (titleBlinker != null) {
              titleBlinker.start();
            }
          }
        }
      } else if ("com.melrilia.nattinatashaaps.apv.Audio607819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Playlist load failed, so build it from the resource data.
        expandPlaylist();
      } else if ("com.melrilia.nattinatashaaps.apv.Audio607819.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        // Same handling as LOADED but without saving again, because the expand request itself asks
        // the manager to save. The refresh animation stops even when no playlist arrived.
        boolean shouldAttach = audioService != null &&
          (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio607819_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (shouldAttach) {
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
          }
        }
        // Loading is done, so stop the refresh animation.
        stopRefreshAnimation();
      } else if ("com.melrilia.nattinatashaaps.apv.Audio607819.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do
      } else if ("com.melrilia.nattinatashaaps.apv.Audio607819.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status name is parsed with PlaylistStatus.valueOf. Only ERROR_EXPANDING leads to an
        // action.
        String statusStr = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
   * Registered in onStart for both SetRingtoneService actions. Neither action leads to any work
   * here.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.melrilia.nattinatashaaps.apv.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.melrilia.nattinatashaaps.apv.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Hands a newly loaded playlist to the audio service, keeping the
   * service's current track when the lists match.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // If the service's list does not match and is not the same playlist, the method returns and
    // the service keeps its own list. For the same list, the new list's current index is set to
    // the service's current item: first the service list's own index if it still points at that
    // item, then a match by item, then a match by url. Example: item not found but its url at 2
    // gives index 2; no match at all gives -1, which leaves the new list's index unchanged.
    if (audioService != null && newPlaylist != null) {
      Playlist svcCopy = audioService.getPlaylist();
      if (svcCopy != null) {
        Playlist.resetIdGenerator();
        if (!svcCopy.matches(playlist)) {
          if (!svcCopy.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = svcCopy.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(svcCopy.getItem(index), audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              index = newPlaylist.indexOf(audioItem);
              if (index == -1) {
                index = newPlaylist.indexOfUrl(audioItem.url);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's playback state onto the new list before it is handed over, so both
        // agree. This happens whenever the service has a list and the method did not return early.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.pendingSeekPosition = 0;
    }
  }

  /**
   * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
   * saved scroll position. It also uses up any autoplay request; see the comment on the autoplay
   * step below.
   */
  private void refreshPlaylistView() {
    if (playlistView == null) {
      return;
    }

    if (playlistView.getAdapter() == null) {
      PlaylistAdapter adapter =
        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio607819);
      playlistView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Restore the current position
    restoreListPosition();

    // The autoplay request is used up here even when playback does not start. Playback starts only
    // while the service is stopped, or is paused on a different playlist.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        boolean start = audioService.isStopped() || (audioService.isPaused() && !thisPlaylist);
        if (start) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (autoPlayFirst) {
          boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean start = audioService.isStopped() || (audioService.isPaused() && !thisPlaylist);
          if (start) {
            playTrack(0);
          }
        } else {
          // Returns early when no autoplay was requested, so autoPlayFirst is left as it is.
          return;
        }
      }
      autoPlayFirst = false;
    }
  }

  @Override
  public void onItemClick(int selectedIndex) {
    // A negative index, such as a click on a row with no adapter position, is ignored.
    if (selectedIndex < 0) {
      return;
    }
    playTrack(selectedIndex);
    getActivityEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int menuItemIndex) {
    // The group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
    // and the item id carries the track index; onContextItemSelected decodes both. A ringtone
    // entry needs both allowRingtone and a phone radio.
    if (playlist == null || !playlist.isValidIndex(menuItemIndex)) {
      return;
    }
    AudioItem item = playlist.getItem(menuItemIndex);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (allowRingtone && hasPhoneService()) {
      menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
    }
    if (allowNotification) {
      menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
    }
    if (allowAlarm) {
      menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (allowShare) {
      menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Get an instance of the local broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio607819_activity_title);

    // The controls must be inflated from the stub before the play, pause and other buttons below
    // are looked up. Otherwise those lookups find nothing and no click listeners are attached.
    ViewStub vs = findViewById(R.id.music_controls);
    if (vs != null) {
      vs.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated view keeps the id given in its own layout.
      vs.setInflatedId(ViewStub.NO_ID);
      View view = vs.inflate();
      if (view == null) {
        vs.setVisibility(View.GONE);
      }
    }

    // Setup the play button
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    // Setup the pause button
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    // Setup the prev button
    ImageButton prev = findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }

    // Setup the next button
    ImageButton next = findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }

    // Setup the shuffle mode indicator button
    ImageButton shuffleIndIv = findViewById(R.id.indicator_shuffle);
    if (shuffleIndIv != null) {
      shuffleIndIv.setOnClickListener(this);
    }

    // Setup the repeat mode indicator button
    ImageButton repeatModeIndIv = findViewById(R.id.indicator_repeat);
    if (repeatModeIndIv != null) {
      repeatModeIndIv.setOnClickListener(this);
    }

    // The layout must contain the recycler view, because it is used here without a null check.
    playlistView = findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    if (defaultColor == -1) {
      defaultColor = AppInfo.getDefaultColor(this);
    }

    // Restore onSaveInstanceState saved data
    boolean initializingTrackInfo = false;
    // Restores what onSaveInstanceState wrote under the same keys. initializingTrackInfo records
    // that a track info fetch was still in progress when the state was saved.
    if (savedInstanceState != null) {

      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      initializingTrackInfo = pendingItem != null;

      // Metadata
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // Options menu state
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 means no track was requested. The value is used up by refreshPlaylistView or
      // onServiceConnected.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;

    // When the manager is idle, an expandable list is loaded from the saved file and a static list
    // is built right away from the resource arrays. When the manager is busy, the screen waits for
    // its broadcast; needRefreshAction is recomputed only on a fresh start, because after
    // recreation it was restored from the bundle.
    if (!Audio607819_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio607819_track_types,
        R.array.Audio607819_track_files);
      if (playlistExpandable) {
        // Show the refresh menu option
        needRefreshAction = true;
        // A saved list may be up to a day old. When a track info dialog is showing or
        // being fetched after a restore, 0 is passed instead.
        loadPlaylist(!showingTrackInfo && !initializingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // Build the playlist directly if it is a static list.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Uses the same playlist id string that expandPlaylist gives its expander.
        expander.id = "Audio607819/playlist_1";
        Playlist.PlaylistExpander resExpander = expander.withResources(this, R.array.Audio607819_track_files,
          R.array.Audio607819_track_titles,
          R.array.Audio607819_track_descriptions,
          R.array.Audio607819_track_types);
        resExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resExpander.shuffleMode = getShuffleMode();
        resExpander.repeatMode = getRepeatMode();
        resExpander.activityClassName = getClass().getName();
        playlist = resExpander.build();
        refreshPlaylistView();
      }
    } else {
      // Still loading/expanding, display is not ready until broadcast says it is
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio607819_track_types,
          R.array.Audio607819_track_files);
        needRefreshAction = playlistExpandable;
      }
      // The spinner runs only while the manager is expanding, not during a plain load.
      if (Audio607819_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

    // Get display rotation
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Called last, so that the controls inflated above exist when they are colored. A toolbar
    // swatch can later recolor them through onToolbarSwatchReady.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {

    case 2:
      // The inflated view is kept so that onPrepareDialog can fill it and onSaveInstanceState can
      // read its scroll position.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this)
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
      break;

    case 3:
      ProgressDialog pd = new ProgressDialog(this);
      dialog = pd;
      pd.setMessage(getString(R.string.getting_track_info));
      pd.setIndeterminate(true);
      // Cancelling the progress dialog stops the running task and clears pendingItem, so the fetch
      // is not saved and restarted after recreation.
      pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
            pendingItem = null;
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
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Shows the share item as a toolbar action, or removes it when showShareAction is false.
    if (showShareAction) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when the list can be refreshed. If the spinner was requested
    // before the menu existed, it is started now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshAnimating) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entry that matches the current shuffle mode, and below it the current
    // repeat mode. OFF is the default if no case matches.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        int keepItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
          ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem keep = subMenu.findItem(keepItem);
        if (keep != null) {
          keep.setChecked(true);
        }
      }
    }
    MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
    if (repeatMode != null) {
      SubMenu subMenu = repeatMode.getSubMenu();
      if (subMenu != null) {
        int setId = R.id.repeat_mode_off;
        Playlist.RepeatMode repmode = getRepeatMode();
        switch (repmode) {
        case OFF:
          setId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          setId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          setId = R.id.repeat_mode_all;
          break;
        }
        MenuItem keep = subMenu.findItem(setId);
        if (keep != null) {
          keep.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track index passed to menu.add in onCreateContextMenu; the group id picks
    // the action.
    int selectedIndex = item.getItemId();
    if (selectedIndex == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
    // Stores the item and shows progress dialog 3. The fetch itself starts in onPrepareDialog for
    // that dialog.
    case 6:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(selectedIndex);
        if (audioItem != null) {
          pendingItem = audioItem;
          showDialog(3);
        }
      }
      break;
    // If system settings are already writable, the flow goes straight to the storage permission
    // step. Otherwise the settings screen comes first and its result returns through
    // onActivityResult with code 50.
    case 1:
      if (allowRingtone) {
        if (canWriteSettings()) {
          requestExtStorePermission(1, selectedIndex);
        } else {
          requestWriteSettingsPermission(1, selectedIndex);
        }
      }
      break;
    case 2:
      if (allowNotification) {
        if (canWriteSettings()) {
          requestExtStorePermission(2, selectedIndex);
        } else {
          requestWriteSettingsPermission(2, selectedIndex);
        }
      }
      break;

    case 3:
      if (allowAlarm) {
        if (canWriteSettings()) {
          requestExtStorePermission(3, selectedIndex);
        } else {
          requestWriteSettingsPermission(3, selectedIndex);
        }
      }
      break;

    case 4:
      if (allowShare) {
        Intent shareIntent = null;

        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(selectedIndex);
          if (selectedItem != null) {
            // The share text is built from the selected item. An empty result falls back to
            // "listening to" with the app name.
            String trackDesc = buildNowPlayingText(selectedItem);
            if (trackDesc.length() == 0) {
              trackDesc = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (shareIntent != null) {
          this.startActivity(shareIntent);
        }
      }
      break;
    case 11:
      if (playlist != null) {
        final AudioItem audioItem = playlist.getItem(selectedIndex);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
          // The play and load pending intents get separate request codes from IdGenerator.
          int requestCode = IdGenerator.nextId();

          Playlist playableList = playlist;
          String titleStr = audioItem.title;

          // Intent the cache service starts when the download is ready
          Intent playIntent = new Intent("com.melrilia.nattinatashaaps.apv.audio.action.PLAY", null,
            this, AudioService.class);
          playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TRACK_INDEX", selectedIndex);
          playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYER_TYPE", 0);
          if (playableList != null) {
            playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYLIST_ID", playableList.id);
          }
          playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYLIST_MANAGER_PREFIX",
            Audio607819_PlaylistManager.getKeyPrefix());
          if (titleStr != null && !titleStr.isEmpty()) {
            playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TITLE", titleStr);
          }

          Intent loadIntent = Audio607819_PlaylistManager.createLoadIntent(this,
            "Audio607819_playlist.json");
          playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

          PendingIntent playPendingIntent = PendingIntent.getService(this,
            requestCode, playIntent, 0);

          if (playPendingIntent != null) {
            // When the cache service is bound, it is called directly. Otherwise the download and
            // autoplay request is sent as a DOWNLOAD intent to the service.
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.url, false, true, playPendingIntent);
            } else {
              Intent svcIntent = new Intent("com.melrilia.nattinatashaaps.apv.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
              svcIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI", audioItem.url);
              svcIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY", true);
              svcIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(svcIntent);
            }
            getActivityEventName();
            getActivityTitleForAnalytics();
          } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    case 12:
      // Queues a download without autoplay. The AUTOPLAY extra is false when the request goes by
      // intent.
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(selectedIndex);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
          if (audioCacheService == null) {
            Intent svcIntent = new Intent("com.melrilia.nattinatashaaps.apv.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
            svcIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI", audioItem.url);
            svcIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY", false);
            startService(svcIntent);
          } else {
            audioCacheService.queueDownload(audioItem.url);
          }
        }
      }
      break;
    case 13:
      // Cancelling is only possible while the cache service is bound. Otherwise the selection does
      // nothing.
      if (playlist != null && audioCacheService != null) {
        AudioItem audioItem = playlist.getItem(selectedIndex);
        if (audioItem != null) {
          audioCacheService.cancelDownload(audioItem.url);
        }
      }
      break;
    case 14:
    case 15:
      playTrack(selectedIndex);
      getActivityEventName();
      getActivityTitleForAnalytics();
      break;
    case 16:
      // Pause and stop act only when the chosen row is the current track of the list the service
      // is playing.
      if (audioService != null && playlist != null) {
        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
        if (same && playlist.isCurrent(selectedIndex)) {
          audioService.pendingSeekPosition = 0;
          audioService.setRestartOnPlay(false);
          Intent intent =
            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      break;
    case 17:
      if (audioService != null && playlist != null) {
        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
        if (same && playlist.isCurrent(selectedIndex)) {
          audioService.pendingSeekPosition = 0;
          audioService.setRestartOnPlay(false);
          Intent intent =
            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      break;
    case 18:
      if (audioService != null && playlist != null) {
        boolean changed = false;
        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
        // For the current track of the service's list, playback seeks to 0 and the cached position
        // is reset. For any other row only the cached position is reset, and only while the cache
        // service is bound. The list is redrawn if either happened.
        if (same && playlist.isCurrent(selectedIndex)) {
          audioService.pendingSeekPosition = 0;
          audioService.setRestartOnPlay(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setItemPosition(playlist.getUrl(selectedIndex), 0);
          }
          changed = true;
        } else if (audioCacheService != null) {
          audioCacheService.setItemPosition(playlist.getUrl(selectedIndex), 0);
          changed = true;
        }
        if (changed) {
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    case 19:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(selectedIndex);
        if (audioItem != null) {
          // Deletes the cached file directly when the cache service is bound, or through a DELETE
          // intent otherwise.
          if (audioCacheService == null) {
            Intent svcIntent = new Intent("com.melrilia.nattinatashaaps.apv.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
            svcIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI", audioItem.url);
            startService(svcIntent);
          } else {
            audioCacheService.deleteCachedFile(audioItem.url);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Plays the track at the given index through the audio service.
   *
   * @param trackIndex index of the track to play
   */
  private void playTrack(int trackIndex) {
    // Sets the current index first, then checks that the adapter has an item at that index before
    // anything is sent. With no adapter or no service, nothing is played.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    // Check if the item selected to play exists.
    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

    if (item != null && audioService != null) {

      audioService.setPlaylist(playlist);
      audioService.pendingSeekPosition = 0;
      audioService.setRestartOnPlay(false);

      Intent intent =
        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Clearing the cached title view makes updatePlaybackUi treat the title as unset and write
      // the new track's title.
      trackTitleView = null;

      // When not yet bound, the method binds using the play intent. bindRequested stops onStart
      // from binding a second time, and the connection callback then refreshes the UI.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // Prefers the service's track title, unless it is the "no track" text, and adds the url of a
      // remote item. Without a track in the service, it uses the playlist's current item. An empty
      // result falls back to the app name.
      case R.id.share: {
        String trackInfo = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getTrackTitle();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            trackInfo = getString(R.string.listening_to, trackTitle);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (trackInfo.length() > 0) {
              trackInfo += " ";
            }
            trackInfo += audioItem.url;
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            trackInfo = buildNowPlayingText(playlist.getCurrentItem());
          }
        }
        if (trackInfo.length() == 0) {
          trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);

        this.startActivity(shareIntent);
        handled = true;
      }
      break;
      // The shuffle items leave handled false, so the item is also passed to super.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        // The repeat items act only when a playlist exists.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      // The list position is saved before re-expanding, so restoreListPosition can return to it
      // when the expanded list arrives.
      case R.id.refresh: {
        // Save the current list position so it can be restored
        // when the fresh track list is read in asynchronously.
        saveListPosition();

        expandPlaylist();

        getActivityEventName();
        getActivityTitleForAnalytics();
        handled = true;
      }
      break;
      case R.id.goto_current_track: {
        // Scrolls to the current track only while the service is on this playlist and not stopped.
        // Otherwise it shows a toast.
        if (isPlayingThisPlaylist() && !audioService.isStopped()) {
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
        } else {
          Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
        }
        handled = true;
      }
      break;
      case R.id.stop: {
        if (audioService != null) {
          Intent svcIntent =
            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(svcIntent);
        }
        handled = true;
      }
      break;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 is the return from the write-settings screen. If the grant was given, the pending
    // sound moves on to the storage permission step; if not, the pending request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermRequest != -1 && pendingPermTrack != -1) {
          requestExtStorePermission(pendingPermRequest, pendingPermTrack);
        }
      } else {
        pendingPermRequest = -1;
        pendingPermTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private boolean canWriteSettings() {
    // Below Android 6.0 no runtime grant is needed to write system settings, so this returns true.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /** Asks the user to allow changing system settings before setting a sound. */
  private void requestWriteSettingsPermission(final int type, final int trackIndex) {
    pendingPermRequest = type;
    pendingPermTrack = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          // Opens the system page where the user can let this package change system settings. The
          // result comes back through onActivityResult with code 50.
          Intent manageWriteIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          manageWriteIntent.setData(Uri.parse("package:com.melrilia.nattinatashaaps.apv"));
          startActivityForResult(manageWriteIntent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingPermRequest = -1;
          pendingPermTrack = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermRequest = -1;
        pendingPermTrack = -1;
      }
    });
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // Request codes 1 to 3 are the sound types passed as request codes by
    // requestExtStorePermission. An empty result array, such as from a cancelled prompt, sets
    // nothing. The pending pair is cleared in every case.
    switch (requestCode) {
    case 1: {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingPermTrack, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    }
    case 2: {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingPermTrack, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    }
    case 3: {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingPermTrack, RingtoneManager.TYPE_ALARM);
      }
      break;
    }
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingPermRequest = -1;
    pendingPermTrack = -1;
  }

  @Override
  public void onDestroy() {
    // Cancels any running track info fetch and drops the service reference before the activity
    // goes away.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stores the scroll position and current track each time the activity leaves the foreground.
    saveListPosition();
    retaining = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 is filled from the trackInfo fields, hiding empty sections, and its saved scroll
    // position is restored after layout. Dialog 3 starts the fetch for pendingItem; with no
    // pending item it is simply removed.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
            : getString(R.string.track_has_no_title));
        }
        setInfoSection(trackInfoView.findViewById(R.id.artist_heading),
          trackInfoView.findViewById(R.id.artist_line),
          trackInfoView.findViewById(R.id.artist_text), trackInfoArtist);
        setInfoSection(trackInfoView.findViewById(R.id.album_heading),
          trackInfoView.findViewById(R.id.album_line),
          trackInfoView.findViewById(R.id.album_text), trackInfoAlbum);
        setInfoSection(trackInfoView.findViewById(R.id.year_heading),
          trackInfoView.findViewById(R.id.year_line),
          trackInfoView.findViewById(R.id.year_text), trackInfoYear);
        setInfoSection(trackInfoView.findViewById(R.id.shoutcast_heading),
          trackInfoView.findViewById(R.id.shoutcast_line),
          trackInfoView.findViewById(R.id.shoutcast_text), trackInfoShoutcast);
        TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
        setInfoSection(trackInfoView.findViewById(R.id.description_heading),
          trackInfoView.findViewById(R.id.description_line),
          descriptionText, trackInfoDescription);
        if (descriptionText != null && trackInfoDescription != null && trackInfoDescription.length() > 0) {
          // Restore the saved scroll position.
          final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                // Posted to the scroll view, so the scroll runs after the dialog's text has been
                // laid out.
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
    } else if (id == 3) {
      final AudioItem item = pendingItem;
      if (item != null) {
        // A live stream is fetched over HTTP unless its address was the last one to fail. In that
        // case, or when the address is null, the dialog shows only basic info at once. Error codes
        // -1 and -3 record the address as failing.
        if (item.source.isLive()) {
          if (isNewBadHtml(item.url)) {
            pendingItem = item;
            HttpTrackInfoTask task = new HttpTrackInfoTask(new HttpTrackInfoTask.AudioItemListener() {
              @Override
              public void onMediaInfo(MediaInfo info) {
                showTrackInfo(item, info);
              }

              @Override
              public void onError(String html, int code) {
                if (code == -1 || code == -3) {
                  lastBadHtml = html;
                }
              }
            });
            infoTask = task;
            task.execute(new String[] {item.url});
            return;
          }
          showTrackInfo(item, MediaInfo.empty());
          return;
        }
        pendingItem = item;
        TrackDetailsListener listener = new TrackDetailsListener() {
          @Override
          public void onTrackInfo(TrackInfo t) {
            // A null TrackInfo passes null for every field, and the title then falls back to the
            // item's own title.
            onTrackInfo(t == null ? null : t.title, t == null ? null : t.album,
              t == null ? null : t.artist, t == null ? null : t.year);
          }

          public void onTrackInfo(String title, String album, String artist, String year) {
            infoTask = null;
            pendingItem = null;
            removeDialog(3);
            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
            trackInfoAlbum = album;
            trackInfoArtist = artist;
            trackInfoYear = year;
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
          }
        };
        // An asset is read through a file descriptor from the app's assets. Every other item goes
        // through MetadataTask using its url.
        if (item.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(listener);
          infoTask = task;
          try {
            String uri = item.url;
            String folder = playlist != null ? playlist.folder : null;
            // Example: folder "sounds" and url "a.mp3" give "sounds/a.mp3". A null or empty folder
            // leaves just "a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
          } catch (IOException e) {
            e.printStackTrace();
            infoTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);
                  showTrackInfo(item, null);
                }
              });
            }
          }
          return;
        }
        MetadataTask task = new MetadataTask(listener);
        infoTask = task;
        task.execute(new String[] {item.url});
        return;
      }
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  /** Shows a track info section with its value, or hides it when the value is empty. */
  private void setInfoSection(View heading, View line, TextView text, String value) {
    // Example: an empty or null artist hides the heading, the divider line and the text. A
    // non-empty value sets the text and shows all three.
    int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
    if (heading != null) {
      heading.setVisibility(visibility);
    }
    if (line != null) {
      line.setVisibility(visibility);
    }
    if (text != null) {
      if (visibility == View.VISIBLE) {
        text.setText(value);
      }
      text.setVisibility(visibility);
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only for an expandable list. A manager status of EXPANDED triggers a new expansion, and
    // SAVED reloads the saved file with a one-day maximum age.
    if (playlistExpandable) {
      AdHelper.resume();
      PlaylistStatus status = Audio607819_PlaylistManager.readStatus(this);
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
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being kept across a configuration change. onPause sets the flag
    // back to false.
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is captured only while the info dialog is showing. Otherwise the key is
    // left out, and onCreate reads it back as 0.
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
    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Binds only when neither bound nor already binding, for example after playTrack has bound
    // with a play intent.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.audio.action.START", null, this,
        AudioService.class);
      intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only if its field is null, so repeated starts do not
    // register twice.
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
      IntentFilter filter = new IntentFilter(
        "com.melrilia.nattinatashaaps.apv.Audio607819.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.melrilia.nattinatashaaps.apv.Audio607819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.melrilia.nattinatashaaps.apv.Audio607819.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.melrilia.nattinatashaaps.apv.Audio607819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.melrilia.nattinatashaaps.apv.Audio607819.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Brings the controls up to date with whatever the service did while the activity was stopped.
    updatePlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Skipped while the manager is already saving or expanding, so two saves of the same file do
    // not overlap.
    if (playlistExpandable && !Audio607819_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }
    // Unbinds even when only a bind was requested, then clears both flags so that the next onStart
    // binds again.
    if (serviceBound || bindRequested) {
      unbindService(audioServiceConnection);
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
    // The cached views are cleared so they are looked up again after a restart.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  private void setTrackTitle(String title) {
    // statusText also feeds later checks: updatePlaybackUi and the receivers compare it with the
    // "no track" text to decide whether to overwrite the title.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void expandPlaylist() {
    Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.Audio607819.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio607819_PlaylistManager.class);
    // Puts a playlist built from the expander's settings into the manager's current slot, then
    // asks the manager service to expand the resource arrays and save the result to the JSON file.
    // The outcome arrives as PLAYLIST_EXPANDED or as an ERROR broadcast.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio607819/playlist_1";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.activityClassName = getClass().getName();
    Audio607819_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio607819_track_files);
    intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio607819_track_titles);
    intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio607819_track_descriptions);
    intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio607819_track_types);
    intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", "Audio607819_playlist.json");
    intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Asks the manager to read the saved JSON playlist, passing maxAgeMillis along. The outcome
   * arrives as PLAYLIST_LOADED or as PLAYLIST_NOT_LOADED, and the latter falls back to
   * expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadIntent = new Intent("com.melrilia.nattinatashaaps.apv.Audio607819.PlaylistManager.action.LOAD", null, this,
      Audio607819_PlaylistManager.class);
    loadIntent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME",
      "Audio607819_playlist.json");
    loadIntent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Title "Song" with album "A" and year "Y" gives "Song (A, Y)". A remote item adds a space and
   * its uri. Without a title only the uri is used. The result is wrapped in the listening_to
   * string; with neither it is "".
   */
  private String buildNowPlayingText(AudioItem selectedItem) {
    String trackInfo = "";
    if (selectedItem != null) {
      String title = selectedItem.title;
      if (title != null && title.length() > 0) {
        String album = selectedItem.album;
        String artist = selectedItem.artist;
        String year = selectedItem.year;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // Example: title "Song" with artist "B" and year "Y" but no album gives "Song (B, Y)".
        // With album "A", artist "B" and year "Y" it gives "Song (A, B, Y)".
        if (!hasAlbum && !hasArtist && !hasYear) {
          trackInfo = title;
        } else {
          trackInfo = title + " (";
          if (hasAlbum) {
            trackInfo += album;
            if (hasArtist) {
              trackInfo += ", " + artist;
            }
            if (hasYear) {
              trackInfo += ", " + year;
            }
          } else {
            if (hasArtist) {
              trackInfo += artist;
              if (hasYear) {
                trackInfo += ", " + year;
              }
            } else {
              if (hasYear) {
                trackInfo += year;
              }
            }
          }
          trackInfo += ")";
        }
        if (selectedItem.isRemote()) {
          if (trackInfo.length() > 0) {
            trackInfo += " ";
          }
          trackInfo += selectedItem.url;
        }
      } else {
        String uri = selectedItem.url;
        if (uri != null && uri.length() > 0) {
          trackInfo = selectedItem.url;
        }
      }
    }
    return trackInfo.length() == 0 ? "" : getString(R.string.listening_to, trackInfo);
  }

  private static String getActivityEventName() {
    // Always returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Every broadcast is ignored unless the service is playing this playlist, so another
      // screen's playback never changes these controls.
      if (!isPlayingThisPlaylist()) {
        // Broadcasts about another playlist don't update this list.
        return;
      }
      if ("com.melrilia.nattinatashaaps.apv.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.STATE");
        intent.getIntExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
        switch (state) {
        // Preparing resets the position to 0:00 and already shows Pause. Playing refreshes all
        // controls. Paused shows Play and starts blinking the time. Stopped resets the bar and
        // buttons.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getTrackTitle());
          }
          updatePlayPauseButtons(true);
          stopTitleBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        case Stopped:
          if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          updatePlayPauseButtons(false);
          stopTitleBlink();

          // When stopped, the title is blanked unless it already shows the "no track" text.
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;
        case Playing:
          updatePlaybackUi();
          updatePlayPauseButtons(true);
          stopTitleBlink();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          if (titleBlinker != null) {
            titleBlinker.start();
          }
          break;
        }

        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.melrilia.nattinatashaaps.apv.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.melrilia.nattinatashaaps.apv.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.melrilia.nattinatashaaps.apv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the "no track" text. While the service is stopped, new text is
        // replaced with a blank whenever the shown title is not the "no track" text.
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
      } else if ("com.melrilia.nattinatashaaps.apv.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.melrilia.nattinatashaaps.apv.broadcast.ERROR".equals(action)) {
        String errorText = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.ERROR_MESSAGE");
        if (errorText != null) {
          setTrackTitle(errorText);
        }
      }
    }
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.Audio607819.PlaylistManager.action.SAVE", null,
      this, Audio607819_PlaylistManager.class);
    intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", "Audio607819_playlist.json");
    // The playlist is handed over through the manager's static slot before the service starts,
    // because the intent carries only the file name.
    Audio607819_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private boolean isPlayingThisPlaylist() {
    // True only when the service is present, a playlist exists, and the service's list is the same
    // playlist. Much of the UI gates on this check.
    return audioService != null &&
      playlist != null &&
      playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private SharedPreferences getPrefs() {
    return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  }

  private Playlist.RepeatMode getRepeatMode() {
    // The saved value is read first. getSavedRepeatMode returns OFF when no value is stored, so
    // the fallbacks below run only when getPrefs returns null.
    Playlist.RepeatMode mode = getSavedRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // Same order as getRepeatMode, but with SEQUENTIAL as the stored default and the final
    // fallback.
    Playlist.ShuffleMode mode = getSavedShuffleMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getPrefs();
    return prefs != null
      ? Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
      : null;
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getPrefs();
    return prefs != null
      ? Playlist.ShuffleMode.valueOf(prefs.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
      : null;
  }

  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Reads from the activity's default preferences file, not from PREFS_NAME. With no stored
      // value, the list scrolls to row 0.
      int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      // Removes the spinner action view and clears the pending request, so onCreateOptionsMenu
      // does not start the spinner again.
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    refreshAnimating = false;
  }

  private void saveListPosition() {
    if (layoutManager == null) {
      return;
    }
    // Stores the first fully visible row, or 0 when no row is fully visible (-1), along with the
    // playlist's state and current index.
    int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (topItem == -1) {
      topItem = 0;
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt(KEY_LIST_INDEX, topItem);
        if (playlist != null) {
          editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
          editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  private void updatePlaybackUi() {
    // Looks up the seek bar again on every call, because onStop clears it.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    // With no service, or with the service on another list, every control is reset to 0:00 with
    // the "no track" title and the list is redrawn.
    if (audioService == null || !isPlayingThisPlaylist()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTitleBlink();
      RecyclerView.Adapter adapter = playlistView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }

    seekBar.setEnabled(true);
    if (audioService.hasTrack()) {
      seekBar.setMax(audioService.getDuration());

      // Show the playing track title unless a status is already shown
      if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
        setTrackTitle(audioService.getTrackTitle());
      }

      int position = audioService.getPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.format(position));
      } else {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }
      int duration = audioService.getDuration();
      String durationStr = duration != -1 ? TimeFormatter.format(duration) : "0:00";
      setTotalTime(durationStr);

      // progressUpdater keeps rescheduling itself each second while the service plays.
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    } else {
      seekBar.setProgress(0);
    }

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress,
                                    boolean fromUser) {
        // A drag by the user seeks only while the service plays this playlist, but the time text
        // follows the thumb either way.
        if (fromUser && audioService != null) {
          if (isPlayingThisPlaylist()) {
            audioService.seekTo(progress);
          }

          setCurrentTime(TimeFormatter.format(progress));
        }
      }
    });

    updatePlayPauseButtons(audioService.isPlaying());
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void stopTitleBlink() {
    // After stopping the blink the time is made visible again, so it cannot stay hidden halfway
    // through a blink.
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Both are set in onCreate. playlistView is used elsewhere without a null check.
   */
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;

  /** True when the refresh animation should start once the menu item exists. */
  private boolean refreshAnimating;

  /**
   * If the refresh menu item already exists, the progress layout is shown at once. Otherwise
   * refreshAnimating remembers the request until onCreateOptionsMenu runs.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      refreshAnimating = false;
    } else {
      refreshAnimating = true;
    }
  }

}
