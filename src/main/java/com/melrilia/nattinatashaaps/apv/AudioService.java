package com.melrilia.nattinatashaaps.apv;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's player: plays the held playlist's tracks and reports its state to the screens.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The list a playlist manager loaded last, for a PLAY that names a list no screen handed over. */
    static volatile Playlist loadedPlaylist;

    /** Called by the playlist managers after a fresh load, before they broadcast PLAYLIST_LOADED. */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called by the playlist managers with the list as it was before expansion. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }
}
