package com.mivorio.dev130378.app158040;

/**
 * Receives the result of a track info task (StreamInfoTask, AssetInfoTask, RemoteInfoTask) on
 * the main thread. The info is null when the fetch failed.
 */
public interface TrackInfoListener {
    void onTrackInfo(StreamInfo info);
}
