package com.mivorio.dev130378.app158040;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads title, artist, album and year from the tags of an asset, and its size, bit rate and
 * duration (readFileInfo). Executed with the asset's file descriptor (AssetManager.openFd), which
 * it closes.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    public AssetInfoTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... files) {
        try {
            InputStream in = files[0].createInputStream();
            try {
                return readAudioFile(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            metadata = null;
            return null;
        }
    }
}
