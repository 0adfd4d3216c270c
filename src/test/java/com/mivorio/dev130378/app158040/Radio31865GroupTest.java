/*
 * Runs one set of scenarios against each listed radio screen, opening it from the home screen's
 * list and checking listing, playback, transport buttons, menus, track-info dialogs, rotation and
 * the player notification. setUp builds the shared world first: AsyncTasks run inline, a local
 * radio server answers at the stream URL, ShadowMediaPlayer learns the media for the stream, the
 * remote file and the packaged asset, and binds to AudioService resolve to one real instance built
 * here. Robolectric only records started services, so runServices takes them off that queue and
 * hands them to AudioService or to a screen's PlaylistManager, and idle interleaves that with
 * main-looper time. Other test classes reuse openFromHome and chooseFromRowMenu through an
 * instance built with a screen name.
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
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** These radio screens, each run through the jobs of a radio screen, from the home screen on. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio31865GroupTest {

    /**
     * Each row is a screen's simple class name, which screenClass resolves in this package and
     * openFromHome looks up on the home list.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Radio31865"},
                {"Radio25449"},
                {"Radio71092"},
                {"Radio71089"},
                {"Radio31736"},
                {"Radio74160"},
        });
    }

    /**
     * The simple class name of the screen under test; it also prefixes the screen's resource
     * arrays and its saved playlist file.
     */
    private final String screen;
    /**
     * Package-visible, so Radio25449Test can build playlists against the same application.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read in setUp from radio_stream_url; both the server start and the stream's media info are
     * keyed on it.
     */
    private String streamUrl;
    /**
     * The single AudioService that every bind resolves to; runServices also hands it the started
     * AudioService intents, so tests read its state directly.
     */
    private AudioService audio;
    /**
     * Set only by open; rotation and the notification test drive the screen's lifecycle through
     * it, so they must run after openFromHome.
     */
    private ActivityController<? extends Activity> controller;

    public Radio31865GroupTest(String screen) {
        this.screen = screen;
    }

    /**
     * Bound in setUp through CacheTestSupport and destroyed in tearDown.
     */
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // The background part of each AsyncTask runs on the calling thread instead of on an
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        streamUrl = app.getString(R.string.radio_stream_url);
        // The server has to be up before any screen fetches the stream's status page.
        startRadioServer();
        // the device's part: the media the player is given (the asset is known by its offset in the package)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamUrl),
                new ShadowMediaPlayer.MediaInfo(86400000, 200));
        // ShadowMediaPlayer matches media info by data source, so each source the screens may hand
        // the player gets its own entry; this one is for the remote file's URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.radio_file_url)),
                new ShadowMediaPlayer.MediaInfo(5000, 100));
        // An asset descriptor carries no path, so it is named by its start offset; the key
        // registered just below must be built the same way to match.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Opening the real asset gives the offset the screens' descriptors will have, and
        // try-with-resources closes it again.
        try (AssetFileDescriptor afd = app.getAssets().openFd("sample_track.mp3")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                    new ShadowMediaPlayer.MediaInfo(5000, 100));
        }
        // the screens bind to the real service
        audio = Robolectric.buildService(AudioService.class).create().get();
        // A bind from the app to AudioService gets this instance's binder, so the screens and the
        // test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
        cache = CacheTestSupport.bindAudioCache(app);
    }

    @After
    public void tearDown() {
        // Puts DataSource's static state back, including the descriptor transform set in setUp.
        DataSource.reset();
        cache.onDestroy();
    }

    /**
     * The stand-in radio server. Its port may be held by the same stand-in started by a test class of
     * this run in another Robolectric sandbox (then it answers), or by another run for a while.
     */
    private void startRadioServer() throws Exception {
        // attempt counts from 0 to 120, so at most 121 binds are tried, 500 ms apart, before the
        // BindException is rethrown on the last one.
        for (int attempt = 0; ; attempt++) {
            try {
                RadioServer.start(streamUrl);
                return;
            } catch (java.net.BindException e) {
                // If a server already holds the port and answers the status page, it is used as it
                // is.
                if (statusPageAnswers()) {
                    return;
                }
                if (attempt == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /**
     * Returns true only for HTTP 200 from /7.html on the stream's host and port; any IOException,
     * such as a refused connection or a 1 s timeout, counts as no answer.
     */
    private boolean statusPageAnswers() {
        try {
            // An absolute path resolved against the stream URL replaces its path but keeps its
            // scheme, host and port.
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            try {
                return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                // disconnect runs whether getResponseCode returns or throws.
                connection.disconnect();
            }
        } catch (java.io.IOException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> screenClass() throws Exception {
        // The name is joined to this test's package, so every listed screen must be a class in the
        // same package.
        return (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
    }

    /** Runs the services the screen started (the device's part), until none is left. */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        // At most 50 intents are handled per call, so services that keep starting services cannot
        // loop forever.
        for (int i = 0; i < 50; i++) {
            // Idling first lets intents started by pending main-looper work reach the queue before
            // it is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String target = next.getComponent().getClassName();
            if (target.equals(AudioService.class.getName())) {
                // Started AudioService intents go to the shared instance, with the round number as
                // the start id.
                audio.onStartCommand(next, 0, i);
            } else if (target.endsWith("_PlaylistManager")) {
                // Each PlaylistManager intent gets a freshly built service whose onHandleIntent is
                // called through reflection; intents for any other service are taken off the queue
                // and dropped.
                IntentService manager = Robolectric.buildIntentService(
                        (Class<? extends IntentService>) Class.forName(target)).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, next);
            }
        }
    }

    /**
     * Services run both before and after the clock moves, so work started by delayed callbacks is
     * handled too.
     */
    private void idle(long millis) throws Exception {
        runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runServices();
    }

    /** The home screen's entry opens the screen. */
    Activity openFromHome() throws Exception {
        // Home000 goes through full setup so that its list is populated before it is clicked.
        Home000 home = Robolectric.buildActivity(Home000.class).setup().get();
        String[] entries = home.getResources().getStringArray(R.array.home_screens);
        // indexOf gives -1 when the screen is missing, and the next assertion turns that into a
        // failure that names the screen.
        int position = Arrays.asList(entries).indexOf(screen);
        assertTrue(screen + " is on the home screen", position >= 0);
        ListView list = (ListView) home.findViewById(R.id.home_list);
        // The row's view is built from the adapter and clicked with its position as both position
        // and id; the activity this starts is then opened as the screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return open(shadowOf(home).getNextStartedActivity());
    }

    private Activity open(Intent intent) throws Exception {
        // Checks that the home entry targets this screen before the screen is built.
        assertEquals(screenClass().getName(), intent.getComponent().getClassName());
        // setup takes the screen through create, start and resume, and runServices then handles
        // the services its startup requested.
        controller = Robolectric.buildActivity(screenClass(), intent).setup();
        runServices();
        return controller.get();
    }

    /** The screen's track array with the given suffix (_track_files, _track_types, ...). */
    private String[] tracks(String suffix) {
        // Resolves the array by name, so Radio31865 with _track_files reads
        // Radio31865_track_files; a missing array gives id 0, which getStringArray rejects with an
        // exception.
        return app.getResources().getStringArray(
                app.getResources().getIdentifier(screen + suffix, "array", app.getPackageName()));
    }

    /** The screen's list is built by its PlaylistManager (a station entry), so it is saved and loaded. */
    private boolean listIsManaged() {
        // True when any entry's type is playlist; listsItsTracksAndARowPlays then expects the
        // screen's saved list file to exist.
        return Arrays.asList(tracks("_track_types")).contains("playlist");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static RecyclerView list(Activity activity) {
        // Measuring and laying out at a fixed 480 by 800 makes the RecyclerView bind its visible
        // rows, which findViewHolderForAdapterPosition needs.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private void tapRow(Activity activity, int position) throws Exception {
        list(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        // The player's media infos have preparation delays of 200 and 100 ms, so 1500 ms gives
        // playback time to start.
        idle(1500);
    }

    /** The row's menu as the screen builds it; the entry with the given title is chosen. */
    void chooseFromRowMenu(Activity activity, int position, int titleRes) throws Exception {
        // The RoboMenu collects the entries, and the proxy supplies the ContextMenu type that
        // onCreateTrackMenu takes.
        RoboMenu menu = new RoboMenu(activity);
        // Methods declared on ContextMenu itself return the proxy, so chained header calls keep
        // working; every other call is forwarded to the RoboMenu.
        ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(activity.getClass().getClassLoader(),
                new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> method.getDeclaringClass() == ContextMenu.class
                        ? proxy : method.invoke(menu, args));
        ((AudioListAdapter.TrackMenuListener) activity).onCreateTrackMenu(contextMenu, position);
        String title = activity.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // contentEquals compares the title string with the item's CharSequence whatever its
            // concrete type is.
            if (title.contentEquals(item.getTitle())) {
                activity.onContextItemSelected(item);
                // One idle runs the work the selection posted; callers idle further when services
                // must run too.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row menu entry " + title);
    }

    private void chooseOption(Activity activity, int id) throws Exception {
        // A bare RoboMenuItem carrying only the id stands for the chosen option.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle(500);
    }

    private static String sharedText(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        // A share wrapped in a chooser is unwrapped, so both the plain and the wrapped form are
        // accepted.
        if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
            started = started.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, started.getAction());
        return started.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The latest dialog must still be showing, not merely have been created.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void listsItsTracksAndARowPlays() throws Exception {
        Activity activity = openFromHome();
        RecyclerView list = list(activity);
        // One row for each track file of the screen.
        assertEquals(tracks("_track_files").length, list.getAdapter().getItemCount());
        assertEquals("Sample track", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.audio_row_title)).getText().toString());
        // EXPAND turned the station into its live stream, SAVE wrote the list to the screen's file
        assertTrue(((AudioListAdapter) list.getAdapter()).getItem(1).type.isLiveStream());
        // The file must exist exactly when the list is managed, and be absent for screens without
        // a playlist entry.
        assertEquals(listIsManaged(), app.getFileStreamPath(screen + "_playlist.json").exists());

        tapRow(activity, 0);
        assertTrue(audio.isPlaying());
        // The playlist id being the screen's class name ties the playback to this screen.
        assertEquals(screenClass().getName(), audio.getPlaylist().id);
        assertEquals("Sample track", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aSavedListIsLoaded() throws Exception {
        // LOAD: a list saved less than a day ago is shown as it is
        Playlist stored = new Playlist.PlaylistExpander(screenClass().getName(), screen + "/stored")
                .expand(new String[] {"sample_track.mp3", streamUrl}, new String[] {"Stored track", "Stored radio"},
                        new String[] {"", ""}, new String[] {"asset", "stream"})
                .build();
        // Saved under the same file name the screen writes, before the screen is opened, so that
        // opening it loads this list.
        new Playlist.PlaylistLoader(stored).save(app, screen + "_playlist.json");
        Activity activity = openFromHome();
        AudioListAdapter adapter = (AudioListAdapter) list(activity).getAdapter();
        // The two stored rows replace the screen's own arrays.
        assertEquals(2, adapter.getItemCount());
        assertEquals("Stored track", adapter.getItem(0).title);
        assertEquals("Stored radio", adapter.getItem(1).title);
    }

    @Test
    public void aMissingAssetNeitherPlaysNorShowsTags() throws Exception {
        Playlist stored = new Playlist.PlaylistExpander(screenClass().getName(), screen + "/stored")
                .expand(new String[] {"missing.mp3", streamUrl}, new String[] {"Gone", "Stored radio"},
                        new String[] {"", ""}, new String[] {"asset", "stream"})
                .build();
        new Playlist.PlaylistLoader(stored).save(app, screen + "_playlist.json");
        Activity activity = openFromHome();

        chooseFromRowMenu(activity, 0, R.string.audio_context_menu_track_info);
        idle(100);
        // Every dialog shown so far is checked, and one without an artist view passes too.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            View artist = shown.findViewById(R.id.artist_text);
            assertTrue("no tags for a missing asset", artist == null || artist.getVisibility() != View.VISIBLE);
        }

        tapRow(activity, 0);
        // Nothing plays, and the title line shows the cannot-play message with the row's title,
        // Gone.
        assertFalse(audio.isPlaying());
        assertEquals(app.getString(R.string.audio_error_cannot_play, "Gone"), text(activity, R.id.track_title));
    }

    @Test
    public void transportButtons() throws Exception {
        Activity activity = openFromHome();
        tapRow(activity, 0);

        activity.findViewById(R.id.pause).performClick();
        idle(500);
        // Pause swaps the visible button from pause to play.
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        activity.findViewById(R.id.play).performClick();
        idle(500);
        assertTrue(audio.isPlaying());

        activity.findViewById(R.id.next).performClick();
        idle(1500);
        // next moves from row 0 to row 1, the live stream, and prev moves back to 0.
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertEquals("Live radio", text(activity, R.id.track_title));

        activity.findViewById(R.id.prev).performClick();
        idle(1500);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());

        // Radio7722Test's shared helper cycles the mode indicators on this screen and service.
        Radio7722Test.indicatorsGoRoundTheirModes(activity, audio);

        activity.findViewById(R.id.stop).performClick();
        idle(500);
        assertTrue(audio.isStopped());
    }

    @Test
    public void optionsMenuSharesStopsAndSetsTheModes() throws Exception {
        Activity activity = openFromHome();
        tapRow(activity, 1);
        // Row 1 is the live stream, so the service streams rather than plays a file.
        assertTrue(audio.isStreaming());

        chooseOption(activity, R.id.share);
        String text = sharedText(activity);
        // the stream's address goes with it where the screen shares addresses of streams too
        assertTrue(text, text.startsWith(activity.getString(R.string.listening_to, "Live radio")));

        chooseOption(activity, R.id.repeat_mode_all);
        // Repeat is read from the service's playlist, while shuffle is read from the service
        // itself.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        chooseOption(activity, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        chooseOption(activity, R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void rowMenuSharesTheStream() throws Exception {
        Activity activity = openFromHome();
        chooseFromRowMenu(activity, 1, R.string.audio_context_menu_share);
        String text = sharedText(activity);
        assertTrue(text, text.startsWith(activity.getString(R.string.listening_to, "Live radio")));
    }

    @Test
    public void showsTheLiveStreamsStatus() throws Exception {
        Activity activity = openFromHome();
        chooseFromRowMenu(activity, 1, R.string.audio_context_menu_track_info);
        Dialog dialog = openDialog();
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.contains(activity.getString(R.string.metadata_status_online)));
    }

    @Test
    public void showsTheAssetsTrackInfo() throws Exception {
        Activity activity = openFromHome();
        chooseFromRowMenu(activity, 0, R.string.audio_context_menu_track_info);
        Dialog dialog = openDialog();
        // the screens show the asset row's own title in the info dialog
        TextView title = (TextView) dialog.findViewById(R.id.title_text);
        assertTrue(title.getText().toString().startsWith("Sample track"));
    }

    @Test
    public void showsTheRemoteFilesTrackInfo() throws Exception {
        // The first row whose type is remote; its info dialog should show that row's own title.
        int remote = Arrays.asList(tracks("_track_types")).indexOf("remote");
        Activity activity = openFromHome();
        chooseFromRowMenu(activity, remote, R.string.audio_context_menu_track_info);
        Dialog dialog = openDialog();
        TextView title = (TextView) dialog.findViewById(R.id.title_text);
        assertTrue(title.getText().toString(), title.getText().toString().startsWith("Sample download"));
    }

    @Test
    public void aFailedStatusFetchShowsTheTitleOnly() throws Exception {
        Activity activity = openFromHome();
        // a stream whose server does not answer; asked twice (the second time some screens skip the fetch)
        AudioItem stream = ((AudioListAdapter) list(activity).getAdapter()).getItem(1);
        stream.uri = "http://localhost:1/stream";
        chooseFromRowMenu(activity, 1, R.string.audio_context_menu_track_info);
        assertEquals("Live radio", ((TextView) openDialog().findViewById(R.id.title_text)).getText().toString());
        // Asked again on the same row, where the status line must still lack the online text.
        chooseFromRowMenu(activity, 1, R.string.audio_context_menu_track_info);
        Dialog dialog = openDialog();
        assertEquals("Live radio", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertFalse(status, status.contains(activity.getString(R.string.metadata_status_online)));
    }

    @Test
    public void rotationKeepsTheListThePlayingTrackAndTheOpenTrackInfo() throws Exception {
        Activity activity = openFromHome();
        tapRow(activity, 0);
        chooseFromRowMenu(activity, 0, R.string.audio_context_menu_track_info);
        openDialog();

        // recreate destroys and rebuilds the screen through the same controller, so the new
        // activity must be read from it again.
        controller.recreate();
        idle(500);
        activity = controller.get();
        assertEquals(tracks("_track_files").length, list(activity).getAdapter().getItemCount());
        // Playback lives in the service, so it keeps playing across the rebuild.
        assertTrue(audio.isPlaying());
        assertEquals("Sample track", text(activity, R.id.track_title));
        Dialog dialog = openDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString()
                .startsWith("Sample track"));
    }

    @Test
    public void thePlayersNotificationReturnsToTheScreen() throws Exception {
        Activity activity = openFromHome();
        tapRow(activity, 1);
        // The screen is torn down while the stream plays, so the notification is the only way back
        // to it.
        controller.pause().stop().destroy();

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // getSavedIntent gives the intent wrapped by the notification's PendingIntent.
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(back.getBooleanExtra("fromNotification", false));
        // open checks that the intent targets this screen and builds a fresh one from it.
        activity = open(back);
        idle(500);
        assertTrue(audio.isPlaying());
        // The rebuilt screen finds the service still on row 1, the live stream.
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertEquals("Live radio", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }
}
