/*
 * Runs each request on the IntentService worker thread. It checks the AUDIO_ITEM extra, then opens
 * the sound either from the app's assets or from a cache file downloaded over HTTP. addSound
 * stores that stream in the shared folder chosen by RINGTONE_TYPE, and the media store Uri it
 * returns becomes the default for that type. Any IOException or RuntimeException along the way
 * ends in an ERROR broadcast, and the temporary download, if one was created, is always deleted.
 */
package com.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Sets a playlist item's sound file as the default ringtone, notification or alarm sound
 * (RINGTONE_TYPE, a RingtoneManager type). The file (an asset under the playlist's AUDIO_FOLDER,
 * or a remote file fetched from its address) is added to the shared Ringtones, Notifications or
 * Alarms folder through the media store and made the default. It reports RINGTONE_SET or
 * ERROR (with extra.ERROR_MESSAGE) as local broadcasts.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev130378.app158040.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing RINGTONE_TYPE extra falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Live streams are rejected, as are items with a null or empty uri, because the code below
        // must copy one finite file.
        if (item == null || item.uri == null || item.uri.isEmpty() || item.type.isLiveStream()) {
            broadcastError(getString(R.string.error_ringtone_file));
            return;
        }

        File download = null;
        try {
            InputStream source;
            if (item.isAsset()) {
                // With folder "sounds" and uri "bell.mp3" the asset path is "sounds/bell.mp3"; a
                // null or empty folder uses the uri alone.
                source = getAssets().open((folder != null && !folder.isEmpty()) ? folder + "/" + item.uri : item.uri);
            } else {
                // The file name is fixed, but an IntentService handles one intent at a time, so
                // runs of this service do not share it concurrently.
                download = new File(getCacheDir(), "ringtone_download");
                // The listener returns false from onProgress and the largest possible update
                // threshold, and it ignores the total size.
                HttpDownloader.download(HttpDownloader.openConnection(item.uri, "audio/*", null, 30000, 60000),
                        download, new HttpDownloader.DownloadListener2() {
                            @Override
                            public boolean onProgress(long bytes) {
                                return false;
                            }

                            @Override
                            public int getUpdateThreshold() {
                                return Integer.MAX_VALUE;
                            }

                            @Override
                            public void setTotalBytes(long totalBytes) {
                            }
                        });
                source = new FileInputStream(download);
            }
            Uri uri;
            // The source is closed whether addSound returns or throws.
            try {
                uri = addSound(source, item, type);
            } finally {
                source.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcastError(e.getMessage());
            return;
        } finally {
            // By this point the bytes have been copied into shared storage or the attempt has
            // failed, so the cache copy is no longer needed either way.
            if (download != null) {
                download.delete();
            }
        }

        Intent done = new Intent(RINGTONE_SET);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // The item and type are echoed back so receivers know which sound was set and for what.
        done.putExtra(AUDIO_ITEM, item);
        done.putExtra(RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /**
     * Writes the sound into the shared folder for its type and registers it with the media store.
     * Before Android 10 the file is written by path; from then on through the media store.
     */
    private Uri addSound(InputStream source, AudioItem item, int type) throws IOException {
        // TYPE_ALARM maps to Alarms and TYPE_NOTIFICATION to Notifications; any other value,
        // TYPE_RINGTONE included, goes to Ringtones.
        String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String name = item.uri;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // For "a/b/song.mp3?x=1", cutting at '?' leaves "a/b/song.mp3", and the text after the
        // last '/' is "song.mp3". A uri without '/' gives index -1 + 1 = 0, which keeps the whole
        // string.
        name = name.substring(name.lastIndexOf('/') + 1);
        // "Song.MP3" yields the extension "mp3" and thus "audio/mpeg". When no type is found,
        // mimeType is null and the MIME_TYPE value below falls back to "audio/mpeg".
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase(Locale.US));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true for each of the three RingtoneManager types.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // Below API 29 the file is written by path into the public directory, overwriting any file
        // of the same name. If mkdirs fails, the FileOutputStream throws and the caller reports an
        // error.
        if (Build.VERSION.SDK_INT < 29) {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            try (OutputStream out = new FileOutputStream(file)) {
                copy(source, out);
            }
            // The DATA column ties the media store row to the file just written.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri uri = getContentResolver().insert(contentUri, values);
            if (uri == null) {
                throw new IOException(getString(R.string.error_ringtone_file));
            }
            return uri;
        }

        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        // The row stays pending, hidden from other apps, until the bytes are written; the update
        // below clears the flag.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            throw new IOException(getString(R.string.error_ringtone_file));
        }
        // openOutputStream may return null, and the stream is closed before IS_PENDING is reset to
        // 0.
        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
            if (out == null) {
                throw new IOException(getString(R.string.error_ringtone_file));
            }
            copy(source, out);
        }
        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        getContentResolver().update(uri, done, null, null);
        return uri;
    }

    /**
     * Copies until read returns -1 and closes neither stream, since the callers own both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
    }

    private void broadcastError(String message) {
        Intent error = new Intent(ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // The message may be a resource string or an exception's message.
        error.putExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
