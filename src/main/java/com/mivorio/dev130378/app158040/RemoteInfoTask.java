package com.mivorio.dev130378.app158040;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads title, artist, album and year from the tags of a remote audio file. Executed with the
 * file's url; only the start of the file, where the tag is, is read.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {
    private final MetadataCallback metadataCallback;
    private MediaMetadata metadata;

    public RemoteInfoTask(TrackInfoListener listener) {
        super(listener);
        metadataCallback = null;
    }

    public RemoteInfoTask(MetadataCallback callback) {
        super(null);
        metadataCallback = callback;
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
                    metadata = readTags(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            metadata = null;
        }
        return toStreamInfo(metadata);
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (metadataCallback != null) {
            metadataCallback.onMetadata(metadata);
        } else {
            super.onPostExecute(info);
        }
    }
}
