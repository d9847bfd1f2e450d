/*
 * Parcelable track record holding url, title, description, tag fields and a Source kind. Identity
 * is the url alone, so two items with different titles but the same url count as the same track.
 * The parcel form writes all seven fields in a fixed order, and CREATOR reads them back in that
 * same order.
 */
package com.melrilia.nattinatashaaps.apv;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a {@link Playlist}: a file bundled in the assets, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of entry. The names, lower-cased, are the tokens of the track-types arrays.
     */
    public enum Source {
        /** A file in the app's assets. */
        ASSET,
        /** A file fetched over http(s); it can be cached. */
        REMOTE,
        /** A live stream over http(s); it is never cached. */
        LIVE;

        /**
         * Only LIVE counts; REMOTE files are not live even though both come over the network.
         */
        public boolean isLive() {
            return this == LIVE;
        }
    }

    /** The placeholder returned by {@link #empty()}. */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", Source.ASSET);

    /** Asset path or http(s) URL; also the cache key. */
    public String url;

    public String title;

    public String description;

    public String artist;

    public String album;

    public String year;

    /** Never null. */
    public Source source;

    public AudioItem(final String url, final String title, final String description,
                     final Source source) {
        // Artist, album and year are not set here and start null.
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A non-null placeholder that is the same track as no real item. */
    public static AudioItem empty() {
        // The same instance every time; its null url makes isSameTrack false against any item that
        // has a url.
        return EMPTY;
    }

    /** Null-safe form of {@link #isSameTrack}: two nulls are the same. */
    public static boolean areSame(final AudioItem a, final AudioItem b) {
        if (a == null || b == null) {
            // One null side alone gives false.
            return a == b;
        }
        return a.isSameTrack(b);
    }

    /** The same track, i.e. the same url. */
    public boolean isSameTrack(final AudioItem other) {
        // TextUtils.equals treats two null urls as equal.
        return other != null && TextUtils.equals(this.url, other.url);
    }

    /** The item can be fetched into the cache. */
    public boolean isDownloadable() {
        return this.source == Source.REMOTE;
    }

    /** An http(s) item: a remote file or a live stream. */
    public boolean isRemote() {
        return this.source == Source.REMOTE || this.source == Source.LIVE;
    }

    /** Bundled with the app. */
    public boolean isAsset() {
        return this.source == Source.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.url);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.year);
        // Storing the name rather than the ordinal keeps old parcels readable if the constants are
        // reordered.
        dest.writeString(this.source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Source is null only until it is set from the parcel a few lines below.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a constant.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
