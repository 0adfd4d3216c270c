/*
 * Checks, in one self-contained test, that Radio71092's track info for podcast_episode.mp3 shows
 * the file's size, bit rate, duration and minutes. The test binds a real AudioService and the
 * audio cache, builds the screen and runs its playlist manager through runServices. It then
 * selects the track info entry as a RoboMenuItem and reads the latest dialog. There is no setUp or
 * tearDown; the cache bound at the start is destroyed at the test's end.
 */
package com.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Radio71092's own job: its file info shows the file's size, bit rate, duration and podcast minutes. */
@RunWith(RobolectricTestRunner.class)
public class Radio71092Test {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the playlist manager the screen started (the device's part). */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        // The loop runs at most 20 rounds. Only intents for a class whose name ends in
        // _PlaylistManager are run; the others are taken off the queue and dropped.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String target = next.getComponent().getClassName();
            if (target.endsWith("_PlaylistManager")) {
                // A new manager is built for each intent.
                IntentService manager = Robolectric.buildIntentService(
                        (Class<? extends IntentService>) Class.forName(target)).create().get();
                // The method is looked up on IntentService, where it is declared, so this works
                // for any manager class. invoke still dispatches to the subclass's override, on
                // the test thread.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, next);
            }
        }
    }

    @Test
    public void aPodcastsTrackInfoShowsItsSizeBitRateDurationAndMinutes() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the screen binds to the real services
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
        AudioCacheService cache = CacheTestSupport.bindAudioCache(app);
        Activity activity = Robolectric.buildActivity(Radio71092.class).setup().get();
        runServices();
        // The row index is the file's position in the screen's track file array; it is -1 if the
        // name is not in that array.
        int episode = Arrays.asList(app.getResources().getStringArray(R.array.Radio71092_track_files))
                .indexOf("podcast_episode.mp3");
        // the row menu's track info entry: group 6, the row's index as its id
        RoboMenuItem trackInfo = new RoboMenuItem(episode);
        // Group 6 selects the track info entry, and the item id names the row.
        trackInfo.setGroupId(6);
        activity.onContextItemSelected(trackInfo);
        runServices();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // podcast_episode.mp3: 60508 bytes, a minute at 8 kbit/s, genre Podcast
        String quality = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        // Only the size and rate in parentheses and the trailing 1:00 are checked, so any wording
        // before them may change.
        assertTrue(quality, quality.contains("(0.06 MB, 8 " + activity.getString(R.string.m_kb_per_second) + ")"));
        assertTrue(quality, quality.endsWith("1:00"));
        // The description is the track's text followed by its minutes, 1 for the one-minute
        // episode.
        assertEquals("A sample podcast episode, " + activity.getString(R.string.m_minutes, "1"),
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // The cache is destroyed last, so each run starts with a fresh cache service.
        cache.onDestroy();
    }
}
