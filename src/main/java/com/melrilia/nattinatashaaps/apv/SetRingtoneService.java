/*
 * Handles each request on the IntentService worker thread. It reads the item, folder and ringtone
 * type extras, opens the track with openSource, copies it into shared storage through
 * saveToMediaStore, and sets the new row as the default sound for that type. The reply starts as
 * RINGTONE_SET, and its action becomes ERROR if any step throws, so exactly one broadcast goes out
 * per request. On Android 10 and later the bytes are written through a new MediaStore row; before
 * that they go to a file path that is then registered.
 */
package com.melrilia.nattinatashaaps.apv;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it into the shared
 * folder of that kind, registers it with MediaStore and sets it with RingtoneManager. The outcome
 * goes out as the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.melrilia.nattinatashaaps.apv.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Built before the try, so the catch only has to change its action.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // A missing type extra falls back to TYPE_RINGTONE.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            InputStream in = openSource(item, folder);
            try {
                Uri row = saveToMediaStore(in, item, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Every failure, including a missing item or a live stream, ends up as the same ERROR
            // action, with no cause attached.
            result.setAction(PREFIX + "ERROR");
        }
        // Receivers' filters must also list CATEGORY_DEFAULT, since every category of an intent
        // has to match the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** An asset under the playlist folder, or an HTTP(S) GET of a remote file. */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        // A live stream has no end to copy, so it is refused before anything is opened.
        if (item.source.isLive()) {
            throw new IOException("Live stream: " + item.url);
        }
        if (item.isAsset()) {
            // A non-empty folder is prefixed: folder "songs" and url "a.mp3" open "songs/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0
                    ? folder + "/" + item.url : item.url);
        }
        // Any other source is opened as a URL; the caller closes the returned stream.
        return new URL(item.url).openConnection().getInputStream();
    }

    /** Writes the track into the shared folder of the type and returns its MediaStore row. */
    private Uri saveToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        // Any type other than notification or alarm, including a combined value, goes to the
        // ringtones folder.
        String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // Takes the last path segment: "tones/bell.ogg" gives "bell.ogg", and a url with no slash
        // is used whole, because lastIndexOf returns -1.
        String name = item.url.substring(item.url.lastIndexOf('/') + 1);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        // An extension with no known MIME type falls back to audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For the three standard types exactly one flag is true; TYPE_ALARM, for example, sets
        // only IS_ALARM.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // From Android 10 the row is inserted first with a relative path, and the bytes are
        // written through the row's own stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
            Uri row = resolver.insert(table, values);
            OutputStream out = resolver.openOutputStream(row);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
            return row;
        }
        // Before Android 10 the file is written under the public folder of that type, replacing
        // any file with the same name.
        File folder = Environment.getExternalStoragePublicDirectory(dir);
        folder.mkdirs();
        File file = new File(folder, name);
        OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
        // DATA ties the row to the file just written.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // Any earlier row for the same path is deleted first, so setting the same track again
        // leaves a single entry.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?",
                new String[] { file.getAbsolutePath() });
        return resolver.insert(table, values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until the end of the stream; neither stream is closed here,
        // because the callers do that.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
