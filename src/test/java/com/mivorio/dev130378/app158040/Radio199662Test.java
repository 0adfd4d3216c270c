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
import org.robolectric.shadows.ShadowToast;

/** Radio199662's own nested callbacks, in Radio199660GroupTest's setting (its sandbox and dialogs). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radio199660GroupTest.ManagedDialogs.class, instrumentedPackages = "com.mivorio.dev130378.app158040.radio199660group")
public class Radio199662Test {

    private final Radio199660GroupTest group = new Radio199660GroupTest("Radio199662");

    @Before
    public void setUp() throws Exception {
        group.setUp();
    }

    @After
    public void tearDown() {
        group.tearDown();
    }

    /**
     * StreamInfoCallback shows the station without its status when the status page fails, and so does the
     * screen rebuilt on rotation; MissingItemCallback ends a lookup without an item in a toast.
     */
    @Test
    public void callbacks() throws Exception {
        Activity screen = group.openFromHome();
        playlist(screen).getItem(1).uri = unansweredUrl();
        group.chooseFromRowMenu(screen, 1, R.string.audio_context_menu_track_info);
        assertEquals("Mivorio live radio", dialogText(R.id.title_text));
        assertEquals(null, dialogText(R.id.shoutcast_text));

        group.controller.recreate();
        group.idle(500);
        assertEquals("Mivorio live radio", dialogText(R.id.title_text));
        assertEquals(null, dialogText(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().cancel();

        group.controller.get().showDialog(3);
        group.idle(500);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
