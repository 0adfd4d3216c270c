/*
 * Runs queued file downloads on an IntentService worker thread and reports each stage through
 * local broadcasts. onHandleIntent reads the request extras, validates them and calls
 * downloadFile, which resolves the target file, holds a wifi lock, broadcasts DOWNLOADING and
 * streams the body through HttpDownloader while a ProgressReporter sends PROGRESS broadcasts.
 * Cancellation arrives on the main thread through onStartCommand or onDestroy, which set the
 * service's and the current reporter's cancelled flags. Broadcasts copy the request's extras so
 * receivers can match them to their request.
 */
package com.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Timestamp and uri of the request being processed, written on the worker thread and read by
     * onStartCommand to decide whether a cancel applies.
     */
    private volatile long timestamp;
    private volatile String uri;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after the download to
     * report CANCELLED instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Reporter of the current download, kept so cancel and destroy can set its flag and make its
     * onProgress return true.
     */
    ProgressReporter listener;
    /**
     * Assigned in onCreate; every broadcast method relies on it being set first.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Download the requested file.
     */
    private File downloadFile(
            final String fromUri,
            final String toPath,
            final String acceptHeader,
            final Collection<String> unacceptableMimeTypes,
            final boolean overwrite,
            Intent sourceIntent
    ) {
        // A null uri or path yields null, for which onHandleIntent sends no broadcast.
        if (fromUri == null || toPath == null) {
            return null;
        }

        // Prepare output file
        final File outputFile;
        File file = new File(toPath);
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // Thrown before the try block, so no ERROR broadcast is sent for it and it leaves
                // onHandleIntent.
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename)
                );
            }
            outputFile = new File(file, filename);
        }
        else {
            outputFile = file;
        }

        // With overwrite off an existing file is returned without network access, and
        // onHandleIntent still broadcasts DOWNLOADED for it.
        if (!overwrite && outputFile.exists()) {
            return outputFile;
        }

        // Create wifi lock to ensure wifi persists while downloading
        WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (lock != null) {
                // Not reference counted, so the one release in finally frees it.
                lock.setReferenceCounted(false);

                // acquire() may throw UnsupportedOperationException
                try {
                    lock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String path = outputFile.getAbsolutePath();

            // Broadcast that we are downloading file
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) {
                // Request extras go in first so the explicit extras added after them win on any
                // shared key.
                intent.putExtras(sourceIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, path);
            broadcastManager.sendBroadcast(intent);

            // Report progress and pass cancellation to the download
            listener = new ProgressReporter(fromUri, new Intent(sourceIntent));

            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }

            // Download the file
            HttpURLConnection connection = HttpDownloader.openConnection(
                    fromUri,
                    acceptHeader,
                    null,
                    30000,
                    60000
            );
            if (connection != null) {
                // A rejected content type is raised as FileNotFoundException, which the
                // IOException handler below turns into an ERROR broadcast and a null result.
                if (unacceptableMimeTypes != null
                        && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.download(connection, outputFile, listener);
            }
        }
        // Report the error
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), sourceIntent);
            return null;
        }
        // Always release the wifi lock
        finally {
            // isHeld skips the release when acquire failed above.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return outputFile;
    }

    private void broadcastCancelled(String uri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String uri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns HttpDownloader callbacks into PROGRESS broadcasts and hands the cancel flag back as
     * onProgress's return value.
     */
    final private class ProgressReporter implements HttpDownloader.DownloadListener2 {
        private long totalBytes;
        private String uri;
        private Intent sourceIntent;
        volatile boolean cancelled;

        ProgressReporter(String uri, Intent sourceIntent) {
            super();
            this.uri = uri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final boolean onProgress(long progress) {
            // Once cancelled, progress broadcasts stop and the method returns true on every later
            // call.
            if (!cancelled) {
                // Broadcast download progress
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    intent.putExtras(sourceIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final int getUpdateThreshold() {
            // With a 100 MB total the threshold is 5 MB; a 10 MB total gives 512 KB, so the 2 MB
            // floor applies, as it does for an unset total of 0.
            return Math.max((int) (totalBytes * 0.05), 2*1024*1024); // 5% of the total, at least 2MB
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before onHandleIntent sends any broadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running reporter, so the current download stops reporting
        // progress and onHandleIntent reports CANCELLED.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Kept in fields rather than locals so onStartCommand, on the main thread, can compare a
        // cancel request with the running one.
        this.uri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Defaults to true, so an existing file is replaced unless the request says otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Validate intent parameters
        if (uri == null
                || toPath == null
                ) {
            broadcastError(uri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Download file
        File outputFile = downloadFile(uri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked first, so a download cancelled mid-way reports CANCELLED even
        // when a file came back; a null result otherwise sends nothing further here, since
        // downloadFile already broadcast any error.
        if (cancelled) {
            broadcastCancelled(uri, intent);
        }
        else if (outputFile != null) {
            // Broadcast that the file was downloaded
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra(EXTRA_FROM_URI, uri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, outputFile.getAbsolutePath());
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before IntentService queues the intent, so a cancel can reach a
        // download still running on the worker.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long otherTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // If both intents have timestamps then don't cancel a specific uri using this intent if it is older
                    boolean match = (otherTimestamp == 0
                            || this.timestamp == 0
                            || otherTimestamp >= this.timestamp
                            );
                    // Reads as fromUri == null || (non-empty && equals running uri && match), so a
                    // cancel without a uri stops whatever is running regardless of timestamps.
                    if (fromUri == null || fromUri.length() > 0 && fromUri.equals(uri) && match) {
                        cancelled = true;
                        if (listener != null) {
                            listener.cancelled = true;
                        }
                        broadcastCancelled(uri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // Cancel intents are passed on too, so IntentService queues them like any other request.
        return super.onStartCommand(intent, flags, startId);
    }

    // Broadcast actions and intent extras
    //------------------------------------------------------------------------------------------------------------------
    public static final String BROADCAST_DOWNLOADING =
            "com.mivorio.dev130378.app158040.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS =
            "com.mivorio.dev130378.app158040.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED =
            "com.mivorio.dev130378.app158040.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED =
            "com.mivorio.dev130378.app158040.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev130378.app158040.FileDownloader.broadcast.ERROR";
    public static final String ACTION_CANCEL =
            "com.mivorio.dev130378.app158040.FileDownloader.action.CANCEL";
    /**
     * Extra keys shared by request intents and broadcasts; FROM_URI and TO_PATH are required for a
     * download to start.
     */
    public static final String EXTRA_FROM_URI =
            "com.mivorio.dev130378.app158040.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP =
            "com.mivorio.dev130378.app158040.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH =
            "com.mivorio.dev130378.app158040.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER =
            "com.mivorio.dev130378.app158040.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev130378.app158040.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES =
            "com.mivorio.dev130378.app158040.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES =
            "com.mivorio.dev130378.app158040.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE =
            "com.mivorio.dev130378.app158040.extra.OVERWRITE";
}
