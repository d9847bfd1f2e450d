/*
 * Runs playlist loading, expanding and saving as queued requests on an IntentService worker
 * thread, and reports each outcome as a local broadcast whose action starts with
 * getActionPrefix(). Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so other components can poll it through readStatus and the isLoading, isExpanding
 * and isSaving helpers. A successful load or expand stores the result in the static
 * currentPlaylist, which later EXPAND and SAVE requests read. CANCEL is handled in onStartCommand
 * on the main thread, which flags the running loader or expander while onHandleIntent is still
 * busy; the volatile fields carry that flag between the threads.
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

public class Audio607823_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last status passed to setStatus. broadcastError and the not-loaded broadcast read it, so it
	 * must be set before they are sent.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set on the main thread by a CANCEL request and never cleared, so once set every later LOAD
	 * and EXPAND handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader of the load or save in progress, replaced on each one and kept so onStartCommand and
	 * onDestroy can mark it cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Shared by every instance of the service, so a playlist loaded by one request outlives that
	 * instance and is what EXPAND and SAVE work on.
	 */
	private static Playlist currentPlaylist;

	public Audio607823_PlaylistManager()
	{
		// IntentService gives this name to its worker thread.
		super("Audio607823_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as no age limit; a
	 * LOAD intent without that extra instead gets a one-day limit in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.Audio607823.PlaylistManager.action.LOAD",
				null, context, Audio607823_PlaylistManager.class);
		intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}

	/**
	 * Reads filename through a fresh loader and returns the playlist, or null with the reason left
	 * in status; a cancelled or failed loader leaves status at LOADING. For example, with maxAge
	 * of one day and a file stamped two days ago, age exceeds maxAge, status becomes STALE and
	 * null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// A non-positive maximum age accepts a playlist of any age.
					long age = now - loader.timestamp;
					// A timestamp later than now gives a negative age, which is also treated as
					// stale when a limit applies.
					if (maxAge > 0 &&
							(age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before onHandleIntent checks
						// for cancellation and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns the status last committed by setStatus in any instance, or UNKNOWN if none was
	 * stored. The stored string must be a PlaylistStatus constant name, since valueOf throws
	 * IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.melrilia.nattinatashaaps.apv.Audio607823.PlaylistManager",
				MODE_PRIVATE);

		if (preferences != null &&
				preferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Broadcast actions are this prefix followed by names such as broadcast.PLAYLIST_LOADED.
	 */
	public static String getActionPrefix()
	{
		return "com.melrilia.nattinatashaaps.apv.Audio607823.PlaylistManager" + ".";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Writes playlist to filename and reports SAVED with a PLAYLIST_SAVED broadcast. A null
	 * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
	 * an error broadcast carrying filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null &&
					filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// While status is SAVING, onDestroy leaves this loader alone, so the write is not
			// marked cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		// Updating the preference as well as the field lets readStatus in other components see the
		// change.
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void saveStatusPref(String pref, PlaylistStatus value)
	{
		SharedPreferences preferences = getSharedPreferences(
				"com.melrilia.nattinatashaaps.apv.Audio607823.PlaylistManager", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(pref, value.name());
				// commit writes before returning, so a readStatus call made right after setStatus
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name; the filename and playlist id extras are added only when
	 * non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String sourceFilename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.STATUS",
				status.name());
		if (sourceFilename != null)
		{
			errorIntent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", sourceFilename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra("com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean expanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING)
		{
			expanding = true;
		}
		return expanding;
	}

	/**
	 * Answers from the stored preference rather than a field, so it works from any component;
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		boolean loading = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING)
		{
			loading = true;
		}
		return loading;
	}

	/**
	 * EXPANDING also counts as saving, and an EXPAND with SAVE_AFTER_EXPANDING does go on to call
	 * savePlaylist.
	 */
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		boolean saving = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING)
		{
			saving = true;
		}
		return saving;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this manager, and onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader doing a save is left running; any other pending or running loader is flagged by
		// setting its state directly.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null &&
				(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, one intent at a time, in arrival order.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.melrilia.nattinatashaaps.apv.Audio607823.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is set before the filename is checked, so an empty or missing name moves
				// it straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME");
				long maxAgeMs = intent.getLongExtra(
						"com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// Cancellation from any source wins over the result: even a loaded playlist is
					// discarded and CANCELLED_LOADING is reported, though AudioService was already
					// given it.
					if (!cancelled &&
							(loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(getActionPrefix() + "broadcast" +
										".PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent so receivers calling
								// getCurrentPlaylist get this playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(
										"com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME", filename);
								loadedIntent.putExtra(
										"com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
						else
						{
							// Reached for STALE, NOT_FOUND and ERROR_LOADING, and for a failed
							// loader, where status is still LOADING; the status extra tells
							// receivers which.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(getActionPrefix() + "broadcast" +
									".PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(
									"com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.STATUS",
									status.name());
							notLoadedIntent.putExtra(
									"com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME",
									filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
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
			else if ("com.melrilia.nattinatashaaps.apv.Audio607823.PlaylistManager.action.EXPAND".equals(action))
			{
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on whatever the last successful load or expand left here; with
				// nothing there, ERROR_EXPANDING is reported without a playlist id.
				final Playlist source = currentPlaylist;
				if (source != null)
				{
					// Kept so error broadcasts can name the source playlist.
					String errorExistingPlaylistId = source.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(
							"com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra(
							"com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra(
							"com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME");
					String saveFilenameUsed = "";
					boolean saveAfterExpanding = false;
					// An empty name turns saving off; a missing (null) name still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(saveFilename))
					{
						saveAfterExpanding = intent.getBooleanExtra(
								"com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						saveFilenameUsed = saveFilename;
					}

					Resources resources;
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] types;
					// A cancel that arrived before this point ends the request before any
					// resources are read.
					if (cancelled)
					{
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null &&
							(resources = this.getResources()) != null)
					{
						// The expanded playlist keeps the source's id and name and copies the
						// other metadata below.
						expander = new Playlist.PlaylistExpander(source.id,
								source.name);
						if (expander != null)
						{
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							types = resources.getStringArray(typesResId);

							expander.description = source.description;
							expander.author = source.author;
							expander.imageUrl = source.imageUrl;
							expander.category = source.category;
							expander.activityClassName = source.activityClassName;
							playlist = expander.addTracks(files, titles,
												descriptions, types)
										.build();
						}
						else
						{
							playlist = null;
						}
					}
					// Checked after build, so a cancel that arrives while tracks are added
					// discards the result even though playlist is non-null.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, errorExistingPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist before currentPlaylist is replaced and
						// the broadcast is sent.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(getActionPrefix() + "broadcast" +
									".PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(
									"com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// Saving happens only after the expanded broadcast, and its outcome is
						// reported separately as SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist,  saveFilenameUsed);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, errorExistingPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.melrilia.nattinatashaaps.apv.Audio607823.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
						"com.melrilia.nattinatashaaps.apv.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.melrilia.nattinatashaaps.apv.Audio607823.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL reaches the loader and expander
	 * while onHandleIntent is still working on an earlier request; the intent is still passed to
	 * super and later handled as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null &&
			"com.melrilia.nattinatashaaps.apv.Audio607823.PlaylistManager.action.CANCEL".equals(intent.getAction()))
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

			// stopSelf without a start id asks the service to stop regardless of requests still
			// queued.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
