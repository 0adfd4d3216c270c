package com.mivorio.dev130378.app158040;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * STAND-IN for an internet radio server (Shoutcast v1 style), not part of the app: a small HTTP
 * server on localhost. It streams one MP3 file in a loop at the file's bitrate to every listener
 * and serves the status page /7.html, computed from its own state:
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 * The song is "artist - title" from the file's tags. The file itself, whole, is served under its
 * name (/sample_track.mp3) as a remote track to download. The app reaches it through the setting
 * R.string.radio_stream_url; the start runner and the tests that need it start it.
 */
public final class RadioServer {
    /** The file the stand-in streams, relative to the project folder. */
    public static final String AUDIO_FILE = "src/main/assets/sample_track.mp3";
    private static final int MAX_LISTENERS = 32;

    private static RadioServer running;

    private final HttpServer server;
    private final String streamPath;
    private final byte[] audio;
    private final String filePath;
    private final byte[] file;
    private final String song;
    private final int bitrate;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<>();

    private RadioServer(String streamUrl, File audioFile) throws IOException {
        URI uri = URI.create(streamUrl);
        streamPath = uri.getPath();
        filePath = "/" + audioFile.getName();
        file = Files.readAllBytes(audioFile.toPath());
        try {
            Mp3File mp3 = new Mp3File(audioFile.getPath());
            ID3v2 tags = mp3.getId3v2Tag();
            song = tags.getArtist() + " - " + tags.getTitle();
            bitrate = mp3.getBitrate();
            // The stream carries the audio frames only, not the file's tag.
            audio = Arrays.copyOfRange(file, mp3.getStartOffset(), mp3.getEndOffset() + 1);
        } catch (Exception e) {
            throw new IOException("Not a tagged MP3 file: " + audioFile, e);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "RadioServer");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server for a stream url such as http://localhost:8765/stream, once per process;
     * later calls return the running server.
     */
    public static synchronized RadioServer start(String streamUrl) throws IOException {
        if (running == null) {
            running = new RadioServer(streamUrl, new File(AUDIO_FILE));
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    /** The status page as the server serves it now. */
    public synchronized String statusPage() {
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS
                + "," + listenerAddresses.size() + "," + bitrate + "," + song + "</body></html>";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("/7.html".equals(path)) {
            byte[] page = statusPage().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        } else if (streamPath.equals(path)) {
            stream(exchange);
        } else if (filePath.equals(path)) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, file.length);
            exchange.getResponseBody().write(file);
            exchange.close();
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // One second of audio per write, so the stream runs at the file's own pace.
            int chunk = Math.max(1, bitrate * 1000 / 8);
            int offset = 0;
            while (true) {
                int n = Math.min(chunk, audio.length - offset);
                out.write(audio, offset, n);
                out.flush();
                offset = (offset + n) % audio.length;
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }
}
