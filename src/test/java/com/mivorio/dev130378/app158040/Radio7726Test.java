/*
 * Checks Radio7726's track info for rows whose assets are not in the package, reusing
 * Radio5356GroupTest's fixture for the "Radio7726" screen. The test saves a two-row playlist,
 * opens the screen from the home list and picks the track-info menu item on each row. The first
 * row has a description, so a dialog shows it with the artist hidden. The second row's description
 * is empty, so a toast says no info is available. setUp and tearDown hand off to the group
 * fixture, which holds the app, services and looper state the test uses.
 */
package com.mivorio.dev130378.app158040;

import static com.mivorio.dev130378.app158040.Radio5356GroupTest.infoText;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Radio7726's own track info, in Radio5356GroupTest's setting. */
@RunWith(RobolectricTestRunner.class)
public class Radio7726Test {

    /**
     * A fresh fixture is built for each test; this class is not run through the group's
     * parameters.
     */
    private Radio5356GroupTest group;

    @Before
    public void setUp() throws Exception {
        group = new Radio5356GroupTest("Radio7726");
        // The group's setUp is called by hand, because JUnit runs only this class's own @Before
        // method.
        group.setUp();
    }

    @After
    public void tearDown() throws Exception {
        group.tearDown();
    }

    /** An asset without info shows its description alone, or says there is no info. */
    @Test
    public void trackInfoOfAMissingAssetIsItsDescriptionOrAToast() throws Exception {
        // Both rows are of type "asset" and name files the package lacks. Only the first row has a
        // non-empty description, so the two rows take different paths.
        Playlist saved = new Playlist.PlaylistExpander(Radio7726.class.getName(), "Radio7726/x")
                .expand(new String[]{"missing.mp3", "gone.mp3"}, new String[]{"Gone", "Also gone"},
                        new String[]{"Not in the package.", ""}, new String[]{"asset", "asset"}).build();
        // The playlist is saved under the screen's playlist file before the screen opens, so the
        // screen loads these rows.
        new Playlist.PlaylistLoader(saved).save(group.app, "Radio7726_playlist.json");
        Activity screen = group.openFromHome();

        group.rowMenu(screen, 0, R.string.audio_context_menu_track_info);
        group.idle(100);
        assertEquals("Not in the package.", infoText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());

        // The first dialog is dismissed so that the second lookup is checked by its toast alone.
        ShadowDialog.getLatestDialog().dismiss();
        group.rowMenu(screen, 1, R.string.audio_context_menu_track_info);
        group.idle(100);
        assertEquals(group.app.getString(R.string.audio_track_info_unavailable), ShadowToast.getTextOfLatestToast());
    }
}
