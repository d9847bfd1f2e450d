/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the step from the intent action, and reports each outcome through local broadcasts. Each
 * step records a PlaylistStatus in a volatile field and in private shared preferences, so static
 * helpers such as isLoadingOrExpanding can check progress from other components. A loaded or
 * expanded playlist goes to AudioService and into a static current playlist, which EXPAND uses as
 * its base and SAVE writes out. Cancel requests arrive through onStartCommand, which flags the
 * service and the active loader or expander, while the worker checks those flags after each step.
 */
package com.melrilia.nattinatashaaps.apv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio607824_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by all instances and by callers of the static accessors; it is written when a loaded
     * or expanded playlist is broadcast and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader and expander are created on the worker thread, but onStartCommand and onDestroy
     * read and cancel them on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value persisted by setStatus; broadcastError and broadcastPlaylistNotLoaded
     * copy its name into the STATUS extra, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true by a CANCEL request and not cleared anywhere in this class, so later LOAD or
     * EXPAND jobs on the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Prefix shared by the action and broadcast strings used below.
     */
    public static String getActionPrefix() {
        return "com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager.";
    }
    
    /**
     * Reads the persisted status, so it reflects the last step committed to the shared preferences
     * file, not a field of one instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns the playlist only when the read was neither cancelled nor failed and the age check
     * passed. Otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or leaves
     * the status at LOADING when the loader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus errorStatus;
            try {
                // Taken before reading, so age is measured from the start of the load. With the
                // default limit of one day, a header stamped 25 hours earlier gives STALE.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.read(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // createLoadIntent passes a maximum age of 0, which turns off the check below,
                    // so such a load accepts any timestamp.
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // A positive maximum age rejects files that are too old or dated in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.loader.toPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent checks for cancellation
                    // and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND and is not logged, unlike other read
                // errors.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(errorStatus);
        }
        return playlist;
    }
    
    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
     * broadcast; a successful write ends with SAVED and PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // This loader replaces any loader from an earlier load, so a CANCEL now marks this one.
        // onDestroy skips it while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.write(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(fileName);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }
    
    // The status is kept in shared preferences so other components can query it
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus status = unknown;
        if (sharedPreferences != null) {
            status = unknown;
            // With no stored value the result is UNKNOWN; a stored string that matches no constant
            // makes valueOf throw IllegalArgumentException.
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, playlistStatus.name());
        // commit writes to storage before returning, which happens on the worker thread here.
        editor.commit();
    }
    
    private void setStatus(final PlaylistStatus status) {
        // Assigns the field and persists the same value in one step, so the two stay in step.
        this.saveStatus("STATUS", this.status = status);
    }
    
    private void broadcastPlaylistLoaded(final Playlist playlist, final String fileName) {
        if (playlist == null) {
            return;
        }
        final Intent intent = new Intent();
        intent.setAction("com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static current playlist is set before sending, so receivers can fetch it with
        // getCurrentPlaylist; the intent carries only its id and the file name.
        Audio607824_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistNotLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS tells receivers why nothing was loaded, for example STALE or NOT_FOUND, or
        // LOADING when the loader stopped without throwing.
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        final Intent intent = new Intent();
        intent.setAction("com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Audio607824_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Either argument may be null, and then that extra is left out; STATUS is always included.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio607824_PlaylistManager.currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio607824_PlaylistManager.currentPlaylist = playlist;
    }
    
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager.action.LOAD", null, context, Audio607824_PlaylistManager.class);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 disables the staleness check in loadPlaylist. An intent without this
        // extra gets one day instead.
        intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    public Audio607824_PlaylistManager() {
        super("Audio607824_PlaylistManager");
    }
    
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    public void onDestroy() {
        // A running save is allowed to finish. Only a loader that is running or pending outside
        // SAVING, or an active expander, is cancelled when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // LOAD: a missing or empty file name ends with ERROR_LOADING and no loader is created.
        if ("com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME");
            final long maxAgeMillis = intent.getLongExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (fileName != null && !"".equals(fileName)) {
                final Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
                // A cancel flag set during the load overrides what loadPlaylist returned, even a
                // playlist already handed to AudioService.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (loaded != null) {
                    this.broadcastPlaylistLoaded(loaded, fileName);
                }
                else {
                    this.broadcastPlaylistNotLoaded(fileName);
                }
                return;
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
            }
        }
        else if ("com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND builds a new playlist from the current one plus tracks read from four
            // string-array resources named in the intent.
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            final String playlistId = currentPlaylist.id;
            // All four ids must name string-array resources. The default 0 is not a resource id,
            // so getStringArray would throw Resources.NotFoundException.
            final int filesResId = intent.getIntExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String fileName = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME");
            final boolean saveAfterExpanding = intent.getBooleanExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist playlist;
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, currentPlaylist.id);
                return;
            }
            else if (currentPlaylist != null) {
                final Resources resources = this.getResources();
                if (resources != null) {
                    // Only the id and name go to the constructor; category, author, description,
                    // image URL and activity class are copied onto the builder before the tracks
                    // are added.
                    this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                    playlist = null;
                    if (this.expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        final Playlist.PlaylistExpander builder = this.expander;
                        builder.category = currentPlaylist.category;
                        builder.author = currentPlaylist.author;
                        builder.description = currentPlaylist.description;
                        builder.imageUrl = currentPlaylist.imageUrl;
                        builder.activityClassName = currentPlaylist.activityClassName;
                        playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                else {
                    playlist = null;
                }
            }
            else {
                playlist = null;
            }
            // The expander can be cancelled from the main thread while addTracks and build run, so
            // the flag is checked after building.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist. The broadcast below then makes it
                // current.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    this.broadcastPlaylistExpanded(playlist);
                }
                // A null file name passes this test, and savePlaylist then reports ERROR_SAVING
                // while the expanded playlist stays current.
                if (saveAfterExpanding && !"".equals(fileName)) {
                    this.savePlaylist(playlist, fileName);
                }
                return;
            }
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
        }
        else if ("com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes whatever playlist is current; if there is none, savePlaylist ends with
            // ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager.action.CANCEL".equals(action)) {}
    }
    
    // Cancel requests are handled here so they take effect while a queued job is still running
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.melrilia.nattinatashaaps.apv.Audio607824.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf asks the system to stop the service. The CANCEL intent is still passed to
            // super and queued, and onHandleIntent does nothing with it.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
