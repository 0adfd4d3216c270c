/*
 * An IntentService that loads, expands and saves one shared Playlist on its worker thread and
 * reports each outcome through local broadcasts. Callers send LOAD, EXPAND, SAVE or CANCEL action
 * intents. onHandleIntent handles the first three one at a time, while CANCEL is caught in
 * onStartCommand on the main thread so it can flag a loader or expander that is already running.
 * Each step records a PlaylistStatus both in the volatile status field and in shared preferences,
 * and the static isLoading, isSaving and isExpanding helpers read that stored value from other
 * components. A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND
 * builds on and SAVE writes out.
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

public class Radio243292_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never cleared here, so later LOAD and EXPAND requests
     * handled by this same instance take their cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; loader holds the most recent save as well as loads.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the STATUS preference; broadcastError and the NOT_LOADED broadcast send its name, so
     * it must be updated before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String prefsName = "com.mivorio.dev130378.app158040.Radio243292.PlaylistManager";
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app158040.Radio243292.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app158040.PlaylistManager.";
    private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance and is shared through getCurrentPlaylist and
     * setCurrentPlaylist; it is replaced after a successful LOAD or EXPAND.
     */
    private static Playlist currentPlaylist;


    /**
     * Static method used to build an "action" Intent that other classes can
     * start this IntentService with, in order to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio243292_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
        // saved playlist of any age; a LOAD intent without this extra gets a one-day limit
        // instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio243292_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio243292_PlaylistManager");
    }

    /**
     * Loads the playlist saved under the given file name. Returns null if the
     * saved playlist is older than {@code maxAgeMillis} (when positive), or if
     * loading fails or is cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Stored in the field so a CANCEL arriving through onStartCommand reaches this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus statusCode = null;
            try {
                // Taken before load runs, so time spent loading does not count toward the
                // playlist's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without a new status, so the status stays
                // whatever the caller last set. A failed load returns null with ERROR_LOADING.
                if (!loader.isCancelled() && loader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) return result;
                long ageMillis = currentTime - loader.timestamp;
                // With maxAgeMillis 86400000 and a timestamp 90000000 ms old, ageMillis exceeds
                // the limit and the result is STALE; a timestamp later than now gives a negative
                // age and is also STALE; a maxAgeMillis of 0 or less skips the check.
                if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = loader.getPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException e) {
                statusCode = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                statusCode = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the catch blocks, since every path through the try returns, so
            // statusCode is set here.
            updateStatus(statusCode);
        }
        return result;
    }

    /**
     * Reads the last status stored in the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
        // name; with no STATUS stored the result stays UNKNOWN.
        if ((prefs != null) && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Returns the prefix used to construct the actions handled and broadcast
     * by this PlaylistManager service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Saves the given {@code playlist} under the given file name and
     * broadcasts the result.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean error = false;
        // No playlist, or a null or empty file name, goes straight to ERROR_SAVING and an error
        // broadcast.
        if ((playlistToSave != null) && (filename != null) && (!"".equals(filename))) {
            updateStatus(PlaylistStatus.SAVING);
            // Kept in the loader field; onDestroy leaves it alone while status is SAVING, so a
            // save is not marked cancelled.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        } else
            error = true;
        if (error) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast carries the file name, which may be null, and the ERROR_SAVING
            // status set just before.
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the current status and stores it in the shared preferences.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so the status is stored before the caller's next
                // step and before other components read it through readStatus.
                editor.commit();
            }
        }
    }

    /**
     * Sends ACTION_ERROR with the current status name, so callers set the status first; a null
     * file name or playlist id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast goes through it and stays within the
        // app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a pending or running load, but never interrupt a save.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status moves to LOADING before the file name is checked, so a null or empty
                // name then moves it on to ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of three flags counts, including an expander left cancelled by an
                    // earlier EXPAND in this instance, and a cancel overrides a playlist that did
                    // load.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND builds on whatever currentPlaylist holds; with none it ends in
                // ERROR_EXPANDING and an error broadcast with no id.
                Playlist previousPlaylist = currentPlaylist;
                if (previousPlaylist != null) {
                    String failedPlaylistId = previousPlaylist.id;
                    // Each of the four resource ids defaults to 0 when its extra is missing, and 0
                    // names no resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check, so a save can still be tried, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL that arrived earlier in this instance stops the expansion before
                    // any resources are read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylist.id);
                        return;
                    } else {
                        if (previousPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The expanded playlist keeps the previous playlist's id,
                                    // name and other fields, and adds only
                                    // the tracks.
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING with the previous playlist's id.
                    if ((expander != null) && (expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, failedPlaylistId);
                        return;
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast on the same worker thread,
                        // moving the status through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                        return;
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, failedPlaylistId);
                        return;
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null currentPlaylist or a null or empty file
                // name ends in ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(Radio243292_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here so that a running load or expansion can be interrupted.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread while onHandleIntent may be busy on the worker thread, so
            // these flags reach a load or expansion already in progress; stopSelf then leads to
            // onDestroy.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // super still queues the CANCEL intent, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
