/*
 * Each SET_DOWNLOADED request is handled on the worker thread. The target map comes from
 * AudioCacheService.getCache; failing that it is parsed with AudioCacheLoader.readText and
 * AudioCacheMap.fromJson, or else created empty. After one cancellation check, the request's key
 * gets its file name, cached flag and DOWNLOADED state, and the map is persisted through
 * AudioCacheSaver.writeMap. A registered map is changed in place, so its status listener, if one
 * is set, hears the state change.
 */
package com.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in a cache file other than the service's
 * current one (AUDIO_CACHE_FILENAME): the registered map if there is one, else the saved file,
 * else a new map. The file is then written and SAVED (with all the request's extras), CANCELLED or
 * ERROR (KEY) is reported.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Set by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_saver_notification, AudioCacheSaver.cacheNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions, and null intents, are ignored without any broadcast.
        if (intent == null || !"com.mivorio.dev130378.app158040.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.PATH");
        try {
            // Every failure from here on is caught and reported as ERROR. This includes a missing
            // PATH, where new File(null) throws, and a file that fails to parse.
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.fromJson(AudioCacheLoader.readText(file))
                        : new AudioCacheMap(null);
            }
            if (cancelled) {
                broadcast("CANCELLED", key, null);
                return;
            }
            // Only the file name is stored, resolved later against the cache directory. For
            // example, PATH /x/audio_cache/1a2b_song.mp3 stores 1a2b_song.mp3. If the entry
            // pointed to another file, setFileName deletes that old file.
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            // State is set last, so a status listener fires only after the file name and cached
            // flag are in place.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeMap(file, map);
        } catch (Exception e) {
            e.printStackTrace();
            broadcast("ERROR", key, null);
            return;
        }
        // SAVED copies every extra of the request, so receivers also get AUDIO_CACHE_FILENAME and
        // PATH back.
        broadcast("SAVED", key, intent);
    }

    private void broadcast(String name, String key, Intent request) {
        Intent intent = new Intent("com.mivorio.dev130378.app158040.AudioCacheUpdater.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null && request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        // KEY is put after the copied extras, so it always holds the key this request handled.
        intent.putExtra("com.mivorio.dev130378.app158040.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
