/*
 * Runs playlist work (load, expand and save) one request at a time on the IntentService worker
 * thread. It reports each outcome by local broadcast and commits a status name to shared
 * preferences, which other components read through the static getters. A load reads a file through
 * a loader and checks its age. It then stores the result in the static loadedPlaylist and notifies
 * AudioService. An expand starts from that static playlist, feeds it string-array resources,
 * replaces it and can then save it, while a save writes it to a file. A cancel intent is acted on
 * in onStartCommand on the main thread, which flags the loader, the expander and the cancelled
 * field that the worker checks once its current step returns.
 */
package com.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio83831_PlaylistManager extends IntentService {

    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app158040.PlaylistManager.extra";

    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app158040.Radio83831.PlaylistManager.action";
    /**
     * onHandleIntent matches actions with equals, so intents sent to this service must carry
     * exactly these strings.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast";
    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +
            ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
            ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
            ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +
            ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";


    /**
     * A value of zero or less turns off the freshness check in loadPlaylist; when the extra is
     * absent, onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    /**
     * The four resource ids name string arrays that the expand step reads with getStringArray; an
     * absent extra gives 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    /**
     * The expand step honours this only when the filename extra is not the empty string, and
     * savePlaylist rejects a null filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

   private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

    /**
     * Shared preferences file name, used by both setStatus and the static getStatus.
     */
    private static final String PREF_PREFIX = "com.mivorio.dev130378.app158040.Radio83831.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
     * them while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives this service instance; it is the input to every expand and save, and
     * load and expand replace it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Current status; it is also persisted to the shared preferences so that other
    // components can query it.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 turns off the freshness check, so any load that neither fails nor is
     * cancelled counts as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent;

        loadIntent = new Intent(ACTION_LOAD, null, context, Radio83831_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns a playlist only when the load is neither cancelled nor failed and the file is fresh
     * enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. A cancelled
     * load without an exception leaves the status the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // The new loader goes into the field before load runs, so a cancel in onStartCommand or
        // onDestroy can reach it.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the age runs from the start of the call;
                // for example, with a max of 86400000 and a timestamp two days old, the age is
                // 172800000 and the status is STALE.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = now - loader.timestamp;
                    // A negative age, meaning a timestamp after now, also counts as STALE unless
                    // the max is zero or less.
                    if ((maxAgeMillis <= 0) || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Static, so any component can read the last status this service committed; when the key is
     * absent the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf needs a PlaylistStatus constant name, which setStatus always writes through
            // name().
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The returned string, which ends with a dot, is a leading part of every action and broadcast
     * string here but not of the extra keys.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app158040.Radio83831.PlaylistManager.";
    }

    /**
     * Replaces the playlist that the next expand or save will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING. A
     * successful write ends in SAVED with a PLAYLIST_SAVED broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader field is reassigned here, but onDestroy leaves it alone while the status
            // is SAVING, so a write in progress is not marked cancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;

                    Intent playlistIntent = new Intent();

                    playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistIntent);

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // This path covers both rejected input and an IOException from save; the status is set
        // first because broadcastError copies it into the intent.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * commit writes the value synchronously, so getStatus in another component sees the new status
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        SharedPreferences prefs;

        status = newStatus;
        prefs = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor;

            prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, newStatus.name());

                prefsEditor.commit();
            }
        }
    }

    /**
     * The intent carries the current status, so callers must call setStatus before this; null
     * filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        PlaylistStatus status = getStatus(context);

        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }

        return isExpanding;
    }

    /**
     * EXPANDING counts as loading here as well as in isExpanding.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean isLoading = false;
        PlaylistStatus status = getStatus(context);

        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoading = true;
        }

        return isLoading;
    }

    /**
     * EXPANDING counts as saving too, because an expand can end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        boolean isSaving = false;
        PlaylistStatus status = getStatus(context);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSaving = true;
        }

        return isSaving;
    }

    public Radio83831_PlaylistManager() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("Radio83831_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled; every broadcast path below depends on it being
        // set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A save is never interrupted this way; a pending or running load is marked cancelled and
        // a pending or running expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before the filename is checked, so an empty filename
                // briefly shows LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillies = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillies);

                    // Cancellation is checked only after loadPlaylist returns; a cancel from any
                    // of the three sources overrides the status loadPlaylist set, and an expander
                    // left from an earlier expand in this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistIntent = new Intent();

                            playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // that call getLoadedPlaylist see the new one.
                            loadedPlaylist = playlist;
                            playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                    } else {
                        Intent playlistIntent = new Intent();

                        playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, also when the
                        // loader failed without throwing.
                        playlistIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(playlistIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding always starts from the last loaded or expanded playlist; with none,
                // the result is ERROR_EXPANDING and the error carries neither a filename nor an
                // id.
                Playlist basePlaylist = loadedPlaylist;

                if (basePlaylist != null) {
                    String basePlaylistId = basePlaylist.id;

                    final Playlist baseExpandedPlaylist = basePlaylist;

                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpand = false;
                    Resources resources;
                    Playlist expandedPlaylist = null;


                    // A null filename passes this test, and savePlaylist then turns it into
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpand = true;
                    }

                    // A cancel that arrives before this point returns without creating an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                        return;
                    }
                    else if (baseExpandedPlaylist != null && (resources = getResources()) != null) {
                        expander = new Playlist.PlaylistExpander(basePlaylistId,
                                baseExpandedPlaylist.name);

                        if (expander != null) {
                            String[] files = resources.getStringArray(fileResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expander starts from the base playlist's track arrays before
                            // expand is given the arrays from the resources.
                            expander.files = baseExpandedPlaylist.files;
                            expander.descriptions = baseExpandedPlaylist.descriptions;
                            expander.titles = baseExpandedPlaylist.titles;
                            expander.trackTypes = baseExpandedPlaylist.trackTypes;

                            expandedPlaylist = expander.expand(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }


                    // This tests the expander field, which can also be one left from an earlier
                    // expand in this instance.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (expandedPlaylist != null) {
                        // On success the status becomes EXPANDED, AudioService is told, and the
                        // static playlist is replaced before the broadcast. Saving, if requested,
                        // then moves the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Playlist finalExpandedPlaylist = expandedPlaylist;
                            Intent playlistIntent = new Intent();

                            playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = finalExpandedPlaylist;
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(playlistIntent);
                        }

                        if (saveAfterExpand) {
                            final Playlist finalExpandedPlaylist = expandedPlaylist;
                            savePlaylist(finalExpandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; when no playlist is loaded,
                // the save ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so it can flag cancellation while the worker is still
        // inside load or expand. super still queues the intent, and onHandleIntent ignores a
        // cancel.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation for a loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


}
