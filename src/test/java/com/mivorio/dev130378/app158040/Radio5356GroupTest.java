/*
 * A parameterized Robolectric test that runs one playback scenario on each listed radio screen,
 * opening each screen by clicking its entry on the home screen. setUp starts the local radio
 * server, registers player media for the stream URL and for every asset file descriptor, and binds
 * the screen to a real AudioService and to the audio cache. runServices delivers each service
 * intent the screen starts by hand, and idle wraps it around a clock advance, so each test acts,
 * idles and then asserts. tearDown destroys the screen and clears its manager's static playlist,
 * so a test never sees the previous test's list.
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
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs' scenario on each of these radio screens, started from the home screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio5356GroupTest {

    /**
     * The constructor resolves each name to a screen class and a matching _PlaylistManager class
     * in this package. The runner builds one instance per row, and {0} puts the name into each
     * test's display name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Radio10325"}, {"Radio5356"}, {"Radio5358"}, {"Radio5360"},
                {"Radio6254"}, {"Radio7724"}, {"Radio7726"}});
    }

    /**
     * These are the row titles the tests expect: LIVE for row 1, the stream, and ASSET for row 0.
     */
    private static final String LIVE = "Mivorio Radio Live";
    private static final String ASSET = "Sample track";

    private final String screenName;
    private final Class<? extends Activity> screenClass;
    private final Class<?> managerClass;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * It is read from resources in setUp; the server is started at this URL and the stream's media
     * is keyed by it.
     */
    private String streamUrl;
    /**
     * The screen's binding and runServices share this one AudioService instance, so the assertions
     * read the same player the screen drives.
     */
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * open sets it, and tearDown destroys the screen it holds. A test that destroys its screen
     * itself must set it to null.
     */
    private ActivityController<? extends Activity> controller;

    @SuppressWarnings("unchecked")
    public Radio5356GroupTest(String screenName) throws ClassNotFoundException {
        this.screenName = screenName;
        // Both names are built from this test's own package. Either lookup throws
        // ClassNotFoundException, and then the run fails before any test starts.
        String prefix = Radio5356GroupTest.class.getPackage().getName() + ".";
        // The cast is unchecked, so a named class that is not an Activity only fails later, when
        // it is used as one.
        screenClass = (Class<? extends Activity>) Class.forName(prefix + screenName);
        managerClass = Class.forName(prefix + screenName + "_PlaylistManager");
    }

    @Before
    public void setUp() throws Exception {
        // AsyncTasks now run at once on the calling thread, so work the screen hands to them is
        // done before the test's next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        streamUrl = app.getString(R.string.radio_stream_url);
        startRadioServer();
        // the device's part: the media the player is given (the app's one asset file is known as "asset")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamUrl), new ShadowMediaPlayer.MediaInfo(86400000, 200));
        // Every file-descriptor data source maps to the one key "asset", whatever asset it opens,
        // so one media entry covers all assets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The second MediaInfo argument is the preparation delay. It is 200 ms for the stream and
        // 100 ms for the asset, both shorter than the idles that follow a tap.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(5000, 100));
        // The service is only created here. Its start intents arrive later through runServices.
        audio = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService for AudioService now returns this instance's binder, so the screen talks
        // to the same object the test asserts on.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
        // The cache is kept so that tearDown can destroy it.
        cache = CacheTestSupport.bindAudioCache(app);
    }

    /** The stand-in radio server; another test process may hold its port for a while (up to five minutes). */
    private void startRadioServer() throws Exception {
        // It tries up to 601 times with 500 ms between tries: 600 sleeps of half a second make 300
        // s. Only BindException is retried; any other failure propagates at once.
        for (int attempt = 0; ; attempt++) {
            try {
                RadioServer.start(streamUrl);
                return;
            } catch (java.net.BindException e) {
                // On the 601st BindException, that exception is rethrown and setUp fails.
                if (attempt == 600) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        // the screen leaves (its receivers go with it); its manager's shared playlist is forgotten
        if (controller != null) {
            // The screen goes through pause, stop and destroy, the order a real exit takes. This
            // step is skipped when a test has already destroyed the screen and cleared controller.
            controller.pause().stop().destroy();
        }
        // Only static fields that the manager class declares itself and whose type is exactly
        // Playlist are nulled; inherited fields and subtypes are left as they are.
        for (Field field : managerClass.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == Playlist.class) {
                // setAccessible is needed because such a field may be private.
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        // This undoes the DataSource setup from setUp, including the file-descriptor transform.
        DataSource.reset();
        // cache is null if setUp failed before binding it.
        if (cache != null) {
            cache.onDestroy();
        }
    }

    /** Runs the services the app started (the device's part), until none is left. */
    private void runServices() {
        // The loop runs at most 50 rounds, so services that keep starting each other cannot hang
        // the test. Each round first drains the main looper so that queued posts can start
        // services.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String target = next.getComponent().getClassName();
            if (target.equals(AudioService.class.getName())) {
                // The loop index serves as the startId.
                audio.onStartCommand(next, 0, i);
            } else if (target.equals(managerClass.getName())) {
                runManager(next, i);
            }
        }
    }

    /** The screen's PlaylistManager (an IntentService) handles one intent; CANCEL goes through onStartCommand. */
    private void runManager(Intent intent, int startId) {
        try {
            // A new manager is built for each intent, so no instance state carries over between
            // intents; only its static state does, and tearDown clears that.
            IntentService manager = Robolectric.buildService(managerClass.asSubclass(IntentService.class)).create().get();
            // An action ending in .action.CANCEL goes to onStartCommand. Any other intent is
            // handled by calling onHandleIntent directly on the test thread, so it never waits on
            // IntentService's worker thread.
            if (intent.getAction() != null && intent.getAction().endsWith(".action.CANCEL")) {
                manager.onStartCommand(intent, 0, startId);
            } else {
                // getDeclaredMethod finds onHandleIntent only if the manager class declares it
                // itself; setAccessible is needed because the method may be protected.
                Method handle = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, intent);
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test, and so does an exception thrown inside
            // onHandleIntent, which arrives wrapped in InvocationTargetException.
            throw new AssertionError(e);
        }
    }

    /**
     * It runs the pending services, moves the main looper's clock forward by millis so that timed
     * posts fire, and then runs the services those posts started.
     */
    void idle(long millis) {
        runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runServices();
    }

    /** The home screen's entry opens the screen. */
    Activity openFromHome() {
        // setup() takes the home screen through create, start and resume before its list is read.
        Home000 home = Robolectric.buildActivity(Home000.class).setup().get();
        String[] entries = home.getResources().getStringArray(R.array.home_screens);
        // indexOf returns -1 when the name is not an entry of home_screens, and the click below
        // then fails.
        int position = Arrays.asList(entries).indexOf(screenName);
        ListView list = (ListView) home.findViewById(R.id.home_list);
        // The row's view is taken from the adapter because the ListView has not been laid out; the
        // position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent started = shadowOf(home).getNextStartedActivity();
        // The click must have started exactly this screen's class.
        assertEquals(screenClass.getName(), started.getComponent().getClassName());
        return open(started);
    }

    private Activity open(Intent intent) {
        // This replaces controller, so tearDown destroys the screen opened most recently.
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        // The services the new screen started are run here, its playlist manager among them,
        // before any test reads the list or the saved file.
        runServices();
        return controller.get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Measuring and laying out at 480 by 800 makes the RecyclerView bind its rows; without it,
     * findViewHolderForAdapterPosition returns null. Each call lays the list out again, so it
     * reflects the adapter as it is now.
     */
    private static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static void tapRow(Activity screen, int position) {
        // A row outside the laid-out area has no holder, and the call fails here.
        list(screen).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Opens a row's context menu (as a long press does) and picks the entry with that title. */
    void rowMenu(Activity screen, int position, int titleId) throws Exception {
        // ContextMenuBuilder is a hidden platform class, so it is loaded by name.
        // createContextMenu then fills it the way the row's long press would.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        list(screen).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        String title = app.getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // contentEquals compares the text even when the item's title is a CharSequence that is
            // not a String.
            if (title.contentEquals(item.getTitle())) {
                // The first item whose title matches is chosen, and the services it starts are run
                // before returning.
                screen.onContextItemSelected(item);
                runServices();
                return;
            }
        }
        // This is reached only when no item in the menu has the wanted title.
        throw new AssertionError("no row menu entry " + title);
    }

    /** The text of a view in the track info dialog. */
    static String infoText(int id) {
        // The latest dialog must exist and still be showing, or the test fails before the view is
        // read.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String sharedText(Activity screen) {
        // This takes the next started activity off the queue, so each share needs its own call.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listShowsTracksAndARowPlays() {
        Activity screen = openFromHome();
        RecyclerView list = list(screen);
        // The list has three rows: the asset at 0, the live stream at 1 and the remote file at 2,
        // as the other tests use them.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(ASSET, ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.audio_row_title)).getText().toString());
        // Opening the screen saves its playlist under <screen>_playlist.json in the app's files
        // directory.
        assertTrue(app.getFileStreamPath(screenName + "_playlist.json").exists());

        tapRow(screen, 0);
        // 1500 ms covers the asset's 100 ms preparation delay with room to spare.
        idle(1500);
        assertTrue(audio.isPlaying());
        assertEquals(ASSET, text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        String time = text(screen, R.id.time_current);
        idle(2000);
        // The current-time text must change within two more seconds, which shows that progress
        // updates run while the track plays.
        assertTrue(!time.equals(text(screen, R.id.time_current)));
    }

    @Test
    public void transportControls() {
        Activity screen = openFromHome();
        // Play with no current track starts at index 0.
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

        // next moves to row 1, the live stream, and prev moves back to row 0.
        screen.findViewById(R.id.next).performClick();
        idle(500);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertEquals(LIVE, text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        idle(500);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());

        // This indicator check is shared with Radio7722Test, which defines it.
        Radio7722Test.indicatorsGoRoundTheirModes(screen, audio);

        screen.findViewById(R.id.stop).performClick();
        idle(100);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void optionsMenu() {
        Activity screen = openFromHome();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With nothing played yet, going to the current track only shows the no_current_track
        // toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Both modes are chosen before any track plays, and the service must still hold them once
        // row 1 starts.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        tapRow(screen, 1);
        idle(500);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);

        shadowOf(screen).clickMenuItem(R.id.share);
        // Only the start of the text is checked: it must begin with listening_to filled with the
        // live title.
        assertTrue(sharedText(screen).startsWith(app.getString(R.string.listening_to, LIVE)));

        shadowOf(screen).clickMenuItem(R.id.stop);
        idle(100);
        assertTrue(audio.isStopped());

        // The file is deleted first, so the test shows that refresh writes it again instead of
        // finding the old one.
        app.getFileStreamPath(screenName + "_playlist.json").delete();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        idle(100);
        assertTrue(app.getFileStreamPath(screenName + "_playlist.json").exists());
        assertEquals(3, list(screen).getAdapter().getItemCount());
    }

    @Test
    public void rowMenuTrackInfoOfTheLiveStreamAndShare() throws Exception {
        Activity screen = openFromHome();
        // Track info for row 1 reads the server's status page. The title must contain the server's
        // current song, and the status line must begin with the online text.
        rowMenu(screen, 1, R.string.audio_context_menu_track_info);
        idle(100);
        assertTrue(infoText(R.id.title_text).contains("Mivorio Radio - Sample Track"));
        assertTrue(infoText(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        assertEquals("The live stream of the radio server.", infoText(R.id.description_text));

        // The row menu's share is read through sharedText, which takes the started activity off
        // the queue.
        rowMenu(screen, 1, R.string.audio_context_menu_share);
        assertTrue(sharedText(screen).contains(LIVE));
    }

    @Test
    public void rowMenuTrackInfoOfTheAsset() throws Exception {
        Activity screen = openFromHome();
        // Row 0 is the asset. Both title forms are accepted because the screens show its tag in
        // different views.
        rowMenu(screen, 0, R.string.audio_context_menu_track_info);
        idle(100);
        // the asset's title tag (the row's title is written differently)
        assertTrue(infoText(R.id.title_text).contains("Sample Track")
                || infoText(R.id.description_text).equals("Sample Track"));
    }

    @Test
    public void remoteFileShowsItsTagAndPlays() throws Exception {
        // The media is registered before the screen opens, so the player can prepare the remote
        // URL when row 2 is tapped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.radio_file_url)),
                new ShadowMediaPlayer.MediaInfo(5000, 100));
        Activity screen = openFromHome();
        rowMenu(screen, 2, R.string.audio_context_menu_track_info);
        idle(100);
        // the file's title tag, read from the server
        assertTrue(infoText(R.id.title_text).contains("Sample Track")
                || infoText(R.id.description_text).equals("Sample Track"));

        tapRow(screen, 2);
        idle(1500);
        assertTrue(audio.isPlaying());
        // While it plays, the track title shows the row's title, not the file's tag.
        assertEquals("Sample download", text(screen, R.id.track_title));
    }

    @Test
    public void stateKeptAcrossRotation() {
        Activity screen = openFromHome();
        tapRow(screen, 1);
        idle(500);
        // recreate() builds a new activity instance, so the screen is fetched from the controller
        // again once its services have run.
        controller.recreate();
        runServices();
        screen = controller.get();
        assertTrue(audio.isPlaying());
        assertEquals(LIVE, text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(3, list(screen).getAdapter().getItemCount());
    }

    @Test
    public void notificationReturnsToTheScreen() {
        Activity screen = openFromHome();
        tapRow(screen, 1);
        idle(500);
        // The first notification posted must carry a content intent that reopens this screen's
        // class.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        Intent back = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(screenClass.getName(), back.getComponent().getClassName());
        // The screen is destroyed here and controller is cleared, so tearDown does not destroy it
        // a second time.
        controller.pause().stop().destroy();
        controller = null;

        // open(back) builds a new controller from the notification's saved intent. Playback was
        // never stopped, so the service must still be playing row 1.
        Activity returned = open(back);
        idle(500);
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertEquals(LIVE, text(returned, R.id.track_title));
    }

    @Test
    public void missingAssetCannotPlay() throws Exception {
        // a saved list younger than a day is used as it is: here with an asset that is missing
        Playlist saved = new Playlist.PlaylistExpander(screenClass.getName(), screenName + "/x")
                .expand(new String[]{"missing.mp3", streamUrl}, new String[]{"Gone", "Live"},
                        new String[]{"Not in the package.", ""}, new String[]{"asset", "stream"}).build();
        // The file is saved before the screen opens, so the screen's first load finds it.
        new Playlist.PlaylistLoader(saved).save(app, screenName + "_playlist.json");
        Activity screen = openFromHome();
        // Row 0 comes from the saved file and not from the screen's built-in arrays.
        assertEquals("Gone", ((AudioListAdapter) list(screen).getAdapter()).getItem(0).title);

        tapRow(screen, 0);
        idle(500);
        // The asset is not in the package, so the service does not play, and the title shows
        // audio_error_cannot_play with the row's title.
        assertFalse(audio.isPlaying());
        assertEquals(app.getString(R.string.audio_error_cannot_play, "Gone"), text(screen, R.id.track_title));
    }

    /**
     * An unreadable status page: the station shows without its status, or (Radio7726) no dialog opens and,
     * asked again, the station shows at once.
     */
    @Test
    public void unreadableStatusPageStillShowsTheStation() throws Exception {
        Activity screen = openFromHome();
        // With the server stopped, the status page cannot be read for the whole try block. finally
        // restarts it through the retrying helper so that later tests find it.
        RadioServer.stop();
        try {
            rowMenu(screen, 1, R.string.audio_context_menu_track_info);
            idle(100);
            if (screenName.equals("Radio7726")) {
                for (Dialog shown : ShadowDialog.getShownDialogs()) {
                    assertFalse("no track info dialog", shown instanceof android.support.v7.app.AlertDialog);
                }
                rowMenu(screen, 1, R.string.audio_context_menu_track_info);
                idle(100);
                // On the second request the title is exactly LIVE, with no status text joined to
                // it.
                assertEquals(LIVE, infoText(R.id.title_text));
            } else {
                assertTrue(infoText(R.id.title_text).startsWith(LIVE));
                // The other screens still open the dialog, but they hide its status line.
                assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
            }
        } finally {
            startRadioServer();
        }
    }
}
