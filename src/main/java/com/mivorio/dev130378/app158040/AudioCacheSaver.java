/*
 * onCreate puts the service in the foreground before any request is handled. onDestroy sets the
 * cancelled flag and removes the notification. Each request looks up the in-memory map by file
 * name and checks cancellation once. writeMap then serializes the map with AudioCacheMap.toJson
 * into a temporary sibling file and renames it over the target. writeMap and cacheNotification are
 * static so that AudioCacheUpdater can reuse them, together with the same notification id.
 */
package com.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in app
 * storage and reports SAVED, CANCELLED or ERROR with FILENAME. It is started as a foreground
 * service, so it shows the cache notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification id is shared with AudioCacheUpdater, so both services post into the
        // same notification slot.
        startForeground(R.id.audio_cache_saver_notification, cacheNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.FILENAME");
        // If no map is registered under this name, nothing is written and ERROR is reported.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            broadcast("ERROR", filename);
            return;
        }
        // Cancellation is checked only here, before writing; a write already under way is not
        // interrupted.
        if (cancelled) {
            broadcast("CANCELLED", filename);
            return;
        }
        try {
            // Targets app-private storage under the same name that AudioCacheLoader reads from.
            writeMap(getFileStreamPath(filename), map);
        } catch (Exception e) {
            e.printStackTrace();
            broadcast("ERROR", filename);
            return;
        }
        broadcast("SAVED", filename);
    }

    /** The map goes to a temporary file first, which then replaces the old one. */
    static void writeMap(File file, AudioCacheMap map) throws Exception {
        // For example, audio_cache.dat is first written as audio_cache.dat.tmp. If the write
        // fails, the old audio_cache.dat is left untouched.
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(map.toJson().getBytes("UTF-8"));
        }
        // If the rename fails, the temporary file is removed and an IOException is thrown, so the
        // caller broadcasts ERROR.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    static Notification cacheNotification(android.content.Context context) {
        // Only-alert-once keeps repeated posts of this notification silent.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    private void broadcast(String name, String filename) {
        // The outcome name becomes the action suffix, for example
        // com.mivorio.dev130378.app158040.AudioCacheSaver.broadcast.SAVED.
        Intent intent = new Intent("com.mivorio.dev130378.app158040.AudioCacheSaver.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app158040.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
