package com.mivorio.dev130378.app158040;

/**
 * Implemented by the audio cache service; its listener hears of every cache entry state change.
 */
public interface AsyncLoader {

    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
