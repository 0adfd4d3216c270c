/*
 * Runs one request at a time on the IntentService worker thread. onHandleIntent checks the file
 * name, then parses the file through readText and AudioCacheMap.fromJson, then hands the map to
 * AudioCacheService under that same name, and finally broadcasts the outcome. The cancelled flag
 * is set only by onDestroy and is checked once, after parsing. A load that finishes parsing after
 * the service is destroyed is therefore never registered.
 */
package com.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/**
 * Reads a saved audio cache map (FILENAME, in app storage), registers it with
 * AudioCacheService.registerCache and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, each
 * with FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Written on the main thread by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev130378.app158040.extra.MERGE_AND_DELETE", false);
        // A null or empty name is reported as ERROR, carrying whatever name was given, including
        // null.
        if (filename == null || filename.length() == 0) {
            broadcast("ERROR", filename, mergeAndDelete);
            return;
        }

        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast("FILE_NOT_FOUND", filename, mergeAndDelete);
            return;
        }

        AudioCacheMap map;
        try {
            // Any read or parse failure ends in ERROR and leaves nothing registered. This includes
            // a state name that CacheState.valueOf rejects.
            map = AudioCacheMap.fromJson(readText(file));
        } catch (Exception e) {
            e.printStackTrace();
            broadcast("ERROR", filename, mergeAndDelete);
            return;
        }

        if (cancelled) {
            broadcast("CANCELLED", filename, mergeAndDelete);
            return;
        }

        // Registration comes before LOADED is sent, so the map is handed over before any receiver
        // hears of it.
        AudioCacheService.registerCache(filename, map);
        broadcast("LOADED", filename, mergeAndDelete);
    }

    /**
     * Reads the whole file in 8 KB chunks and decodes it as UTF-8 once at the end, so a multi-byte
     * character split across two chunks still decodes intact. An empty file gives an empty string.
     * AudioCacheUpdater reuses this method.
     */
    static String readText(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        }
        return out.toString("UTF-8");
    }

    private void broadcast(String name, String filename, boolean mergeAndDelete) {
        // The outcome name becomes the action suffix, so receivers register one action per
        // outcome. For example, ERROR gives
        // com.mivorio.dev130378.app158040.AudioCacheLoader.broadcast.ERROR.
        Intent intent = new Intent("com.mivorio.dev130378.app158040.AudioCacheLoader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app158040.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev130378.app158040.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
