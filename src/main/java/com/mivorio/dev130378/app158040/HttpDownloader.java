package com.mivorio.dev130378.app158040;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP(S) file download for FileDownloader.
 */
public final class HttpDownloader {

    /**
     * Told of the bytes received, every getUpdateThreshold() bytes and once at the end; returning
     * true from onProgress stops the download.
     */
    public interface DownloadListener2 {
        boolean onProgress(long bytes);

        int getUpdateThreshold();

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /** Opens a GET connection; the Accept and User-Agent headers are set when given. */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /** True when the reply's content type (without its parameters) is one of the given types. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection,
            Collection<String> unacceptableMimeTypes) throws IOException {
        connection.connect();
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        String mimeType = ((semicolon < 0) ? contentType : contentType.substring(0, semicolon))
                .trim().toLowerCase(Locale.US);
        for (String unacceptable : unacceptableMimeTypes) {
            if (unacceptable != null && mimeType.equals(unacceptable.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the reply body to the file. An HTTP error status throws; a download stopped by the
     * listener leaves no partial file.
     */
    public static void download(HttpURLConnection connection, File outputFile, DownloadListener2 listener)
            throws IOException {
        try {
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new FileNotFoundException("HTTP " + status + " " + connection.getResponseMessage());
            }
            listener.setTotalBytes(connection.getContentLengthLong());

            File parent = outputFile.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }

            boolean stopped = false;
            long bytes = 0;
            long reported = 0;
            byte[] buffer = new byte[16 * 1024];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(outputFile)) {
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reported >= listener.getUpdateThreshold()) {
                        reported = bytes;
                        if (listener.onProgress(bytes)) {
                            stopped = true;
                            break;
                        }
                    }
                }
            }
            if (!stopped && bytes != reported) {
                stopped = listener.onProgress(bytes);
            }
            if (stopped) {
                outputFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
