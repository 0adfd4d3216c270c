/*
 * Drives the audio cache service through start intents, the way a screen talks to it when unbound.
 * Tracks are fetched from a local HTTP server, deleted, and the cache map is saved to and reloaded
 * from a private file. ServicePump delivers the recorded intents to one service instance and idles
 * the main looper. Outcomes are checked through service queries, the files on disk, and the local
 * broadcasts that Broadcasts records in order. setUp makes AsyncTasks run inline so background
 * work finishes within a pump run, and tearDown undoes every piece of per-test state, static
 * registry included.
 */
package com.mivorio.dev130378.app158040;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * 40000 bytes of a fixed pattern, so a cached file can be compared byte for byte with what the
     * server sent.
     */
    private static final byte[] TRACK = CacheTestSupport.audioBytes(40000);

    private Application app;
    private HttpServer server;
    private CacheTestSupport.ServicePump pump;
    private CacheTestSupport.Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The device's part: shared storage mounted, AsyncTasks run as they are executed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        server = CacheTestSupport.startServer();
        CacheTestSupport.serve(server, "/track.mp3", 200, "audio/mpeg", TRACK);
        // An empty body makes the helper send no content, so this path is a bare 404.
        CacheTestSupport.serve(server, "/gone.mp3", 404, "text/plain", new byte[0]);
        pump = new CacheTestSupport.ServicePump();
        // Only these six actions are recorded; tests name them by the last dot-separated segment,
        // such as "SAVED".
        broadcasts = new CacheTestSupport.Broadcasts(
                "com.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED",
                "com.mivorio.dev130378.app158040.AudioCache.broadcast.ALREADY_IN_CACHE",
                "com.mivorio.dev130378.app158040.AudioCache.broadcast.DELETED",
                "com.mivorio.dev130378.app158040.AudioCache.broadcast.ERROR",
                "com.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED",
                "com.mivorio.dev130378.app158040.AudioCache.broadcast.SAVED");
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Destroying the services removes their broadcast receivers before the test's own receiver
        // is unregistered.
        pump.destroyAll();
        broadcasts.unregister();
        // The registry is static: a new process starts without it.
        AudioCacheService.registerCache(CACHE_FILE, null);
    }

    /** The intent a screen sends when the cache service is not bound. */
    private Intent cacheIntent(String action, String url) {
        // The action is the shared prefix plus a suffix such as DOWNLOAD or DELETE; the explicit
        // component lets ServicePump find the service class.
        Intent intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action." + action, null,
                app, AudioCacheService.class);
        intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", url);
        return intent;
    }

    private AudioCacheService downloadTrack(String url) throws Exception {
        // startService is only recorded by Robolectric; pump.run() delivers it, and pump.service()
        // returns the same instance so later calls see the same state.
        app.startService(cacheIntent("DOWNLOAD", url));
        pump.run();
        return pump.service(AudioCacheService.class);
    }

    @Test
    public void downloadIntentFetchesTrackIntoCache() throws Exception {
        String url = CacheTestSupport.url(server, "/track.mp3");
        AudioCacheService service = downloadTrack(url);

        assertTrue(service.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        File file = new File(service.getCachedPath(url));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertEquals(file.getAbsolutePath(), broadcasts.last("DOWNLOADED")
                .getStringExtra("com.mivorio.dev130378.app158040.extra.TO_PATH"));
    }

    @Test
    public void downloadOfCachedTrackKeepsFile() throws Exception {
        String url = CacheTestSupport.url(server, "/track.mp3");
        AudioCacheService service = downloadTrack(url);
        File file = new File(service.getCachedPath(url));
        // Moves the timestamp back 10 seconds, so any rewrite of the file by a second download
        // would show as a changed lastModified.
        long modified = file.lastModified() - 10000;
        file.setLastModified(modified);

        app.startService(cacheIntent("DOWNLOAD", url));
        pump.run();

        assertNotNull(broadcasts.last("ALREADY_IN_CACHE"));
        // A repeated DOWNLOAD of a cached URL reports READY rather than DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
        assertEquals(modified, file.lastModified());
        // no download runs, so the service leaves the foreground again
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesCachedFile() throws Exception {
        String url = CacheTestSupport.url(server, "/track.mp3");
        AudioCacheService service = downloadTrack(url);
        File file = new File(service.getCachedPath(url));

        app.startService(cacheIntent("DELETE", url));
        pump.run();

        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertEquals(file.getAbsolutePath(), broadcasts.last("DELETED")
                .getStringExtra("com.mivorio.dev130378.app158040.extra.TO_PATH"));
    }

    @Test
    public void deleteOfMissingFileOnlyClearsEntry() throws Exception {
        String url = CacheTestSupport.url(server, "/track.mp3");
        AudioCacheService service = downloadTrack(url);
        // The file is removed behind the service's back, so DELETE finds an entry but no file.
        new File(service.getCachedPath(url)).delete();

        app.startService(cacheIntent("DELETE", url));
        pump.run();

        assertFalse(service.isCached(url));
        // The entry survives with state READY and no DELETED broadcast is sent, because there was
        // nothing on disk to remove.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
        assertNull(broadcasts.last("DELETED"));
    }

    @Test
    public void failedDownloadMarksEntryError() throws Exception {
        String url = CacheTestSupport.url(server, "/gone.mp3");
        AudioCacheService service = downloadTrack(url);

        assertFalse(service.isCached(url));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        // The failure text travels in the FILE extra and includes the HTTP status.
        assertTrue(broadcasts.last("ERROR").getStringExtra("com.mivorio.dev130378.app158040.extra.FILE")
                .contains("404"));
        // No partial file is left at the path the service would have used.
        assertFalse(new File(service.getCachedPath(url)).exists());
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavedStaysUnsaved() throws Exception {
        String url = CacheTestSupport.url(server, "/track.mp3");
        // The service is created before any intent is sent and pointed at the cache file; this
        // first switch finds no file and broadcasts ERROR.
        AudioCacheService service = pump.service(AudioCacheService.class);
        service.switchFile(CACHE_FILE);
        pump.run();
        downloadTrack(url);

        Intent save = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.SAVE_CACHE", null, app,
                AudioCacheService.class);
        // The SAVE_CACHE intent goes straight to onStartCommand rather than through startService,
        // so the save starts before the state change below.
        service.onStartCommand(save, 0, 1);
        // A short pause puts the PAUSED change after the point where the first save began.
        Thread.sleep(5);
        service.setItemState(url, CacheItem.CacheState.PAUSED);
        pump.run();
        // With ONLY_IF_CHANGED set, this save writes only if a change is still unsaved; the
        // expected fifth SAVED shows the PAUSED change counted as unsaved.
        save.putExtra("com.mivorio.dev130378.app158040.extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(save, 0, 2);
        pump.run();

        // ERROR comes from the missing file on switch and DOWNLOADED plus the first SAVED come
        // from the download. The two remaining SAVED come from the plain save and the
        // ONLY_IF_CHANGED save.
        assertEquals(Arrays.asList("ERROR", "DOWNLOADED", "SAVED", "SAVED", "SAVED"), broadcasts.actions());
    }

    @Test
    public void cacheMapSurvivesServiceRestart() throws Exception {
        String url = CacheTestSupport.url(server, "/track.mp3");
        AudioCacheService service = pump.service(AudioCacheService.class);
        service.switchFile(CACHE_FILE);
        pump.run();
        downloadTrack(url);
        // First run: no cache file yet (reported as ERROR), then the download is saved.
        assertEquals(Arrays.asList("ERROR", "DOWNLOADED", "SAVED"), broadcasts.actions());
        // getFileStreamPath resolves the name in the app's private files directory, where the map
        // was written.
        assertTrue(app.getFileStreamPath(CACHE_FILE).exists());

        // The process goes: the service and the static registry with it.
        pump.destroyAll();
        // Passing null clears the static registry entry for this file, as a new process would
        // start without it.
        AudioCacheService.registerCache(CACHE_FILE, null);

        AudioCacheService restarted = pump.service(AudioCacheService.class);
        restarted.switchFile(CACHE_FILE);
        pump.run();

        // The new instance reads the map back from the file: LOADED is broadcast, and the entry
        // keeps state DOWNLOADED and its file contents.
        assertNotNull(broadcasts.last("LOADED"));
        assertTrue(restarted.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getItem(url).state);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(restarted.getCachedPath(url)).toPath()));
    }
}
