package com.mivorio.dev130378.app158040;

/**
 * One entry of the audio cache: the file a remote track is downloaded to, whether that file is
 * kept (cached), the entry's state and the last progress value set for it.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    /** File name inside the cache directory; empty until a download is queued. */
    public String fileName = "";
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
