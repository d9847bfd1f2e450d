/*
 * Runs playlist work queued as intents: LOAD reads a saved playlist and checks its age, EXPAND
 * builds a fuller playlist from string-array resources, and SAVE writes a playlist to a file.
 * IntentService handles these intents one at a time on its worker thread, while onStartCommand and
 * onDestroy run on the main thread and can cancel the current loader or expander through the
 * volatile fields. Each step records its status both in a field and in SharedPreferences, so the
 * static helpers can report progress without a service instance. Results go out as local
 * broadcasts, and loaded or expanded playlists are kept in the static currentPlaylist, which
 * EXPAND and SAVE read.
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

/** IntentService used for loading, expanding and saving playlists. */
public class Audio607821_PlaylistManager extends IntentService
{
	
	/**
	 * Replaced on each load or save; volatile because the main thread marks it cancelled while the
	 * worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Created for each EXPAND; onStartCommand and onDestroy may cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Last status passed to setStatus; error and not-loaded broadcasts send its name as the STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set when a CANCEL intent reaches onStartCommand; checked after a load and before an expand
	 * starts.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it is shared by every instance and caller; set by setCurrentPlaylist and by
	 * successful load and expand broadcasts.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Obtained in onCreate, so no broadcast helper works before onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio607821_PlaylistManager() 
	{
		super("Audio607821_PlaylistManager");
	}
	
	/** Returns an <code>Intent</code> to load a playlist. */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Audio607821_PlaylistManager.class);
		intent.setAction("com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager.action.LOAD");
		intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", filename);
		// a maximum age of 0 disables the age check
		intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	
	/** Handles action Load specified in the given Intent. */
	private void handleActionLoad(Intent intent) {
		setStatus(PlaylistStatus.LOADING);
		String fileName = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME");
		// With no extra the limit is one day (86,400,000 ms); intents from buildLoadIntent carry
		// 0, which skips the check.
		long maxAge = intent.getLongExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS",
				DateUtils.DAY_IN_MILLIS);
		// A null file name gives an error broadcast with no FILENAME extra, because broadcastError
		// leaves out null values.
		if (fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(fileName, null);
			return;
		}
		
		Playlist playlist = loadPlaylist(fileName, maxAge);
		// Checked after loadPlaylist returns, so a CANCEL that arrives during the read is reported
		// as CANCELLED_LOADING even when a playlist was built.
		if (cancelled || (loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(fileName, null);
			return;
		}
		// The STATUS extra tells receivers why nothing came back: STALE, NOT_FOUND, ERROR_LOADING,
		// or LOADING if the loader failed.
		if (playlist == null) {
			Intent reply = new Intent();
			reply.setAction("com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			reply.addCategory(Intent.CATEGORY_DEFAULT);
			reply.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.STATUS", status.name());
			reply.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", fileName);
			broadcastManager.sendBroadcast(reply);
			return;
		}
		// broadcastPlaylistLoaded also stores the playlist as currentPlaylist.
		broadcastPlaylistLoaded(fileName, playlist);
	}
	
	/**
	 * Loads the playlist at the given path.
	 * 
	 * @param path
	 *            The path from which the playlist should be loaded.
	 * @param maxAge
	 *            The maximum age of the playlist, in milliseconds.
	 * 
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String path, long maxAge) {
		// Stored in the field before read() so a CANCEL on the main thread can set its state.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader == null) {
			return null;
		}
		try {
			// Taken before the read, so the age is measured from the moment the load began.
			long timestamp = System.currentTimeMillis();
			loader.read(this, path);
			// Builds only when the loader is neither cancelled nor failed; otherwise this returns
			// null.
			if (!loader.isCancelled() && !loader.isFailed()) {
				long ageMillis = timestamp - loader.timestamp;
				// Example: with maxAge 86,400,000 and a saved timestamp 90,000,000 ms old, the
				// playlist is STALE; a timestamp in the future also counts as stale.
				if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before handleActionLoad sends any
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// This catch comes before IOException, its superclass; otherwise a missing file would
			// be reported as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/** Reads the latest status from the SharedPreferences. */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Same file and "STATUS" key that writeStatus uses, so any context in the app can read the
		// service's last status.
		SharedPreferences prefs = context
				.getSharedPreferences("com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager", Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException when the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	/**
	 * Prefix of the action and broadcast strings in this class; the extra keys use a different
	 * prefix.
	 */
	public static String getActionPrefix() { 
		return "com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager."; 
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// These checks run before SAVING is set, so bad input goes straight to ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Save the playlist that was sent
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) { return; }
		
		try {
			// On success the method returns here; any IOException falls through to ERROR_SAVING
			// and an error broadcast.
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Sets the current status and writes it to the SharedPreferences. */
	private void setStatus(PlaylistStatus status) {
		// The field is set first so a broadcast built right after this call carries the new
		// status.
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		// Send intent indicating that the playlist was saved
		Intent reply = new Intent();
		reply.setAction("com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager.broadcast.PLAYLIST_SAVED");
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(reply);
	}
	
	/** Writes the given PlaylistStatus into the SharedPreferences under the key. */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return; 
		editor.putString(key, status.name());
		// commit() writes synchronously, so readStatus sees the new value once setStatus returns.
		editor.commit();
	}
	
	/**
	 * The STATUS extra comes from the field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent reply = new Intent();
		reply.setAction("com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager.broadcast.ERROR");
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			reply.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			reply.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(reply);
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * This helper and the two below read the persisted status rather than the field, so they need
	 * only a context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts sent through this manager stay within the app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is cancelled unless a save is under way; the expander is cancelled whenever it
		// is running or pending.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent returns without changing the status.
		if (intent == null) return;
		final String action = intent.getAction();
		if ("com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager.action.LOAD".equals(action)) {
			handleActionLoad(intent);
		} else if ("com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager.action.EXPAND".equals(action)) {
			// EXPANDING is set before checking currentPlaylist, so a null playlist moves it
			// straight to ERROR_EXPANDING.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// A missing extra leaves 0, which getStringArray rejects with
			// Resources.NotFoundException.
			int filesResId = intent.getIntExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME");
			// An empty file name turns saving off; a null one passes this test, and savePlaylist
			// then reports ERROR_SAVING.
			boolean saveAfter = !"".equals(filename)
					&& intent.getBooleanExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Stored in the field before addTracks so a CANCEL can reach it; the
					// playlist's metadata is copied to it before building.
					this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (this.expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						this.expander.description = playlist.description;
						this.expander.imageUrl = playlist.imageUrl;
						this.expander.author = playlist.author;
						this.expander.category = playlist.category;
						this.expander.activityClassName = playlist.activityClassName;
						// The four arrays are passed to addTracks together.
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A CANCEL handled on the main thread during addTracks() makes this report
			// CANCELLED_EXPANDING and skip the save.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				// Order: EXPANDED is set, AudioService is told, the broadcast stores
				// currentPlaylist, and only then does the optional save change the status to
				// SAVING and SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				broadcastPlaylistExpanded(expandedPlaylist);
				if (saveAfter) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ("com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again; a null currentPlaylist or file name ends in
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME");
			
			// Save the current playlist
			savePlaylist(currentPlaylist, filename);
		} else if ("com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		if (playlist == null) { return; }
		
		Intent reply = new Intent();
		reply.setAction("com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager.broadcast.PLAYLIST_LOADED");
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending, so a receiver that calls getCurrentPlaylist gets this playlist.
		currentPlaylist = playlist;
		reply.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", fileName);
		reply.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(reply);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect at
		// once instead of waiting behind the work it cancels; the CANCEL intent is still queued,
		// and onHandleIntent does nothing with it.
		if (intent != null && "com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) return;
		
		Intent reply = new Intent();
		reply.setAction("com.melrilia.nattinatashaaps.apv.Audio607821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending, so a receiver that calls getCurrentPlaylist gets the expanded
		// playlist.
		currentPlaylist = playlist;
		reply.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(reply);
	}
	
}
