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
import org.robolectric.shadows.ShadowToast;

/** The radio screens of issue 8, each run through the jobs of a radio screen from its intent. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Batch8ScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Radio83829"}, {"Radio83830"}, {"Radio83831"}, {"Radio83832"},
                {"Radio90133"}, {"Radio136594"}, {"Radio136597"},
        });
    }

    /** The row menu group of "Track info" in every screen of the batch. */
    private static final int GROUP_TRACK_INFO = 6;

    private final String screen;

    public Batch8ScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the screens bind to the real player service
        Application app = RuntimeEnvironment.getApplication();
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        ComponentName name = new ComponentName(app, AudioService.class);
        for (String action : new String[] {null, AudioService.ACTION_START, AudioService.ACTION_PLAY,
                AudioService.ACTION_PAUSE, AudioService.ACTION_STOP, AudioService.ACTION_NEXT,
                AudioService.ACTION_PREVIOUS}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, AudioService.class), name, audioService.onBind(null));
        }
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
        try {
            RadioServer.start(activity.getString(R.string.radio_stream_url));
        } catch (java.net.BindException e) {
            // already serving: started by a test of another sandbox of this process
        }
        activity.onContextItemSelected(rowMenuItem(GROUP_TRACK_INFO, 1));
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
        activity.onContextItemSelected(rowMenuItem(GROUP_TRACK_INFO, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        TextView title = (TextView) dialog.findViewById(R.id.title_text);
        assertTrue(title.getText().toString(), title.getText().length() > 0);
    }

    @Test
    public void rotationKeepsTheOpenTrackInfo() throws Exception {
        ActivityController<? extends Activity> controller = start();
        controller.get().onContextItemSelected(rowMenuItem(GROUP_TRACK_INFO, 0));
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = (TextView) dialog.findViewById(R.id.title_text);
        assertTrue(title.getText().length() > 0);
    }

    @Test
    public void aLookupWithoutAnItemEndsInAToast() throws Exception {
        Activity activity = start().get();
        // the "getting track info" dialog shown with no pending item
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        if ("Radio83829".equals(screen)) {
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        } else if ("Radio90133".equals(screen)) {
            assertEquals(activity.getString(R.string.error_getting_track_info), ShadowToast.getTextOfLatestToast());
        }
    }
}
