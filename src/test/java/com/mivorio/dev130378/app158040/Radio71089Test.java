/*
 * Runs one Radio71089 test inside a Radio31865GroupTest instance built for that screen. It
 * delegates setUp and tearDown to that instance and reuses its helpers to open the screen and pick
 * a row menu entry.
 */
package com.mivorio.dev130378.app158040;

import static com.mivorio.dev130378.app158040.Radio31865GroupTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Radio71089's own status lookup, in Radio31865GroupTest's setting. */
@RunWith(RobolectricTestRunner.class)
public class Radio71089Test {

    /**
     * The group instance is built per test and is never run by a runner of its own; this class
     * only borrows its setting.
     */
    private final Radio31865GroupTest group = new Radio31865GroupTest("Radio71089");

    @Before
    public void setUp() throws Exception {
        group.setUp();
    }

    @After
    public void tearDown() {
        group.tearDown();
    }

    /** Its StreamInfoCallback keeps the stream whose status page failed and shows the station without it. */
    @Test
    public void keepsTheFailedStreamAndShowsTheStation() throws Exception {
        Radio71089 activity = (Radio71089) group.openFromHome();
        AudioItem stream = ((AudioListAdapter) list(activity).getAdapter()).getItem(1);
        // Row 1's item is changed in place to a URI whose status page the test expects to fail,
        // before its menu is used.
        stream.uri = "http://localhost:1/stream";
        group.chooseFromRowMenu(activity, 1, R.string.audio_context_menu_track_info);
        // lastBadHtml must hold exactly the changed URI. The dialog must still show, with the
        // row's title.
        assertEquals("http://localhost:1/stream", activity.lastBadHtml);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals("Live radio", ((TextView) shown.findViewById(R.id.title_text)).getText().toString());
    }
}
