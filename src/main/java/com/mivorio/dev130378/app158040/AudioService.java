/*
 * Playback runs through one MediaPlayer at a time. handlePlay, skip or onCompletion picks an index
 * in the playlist, startTrack builds a new player and prepares it asynchronously, and onPrepared
 * starts it. setState is where the state changes. It copies the state into the playlist for the
 * list rows, broadcasts it, starts the once-per-second position ticker when playing, and refreshes
 * the notification unless the state is Stopped. Callbacks from a player that has been replaced are
 * ignored by comparing it with the current one. A static map of playlists by id lets a PLAY intent
 * name a playlist that was loaded elsewhere.
 */
package com.mivorio.dev130378.app158040;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a Playlist through MediaPlayer. The screens send it PLAY / PAUSE / STOP / NEXT /
 * PREVIOUS intents and bind to it (binder: ServiceBinder); it reports through local broadcasts
 * (STATE_CHANGED with the PlaybackState name, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * TRACK_CHANGED, ERROR) and shows a notification with the controls whose tap returns to the
 * playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startTrack until onPrepared; Paused is reachable only from Playing.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "com.mivorio.dev130378.app158040.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /** the screen's extras when the notification returns to it */
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Under this key, a notification tap hands the screen the playlist's current index.
     */
    public static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /** the audio cache file every screen points the cache service at */
    static final String CACHE_FILE = "audio_cache.dat";
    /**
     * The channel is created each time showNotification runs, on API 26 and later.
     */
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * A fixed id, so every showNotification call replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 7722;
    /**
     * Interval between POSITION_CHANGED broadcasts while playing.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** playlists the PlaylistManagers loaded or expanded, by id, for PLAY requests naming them */
    private static final Map<String, Playlist> knownPlaylists = new HashMap<>();

    /** the player type the screens ask for (3: streaming player) */
    public int playerType;

    /**
     * The playlist being played; it also holds the current index and a copy of the playback state.
     */
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /** the track the player was given */
    private AudioItem playerItem;
    /**
     * The title shown as now playing: the PLAY intent's TITLE if it is non-empty, otherwise the
     * track's title.
     */
    private String nowPlayingText;
    private boolean autoPlay;
    /**
     * True once startForeground has been called since the last stop; later notifications then go
     * through notify.
     */
    private boolean foreground;
    private LocalBroadcastManager broadcastManager;
    /**
     * Posts the position ticker on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself only while Playing, so any other state ends the chain; startTrack, stop
     * and onDestroy also remove it.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * Both entry points only record the playlist by id, for later PLAY requests.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        remember(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        remember(playlist);
    }

    /**
     * Playlists without an id are not recorded. A later playlist with the same id replaces the
     * earlier one. Every access to knownPlaylists holds its lock.
     */
    private static void remember(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            synchronized (knownPlaylists) {
                knownPlaylists.put(playlist.id, playlist);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // The player type is replaced only when the extra is present, so other intents keep the
        // previous value.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        }
        // Not sticky: after the process is killed, the service is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The ticker is removed before the player is released, so no position is read from a
        // released player.
        handler.removeCallbacks(positionTicker);
        releaseMediaPlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** A new playlist (another screen's) stops what the old one was playing. */
    public void setPlaylist(Playlist newPlaylist) {
        // A different playlist stops the old one only if it was active. The same playlist, by
        // isSameAs, keeps playing.
        if (playlist != null && newPlaylist != null && !playlist.isSameAs(newPlaylist) && state != PlaybackState.Stopped) {
            stop();
        }
        playlist = newPlaylist;
        // Also recorded by id, so later PLAY intents can name it.
        remember(newPlaylist);
    }

    /** the track playing or paused; empty when there is none */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        return item != null ? item : AudioItem.empty();
    }

    public boolean hasTrack() {
        return playlist != null && playlist.getCurrentItem() != null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getPlaybackState() {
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

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** preparing, playing or paused */
    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    /** the current track is a live stream (no position) */
    public boolean isStreaming() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        return item != null && item.type.isLiveStream();
    }

    /** position in ms; -1 for a live stream or when nothing is playing or paused */
    public int getPosition() {
        // Avoids getCurrentPosition while preparing or stopped, since the player has no meaningful
        // position then.
        if (player == null || isStreaming() || (state != PlaybackState.Playing && state != PlaybackState.Paused)) {
            return -1;
        }
        return player.getCurrentPosition();
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** whether the service starts playing on its own when a playlist is handed over */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Stops and forgets the player; the next PLAY prepares the track from the start. */
    public void resetPlayer() {
        stop();
    }

    private void handlePlay(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY naming a different playlist switches to it first. An id equal to the current
        // playlist's changes nothing.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist known;
            synchronized (knownPlaylists) {
                known = knownPlaylists.get(playlistId);
            }
            if (known != null) {
                setPlaylist(known);
            } else {
                // For an unknown id, the load intent is fired if one was given, but this request
                // still fails with error_no_playlist; a new PLAY is needed once the playlist has
                // loaded.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
                broadcastError(getString(R.string.error_no_playlist));
                return;
            }
        }
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // -1 means resume, or start the current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // Items are compared by identity with the one given to the player. For example, index -1
        // while Paused resumes the same player. An index naming the track already loaded while
        // Playing or Preparing does nothing.
        if (index < 0 || playlist.getItem(index) == playerItem) {
            if (state == PlaybackState.Paused && player != null) {
                player.start();
                setState(PlaybackState.Playing);
                return;
            }
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                return;
            }
            if (index < 0) {
                // With no valid current index, playback starts at track 0.
                index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
            }
        }
        // An explicit index outside the playlist is rejected before the current index changes.
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.no_track));
            return;
        }
        playlist.setCurrentIndex(index);
        String title = intent.getStringExtra(EXTRA_TITLE);
        startTrack(title);
    }

    /**
     * The playlist decides the new index; if that leaves no current item, playback stops.
     */
    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (forward) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        if (playlist.getCurrentItem() != null) {
            startTrack(null);
        } else {
            stop();
        }
    }

    /** Prepares the playlist's current track; onPrepared starts it. */
    private void startTrack(String title) {
        AudioItem item = playlist.getCurrentItem();
        // The old player is released first, so only one exists at a time. Its late callbacks fail
        // the mp != player checks.
        releaseMediaPlayer();
        playerItem = item;
        handler.removeCallbacks(positionTicker);
        nowPlayingText = title != null && !title.isEmpty() ? title : item.title;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                // A null or empty folder opens the uri relative to the assets root.
                if (playlist.folder != null && !playlist.folder.isEmpty()) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed once setDataSource has returned.
                afd.close();
            } else {
                // a remote file the audio cache keeps plays from its downloaded copy
                AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
                // The downloaded copy is used only if the cache marks the URL as cached and the
                // file still exists; otherwise the URL itself is streamed.
                String cached = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : "";
                player.setDataSource(!cached.isEmpty() && new File(cached).exists() ? cached : item.uri);
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // A failure before preparing leaves no player and the Stopped state, and broadcasts an
            // error naming the track.
            e.printStackTrace();
            releaseMediaPlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.audio_error_cannot_play, item.title));
            return;
        }
        // Preparing is announced before prepareAsync, so screens and the notification show the new
        // track at once.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();
        player.prepareAsync();
    }

    private void pause() {
        // Only a playing track pauses; while Preparing or Stopped, the request is ignored.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        handler.removeCallbacks(positionTicker);
        releaseMediaPlayer();
        // Stopped is broadcast only on a real change, so a repeated stop sends nothing.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // The notification is removed even when playback was already stopped. Resetting foreground
        // makes the next state change call startForeground again.
        stopForeground(true);
        foreground = false;
    }

    private void releaseMediaPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a released player is ignored.
        if (mp != player) {
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null) {
            return;
        }
        // COMPLETED lets the playlist apply its end-of-track rules. If it yields no item, playback
        // stops.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        if (playlist.getCurrentItem() != null) {
            startTrack(null);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp != player) {
            // Returning true marks the error as handled, so MediaPlayer does not go on to call
            // onCompletion.
            return true;
        }
        // The item is read before stop, so the message names the track that failed.
        AudioItem item = getCurrentItem();
        stop();
        broadcastError(getString(R.string.audio_error_cannot_play, item.title));
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // This copy is what AudioListAdapter reads to label the current row.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        if (newState == PlaybackState.Playing) {
            // Entering Playing, including a resume from Paused, sends a position at once and
            // schedules the ticker.
            broadcastPosition();
            handler.postDelayed(positionTicker, POSITION_INTERVAL_MILLIS);
        }
        if (newState != PlaybackState.Stopped) {
            // Stopped posts no notification; stop removes it instead.
            showNotification();
        }
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // -1 for live streams and when nothing is playing or paused, as getPosition returns.
        intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The playlist's id is its screen's class name: a tap on the notification returns there. */
    private void showNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating the same channel id again is allowed.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.title : null)
                .setOngoing(state != PlaybackState.Paused)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            Intent screen = new Intent();
            screen.setComponent(new ComponentName(getPackageName(), playlist.id));
            screen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            screen.putExtra(EXTRA_FROM_NOTIFICATION, true);
            screen.putExtra(EXTRA_AUTOPLAY_TRACK, playlist.getCurrentIndex());
            // Request code 0 with FLAG_UPDATE_CURRENT keeps one content intent whose extras are
            // refreshed on each post.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        builder.addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_notification_previous),
                serviceIntent(ACTION_PREVIOUS, 1));
        // The middle action toggles: Play while paused, Pause otherwise, Preparing included.
        if (state == PlaybackState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_notification_play),
                    serviceIntent(ACTION_PLAY, 2));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_notification_pause),
                    serviceIntent(ACTION_PAUSE, 3));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_notification_stop),
                serviceIntent(ACTION_STOP, 4));
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_notification_next),
                serviceIntent(ACTION_NEXT, 5));
        Notification notification = builder.build();
        // The first post after a stop promotes the service to the foreground; later posts only
        // update the notification.
        if (!foreground) {
            startForeground(NOTIFICATION_ID, notification);
            foreground = true;
        } else {
            nm.notify(NOTIFICATION_ID, notification);
        }
    }

    private PendingIntent serviceIntent(String action, int requestCode) {
        // Each control gets its own action and request code, so the five PendingIntents stay
        // separate.
        Intent intent = new Intent(action, null, this, AudioService.class);
        return PendingIntent.getService(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
