/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a saved
 * playlist file and checks its age. EXPAND builds a new playlist from four string-array resources
 * plus the metadata of the currently loaded playlist. SAVE writes the loaded playlist to a file.
 * Each stage records its status in a volatile field and in private SharedPreferences, so the
 * static status queries work without a service reference. Results go out as local broadcasts, and
 * a CANCEL intent is acted on in onStartCommand on the main thread, flagging the running loader or
 * expander.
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

public class Audio607822_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because it is written on the worker thread and read by onDestroy on the main
	 * thread; broadcastError and broadcastPlaylistNotLoaded send its name as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL in onStartCommand while onHandleIntent may be mid-job; checked after a load
	 * and before an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields rather than locals so onStartCommand and onDestroy, on another thread, can
	 * cancel the job in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so a later EXPAND or SAVE, possibly handled by a new service instance after the queue
	 * drained, still finds the playlist; only successful loads, expansions or setLoadedPlaylist
	 * replace it.
	 */
	private static Playlist loadedPlaylist;

	public Audio607822_PlaylistManager()
	{
		super("Audio607822_PlaylistManager");
	}
	
	/**
	 * Explicit LOAD intent for this service; the caller passes it to startService.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent;
		
		intent = new Intent("com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager.action.LOAD", null, context,
			Audio607822_PlaylistManager.class);
		intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 accepts a saved playlist of any age. Without this extra,
		// onHandleIntent uses a default of one day.
		intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS",
			(long)0);
		return(intent);
	}

	/**
	 * Returns the playlist only when the read was neither cancelled nor failed and the file's
	 * timestamp is within maxAge. Otherwise it returns null, with status set to STALE, NOT_FOUND
	 * or ERROR_LOADING, or left at LOADING when the loader reports cancelled or failed.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		long timeMillis;
		Playlist playlist;

		playlist = null;
		// Stored in the field before reading so a CANCEL arriving during read can mark it
		// cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				timeMillis = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled())
				{
					if (!loader.isFailed())
					{
						// Age is now minus the saved timestamp. With maxAge 86,400,000 (one day)
						// and a file saved two hours ago, age is 7,200,000 and the playlist is
						// accepted. A timestamp in the future gives a negative age and is rejected
						// unless maxAge is 0 or less.
						timeMillis = timeMillis - loader.timestamp;
						if (maxAge<=0 || (timeMillis>=0 && timeMillis<=maxAge))
						{
							playlist = loader.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService gets the playlist here, before onHandleIntent sends the
							// loaded broadcast.
							AudioService.onPlaylistLoaded(playlist);
						}
						else
						{
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(playlist);
	}

	/**
	 * Reads the last persisted status and returns UNKNOWN if none was ever written. valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		SharedPreferences savedValues;
		PlaylistStatus result;
		String str;

		result = PlaylistStatus.UNKNOWN;
		savedValues = contextWrapper.getSharedPreferences("com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager",
			Context.MODE_PRIVATE);
		if (savedValues != null)
		{
			if (savedValues.contains("STATUS"))
			{
				str = savedValues.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(str);
			}
		}
		return(result);
	}

	/**
	 * Matches the action and broadcast names, but not the extra keys, which lack the Audio607822
	 * segment.
	 */
	public static String getActionPrefix()
	{
		return("com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager.");
	}

	static void setLoadedPlaylist(final Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Writes through a PlaylistLoader wrapping the playlist. A null playlist, a null or empty
	 * filename, or an IOException all end at ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean success;

		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the field so that onDestroy, seeing status SAVING, leaves this write
			// running instead of cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				success = false;
				try
				{
					loader.write(this, filename);
					success = true;
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
				if (success)
				{
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
			}
		}
		if (status != PlaylistStatus.SAVED)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and the preferences together, so the in-memory and persisted status always
	 * match after each call.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	private void broadcastPlaylistSaved(final String filename)
	{
		Intent intent;

		intent = new Intent();
		intent.setAction("com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void saveStatus(final String key, final PlaylistStatus value)
	{
		SharedPreferences savedValues;
		SharedPreferences.Editor editor;

		savedValues = getSharedPreferences("com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager",
			Context.MODE_PRIVATE);
		if (savedValues != null)
		{
			editor = savedValues.edit();
			if (editor !=null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the static queries see the new status as soon as
				// setStatus returns; blocking is acceptable here on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which stage failed; filename and id
	 * are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent;
		
		intent = new Intent();
		intent.setAction("com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return(loadedPlaylist);
	}
	/**
	 * These static checks read the persisted status, not the instance field, so callers need no
	 * running service instance.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status;

		status = readStatus(contextWrapper);
		return(status == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status;
		boolean result;

		status = readStatus(contextWrapper);
		result = (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
		return(result);
	}
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status;
		boolean result;

		status = readStatus(contextWrapper);
		result = (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
		return(result);
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left alone so the file write can complete; other loader jobs and any
	 * pending or running expansion are cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (status!=PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		long maxAge;
		String filename, playlistId;
		Playlist playlist;

		if (intent != null)
		{
			if ("com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager.action.LOAD".equals(intent.getAction()))
			{
				// Persisted before any validation so isLoadingOrExpanding reports true for the
				// whole read.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(
					"com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent.
				maxAge = intent.getLongExtra(
					"com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);	
					// A cancellation from the flag, the loader's state or the expander's state all
					// lead to CANCELLED_LOADING rather than a loaded or not-loaded broadcast.
					if (!cancelled && (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							broadcastPlaylistLoaded(filename, playlist);
						}
						else
						{
							// The broadcast carries the status loadPlaylist left, such as STALE or
							// NOT_FOUND.
							broadcastPlaylistNotLoaded(filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager.action.EXPAND".equals(intent.getAction()))
			{
				setStatus(PlaylistStatus.EXPANDING);
				playlistId = null;
				// Expansion copies the id and metadata of the loaded playlist; without one it ends
				// at ERROR_EXPANDING with a null id.
				if (loadedPlaylist != null)
				{
					playlistId = loadedPlaylist.id;
					// Each id stays 0 when its extra is missing, and getStringArray throws
					// Resources.NotFoundException for id 0, so callers supply all four.
					int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
					boolean saveAfterDone = false;
					if (intent.hasExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILES_RES_ID"))
					{
						filesResId = intent.getIntExtra(
							"com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILES_RES_ID", filesResId);
					}
					if (intent.hasExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TITLES_RES_ID"))
					{
						titlesResId = intent.getIntExtra(
							"com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
					}
					if (intent.hasExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID"))
					{
						descriptionsResId = intent.getIntExtra(
							"com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
					}
					if (intent.hasExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID"))
					{
						trackTypesResId = intent.getIntExtra(
							"com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
					}
					filename = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, so saveAfterDone can be true and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename) && intent.hasExtra(
						"com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING"))
					{
						saveAfterDone = intent.getBooleanExtra(
							"com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterDone);
					}
					playlist = null;
					// Checked before building, so a CANCEL received during an earlier job skips
					// this expansion.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							playlist = null;
							expander = new Playlist.PlaylistExpander(
								loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null)
							{
								String[] files, titles, descriptions, trackTypes;
	
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist inherits the loaded one's id, name and
								// descriptive fields; only the tracks come from the resource
								// arrays.
								expander.description = loadedPlaylist.description;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.author = loadedPlaylist.author;
								expander.category = loadedPlaylist.category;
								expander.activityClassName = loadedPlaylist.activityClassName;
								playlist = expander.addTracks(files,
									titles, descriptions, trackTypes).build();
							}
						}
					}
					// If onStartCommand or onDestroy cancelled the expander during the build,
					// CANCELLED_EXPANDING is reported even when a playlist was built.
					if (expander == null || !expander.isCancelled())
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist. loadedPlaylist is
							// replaced by it in broadcastPlaylistExpanded, on the next line.
							AudioService.onPlaylistExpanded(playlist);

							broadcastPlaylistExpanded(playlist);
							if (saveAfterDone)
							{
								// Saving happens after the expanded broadcast, so status then
								// moves from EXPANDED to SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager.action.SAVE".equals(intent.getAction()))
			{
				// Writes the static loadedPlaylist, which may have been loaded or expanded by an
				// earlier service instance.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist,
					intent.getStringExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so CANCEL takes effect
	 * while a job is running. The intent is still passed to super and later reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			if ("com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Requests the service stop; onDestroy then runs its own cancellation of the
				// loader and expander.
				stopSelf();
			}
		}
		return(super.onStartCommand(intent, flags, startId));
	}

	/**
	 * loadedPlaylist is replaced here rather than in loadPlaylist, so it changes only when the
	 * load was not cancelled.
	 */
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist)
	{
		Intent intent;
		
		intent = new Intent();
		intent.setAction("com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null)
		{
			loadedPlaylist = playlist;
			intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename)
	{
		Intent intent;

		intent = new Intent();
		intent.setAction("com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Replaces loadedPlaylist, so a later SAVE writes the expanded playlist.
	 */
	private void broadcastPlaylistExpanded(final Playlist playlist)
	{
		Intent intent;

		intent = new Intent();
		intent.setAction("com.melrilia.nattinatashaaps.apv.Audio607822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null)
		{
			loadedPlaylist = playlist;
			intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
}
