/*
 * Loads a playlist from a file, expands the current in-memory playlist with track data from
 * string-array resources, and saves it, all on the IntentService worker thread in the order the
 * intents arrive. Each step records its progress as a status that is kept in memory and also
 * written to SharedPreferences, so other components can query it through the static helpers
 * without a service instance. Results go out as local broadcasts. The current playlist is a static
 * field: a successful load or expansion replaces it, and a save writes it out. A cancel intent is
 * acted on in onStartCommand on the calling thread, so it can stop work that is already running
 * instead of waiting behind it in the queue.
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

public class Radio5358_PlaylistManager extends IntentService {
    /**
     * LOAD, EXPAND and SAVE are dispatched in onHandleIntent. CANCEL takes effect in
     * onStartCommand.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev130378.app158040.Radio5358.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev130378.app158040.Radio5358.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev130378.app158040.Radio5358.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app158040.Radio5358.PlaylistManager.action.CANCEL";

    /**
     * The PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts have no constants here. Their actions
     * are built at runtime from getActionPrefix() plus a suffix.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the preferences file and the key under which setStatus stores status.name().
     * readStatus reads it back.
     */
    private static final String PREFERENCES = "com.mivorio.dev130378.app158040.Radio5358.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carries status.name() on the error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so the list survives after the service stops and is reachable through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist playlist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * The active loader and expander are kept in fields so that cancel handling and onDestroy can
     * reach the job in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Radio5358_PlaylistManager() {
        super("Radio5358_PlaylistManager");
    }

    /**
     * A max age of 0 means a saved playlist is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio5358_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded list only when the load was neither cancelled nor failed and the list
     * passes the age check. Every other path returns null, after setting STALE, NOT_FOUND or
     * ERROR_LOADING, or, when cancelled, leaving the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The loader is assigned to the field before load() runs so that a concurrent cancel can
        // mark it CANCELLED mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without touching status, which stays at whatever
                // the caller set. A failed load returns null with ERROR_LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Example: with start 100000 and timestamp 40000, age is 60000, which is
                    // within the 86400000 default, so the result is FRESH. A timestamp later than
                    // start gives a negative age, which counts as STALE unless the check is
                    // disabled.
                    long age = start - loader.timestamp;
                    // A max age of zero or less disables the staleness check
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        Playlist loaded = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told first. The static field and the PLAYLIST_LOADED
                        // broadcast are updated later in onHandleIntent, and only if no cancel
                        // arrived.
                        AudioService.onPlaylistLoaded(loaded);
                        return loaded;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }


    /**
     * Returns UNKNOWN when the key has never been written. Otherwise the stored name, written by
     * setStatus, is mapped back to its constant with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * Strips "action.LOAD" from the load action. For example,
     * "...Radio5358.PlaylistManager.action.LOAD" becomes "...Radio5358.PlaylistManager.", and
     * appending "broadcast.PLAYLIST_LOADED" gives the same form as the broadcast constants above.
     */
    public static String getActionPrefix() {
        return ACTION_LOAD_PLAYLIST.replace("action.LOAD", "");
    }


    static void setCurrentPlaylist(Playlist playlist) {
        Radio5358_PlaylistManager.playlist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING plus an error
     * broadcast. On success the early return keeps the error path from running. An IOException
     * falls through to that error path.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (!((playlistToSave == null) || (filename == null) || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader in the field. onDestroy leaves the loader alone while
            // the status is SAVING, so a save in progress is not marked cancelled.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Updates the in-memory field, which broadcastError and the not-loaded broadcast report. It
     * also writes the same value with commit(), which finishes the write before returning, so
     * readStatus in another component sees the new value straight away.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Reports the current status field, so every caller sets the status first. The filename and
     * playlist ID extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return playlist;
    }



    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    /**
     * Counts EXPANDING as a form of loading as well as LOADING itself.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any onHandleIntent call, because every result and error path
        // broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Only a loader or expander that is still pending or running is cancelled. A loader is
        // left alone during a save.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted before the filename is checked, so status queries see the
                // load as started even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist theList = loadPlaylist(filename, maxAgeMillis);
                    // The result is published only when nothing was cancelled: not the service
                    // flag, not the loader, and not any expander left in the field by an earlier
                    // expansion in this instance.
                    if (!cancelled && ((loader == null) || !loader.isCancelled())
                            && ((expander == null) || !expander.isCancelled())) {
                        if (theList != null) {
                            String pref = getActionPrefix();
                            if (theList != null) {
                                Intent notificationIntent = new Intent();
                                notificationIntent.setAction(pref + "broadcast.PLAYLIST_LOADED");
                                notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared field is replaced before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist get the new list.
                                playlist = theList;
                                notificationIntent.putExtra(EXTRA_FILENAME, filename);
                                notificationIntent.putExtra(EXTRA_PLAYLIST_ID, theList.id);
                                broadcastManager.sendBroadcast(notificationIntent);
                            }
                        } else {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            intent1.putExtra(EXTRA_STATUS, status.name());
                            intent1.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intent1);
                        }
                    } else {
                        // A cancel overrides whatever status loadPlaylist set, including FRESH.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that the whole expansion works on one list even if
                // setCurrentPlaylist replaces the field in the meantime.
                final Playlist thePlaylist = playlist;
                if (thePlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String thePlaylistId = thePlaylist.id;
                    int filesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResource  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion requires the flag. A null filename passes this test,
                    // but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterSaving = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // The cancel flag is checked before any resource lookups or expansion work
                    // starts.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thePlaylist.id);
                        return;
                    } else if (thePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand() runs so that onStartCommand or
                            // onDestroy can cancel it mid-expansion. The new list keeps the
                            // source's ID, title, author, image URL and link.
                            expander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.title);
                            if (expander != null) {
                                // The four arrays come from the resource IDs in the intent extras
                                // and are passed together to expand().
                                String[] files = resources.getStringArray(filesResource);
                                String[] titles = resources.getStringArray(titlesResource);
                                String[] descriptions = resources.getStringArray(descriptionsResource);
                                String[] trackTypes = resources.getStringArray(trackTypesResource);

                                expander.author = thePlaylist.author;
                                expander.imageUrl = thePlaylist.imageUrl;
                                expander.link = thePlaylist.link;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand() returns, so a cancel that arrives during expansion
                    // wins even if a list was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thePlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first, then the shared field is replaced and
                            // PLAYLIST_EXPANDED is broadcast.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                String pref = getActionPrefix();
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(pref + "broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                playlist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the expanded broadcast, and its SAVING and SAVED
                            // or ERROR_SAVING statuses overwrite EXPANDED.
                            if (saveAfterSaving) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, thePlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Set here even when savePlaylist rejects its inputs, in which case it ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = playlist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
