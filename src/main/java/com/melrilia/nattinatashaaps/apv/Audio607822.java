/*
 * Shows a playlist of audio tracks in a RecyclerView above play, pause, previous, next, shuffle
 * and repeat controls, and drives playback through a bound AudioService that reports back with
 * local broadcasts for state, position, now-playing text and errors. The playlist is either built
 * at once from resource arrays or, when those arrays need expanding, loaded, expanded and saved by
 * Audio607822_PlaylistManager; its results arrive through PlaylistManagerReceiver and are passed
 * on to the service. Context menu actions can set a track as a system sound once the needed
 * permissions are granted, share it, download it, or show its details in a dialog whose contents
 * survive recreation. onStart binds the service and registers the receivers, and onStop undoes
 * both, so service and broadcast work happens between those two calls. Shuffle and repeat modes
 * are stored in shared preferences, and those stored values are read before the list's own values.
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

public class Audio607822 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    // Brings the cache states of the playlist items in line with the current playback
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist, audio service, cache service and recycler view the task
         * reads. Every piece of state the task touches is reached through this reference.
         */
        Audio607822 activity;

        /**
         * Returns a Boolean that is true when any cache flag or state was written, so
         * onPostExecute knows whether to redraw the list. It does nothing and returns false unless
         * both a playlist and a cache service exist. With an audio service it takes the full path,
         * which also sets playing, streaming, paused and stopped states. Without one it only
         * reconciles the keep flag and the DOWNLOADED state.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean flagsChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both preferences are read once per run, so a change made while the task runs
                // takes effect on the next run.
                boolean keepAll = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownload();
                boolean same = false;
                AudioItem playingItem = null;
                if (activity.audioService != null) {
                    same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds a different list, same is false, so the checks below
                    // mark every PLAYING or STREAMING entry STOPPED and set no live playback
                    // state.
                    if (same) {
                        playingItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        playingItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    // isCancelled is checked on each step, so the cancel(true) in onStop ends the
                    // walk early. Writes already made to the cache service stay in place.
                    for (int i=0; i<size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean playing = item.isSameTrack(playingItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A kept item loses its keep flag when keeping is off in the
                                // preferences, or when its cached file has no name or is no longer
                                // on disk. For example, a kept entry whose file is gone becomes
                                // unkept and the list is redrawn.
                                if (cacheItem.keep) {
                                    if (!keepAll || activity.cacheService == null || cacheItem.filename == null || cacheItem.filename.length() <= 0 ||
                                            !new File(activity.cacheService.getItemPath(cacheItem.filename)).exists()) {
                                        activity.cacheService.setItemFlag(url, false);
                                        flagsChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepAll && activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.filename)).exists()) {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    flagsChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are handed to the downloader only when auto
                                // download is on and the item is downloadable and not a live
                                // source.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.queueDownload(item.url);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Items that are not the one being played are marked as stopped
                                    if (!same || !playing) {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        flagsChanged = true;
                                    }
                                }
                            }
                            // The entry matching the service's current item gets the live playback
                            // state, which overwrites whatever the cache steps above set for it. A
                            // service that is neither playing nor paused leaves the entry as it
                            // is.
                            if (same && playing) {
                                if (activity.audioService.isPlaying()) {
                                    boolean streaming = activity.audioService.isStreaming();
                                    activity.cacheService.setItemState(url, streaming? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    flagsChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    flagsChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service nothing is tracked as playing, so only the
                    // keep-flag and DOWNLOADED reconciliation runs. The continue statements skip
                    // the flagsChanged write for items that need no change: a kept item whose file
                    // is still present, and any item that is neither kept nor DOWNLOADED.
                    int size = activity.playlist.size();
                    for (int i=0; i<size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.keep) {
                                    if (!keepAll || activity.cacheService == null || cacheItem.filename == null || cacheItem.filename.length() <= 0 ||
                                            !new File(activity.cacheService.getItemPath(cacheItem.filename)).exists()) {
                                        activity.cacheService.setItemFlag(url, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepAll && activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.filename)).exists()) {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                flagsChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The boolean is boxed into a Boolean here, and onPostExecute casts it back.
            return flagsChanged;
        }

        /**
         * Runs on the main thread, so the adapter can be notified here. A cancelled task, or a run
         * that changed nothing, leaves the list alone.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean flagsChanged = (Boolean)result;
            if (!isCancelled() && flagsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }   // CacheSyncTask

    /**
     * The item whose details are being fetched behind progress dialog 3. It is cleared when the
     * result arrives, on cancel and on error. It is saved under GettingTrackInfo so that a
     * recreated activity loads its playlist with a zero age limit.
     */
    AudioItem trackInfoItem;
    /**
     * The running details fetch. onDestroy and the progress dialog's cancel listener cancel it,
     * and showTrackInfoDialog clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while details dialog 2 is meant to be on screen. The dialog's OK and cancel listeners
     * reset it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * This is written from the HttpTrackInfoTask listener and read when dialogs are prepared. It is
     * declared volatile so the write is visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * Static, so one helper is shared by every instance of this activity. It answers
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    /**
     * Whether the track resources describe a list that the playlist manager must expand. It is
     * decided in onCreate and saved across recreation. It decides whether onStop saves the list
     * and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started as soon as both a playlist and the service exist. Each path
     * that starts it clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration-change instance is retained and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item once the options menu is built, or null when refresh is disabled.
     * startRefreshAnimation and stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh spinner was asked for before refreshItem existed. onCreateOptionsMenu
     * starts the spinner once the item is there. Saved under StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item. It is set only for expandable lists and
     * saved under NeedRefreshAction.
     */
    private boolean needRefresh;
    private static boolean sFirstRun = true;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing and is
     * saved under StatusText. Several checks compare it with the no_track string to decide whether
     * a newer title may replace it.
     */
    private String statusText;
    /**
     * The list this screen shows. It can be replaced by the service's own list on binding, or by a
     * list that the manager loaded or expanded.
     */
    private Playlist playlist;
    private AudioCacheControl cacheControl;
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The three receivers are non-null only between onStart and onStop. The null checks in onStart
     * keep a second start from registering them twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The sound action waiting on a permission: type 1 is ringtone, 2 is notification and 3 is
     * alarm, matching both the context menu groups and the permission request codes. Both fields
     * are -1 when nothing is waiting.
     */
    private int pendingItemType = -1;
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created on first use and reused by showToast.
     */
    private Toast toast = null;
    /**
     * Both icon colors start at this fixed value and are replaced by applyThemeColors, which
     * onCreate calls with -1 and onToolbarSwatchReady calls with the swatch color.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;

    /**
     * -1 means not read yet. onCreate fills it from AppInfo, and it is passed to getAppName when
     * share text falls back to the app name.
     */
    int defaultColor = -1;
    /**
     * audioBinding marks a bindService call that was made, and audioBound a live connection.
     * onStart binds only when both are false. onStop unbinds when either is true and then clears
     * both.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Each of these switches gates both adding its context menu entry and handling it.
     * shareMenuEnabled controls the toolbar share item instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blinker tick to flash the current time while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so the runnables it posts run there. Task
     * callbacks use it to show dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the AutoPlayTrack extra, or -1 for none. It is set back to -1 once it
     * has been used.
     */
    private int autoPlayTrack = -1;
    /**
     * The detail texts live in fields so that onPrepareDialog can refill a recreated dialog view
     * and onSaveInstanceState can save them across recreation.
     */
    String trackInfoTitle;
    /**
     * The inflated view of dialog 2. onCreateDialog sets it, and onPrepareDialog and
     * onSaveInstanceState read it.
     */
    private View trackInfoView;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the details text. It is read from the view when state is saved and applied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Most actions check
     * it for null before they use it.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. While it is null, the download and delete actions reach the cache
     * service through startService intents instead.
     */
    private AudioCacheService cacheService;


    /**
     * Each handled group returns true, even when a guard such as a disabled feature flag or a
     * missing playlist makes it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the playlist track index set by onCreateContextMenu, and the group id
        // selects the action. An id of -1 goes straight to the superclass.
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            Intent intent;
            AudioItem item;
            boolean changed;
            switch (menuItem.getGroupId()) {
                // Changing a system sound needs the write-settings permission. Without it, the
                // user is sent to the settings screen, and setItemAsSound runs from
                // onActivityResult if the permission was granted there.
                case 1: {                                                       // RINGTONE
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setItemAsSound(1, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {                                                       // NOTIFICATION SOUND
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setItemAsSound(2, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {                                                       // ALARM SOUND
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setItemAsSound(3, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                // The share text comes from buildNowPlayingText. An item with neither a title nor
                // a URL gives an empty string, and the app name is shared instead.
                case 4: {                                                       // SHARE
                    if (shareEnabled) {
                        String shareText;
                        Intent sendIntent = null;
                        if (playlist != null) {
                            item = playlist.getItem(itemId);
                            if (item != null) {
                                shareText = buildNowPlayingText(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // The item is stored before showDialog(3) because onPrepareDialog reads
                // trackInfoItem to start the fetch for that dialog.
                case 6: {                                                       // TRACK INFO
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Builds a play intent that the cache service fires once the download completes,
                // so the track starts from its downloaded file. Fresh request codes from
                // IdGenerator keep each new pending intent from matching an earlier one; with
                // flags 0 a matching earlier pending intent would be returned unchanged.
                case 11: {                                                      // DOWNLOAD TRACK BEFORE PLAYING
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            int requestId = IdGenerator.nextId();       // request id
                            Playlist currentPlaylist = playlist;
                            String title = item.title;

                            Intent playIntent = new Intent("com.melrilia.nattinatashaaps.apv.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYLIST_MANAGER_PREFIX", Audio607822_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TITLE", title);
                            }

                            // A pending load intent for the saved playlist file is attached under
                            // PLAYLIST_LOAD_INTENT, for use by the audio service.
                            Intent loadIntent = Audio607822_PlaylistManager.createLoadIntent(this, "Audio607822_playlist.json");
                            PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                            playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                            // With a bound cache service the download is requested directly.
                            // Otherwise the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY set and the pending play intent attached.
                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(item.url, false, true, autoPlayIntent);
                                }
                                else {
                                    intent = new Intent("com.melrilia.nattinatashaaps.apv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI", item.url);
                                    intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY", true);
                                    intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY_INTENT", autoPlayIntent);     // play when download completes
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // The same download without autoplay. The bound-service path queues it instead of
                // calling download.
                case 12: {                                                      // DOWNLOAD TRACK
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (cacheService == null) {
                                intent = new Intent("com.melrilia.nattinatashaaps.apv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI", item.url);
                                intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                cacheService.queueDownload(item.url);
                            }
                        }
                    }
                    break;
                }
                case 13: {                                                      // CANCEL DOWNLOAD
                    if (playlist != null && cacheService != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            cacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {                                                      // PLAY
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Acts only when the service is playing this list and the row is its current
                // track. The pending seek is cleared and restart-on-play is turned off before the
                // pause action is sent.
                case 16: {                                                      // PAUSE
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setRestartOnPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Same guard and setup as pause, but sends the stop action.
                case 17: {                                                      // STOP
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setRestartOnPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // For the current track of the playing list, the player also seeks to 0 and the
                // cached position is cleared. For any other row only the cached position is
                // cleared, and that needs a bound cache service. The rows are redrawn only when
                // something changed.
                case 18: {                                                      // RESET POSITION
                    changed = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            audioService.pendingSeekPosition = 0;
                            audioService.setRestartOnPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemPosition(playlist.getUrl(itemId), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemPosition(playlist.getUrl(itemId), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the track's downloaded copy, either directly through the bound cache
                // service or with a DELETE intent.
                case 19: {                                                      // DELETE DOWNLOADED FILE
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.melrilia.nattinatashaaps.apv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI", item.url);
                                startService(intent);
                            }
                            else {
                                cacheService.deleteCachedFile(item.url);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }


    /**
     * Order matters here. The controls stub must be inflated before the buttons are looked up, and
     * the recycler needs its layout manager before refreshPlaylistView gives it an adapter.
     * defaultColor is read before any share text can use it. After that, saved dialog and refresh
     * state is restored, and the playlist is either requested from the manager or built at once
     * from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio607822_activity_title);

        // The player controls live in a ViewStub. After inflation the stub is gone from the
        // hierarchy, and the controls are found by their own ids.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from the layout file instead of
            // taking the stub's.
            stub.setInflatedId(ViewStub.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button routes to onClick, which switches on the view id.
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

        recyclerView = findViewById(R.id.recycler);
        // The RecyclerView's size does not depend on its adapter's contents, which lets it skip
        // relayout when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);      // inits to vertical orientation
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultColor(this);
        }

        // noExpand becomes true when the activity is recreated while the details dialog was
        // showing or a details fetch was in flight. In either case loadPlaylist gets 0 instead of
        // DateUtils.DAY_IN_MILLIS as its maximum age.
        boolean noExpand = false;
        if (savedInstanceState != null) {
            noExpand = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = noExpand;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                noExpand = true;
            }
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");       // track if we're expanding or loading
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is the index to play once a playlist and the service are both
            // available. -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading or expanding, this activity starts the work
        // itself. An expandable list is loaded from the saved file, and the result comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. A fixed list is built at once.
        if (!Audio607822_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio607822_track_types, R.array.Audio607822_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !noExpand ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A fixed list is built from the same four resource arrays, with the saved shuffle
                // and repeat modes and the same id that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio607822/playlist_3";
                expander = expander.withResources(this, R.array.Audio607822_track_files, R.array.Audio607822_track_titles, R.array.Audio607822_track_descriptions, R.array.Audio607822_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The owning activity's class name is recorded with the list.
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // A manager job is already running, so only the refresh state is set up here. Its
            // result reaches PlaylistManagerReceiver once onStart registers that receiver. On
            // recreation, playlistExpandable and needRefresh were already restored from the
            // bundle.
            if (savedInstanceState == null) {     // first run
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio607822_track_types, R.array.Audio607822_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio607822_PlaylistManager.isExpanding(this)) {    // show progress circle in the options menu
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the control color from the toolbar theme rather than from
        // a swatch.
        applyThemeColors(-1);
    }


//-----------
// LOCAL
//-----------

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A color of -1 leaves the controls' background unchanged. rgb is passed on, so an rgb of -1
     * also falls back to the theme's control color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int rgb)
    {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(rgb);
    }

    /**
     * An actionColor of -1 means use the toolbar theme's control color; any other value is used
     * directly. The inactive color is derived from the active one through the theme, and when the
     * theme attribute does not resolve, both colors stay equal. Shuffle and repeat get the
     * inactive color here; updateShuffleIcon and updateRepeatIcon later switch them by mode.
     */
    private void applyThemeColors(int actionColor)
    {
        if (actionColor == -1) {
            int resource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resource != 0) {
                activeIconColor = ThemeUtils.getControlColor(ThemeUtils.resolveTheme(this, resource));
            }
        }
        else {
            activeIconColor = actionColor;
        }
        inactiveIconColor = activeIconColor;

        int resource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resource != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, resource), activeIconColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeIconColor);
        }

        TextView time = findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeIconColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeIconColor);
        }
    }


    /**
     * Writing a system sound also needs the external storage write permission. The pending fields
     * are set first because the permission result arrives later, in onRequestPermissionsResult,
     * which receives itemType as the request code. When the permission is already granted, the
     * sound is set at once and the pending state is cleared.
     */
    private void setItemAsSound(int itemType, int itemId)
    {
        pendingItemType = itemType;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // In the rationale dialog, OK asks for the permission. Cancel, back, or any other
                // button drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio607822.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingItemType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingItemType = -1;
                                        pendingItemId = -1;
                                        break;
                                    }
                                    default: {
                                        pendingItemType = -1;
                                        pendingItemId = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingItemType = -1;
                                pendingItemId = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        itemType);
            }
        }
        else {
            // itemType maps to a RingtoneManager type. Any other value sets nothing but still
            // clears the pending state.
            switch (itemType) {
                case 1: {
                    setRingtoneFromTrack(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneFromTrack(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneFromTrack(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingItemType = -1;
            pendingItemId = -1;
        }
    }


    private void setCurrentTimeText(String time)
    {
        // The view is looked up once and then cached. A missing view makes the call do nothing.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so the title still reaches
        // onSaveInstanceState.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The checks run in order: external storage is mounted, a playlist exists, the index gives an
     * item, the source is not live, and, for ringtones only, the device has telephony. Each
     * failure shows its own toast. SetRingtoneService does the work and receives the item, the
     * playlist folder and the sound type.
     */
    private void setRingtoneFromTrack(int trackIndex, int soundType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.source.isLive()) {
                        // Only the ringtone type needs telephony. Notification and alarm sounds go
                        // ahead on any device.
                        if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.melrilia.nattinatashaaps.apv.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.melrilia.nattinatashaaps.apv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.melrilia.nattinatashaaps.apv.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * SHUFFLE keeps the current drawable and gets the active color. Every other mode resets the
     * icon and dims it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        int color = -1;
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeIconColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, and every other mode uses the plain repeat icon.
     * ONE_TRACK and ALL_TRACKS take the active color, while OFF and any other mode take the
     * inactive one. The final color filter is applied in every case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        int color = inactiveIconColor;
        if (indicator != null) {
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The activity's list is reshuffled on SHUFFLE. The service's list is reshuffled separately
     * only when there is no local list or isSameTracks reports that it differs from the local one.
     * The mode is then saved under PLAYLIST_MODE, and a toast is shown only for a non-empty
     * message; the menu callers pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        Playlist playlist, servicePlaylist;
        playlist = this.playlist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        servicePlaylist = audioService != null? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.isSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // getShuffleMode reads this preference before looking at any list, so the value committed
        // here is what later reads return.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode goes to the service first, then the local list, the icon and the REPEAT_MODE
     * preference. As with shuffle, a null message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so rapid toggles replace its text instead of queuing several toasts.
     */
    private void showToast(String message)
    {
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


    /**
     * The requested state is ANDed with isPlayingCurrentPlaylist, so playback of another list
     * always shows the play button here. When both buttons exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Also forces the time back to visible, because the blinker may have stopped on its invisible
     * phase. Nothing happens before currentTimeView has been looked up.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True for any non-null URL other than lastBadHtml. Null never counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Explains the need first. OK opens the system write-settings screen for this package with
     * request code 50, which onActivityResult checks for. Any other answer drops the pending
     * action.
     */
    private void requestWriteSettingsPermission(int itemType, int itemId)
    {
        pendingItemType = itemType;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.melrilia.nattinatashaaps.apv"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingItemType = -1;
                                pendingItemId = -1;
                                break;
                            }
                            default: {
                                pendingItemType = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingItemType = -1;
                        pendingItemId = -1;
                    }
                });
    }


    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel)
    {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel);

        dialogBuilder.create().show();
    }


//----------
// SYSTEM
//----------

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingItemType = -1;
        pendingItemId = -1;
    }

    /**
     * The permission is checked again with canWriteSettings rather than read from resultCode. When
     * it is granted, setItemAsSound continues and may still ask for the storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingItemType != -1 && pendingItemId != -1)
                    setItemAsSound(pendingItemType, pendingItemId);
            }
            else {
                pendingItemType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles local broadcasts from the audio service. Every broadcast is ignored unless the
     * service holds this screen's list, so playback of another list never touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.melrilia.nattinatashaaps.apv.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.STATE");
                intent.getIntExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlaybackState name, because valueOf throws
                // for anything else.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(name);
                switch (newState) {
                    // A new track is loading: its title is shown, the pause button appears, and
                    // the position is reset to the start.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // The blinker flashes the current time until playback resumes or stops.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // updatePlaybackUi refreshes the duration, the position and both labels, and
                    // restarts the progress updater.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // The title is cleared unless it already reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws all the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melrilia.nattinatashaaps.apv.broadcast.POSITION_CHANGED".equals(action)) {            // Handle position-changed action. Extract current track position
                if (seekBar != null) {                          // and set as progress value
                    int pos = intent.getIntExtra("com.melrilia.nattinatashaaps.apv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.melrilia.nattinatashaaps.apv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {  // Handle meta-data-loaded action. Change UI to reflect changed metadata.
                String text = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked while the service is stopped and the title is not
                // no_track. A null or empty text resets the title to no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);    // change text back to our default
                }
                setTrackTitle(text);
            } else if (!"com.melrilia.nattinatashaaps.apv.broadcast.TRACK_CHANGED".equals(action)
                    && "com.melrilia.nattinatashaaps.apv.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }


    /**
     * Creates the adapter on first use, or otherwise hands the current list to the existing one.
     * It then restores the saved scroll position and runs any pending autoplay once both a list
     * and the service exist. Without the service, autoplay waits for onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio607822);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !servicePlaylistMatches). For example, a service paused on this same list is
                // left alone, while one paused on another list is switched to the requested track.
                if (audioService.isStopped() || audioService.isPaused() && !servicePlaylistMatches) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when playback was not started, so it never
                // plays later.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !servicePlaylistMatches) {
                    playTrack(0);
                }
            } else {
                // With nothing to autoplay the method returns here. The flag below is cleared only
                // on the two autoplay paths.
                return;
            }
            autoPlayPending = false;
        }
    }


    /**
     * Looks up the seek bar again on each call, because onStop clears it. With the service on this
     * list, it sets the maximum to the duration and fills the position and both time labels; a
     * position or duration of -1 shows 0:00. While playing, it schedules progressUpdater one
     * second later. Otherwise the controls are reset to the no-track state and the rows are
     * redrawn.
     */
    private void updatePlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when there is none or it reads
                    // no_track, so an error or now-playing text is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int pos = audioService.getPosition();
                    String progressText = "0:00", durationText = "0:00";
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        progressText = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(progressText);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(durationText);
                    if (audioService.isPlaying()) {
                        // progressUpdater reschedules itself every second while playing and stops
                        // by not posting again.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only when this list is the one playing. The time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                boolean playing = audioService != null ? audioService.isPlaying() : false;
                updatePlayPauseButtons(playing);
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A position of -1 is passed to setProgress, which SeekBar clamps to 0, and the label shows
     * 0:00. The updater stops rescheduling once the service is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);                           // Updating progress bar
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);              // update again after 1 second
                    }
                }
            }
        }
    };


    /**
     * Marks the index current in the local list. Then, if the adapter has an item there and the
     * service is bound, it hands the list to the service and sends its play action with
     * TRACK_INDEX. titleView is cleared so that the title view is looked up again. When the
     * service is not marked bound, the same intent is used to bind, and onServiceConnected
     * refreshes the UI.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
            audioService.setRestartOnPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            titleView = null;
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }


    @Override
    public void onClick(View view)
    {
        if (view != null) {
            Intent intent;
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Play resumes the list's current track, or index 0 when there is no list.
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service is not playing this list, previous and next only move the
                    // local current index and redraw the rows. No playback starts.
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode. The toast names
                // the new state.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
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
                    break;
                }

            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The file name is fixed rather than derived from this activity, so any code that opens the
     * same file shares these modes.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.melrilia.nattinatashaaps.apv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is saved. valueOf throws if a stored name is not a RepeatMode.
     */
    private Playlist.RepeatMode readSavedRepeatMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The saved preference is used first. The list, the service and OFF are consulted, in that
     * order, only when no preferences are returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }


    /**
     * The list position is kept in this activity's own preferences from getPreferences, not in the
     * shared audio file. Index 0 is used when nothing is saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int first = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(first);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
     * -1 because no row is fully visible. It also saves the list's playback state and current
     * index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Only handled items set handled. The shuffle items do not, so the superclass also sees
        // them.
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolling needs a service that holds this list and is not stopped. Otherwise a
                // toast says there is no current track.
                if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            // The scroll position is saved before the manager is asked to rebuild the list, so
            // that refreshPlaylistView can scroll back after PLAYLIST_EXPANDED.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat items count as handled only when a playlist exists. Without one, handled
            // stays false and the superclass gets the item.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Prefers the service's track: its title becomes listening_to text, and the URL is
            // appended for remote items. For example, title T on a remote item gives the
            // listening_to text for T, then a space and the URL. Without a service track, the
            // list's current item is used, and with neither the app name is shared.
            case R.id.share: {
                AudioItem item;
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String streamName = audioService.getTrackTitle();
                    if (streamName != null && streamName.length() > 0 && !streamName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, streamName);
                    }
                    item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    item = playlist.getCurrentItem();
                    message = buildNowPlayingText(item);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                break;

        }
        return handled || super.onOptionsItemSelected(menuItem);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * This builds "title (artist, album, year)" with the missing parts dropped, then appends the
     * URL for shareable items. For example, title "Song", artist "A" and year "1999" give "Song
     * (A, 1999)". Without a title only the URL is used. The result is wrapped in the
     * listening_to format; with neither it is "".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String message = "";
        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            if (title != null && title.length() > 0) {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYearCreated = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYearCreated) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYearCreated) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYearCreated) {
                            title += ", " + year;
                        }
                    } else if (hasYearCreated) {
                        title += year;
                    }
                    title += ")";
                }
                // The URL is added for remote items whatever metadata exists. title is non-empty
                // in this branch, so a space always separates the two.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                message = title;
            } else {
                String trackUrl = item.url;
                if (trackUrl != null && trackUrl.length() > 0) {
                    message = item.url;
                }
            }
        }
        return message.length() == 0 ? "" : getString(R.string.listening_to, message);
    }


    /**
     * Only the three RingtoneManager types are valid, and any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int id;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(id);
    }

    /**
     * Dialog 2 is the details view. Each optional section, with its heading, rule and text, is
     * shown only when its field is non-empty, and an empty title shows track_has_no_title. Dialog
     * 3 is the progress dialog, and preparing it starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {        // restore the scroll position once the view is laid out
                                @Override
                                public void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Non-live items are read locally, assets through an AssetFileDescriptor and
            // everything else by MetadataTask on the URL. Live streams are queried over HTTP
            // unless their URL equals lastBadHtml; in that case an empty MediaInfo is shown at
            // once.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (!item.source.isLive()) {
                    trackInfoItem = item;
                    TrackDetailsListener callback = new TrackDetailsCallback(this, item);
                    // Asset tracks are opened from the playlist folder inside the APK assets. For
                    // example, folder "music" and file "a.mp3" give "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.url;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                path = assetFolder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(afd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfoDialog(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.url);
                    }
                }
                else {
                    if (isNewHtml(item.url)) {
                        trackInfoItem = item;
                        HttpTrackInfoTask pageScraper = new HttpTrackInfoTask(new TrackInfoFetchListener(this, item));
                        trackInfoTask = pageScraper;
                        pageScraper.execute(item.url);
                    }
                    else {
                        showTrackInfoDialog(item, MediaInfo.empty());
                    }
                }
            }
            else if (handler != null) {
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }


    /**
     * Called with a fetch result. It clears the task fields first, then on the main thread removes
     * the progress dialog and fills the detail fields. Artist, album and year are always cleared
     * here. showDialog(2) then runs onPrepareDialog, which copies these fields into the view.
     */
    void showTrackInfoDialog(final AudioItem item, final MediaInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String shoutcast = "";
                    // MediaInfo.empty() is compared by identity, so only that exact instance
                    // counts as no metadata.
                    if (info != null && info != MediaInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty stream title is placed under the item title after a blank
                        // line. For example, item title A and stream title B give A, two line
                        // separators, then B.
                        trackInfoTitle = info.getStreamTitle().length() > 0 ? (item.title + newline + newline + info.getStreamTitle()) : item.title;
                        // streamStatus 0 reads as offline and any other value as online. The
                        // listener, peak, maximum and bitrate lines follow, one per line.
                        shoutcast = getString(info.streamStatus != 0? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.melrilia.nattinatashaaps.apv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melrilia.nattinatashaaps.apv.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    /**
     * Negative indexes are ignored.
     */
    @Override
    public void onItemClick(int trackIndex)
    {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item id carries the track index and the group id carries the action;
     * onContextItemSelected decodes both. The ringtone entry also needs a device with telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && isPhoneDevice()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }


    /**
     * The refresh item is kept only when needRefresh is true. A spinner requested before this
     * point is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }


        if (needRefresh) {                          // enabled
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, the submenu entries matching the current shuffle and repeat modes
     * are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subShuffleMenu = shuffleMenu.getSubMenu();
            if (subShuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int resId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off: R.id.shuffle_mode_on;
                MenuItem item = subShuffleMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subRepeatMenu = repeatMenu.getSubMenu();
            if (subRepeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subRepeatMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the scroll position on every pause so that the next refreshPlaylistView can
        // restore it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable lists the manager's stored status decides what happens. EXPANDED starts a
        // fresh expansion, and SAVED reloads the file with a maximum age of one day.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio607822_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {      // playlist is saved before stopping, load when restarting
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }


    /**
     * Dialogs 2 and 3 are built here once and reused by showDialog until removeDialog discards
     * them. Dialog 2 wraps trackInfoView, and dialog 3 is an indeterminate progress dialog whose
     * cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case 2: { // track info dialog:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                dialog = dialogBuilder.create();
                break;
            }
            case 3: { // Get Metadata:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel acts only while a fetch runs. removeDialog(3) discards the
                        // instance, so the next showDialog(3) creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }


    /**
     * The scroll offset of the open details dialog is read now, because the dialog's view does not
     * survive recreation. onCreate reads every key written here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // last known title
        outState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio607822_activity_title);
    }

    /**
     * Gives audio_event.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Any running details fetch is cancelled so that its callback does not reach this destroyed
     * activity's dialogs.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }


    /**
     * Binds to the audio service with a START action unless a binding is already marked, registers
     * the three local receivers, then refreshes the controls. Until the connection arrives,
     * audioService may be null or may still hold the value from before the last onStop.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // playerMode follows the stored preference each time the screen becomes visible.
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melrilia.nattinatashaaps.apv.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melrilia.nattinatashaaps.apv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melrilia.nattinatashaaps.apv.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melrilia.nattinatashaaps.apv.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melrilia.nattinatashaaps.apv.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melrilia.nattinatashaaps.apv.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melrilia.nattinatashaaps.apv.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Mirrors onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds the service, unregisters the receivers, drops the
     * cached views and stops the spinner. audioService itself stays set until onDestroy.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio607822_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }


    /**
     * Also clears the pending flag, so a menu built later does not start the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * True when the service's list is this screen's list according to isSamePlaylist. It does not
     * check whether anything is actually playing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so the check passes.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }


    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE counts as a device
     * without telephony.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The list is handed to the manager through its static setLoadedPlaylist, and the intent
     * carries only the file name.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager.action.SAVE", null, this, Audio607822_PlaylistManager.class);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", "Audio607822_playlist.json");
        Audio607822_PlaylistManager.setLoadedPlaylist(playlist);     // save the current playlist back to the PlaylistManager
        startService(intent);
    }

    /**
     * maxAgeMillis is passed to the manager unchanged. The result arrives through
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager.action.LOAD", null, this, Audio607822_PlaylistManager.class);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", "Audio607822_playlist.json");
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * A seed playlist with the id and modes is given to the manager. The resource array ids
     * travel as extras, and the result is saved to the playlist file once expanded.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio607822_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio607822/playlist_3";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio607822_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio607822_track_files);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio607822_track_titles);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio607822_track_descriptions);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio607822_track_types);

        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", "Audio607822_playlist.json");
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner starts now or, if the options menu is not built yet, as soon as it is.
        startRefreshAnimation();
    }


    /**
     * refreshAnimating means a start is still owed. It is cleared once the spinner view has been
     * set on the item.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshAnimating = false;
        }
        else {
            // no menu item yet: start once the options menu is created
            refreshAnimating = true;
        }
    }

    /**
     * On connecting, the controls are refreshed and the blinker starts for a paused track of this
     * list. The lists are then reconciled. A non-empty service list for the same playlist replaces
     * the local one, so both refer to one object. An empty or missing service list receives the
     * local list, and a different non-empty list is left alone. Pending autoplay runs last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // the binder keeps a weak reference to the service
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            audioBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Adopt service playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.pendingSeekPosition = 0;
                        audioService.setRestartOnPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    audioService.setRestartOnPlay(false);
                }

                // Enact post-binding operations
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared. audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioBound = false;
        }

    };

    /**
     * Selects the audio_cache.dat store, then calls mergeAndDelete with this screen's cache file
     * name. cacheBound records the connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio607822_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheControl = null;
        }
    };

    /**
     * Each tick flips the current time's visibility, and stopBlinking makes it visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    // Hands the loaded playlist to the audio service, keeping the current track if it is the same list
    private void adoptLoadedPlaylist(Playlist loadedPlaylist)
    {
        // When the service list differs from the current one according to matches but is the same
        // playlist, the service's track is located in the new list. The service's own index is
        // reused when it still points at the service's current item. Otherwise the item is looked
        // up by indexOf and then by URL. For example, an index of -1 with the item's URL at
        // position 4 of the new list gives 4. A different playlist returns without handing
        // anything over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // This is called before every matches/isSamePlaylist comparison in this method.
                Playlist.resetIdGenerator();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // An index of -1, or one whose item no longer matches the service's current
                    // item, triggers the search. When there is no current item, the index is -1
                    // and the new list's own index is kept.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = loadedPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Reached whenever the service already has a list, so the new list always carries
                // the service's playback state.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.pendingSeekPosition = 0;
        }
    }


    /**
     * Handles the results of manager jobs. LOADED and EXPANDED replace the local list with the
     * manager's static result and reapply the current modes. NOT_LOADED starts an expansion. An
     * ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no list or
                // holds the old one, and then the new list is given to the service below even if
                // adoptLoadedPlaylist returned early.
                boolean servicePlaylistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio607822_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The caller has already made playlist point at loadedPlaylist. The
                    // matches(playlist) check in adoptLoadedPlaylist therefore compares the service
                    // list with the newly loaded one.
                    adoptLoadedPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved again through the manager, now carrying the
                    // reapplied modes.
                    savePlaylistFile();

                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaylistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio607822_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptLoadedPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }
                // The spinner stops even when the manager handed back no list.
                stopRefreshAnimation();
            } else if (!"com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no work, so only ERROR reaches this branch. valueOf throws
                // if the STATUS extra is not a PlaylistStatus name.
                String status = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

}
