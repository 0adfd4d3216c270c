/*
 * Checks that Radio25449's own PlaylistManager, given an EXPAND intent, installs a new expanded
 * playlist that keeps the current index. The test builds a playlist from the screen's four track
 * arrays and installs it as current. It then calls the IntentService's protected onHandleIntent by
 * reflection on a service built by Robolectric, so the intent is handled at once on the test
 * thread. Radio31865GroupTest supplies the application and the setup.
 */
package com.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Intent;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Radio25449's own PlaylistManager, in Radio31865GroupTest's setting. */
@RunWith(RobolectricTestRunner.class)
public class Radio25449Test {

    private final Radio31865GroupTest group = new Radio31865GroupTest("Radio25449");

    @Before
    public void setUp() throws Exception {
        group.setUp();
    }

    @After
    public void tearDown() {
        group.tearDown();
    }

    /** Its PlaylistManager's EXPAND keeps the list's current track. */
    @Test
    public void expandsKeepingTheCurrentTrack() throws Exception {
        // The base list comes from the same four arrays the intent names.
        Playlist base = new Playlist.PlaylistExpander(Radio25449.class.getName(), "Radio25449/x")
                .addTracks(group.app, R.array.Radio25449_track_files, R.array.Radio25449_track_titles,
                        R.array.Radio25449_track_descriptions, R.array.Radio25449_track_types)
                .build();
        // Index 2 is not the first row, so a result that went back to index 0 would fail the last
        // assertion.
        base.setCurrentIndex(2);
        Radio25449_PlaylistManager.setCurrentPlaylist(base);
        // The extra keys are spelled out in full, and each key carries an array resource id.
        String extra = "com.mivorio.dev130378.app158040.PlaylistManager.extra.";
        Intent expand = new Intent(Radio25449_PlaylistManager.ACTION_PREFIX + "action.EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.Radio25449_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Radio25449_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Radio25449_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Radio25449_track_types);
        Radio25449_PlaylistManager manager =
                Robolectric.buildIntentService(Radio25449_PlaylistManager.class).create().get();
        // onHandleIntent is protected, so it is reached through reflection and runs directly, with
        // no worker thread.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, expand);

        Playlist expanded = Radio25449_PlaylistManager.getCurrentPlaylist();
        // Reference inequality shows that a new Playlist object was installed rather than the base
        // being reused.
        assertTrue(expanded != base);
        assertTrue(expanded.getItem(1).type.isLiveStream());
        // The current index set on the base, 2, survives the expansion.
        assertEquals(2, expanded.getCurrentIndex());
    }
}
