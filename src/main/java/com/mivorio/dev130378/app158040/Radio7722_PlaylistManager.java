/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a larger playlist from the current shared
 * playlist plus string-array resources, and SAVE writes the shared playlist to a file. Results go
 * out as local broadcasts. LOAD and EXPAND also store their result in the static sharedPlaylist,
 * which EXPAND and SAVE read as input, so those two need a playlist placed there first by LOAD,
 * EXPAND or setSharedPlaylist. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, which the static getStatus and is* helpers read from any context. CANCEL is
 * acted on in onStartCommand on the main thread, which flags the worker and cancels the current
 * loader and expander through volatile fields.
 */
package com.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio7722_PlaylistManager extends IntentService {
    /**
     * ACTION_* strings select the branch in onHandleIntent; CANCEL is also checked earlier, in
     * onStartCommand.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev130378.app158040.Radio7722.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev130378.app158040.Radio7722.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev130378.app158040.Radio7722.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev130378.app158040.Radio7722.PlaylistManager.action.SAVE";
    /**
     * BROADCAST_* actions are sent through LocalBroadcastManager, so only receivers registered in
     * this process get them, and each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Used when a LOAD intent has no max-age extra; 86400000 ms is 24 hours. createLoadIntent
     * passes 0 instead, which turns the age check off.
     */
    private static final long EXTRA_DEFAULT_MAX_AGE_MILLISECS = 86400000;
    public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Private preferences file holding the status under PREF_KEY_STATUS, shared by setStatus and
     * the static readers.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app158040.Radio7722.PlaylistManager";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Set only by a CANCEL in onStartCommand and never cleared in this class, so for the rest of
     * this instance's life LOAD takes its cancelled branch and an EXPAND with a shared playlist
     * returns early.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives any one service instance and is the same object seen through
     * getSharedPlaylist and setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;
    /**
     * In-memory copy of the persisted status; broadcastError reads this field, so setStatus must
     * run before it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio7722_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio7722_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; max age 0 makes loadPlaylist accept the
     * file whatever its timestamp.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio7722_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, not found, unreadable, or the loader is finished or
     * failed. A failed loader sets ERROR_LOADING; a cancelled one writes no status here. The
     * loader is stored in a volatile field so onStartCommand and onDestroy can cancel it from
     * another thread.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before load, so the age is measured from when loading started, not
                // when it ended.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // playlist was loaded and is ready to be built
                    long age = now - loader.timestamp;
                    // Zero or negative max age skips the check. Example: with max 86400000 and a
                    // timestamp 7200000 ms before now, age is 7200000, so FRESH; an age of
                    // 90000000, or a negative age from a timestamp later than now, gives STALE.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation, so it still receives it if a cancel arrives afterwards.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // playlist was loaded, but is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException and is caught first, which is
                // what lets NOT_FOUND be reported apart from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component without a running service;
     * returns UNKNOWN when the key was never written.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_KEY_STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Prefix shared by the ACTION_* and BROADCAST_* names; the EXTRA_* keys lack the Radio7722
     * segment and do not start with it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app158040.Radio7722.PlaylistManager.";
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE works on.
     */
    static void setSharedPlaylist(Playlist playlist) {
        Radio7722_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast; otherwise status goes SAVING then SAVED before PLAYLIST_SAVED is sent, so
     * receivers reading getStatus see SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedOk = false;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field so onStartCommand can flag it; onDestroy skips it
            // because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                savedOk = true;
                // notify receivers...
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                // no need to do anything here...
            }
        }
        // savedOk is still false on every path that did not reach the success broadcast.
        if (!savedOk) {
            // not saved or received invalid params - broadcast a error message
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first for broadcastError; commit writes synchronously, so once this returns
     * getStatus in another component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the failure status first; a null
     * filename or id is left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Android calls onCreate before any onHandleIntent, so every broadcast in this class has a
        // manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any work in progress
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isRunning() || loader.isPending())) {
            // The loader is cancelled by setting its state directly; while status is SAVING it is
            // left running so a save in progress is not cut off.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || (expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so even a request without a
                // filename briefly shows as loading.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the 24-hour default.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXTRA_DEFAULT_MAX_AGE_MILLISECS);
                if ((filename != null) && (!"".equals(filename))) {
                    // attempt to load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // check for lifecycle events or new instructions...
                    if (!cancelled && ((loader == null) || !loader.isCancelled())
                            && ((expander == null) || !expander.isCancelled())) {
                        // Reached only when neither the service, the loader nor the expander
                        // reports cancellation.
                        if (playlist != null) {
                            // notify receivers...
                            if (playlist != null) {
                                // sharedPlaylist is set before the broadcast goes out, so a
                                // receiver calling getSharedPlaylist sees the new playlist.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // keep a static reference to the playlist
                                Radio7722_PlaylistManager.sharedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // there was some error
                            // notify receivers...
                            Intent broadcastIntent = new Intent();
                            // Receivers tell a stale file apart from a missing or unreadable one
                            // by EXTRA_STATUS.
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // At this point status is NOT_FOUND, ERROR_LOADING or STALE.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Status becomes CANCELLED_LOADING even when loadPlaylist already handed
                        // the playlist to AudioService.
                        broadcastError(filename, null);
                    }
                } else {
                    // error - filename not specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Reached for a null or empty filename; only a null one is left out of the
                    // error broadcast.
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // parse parameters and build an expanded playlist
                Playlist sourcePlaylist = Radio7722_PlaylistManager.sharedPlaylist;
                Playlist expandedPlaylist = null;
                String sourcePlaylistId = null;
                // Without a shared playlist nothing is expanded and the outer else reports
                // ERROR_EXPANDING with a null playlist id.
                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;
                    // Callers must pass all four ids as string-array resources; the default 0 is
                    // not a valid resource id for getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a filename that is not empty; a null
                    // filename passes this test and savePlaylist then reports ERROR_SAVING after
                    // EXPANDED.
                    boolean savePlaylistAfterExpanding = !"".equals(expandedFilename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // check for lifecycle events or new instructions...
                    if (cancelled) {
                        // cancel
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Checked once before expansion starts; a cancel during expansion is
                        // caught through expander.isCancelled below.
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the source playlist's id, name,
                            // description, folder, track types, titles and files, then expand
                            // takes the four resource arrays before build makes the result.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = sourcePlaylist.description;
                                expander.folder = sourcePlaylist.folder;
                                expander.trackTypes = sourcePlaylist.trackTypes;
                                expander.titles = sourcePlaylist.titles;
                                expander.files = sourcePlaylist.files;
                                expandedPlaylist = expander.expand(files, titles, descriptions,
                                                                   trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander wins over a built playlist: the result is dropped and
                    // not published.
                    if ((expander != null) && expander.isCancelled()) {
                        // cancelled, broadcast status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (expandedPlaylist != null) {
                        // Order: status, then AudioService, then sharedPlaylist and the broadcast,
                        // then the optional save, which uses expandedPlaylist directly.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // keep a static reference to the playlist
                            Radio7722_PlaylistManager.sharedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on this worker thread before the next queued intent, so
                        // its broadcast follows PLAYLIST_EXPANDED.
                        if (savePlaylistAfterExpanding) {
                            // save expanded playlist
                            savePlaylist(expandedPlaylist, expandedFilename);
                        }
                    } else {
                        // error, broadcast status
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                } else {
                    // error, broadcast status
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever sharedPlaylist holds, the last loaded, expanded or set one; if it
                // is null, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // save a expanded playlist to disk
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = Radio7722_PlaylistManager.sharedPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, ahead of the worker queue, so a CANCEL
     * reaches work already running; super still queues the CANCEL intent, which onHandleIntent
     * ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // Cancel is processed immediately: flag it, stop running work and stop the service.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service; onDestroy then cancels any loader or expander that is still
            // running.
            stopSelf();
        }
        return super.onStartCommand(intent, flag, startId);
    }
}
