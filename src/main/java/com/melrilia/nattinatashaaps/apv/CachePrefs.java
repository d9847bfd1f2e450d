/*
 * Reads the cache flags and the cache directory through a static application Context, so init must
 * run before any getter, or context is still null. Each flag is read again from the default
 * SharedPreferences on every call, so a changed value applies from the next call.
 */
package com.melrilia.nattinatashaaps.apv;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The cache settings, read from the default SharedPreferences. No settings screen writes them,
 * so each flag defaults to true.
 */
final class CachePrefs {
    private static Context context;

    private CachePrefs() {
    }

    /**
     * Keeps the application context; AudioCacheService calls it in onCreate.
     */
    static void init(Context ctx) {
        // Storing the application context instead of ctx keeps a Service or Activity from being
        // held in a static field after it ends.
        context = ctx.getApplicationContext();
    }

    static boolean isDownloadAllowed() {
        return getFlag("download_allowed");
    }

    /**
     * When false, a kept item loses its flag.
     */
    static boolean isCacheEnabled() {
        return getFlag("cache_enabled");
    }

    /**
     * When true, QUEUED items are queued again.
     */
    static boolean isAutoDownload() {
        return getFlag("auto_download");
    }

    static File getCacheDirectory() {
        // The directory lies in internal app storage; only a File object is built here, and
        // nothing is created on disk.
        return new File(context.getFilesDir(), "audio_cache");
    }

    private static boolean getFlag(String name) {
        // A key that was never written reads as true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(name, true);
    }
}
