package com.mivorio.dev130378.app158040;

import static com.mivorio.dev130378.app158040.Batch9ScreensTest.dialogText;
import static com.mivorio.dev130378.app158040.Batch9ScreensTest.playlist;
import static com.mivorio.dev130378.app158040.Batch9ScreensTest.unansweredUrl;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Radio136601's own listeners, in Batch9ScreensTest's setting (its sandbox and dialogs). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Batch9ScreensTest.ManagedDialogs.class, instrumentedPackages = "com.mivorio.dev130378.app158040.batch9")
public class Radio136601Test {

    private final Batch9ScreensTest batch = new Batch9ScreensTest("Radio136601");

    @Before
    public void setUp() throws Exception {
        batch.setUp();
    }

    @After
    public void tearDown() {
        batch.tearDown();
    }

    /**
     * AudioInfoListener takes the list title for a file whose tags have none, StreamInfoListener shows a
     * station whose status page fails at once.
     */
    @Test
    public void listeners() throws Exception {
        Activity screen = batch.openFromHome();
        playlist(screen).getItem(0).uri = "README.txt";
        batch.chooseFromRowMenu(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals("Sample track", dialogText(R.id.title_text));
        assertEquals(null, dialogText(R.id.artist_text));
        ShadowDialog.getLatestDialog().cancel();

        playlist(screen).getItem(1).uri = unansweredUrl();
        batch.chooseFromRowMenu(screen, 1, R.string.audio_context_menu_track_info);
        assertEquals("Mivorio live radio", dialogText(R.id.title_text));
        assertEquals(null, dialogText(R.id.shoutcast_text));
    }
}
