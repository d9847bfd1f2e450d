/*
 * Holds a track list with a current position and play modes, and carries the two helpers that
 * produce such a list. PlaylistExpander collects AudioItems from string arrays and list asset
 * files, possibly on a worker thread that another thread stops through cancel(). Its build() then
 * copies its fields and items into a new Playlist. PlaylistLoader stores a Playlist as a private
 * JSON file with write(), and reads one back with read() followed by toPlaylist(), which needs a
 * successful read first. Navigation only moves currentIndex, and the items change only through
 * shuffle and the two helpers, which reach the private list directly.
 */
package com.melrilia.nattinatashaaps.apv;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of {@link AudioItem}s with a current index and its play modes.
 *
 * A screen describes its tracks with four parallel string arrays: files, titles, descriptions and
 * types. A type is one of the {@link AudioItem.Source} names in lower case (asset, remote, live),
 * or {@link #TYPE_LIST}: then the file is an asset text file whose lines, each
 * "file|title|description|type", become the tracks. A list with such an entry is expandable: its
 * playlist manager expands it in the background and saves the result.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** Type of a track-array entry that names a list file, resolved by {@link PlaylistExpander#addTracks}. */
    static final String TYPE_LIST = "list";

    /** Identifies the list; the playlist managers broadcast it as PLAYLIST_ID. */
    public String id;

    /** Display name. */
    public String name;

    public String description;

    public String imageUrl;

    public String author;

    public String category;

    /** Asset sub-folder of the items' urls; null or "" for none. */
    public String folder;

    /** Class name of the activity that shows the list. */
    public String activityClassName;

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    public RepeatMode repeatMode = RepeatMode.OFF;

    /** The service's state, copied in for the rows. Never null. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Private, but the nested expander and loader fill it directly; the outer class only reorders
     * it, in shuffle.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();

    /** -1 means none. */
    private int currentIndex = -1;

    /**
     * Package-private, so lists come from PlaylistExpander.build or PlaylistLoader.toPlaylist.
     */
    Playlist() {
    }

    public int size() {
        return this.items.size();
    }

    /** Returns null for an invalid index. */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < this.items.size();
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    /**
     * Stores any value unchecked, so an out-of-range index acts like none: getCurrentItem returns
     * null and advance restarts at 0.
     */
    public void setCurrentIndex(final int index) {
        this.currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    public boolean isCurrent(final int index) {
        // Compares raw ints, so isCurrent(-1) is true while nothing is current.
        return index == this.currentIndex;
    }

    /** The url of item index, which is also its cache key; null for an invalid index. */
    public String getUrl(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** Index of this very item, or -1. */
    public int indexOf(final AudioItem item) {
        return this.items.indexOf(item);
    }

    /** Index of the first item with this url, or -1. */
    public int indexOfUrl(final String url) {
        for (int i = 0; i < this.items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null url finds the first item whose
            // url is null.
            if (TextUtils.equals(this.items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the current index back one, from the first item round to the last. With no current
     * item it goes to the last. A manual move wraps in every RepeatMode; the service applies the
     * repeat mode when a track ends.
     */
    public void previous() {
        if (this.items.isEmpty()) {
            return;
        }
        // Example with 3 items: index 2 gives 1, index 0 wraps to 2, and -1 or 7 also give 2
        // because neither is a valid index above 0.
        this.currentIndex = (this.currentIndex > 0 && isValidIndex(this.currentIndex))
                ? this.currentIndex - 1 : this.items.size() - 1;
    }

    /**
     * Moves the current index on one, from the last item round to the first. With no current item
     * it goes to the first.
     */
    public void advance(final AdvanceReason reason) {
        if (this.items.isEmpty()) {
            return;
        }
        // Example with 3 items: from 2, (2 + 1) % 3 wraps to 0; from -1 or 5 it starts at 0.
        // reason is not read here.
        this.currentIndex = isValidIndex(this.currentIndex)
                ? (this.currentIndex + 1) % this.items.size() : 0;
    }

    /** Reorders the items at random. The current item stays current at its new index. */
    public void shuffle() {
        // Taken before the shuffle, because the old index no longer points at this item
        // afterwards.
        final AudioItem current = getCurrentItem();
        Collections.shuffle(this.items);
        if (current != null) {
            // List.indexOf compares with equals, so if two items are equal the first of them
            // becomes current; with no current item the index is left as it was.
            this.currentIndex = this.items.indexOf(current);
        }
    }

    /** The same logical list: the same id. */
    public boolean isSamePlaylist(final Playlist other) {
        // Two lists whose ids are both null count as the same, since TextUtils.equals matches two
        // nulls.
        return other != null && TextUtils.equals(this.id, other.id);
    }

    /** The very same object. */
    public boolean matches(final Object other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean isSameTracks(final Playlist other) {
        if (other == this) {
            return true;
        }
        // A size mismatch answers at once, without comparing any tracks.
        if (other == null || other.items.size() != this.items.size()) {
            return false;
        }
        for (int i = 0; i < this.items.size(); i++) {
            // Pairs tracks by position, so the same tracks in another order count as different.
            if (!this.items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Playlists get no generated ids, so there is nothing to reset. */
    public static void resetIdGenerator() {
    }

    /** True when some entry of the types array is a list file, which only expansion resolves. */
    public static boolean isExpandable(final Context context, final int typesRes, final int filesRes) {
        // Only the types array is read; the loop stops at the first list entry.
        for (final String type : context.getResources().getStringArray(typesRes)) {
            if (TYPE_LIST.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a {@link Playlist}. The activities add a list's tracks with
     * {@link #withResources} on the main thread; the playlist managers expand one with
     * {@link #addTracks} on their worker thread, where {@link #cancel()} may stop it.
     */
    public static class PlaylistExpander {

        /**
         * Application context for reading list files in addTracks, which the managers call without
         * one. Every screen makes an expander with its context before it asks for an expansion.
         */
        private static volatile Context appContext;

        public String id;

        public String name;

        public String activityClassName;

        public ExpandMode expandMode;

        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        public RepeatMode repeatMode = RepeatMode.OFF;

        public String description;

        public String imageUrl;

        public String author;

        public String category;

        /**
         * Collected in order by addTracks; build copies these references into a fresh list, so
         * later additions do not change a list already built.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * cancel() and the state queries run on other threads than addTracks, so these flags are
         * volatile.
         */
        private volatile boolean cancelled;

        /**
         * started and finished drive isPending and isRunning: before, during and after addTracks.
         * They are never reset, so a second addTracks does not make isPending true again.
         */
        private volatile boolean started;

        private volatile boolean finished;

        /** Set when a list file could not be read; build() then returns null. */
        private boolean failed;

        public PlaylistExpander(final Context context) {
            // Keeps the application context rather than the screen, so the static field does not
            // hold an activity. This constructor sets no id or name.
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track per entry of the four string arrays. */
        public PlaylistExpander withResources(final Context context, final int filesRes,
                                              final int titlesRes, final int descriptionsRes,
                                              final int typesRes) {
            // addTracks indexes the other three arrays by the files index, so each of them must be
            // at least as long as files.
            return addTracks(context.getResources().getStringArray(filesRes),
                    context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes),
                    context.getResources().getStringArray(typesRes));
        }

        /**
         * Adds one track per entry, and the tracks of each list file in its place. Stops early when
         * cancelled.
         */
        public PlaylistExpander addTracks(final String[] files, final String[] titles,
                                          final String[] descriptions, final String[] types) {
            // Set before any reading, so isRunning is true for the whole loop.
            this.started = true;
            try {
                // cancelled is checked before each entry; a cancel keeps the tracks added so far,
                // and finished is still set afterwards.
                for (int i = 0; i < files.length && !this.cancelled; i++) {
                    if (TYPE_LIST.equals(types[i])) {
                        addListFile(files[i]);
                    } else {
                        addTrack(files[i], titles[i], descriptions[i], types[i]);
                    }
                }
            } catch (IOException e) {
                // Only an IOException from a list file is caught here: it ends the loop and marks
                // the expansion failed, so build returns null.
                e.printStackTrace();
                this.failed = true;
            }
            this.finished = true;
            return this;
        }

        private void addListFile(final String file) throws IOException {
            // Uses the static appContext, so an expander must first have been made with a context.
            // Naming UTF-8 keeps the result independent of the device charset.
            final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(appContext.getAssets().open(file), "UTF-8"));
            try {
                String line;
                // Cancellation is checked again for every line, so a long list file can stop
                // partway through.
                while ((line = reader.readLine()) != null && !this.cancelled) {
                    // Blank or whitespace-only lines are skipped rather than failing the file.
                    if (line.trim().length() == 0) {
                        continue;
                    }
                    // The -1 limit keeps trailing empty fields: "a.mp3|Song|Desc|" gives 4 fields
                    // here, but only 3 with the default split.
                    final String[] fields = line.split("\\|", -1);
                    // Any other count, such as a title containing a pipe, which gives 5 fields,
                    // throws and ends the whole expansion as failed.
                    if (fields.length != 4) {
                        throw new IOException("Bad line in " + file + ": " + line);
                    }
                    // Each field is trimmed, so spaces around the pipes are ignored.
                    addTrack(fields[0].trim(), fields[1].trim(), fields[2].trim(), fields[3].trim());
                }
            } finally {
                reader.close();
            }
        }

        private void addTrack(final String file, final String title, final String description,
                              final String type) {
            // Upper-casing with Locale.ROOT lets "remote" match Source.REMOTE whatever the device
            // locale is; an unknown name makes valueOf throw IllegalArgumentException.
            this.items.add(new AudioItem(file, title, description,
                    AudioItem.Source.valueOf(type.toUpperCase(Locale.ROOT))));
        }

        /** The list, shuffled in ShuffleMode.SHUFFLE, or null when a list file could not be read. */
        public Playlist build() {
            // A failed expansion yields no list at all, not a partial one.
            if (this.failed) {
                return null;
            }
            final Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.name = this.name;
            playlist.activityClassName = this.activityClassName;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.description = this.description;
            playlist.imageUrl = this.imageUrl;
            playlist.author = this.author;
            playlist.category = this.category;
            playlist.items.addAll(this.items);
            // The new list's index is still -1 here, so shuffle keeps no item in place and the
            // index stays -1.
            if (this.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        public void cancel() {
            this.cancelled = true;
        }

        public boolean isPending() {
            return !this.started;
        }

        public boolean isRunning() {
            return this.started && !this.finished;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's private storage.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a read. */
        public volatile LoaderState state = LoaderState.PENDING;

        /** When the file was saved, in epoch ms. */
        public long timestamp;

        /**
         * The list that write serialises; read and toPlaylist never use it, so the no-argument
         * constructor only suits reading.
         */
        private final Playlist playlist;

        /**
         * Set by read, used by toPlaylist; null until a read has parsed the file.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException. */
        public void read(final Context context, final String filename) throws IOException {
            // A loader cancelled before it starts never opens the file.
            if (this.state == LoaderState.CANCELLED) {
                return;
            }
            this.state = LoaderState.RUNNING;
            try {
                final InputStream in = context.openFileInput(filename);
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    // The whole file is gathered in memory first, because the JSON parser needs
                    // the complete text.
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                this.json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws when the key is missing, so a file without a timestamp ends as
                // FAILED.
                this.timestamp = this.json.getLong("timestamp");
            } catch (IOException e) {
                // Both kinds of error set FAILED before leaving, and a JSON error is wrapped, so
                // callers only handle IOException.
                this.state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                this.state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // Only RUNNING turns into DONE: if another thread set CANCELLED during the read, that
            // state stays even though json was parsed.
            if (this.state == LoaderState.RUNNING) {
                this.state = LoaderState.DONE;
            }
        }

        /** Builds the list from what read got. */
        public Playlist toPlaylist(final Context context) throws IOException {
            // context is not read; every field comes from the json that read stored.
            try {
                final Playlist result = new Playlist();
                // Absent keys fall back to null. write leaves null fields out, because
                // JSONObject.put with a null value removes the key, so they come back null here.
                result.id = this.json.optString("id", null);
                result.name = this.json.optString("name", null);
                result.description = this.json.optString("description", null);
                result.imageUrl = this.json.optString("imageUrl", null);
                result.author = this.json.optString("author", null);
                result.category = this.json.optString("category", null);
                result.folder = this.json.optString("folder", null);
                result.activityClassName = this.json.optString("activityClassName", null);
                // items and each entry's source are required: getJSONArray and getString throw,
                // and the JSONException becomes an IOException below.
                final JSONArray array = this.json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject entry = array.getJSONObject(i);
                    final AudioItem item = new AudioItem(entry.optString("url", null),
                            entry.optString("title", null), entry.optString("description", null),
                            AudioItem.Source.valueOf(entry.getString("source")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    result.items.add(item);
                }
                // The saved index is restored as-is, without being checked against the number of
                // items; a missing key gives -1.
                result.currentIndex = this.json.optInt("currentIndex", -1);
                return result;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Writes the list, stamped with the time of writing. */
        public void write(final Context context, final String filename) throws IOException {
            // Unlike read, write does not check for CANCELLED and always starts, replacing any
            // earlier state.
            this.state = LoaderState.RUNNING;
            try {
                final JSONObject out = new JSONObject();
                // Stored both in this loader and in the file, so the writer knows the same
                // timestamp that a later read of the file will report.
                this.timestamp = System.currentTimeMillis();
                out.put("timestamp", this.timestamp);
                out.put("id", this.playlist.id);
                out.put("name", this.playlist.name);
                out.put("description", this.playlist.description);
                out.put("imageUrl", this.playlist.imageUrl);
                out.put("author", this.playlist.author);
                out.put("category", this.playlist.category);
                out.put("folder", this.playlist.folder);
                out.put("activityClassName", this.playlist.activityClassName);
                out.put("currentIndex", this.playlist.currentIndex);
                final JSONArray array = new JSONArray();
                for (final AudioItem item : this.playlist.items) {
                    final JSONObject entry = new JSONObject();
                    entry.put("url", item.url);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("source", item.source.name());
                    array.put(entry);
                }
                out.put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
                final OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                this.state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                this.state = LoaderState.FAILED;
                throw e;
            }
            // As in read, a CANCELLED state set meanwhile by another thread is left in place.
            if (this.state == LoaderState.RUNNING) {
                this.state = LoaderState.DONE;
            }
        }

        public boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        /** The read ended in error. */
        public boolean isFailed() {
            return this.state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return this.state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return this.state == LoaderState.RUNNING;
        }
    }
}
