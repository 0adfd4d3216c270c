package com.mivorio.dev130378.app158040;

import static com.mivorio.dev130378.app158040.Batch9ScreensTest.dialogText;
import static com.mivorio.dev130378.app158040.Batch9ScreensTest.loggedEvent;
import static com.mivorio.dev130378.app158040.Batch9ScreensTest.playlist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Radio243292's own runnables, in Batch9ScreensTest's setting (its sandbox and dialogs). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Batch9ScreensTest.ManagedDialogs.class, instrumentedPackages = "com.mivorio.dev130378.app158040.batch9")
public class Radio243292Test {

    private final Batch9ScreensTest batch = new Batch9ScreensTest("Radio243292");

    @Before
    public void setUp() throws Exception {
        batch.setUp();
    }

    @After
    public void tearDown() {
        batch.tearDown();
    }

    /** ErrorInfoRunnable (an asset it cannot open), ToastErrorRunnable (no item). */
    @Test
    public void errorRunnables() throws Exception {
        Activity screen = batch.openFromHome();
        playlist(screen).getItem(0).uri = "missing.mp3";
        batch.chooseFromRowMenu(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals("Sample track", dialogText(R.id.title_text));
        assertTrue(loggedEvent("Radio / Show Track Info / Error (AssetFileDescriptor)"));
        ShadowDialog.getLatestDialog().cancel();

        // the lookup's progress dialog shown without an item
        screen.showDialog(3);
        batch.idle(500);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(loggedEvent("Radio / Show Track Info / Error (AudioItem null)"));
    }
}
