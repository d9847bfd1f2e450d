/*
 * Keeps an in-memory map of cached audio items for one selected cache file, starts downloads of
 * those items, and tracks them through a foreground notification. Loading, saving and downloading
 * run in other services, and their results come back as local broadcasts that four inner receivers
 * turn into state changes and this service's own AudioCache broadcasts. currentFilename and
 * currentCache form the selected pair. savingFilename, loadingFilename and pendingFilename keep
 * saves and loads from overlapping, and three timestamps decide whether the map needs saving. Maps
 * are also kept in a static registry keyed by file name, so they outlive a single instance.
 * onCreate must run first, because it sets the broadcast manager and registers the receivers that
 * every result depends on.
 */
package com.melrilia.nattinatashaaps.apv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Counts downloads that hold the foreground notification: startForegroundNotification adds one
     * per started download, and onDownloadFinished subtracts one and clamps at zero. Reaching zero
     * is what removes the notification and triggers a save-if-changed.
     */
    private int foregroundCount;
    /**
     * Created once by getNotificationBuilder and reused, so progress updates change the same
     * notification instead of building a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned in onCreate; every broadcast sent or received here goes through it, so nothing that
     * broadcasts may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Holds the start time of the last confirmed save, not the time it finished; see
     * isChangedSinceSave.
     */
    private long lastSaveTime;
    /**
     * Bumped by every status change and by a successful load or merge. Example: a change at 1000
     * and a save started at 1200 leave nothing to save once that save is confirmed, but a change
     * at 1300 makes the map unsaved again.
     */
    private long lastChangeTime;
    /** When the save in flight was started; it becomes lastSaveTime once that save is confirmed. */
    private long saveStartTime;
    /**
     * Static, so it is shared by every instance in the process and its maps stay here after
     * onDestroy. It is created lazily by registerCache, and until then lookups return null.
     */
    private static Map<String,AudioCacheMap> audioCacheRegistry;
    /**
     * Empty means no cache file has been selected yet; selectCache then carries the entries
     * gathered so far into the first file chosen.
     */
    private String currentFilename = "";
    /**
     * Name of the file whose save is in flight; startSaver refuses a second save of the same name.
     * The saver receiver clears it on every outcome, and onCreate sets it to empty once that
     * receiver is registered.
     */
    private String savingFilename;
    /**
     * Name of the file whose load is in flight, so a repeated loadFile for it does nothing until a
     * loader result clears it.
     */
    private String loadingFilename;
    /**
     * When non-empty, this file is loaded as soon as the save in flight ends with any outcome;
     * loadFile clears it once it starts that load.
     */
    private String pendingFilename = "";

    /**
     * Keys of downloads started or seen here that have not yet ended; null rather than empty. A
     * result for a cache file that is not current only counts down foregroundCount when its key is
     * in this set.
     */
    private Set<String> pendingDownloads;
    /**
     * Given to every map this service makes current, so a map's delete result becomes a DELETED
     * broadcast on success or an ERROR broadcast with a message on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created in a field initializer, before onCreate, and without the status listener attached;
     * onCreate replaces it only when it is null or the EMPTY map, then attaches that listener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Attached to the current map. Each item state change marks the map as changed, so a later
     * save-if-changed writes it, then sends STATUS_CHANGE with the state name and key, and last
     * calls the optional listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            updateLastChangeTime();

            final Intent intent = new Intent();
            intent.setAction("com.melrilia.nattinatashaaps.apv.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.STATUS", state.name());
            intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    }; // AudioCacheControl.StatusListener
    /**
     * Optional extra receiver of status changes, called after the broadcast; null means none.
     */
    private StatusListener listener; // optional

    /**
     * Capacity for every new map this class creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    public AudioCacheService() {
    }

    /**
     * Each call counts one more active download. startForeground with the same id replaces the
     * shown notification, so only one stays visible however many downloads run.
     */
    private void startForegroundNotification(Notification note) {
        foregroundCount++;

        startForeground(R.id.audio_download_notification,
                note);
    }

    private void updateLastChangeTime() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Adopts the map registered under filename as the current map and folds the old current
     * entries into it. It returns false, changing nothing, for an empty name, for the current
     * name, or when no map is registered under that name.
     */
    private boolean mergeCache(final String filename) {
        if (filename == null || filename.length() <= 0 ||
                filename.equals(currentFilename)) {
            return false;
        }
        AudioCacheMap cache = getRegisteredCache(filename);
        if (cache != null) {
            if (cache != null) {
                // The adopted map may have been built elsewhere, so this service's listeners are
                // attached before it becomes current; otherwise its changes would not be broadcast
                // or counted as unsaved.
                cache.deleteListener = deleteListener;
                cache.statusListener = statusListener;
                // The identity check keeps a map from being merged into itself when the registered
                // map already is the current one.
                if (cache != currentCache && currentCache != null) {
                    cache.mergeFrom(currentCache);
                }
                currentCache = cache;
                // The merged map is stored under the current file's name, so a later save of
                // currentFilename writes the merged entries.
                registerCache(currentFilename, currentCache);
            }
            // getFileStreamPath resolves the name inside the app's private files directory. The
            // delete runs asynchronously and its result is ignored.
            File file = getFileStreamPath(filename);
            String path = file.getAbsolutePath();
            if (file.exists()) {
                (new FileDeleter(
                        new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onResult(boolean result) {
                            }
                        })).execute(path);
            }
            // The merged file is now gone, so it is flagged as not found; mergeAndDelete then
            // skips this name from now on.
            markNotFound(this, filename);
            // The merged name's registry entry is dropped, so a later lookup under that name
            // returns null.
            if (filename != null && filename.length() > 0 && audioCacheRegistry != null) {
                audioCacheRegistry.remove(filename);
            }
            return true;
        }
        return false;
    }

    /**
     * Persists a per-file flag in this service's private preferences, under the key "notfound_"
     * plus the file name. apply writes asynchronously, and a null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag set by markNotFound; a null or empty name, or a name never flagged, gives
     * false.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Saves the current map only when a change is newer than the last confirmed save start;
     * startSaver still skips an empty current name.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Uses the start time of the confirmed save, so a change made while it ran stays newer and
     * keeps the map marked unsaved.
     */
    private void updateLastSaveTime() {
        lastSaveTime = saveStartTime;
    }

    private void broadcastAlreadyInCache(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.melrilia.nattinatashaaps.apv.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI", key);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers the current map under its name before saving, so the name and map are paired in
     * the registry before the save begins.
     */
    private void saveCurrent() {
        registerCache(currentFilename, currentCache);
        saveCache(currentFilename);
    }

    /**
     * Returns the part after the last '/', or after the last '\' when there is no '/'. For example
     * "/a/b/c.mp3" gives "c.mp3", "C:\x\y.ogg" gives "y.ogg", "song" stays "song", "dir/" gives ""
     * and null gives "".
     */
    static String getFileName(final String fullpath) {
        if (fullpath == null) {
            return "";
        }
        int start = fullpath.lastIndexOf('/');
        if (start < 0) {
            start = fullpath.lastIndexOf('\\');
        }
        String fileName = fullpath;
        if (start >= 0) {
            fileName = fullpath.substring(start + 1);
        }
        return fileName;
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save start counts as
     * saved.
     */
    private boolean isChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    private void saveCache(String filename) {
        // The current name always saves the live current map; any other name saves whatever map
        // the registry holds, and a missing map makes startSaver do nothing.
        startSaver(filename, currentFilename.equals(filename) ? currentCache : getRegisteredCache(filename));
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel that onCreate creates on Android O and later. The
            // notification is ongoing and alerts only once, so frequent progress updates stay
            // silent.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // ArraySet keeps each key once, so adding a key that is already pending changes
            // nothing.
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                // An emptied set is reset to null, which isPendingDownload treats as "nothing
                // pending".
                pendingDownloads = null;
            }
        }
    }

    /**
     * Called once per ended download. When the last one ends, the map is saved if it changed and
     * the notification is removed; the clamp keeps extra calls from driving the count below zero.
     */
    private void onDownloadFinished() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Starts the loader service for filename unless the name is empty or the same load is already
     * in flight. loadingFilename is set first, so a second call for that name returns early until
     * a loader result clears it.
     */
    final void loadFile(final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FILENAME", filename);
        loadingFilename = filename;

        startService(intent);
        // A pending load of this same file has just been started, so it must not be started again
        // when the save ends.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Applies downloader results to the current map and rebroadcasts them under this service's own
     * actions. A result counts as current when its cache file name equals currentFilename, or when
     * the current map already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String cacheFile = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.AUDIO_CACHE_FILENAME");
            // A result that carries no cache file name is never treated as current.
            boolean isFileCurrent = (cacheFile != null && cacheFile.equals(currentFilename));

            if ("com.melrilia.nattinatashaaps.apv.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (isFileCurrent || currentCache.hasItem(key))) {
                    String path = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.TO_PATH");
                    // The state change also fires the status listener, so the item is marked
                    // changed and a STATUS_CHANGE goes out before this DOWNLOADING broadcast.
                    currentCache.setItemState(key, CacheItem.CacheState.DOWNLOADING);
                    // Also records downloads that started outside download(), so their end still
                    // counts down the notification.
                    addPendingDownload(key);

                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.melrilia.nattinatashaaps.apv.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.melrilia.nattinatashaaps.apv.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isFileCurrent || currentCache.hasItem(key)) {
                        String path = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.TO_PATH");
                        // Sets the downloaded flag before the state, so listeners told of
                        // DOWNLOADED already find the item marked as downloaded.
                        currentCache.setItemFlag(key, true);
                        currentCache.setItemState(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay
                                = intent.getBooleanExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY",
                                false);
                        // Autoplay fires here only for the current file; for other files the
                        // updater's SAVED result, which carries the same extras, triggers it once
                        // the other cache is updated.
                        if (autoplay && isFileCurrent) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // A current-file result always counts down one download. Another file's
                        // result counts only if its key was pending; for example, a download
                        // started under "a" that finishes after switching to "b", which also has
                        // the key.
                        boolean finishDownload = isFileCurrent;
                        if (!isFileCurrent) {
                            if (isPendingDownload(key)) {
                                finishDownload = true;
                            }
                        }

                        // Removing the key here means a later updater SAVED for the same key only
                        // broadcasts and does not count the download down a second time.
                        removePendingDownload(key);

                        broadcastDownloaded(key, path);
                        if (finishDownload) {
                            onDownloadFinished();
                        }
                    }
                    // Runs even when the current map lacks the key, so a download for another
                    // cache file still reaches that file through the updater.
                    if (!isFileCurrent) {
                        // maintain separate cache file
                        String path = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.TO_PATH");
                        startCacheUpdater(cacheFile, key, path, intent);
                    }

                }
            }

            if ("com.melrilia.nattinatashaaps.apv.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (isFileCurrent || currentCache.hasItem(key))) {
                    // Missing byte counts default to 0. Both values are passed to setProgress as a
                    // determinate bar and shown under the target file's name.
                    long progressBytes = intent.getLongExtra("com.melrilia.nattinatashaaps.apv.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.melrilia.nattinatashaaps.apv.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.TO_PATH");
                    String subtitle = (path != null ? getFileName(path) : "");
                    Notification note = getNotificationBuilder()
                            .setContentText(subtitle)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Reuses the foreground notification's id, so progress replaces the
                    // notification shown by startForeground.
                    notificationManager.notify(R.id.audio_download_notification, note);
                }
            }

            if ("com.melrilia.nattinatashaaps.apv.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (isFileCurrent || currentCache.hasItem(key))) {
                    // Unlike DOWNLOADED, the pending key is only removed when the result counts as
                    // finishing a download.
                    currentCache.setItemState(key, CacheItem.CacheState.CANCELLED);
                    boolean finishDownload = isFileCurrent;
                    if (!isFileCurrent) {
                        if (isPendingDownload(key)) {
                            finishDownload = true;
                        }
                    }
                    if (finishDownload) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }

            if ("com.melrilia.nattinatashaaps.apv.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (isFileCurrent || currentCache.hasItem(key))) {
                    currentCache.setItemState(key, CacheItem.CacheState.ERROR);
                    // A non-empty downloader message is forwarded in the ERROR broadcast; without
                    // one, broadcastError sends an ERROR with an empty FILE extra.
                    String errorMessage = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.melrilia.nattinatashaaps.apv.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Same finishing rule as for DOWNLOADED and CANCELLED: current-file results
                    // always count, and other files count only for pending keys.
                    boolean finishDownload = isFileCurrent;
                    if (!isFileCurrent) {
                        if (isPendingDownload(key)) {
                            finishDownload = true;
                        }
                    }
                    if (finishDownload) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Sends DOWNLOADED with the source key and target path, both for current-file downloads and
     * after the updater has written another cache.
     */
    final void broadcastDownloaded(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.melrilia.nattinatashaaps.apv.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI", key);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR without a message, with an empty FILE extra; used for failed loads, saves and
     * downloads that bring no message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.melrilia.nattinatashaaps.apv.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR with a readable message and the affected key; used when deleting a cached file fails.
     */
    final void broadcastErrorMessage(String key, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.melrilia.nattinatashaaps.apv.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports that a load or save of filename was cancelled.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.melrilia.nattinatashaaps.apv.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load or merge has been applied to the current map.
     */
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.melrilia.nattinatashaaps.apv.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cached file has been removed from storage.
     */
    final void broadcastDeleted(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.melrilia.nattinatashaaps.apv.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI", key);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A null key or an empty set (held as null) always gives false.
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null
                && key != null && pendingDownloads.contains(key));

    }
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles results of the updater, which writes downloads into cache files that are not
     * current. Only keys still pending count down the notification, and that pending check is what
     * keeps the download from being counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.melrilia.nattinatashaaps.apv.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.PATH");
                    boolean autoplay
                            = intent.getBooleanExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY",
                            false);
                    // Autoplay for non-current files happens here, after the other cache file has
                    // been updated.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED; only a key still pending also ends a
                    // download.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // Cancelled or failed updates only matter for keys still pending; any others are
            // ignored without a broadcast.
            if ("com.melrilia.nattinatashaaps.apv.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.KEY");
                if (key != null && key.length() > 0
                        && isPendingDownload(key)) {
                    removePendingDownload(key);
                    onDownloadFinished();
                }
            }

            if ("com.melrilia.nattinatashaaps.apv.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.KEY");
                if (key != null && key.length() > 0
                        && isPendingDownload(key)) {
                    removePendingDownload(key);
                    onDownloadFinished();
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Asks the updater service to mark key as downloaded at path inside the cache file filename;
     * an empty name, key or path does nothing.
     */
    private void startCacheUpdater(final String filename, String key,
                                   String path, Intent downloadIntent) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (key == null || key.length() <= 0) {
            return;
        }
        if (path == null || path.length() <= 0) {
            return;
        }

        Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (downloadIntent != null) {
            // All extras of the downloader's result, such as autoplay and its PendingIntent, are
            // copied first, then the file name, key and path are set over them.
            intent.putExtras(downloadIntent.getExtras());
        }
        intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.KEY", key);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.PATH", path);

        // Started as a foreground service, as is also done for the saver.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Handles loader results. Merge-mode results (MERGE_AND_DELETE) go through mergeCache and
     * never touch loadingFilename; ordinary results apply only while the loaded file is still
     * current or still loading.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.melrilia.nattinatashaaps.apv.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeIntoCurrentCache = intent.getBooleanExtra("com.melrilia.nattinatashaaps.apv.extra.MERGE_AND_DELETE", false);
                    if (mergeIntoCurrentCache) {
                        // Only a merge that actually changed the current map marks it changed and
                        // broadcasts LOADED.
                        if (mergeCache(filename)) {
                            updateLastChangeTime();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // switchCache looks the name up again in the registry; if the map
                            // there is not the current one, it merges the current entries into it
                            // and makes it current.
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            updateLastChangeTime();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            }
            if ("com.melrilia.nattinatashaaps.apv.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("com.melrilia.nattinatashaaps.apv.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.FILENAME");
                boolean mergeIntoCurrentCache = intent.getBooleanExtra(
                        "com.melrilia.nattinatashaaps.apv.extra.MERGE_AND_DELETE", false);
                // A missing merge source is remembered, so mergeAndDelete skips that name from now
                // on; in normal mode an error is reported only for the load in flight.
                if (mergeIntoCurrentCache) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.melrilia.nattinatashaaps.apv.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.FILENAME");
                boolean mergeIntoCurrentCache = intent.getBooleanExtra(
                        "com.melrilia.nattinatashaaps.apv.extra.MERGE_AND_DELETE", false);
                // Errors from merge-mode loads are ignored; only the load in flight reports an
                // error and clears its guard.
                if (!mergeIntoCurrentCache) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles saver results. Each outcome for the file being saved clears savingFilename and then
     * starts any load waiting in pendingFilename; results for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.melrilia.nattinatashaaps.apv.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save time is when the save was started, so a change made while it ran
                    // is still unsaved.
                    updateLastSaveTime();

                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.melrilia.nattinatashaaps.apv.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    // savingFilename is cleared before the waiting load starts, so a save of that
                    // file is no longer seen as in flight.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        // loadFile already clears a matching pendingFilename; this clear also
                        // covers the case where loadFile returned early because that file was
                        // already loading.
                        pendingFilename = "";
                    }
                }
            }

            if ("com.melrilia.nattinatashaaps.apv.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    // A cancelled save leaves lastSaveTime unchanged, so the map still counts as
                    // unsaved.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.melrilia.nattinatashaaps.apv.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    // A failed save also leaves lastSaveTime unchanged, so the map stays marked
                    // unsaved.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // CachePrefs is initialised first because download and deleteCachedFile read
        // isDownloadAllowed from it.
        CachePrefs.init(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; the low-importance channel hides the
        // notification on the lock screen and shows no badge, light or vibration.
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Swaps out a null or EMPTY map so the service always starts with a writable map, then
        // attaches the status listener that the field initializer could not set.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        currentCache.statusListener = statusListener;

        // Each receiver is registered only once per instance, guarded by its null field, and
        // onDestroy unregisters it and sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrilia.nattinatashaaps.apv.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melrilia.nattinatashaaps.apv.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.melrilia.nattinatashaaps.apv.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrilia.nattinatashaaps.apv.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The saving guard is reset when its receiver starts listening, so no stale name
                // blocks the first save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrilia.nattinatashaaps.apv.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.melrilia.nattinatashaaps.apv.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise the loading guard is reset, so the first loadFile is not ignored.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrilia.nattinatashaaps.apv.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.melrilia.nattinatashaaps.apv.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late result can change the state while it is being
        // torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename before saveIfChanged keeps a save left in flight from
            // blocking this final save of the same file.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentCache is cleared, because the save reads the current map.
        saveIfChanged();
        if (currentCache != null) {
            // Detaching the listeners stops a map that stays in the static registry from calling
            // back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder hands clients this instance, so bound clients call the AudioCacheControl
        // methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for later binds instead of onBind.
        return true;
    }

    /**
     * Dispatches by intent action; START only starts the service. Every action returns
     * START_NOT_STICKY, so the system does not restart the service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.melrilia.nattinatashaaps.apv.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }

        if (action.equals("com.melrilia.nattinatashaaps.apv.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.FILENAME");
            // A missing or empty file name falls back to the current file; if both are empty,
            // startSaver later does nothing.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.melrilia.nattinatashaaps.apv.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always runs, except while the same file is already
            // being saved or when no map is registered under that name.
            if (!onlyIfChanged || isChangedSinceSave() ) {
                saveCache(filename);
            }
        }

        if (action.equals("com.melrilia.nattinatashaaps.apv.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.FILENAME");
            // Same fallback as for saving; loadFile ignores an empty result and a load already in
            // flight.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            loadFile(filename);
        }

        if (action.equals("com.melrilia.nattinatashaaps.apv.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.melrilia.nattinatashaaps.apv.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY_INTENT");
            // The boolean result of download is not used here; outcomes are reported by broadcast.
            download(key, overwrite, autoplay, playIntent);
        }

        if (action.equals("com.melrilia.nattinatashaaps.apv.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI");
            // Likewise the delete result is reported only through broadcasts from the delete
            // callback.
            deleteCachedFile(key);
        }

        return START_NOT_STICKY;
    }

    /**
     * Makes filename's cache current. A registered map is reused with this service's listeners
     * re-attached, and the old current entries are merged in only when mergeCurrent is set. With
     * no registered map, an empty one (holding the old current entries when mergeCurrent is set)
     * is registered and filled asynchronously by loadFile.
     */
    private void switchCache(final String filename, boolean mergeCurrent) {
        // A registered map is reused, so switching back to a file keeps its in-memory entries
        // without reloading it.
        AudioCacheMap cache = getRegisteredCache(filename);
        if (cache == null) {
            // no registered cache yet: start with an empty one and load it from file
            AudioCacheMap map = new AudioCacheMap(getDefaultCapacity(),
                    deleteListener);
            map.statusListener = statusListener;
            if (mergeCurrent && currentCache != null) {
                map.mergeFrom(currentCache);
            }
            currentCache = map;
            registerCache(filename, currentCache);
            // The LOADED result arrives later through LocalBroadcastManager, and by then
            // currentFilename below matches, so the loader receiver applies it.
            loadFile(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (mergeCurrent && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // Set in both branches, after the map is chosen.
        currentFilename = filename;
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getRegisteredCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && audioCacheRegistry != null) {
            cache = audioCacheRegistry.get(filename);
        }
        return cache;
    }

    /**
     * A null map removes the entry for that name; a null or empty name is ignored. The map is
     * created lazily as a ConcurrentHashMap.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheRegistry == null) {
                audioCacheRegistry = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (audioCacheRegistry != null) {
                if (cache != null) {
                    audioCacheRegistry.put(filename, cache);
                    return;
                }
                audioCacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Starts the saver for filename unless the name is empty, the map is null, or that same file
     * is already being saved. Only the name goes into the intent; the map is left in the static
     * registry under that name.
     */
    private void startSaver(final String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cache == null || filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FILENAME", filename);
        savingFilename = filename;
        // Stamped just before the save starts; the saver receiver copies it into lastSaveTime once
        // the save is confirmed.
        saveStartTime = System.currentTimeMillis();

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Selecting the current name does nothing. The first selection, with no current name, keeps
     * and merges the entries gathered so far. Any later switch first saves the current file and
     * then switches without merging, so two files' entries never mix.
     */
    @Override
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return; // ignore if already selected
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                saveCurrent();
            }
            switchCache(filename, false);
        }
    }

    /**
     * Asks the loader to read filename in merge mode. On LOADED, mergeCache folds it into the
     * current map and deletes the file. Names flagged not found and the current name are skipped.
     */
    @Override
    public final void mergeAndDelete(final String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename)
                && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FILENAME", filename);
            intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    @Override
    public final boolean queueDownload(String key) {
        // A plain download: no overwrite, no autoplay, no play intent.
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or a
     * download was just started. It returns false when there is no map, the key is empty, or
     * CachePrefs does not allow downloads.
     */
    @Override
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        if (isPendingDownload(key)) {
            return true;
        }

        if (currentCache != null && key != null && key.length() > 0) {
            // A downloaded flag whose file has vanished falls through to a fresh download. The
            // overwrite argument only bypasses this check; the downloader always receives
            // OVERWRITE false.
            if (!overwrite && currentCache.isDownloaded(key)) {
                String path = currentCache.getItemPath(key);
                File file = new File(path);
                if (file.exists()) {
                    // The READY state change also marks the map changed through the status
                    // listener.
                    currentCache.setItemState(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    if (autoplay && playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                        }
                    }
                    return true;
                }
            }
            if (CachePrefs.isDownloadAllowed()) {
                // QUEUED is set first, so cancelDownload can act on the item even before the
                // downloader reports DOWNLOADING.
                currentCache.setItemState(key, CacheItem.CacheState.QUEUED);

                File dir = new File(currentCache.getDirectory());
                // The cache directory is created on demand, and the result of mkdirs is not
                // checked.
                dir.mkdirs();
                currentCache.setItemTempPath(key, currentCache.createTempPath(key));

                Intent downloadIntent
                        = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.FROM_URI",
                        key);
                // The downloader is given the item's final path; the temp path is only stored in
                // the map.
                downloadIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TO_PATH",
                        currentCache.getItemPath(key));
                downloadIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.ACCEPT_HEADER",
                        "audio/*");
                downloadIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY",
                        autoplay);
                // The current file name travels with the download, so the receiver can tell later
                // whether its result still belongs to the current cache.
                downloadIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                downloadIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (playIntent != null) {
                    downloadIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.AUTOPLAY_INTENT", playIntent);
                }
                downloadIntent.putExtra("com.melrilia.nattinatashaaps.apv.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");

                downloadIntent.putStringArrayListExtra("com.melrilia.nattinatashaaps.apv.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                // The foreground count goes up before the downloader starts, so the notification
                // is up before any download broadcast arrives.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(downloadIntent);

                // Marked pending so a repeated request returns early and a result arriving after a
                // cache switch still counts down the notification.
                addPendingDownload(key);

                return true;
            }
        }
        return false;
    }

    /**
     * Sends a cancel only for items in QUEUED or DOWNLOADING state; the downloader's CANCELLED
     * broadcast then updates state and counts the download down.
     */
    @Override
    public final void cancelDownload(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = currentCache.getItemState(key);
            if (state == CacheItem.CacheState.QUEUED
                    || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.melrilia.nattinatashaaps.apv.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(
                        "com.melrilia.nattinatashaaps.apv.extra.FROM_URI",
                        key);
                intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.TIMESTAMP",
                        System.currentTimeMillis());
                intent.putExtra("com.melrilia.nattinatashaaps.apv.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(String key) {
        // Requires downloads to be allowed and the item to be flagged as downloaded. True is
        // returned as soon as the delete is started or the flags are reset, before the
        // asynchronous result arrives.
        if (currentCache != null && key != null && key.length() > 0
                && CachePrefs.isDownloadAllowed() && currentCache.isDownloaded(key)) {
            String path = currentCache.getItemPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    (new FileDeleter(
                            new FileDeleter.DeleteCallback() {
                                @Override
                                public final void onResult(boolean result) {
                                    // On success the item returns to not downloaded and READY
                                    // before DELETED is broadcast; on failure the flags are left
                                    // as they were.
                                    if (result) {
                                        currentCache.setItemFlag(key, false); // is not downloaded
                                        currentCache.setItemState(key, CacheItem.CacheState.READY); // reset to default
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            })).execute(path);
                } else {
                    // file does not exist anyhow so make sure that the flag is properly set
                    currentCache.setItemFlag(key, false); // is not downloaded
                    currentCache.setItemState(key, CacheItem.CacheState.READY); // reset to default
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final String getCacheDirectory() {
        // Empty when no map is current, as after onDestroy.
        String path = "";
        if (currentCache != null) {
            path = currentCache.getDirectory();
        }
        return path;
    }

    @Override
    public final CacheItem getItem(String key) {
        // Like the other delegates below, this forwards to the current map and falls back to a
        // default (the empty item here) when no map is current.
        if (currentCache != null) {
            return currentCache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final void setItemPosition(String key, int position) {
        // Position updates are dropped when no map is current.
        if (currentCache != null) {
            currentCache.setItemPosition(key, position);
        }
    }

    @Override
    public final void setItemPositionAndState(String key, int position, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setItemPositionAndState(key, position, state);
        }
    }

    @Override
    public final boolean hasItem(String key) {
        // False when no map is current.
        return (currentCache != null) && currentCache.hasItem(key);
    }

    @Override
    public final boolean isDownloaded(String key) {
        // Reflects the downloaded flag only; download additionally checks that the file still
        // exists.
        return (currentCache != null) && currentCache.isDownloaded(key);
    }

    @Override
    public final String getItemPath(String key) {
        // The empty string stands for "no path" when no map is current.
        if (currentCache != null) {
            return currentCache.getItemPath(key);
        } else {
            return "";
        }
    }

    @Override
    public final String getItemTempPath(String key) {
        if (currentCache != null) {
            return currentCache.getItemTempPath(key);
        } else {
            return "";
        }
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        // Flag and state setters do nothing without a current map; state changes also fire the
        // status listener.
        if (currentCache != null) {
            currentCache.setItemFlag(key, flag);
        }
    }

    @Override
    public final void setItemState(String key, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setItemState(key, state);
        }
    }
}
