package com.mivorio.dev130378.app158040;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads title, artist, album and year from the tags of a remote audio file, and its size, bit rate
 * and duration (readFileInfo). Executed with the file's url; the whole file is read.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    public RemoteInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    public RemoteInfoTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                try {
                    return readAudioFile(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            metadata = null;
            return null;
        }
    }
}
