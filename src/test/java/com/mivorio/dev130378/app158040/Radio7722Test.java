/*
 * Robolectric tests of the Radio7722 screen alone, opened from the home screen: its list,
 * transport controls, menus, track info dialog, saved playlist handling, playlist manager
 * cancellation and audio cache. setUp starts the radio server, registers player media and binds a
 * real AudioService, and it routes AudioCacheService binding to a ServicePump. runServices then
 * delivers each started service intent by hand to the audio service, to a fresh playlist manager
 * or to the pump. tearDown destroys both screens and clears the static playlist, the DataSource
 * setup and the cache registry, so each test starts from the same state.
 */
package com.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Radio7722Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private String streamUrl;
    private AudioService audio;
    /**
     * Both controllers are kept so tearDown can destroy the screen and the home screen.
     */
    private ActivityController<Radio7722> controller;
    private ActivityController<Home000> home;
    /**
     * The pump holds the AudioCacheService instances it creates; tearDown destroys them all.
     */
    private CacheTestSupport.ServicePump pump;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        streamUrl = app.getString(R.string.radio_stream_url);
        // The server starts without the retry loop of Radio5356GroupTest, so a port still held
        // elsewhere fails setUp at once.
        RadioServer.start(streamUrl);
        // the device's part: the media the player is given (the app's one asset file is known as "asset")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamUrl), new ShadowMediaPlayer.MediaInfo(86400000, 200));
        // Every file-descriptor data source maps to the one key "asset", so one media entry covers
        // all assets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The second argument is the preparation delay: 200 ms for the stream and 100 ms for the
        // asset.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(5000, 100));
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
        // the audio cache keeps its files on shared storage, which is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pump = new CacheTestSupport.ServicePump();
        // A bindService with this START intent for AudioCacheService gets the binder of the pump's
        // service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), pump.service(AudioCacheService.class).onBind(null));
    }

    @After
    public void tearDown() {
        // the screens of a test leave (their receivers go with them)
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (home != null) {
            home.pause().stop().destroy();
        }
        // The manager's static shared playlist is cleared, so the next test's screen builds or
        // loads its own.
        Radio7722_PlaylistManager.setSharedPlaylist(null);
        DataSource.reset();
        // Every cache service instance the pump created is destroyed.
        pump.destroyAll();
        // the cache registry is static: a new process starts without it
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Both cache names this screen can register are reset to null.
        AudioCacheService.registerCache("Radio7722_cache.dat", null);
    }

    /** Runs the services the app started (the device's part), until none is left. */
    private void runServices() {
        // The loop runs at most 50 rounds, draining the main looper before each poll so that
        // posted work can start services.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String target = next.getComponent().getClassName();
            if (target.equals(AudioService.class.getName())) {
                audio.onStartCommand(next, 0, i);
            } else if (target.equals(Radio7722_PlaylistManager.class.getName())) {
                Radio7722_PlaylistManager manager = Robolectric.buildIntentService(Radio7722_PlaylistManager.class)
                        .create().get();
                // ACTION_CANCEL goes through onStartCommand; every other action is handled
                // synchronously below.
                if (Radio7722_PlaylistManager.ACTION_CANCEL.equals(next.getAction())) {
                    manager.onStartCommand(next, 0, i);
                } else {
                    // onHandleIntent is called directly on the test thread, so its work is done
                    // when this returns.
                    manager.onHandleIntent(next);
                }
            } else {
                try {
                    // Any other service intent, the cache's included, goes to the pump. Its
                    // checked exceptions are rethrown unchecked, so runServices needs no throws
                    // clause.
                    pump.deliver(next);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private void idle(long millis) {
        runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runServices();
    }

    /** The home screen's entry opens Radio7722. */
    private Radio7722 openFromHome() {
        // The home controller is kept in a field so tearDown destroys it too.
        home = Robolectric.buildActivity(Home000.class).setup();
        String[] entries = app.getResources().getStringArray(R.array.home_screens);
        int position = java.util.Arrays.asList(entries).indexOf("Radio7722");
        ListView list = (ListView) home.get().findViewById(R.id.home_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        // Unlike the group helper, this does not check which class the intent starts.
        return open(started);
    }

    private Radio7722 open(Intent intent) {
        controller = Robolectric.buildActivity(Radio7722.class, intent).setup();
        runServices();
        return controller.get();
    }

    private static String text(Radio7722 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The list is laid out at 480 by 800 so that findViewHolderForAdapterPosition finds bound rows
     * instead of returning null.
     */
    private static RecyclerView list(Radio7722 screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static void tapRow(Radio7722 screen, int position) {
        list(screen).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void listShowsTracksAndARowPlays() {
        Radio7722 screen = openFromHome();
        RecyclerView list = list(screen);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Sample track", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.audio_row_title)).getText().toString());
        assertTrue(app.getFileStreamPath("Radio7722_playlist.json").exists());

        tapRow(screen, 0);
        idle(1500);
        assertTrue(audio.isPlaying());
        assertEquals("Sample track", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        String time = text(screen, R.id.time_current);
        idle(2000);
        assertTrue(!time.equals(text(screen, R.id.time_current)));
    }

    /** Tapping another row while one plays starts the tapped row. */
    @Test
    public void anotherRowTappedWhileOnePlaysPlays() throws Exception {
        Radio7722 screen = openFromHome();
        tapRow(screen, 0);
        idle(1500);
        assertEquals("Sample track", text(screen, R.id.track_title));

        tapRow(screen, 1);
        idle(1500);
        assertTrue(audio.isPlaying());
        assertEquals("Mivorio live radio", text(screen, R.id.track_title));
        // AudioService's private player field is read by reflection to check that the player
        // itself moved to the stream URL, not just the title.
        java.lang.reflect.Field player = AudioService.class.getDeclaredField("player");
        player.setAccessible(true);
        assertEquals(DataSource.toDataSource(streamUrl),
                shadowOf((android.media.MediaPlayer) player.get(audio)).getDataSource());
    }

    /**
     * Calls onContextItemSelected with a RoboMenuItem whose id is the row index and whose group
     * picks the entry. No context menu is built, so entry titles play no part. These tests use
     * group 6 for track info, 4 for share, and 11 and 12 for the cache entries.
     */
    private void rowMenu(Radio7722 screen, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        runServices();
    }

    /** The text of the track info dialog's view. */
    private static String infoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Two taps on each indicator: shuffle on and off again, repeat one track and then all tracks. */
    static void indicatorsGoRoundTheirModes(Activity screen, AudioService audio) {
        // Radio5356GroupTest.transportControls also calls this, so it must hold for those screens
        // as well.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    }

    @Test
    public void transportControls() {
        Radio7722 screen = openFromHome();
        screen.findViewById(R.id.play).performClick();
        idle(500);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.getPlaylist().getCurrentIndex());

        screen.findViewById(R.id.pause).performClick();
        idle(100);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.play).performClick();
        idle(100);
        assertTrue(audio.isPlaying());

        // next and prev go through the screen's onClick directly instead of performClick.
        screen.onClick(screen.findViewById(R.id.next));
        idle(500);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertEquals("Mivorio live radio", text(screen, R.id.track_title));
        screen.onClick(screen.findViewById(R.id.prev));
        idle(500);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());

        indicatorsGoRoundTheirModes(screen, audio);

        screen.findViewById(R.id.stop).performClick();
        idle(100);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void optionsMenu() {
        Radio7722 screen = openFromHome();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        tapRow(screen, 1);
        idle(500);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The whole share text is checked: listening_to with the live title, then a space and the
        // stream URL.
        assertEquals(app.getString(R.string.listening_to, "Mivorio live radio") + " " + streamUrl,
                share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.stop);
        idle(100);
        assertTrue(audio.isStopped());

        app.getFileStreamPath("Radio7722_playlist.json").delete();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh is followed only by runServices, with no clock advance, and the manager's status
        // must then be SAVED.
        runServices();
        assertEquals(PlaylistStatus.SAVED, Radio7722_PlaylistManager.getStatus(app));
        assertTrue(app.getFileStreamPath("Radio7722_playlist.json").exists());
        assertEquals(3, list(screen).getAdapter().getItemCount());
    }

    @Test
    public void rowMenuTrackInfoOfTheLiveStreamAndShare() {
        Radio7722 screen = openFromHome();
        rowMenu(screen, 6, 1);
        idle(100);
        // The title view joins the row's title and the server's current song with a blank line
        // between them.
        assertEquals("Mivorio live radio\n\nMivorio Radio - Sample Track", infoText(R.id.title_text));
        assertTrue(infoText(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        assertEquals("The live stream of the Mivorio radio server.", infoText(R.id.description_text));

        rowMenu(screen, 4, 1);
        Intent share = shadowOf(screen).getNextStartedActivity();
        // Here the title and URL form one argument to listening_to, whereas the options menu share
        // appends the URL after the formatted text.
        assertEquals(app.getString(R.string.listening_to, "Mivorio live radio " + streamUrl),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowMenuTrackInfoOfTheAsset() {
        Radio7722 screen = openFromHome();
        rowMenu(screen, 6, 0);
        idle(100);
        // The row's title comes first, then a blank line, then the asset's tag title.
        assertEquals("Sample track\n\nSample Track", infoText(R.id.title_text));
        assertEquals("A short track stored with the app.", infoText(R.id.description_text));
    }

    @Test
    public void stateKeptAcrossRotation() {
        Radio7722 screen = openFromHome();
        tapRow(screen, 1);
        idle(500);
        // recreate() builds a new activity instance, so the screen is fetched again after its
        // services run.
        controller.recreate();
        runServices();
        screen = controller.get();
        assertTrue(audio.isPlaying());
        assertEquals("Mivorio live radio", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(3, list(screen).getAdapter().getItemCount());
    }

    @Test
    public void notificationReturnsToTheScreen() {
        Radio7722 screen = openFromHome();
        tapRow(screen, 1);
        idle(500);
        Notification n = shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        Intent back = shadowOf(n.contentIntent).getSavedIntent();
        controller.pause().stop().destroy();
        controller = null;
        // Playback is stopped after the screen is gone, so the assertions below show that opening
        // the notification's saved intent starts row 1 again.
        audio.onStartCommand(new Intent(AudioService.ACTION_STOP), 0, 99);

        Radio7722 returned = open(back);
        idle(500);
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertEquals("Mivorio live radio", text(returned, R.id.track_title));
    }

    @Test
    public void savedPlaylistIsLoadedAndItsErrorsHandled() throws Exception {
        // a saved list younger than a day is used as it is: here with an asset that is missing
        Playlist saved = new Playlist.PlaylistExpander(Radio7722.class.getName(), "Radio7722/x")
                .expand(new String[]{"missing.mp3", streamUrl}, new String[]{"Gone", "Live"},
                        new String[]{"", ""}, new String[]{"asset", "stream"}).build();
        // The file is written before the screen opens, so the screen's load finds it and keeps its
        // two rows.
        new Playlist.PlaylistLoader(saved).save(app, "Radio7722_playlist.json");
        Radio7722 screen = openFromHome();
        // Row 0 shows the saved title, so the saved list was used instead of the screen's arrays.
        assertEquals("Gone", ((AudioItem) ((AudioListAdapter) list(screen).getAdapter()).getItem(0)).title);

        rowMenu(screen, 6, 0);
        idle(100);
        // No AlertDialog may appear for track info on the asset that is not in the package.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse("no track info for a missing asset", shown instanceof android.support.v7.app.AlertDialog);
        }

        tapRow(screen, 0);
        idle(500);
        // The asset cannot be opened, so the service ends up stopped and the title shows the error
        // with the row's title.
        assertTrue(audio.isStopped());
        assertEquals(app.getString(R.string.audio_error_cannot_play, "Gone"), text(screen, R.id.track_title));

        // a status page that cannot be read still shows the stream's title
        RadioServer.stop();
        try {
            rowMenu(screen, 6, 1);
            idle(100);
            // The title is the saved row's own title, "Live", and the status line is hidden.
            assertEquals("Live", infoText(R.id.title_text));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        } finally {
            // The server restarts without retry so that later tests find it.
            RadioServer.start(streamUrl);
        }
    }

    @Test
    public void playlistManagerCancelAndStaleCopy() throws Exception {
        Playlist old = new Playlist.PlaylistExpander(Radio7722.class.getName(), "Radio7722/x")
                .expand(new String[]{"sample_track.mp3"}, new String[]{"Old"}, new String[]{""},
                        new String[]{"asset"}).build();
        new Playlist.PlaylistLoader(old).save(app, "Radio7722_playlist.json");
        // The file is overwritten with the same playlist under a timestamp of 1, the case the next
        // comment calls stale.
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("Radio7722_playlist.json"))) {
            out.write(("{\"timestamp\":1,\"playlist\":" + old.toJson() + "}").getBytes("UTF-8"));
        }
        // a copy older than a day is stale: the screen expands its arrays again
        Radio7722 screen = openFromHome();
        // Three rows instead of the one saved row show that the screen discarded the stale copy,
        // and the manager's status afterwards is SAVED.
        assertEquals(3, list(screen).getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Radio7722_PlaylistManager.getStatus(app));

        // This manager instance is separate from the screen's and is driven directly, not through
        // runServices.
        Radio7722_PlaylistManager manager = Robolectric.buildIntentService(Radio7722_PlaylistManager.class).create().get();
        // The one cancel sent to this instance is still in force for both calls that follow.
        manager.onStartCommand(new Intent(Radio7722_PlaylistManager.ACTION_CANCEL), 0, 1);
        Radio7722_PlaylistManager.setSharedPlaylist(old);
        manager.onHandleIntent(new Intent(Radio7722_PlaylistManager.ACTION_EXPAND));
        // This is an identity check: after the cancel, expand must leave the very same playlist
        // object in place.
        assertTrue(Radio7722_PlaylistManager.getSharedPlaylist() == old);
        manager.onHandleIntent(new Intent(Radio7722_PlaylistManager.ACTION_LOAD)
                .putExtra(Radio7722_PlaylistManager.EXTRA_FILENAME, "Radio7722_playlist.json"));
        // The load ends as CANCELLED_LOADING instead of reading the file.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Radio7722_PlaylistManager.getStatus(app));
        // After the main looper runs, the screen must still show three rows; the cancelled work
        // changed nothing it displays.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list(screen).getAdapter().getItemCount());
    }

    private static String rowState(Radio7722 screen, int position) {
        TextView state = (TextView) list(screen).findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.audio_row_state);
        // A hidden state label counts as empty text.
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
    }

    /** The user leaves the screen and comes back to it. */
    private void leaveAndReturn() {
        // The screen is paused and stopped, then restarted and resumed, the way it is when the
        // user comes back to it; the services started on the way back are run.
        controller.pause().stop();
        controller.restart().resume();
        runServices();
    }

    /** Row 2 is a remote file on the stand-in server: kept in the audio cache, then played from it. */
    @Test
    public void remoteTrackIsDownloadedIntoTheCacheAndPlaysFromTheFile() {
        Radio7722 screen = openFromHome();
        String url = app.getString(R.string.radio_file_url);
        // Group 12 on row 2. No idle follows, so the download must be complete once the
        // runServices inside rowMenu returns.
        rowMenu(screen, 12, 2);
        String path = AudioCacheService.getCache("audio_cache.dat").getPath(url);
        // The cached file must be as long as the server's source file, so the whole file was
        // written.
        assertEquals(new File(RadioServer.AUDIO_FILE).length(), new File(path).length());

        leaveAndReturn();
        // After the return, row 2's state label shows the downloaded text.
        assertEquals(app.getString(R.string.audio_row_downloaded), rowState(screen, 2));

        // the player knows only the downloaded file
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 100));
        tapRow(screen, 2);
        idle(500);
        // Only the cached path has media registered, so a playing service shows that it played
        // that file.
        assertTrue(audio.isPlaying());
        assertEquals("Sample download", text(screen, R.id.track_title));
    }

    /** Stream and play starts on the downloaded file; a kept file that went is forgotten on return. */
    @Test
    public void streamAndPlayWaitsForTheFileAndAVanishedFileIsDropped() {
        Radio7722 screen = openFromHome();
        String url = app.getString(R.string.radio_file_url);
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // The cache file's path is worked out in advance from the cache directory and the file
        // name for the URL, so media can be registered for it before the download.
        File file = new File(cache.getDirectory(), cache.createFileName(url));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 100));
        // Group 11 on row 2 must leave index 2 playing from that file.
        rowMenu(screen, 11, 2);
        idle(500);
        assertTrue(audio.isPlaying());
        assertEquals(2, audio.getPlaylist().getCurrentIndex());

        screen.findViewById(R.id.stop).performClick();
        idle(100);
        // assertTrue on delete also proves that the file existed.
        assertTrue(file.delete());
        tapRow(screen, 0);
        idle(500);
        // On return, the cache no longer lists the URL and row 2's state label is hidden.
        leaveAndReturn();
        assertFalse(cache.isCached(url));
        assertEquals("", rowState(screen, 2));
    }

    /**
     * Track info asked for again in the same screen is fetched again and fills the dialog. A device's
     * Activity.showDialog prepares a managed dialog on every show; Robolectric's prepares it only
     * when it creates it, so here the test does that part.
     */
    @Test
    public void secondTrackInfoInTheSameScreenShowsItsData() {
        Radio7722 screen = openFromHome();
        rowMenu(screen, 6, 1);
        idle(100);
        Dialog info = ShadowDialog.getLatestDialog();
        // The dialog is dismissed so that the second request has to show it again.
        info.dismiss();

        rowMenu(screen, 6, 0);
        idle(100);
        // Id 2 is passed with the first dialog: the screen's prepare step must refill it with row
        // 0's data, which infoText then reads from the latest dialog.
        screen.onPrepareDialog(2, info);
        assertEquals("Sample track\n\nSample Track", infoText(R.id.title_text));
        assertEquals("A short track stored with the app.", infoText(R.id.description_text));
    }
}
