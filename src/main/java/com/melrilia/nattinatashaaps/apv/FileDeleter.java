/*
 * Calls File.delete on each given path on a worker thread and passes one boolean to the callback
 * on the main thread. The result is true only when every delete succeeded.
 */
package com.melrilia.nattinatashaaps.apv;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them went.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            if (!new File(path).delete()) {
                // The loop keeps deleting after a failure, so one undeletable path does not stop
                // the others; an empty path list gives true.
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
