/*
 * Drives each listed radio screen the way a user would: opening it from Home000's list, tapping
 * rows, pressing transport buttons, using the row and options menus, rotating and returning from
 * the notification. It asserts on views, dialogs, toasts and the shared AudioService. setUp clears
 * the local broadcast instance, runs AsyncTasks inline, starts or reuses the radio server,
 * registers media durations with ShadowMediaPlayer and binds one real AudioService and the audio
 * cache; tearDown undoes these. Started services are not run for the test, so runServices and idle
 * deliver each started intent by hand, and every step that waits on playback or list loading
 * depends on them.
 */
package com.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * These radio screens: each does Radio7722's jobs, from the home screen on. The class runs in a sandbox of
 * its own (the instrumented package names none of the app's), so its activities only ever have its
 * ManagedDialogs shadow.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = Radio199660GroupTest.ManagedDialogs.class, instrumentedPackages = "com.mivorio.dev130378.app158040.radio199660group")
public class Radio199660GroupTest {

    /**
     * The device's managed dialogs: Robolectric's activity prepares a dialog only when it creates it and
     * leaves a removed one showing; here the framework's own showDialog, dismissDialog and removeDialog run.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // @Direct calls Activity's own method instead of this shadow, which would otherwise
            // call itself again.
            return reflector(Framework.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(Framework.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Framework.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Framework {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }

    /**
     * Each name is a class in this package, loaded by screenClass, and must appear in the
     * home_screens array so that openFromHome can find its row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Radio136598"},
                {"Radio136600"},
                {"Radio136601"},
                {"Radio199660"},
                {"Radio199662"},
                {"Radio243292"},
        });
    }

    /**
     * The screens whose file info is a title line (their track info takes a StreamInfo for files too);
     * Radio71088 and Radio71090 are written as Radio199660 (Radio199660CopiesTest).
     */
    private static final java.util.List<String> TITLE_TAG_ONLY =
            Arrays.asList("Radio136600", "Radio199660", "Radio71088", "Radio71090");
    /**
     * The platform line separator; the expected title text joins the list title and the tag title
     * with two of them.
     */
    private static final String LINE = System.getProperty("line.separator");

    /**
     * One of the names from screens(); it is also the prefix of the saved list file,
     * <name>_playlist.json.
     */
    private final String screenName;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read from the radio_stream_url resource; the media info, the server start and the status
     * page address are all derived from it.
     */
    private String streamUrl;
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * The screen under test, replaced by each open; tearDown destroys whichever one is current.
     */
    ActivityController<? extends Activity> controller;
    /**
     * Kept only so tearDown can destroy the home screen that openFromHome built.
     */
    private ActivityController<Home000> home;
    /** This sandbox's radio server serves the port: it stops after the test, for the other test classes. */
    private boolean ownsRadioServer;

