/*
 * Tests Radio136601's track-info listeners through the shared group harness. A
 * Radio199660GroupTest built for this screen does the setup, the teardown, the opening from the
 * home screen and the row menu choices. This class repeats the group's Config so it runs in the
 * same sandbox with the same dialog shadow. Each check rewrites one track's uri in the screen's
 * playlist before choosing track info.
 */
package com.mivorio.dev130378.app158040;

import static com.mivorio.dev130378.app158040.Radio199660GroupTest.dialogText;
import static com.mivorio.dev130378.app158040.Radio199660GroupTest.playlist;
import static com.mivorio.dev130378.app158040.Radio199660GroupTest.unansweredUrl;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Radio136601's own listeners, in Radio199660GroupTest's setting (its sandbox and dialogs). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radio199660GroupTest.ManagedDialogs.class, instrumentedPackages = "com.mivorio.dev130378.app158040.radio199660group")
public class Radio136601Test {

    /**
     * JUnit never runs this helper on its own; setUp and tearDown are forwarded so that its
     * services, radio server and activities exist for this test.
     */
    private final Radio199660GroupTest group = new Radio199660GroupTest("Radio136601");

    @Before
    public void setUp() throws Exception {
        group.setUp();
    }

    @After
    public void tearDown() {
        group.tearDown();
    }

    /**
     * AudioInfoListener takes the list title for a file whose tags have none, StreamInfoListener shows a
     * station whose status page fails at once.
     */
    @Test
    public void listeners() throws Exception {
        Activity screen = group.openFromHome();
        // README.txt is read as a file without a title tag, so the list title fills the title row
        // and no artist row shows.
        playlist(screen).getItem(0).uri = "README.txt";
        group.chooseFromRowMenu(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals("Sample track", dialogText(R.id.title_text));
        assertEquals(null, dialogText(R.id.artist_text));
        ShadowDialog.getLatestDialog().cancel();

        // A port where nothing listens, so the status request fails and the status row stays
        // hidden.
        playlist(screen).getItem(1).uri = unansweredUrl();
        group.chooseFromRowMenu(screen, 1, R.string.audio_context_menu_track_info);
        assertEquals("Mivorio live radio", dialogText(R.id.title_text));
        assertEquals(null, dialogText(R.id.shoutcast_text));
    }
}
