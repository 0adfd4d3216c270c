package com.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Issue 9's screens: each does Radio7722's jobs, from the home screen on. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Batch9ScreensTest {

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

    private final String screenName;
    private final Application app = RuntimeEnvironment.getApplication();
    private String streamUrl;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> controller;

    public Batch9ScreensTest(String screenName) {
        this.screenName = screenName;
    }

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        streamUrl = app.getString(R.string.radio_stream_url);
        startRadioServer();
        // the device's part: the media the player is given (the asset is known by its offset in the package)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamUrl), new ShadowMediaPlayer.MediaInfo(86400000, 200));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = app.getAssets().openFd("sample_track.mp3")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                    new ShadowMediaPlayer.MediaInfo(5000, 100));
        }
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
        cache = CacheTestSupport.bindAudioCache(app);
    }

    /** The stand-in radio server; another test process may hold its port for a while. */
    private void startRadioServer() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                RadioServer.start(streamUrl);
                return;
            } catch (java.net.BindException e) {
                if (attempt == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @After
    public void tearDown() {
        DataSource.reset();
        cache.onDestroy();
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> screenClass() throws Exception {
        return (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screenName);
    }

    /** Runs the services the app started (the device's part), until none is left. */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String target = next.getComponent().getClassName();
            if (target.equals(AudioService.class.getName())) {
                audio.onStartCommand(next, 0, i);
            } else if (target.endsWith("_PlaylistManager")) {
                IntentService manager = Robolectric.buildIntentService(
                        (Class<? extends IntentService>) Class.forName(target)).create().get();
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

    private void idle(long millis) throws Exception {
        runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runServices();
    }

    /** The home screen's entry opens the screen. */
    private Activity openFromHome() throws Exception {
        Home000 home = Robolectric.buildActivity(Home000.class).setup().get();
        String[] entries = home.getResources().getStringArray(R.array.home_screens);
        int position = Arrays.asList(entries).indexOf(screenName);
        ListView list = (ListView) home.findViewById(R.id.home_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screenName, started.getComponent().getShortClassName().replaceFirst("^.*\\.", ""));
        return open(started);
    }

    private Activity open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(screenClass(), intent).setup();
        runServices();
        return controller.get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static void tapRow(Activity screen, int position) {
        list(screen).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void listShowsTracksAndARowPlays() throws Exception {
        Activity screen = openFromHome();
        RecyclerView list = list(screen);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Sample track", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.audio_row_title)).getText().toString());

        tapRow(screen, 0);
        idle(1500);
        assertTrue(audio.isPlaying());
        assertEquals("Sample track", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void transportButtonsAndRotation() throws Exception {
        Activity screen = openFromHome();
        tapRow(screen, 0);
        idle(1500);
        assertTrue(audio.isPlaying());

        screen.findViewById(R.id.pause).performClick();
        idle(500);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.play).performClick();
        idle(500);
        assertTrue(audio.isPlaying());

        screen.findViewById(R.id.next).performClick();
        idle(1500);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        screen.findViewById(R.id.prev).performClick();
        idle(1500);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());

        // rotation: the new instance shows the same list and the playing track
        controller.recreate();
        idle(500);
        screen = controller.get();
        assertEquals(2, list(screen).getAdapter().getItemCount());
        assertEquals("Sample track", text(screen, R.id.track_title));

        screen.findViewById(R.id.stop).performClick();
        idle(500);
        assertTrue(audio.isStopped());
    }
}
