package com.mivorio.dev130378.app158040;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: remote track URL (the key) to its CacheItem. Downloaded files live in one
 * directory on shared storage. The map is saved to and loaded from app storage as JSON by
 * AudioCacheSaver and AudioCacheLoader.
 */
public class AudioCacheMap {

    public interface FileRemovalListener {
        void onRemoved(String file, String error, boolean succeeded);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    FileRemovalListener removalListener;
    AsyncLoader.CacheStatusListener statusListener;

    public AudioCacheMap(FileRemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Entries of the other map are copied in; they replace entries with the same key. */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        items.putAll(other.items);
    }

    public boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /** Every call is reported to the status listener, even when the state stays the same. */
    public void setState(String key, CacheItem.CacheState state) {
        if (key == null) {
            return;
        }
        obtain(key).state = state;
        AsyncLoader.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public CacheItem.CacheState getState(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public void setCached(String key, boolean cached) {
        if (key == null) {
            return;
        }
        obtain(key).cached = cached;
    }

    public boolean isCached(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) && item.cached;
    }

    public void setProgress(String key, int progress) {
        if (key == null) {
            return;
        }
        obtain(key).progress = progress;
    }

    public CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The cache directory: the app's own folder on shared storage, so the files can also serve as
     * ringtones.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache")
                .getAbsolutePath();
    }

    /**
     * Full path of the file for a tracked key; a plain file name (a CacheItem's fileName) gives
     * that file in the cache directory. Anything else gives "".
     */
    public String getPath(String keyOrFileName) {
        if (keyOrFileName == null || keyOrFileName.length() == 0) {
            return "";
        }
        CacheItem item = items.get(keyOrFileName);
        if (item != null) {
            if (item.fileName == null || item.fileName.length() == 0) {
                return "";
            }
            return new File(getDirectory(), item.fileName).getAbsolutePath();
        }
        if (keyOrFileName.indexOf('/') < 0) {
            return new File(getDirectory(), keyOrFileName).getAbsolutePath();
        }
        return "";
    }

    /** The URL's file name, prefixed by a hash of the whole URL so that names don't clash. */
    public String createFileName(String key) {
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    /** An entry that gets another file name drops its old file, reported to the removal listener. */
    public void setFileName(String key, String fileName) {
        if (key == null) {
            return;
        }
        CacheItem item = obtain(key);
        String oldPath = getPath(key);
        item.fileName = fileName;
        if (oldPath.length() > 0 && !oldPath.equals(getPath(key))) {
            File oldFile = new File(oldPath);
            if (oldFile.exists()) {
                boolean deleted = oldFile.delete();
                FileRemovalListener listener = removalListener;
                if (listener != null) {
                    listener.onRemoved(key, oldPath, deleted);
                }
            }
        }
    }

    String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("fileName", item.fileName);
            object.put("cached", item.cached);
            object.put("state", item.state.name());
            object.put("progress", item.progress);
            array.put(object);
        }
        return array.toString();
    }

    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); ++i) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = object.optString("fileName", "");
            item.cached = object.optBoolean("cached", false);
            item.state = CacheItem.CacheState.valueOf(object.optString("state", "NONE"));
            item.progress = object.optInt("progress", 0);
            map.items.put(object.getString("key"), item);
        }
        return map;
    }
}
