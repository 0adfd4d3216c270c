package com.mivorio.dev130378.app158040;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads title, artist, album and year from the tags of a remote audio file, and its size, bit rate
 * and duration (readFileInfo). Executed with the file's url; the whole file is read.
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
        File file = null;
        StreamInfo info = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                try {
                    file = copyToTempFile(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            InputStream in = new FileInputStream(file);
            try {
                metadata = readTags(in);
            } finally {
                in.close();
            }
            info = toStreamInfo(metadata);
            readFileInfo(info, file);
        } catch (IOException e) {
            metadata = null;
            info = null;
        } finally {
            if (file != null) {
                file.delete();
            }
        }
        return info;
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
