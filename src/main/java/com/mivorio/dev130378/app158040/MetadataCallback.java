package com.mivorio.dev130378.app158040;

/**
 * Receives the tags of a file read by AssetInfoTask or RemoteInfoTask on the main thread. The
 * metadata is null when the file could not be read.
 */
public interface MetadataCallback {
    void onMetadata(MediaMetadata metadata);
}
