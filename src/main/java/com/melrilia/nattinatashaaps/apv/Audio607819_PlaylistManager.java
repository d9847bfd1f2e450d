/*
 * Handles load, expand, save and cancel requests for playlists on the IntentService worker thread,
 * one intent at a time. Each stage is written as a PlaylistStatus to a private SharedPreferences
 * file, so other components can query it through readStatus and its helpers, and each result is
 * reported as a local broadcast. Load reads a file through a Playlist.PlaylistLoader, checks its
 * age and publishes the result as the static current playlist. Expand takes that current playlist
 * and rebuilds it with tracks from four string-array resources, optionally saving it afterwards,
 * so a successful load must come first. A cancel request is handled in onStartCommand on the main
 * thread: it sets a volatile flag and cancels the current loader or expander, and the worker
 * checks these after each step.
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

/**
 * This {@link IntentService} is responsible for loading and expanding
 * (if necessary), and saving playlist metadata.
 */
public class Audio607819_PlaylistManager extends IntentService {

    /**
     * All intents for this service have actions that begin with this string.
     */
    protected static final String KEY_PREFIX  =
            "com.melrilia.nattinatashaaps.apv.Audio607819.PlaylistManager.";

    /** Name of the shared preferences file that holds the status. */
    private static final String PREFS_NAME =
            "com.melrilia.nattinatashaaps.apv.Audio607819.PlaylistManager";

    /** Intent extra for FILENAME. */
    private static final String KEY_EXTRA_FILENAME =
            "com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME";

    /** Intent extra for PLAYLIST_ID. */
    private static final String KEY_EXTRA_PLAYLIST_ID =
            "com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.PLAYLIST_ID";

    /** Intent extra for MAX_AGE of file in milliseconds. */
    private static final String KEY_EXTRA_MAX_AGE_MILLISECS =
            "com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Intent extra for boolean preference SAVE_AFTER_EXPANDING. */
    private static final String KEY_EXTRA_SAVE_AFTER_EXPANDING =
            "com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Intent extra for FILES_RES_ID. */
    private static final String KEY_EXTRA_FILES_RES_ID =
            "com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILES_RES_ID";

    /** Intent extra for TITLES_RES_ID. */
	private static final String KEY_EXTRA_TITLES_RES_ID =
            "com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TITLES_RES_ID";

    /** Intent extra for DESCRIPTIONS_RES_ID. */
	private static final String KEY_EXTRA_DESCRIPTIONS_RES_ID =
            "com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Intent extra for TRACK_TYPES_RES_ID. */
	private static final String KEY_EXTRA_TRACK_TYPES_RES_ID =
            "com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Intent extra for STATUS. */
	protected static final String KEY_EXTRA_STATUS =
            "com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.STATUS";

	/**
	 * Reads the persisted status rather than the in-memory field, so it reflects whatever any
	 * instance of the service last committed, and gives UNKNOWN if nothing was ever written.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {

		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * True for SAVING or EXPANDING; an expansion that saves afterwards passes through both states
	 * in turn.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {

		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    /**
     * The action strings are built from KEY_PREFIX, and onHandleIntent dispatches on exact string
     * equality.
     */
    private static final String ACTION_LOAD =
            KEY_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND =
            KEY_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL =
            KEY_PREFIX + "action.CANCEL";

    protected static final String ACTION_SAVE =
            KEY_PREFIX + "action.SAVE";

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, which only applies when
     * maxAge > 0. Without this extra the default would be one day (24*60*60*1000 = 86,400,000 ms).
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {

        final Intent newIntent = new Intent(ACTION_LOAD, null,
                context, Audio607819_PlaylistManager.class);

		newIntent.putExtra(KEY_EXTRA_FILENAME, filename);
        newIntent.putExtra(KEY_EXTRA_MAX_AGE_MILLISECS, 0L);

        return newIntent;
	}

    private static final String STATUS_KEY =
            "STATUS";

    protected static final String PLAYLIST_LOADED_BROADCAST =
            KEY_PREFIX + "broadcast.PLAYLIST_LOADED";

    protected static final String PLAYLIST_NOT_LOADED_BROADCAST =
            KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    protected static final String PLAYLIST_EXPANDED_BROADCAST =
            KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Assigned in onCreate, because a Context is needed; broadcasts only reach receivers
     * registered with LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager broadcastManager;

	/**
	 * Read on the main thread by onDestroy and broadcastError, and written on the worker thread by
	 * setStatus, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A new expander replaces this for each expansion, so onStartCommand and onDestroy always
	 * cancel the most recent one.
	 */
	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Only ever set to true, in onStartCommand, so it stays true for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;