    public Radio199660GroupTest(String screenName) {
        this.screenName = screenName;
    }

    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager outlives a test: screens of earlier tests must not get this test's broadcasts
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The static field is set to null, so the next getInstance call makes a fresh manager with
        // no receivers.
        instance.set(null, null);
        // AsyncTasks run on the calling thread, so their work finishes within the looper idles of
        // each step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        streamUrl = app.getString(R.string.radio_stream_url);
        startRadioServer();
        // the device's part: the media the player is given (the asset is known by its offset in the package)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamUrl), new ShadowMediaPlayer.MediaInfo(86400000, 200));
        // File descriptors are named by their offset, matching the key registered for the asset
        // just below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = app.getAssets().openFd("sample_track.mp3")) {
            // The asset lasts 5000 ms and takes 100 ms to prepare, so optionsMenu's idle(6000)
            // runs past its end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                    new ShadowMediaPlayer.MediaInfo(5000, 100));
        }
        // One real AudioService serves every bindService to it, so the screens and the test
        // observe the same instance.
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
        // Kept so that tearDown can call its onDestroy.
        cache = CacheTestSupport.bindAudioCache(app);
    }

    /**
     * The stand-in radio server. Another sandbox of this test process (or another test run) may already
     * serve its port: that one answers the same way.
     */
    private void startRadioServer() throws Exception {
        // Up to 121 attempts, 500 ms apart, or about a minute; a BindException means the port is
        // taken, and if the status page answers, the existing server is used without this test
        // owning it.
        for (int attempt = 0; ; attempt++) {
            try {
                RadioServer.start(streamUrl);
                // Only an owner stops the server in tearDown.
                ownsRadioServer = true;
                return;
            } catch (java.net.BindException e) {
                if (statusPageAnswers()) {
                    return;
                }
                // After the last attempt the BindException reaches the test as a setup failure.
                if (attempt == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    private boolean statusPageAnswers() {
        try {
            // /7.html is resolved against the stream URL: same host and port, with the path
            // replaced.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
            // One-second timeouts keep each probe short inside the retry loop.
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            try {
                return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                connection.disconnect();
            }
        } catch (java.io.IOException e) {
            // Any connection failure counts as no server, so the loop keeps waiting.
            return false;
        }
    }

    @After
    public void tearDown() {
        // Resets the DataSource state that setUp changed with the file descriptor transform.
        DataSource.reset();
        if (controller != null) {
            // The screen is destroyed first, then home, the reverse of the order in which they
            // were opened.
            controller.pause().stop().destroy();
        }
        if (home != null) {
            home.pause().stop().destroy();
        }
        cache.onDestroy();
        if (ownsRadioServer) {
            RadioServer.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> screenClass() throws Exception {
        // Screen names are simple class names in this test's package, so Radio199660 loads <this
        // package>.Radio199660.
        return (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screenName);
    }

    /** Runs the services the app started (the device's part), until none is left. */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        // At most 50 rounds, so services that keep starting services cannot loop forever. Each
        // round drains the main looper first, so posted work can start more services.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            // Started intents for any other service are taken off the queue and dropped.
            String target = next.getComponent().getClassName();
            if (target.equals(AudioService.class.getName())) {
                // Delivered to the shared instance, with the round number as the start id.
                audio.onStartCommand(next, 0, i);
            } else if (target.endsWith("_PlaylistManager")) {
                // A fresh IntentService instance is built for each intent whose class name ends in
                // _PlaylistManager.
                IntentService manager = Robolectric.buildIntentService(
                        (Class<? extends IntentService>) Class.forName(target)).create().get();
                // CANCEL goes through onStartCommand; every other action calls the protected
                // onHandleIntent by reflection, so its work is done when invoke returns.
                if (next.getAction() != null && next.getAction().endsWith(".action.CANCEL")) {
                    manager.onStartCommand(next, 0, i);
                } else {
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(manager, next);
                }
            }
        }
    }

    void idle(long millis) throws Exception {
        // Services run before and after the clock moves, so work started by delayed main-thread
        // messages also runs; for example, the stream's 200 ms preparation fits inside idle(1500).
        runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runServices();
    }

    /** The home screen's entry opens the screen. */
    Activity openFromHome() throws Exception {
        home = Robolectric.buildActivity(Home000.class).setup();
        String[] entries = home.get().getResources().getStringArray(R.array.home_screens);
        // Finds the screen's row by its name in home_screens; the list position and id are both
        // passed as that index.
        int position = Arrays.asList(entries).indexOf(screenName);
        ListView list = (ListView) home.get().findViewById(R.id.home_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        // The short class name may keep a package prefix or a leading dot, so the regex strips
        // everything up to the last dot before comparing.
        assertEquals(screenName, started.getComponent().getShortClassName().replaceFirst("^.*\\.", ""));
        return open(started);
    }

    private Activity open(Intent intent) throws Exception {
        // setup runs create, start, postCreate, resume and visible; runServices then lets the
        // playlist manager deliver the list.
        controller = Robolectric.buildActivity(screenClass(), intent).setup();
        runServices();
        return controller.get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measured and laid out at 480 by 800 so the RecyclerView binds its first rows; without
        // this, findViewHolderForAdapterPosition finds none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static void tapRow(Activity screen, int position) {
        list(screen).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Long-presses a row: the menu it shows. */
    private static Menu rowMenu(Activity screen, int position) throws Exception {
        // The framework's internal ContextMenuBuilder is loaded by name; createContextMenu then
        // lets the row's context menu code fill it.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        list(screen).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    private static MenuItem titled(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // Entries are compared by their displayed title, so the expected text must come from
            // the same string resource.
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    void chooseFromRowMenu(Activity screen, int position, int titleId) throws Exception {
        // The selection goes straight to onContextItemSelected, and idle(500) lets the work it
        // starts and the dialog it opens finish.
        screen.onContextItemSelected(titled(rowMenu(screen, position), screen.getString(titleId)));
        idle(500);
    }

    private void chooseFromOptionsMenu(Activity screen, int id) throws Exception {
        // The options menu Robolectric keeps for the screen; an id missing from it fails the test.
        MenuItem item = shadowOf(screen).getOptionsMenu().findItem(id);
        assertNotNull(item);
        screen.onOptionsItemSelected(item);
        idle(500);
    }

    /** A view's text in the showing dialog, null when the view is hidden. */
    static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test if the latest dialog was already dismissed or cancelled.
        assertTrue(dialog.isShowing());
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The text handed to the share chooser. */
    private static String sharedText() {
        // Reads the next activity started through the application, so each call consumes one
        // started intent.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    static Playlist playlist(Activity screen) throws Exception {
        // getDeclaredField ignores superclasses, so every screen class must declare a field named
        // playlist itself.
        Field field = screen.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(screen);
    }

    /** A stream address where no server answers. */
    static String unansweredUrl() throws Exception {
        // Binding port 0 takes a free port; closing the socket then leaves nothing listening
        // there, so connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort() + "/stream";
        }
    }

    /** Opens the screen without running its playlist manager: the saved list is still loading. */
    private Activity openWhileLoading() throws Exception {
        // Opened directly and without runServices, so the manager's start intent waits in the
        // queue until the test runs the services.
        controller = Robolectric.buildActivity(screenClass(), new Intent(app, screenClass())).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    static boolean loggedEvent(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Analytics.TAG)) {
            if (item.msg.equals("event " + event)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void listShowsTracksAndARowPlays() throws Exception {
        Activity screen = openFromHome();
        RecyclerView list = list(screen);
        // Two rows: the asset at 0 and the station at 1, which the later tests' indices rely on.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Sample track", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.audio_row_title)).getText().toString());
        // Opening the screen saves the expanded list under the screen's name.
        assertTrue(app.getFileStreamPath(screenName + "_playlist.json").exists());

        tapRow(screen, 0);
        // 1500 ms covers the asset's 100 ms preparation and the services it starts.
        idle(1500);
        assertTrue(audio.isPlaying());
        assertEquals("Sample track", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // the time follows the track
        String time = text(screen, R.id.time_current);
        // The position display must change over 2 s of playback.
        idle(2000);
        assertTrue(!time.equals(text(screen, R.id.time_current)));
    }

    @Test
    public void theSavedListIsUsedAndAMissingAssetDoesNotPlay() throws Exception {
        // a saved list younger than a day is used as it is: here with an asset that is missing
        Playlist saved = new Playlist.PlaylistExpander(screenClass().getName(), screenName + "/saved")
                .expand(new String[] {"missing.mp3", streamUrl}, new String[] {"Gone", "Live"},
                        new String[] {"", ""}, new String[] {"asset", "stream"}).build();
        // Saved under the file name the screen reads; here the expander's first argument is the
        // screen's full class name.
        new Playlist.PlaylistLoader(saved).save(app, screenName + "_playlist.json");
        Activity screen = openFromHome();
        assertEquals("Gone", ((TextView) list(screen).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.audio_row_title)).getText().toString());

        tapRow(screen, 0);
        idle(500);
        // missing.mp3 is not among the assets, so playback stops and the title row shows the
        // cannot-play message with the entry's title.
        assertTrue(audio.isStopped());
        assertEquals(app.getString(R.string.audio_error_cannot_play, "Gone"), text(screen, R.id.track_title));
    }

    @Test
    public void transportButtonsAndRotation() throws Exception {
        Activity screen = openFromHome();
        tapRow(screen, 0);
        idle(1500);
        // Playing is the precondition for the pause and play checks that follow.
        assertTrue(audio.isPlaying());

        screen.findViewById(R.id.pause).performClick();
        idle(500);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // the time blinks while paused, and shows again on play
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        idle(500);
        // The visibility sampled now and 500 ms later must differ while paused.
        assertTrue(shown != time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        idle(500);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.next).performClick();
        idle(1500);
        // next moves from 0 to 1 and prev back to 0, each given 1500 ms to start.
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        screen.findViewById(R.id.prev).performClick();
        idle(1500);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());

        // rotation: the new instance shows the same list and the playing track
        controller.recreate();
        idle(500);
        // recreate builds a new instance, so the screen is fetched again from the controller.
        screen = controller.get();
        assertEquals(2, list(screen).getAdapter().getItemCount());
        assertEquals("Sample track", text(screen, R.id.track_title));

        // the shuffle and repeat indicators
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // Indicator taps change AudioService's modes at once, without idling, and toast the new
        // state.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // a second tap goes on: shuffle off, all tracks
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);

        screen.findViewById(R.id.stop).performClick();
        idle(500);
        assertTrue(audio.isStopped());
    }

    @Test
    public void rowMenuShowsTrackInfoOfTheLiveStreamAndTheAsset() throws Exception {
        Activity screen = openFromHome();
        Menu menu = rowMenu(screen, 1);
        // The share entry must exist as well, because titled throws when an entry is missing.
        titled(menu, screen.getString(R.string.audio_context_menu_share));
        screen.onContextItemSelected(titled(menu, screen.getString(R.string.audio_context_menu_track_info)));
        idle(500);
        // the live stream: its server's status page
        String status = dialogText(R.id.shoutcast_text);
        // The status text doubles as the failure message, showing what the page returned.
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        ShadowDialog.getLatestDialog().cancel();

        // the asset: its tags, in their own rows or (136600, 199660) the title tag under the list title
        chooseFromRowMenu(screen, 0, R.string.audio_context_menu_track_info);
        if (TITLE_TAG_ONLY.contains(screenName)) {
            // For example: "Sample track", two line separators, then "Sample Track".
            assertEquals("Sample track" + LINE + LINE + "Sample Track", dialogText(R.id.title_text));
            assertEquals(null, dialogText(R.id.artist_text));
        } else {
            assertEquals("sample track", dialogText(R.id.title_text).toLowerCase());
            assertEquals("Mivorio Radio", dialogText(R.id.artist_text));
            assertEquals("Radio Samples", dialogText(R.id.album_text));
            assertEquals("2018", dialogText(R.id.year_text));
            assertEquals(null, dialogText(R.id.shoutcast_text));
        }
    }

    @Test
    public void shareTextFromTheRowMenuAndTheOptionsMenu() throws Exception {
        Activity screen = openFromHome();
        chooseFromRowMenu(screen, 0, R.string.audio_context_menu_share);
        // The first row's share text is listening_to filled with the track title.
        assertEquals(screen.getString(R.string.listening_to, "Sample track"), sharedText());

        tapRow(screen, 1);
        // Row 1 starts playing first, so the options menu's share refers to the playing station.
        idle(1500);
        chooseFromOptionsMenu(screen, R.id.share);
        // with the station's address on the screens that add a shareable one
        assertTrue(sharedText().startsWith(screen.getString(R.string.listening_to, "Mivorio live radio")));
    }

    @Test
    public void optionsMenu() throws Exception {
        Activity screen = openFromHome();
        tapRow(screen, 0);
        idle(1500);

        // Each option sets AudioService's modes, and chooseFromOptionsMenu idles 500 ms after each
        // one.
        chooseFromOptionsMenu(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        chooseFromOptionsMenu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        chooseFromOptionsMenu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        chooseFromOptionsMenu(screen, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        // repeating the current song: the asset starts again when it ends
        chooseFromOptionsMenu(screen, R.id.repeat_mode_single);
        // 6000 ms outlasts the asset's 5000 ms duration, so the track ends and, repeating one
        // track, plays again at index 0.
        idle(6000);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        assertTrue(audio.isPlaying());

        chooseFromOptionsMenu(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // refresh: the playlist manager expands the station list again
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // peek leaves the intent queued, so idle's runServices still delivers it to the manager.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertTrue(expand.getAction().endsWith(".action.EXPAND"));
        idle(500);
        // The new expansion gives the same two rows.
        assertEquals(2, list(screen).getAdapter().getItemCount());

        chooseFromOptionsMenu(screen, R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void theNotificationReturnsToTheScreen() throws Exception {
        Activity screen = openFromHome();
        tapRow(screen, 1);
        idle(1500);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The intent saved in the notification's PendingIntent, which is what tapping the
        // notification starts.
        Intent back = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertTrue(back.getBooleanExtra("fromNotification", false));
        // It marks the return and names track 1, the station being played.
        assertEquals(1, back.getIntExtra("AutoPlayTrack", -1));

        // the user left the screen; the tap opens it again on the playing station
        controller.pause().stop().destroy();
        // open runs the services too, so the new screen shows the station that is already playing.
        screen = open(back);
        idle(500);
        assertEquals(screenClass(), screen.getClass());
        assertEquals("Mivorio live radio", text(screen, R.id.track_title));
        assertEquals(2, list(screen).getAdapter().getItemCount());
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void errorPaths() throws Exception {
        // no playlist yet
        Activity screen = openWhileLoading();
        // Before the list arrives, next only toasts error_no_playlist.
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        // Now the queued manager intent runs and the two tracks arrive.
        runServices();
        Playlist playlist = playlist(screen);
        assertEquals(2, playlist.size());

        // the station's server does not answer its status page: the station is shown without it
        playlist.getItem(1).uri = unansweredUrl();
        chooseFromRowMenu(screen, 1, R.string.audio_context_menu_track_info);
        assertEquals("Mivorio live radio", dialogText(R.id.title_text));
        assertEquals(null, dialogText(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().cancel();

        // a missing asset: its list entry only, or (136600, 199660) the waiting just ends
        playlist.getItem(0).uri = "missing.mp3";
        chooseFromRowMenu(screen, 0, R.string.audio_context_menu_track_info);
        Dialog shown = ShadowDialog.getLatestDialog();
        if (TITLE_TAG_ONLY.contains(screenName)) {
            // The screens that wait for a title tag end with their progress dialog closed and no
            // info dialog.
            assertTrue(shown instanceof ProgressDialog);
            assertFalse(shown.isShowing());
        } else {
            // The other screens show the list entry's title and description, with no artist row.
            assertEquals("Sample track", dialogText(R.id.title_text));
            assertEquals(null, dialogText(R.id.artist_text));
            assertEquals("A short track stored with the app.", dialogText(R.id.description_text));
        }
    }

    @Test
    public void rotationKeepsTheOpenTrackInfo() throws Exception {
        Activity screen = openFromHome();
        // The station's info, with its status text, is opened before recreating.
        chooseFromRowMenu(screen, 1, R.string.audio_context_menu_track_info);
        String title = dialogText(R.id.title_text);
        String status = dialogText(R.id.shoutcast_text);

        // With ManagedDialogs, the framework's managed dialog is restored in the new instance, so
        // the same texts must show.
        controller.recreate();
        idle(500);
        assertEquals(title, dialogText(R.id.title_text));
        assertEquals(status, dialogText(R.id.shoutcast_text));
    }
}
