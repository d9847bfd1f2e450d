/*
 * Background task that points a MediaMetadataRetriever at the byte range of a bundled asset and
 * reads its tags through readTags. It hands the result to the listener in onPostExecute, or null
 * if anything failed.
 */
package com.melrilia.nattinatashaaps.apv;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled asset; params[0] is its AssetFileDescriptor, closed when done. */
class AssetInfoTask extends TrackInfoTask<TrackInfo> {
    private final TrackDetailsListener listener;

    AssetInfoTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Object... params) {
        AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor can point into the
            // middle of the APK rather than at a file of its own.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (Exception e) {
            // Any failure gives null, so the listener must accept a null TrackInfo.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing is left to free.
            }
            try {
                afd.close();
            } catch (Exception e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        listener.onTrackInfo(result);
    }
}
