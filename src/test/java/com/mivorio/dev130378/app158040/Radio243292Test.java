/*
 * Drives Radio243292 through the shared harness in Radio199660GroupTest, which owns the sandbox
 * setup, the screen opening and the row menu, and checks two error paths of its track-info lookup.
 * The first is an asset row whose file cannot be opened. The second is the lookup's progress
 * dialog opened with no item. Each check reads the dialog text, the latest toast and the logged
 * event through the harness's static helpers.
 */
package com.mivorio.dev130378.app158040;

import static com.mivorio.dev130378.app158040.Radio199660GroupTest.dialogText;
import static com.mivorio.dev130378.app158040.Radio199660GroupTest.loggedEvent;
import static com.mivorio.dev130378.app158040.Radio199660GroupTest.playlist;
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

/** Radio243292's own runnables, in Radio199660GroupTest's setting (its sandbox and dialogs). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radio199660GroupTest.ManagedDialogs.class, instrumentedPackages = "com.mivorio.dev130378.app158040.radio199660group")
public class Radio243292Test {

    /**
     * The harness is built with this screen's name, so openFromHome and the row menu work on
     * Radio243292.
     */
    private final Radio199660GroupTest group = new Radio199660GroupTest("Radio243292");

    @Before
    public void setUp() throws Exception {
        // The harness's setUp must run before openFromHome.
        group.setUp();
    }

    @After
    public void tearDown() {
        group.tearDown();
    }

    /** ErrorInfoRunnable (an asset it cannot open), ToastErrorRunnable (no item). */
    @Test
    public void errorRunnables() throws Exception {
        Activity screen = group.openFromHome();
        // The row keeps its title but now names an asset that cannot be opened, so the dialog
        // still shows the title while the error event is logged.
        playlist(screen).getItem(0).uri = "missing.mp3";
        group.chooseFromRowMenu(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals("Sample track", dialogText(R.id.title_text));
        assertTrue(loggedEvent("Radio / Show Track Info / Error (AssetFileDescriptor)"));
        ShadowDialog.getLatestDialog().cancel();

        // the lookup's progress dialog shown without an item
        screen.showDialog(3);
        // Lets the lookup run and post its toast before the assertions read it.
        group.idle(500);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The progress dialog is gone once the lookup ends without an item.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(loggedEvent("Radio / Show Track Info / Error (AudioItem null)"));
    }
}
