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

/**
 * IntentService that handles load, expand, save and cancel requests one at a time on its worker
 * thread. It reports each outcome as a local broadcast and persists the latest status in
 * SharedPreferences so other components can query it through readStatus().
 */
public class Audioplayer_1621470792_c39e965c0b_PlaylistManager extends IntentService {

    /**
     * Read on the main thread in onDestroy() while the worker thread writes it, hence volatile. It
     * holds the same value that setStatus() last persisted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance. An IntentService stops itself once
     * its queue is empty, and instance fields go with it.
     */
    private static Playlist loadedPlaylist;
    private volatile Playlist.PlaylistLoader fileStore;  // for loading and saving
    private volatile Playlist.PlaylistExpander expander; // for expanding playlists
    /**
     * Set only by ACTION_CANCEL in onStartCommand() and never cleared here. A new service instance
     * starts with it false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    // Keys for retrieving Intent parameters
    public static final String KEY_PREFIX = "com.melrilia.nattinatashaaps.apv.Audioplayer_1621470792_c39e965c0b.PlaylistManager.";
    public static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = KEY_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_ERROR_STATUS = "com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.STATUS"; // one of either EXTRA_FILENAME or EXTRA_PLAYLIST_ID should ideally be included, also
    public static final String EXTRA_PLAYLIST_ID = "com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILES_RES_ID";       // when expanding a playlist
    public static final String EXTRA_TITLES_RES_ID = "com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TITLES_RES_ID";     // when expanding a playlist
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // when expanding a playlist
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID";  // when expanding a playlist
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    public Audioplayer_1621470792_c39e965c0b_PlaylistManager() {
        super("Audioplayer_1621470792_c39e965c0b_PlaylistManager");
    }

    public static String getKeyPrefix() { return KEY_PREFIX; }

    /**
     * Creates an Intent that, when started using startService(), will load a playlist from the specified local file.
     * @param filename - name of local file containing playlist
     * @return the intent.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1621470792_c39e965c0b_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // Without this extra, onHandleIntent() falls back to a one-day limit.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 means playlist can be any age
        return i;
    }

    /**
     * Load the playlist.
     * @param filename - name of local file containing playlist
     * @param maxAge - max playlist age in millisecs, 0 means old playlists are OK
     * @return the loaded Playlist instance, or null in problems loading the playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist pl = null;
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore == null) { return pl; }

        try {
            // Taken before loading so the time spent reading the file does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            fileStore.read(this, filename);
            // Returns null without setting a status; the caller reports cancellation or
            // NOT_LOADED.
            if (fileStore.isCancelled() || fileStore.isFailed()) {
                return pl; // an error occurred
            }
            long age = now - fileStore.timestamp;
            // A negative age means the stored timestamp is in the future, which also counts as
            // stale when a limit is set. Example: maxAge 86400000 and a playlist saved 25 h ago
            // gives age 90000000, so it is STALE.
            if (maxAge > 0L && (age < 0L || age > maxAge)) {
                // playlist is stale, and we don't want stale playlists
                setStatus(PlaylistStatus.STALE);
                return pl;
            }
            pl = fileStore.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified before onHandleIntent() stores the playlist in
            // loadedPlaylist and broadcasts LOADED.
            AudioService.onPlaylistLoaded(pl);
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return pl;
    }


    /**
     * Save the playlist in a local file.
     * @param playlist - playlist to save, not saved if null.
     * @param filename - local filename of saved playlist, not saved if null or empty.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Saving needs a playlist and a non-empty filename; otherwise control falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore == null) { return;}

            try {
                fileStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Only the success path returns here; both invalid arguments and IOException reach
                // the error status below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Read status of latest playlist operation.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN; // we don't know the save status by default
        SharedPreferences playlistPrefs
                = context.getSharedPreferences("com.melrilia.nattinatashaaps.apv.Audioplayer_1621470792_c39e965c0b.PlaylistManager", MODE_PRIVATE);
        if (playlistPrefs != null) {
            if (playlistPrefs.contains("STATUS")) {
                String valueStr = playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(valueStr);
            }
        }
        return status;
    }

    /**
     * Store the state (status) of playlist handling persistently.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds the EXTRA_ERROR_STATUS of broadcasts, and the persisted copy serves
        // readStatus() in other components.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Store a single PlaylistStatus value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences playlistPrefs = getSharedPreferences("com.melrilia.nattinatashaaps.apv.Audioplayer_1621470792_c39e965c0b.PlaylistManager", MODE_PRIVATE);
        if (playlistPrefs != null) {
            SharedPreferences.Editor editor = playlistPrefs.edit();
            if (editor != null) {
                // write playlist status to SharedPreferences
                editor.putString(key, value.name());
                // commit() writes to disk before returning, so the status survives the process
                // ending right afterwards, at the cost of blocking this thread.
                editor.commit();
            }
        }
    }


    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving(), since an expansion can be
        // followed by a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the static variable that keeps track of the currently loaded playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so callers must call setStatus() before
        // broadcastError().
        broadcast.putExtra(Audioplayer_1621470792_c39e965c0b_PlaylistManager.EXTRA_ERROR_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate () {
        super.onCreate();
        // Needed before any broadcast; onCreate() runs before any intent reaches onStartCommand()
        // or onHandleIntent().
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Ending the service triggers onDestroy(); requests still queued and not yet
                // handled are dropped.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent(). Without this call no request
        // would ever be handled.
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; newLoadIntent() passes
                // 0 for any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    // no filename given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist pl = loadPlaylist(filename, maxAge);
                // Checked before the result, because a cancelled load also returns null and would
                // otherwise be reported as NOT_LOADED.
                if (cancelled ||
                    (fileStore != null && fileStore.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (pl != null) {
                    // success so far, so notify listeners
                    if (pl != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Updated only on success, so a failed or stale load keeps the previously
                        // loaded playlist.
                        loadedPlaylist = pl;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                } else {
                    // problem loading the playlist
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason set during loading, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(EXTRA_ERROR_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // expand the playlist
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = null;
                // Local copy so the playlist cannot change under the expansion if the static field
                // is replaced meanwhile.
                final Playlist loadedPl = loadedPlaylist;
                if (loadedPl == null) {
                    // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = loadedPl.id;
                // All four resource ids are required. 0 is never a valid resource id, and
                // getStringArray() throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist() then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPl.id);
                    return;
                } else {
                    if (loadedPl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // initialize expander
                            expander = new Playlist.PlaylistExpander(loadedPl.id, loadedPl.name);
                            if (expander != null) {

                                // prepare parameters for expansion
                                String expandTrackFiles[] = res.getStringArray(filesResId);
                                String expandTrackTitles[] = res.getStringArray(titlesResId);
                                String expandTrackDescrs[] = res.getStringArray(descriptionsResId);
                                String expandTrackTypes[] = res.getStringArray(trackTypesResId);

                                // copy defaults from original playlist to new expanded playlist
                                expander.author = loadedPl.author;
                                expander.category = loadedPl.category;
                                expander.imageUrl = loadedPl.imageUrl;
                                expander.description = loadedPl.description;
                                expander.activityClassName = loadedPl.activityClassName;

                                // expand the playlist
                                pl = expander.addTracks(expandTrackFiles,
                                        expandTrackTitles,
                                        expandTrackDescrs,
                                        expandTrackTypes).build();
                            }
                        }
                    }
                }
                // Checked after expansion because CANCEL can arrive while addTracks() runs, and
                // cancellation takes precedence over any result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (pl != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist; loadedPlaylist is replaced by it below.
                    AudioService.onPlaylistExpanded(pl);
                    if (pl != null) {
                        // broadcast the new expanded playlist to the application
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on, ACTION_SAVE and later expansions use the expanded
                        // playlist.
                        loadedPlaylist = pl;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Runs after the EXPANDED broadcast; savePlaylist() then moves the status on
                    // to SAVING, and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        // save the new expanded playlist to local storage
                        savePlaylist(pl, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well, because savePlaylist() sets SAVING only when its arguments are
                // valid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing here, since cancellation was handled in onStartCommand()
            }
        }

    }


    @Override
    public void onDestroy() {
        // make sure that fileStore and expander don't keep running if the service is destroyed
        // as long as the playlist isn't being saved
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, a pending or running expander is cancelled whatever the current
        // status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

}
