/*
 * Playback service that owns one MediaPlayer and a held Playlist. Start commands carry the PLAY,
 * PAUSE, STOP, PREV and NEXT actions; bound screens reach it through LocalBinder to set the
 * playlist, seek and change repeat mode. Every state change is copied into the held playlist and
 * broadcast locally, and the service is foreground only while Preparing or Playing. A PLAY that
 * names a list it does not hold either takes the statically loaded list or waits for that list's
 * manager to load it.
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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The app's player: plays the held playlist's tracks and reports its state to the screens.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Stopped also covers the state after a playback error.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.melrilia.nattinatashaaps.apv.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String NOTIFICATION_CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The list a playlist manager loaded last, as expanded since, for a PLAY that names a list no
     * screen handed over.
     */
    static volatile Playlist loadedPlaylist;

    /** Called by the playlist managers after a fresh load, before they broadcast PLAYLIST_LOADED. */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Called by the playlist managers with the expanded list. It replaces the loaded copy of that
     * list, so a PLAY that names it plays the expanded tracks.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        Playlist loaded = loadedPlaylist;
        // Only a list with the same identity replaces the loaded one, so expanding some other list
        // cannot swap out the list a pending PLAY waits for.
        if (loaded != null && loaded.isSamePlaylist(playlist)) {
            loadedPlaylist = playlist;
        }
    }

    /** ms to seek to once the next track is prepared; reset to 0 when it is used. */
    public volatile int pendingSeekPosition = 0;
    /**
     * When true, a PLAY for the item already loaded starts it over instead of resuming it.
     */
    private boolean restartOnPlay;
    /**
     * The volatile fields are read by the public getters without a lock, so a reader on another
     * thread sees the latest write.
     */
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode;
    private MediaPlayer player;
    /**
     * True for a LIVE item; it turns off seeking and duration reports.
     */
    private boolean live;
    /**
     * Echoed in every STATE_CHANGED; a PLAY without the extra keeps the previous value.
     */
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    // A download-and-play PLAY waiting for its playlist manager to load the list it names.
    private PlaylistLoadReceiver playlistLoadReceiver;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only on API 26 and up; low importance keeps playback quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service, so clients call its public methods
        // directly.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            // -1 when the extra is absent; play() replaces any index that isValidIndex rejects
            // with the list's current index.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String id = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // A new or different list id goes through the load path; a null id or the held list's
            // own id plays from the held list.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                loadPlaylistAndPlay(intent, id, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE while Preparing or Paused is ignored, and a preparing track still starts once
            // it is prepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // The list moves its own index first, and play() is forced to restart, so the new
                // item always reloads even if it has the same url.
                playlist.previous();
                play(playlist.getCurrentIndex(), true);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex(), true);
            }
        }
        // With START_NOT_STICKY, a killed process does not recreate the service until the next
        // explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Otherwise an outstanding load wait would leave a receiver registered after the service
        // is gone.
        if (playlistLoadReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadReceiver);
            playlistLoadReceiver = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Plays item index of the held list (its current index, or 0, when index is invalid). The
     * item already loaded resumes or keeps playing, unless restartOnPlay is set.
     */
    private void play(int index) {
        play(index, restartOnPlay);
    }

    private void play(int index, boolean restart) {
        if (playlist == null) {
            return;
        }
        // Example: with 3 items and index 7, the list's current index is tried, and if that is
        // invalid too, item 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        // A null item leaves playback untouched.
        if (item == null) {
            return;
        }
        // Items are compared, not indexes: the screens move the shared list's index first.
        if (!restart && state != PlaybackState.Stopped && currentItem != null
                && item.url.equals(currentItem.url)) {
            // Preparing and Playing need nothing; only Paused is resumed.
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index, item);
    }

    private void startTrack(int index, AudioItem item) {
        // The old player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = item;
        playlist.setCurrentIndex(index);
        // TRACK_CHANGED goes out before the state changes, so the screens update the track before
        // they see Preparing.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        live = item.source.isLive();
        setState(PlaybackState.Preparing);
        sendNowPlayingText();

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset urls are relative to the playlist's folder when it has one; example:
                // folder 'audio' and url 'a.mp3' open 'audio/a.mp3'.
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + item.url : item.url);
                // The offset and length pick the asset's bytes out of the APK, as in
                // AssetInfoTask.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // Remote files and live streams both play straight from their URL; no cached file
                // is read here.
                player.setDataSource(item.url);
            }
            // prepareAsync returns at once; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException e) {
            // A failing open or setDataSource stops playback and reports ERROR, as a player error
            // does.
            playbackError();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A live stream ignores a pending seek, yet the seek is cleared either way, so it cannot
        // apply to a later track.
        if (pendingSeekPosition > 0 && !live) {
            mp.seekTo(pendingSeekPosition);
            sendPosition(pendingSeekPosition);
        }
        pendingSeekPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist.RepeatMode mode = getRepeatMode();
        // ONE_TRACK replays on the same player, without releasing it or broadcasting a track
        // change.
        if (mode == Playlist.RepeatMode.ONE_TRACK) {
            mp.seekTo(0);
            mp.start();
        } else if (playlist == null || (mode == Playlist.RepeatMode.OFF
                && playlist.getCurrentIndex() >= playlist.size() - 1)) {
            // Reached with no list, or with repeat OFF at the last index; example: with 5 items,
            // index 4 stops here while index 3 advances.
            stop();
        } else {
            // advance is called with MANUAL here too, just as for the NEXT action.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex(), true);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playbackError();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    /** Stopped goes out before ERROR: the screens blank the title on Stopped, ERROR sets it. */
    private void playbackError() {
        // The title is read before currentItem is cleared; afterwards it would be the no-track
        // text.
        String title = getTrackTitle();
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        sendError(title);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // Unlike playbackError, stop also ends the service.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Sets the state, copies it into the held list and broadcasts it; foreground while active. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        broadcast(intent);
        // Preparing and Playing post the ongoing notification through startForeground; Paused and
        // Stopped drop foreground and remove it.
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            showNotification(getTrackTitle());
        } else {
            stopForeground(true);
        }
    }

    private void showNotification(String text) {
        // Uses the channel created in onCreate; before API 26 the channel id is ignored.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                NOTIFICATION_CHANNEL)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false);
        Playlist list = playlist;
        // A tap opens the list's own screen, with fromNotification set, when the list names one;
        // otherwise the notification has no tap action.
        if (list != null && list.activityClassName != null && list.activityClassName.length() > 0) {
            Intent intent = new Intent();
            intent.setClassName(this, list.activityClassName);
            intent.putExtra("fromNotification", true);
            // The PendingIntent is immutable, so whoever sends it cannot change the intent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE));
        }
        Notification note = builder.build();
        // startForeground with the same id replaces the current notification rather than adding a
        // second one.
        startForeground(NOTIFICATION_ID, note);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTrackTitle());
        broadcast(intent);
    }

    private void sendPosition(int position) {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        broadcast(intent);
    }

    private void sendError(String title) {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        // The message is the unable_to_play string formatted with the title.
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title));
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must contain every category of an intent, so the receivers must list
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A download-and-play PLAY names a list that no screen handed over: it is taken from the last
     * loaded list, or loaded again through PLAYLIST_LOAD_INTENT and then played.
     */
    private void loadPlaylistAndPlay(Intent intent, String id, int index) {
        Playlist loaded = loadedPlaylist;
        // A list its manager has already loaded is taken at once, with no broadcast round trip.
        if (loaded != null && id.equals(loaded.id)) {
            setPlaylist(loaded);
            play(index);
            return;
        }
        pendingPlaylistId = id;
        pendingTrackIndex = index;
        // TITLE names the track in the notification and in any later error, since no item is
        // current yet.
        pendingTitle = intent.getStringExtra(PREFIX + "extra.TITLE");
        // The app may be in the background: go foreground at once.
        showNotification(pendingTitle);

        String prefix = intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
        // A newer request replaces an older wait, so only the latest list id is answered.
        if (playlistLoadReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadReceiver);
        }
        // The actions use the manager's own prefix, so the service can wait on any manager, and
        // any of the three answers ends the wait.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistLoadReceiver = new PlaylistLoadReceiver();
        broadcastManager.registerReceiver(playlistLoadReceiver, filter);

        PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        try {
            // Sending starts the manager's load; its answer comes back through the receiver
            // registered above.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent ends the wait at once with an error.
            giveUpPendingPlay();
        }
    }

    /** Tells the screens the pending track cannot be played; the service stops if it is idle. */
    private void giveUpPendingPlay() {
        if (playlistLoadReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadReceiver);
            playlistLoadReceiver = null;
        }
        sendError(pendingTitle != null ? pendingTitle : "");
        // A track that was already playing keeps the foreground notification, retitled to that
        // track.
        if (state == PlaybackState.Preparing || state == PlaybackState.Playing) {
            showNotification(getTrackTitle());
        } else {
            stopForeground(true);
            // Paused leaves the service running, so the track can still resume.
            if (state == PlaybackState.Stopped) {
                stopSelf();
            }
        }
    }

    /** Answer of the playlist manager to the load a download-and-play PLAY asked for. */
    private class PlaylistLoadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistered first, so the receiver answers only once, whichever action arrived.
            broadcastManager.unregisterReceiver(this);
            playlistLoadReceiver = null;
            Playlist loaded = loadedPlaylist;
            // Only a PLAYLIST_LOADED whose static list has the awaited id plays; NOT_LOADED, ERROR
            // or a different list gives up with an error.
            if (intent.getAction().endsWith("broadcast.PLAYLIST_LOADED")
                    && loaded != null && pendingPlaylistId.equals(loaded.id)) {
                setPlaylist(loaded);
                // A seek left over from an earlier request is dropped, so the new track starts at
                // 0.
                pendingSeekPosition = 0;
                play(pendingTrackIndex);
            } else {
                giveUpPendingPlay();
            }
        }
    }

    public void setRestartOnPlay(boolean restartOnPlay) {
        this.restartOnPlay = restartOnPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds exactly this list (null allowed); playback neither starts nor stops. */
    public void setPlaylist(Playlist playlist) {
        if (playlist != null) {
            // The new list starts with the current state, so screens that read it see Playing or
            // Paused at once.
            playlist.playbackState = state;
        }
        // The previous list keeps its last playbackState, which is no longer updated.
        this.playlist = playlist;
    }

    /** The item loaded in the player, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current source is a network URL (remote file or live stream). */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        return item != null && item.isRemote();
    }

    /** A track is prepared. */
    public boolean hasTrack() {
        // Preparing is excluded because the player cannot report position or duration before
        // onPrepared.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** Now-playing text: the item's title, else its url; no_track without a current item. */
    public String getTrackTitle() {
        AudioItem item = currentItem;
        if (item == null) {
            return getString(R.string.no_track);
        }
        // Example: a title of '' with url 'a.mp3' shows 'a.mp3'.
        return item.title != null && item.title.length() > 0 ? item.title : item.url;
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getPosition() {
        // The player is read only when hasTrack holds, which is only while the player exists.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown (live, preparing). */
    public int getDuration() {
        // A live stream reports -1 even while playing, as it has no fixed length.
        return hasTrack() && !live ? player.getDuration() : -1;
    }

    /** Seeks a prepared track; while preparing, the seek waits for onPrepared. */
    public void seekTo(int ms) {
        if (state == PlaybackState.Preparing) {
            // Only the last seek made while Preparing is kept; onPrepared applies it and then
            // clears it.
            pendingSeekPosition = ms;
        } else if (hasTrack() && !live) {
            player.seekTo(ms);
            // POSITION_CHANGED carries the new ms value to the screens.
            sendPosition(ms);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            // Also written into the held list, since getRepeatMode prefers the list's value.
            playlist.repeatMode = repeatMode;
        }
    }

    /** The held list's mode, else the last one set, else OFF. */
    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        if (list != null && list.repeatMode != null) {
            return list.repeatMode;
        }
        return repeatMode != null ? repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        // SEQUENTIAL when there is no list or the list has no mode.
        return list != null && list.shuffleMode != null ? list.shuffleMode
                : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // The action strings are exposed so callers can build start intents for these commands.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
