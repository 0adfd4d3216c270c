package com.mivorio.dev130378.app158040;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (7.html) of the Shoutcast server of a live stream. The page lives at the
 * server's root and its body holds one line:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Executed with the stream's url.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    /** The status page could not be read. */
    static final int ERROR_UNREACHABLE = -1;
    /** The server answered the status page with an HTTP error. */
    static final int ERROR_HTTP = -2;
    /** The page read is not a status page. */
    static final int ERROR_INVALID = -3;

    /**
     * Receives the stream info, or on failure the stream's url and the error code (-1 unreachable,
     * -2 HTTP error, -3 not a status page), on the main thread.
     */
    public interface DownloadListener2 {
        void onStreamInfo(StreamInfo info);

        void onError(String html, int status);
    }

    private final DownloadListener2 downloadListener;
    private String url;
    private int error;

    public StreamInfoTask(TrackInfoListener listener) {
        super(listener);
        downloadListener = null;
    }

    public StreamInfoTask(DownloadListener2 listener) {
        super((TrackInfoListener) null);
        downloadListener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP;
                    return null;
                }
                page = readText(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_UNREACHABLE;
            return null;
        }
        StreamInfo info = parseStatusPage(page);
        if (info == null) {
            error = ERROR_INVALID;
        }
        return info;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (downloadListener == null) {
            super.onPostExecute(info);
        } else if (info != null) {
            downloadListener.onStreamInfo(info);
        } else {
            downloadListener.onError(url, error);
        }
    }

    /**
     * The values of a status page, or null when the page is not one.
     */
    static StreamInfo parseStatusPage(String page) {
        String body = page.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "");
        String[] values = body.trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.streamStatus = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = values[6].trim();
        return info;
    }

    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
