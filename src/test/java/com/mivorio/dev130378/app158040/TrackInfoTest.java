package com.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> results = new ArrayList<>();
    private HttpServer web;

    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopWebServer() {
        if (web != null) {
            web.stop(0);
        }
    }

    /** A web server on localhost answering every path with the given status and body. */
    private String serve(int status, byte[] body) throws Exception {
        web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        web.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        return "http://localhost:" + web.getAddress().getPort();
    }

    private void run(TrackInfoTask<String> task, String url) {
        task.execute(url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private final StreamInfoTask.DownloadListener2 downloadListener =
            new StreamInfoTask.DownloadListener2() {
                @Override
                public void onStreamInfo(StreamInfo info) {
                    results.add(info);
                }

                @Override
                public void onError(String html, int status) {
                    results.add(html + " " + status);
                }
            };

    @Test
    public void liveStreamInfoComesFromTheRadioServersStatusPage() throws Exception {
        String streamUrl = context.getString(R.string.radio_stream_url);
        RadioServer.stop();
        RadioServer.start(streamUrl);
        HttpURLConnection listener = (HttpURLConnection) new URL(streamUrl).openConnection();
        InputStream audio = listener.getInputStream();
        assertEquals("audio/mpeg", listener.getContentType());
        audio.read();

        run(new StreamInfoTask(results::add), streamUrl);

        StreamInfo info = (StreamInfo) results.get(0);
        assertEquals(1, info.streamStatus);
        assertEquals(1, info.currentListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(1, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(8, info.bitrate);
        assertEquals("Mivorio Radio - Sample Track", info.getSongTitle());
        listener.disconnect();
    }

    @Test
    public void statusPageValuesAndFailures() throws Exception {
        // A song title may hold commas: everything after the sixth comma is the song.
        String server = serve(200, "<html><body>3,0,5,10,4,64,Artist - Song, Part 2</body></html>"
                .getBytes("UTF-8"));
        run(new StreamInfoTask(downloadListener), server + "/stream");
        StreamInfo info = (StreamInfo) results.remove(0);
        assertEquals(0, info.streamStatus);
        assertEquals(3, info.currentListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(5, info.peakListeners);
        assertEquals(10, info.maxListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Artist - Song, Part 2", info.getSongTitle());
        web.stop(0);

        // A page that is not a status page, an HTTP error and no server at all: the listener gets
        // the stream's url with -3, -2 and -1; a TrackInfoListener gets null.
        server = serve(200, "<html><body>Not found here</body></html>".getBytes("UTF-8"));
        run(new StreamInfoTask(downloadListener), server + "/live");
        assertEquals(server + "/live -3", results.remove(0));
        web.stop(0);

        server = serve(404, "<html><body>0,1,0,10,0,128,x</body></html>".getBytes("UTF-8"));
        run(new StreamInfoTask(downloadListener), server + "/live");
        assertEquals(server + "/live -2", results.remove(0));
        web.stop(0);
        web = null;

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String nowhere = "http://localhost:" + closedPort + "/live";
        run(new StreamInfoTask(downloadListener), nowhere);
        assertEquals(nowhere + " -1", results.remove(0));
        run(new StreamInfoTask(results::add), nowhere);
        assertNull(results.remove(0));
    }

    @Test
    public void assetInfoComesFromTheFilesOwnTags() throws Exception {
        new AssetInfoTask((MetadataCallback) results::add).execute(context.getAssets().openFd("sample_track.mp3"));
        new AssetInfoTask((TrackInfoListener) results::add)
                .execute(context.getAssets().openFd("sample_track.mp3"));
        shadowOf(Looper.getMainLooper()).idle();

        MediaMetadata tags = (MediaMetadata) results.get(0);
        assertEquals("Sample Track", tags.title);
        assertEquals("Mivorio Radio", tags.artist);
        assertEquals("Radio Samples", tags.album);
        assertEquals("2018", tags.year);
        StreamInfo info = (StreamInfo) results.get(1);
        assertEquals("Sample Track", info.getSongTitle());
        assertEquals("Mivorio Radio", info.artist);
        assertEquals("Radio Samples", info.album);
        assertEquals("2018", info.year);
    }

    @Test
    public void remoteFileInfoComesFromItsTagsOrFails() throws Exception {
        String server = serve(200, Files.readAllBytes(new File(RadioServer.AUDIO_FILE).toPath()));
        run(new RemoteInfoTask((MetadataCallback) results::add), server + "/files/track.mp3");
        MediaMetadata tags = (MediaMetadata) results.remove(0);
        assertNotNull(tags);
        assertEquals("Sample Track", tags.title);
        assertEquals("Mivorio Radio", tags.artist);
        assertEquals("Radio Samples", tags.album);
        assertEquals("2018", tags.year);
        web.stop(0);

        server = serve(404, new byte[0]);
        run(new RemoteInfoTask((MetadataCallback) results::add), server + "/files/gone.mp3");
        assertNull(results.remove(0));
    }
}
