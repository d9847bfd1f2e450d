/*
 * Provides a shared base for background tasks that feed the track info dialog, plus one static tag
 * reader. readTags fills a TrackInfo from a retriever that the caller has already pointed at a
 * source, going through tag so that empty strings are treated like missing tags. Fallbacks apply
 * only when the primary tag is missing: the artist falls back to the album artist, and the year
 * falls back to a four-digit run taken from the date.
 */
package com.melrilia.nattinatashaaps.apv;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Background fetch behind the track info dialog. Params are plain objects, because the screens
 * also run it through a raw field; each task casts its first param.
 */
abstract class TrackInfoTask<R> extends AsyncTask<Object, Void, R> {

    /**
     * find takes the first run of four digits anywhere, so a date of "20130815T000000" yields
     * "2013".
     */
    private static final Pattern YEAR = Pattern.compile("\\d{4}");

    /**
     * Reads the tags the dialog shows from a retriever whose data source is set. The artist falls
     * back to the album artist and the year to the first 4 digits of the date; empty values give
     * null.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // Only a missing or empty artist tag triggers the album artist lookup; a present artist is
        // never overridden.
        if (info.artist == null) {
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The date is read even when a year exists, but it is only used when the year is null.
        String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
        if (info.year == null && date != null) {
            Matcher m = YEAR.matcher(date);
            if (m.find()) {
                info.year = m.group();
            }
        }
        return info;
    }

    /**
     * Mapping both null and "" to null lets callers test one value, and makes the fallbacks above
     * fire on empty tags too.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null && value.length() > 0 ? value : null;
    }
}
