/*
 * An IntentService that loads a playlist from a file, expands it with tracks from string-array
 * resources, and saves it back, all on its worker thread. The only playlist shared between intents
 * is the static currentPlaylist, so an expand or save works on whatever the last successful load
 * or expand left there. Every step records its PlaylistStatus both in a field and in
 * SharedPreferences, which lets other components poll it through readStatus. Results go out as
 * local broadcasts. Cancellation arrives on the main thread through onStartCommand, which sets
 * flags that the worker checks after loading or expanding.
 */
package com.melrilia.nattinatashaaps.apv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio607825_PlaylistManager extends IntentService {
    /**
     * Shared across service instances and with callers through getCurrentPlaylist and
     * setCurrentPlaylist. onHandleIntent replaces it only after a load or expand that succeeded
     * and was not cancelled.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read or touch these fields on the main thread
     * while onHandleIntent runs on the worker thread. broadcastError reads this field, so status
     * must be set before it is called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The same loader field holds the reader during a load and the writer during a save, which is
     * why onDestroy checks for SAVING before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Set only in onStartCommand and never cleared, so it stays true for the life of this service
     * instance and later LOAD and EXPAND intents in the queue also report cancellation.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager = null;

    private static final String STATUS = "STATUS";

    private static final String PREFS_NAME = "com.melrilia.nattinatashaaps.apv.Audio607825.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.melrilia.nattinatashaaps.apv.PlaylistManager.";

    private static final String ACTION_PREFIX = "com.melrilia.nattinatashaaps.apv.Audio607825.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public Audio607825_PlaylistManager() {
        super("Audio607825_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper dereferences broadcastManager, and onCreate runs before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing during SAVING is left alone so the save is not marked
        // cancelled. A pending or running expander is always cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel can reach the loader or expander while
        // onHandleIntent is still busy with an earlier intent. The intent is still passed on to
        // the queue, where onHandleIntent ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Playlist playlist = null;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms. createLoadIntent sends 0, which
            // turns off the age check in load.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                playlist = load(filename, maxAgeMillisecs);

            }

            // Cancellation may land while load is reading the file, so it is checked only after
            // load returns, and it wins over a playlist that was read.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // The status extra tells receivers why loading failed, for example STALE,
                // NOT_FOUND or ERROR_LOADING. If the loader reported cancelled or failed without
                // throwing, it is still LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on the last loaded playlist. Copying it into a local keeps a
            // concurrent setCurrentPlaylist from changing it partway through.
            final Playlist incomingPlaylist = currentPlaylist;
            if (incomingPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String id = incomingPlaylist.id;
            // All four ids must be supplied. With the default 0, getStringArray throws
            // Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so the save can still run. save then rejects the
            // null name and reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            // A cancel received before this intent ran skips expansion and reports it once
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, incomingPlaylist.id);
                return;
            } else if (incomingPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander is stored in the field before addTracks and build run, so
                    // onStartCommand or onDestroy can cancel it mid-build.
                    expander = new Playlist.PlaylistExpander(incomingPlaylist.id, incomingPlaylist.name);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The metadata is copied from the loaded playlist so the expanded one
                        // keeps its author, image, description, category and activity class.
                        expander.author = incomingPlaylist.author;
                        expander.imageUrl = incomingPlaylist.imageUrl;
                        expander.description = incomingPlaylist.description;
                        expander.category = incomingPlaylist.category;
                        expander.activityClassName = incomingPlaylist.activityClassName;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // This is checked after build, so a cancel during building gives CANCELLED_EXPANDING
            // even when build returned a playlist.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Hooks receive the expanded playlist, and they run before currentPlaylist is
                // replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                // The save runs after the EXPANDED broadcast, so the final persisted status
                // becomes SAVED or ERROR_SAVING, not EXPANDED.
                if (saveAfterExpanding) {
                    save(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If nothing has been loaded, currentPlaylist is null and save reports ERROR_SAVING.
            save(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }

    }

    /**
     * Staleness is measured from the start time minus the loader's timestamp. With maxAge
     * 86,400,000 and a file stamped 90,000,000 ms earlier, the age exceeds the limit and load
     * gives STALE. A timestamp in the future gives a negative age and is also STALE. A maxAge of 0
     * or less skips the check.
     */
    private Playlist load(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Used only for the exception paths.
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            final long startTime = System.currentTimeMillis();
            loader.read(this, filename);
            // These returns leave the status unchanged, so it stays LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                return null;
            }
            final long ageMillisecs = startTime - loader.timestamp;
            if ((maxAgeMillisecs > 0) &&
                    ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return playlist;
    }

    /**
     * The loader field is replaced with a writer for this playlist. onDestroy leaves it
     * uncancelled because the status is SAVING.
     */
    private void save(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value once
     * setStatus returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS, status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The filename and id extras are added only when non-null, so receivers must allow either to
     * be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work without a service
     * instance. They report the last state written even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)|| (status == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * The max age of 0 means a playlist loaded this way is never rejected as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio607825_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every action and broadcast name in this class starts with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
