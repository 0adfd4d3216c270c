package com.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The jobs' scenario on each screen of issue 6, started from the home screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Batch6ScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Radio10325"}, {"Radio5356"}, {"Radio5358"}, {"Radio5360"}, {"Radio6254"}, {"Radio7724"}, {"Radio7726"}});
    }

    private final String screenName;
    private final Class<? extends Activity> screenClass;
    private final Class<?> managerClass;

    @SuppressWarnings("unchecked")
    public Batch6ScreensTest(String screenName) throws ClassNotFoundException {
        this.screenName = screenName;
        String prefix = Batch6ScreensTest.class.getPackage().getName() + ".";
        screenClass = (Class<? extends Activity>) Class.forName(prefix + screenName);
        managerClass = Class.forName(prefix + screenName + "_PlaylistManager");
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private String streamUrl;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        streamUrl = app.getString(R.string.radio_stream_url);
        RadioServer.start(streamUrl);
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

    @After
    public void tearDown() {
        DataSource.reset();
        cache.onDestroy();
    }

    /** Runs the services the app started (the device's part), until none is left. */
    private void runServices() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String target = next.getComponent().getClassName();
            if (target.equals(AudioService.class.getName())) {
                audio.onStartCommand(next, 0, i);
            } else if (target.equals(managerClass.getName())) {
                runManager(next, i);
            }
        }
    }

    /** The screen's PlaylistManager (an IntentService) handles one intent; CANCEL goes through onStartCommand. */
    private void runManager(Intent intent, int startId) {
        try {
            IntentService manager = (IntentService) Robolectric.buildService(managerClass.asSubclass(IntentService.class))
                    .create().get();
            if (intent.getAction() != null && intent.getAction().endsWith(".action.CANCEL")) {
                manager.onStartCommand(intent, 0, startId);
            } else {
                Method handle = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, intent);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void idle(long millis) {
        runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runServices();
    }

    /** The home screen's entry opens the screen. */
    private Activity openFromHome() {
        Home000 home = Robolectric.buildActivity(Home000.class).setup().get();
        String[] entries = home.getResources().getStringArray(R.array.home_screens);
        int position = java.util.Arrays.asList(entries).indexOf(screenName);
        ListView list = (ListView) home.findViewById(R.id.home_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent started = shadowOf(home).getNextStartedActivity();
        return open(started);
    }

    private Activity open(Intent intent) {
        controller = Robolectric.buildActivity(screenClass, intent).setup();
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
    public void listShowsTracksAndARowPlays() {
        Activity screen = openFromHome();
        RecyclerView list = list(screen);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Sample Track", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.audio_row_title)).getText().toString());

        tapRow(screen, 0);
        idle(1500);
        assertTrue(audio.isPlaying());
        assertEquals("Sample Track", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        String time = text(screen, R.id.time_current);
        idle(2000);
        assertTrue(!time.equals(text(screen, R.id.time_current)));
    }
}