    /**
     * Static, so it is shared with callers of getCurrentPlaylist and setCurrentPlaylist; load and
     * expand replace it on the worker thread.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist newValue) {
        currentPlaylist = newValue;
    }

	public static String getKeyPrefix() {
        return KEY_PREFIX;
	}

    public Audio607819_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio607819_PlaylistManager");
    }

	@Override
    public void onCreate() {

        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
    protected void onHandleIntent(final Intent intent) {

        // Runs on the worker thread; intents are handled one at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Persisted before the read starts, so isLoadingOrExpanding reports true while the
                // file is being read.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(KEY_EXTRA_FILENAME);
                // If the extra is absent the default is one day; createLoadIntent always supplies
                // 0.
                final long maxAge = intent.getLongExtra(KEY_EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);

                Playlist playlist = null;

                // Load and break apart the playlist.
                if (filename == null || "".equals(filename)) {
                    // An empty filename is non-null, so broadcastError includes it, while a null
                    // filename is left out.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                }

                // Cancellation is checked after the read, so a cancel that arrives during the read
                // gives CANCELLED_LOADING even if a playlist was returned.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	                broadcastError(filename, null);
                } else if (playlist != null) {

                    if (playlist != null) {

						final Intent loadedIntent =
                                new Intent();

						loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Published before the broadcast, so receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;

                        loadedIntent.putExtra(KEY_EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(KEY_EXTRA_PLAYLIST_ID, playlist.id);

						// Broadcast that playlist was loaded.
						broadcastManager.sendBroadcast(loadedIntent);
					}

                } else {

                    // Reached when loadPlaylist returned null, with status already STALE,
                    // NOT_FOUND or ERROR_LOADING, or still LOADING if the loader reported failure
                    // without throwing; the STATUS extra carries that name, e.g. "STALE".
                    final Intent notLoadedIntent =
                            new Intent();

                    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    notLoadedIntent.putExtra(KEY_EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(KEY_EXTRA_FILENAME, filename);

                    // Broadcast that playlist was not loaded.
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                this.setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
                // the source mid-expansion.
                final Playlist playlistCopy = currentPlaylist;
                Playlist playlist = null;

				final String playlistId;

                if (playlistCopy != null) {
					playlistId = playlistCopy.id;
                    // All four resource ids must be supplied: a missing extra defaults to 0, which
                    // is not a valid resource id, so getStringArray would throw
                    // Resources.NotFoundException.
                    final int filesResourceId =
                            intent.getIntExtra(KEY_EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId =
                            intent.getIntExtra(KEY_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId =
                            intent.getIntExtra(KEY_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId =
                            intent.getIntExtra(KEY_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(KEY_EXTRA_FILENAME);
                    // Saving needs a non-empty filename and the flag set; a null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename))
                                    && intent.getBooleanExtra(KEY_EXTRA_SAVE_AFTER_EXPANDING, false);

					// Catches a cancel that arrived before expansion started.
					if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistCopy.id);
						return;
					} else {
                        playlist = expandPlaylist(playlistCopy, filesResourceId,
                                titlesResourceId, descriptionsResourceId, trackTypesResourceId);
                    }

                    // Catches a cancel delivered through expander.cancel() while the tracks were
                    // being added.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

					if (playlist != null) {

                        // The status becomes EXPANDED before AudioService is notified and before
                        // the broadcast. AudioService receives the expanded playlist.
                        this.setStatus(PlaylistStatus.EXPANDED);

						if (playlistCopy != null) {
                            AudioService.onPlaylistExpanded(playlist);
						}

						if (playlist != null) {

                            final Intent expandedIntent =
                                    new Intent();

                            expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the loaded one before the broadcast
                            // goes out.
                            currentPlaylist = playlist;

                            expandedIntent.putExtra(KEY_EXTRA_PLAYLIST_ID, playlist.id);

							// Broadcast that playlist was expanded.
							broadcastManager.sendBroadcast(expandedIntent);
						}

                        // Runs after the expanded broadcast, so status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

					} else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
                    // No current playlist: expand needs a successful load first, and the error
                    // broadcast carries neither a filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again after its checks, or ERROR_SAVING if the playlist
                // or filename is missing.
                this.setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(KEY_EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Called by the system every time a client explicitly starts the service by calling
     * {@link Context#startService}, providing the arguments it supplied and a
     * unique integer token representing the start request.
     * 
     * When we get a CANCEL start request (by sending an {@link Intent} in
     * a call to {@link Context#startService}) we set a flag and cancel any
     * currently running load/expand operation, then stop the service.
     */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

