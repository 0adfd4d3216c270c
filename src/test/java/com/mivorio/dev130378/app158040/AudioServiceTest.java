/*
 * Drives AudioService directly through onStartCommand inside Robolectric. ShadowMediaPlayer gives
 * each URL a length and a preparation delay, and the main looper is advanced by hand. A receiver
 * registered in setUp records every local broadcast of five service actions, which states() and
 * last() read back after idling the looper. The tests cover starting a row and its notification,
 * and pause, resume, next, previous and stop. They also cover automatic advance and repeat, live
 * streams that have no position, and error broadcasts, including asking a manager's PendingIntent
 * to load an unknown playlist.
 */
package com.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * These URLs only need to match the data sources registered in setUp. The shadow player
     * answers for them with the registered media info.
     */
    private static final String STREAM = "http://localhost:1/stream";
    private static final String FILE_A = "http://localhost:1/a.mp3";
    private static final String FILE_B = "http://localhost:1/b.mp3";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // the device's part: each track's length and preparation time
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE_A), new ShadowMediaPlayer.MediaInfo(5000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE_B), new ShadowMediaPlayer.MediaInfo(3000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(86400000, 300));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_TRACK_CHANGED,
                AudioService.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // An intent's categories must all be in the filter, so adding the default category lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only create() is run. Each command then goes straight to onStartCommand through send,
        // not through the controller.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    /**
     * Builds three rows: A and B of type remote, and Live of type stream. The id becomes the
     * playlist's id, and the notification test below shows it is also the activity class the
     * notification reopens.
     */
    private static Playlist playlist(String id) {
        return new Playlist.PlaylistExpander(id, id + "/list")
                .expand(new String[]{FILE_A, FILE_B, STREAM}, new String[]{"A", "B", "Live"},
                        new String[]{"", "", ""}, new String[]{"remote", "remote", "stream"})
                .build();
    }

    /**
     * A trackIndex of -2 is the marker for "send no index extra". Player type 3 goes on every
     * command, and a test checks that state broadcasts echo it back. idle() then runs work due now
     * without moving the clock.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex != -2) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 3);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Idling first delivers broadcasts that LocalBroadcastManager has queued on the main looper;
     * without it, the last state changes could be missing.
     */
    private List<String> states() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> states = new ArrayList<>();
        for (Intent i : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(i.getAction())) {
                states.add(i.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    /**
     * Returns the most recent broadcast with that action, or null when none was sent.
     */
    private Intent last(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent found = null;
        for (Intent i : broadcasts) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    @Test
    public void playsARowAndShowsItsNotification() {
        service.setPlaylist(playlist("com.mivorio.dev130378.app158040.Radio7722"));
        // Row 1 is B. After 1500 ms, B's 100 ms preparation is done and about 1400 ms of playback
        // has passed, which the position assertion (at least 1000) relies on.
        send(AudioService.ACTION_PLAY, 1);
        idle(1500);

        assertEquals(java.util.Arrays.asList("Preparing", "Playing"), states());
        assertTrue(service.isPlaying());
        assertEquals("B", service.getNowPlayingText());
        assertEquals("B", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertNotNull(last(AudioService.BROADCAST_TRACK_CHANGED));
        assertTrue(last(AudioService.BROADCAST_POSITION_CHANGED).getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1) >= 1000);
        assertEquals(3, last(AudioService.BROADCAST_STATE_CHANGED).getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));

        // The first posted notification's content intent reopens the playlist's class. It carries
        // fromNotification and AutoPlayTrack = 1, the row that is playing, and the notification
        // has four actions.
        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        Intent back = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.mivorio.dev130378.app158040.Radio7722", back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromNotification", false));
        assertEquals(1, back.getIntExtra("AutoPlayTrack", -1));
        assertEquals(4, n.actions.length);
    }

    @Test
    public void pauseResumeStopNextAndPrevious() {
        service.setPlaylist(playlist("Radio0"));
        send(AudioService.ACTION_PLAY, 0);
        idle(500);
        send(AudioService.ACTION_PAUSE, -2);
        assertTrue(service.isPaused());
        int pausedAt = service.getPosition();
        // While paused, 1000 ms of looper time must leave the position unchanged.
        idle(1000);
        assertEquals(pausedAt, service.getPosition());

        send(AudioService.ACTION_PLAY, -2);
        assertTrue(service.isPlaying());
        // a PLAY for the row already playing does not restart it
        send(AudioService.ACTION_PLAY, 0);
        assertTrue(service.getPosition() >= pausedAt);

        // Each 500 ms covers the new row's 100 ms preparation: next moves from row 0 to row 1, and
        // previous moves back to 0.
        send(AudioService.ACTION_NEXT, -2);
        idle(500);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        send(AudioService.ACTION_PREVIOUS, -2);
        idle(500);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        send(AudioService.ACTION_STOP, -2);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        // The states trace each command: play gives Preparing, Playing; pause gives Paused; resume
        // gives only Playing; next and previous each give Preparing, Playing; stop gives Stopped.
        assertEquals(java.util.Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing",
                "Preparing", "Playing", "Stopped"), states());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().playbackState);
    }

    @Test
    public void tracksFollowEachOtherUntilTheEnd() {
        Playlist p = playlist("Radio0");
        service.setPlaylist(p);
        send(AudioService.ACTION_PLAY, 0);
        // A's 100 ms preparation plus its 5000 ms length end before 5200 ms, so playback has moved
        // on to row 1.
        idle(5200);
        assertEquals(1, p.getCurrentIndex());
        assertTrue(service.isPlaying());

        // In ONE_TRACK mode, B's 3000 ms ends within the 3200 ms, and the index stays 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        idle(3200);
        assertEquals(1, p.getCurrentIndex());

        // a live stream has no position
        send(AudioService.ACTION_PLAY, 2);
        // A minute of looper time on the 24-hour stream; it keeps playing and still reports
        // position -1.
        idle(60000);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(-1, service.getPosition());

        p.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, B prepares and ends within 3200 ms (100 + 3000), so playback advances
        // to row 2, the stream.
        send(AudioService.ACTION_PLAY, 1);
        idle(3200);
        assertEquals(2, p.getCurrentIndex());
        // a PLAY for the track the player holds keeps it; a screen marks another row before it asks for it
        send(AudioService.ACTION_PLAY, 0);
        idle(1000);
        send(AudioService.ACTION_PLAY, 0);
        // 1000 ms after the first PLAY, minus 100 ms of preparation, leaves about 900 ms. The
        // second PLAY for row 0 must keep that position rather than restart.
        assertTrue(service.getPosition() >= 900);
        // With the playlist's index already set to 1 while the player still holds A, the PLAY for
        // row 1 starts B. 3200 ms later playback has moved on to row 2.
        p.setCurrentIndex(1);
        send(AudioService.ACTION_PLAY, 1);
        idle(3200);
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void errorsAreBroadcast() {
        // No playlist has been set yet, so PLAY is answered with the no-playlist error broadcast.
        send(AudioService.ACTION_PLAY, 0);
        assertEquals(context.getString(R.string.error_no_playlist),
                last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));

        // a PLAY naming a playlist the service does not know asks its manager to load it
        Intent load = new Intent("LOAD", null, context, Radio7722_PlaylistManager.class);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Unknown");
        // The load intent is wrapped in an immutable service PendingIntent. The service is
        // expected to send it, and Robolectric records that as a started service with action LOAD.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 9, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 2);
        assertEquals("LOAD", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        String missing = "http://localhost:1/missing.mp3";
        // addException makes setting this source throw an IOException. The error text is formatted
        // with the row's title, the service ends stopped, and it never broadcasts Playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new java.io.IOException("not found"));
        Playlist p = new Playlist.PlaylistExpander("Radio0", "x").expand(new String[]{missing},
                new String[]{"Missing"}, new String[]{""}, new String[]{"remote"}).build();
        service.setPlaylist(p);
        send(AudioService.ACTION_PLAY, 0);
        assertEquals(context.getString(R.string.audio_error_cannot_play, "Missing"),
                last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.isStopped());
        assertFalse(states().contains("Playing"));

        // a playlist handed over by a PlaylistManager is found by its id
        AudioService.onPlaylistLoaded(playlist("Loaded"));
        Intent known = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        known.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Loaded");
        known.putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        service.onStartCommand(known, 0, 3);
        idle(500);
        assertEquals("Loaded", service.getPlaylist().id);
        assertTrue(service.isPlaying());
    }
}
