/*
 * Tests FileDownloader, an intent service that copies a URL to a local path and reports by local
 * broadcast. A local server offers a 5 MiB track whose hits are counted, a slow path that stalls
 * halfway until the test releases a latch, a 404 and an HTML page. Every request targets
 * files/downloads/track.mp3. Most tests call onHandleIntent on the test thread and then idle the
 * looper so the queued broadcasts arrive. The cancel test goes through onStartCommand instead, so
 * the download runs off the test thread, and polls with waitFor.
 */
package com.mivorio.dev130378.app158040;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final String PREFIX = "com.mivorio.dev130378.app158040.";
    /**
     * 5 * 1024 * 1024 = 5242880 bytes, large enough to produce several progress broadcasts.
     */
    private static final byte[] TRACK = CacheTestSupport.audioBytes(5 * 1024 * 1024);

    private Application app;
    private HttpServer server;
    private CacheTestSupport.Broadcasts broadcasts;
    /**
     * Counted per request to /track.mp3, so a test can prove the server was never contacted.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Released by the cancel test or by tearDown, so a stalled slow handler does not wait out its
     * full timeout.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    private File target;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = CacheTestSupport.startServer();
        server.createContext("/track.mp3", exchange -> {
            hits.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
            }
        });
        // Sends the first 2.5 MB, then waits for the test before sending the rest.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // 2560 * 1024 = 2621440 bytes, exactly half of TRACK.
                out.write(TRACK, 0, 2560 * 1024);
                out.flush();
                // Waits at most 20 seconds, then writes the second half whether or not the latch
                // was released.
                releaseSlow.await(20, TimeUnit.SECONDS);
                out.write(TRACK, 2560 * 1024, TRACK.length - 2560 * 1024);
            } catch (Exception e) {
                // the client went away
            }
        });
        CacheTestSupport.serve(server, "/gone.mp3", 404, "text/plain", new byte[0]);
        CacheTestSupport.serve(server, "/page", 200, "text/html; charset=utf-8",
                "<html></html>".getBytes(StandardCharsets.UTF_8));
        broadcasts = new CacheTestSupport.Broadcasts(FileDownloader.BROADCAST_DOWNLOADING,
                FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_DOWNLOADED,
                FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR);
        target = new File(app.getFilesDir(), "downloads/track.mp3");
    }

    @After
    public void tearDown() {
        // Released before stopping the server, so a slow handler still waiting finishes instead of
        // holding on for up to 20 seconds.
        releaseSlow.countDown();
        server.stop(0);
        broadcasts.unregister();
    }

    private Intent request(String path) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, CacheTestSupport.url(server, path));
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath());
        // The cancel intent below carries a timestamp of its own as well.
        intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
        return intent;
    }

    /** Runs the request as the service's worker thread does, then delivers the broadcasts. */
    private void download(Intent intent) {
        // A new service per download; onHandleIntent is called directly, so the whole transfer
        // happens before this method returns.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onHandleIntent(intent);
        // Broadcasts sent during the download are delivered when the main looper idles.
        CacheTestSupport.idle();
    }

    @Test
    public void downloadReportsProgress() throws Exception {
        download(request("/track.mp3"));

        assertEquals("DOWNLOADING", broadcasts.actions().get(0));
        assertEquals("DOWNLOADED", broadcasts.actions().get(broadcasts.actions().size() - 1));
        List<Long> progress = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            if (FileDownloader.BROADCAST_PROGRESS.equals(intent.getAction())) {
                progress.add(intent.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, -1));
                assertEquals(TRACK.length, intent.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, -1));
            }
        }
        assertTrue(progress.size() >= 3);
        List<Long> sorted = new ArrayList<>(progress);
        Collections.sort(sorted);
        // Comparing with a sorted copy shows the reported byte counts never go backwards.
        assertEquals(sorted, progress);
        // The last progress report equals the full length, 5242880.
        assertEquals(Long.valueOf(TRACK.length), progress.get(progress.size() - 1));
        assertArrayEquals(TRACK, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Intent intent = request("/slow.mp3");
        // IntentService queues the intent for its worker thread, so this call returns while the
        // download is still running.
        downloader.onStartCommand(intent, 0, 1);
        // A first progress broadcast means the transfer is underway and the server has stalled at
        // the halfway point.
        waitFor(() -> broadcasts.last("PROGRESS") != null);

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        // The cancel names the running download by the same FROM_URI.
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, intent.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
        downloader.onStartCommand(cancel, 0, 2);
        // Releasing the server lets a blocked read return, so the downloader can notice the cancel
        // and stop.
        releaseSlow.countDown();
        // One CANCELLED when the cancel is taken, one when the download has stopped.
        waitFor(() -> Collections.frequency(broadcasts.actions(), "CANCELLED") == 2);

        assertNull(broadcasts.last("DOWNLOADED"));
        // The cancelled download leaves no file at the target path.
        assertFalse(target.exists());
    }

    @Test
    public void existingFileKeptWithoutOverwrite() throws Exception {
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        Intent intent = request("/track.mp3");
        // With OVERWRITE false, an existing target file decides the outcome before any request is
        // made.
        intent.putExtra(FileDownloader.EXTRA_OVERWRITE, false);

        download(intent);

        // Only DOWNLOADED is broadcast, with no DOWNLOADING or PROGRESS; zero hits and the
        // unchanged text show the file was neither fetched nor rewritten.
        assertEquals(Collections.singletonList("DOWNLOADED"), broadcasts.actions());
        assertEquals(0, hits.get());
        assertEquals("kept", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void failedDownloadsReportError() throws Exception {
        download(request("/gone.mp3"));
        // The error message for an HTTP failure includes the status code.
        assertTrue(broadcasts.last("ERROR").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));

        Intent page = request("/page");
        // The page is served as "text/html; charset=utf-8", yet the test expects rejection for the
        // bare "text/html" entry.
        page.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                new ArrayList<>(Collections.singletonList("text/html")));
        download(page);
        assertEquals("Unacceptable content-type.",
                broadcasts.last("ERROR").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        // A rejected response writes nothing to the target.
        assertFalse(target.exists());

        Intent noTarget = request("/track.mp3");
        // Without a target path the request is refused with the invalid-parameters string
        // resource.
        noTarget.removeExtra(FileDownloader.EXTRA_TO_PATH);
        download(noTarget);
        assertEquals(app.getString(R.string.error_invalid_parameters),
                broadcasts.last("ERROR").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        // None of the three requests produced a DOWNLOADED broadcast.
        assertFalse(broadcasts.actions().contains("DOWNLOADED"));
    }

    private interface Condition {
        boolean met();
    }

    /**
     * Polls every 20 ms for up to 20 seconds, idling the main looper each round so broadcasts
     * posted from the worker thread are delivered; it fails with AssertionError on timeout.
     */
    private static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            CacheTestSupport.idle();
            if (condition.met()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
