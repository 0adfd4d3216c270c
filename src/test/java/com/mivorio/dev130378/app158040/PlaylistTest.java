/*
 * Checks Playlist under Robolectric in three areas. PlaylistExpander turns parallel arrays of
 * files, titles, descriptions and type names into a playlist, fetching entries typed as playlists
 * from a local HttpServer. PlaylistLoader saves a list as JSON in the app's files and reads it
 * back. The index methods move through tracks by repeat and shuffle mode. serve starts one server
 * lazily per test and adds one context per path, stopWebServer stops it after the test, and
 * playlistOf builds lists of assets for the tests that need no network.
 */
package com.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The Robolectric application; its private files directory is where the loader tests save and
     * read their JSON.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Null until serve is first called in a test; JUnit makes a new instance for each test, so
     * every test starts with no server.
     */
    private HttpServer web;

    @After
    public void stopWebServer() {
        if (web != null) {
            // A delay of 0 closes the server at once, so its port and contexts are gone before the
            // next test.
            web.stop(0);
        }
    }

    /** A web server on localhost answering the path with the content type and body. */
    private String serve(String path, String contentType, String body) throws IOException {
        if (web == null) {
            // Port 0 lets the system pick a free port, which getAddress reads back for the
            // returned URL; a backlog of 0 means the system default.
            web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            web.start();
        }
        // The body is encoded once, so the length sent in the headers equals the bytes written:
        // "ID3" gives 3.
        byte[] bytes = body.getBytes("UTF-8");
        // Each call adds its own path to the shared server, and createContext rejects a path
        // already registered, so a test must serve distinct paths.
        web.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The exact body length is announced, so the client reads a fixed-length response.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        return "http://localhost:" + web.getAddress().getPort() + path;
    }

    private static Playlist playlistOf(int size) {
        // Every list gets the same two constructor strings, so lists of any size can still be
        // compared with isSameAs.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio0", "Radio0/list");
        // For size 2 the files are t0.mp3 and t1.mp3, reused as titles and descriptions; asset
        // entries need no fetch, so the expansion stays offline.
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".mp3";
            types[i] = "asset";
        }
        // The arguments are files, titles, descriptions and type names in that order; build yields
        // the Playlist.
        return expander.expand(files, files, files, types).build();
    }

    @Test
    public void expandsStationAddressesAndKeepsOtherEntries() throws Exception {
        // The M3U gives an #EXTINF title to its first address, then a blank line and a relative
        // path.
        String m3u = serve("/listen.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:-1,Main\nhttp://localhost:1/main\n\n/backup\n");
        String pls = serve("/listen.pls", "audio/x-scpls",
                "[playlist]\nNumberOfEntries=1\nFile1=http://localhost:1/pls\nTitle1=From PLS\n");
        // Served as audio/mpeg, so the entry stays as it is (index 4 below) instead of being read
        // as a list.
        String direct = serve("/stream", "audio/mpeg", "ID3");
        // Served as text/html; the expected indices below show that this entry leaves the
        // playlist.
        String page = serve("/page", "text/html", "<html></html>");

        Playlist p = new Playlist.PlaylistExpander("Radio0", "Radio0/list")
                .expand(new String[]{"a.mp3", m3u, pls, direct, page, "http://localhost:1/s"},
                        new String[]{"Asset", "Station", "Pls", "Direct", "Page", "Stream"},
                        new String[]{"d0", "d1", "d2", "d3", "d4", "d5"},
                        new String[]{"asset", "playlist", "playlist", "playlist", "playlist", "stream"})
                .build();

        // Six entries in, six out: the M3U yields two (main and backup), the HTML page none, the
        // PLS one, and the asset, the direct entry and the plain stream stay as they are.
        assertEquals(6, p.size());
        assertTrue(p.getItem(0).isAsset());
        assertEquals("http://localhost:1/main", p.getUri(1));
        // The #EXTINF title replaces the entry's own title, Station.
        assertEquals("Main", p.getItem(1).title);
        // a relative entry is resolved against the list's address and takes the entry's title
        assertEquals("http://localhost:" + web.getAddress().getPort() + "/backup", p.getUri(2));
        assertEquals("Station", p.getItem(2).title);
        // The PLS entry takes its Title1 value.
        assertEquals("From PLS", p.getItem(3).title);
        assertEquals(direct, p.getUri(4));
        assertEquals("Stream", p.getItem(5).title);
        // Every entry after the asset counts as a live stream, whether expanded, kept direct or
        // typed as a stream.
        for (int i = 1; i < 6; i++) {
            assertTrue(p.getItem(i).type.isLiveStream());
        }
    }

    @Test
    public void expandableWithAStationEntry() {
        // The test expects Radio7722's type and file arrays to make the list expandable, and an
        // unrecognised type name to fall back to ASSET.
        assertTrue(Playlist.isExpandable(context, R.array.Radio7722_track_types, R.array.Radio7722_track_files));
        assertEquals(AudioItem.Type.ASSET, AudioItem.Type.fromTypeName("unknown"));
    }

    @Test
    public void jsonRoundTripKeepsTracksAndModes() throws Exception {
        Playlist p = new Playlist.PlaylistExpander("Radio0", "Radio0/list")
                .expand(new String[]{"a.mp3", "http://localhost:1/s"}, new String[]{"A", "S"},
                        new String[]{"da", "ds"}, new String[]{"asset", "stream"})
                .build();
        // Non-default modes, a folder and an index are set, so the round trip shows that each one
        // survives saving.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.folder = "audio";
        p.setCurrentIndex(1);
        // Written into the app's files under this name; the fresh loader below reads the same
        // name.
        new Playlist.PlaylistLoader(p).save(context, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        long before = System.currentTimeMillis();
        loader.load(context, "round.json");
        Playlist q = loader.getPlaylist(context);

        assertFalse(loader.hasFailed());
        // The timestamp is no later than the moment before load and under a minute older, so it
        // reflects when the list was saved, not when it was loaded.
        assertTrue(loader.timestamp <= before && loader.timestamp > before - 60000);
        assertTrue(q.matches(p));
        // Besides the tracks compared by matches, the index, folder, modes and a description are
        // checked one by one.
        assertEquals(1, q.getCurrentIndex());
        assertEquals("audio", q.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals("ds", q.getItem(1).description);
        assertTrue(q.getItem(1).type.isLiveStream());
    }

    @Test
    public void loaderErrors() throws Exception {
        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        try {
            // A file that was never saved must throw FileNotFoundException and still leave the
            // loader marked as failed.
            missing.load(context, "missing.json");
            // Reached only if load returned normally.
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
            assertTrue(missing.hasFailed());
        }

        File bad = context.getFileStreamPath("bad.json");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            // Unterminated JSON: the parse failure must surface as a plain IOException, not as the
            // file-not-found case.
            out.write("{not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        try {
            broken.load(context, "bad.json");
            throw new AssertionError("no IOException");
        } catch (IOException expected) {
            assertFalse(expected instanceof FileNotFoundException);
            assertTrue(broken.hasFailed());
        }

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader(playlistOf(1));
        // The state is set directly; save must then write nothing, as the missing file below
        // shows.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.save(context, "never.json");
        assertFalse(context.getFileStreamPath("never.json").exists());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        // Three asset tracks, indices 0 to 2, with the default modes.
        Playlist p = playlistOf(3);
        p.setCurrentIndex(2);
        // With repeat off, completing the last track ends playback and the index becomes -1, while
        // a manual next from 2 wraps to 0.
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, p.getCurrentIndex());

        p.setCurrentIndex(2);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 0 when a track completes, but a manual next still moves from 0 to
        // 1.
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps from 2 to 0 on completion, and previous from 0 wraps back to 2.
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Twenty manual shuffle steps over three tracks, each landing on a valid index other than
        // the current one.
        for (int i = 0; i < 20; i++) {
            int before = p.getCurrentIndex();
            p.next(Playlist.AdvanceReason.MANUAL);
            assertTrue(p.isValidIndex(p.getCurrentIndex()));
            assertTrue(before != p.getCurrentIndex());
        }
        // with no current track, any track can come next, the last one too
        boolean lastChosen = false;
        for (int i = 0; i < 100 && !lastChosen; i++) {
            // Each draw starts from no current track; up to 100 draws, stopping once index 2 comes
            // up.
            p.setCurrentIndex(-1);
            p.next(Playlist.AdvanceReason.MANUAL);
            lastChosen = p.getCurrentIndex() == 2;
        }
        assertTrue(lastChosen);

        // An index outside 0..2 is not kept: the current index becomes -1 and there is no current
        // item.
        p.setCurrentIndex(7);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
    }

    @Test
    public void samenessIsByIdAndMatchingByTracks() {
        Playlist a = playlistOf(2);
        Playlist b = playlistOf(2);
        Playlist c = playlistOf(3);
        assertTrue(a.isSameAs(b) && a.matches(b));
        // isSameAs ignores the track count, while matches does not: a two-track list and a
        // three-track list are the same but do not match.
        assertTrue(a.isSameAs(c));
        assertFalse(a.matches(c));
        // Changing only the id breaks sameness.
        c.id = "Other";
        assertFalse(a.isSameAs(c));
        // indexOf finds a track from another list at the same position, so it compares by equality
        // rather than identity; an unknown URI gives -1.
        assertEquals(1, b.indexOf(a.getItem(1)));
        assertEquals(-1, b.indexOfUri("nope"));
    }
}
