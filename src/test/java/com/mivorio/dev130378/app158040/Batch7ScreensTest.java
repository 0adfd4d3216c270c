package com.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The radio screens of issue 7, each run through the jobs of a radio screen from its intent. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Batch7ScreensTest {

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

    private final String screen;

    public Batch7ScreensTest(String screen) {
        this.screen = screen;
    }

    private AudioService audioService;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the screens bind to the real services
        Application app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        ComponentName name = new ComponentName(app, AudioService.class);
        for (String action : new String[] {null, AudioService.ACTION_START, AudioService.ACTION_PLAY,
                AudioService.ACTION_PAUSE, AudioService.ACTION_STOP, AudioService.ACTION_NEXT,
                AudioService.ACTION_PREVIOUS}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, AudioService.class), name, audioService.onBind(null));
        }
        cache = CacheTestSupport.bindAudioCache(app);
    }

    @After
    public void tearDown() {
        cache.onDestroy();
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> start() throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>)
                Class.forName("com.mivorio.dev130378.app158040." + screen);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The stand-in radio server; a test run of another worktree on this machine may already serve its port. */
    private static void startRadioServer(Activity activity) throws Exception {
        try {
            RadioServer.start(activity.getString(R.string.radio_stream_url));
        } catch (java.net.BindException alreadyServed) {
            // the same stand-in answers on that port
        }
    }

    private static RoboMenuItem rowMenuItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void listsItsTracks() throws Exception {
        Activity activity = start().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void showsTheLiveStreamsStatus() throws Exception {
        Activity activity = start().get();
        startRadioServer(activity);
        activity.onContextItemSelected(rowMenuItem(6, 1));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView status = (TextView) dialog.findViewById(R.id.shoutcast_text);
        assertTrue(status.getText().toString(),
                status.getText().toString().contains(activity.getString(R.string.metadata_status_online)));
    }

    @Test
    public void showsTheAssetsTrackInfo() throws Exception {
        Activity activity = start().get();
        activity.onContextItemSelected(rowMenuItem(6, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // the screens show the asset row's own title in the info dialog
        TextView title = (TextView) dialog.findViewById(R.id.title_text);
        assertTrue(title.getText().toString().startsWith("Sample track"));
    }
}
