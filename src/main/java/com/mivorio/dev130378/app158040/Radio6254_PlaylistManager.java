/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-app broadcasts and a status name stored in private
 * SharedPreferences. onHandleIntent picks the branch from the intent action. A successful load or
 * expansion is stored in the static currentPlaylist, and a later expand or save reads it as its
 * source, so a load or setCurrentPlaylist must come first. setStatus persists every state change,
 * and the static getStatus and isLoading/isExpanding/isSaving read it back from other components.
 * Cancel requests are handled in onStartCommand, which flags the running loader or expander and
 * stops the service.
 */
package com.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding or saving a playlist
 * asynchronously. For expansion and saving, it requires the correct source Playlist in the static
 * {@link #currentPlaylist} field.
 */
public class Radio6254_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share this prefix, which getActionPrefix exposes to receivers;
     * extras use the separate EXTRA_PREFIX, which lacks the Radio6254 segment.
     */
    private final static String ACTION_PREFIX = "com.mivorio.dev130378.app158040.Radio6254.PlaylistManager.";

    private final static String EXTRA_PREFIX = "com.mivorio.dev130378.app158040.PlaylistManager.";

    // keys for commands
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Acted on in onStartCommand on the main thread, so it can interrupt work that onHandleIntent
     * is already running.
     */
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Used for the load source, the save target (also for the save after an expand), and echoed
     * back in broadcasts.
     */
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Maximum playlist age in milliseconds; 0 turns off the staleness check in loadPlaylist, and
     * when the extra is absent onHandleIntent uses 86400000, which is one day.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * IDs of string-array resources read in the expand branch; a missing extra becomes 0 and is
     * passed to getStringArray unchanged.
     */
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Takes effect only when EXTRA_FILENAME is not the empty string.
     */
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // keys for broadcasts
    private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS, which tells a stale playlist from a missing or unreadable one.
     */
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Always carries EXTRA_STATUS; filename and playlist ID are attached only when known.
     */
    private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /* Instance variables */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read its name, and
     * onDestroy uses it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // the last loaded or expanded playlist, shared with the callers of this service
    private static Playlist currentPlaylist;

    // LocalBroadcastManager -- we want to send events within our app only, so use a Local broadcast
    private LocalBroadcastManager broadcaster;

    /**
     * Creates an intent that starts this service to load a playlist. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent for this class, so startService queues it for onHandleIntent behind
        // any task already running.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio6254_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // never expires
        return intent;
    }

    /**
     * Loads the playlist
     *
     * @return the loaded Playlist, or null if the playlist was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field so onStartCommand or onDestroy can mark it cancelled while load is
        // running.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                long savedTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                // Only a failure sets ERROR_LOADING; a cancel leaves LOADING for onHandleIntent to
                // turn into CANCELLED_LOADING.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (!this.loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null; // a cancelled load returns without changing status
                }
                // Example: savedTime 1,000,000 and timestamp 400,000 give an age of 600,000 ms,
                // which is fresh under a one-day maxAge; a timestamp later than savedTime gives a
                // negative age and is treated as stale too.
                long playlistAge = savedTime - this.loader.timestamp;
                if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent checks
                    // for cancellation and sends the broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch because
                // FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Reached after a caught exception, with playlist still null.
        return playlist;
    }

    /**
     * Reads the status for the playlist manager.
     *
     * @param context the context
     * @return the last known playlist manager status, or {@link PlaylistStatus#UNKNOWN} if
     * it was never set
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the same preferences file and STATUS key that setStatus writes, so the state can
        // be read outside the service and after it has stopped.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev130378.app158040.Radio6254.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored string does not name a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return Radio6254_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * Supplies the source playlist for a later expand or save request.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist
     *
     * @param savePlaylist Playlist to save
     */
    private void savePlaylist(Playlist savePlaylist, String filename) {
        // A null playlist or a null or empty filename skips to ERROR_SAVING and an error
        // broadcast.
        if (savePlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the playlist to save; while status is SAVING, onDestroy
            // does not cancel it.
            this.loader = new Playlist.PlaylistLoader(savePlaylist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // success
                Intent saveIntent = new Intent();
                saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(saveIntent);
                // Returning here skips the shared error path below; an IOException falls through
                // to it.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // error
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The broadcast carries ERROR_SAVING, because broadcastError reads status after it has
        // been set.
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and writes its name with commit, which is synchronous, so
     * getStatus elsewhere sees it before the worker continues.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev130378.app158040.Radio6254.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", newStatus.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, so setStatus has to be called first;
     * receivers must treat filename and playlist ID as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent loadIntent = new Intent();
        loadIntent.setAction(BROADCAST_ERROR);
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            loadIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(loadIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can end in a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio6254_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Radio6254_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so it already exists when the first onHandleIntent call broadcasts.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop loading
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            // The loader is cancelled by writing its state field directly.
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so status readers see the
                // request at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, maxAge is one day; createLoadIntent always passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // error
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // check whether loading was cancelled in the meantime
                    boolean cancelled = this.cancelled
                            || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled());
                    // Cancellation outranks the result, so a loaded playlist is then neither
                    // stored in currentPlaylist nor broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Only the filename and ID travel in the intent; receivers get the
                            // playlist itself from getCurrentPlaylist.
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // the loaded playlist is handed over in the static variable
                            currentPlaylist = playlist;
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(loadIntent);
                        }
                    } else {
                        // error
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The source is whatever currentPlaylist holds at this moment; if it is null, the
                // outer else reports ERROR_EXPANDING with no IDs.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                // check preconditions
                Playlist expandedPlaylist = null;
                String playlistId = null; // could be null for error
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename with the flag set still gives true, and
                    // savePlaylist then reports ERROR_SAVING; only an empty string turns saving
                    // off.
                    final boolean savePlaylist = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts returns here and skips the
                    // result checks below.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand can cancel it mid-expansion;
                            // artist, artwork and album are copied from the source before expand
                            // runs.
                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionResId);
                                final String[] trackTypes = resources.getStringArray(trackTypeResId);
                                this.expander.artist = sourcePlaylist.artist;
                                this.expander.artwork = sourcePlaylist.artwork;
                                this.expander.album = sourcePlaylist.album;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // expansion was cancelled
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is persisted before AudioService is notified and the broadcast
                        // goes out; a requested save runs last and replaces it with SAVING, then
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source, so a later save request
                            // writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(expandIntent);
                        }
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // error
                        broadcastError(null, playlistId);
                    }
                } else {
                    // error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither a filename nor a playlist ID is known on this path.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid, and otherwise moves
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at the moment this intent is handled.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before IntentService queues it, so a
        // cancel takes effect while onHandleIntent is still busy.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset in this instance, so every later load or expand it
                // handles is reported as cancelled.
                this.cancelled = true;
                // stop operation in progress
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stop this service
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
