package com.mivorio.dev130378.app158040;

import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads title, artist, album and year from the tags of an asset, and its size, bit rate and
 * duration (readFileInfo). Executed with the asset's file descriptor (AssetManager.openFd), which
 * it closes.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final MetadataCallback metadataCallback;
    private MediaMetadata metadata;

    public AssetInfoTask(TrackInfoListener listener) {
        super(listener);
        metadataCallback = null;
    }

    public AssetInfoTask(MetadataCallback callback) {
        super(null);
        metadataCallback = callback;
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... files) {
        File file = null;
        StreamInfo info = null;
        try {
            InputStream in = files[0].createInputStream();
            try {
                file = copyToTempFile(in);
            } finally {
                in.close();
            }
            in = new FileInputStream(file);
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
