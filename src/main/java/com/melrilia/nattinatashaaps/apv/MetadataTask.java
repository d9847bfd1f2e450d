/*
 * A background task that opens a track with MediaMetadataRetriever, turns its tags into a
 * TrackInfo through readTags, and passes the result to the listener once the work is done. Any
 * failure while opening or reading yields null instead of an exception.
 */
package com.melrilia.nattinatashaaps.apv;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track file; params[0] is its http(s) URL or path. */
class MetadataTask extends TrackInfoTask<TrackInfo> {
    private final TrackDetailsListener listener;

    MetadataTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Object... params) {
        String url = (String) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only http and https URLs use the overload that takes a header map; anything else is
            // passed as a local path.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return readTags(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            // Runs after the return value is computed as well as on failure, so the retriever is
            // released in every case.
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        // result is null whenever opening or reading failed, so the listener has to accept null.
        listener.onTrackInfo(result);
    }
}