        // Runs on the main thread as soon as the intent arrives, so a cancel takes effect at once
        // instead of waiting in the queue behind the current job.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                this.cancelled = true;

                if (this.loader != null) {
                    // The loader is cancelled by writing its state directly, the expander through
                    // cancel().
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Asks the system to stop the service; onDestroy then cancels any loader or
                // expander that is still running or pending.
                this.stopSelf();
            }
        }

		// The superclass queues the intent for onHandleIntent, where CANCEL is ignored.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    public void onDestroy() {
		// While the status is SAVING the loader is the one writing the file, so it is left alone;
		// otherwise a running or pending read is marked cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = 
				contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// Values are only ever written by saveStatus as enum names, so valueOf can map them back;
		// a missing key stays UNKNOWN.
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			final String keyValue = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(keyValue);
		}

		return status;
	}

	/**
	 * Keeps the field and the stored value in step; broadcastError reads the field, so setStatus
	 * must come before each broadcastError call.
	 */
	private void setStatus(final PlaylistStatus value) {
		this.status = value;
		this.saveStatus(STATUS_KEY, value);
	}

	private void saveStatus(final String statusKey, final PlaylistStatus status) {

		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {

			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit writes synchronously, so the status is on disk before the next step and
				// readStatus elsewhere sees it.
				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only if the read neither failed nor was cancelled and the file is fresh.
	 * Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, the status becomes STALE
	 * and null is returned. A timestamp in the future (negative age) is also stale, and maxAge 0
	 * accepts any age.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {

        Playlist playlist = null;

        // A new loader for each call replaces the previous one, so a cancel targets this read.
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {

                // Captured before the read, so the time spent reading does not add to the computed
                // age.
                final long currentTime = System.currentTimeMillis();

                this.loader.read(this, filename);

                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    // Nothing to hand out if loading was cancelled or failed.
                    return playlist;
                }

                final long playlistAge = (currentTime - this.loader.timestamp);

                if (maxAge > 0
                        && (playlistAge < 0
                            || playlistAge > maxAge)) {

                    this.setStatus(PlaylistStatus.STALE);

                } else {

                    playlist = this.loader.toPlaylist(this);

                    this.setStatus(PlaylistStatus.FRESH);

                    // Called on the worker thread before onHandleIntent makes its cancellation
                    // check.
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns null if the playlist or the resources are null. Description, image, author,
     * category and activity class name are copied from the source playlist.
     */
    private Playlist expandPlaylist(final Playlist playlist, final int filesResId,
                                    final int titlesResId, final int descriptionsResId,
                                    final int trackTypesResId) {
        Playlist expandedPlaylist = null;
        final Resources resources = getResources();

        if (playlist != null && resources != null) {

            // Stored in the field so onStartCommand and onDestroy can cancel this expansion.
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

            if (this.expander != null) {

                final String[] filesArray = resources.getStringArray(filesResId);
                final String[] titlesArray = resources.getStringArray(titlesResId);
                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                this.expander.description = playlist.description;
				this.expander.imageUrl = playlist.imageUrl;
				this.expander.author = playlist.author;
				this.expander.category = playlist.category;
				this.expander.activityClassName = playlist.activityClassName;

                expandedPlaylist = this.expander.addTracks(filesArray, titlesArray,
                        descriptionsArray, trackTypesArray).build();
            }
        }

        return expandedPlaylist;
    }

	private void savePlaylist(final Playlist playlist, final String filename) {

		// A missing playlist or an empty or null filename gives ERROR_SAVING and an error
		// broadcast without a playlist id.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
			return;
		}

		this.setStatus(PlaylistStatus.SAVING);

        // Stored in the field, where onDestroy sees it; with status SAVING it is not cancelled
        // there.
        this.loader = new Playlist.PlaylistLoader(playlist);

        if (this.loader == null) {
			return;
		}

		try {
            this.loader.write(this, filename);
            // SAVED is only set once write has returned without an IOException.
            this.setStatus(PlaylistStatus.SAVED);
	        broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
        final Intent savedIntent = new Intent();
		// Built inline rather than from a constant; receivers must match KEY_PREFIX +
		// "broadcast.PLAYLIST_SAVED".
		savedIntent.setAction(KEY_PREFIX + "broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(KEY_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * The STATUS extra always holds the current status name; filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(final String filename, final String id) {

        final Intent errorIntent = new Intent();
		errorIntent.setAction(KEY_PREFIX + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(KEY_EXTRA_STATUS, this.status.name());

		if (filename != null) {
			errorIntent.putExtra(KEY_EXTRA_FILENAME, filename);
		}
		if (id != null) {
			errorIntent.putExtra(KEY_EXTRA_PLAYLIST_ID, id);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}
}
