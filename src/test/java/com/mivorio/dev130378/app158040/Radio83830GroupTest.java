/*
 * Runs one set of radio-screen scenarios on each screen named in screens(). Each run builds the
 * screen's class from PACKAGE plus the name and finds its resources and files by that name. setUp
 * fakes the device: a local radio server, ShadowMediaPlayer media for the stream and for
 * sample_track.mp3, one AudioService instance bound for the app, and a ServicePump that answers
 * the audio cache's START bind. Tests drive the screen through helpers that click or pick menu
 * items and then call idle, which runs started services and advances the main looper, so that
 * async work lands before the asserts. tearDown destroys the screen, resets the data sources and
 * clears the static cache registry, so the next run starts from a clean state.
 */
package com.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** These radio screens, each run through the jobs of a radio screen as Radio7722Test runs them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio83830GroupTest {

    /**
     * Each array is one run. Its single value reaches the constructor, and "{0}" names the run
     * after the screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Radio83829"}, {"Radio83830"}, {"Radio83831"}, {"Radio83832"},
                {"Radio90133"}, {"Radio136594"}, {"Radio136597"},
        });
    }

    /** The row menu groups of every screen here. */
    private static final int GROUP_SHARE = 4;
    /**
     * Menu items pass their group as the action and their item id as the row position; see
     * rowMenu.
     */
    private static final int GROUP_TRACK_INFO = 6;

    /**
     * The trailing dot lets a screen name be appended directly to form a class name.
     */
    private static final String PACKAGE = "com.mivorio.dev130378.app158040.";

    /**
     * The screen name also prefixes the track array resource, the playlist file and the per-screen
     * cache file.
     */
    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the one player for the whole test. It is reached both through bindService and
     * through the intents that runServices replays, so the asserts see what the screen drove.
     */
    private AudioService audio;
    private CacheTestSupport.ServicePump pump;
    /**
     * The controller of the last screen opened. It stays null until open runs, which is why
     * tearDown checks it.
     */
    private ActivityController<? extends Activity> controller;

    public Radio83830GroupTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run inline on the calling thread, so their results are in place before the
        // next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String streamUrl = app.getString(R.string.radio_stream_url);
        try {
            RadioServer.start(streamUrl);
        } catch (java.net.BindException e) {
            // already serving: started by a test of another sandbox of this process
        }
        // the device's part: the media the player is given (the asset is known by its offset in the package)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamUrl), new ShadowMediaPlayer.MediaInfo(86400000, 200));
        // Without this transform, an asset opened through a file descriptor would match no
        // registered MediaInfo.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = app.getAssets().openFd("sample_track.mp3")) {
            // MediaInfo(5000, 100) gives a five-second track with a 100 ms preparation delay. The
            // stream's entry above is 86400000 ms, which is one day, with a 200 ms delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                    new ShadowMediaPlayer.MediaInfo(5000, 100));
        }
        // The service is only created. Started intents reach it later through runServices calling
        // onStartCommand.
        audio = Robolectric.buildService(AudioService.class).create().get();
        // Any bind to AudioService gets this instance's binder, so the screen and the asserts
        // share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
        // the audio cache as core's Radio7722Test runs it: its files on mounted shared storage, one
        // service answering the screens' START bind and their started intents
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pump = new CacheTestSupport.ServicePump();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
                "com.mivorio.dev130378.app158040.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), pump.service(AudioCacheService.class).onBind(null));
    }

    @After
    public void tearDown() {
        // the screen leaves as on a device, so its receivers do not outlive the test
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        DataSource.reset();
        pump.destroyAll();
        // the cache registry is static: a new process starts without it
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache(screen + "_cache.dat", null);
    }

    /** Runs the services the app started (the device's part), until none is left. */
    private void runServices() throws Exception {
        // The cap of 50 rounds stops services that keep starting each other from looping forever.
        // Any intents left over stay queued.
        for (int i = 0; i < 50; i++) {
            // The looper is idled first, so posted work that starts services has already run.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            // Intents are routed by target class: AudioService goes to the shared instance, the
            // screen's PlaylistManager to a freshly built service, and all others to the pump.
            String target = next.getComponent().getClassName();
            if (target.equals(AudioService.class.getName())) {
                // The loop counter serves as the startId.
                audio.onStartCommand(next, 0, i);
            } else if (target.equals(PACKAGE + screen + "_PlaylistManager")) {
                // the screen's PlaylistManager (an IntentService) does its work in onHandleIntent
                IntentService manager = Robolectric
                        .buildIntentService(Class.forName(target).asSubclass(IntentService.class)).create().get();
                // Actions ending in CANCEL go through onStartCommand. Every other intent calls the
                // protected onHandleIntent directly by reflection, so the work finishes here, in
                // this loop.
                if (next.getAction() != null && next.getAction().endsWith("CANCEL")) {
                    manager.onStartCommand(next, 0, i);
                } else {
                    Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(manager, next);
                }
            } else {
                pump.deliver(next);
            }
        }
    }

    private void idle(long millis) throws Exception {
        // Services run both before and after the clock moves, because delayed callbacks can start
        // further services.
        runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runServices();
    }

    private Intent intent() throws Exception {
        // A bare explicit intent with no extras, as for a plain launch.
        return new Intent(app, Class.forName(PACKAGE + screen));
    }

    @SuppressWarnings("unchecked")
    private Activity open(Intent intent, boolean runServices) throws Exception {
        // setup() takes the screen through create, start and resume, until it is visible.
        controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(PACKAGE + screen), intent)
                .setup();
        if (runServices) {
            // Passing false leaves started services such as the playlist load queued, so the list
            // stays empty.
            runServices();
        }
        return controller.get();
    }

    /** The screen's track files (each a row: asset, live stream, remote file). */
    private String[] tracks() {
        // The array is looked up by the name "<screen>_track_files". The tests expect three rows:
        // asset, live stream and remote file.
        return app.getResources().getStringArray(
                app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName()));
    }

    private Activity open() throws Exception {
        return open(intent(), true);
    }

    /** The home screen's entry opens the screen. */
    private Activity openFromHome() throws Exception {
        ActivityController<Home000> home = Robolectric.buildActivity(Home000.class).setup();
        // The home list's rows are matched to the home_screens array by index.
        int position = Arrays.asList(app.getResources().getStringArray(R.array.home_screens)).indexOf(screen);
        ListView list = (ListView) home.get().findViewById(R.id.home_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The intent the home screen started is kept. The home screen is destroyed first, and then
        // the radio screen opens with that intent.
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        home.pause().stop().destroy();
        return open(started, true);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The RecyclerView is measured and laid out at 480x800 so that it creates row view
        // holders; without a layout, findViewHolderForAdapterPosition finds none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static AudioItem row(Activity screen, int position) {
        // This returns the adapter's item rather than the view, so tests can change its uri before
        // a menu action.
        return ((AudioListAdapter) list(screen).getAdapter()).getItem(position);
    }

    private void tapRow(Activity screen, int position) throws Exception {
        list(screen).findViewHolderForAdapterPosition(position).itemView.performClick();
        // 1500 ms is enough for the preparation delay to pass and playback to start.
        idle(1500);
    }

    private void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        idle(500);
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean rowMenu(Activity screen, int group, int position) throws Exception {
        // The item id is the row position, and the group picks the action. Only the main looper is
        // idled and services are not run, so a dialog or toast raised by the menu is checked as it
        // stands.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        boolean handled = screen.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    private boolean optionsMenu(Activity screen, int id) throws Exception {
        boolean handled = screen.onOptionsItemSelected(new RoboMenuItem(id));
        idle(500);
        return handled;
    }

    private static String sharedText(Activity screen) {
        // This takes the next started activity off the queue. The screen must start ACTION_SEND
        // itself, not through another activity.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void listShowsTracksAndARowPlays() throws Exception {
        Activity activity = openFromHome();
        RecyclerView list = list(activity);
        // The three positions checked next follow the order of the track array.
        assertEquals(tracks().length, list.getAdapter().getItemCount());
        assertEquals("Sample track", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.audio_row_title)).getText().toString());
        assertEquals("Mivorio live radio", ((TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.audio_row_title)).getText().toString());
        assertEquals("Sample download", ((TextView) list.findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.audio_row_title)).getText().toString());

        tapRow(activity, 0);
        assertTrue(audio.isPlaying());
        assertEquals("Sample track", text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.pause));
        assertFalse(shown(activity, R.id.play));
        // The elapsed time must change after two seconds of looper time, which shows the position
        // updates keep running.
        String time = text(activity, R.id.time_current);
        idle(2000);
        assertFalse(time.equals(text(activity, R.id.time_current)));
    }

    @Test
    public void playPauseStopNextAndPrevious() throws Exception {
        Activity activity = open();
        tapRow(activity, 0);
        click(activity, R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(activity, R.id.play));
        click(activity, R.id.play);
        assertTrue(audio.isPlaying());
        assertTrue(shown(activity, R.id.pause));

        // "next" moves from the asset to row 1, the live stream, and the service reports that it
        // is streaming.
        click(activity, R.id.next);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertTrue(audio.isStreaming());
        assertEquals("Mivorio live radio", text(activity, R.id.track_title));
        click(activity, R.id.prev);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        assertEquals("Sample track", text(activity, R.id.track_title));

        // The indicator checks are shared with Radio7722Test.
        Radio7722Test.indicatorsGoRoundTheirModes(activity, audio);

        click(activity, R.id.stop);
        assertTrue(audio.isStopped());
        assertTrue(shown(activity, R.id.play));
    }

    @Test
    public void optionsMenu() throws Exception {
        Activity activity = open();
        tapRow(activity, 0);

        assertTrue(optionsMenu(activity, R.id.share));
        assertTrue(sharedText(activity).contains("Sample track"));

        // Only the resulting mode is checked here, not whether the menu reported the shuffle item
        // as handled.
        optionsMenu(activity, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        optionsMenu(activity, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
        assertTrue(optionsMenu(activity, R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertTrue(optionsMenu(activity, R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertTrue(optionsMenu(activity, R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);

        assertTrue(optionsMenu(activity, R.id.goto_current_track));
        if ("Radio83829".equals(screen)) {
            // 83829 has no list position to go to: it says so
            assertEquals(app.getString(R.string.no_current_track), toast());
        }

        assertTrue(optionsMenu(activity, R.id.stop));
        assertTrue(audio.isStopped());

        // With the saved file deleted, refresh must rebuild the list from the track array and
        // write the file again.
        app.getFileStreamPath(screen + "_playlist.json").delete();
        assertTrue(optionsMenu(activity, R.id.refresh));
        assertEquals(tracks().length, list(activity).getAdapter().getItemCount());
        assertTrue(app.getFileStreamPath(screen + "_playlist.json").exists());
    }

    @Test
    public void rowMenuSharesARow() throws Exception {
        Activity activity = open();
        // Row 1 is the live stream. The share text begins with listening_to, formatted with the
        // row's title.
        rowMenu(activity, GROUP_SHARE, 1);
        String text = sharedText(activity);
        assertTrue(text, text.startsWith(app.getString(R.string.listening_to, "Mivorio live radio")));
        // 83832 and 90133 add the address of remote files only
        if (!"Radio83832".equals(screen) && !"Radio90133".equals(screen)) {
            assertTrue(text, text.contains(app.getString(R.string.radio_stream_url)));
        }
    }

    @Test
    public void showsTheLiveStreamsStatus() throws Exception {
        Activity activity = open();
        // Track info for the stream reads its status from RadioServer. The status text must
        // contain metadata_status_online.
        rowMenu(activity, GROUP_TRACK_INFO, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView status = (TextView) dialog.findViewById(R.id.shoutcast_text);
        assertTrue(status.getText().toString(),
                status.getText().toString().contains(activity.getString(R.string.metadata_status_online)));
    }

    /**
     * The track info of a file row shows the file's tags (sample_track.mp3's): as artist, album and
     * year where the screen reads them as tags (MetadataCallback), else as the song title under the
     * row's title, as for a stream (83831, 83832, 136597), or not at all (90133 shows the row only).
     */
    private void assertTagsShown(int position, String title) throws Exception {
        Activity activity = open();
        rowMenu(activity, GROUP_TRACK_INFO, position);
        // Dialog 2 is the track-info dialog. Dialog 3 is the "getting track info" wait, as the
        // last test shows.
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        String shown = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        // the row's title, or (83830, 136594) the file's title tag
        assertTrue(shown, shown.startsWith(title) || shown.equals("Sample Track"));
        // Only these three screens fill separate artist, album and year fields from the tags.
        if (Arrays.asList("Radio83829", "Radio83830", "Radio136594").contains(screen)) {
            assertEquals("Mivorio Radio", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
            assertEquals("Radio Samples", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
            assertEquals("2018", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        } else if (!"Radio90133".equals(screen)) {
            assertTrue(shown, shown.endsWith("Sample Track"));
        }
    }

    @Test
    public void showsTheAssetsTags() throws Exception {
        assertTagsShown(0, "Sample track");
    }

    @Test
    public void showsTheRemoteFilesTags() throws Exception {
        assertTagsShown(2, "Sample download");
    }

    @Test
    public void rotationKeepsThePlayerAndTheOpenTrackInfo() throws Exception {
        Activity activity = open();
        tapRow(activity, 0);
        rowMenu(activity, GROUP_TRACK_INFO, 0);
        // recreate rebuilds the activity as a rotation does. The managed dialog must come back,
        // and playback, held by the service, must continue.
        controller.recreate();
        idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = (TextView) dialog.findViewById(R.id.title_text);
        assertTrue(title.getText().length() > 0);
        Activity rotated = controller.get();
        assertTrue(audio.isPlaying());
        assertEquals("Sample track", text(rotated, R.id.track_title));
        assertTrue(shown(rotated, R.id.pause));
    }

    @Test
    public void theNotificationReturnsToTheScreen() throws Exception {
        Activity activity = open();
        tapRow(activity, 0);
        // The first posted notification is taken as the player's; it appears after a row is
        // tapped.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        Intent back = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PACKAGE + screen, back.getComponent().getClassName());
        // The screen is destroyed before returning, so the reopened screen must read the playing
        // state from the service.
        controller.pause().stop().destroy();

        Activity returned = open(back, true);
        idle(500);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        assertEquals("Sample track", text(returned, R.id.track_title));
        assertTrue(shown(returned, R.id.pause));
    }

    @Test
    public void theNotificationsTrackTakesOverFromAnotherPausedList() throws Exception {
        // A separate list with the id "Other" is set on the service, played and paused, and only
        // then is the screen opened.
        audio.setPlaylist(new Playlist.PlaylistExpander("Other", "Other/list").expand(
                new String[] {"sample_track.mp3"}, new String[] {"Other"}, new String[] {""},
                new String[] {"asset"}).build());
        audio.onStartCommand(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        idle(500);
        audio.onStartCommand(new Intent(AudioService.ACTION_PAUSE, null, app, AudioService.class), 0, 2);
        assertTrue(audio.isPaused());

        Intent back = intent();
        back.putExtra("fromNotification", true);
        // With these extras the screen must replace the paused list with its own and play row 1.
        // That is the stream, as the asserted id, index and title show.
        back.putExtra("AutoPlayTrack", 1);
        Activity activity = open(back, true);
        idle(1500);
        assertTrue(audio.isPlaying());
        assertEquals(PACKAGE + screen, audio.getPlaylist().id);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertEquals("Mivorio live radio", text(activity, R.id.track_title));
    }

    @Test
    public void aSavedListIsShownWhileFreshAndExpandedAgainWhenStale() throws Exception {
        String file = screen + "_playlist.json";
        // The file is freshly saved, so the screen shows its single "Saved" row instead of
        // expanding the track array.
        Playlist saved = new Playlist.PlaylistExpander(PACKAGE + screen, screen + "/x").expand(
                new String[] {"sample_track.mp3"}, new String[] {"Saved"}, new String[] {""},
                new String[] {"asset"}).build();
        new Playlist.PlaylistLoader(saved).save(app, file);
        Activity activity = open();
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals("Saved", row(activity, 0).title);
        controller.pause().stop().destroy();
        // Services are drained so that nothing queued from the first screen reaches the second.
        runServices();

        // a copy older than a day is stale
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath(file))) {
            // The saved JSON is rewritten with a timestamp of 1, which puts the copy far in the
            // past. The screen must then expand the full track array again.
            out.write(("{\"timestamp\":1,\"playlist\":" + saved.toJson() + "}").getBytes("UTF-8"));
        }
        activity = open();
        assertEquals(tracks().length, list(activity).getAdapter().getItemCount());
        assertEquals("Sample track", row(activity, 0).title);
    }

    /** The remote file downloaded from the row menu is kept in the audio cache, then played from it. */
    @Test
    public void aRemoteFileIsDownloadedIntoTheCacheAndPlaysFromTheFile() throws Exception {
        Activity activity = open();
        String url = app.getString(R.string.radio_file_url);
        // Group 12 is the download action, and row 2 is the remote file.
        rowMenu(activity, 12, 2);
        idle(100);
        String path = AudioCacheService.getCache("audio_cache.dat").getPath(url);
        // The cached file must match the length of the file the server serves, which shows the
        // download completed.
        assertEquals(new File(RadioServer.AUDIO_FILE).length(), new File(path).length());

        // the user leaves the screen and comes back to it
        controller.pause().stop();
        // The screen restarts and resumes, so the row's state is read again and must show it was
        // downloaded.
        controller.restart().resume();
        idle(100);
        TextView state = (TextView) list(activity).findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.audio_row_state);
        assertEquals(app.getString(R.string.audio_row_downloaded), state.getText().toString());

        // the player knows only the downloaded file
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 100));
        // Media is registered only for the cached path, so this tap plays only if the player is
        // given that file.
        tapRow(activity, 2);
        assertTrue(audio.isPlaying());
        assertEquals("Sample download", text(activity, R.id.track_title));
    }

    @Test
    public void aRowMenuBeforeTheListIsLoadedFindsNoPlaylist() throws Exception {
        // With services held back, the playlist is not loaded yet when the menu is used.
        Activity activity = open(intent(), false);
        rowMenu(activity, GROUP_SHARE, 0);
        assertEquals(app.getString(R.string.error_no_playlist), toast());
    }

    @Test
    public void aStatusPageThatCannotBeReadShowsTheStationWithoutItsStatus() throws Exception {
        Activity activity = open();
        // The adapter item's uri is pointed at a local address the test expects to fail, so the
        // status lookup cannot be read.
        row(activity, 1).uri = "http://localhost:1/stream";
        rowMenu(activity, GROUP_TRACK_INFO, 1);
        // The wait dialog must be gone and the track-info dialog shown with its status line
        // hidden.
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertEquals("Mivorio live radio", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aMissingAssetIsNotPlayed() throws Exception {
        Activity activity = open();
        // "missing.mp3" has no registered media and no asset in the package.
        row(activity, 0).uri = "missing.mp3";
        rowMenu(activity, GROUP_TRACK_INFO, 0);
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog dialog = shadowOf(activity).getDialogById(2);
        if ("Radio90133".equals(screen)) {
            assertEquals(app.getString(R.string.error_getting_track_info), toast());
        } else if ("Radio83832".equals(screen) || "Radio136597".equals(screen)) {
            // these two end the lookup without a dialog
            assertNull(dialog);
        } else {
            // the others show the row's title and description without tags
            assertTrue(dialog.isShowing());
            assertEquals("Sample track", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        }

        tapRow(activity, 0);
        // Playing the missing asset fails: the player stays stopped and the title shows
        // audio_error_cannot_play for the row.
        assertTrue(audio.isStopped());
        assertEquals(app.getString(R.string.audio_error_cannot_play, "Sample track"), text(activity, R.id.track_title));
    }

    @Test
    public void aLookupWithoutAnItemEndsTheWait() throws Exception {
        Activity activity = open();
        // the "getting track info" dialog shown with no pending item
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(3));
        if ("Radio83829".equals(screen)) {
            assertEquals(activity.getString(R.string.unable_to_get_track_info), toast());
        } else if ("Radio90133".equals(screen)) {
            assertEquals(activity.getString(R.string.error_getting_track_info), toast());
        }
    }
}
