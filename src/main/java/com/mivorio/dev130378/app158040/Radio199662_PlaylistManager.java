/*
 * Loads, expands and saves playlists one intent at a time on an IntentService worker thread, and
 * reports each outcome as a local broadcast whose action begins with getActionPrefix(). Every
 * state change goes through setStatus, which keeps the PlaylistStatus in a volatile field and
 * commits its name to a private SharedPreferences file, so the static getStatus helpers can read
 * progress from any ContextWrapper. A loaded or expanded playlist becomes the static
 * currentPlaylist, which later EXPAND and SAVE intents take as their input, so a load or
 * setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand on the main thread, and
 * onHandleIntent checks the result after its work returns.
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

public class Radio199662_PlaylistManager extends IntentService {
    /**
     * The four intent actions; CANCEL is acted on in onStartCommand, and the other three do their
     * work in onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev130378.app158040.Radio199662.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app158040.Radio199662.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app158040.Radio199662.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app158040.Radio199662.PlaylistManager.action.CANCEL";

    /**
     * Extra keys; FILENAME, STATUS and PLAYLIST_ID are also reused on the outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of the four string arrays an EXPAND intent reads; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * On EXPAND, a true value together with a FILENAME other than the empty string saves the
     * expanded playlist to that file.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default max age for a LOAD intent without EXTRA_MAX_AGE_MILLISECS: 86,400,000 ms is 24
     * hours.
     */
    private static final long PLAYLIST_EXPIRE_MILLISECS = 86400000L;

    /**
     * Volatile because the main thread reads it in onDestroy while the worker thread writes it;
     * broadcasts copy its name into STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by CANCEL on the main thread; nothing resets it, so later LOAD or EXPAND intents handled
     * by this instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The loader and expander doing the current work, kept in fields so that onStartCommand and
     * onDestroy can cancel them; each load or save replaces the loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it is shared across service instances; it is set on a successful load or expand
     * and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate; every result is sent through it as a local broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 turns off the age check in
     * loadPlaylist, so a file of any age is accepted, unlike a LOAD intent without the extra,
     * which gets the 24-hour default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio199662_PlaylistManager.ACTION_LOAD, null,
                context, Radio199662_PlaylistManager.class);
        intent.putExtra(Radio199662_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, stale data or an I/O error. On cancel the status is
     * left as it was; on loader failure it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is sampled before the load, so a slow read does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // A positive max age rejects playlists that are too old or dated in the future
                long age = now - loader.timestamp;
                // E.g. with maxAgeMillis 86,400,000 and a timestamp 25 hours before now, age is
                // 90,000,000, over the limit, so STALE; an age of -5 is STALE too.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Only this path builds a playlist and sets FRESH; AudioService is told before
                // onHandleIntent sends PLAYLIST_LOADED.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads what setStatus committed, so callers need no reference to the service; UNKNOWN when
     * nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences;
        preferences = contextWrapper
                .getSharedPreferences("com.mivorio.dev130378.app158040.Radio199662.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Broadcast actions are this prefix plus a suffix, e.g. prefix + "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app158040.Radio199662.PlaylistManager.";
    }

    /**
     * Lets other code supply the input for a later EXPAND or SAVE without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio199662_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes through a PlaylistLoader wrapped around the playlist, which also becomes the loader
     * field; with status SAVING, onDestroy leaves it alone. A null playlist, a null or empty
     * filename, or an IOException gives ERROR_SAVING and an ERROR broadcast; success gives SAVED
     * and PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first because broadcastError reads it right after; commit() writes the
     * preference synchronously before returning.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences;
        preferences = getSharedPreferences("com.mivorio.dev130378.app158040.Radio199662.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status as STATUS, so setStatus must run first to report the right cause;
     * filename and playlistId are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each of these helpers reads the stored status, so it reflects the last setStatus call made
     * by any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio199662_PlaylistManager() {
        super("Radio199662_PlaylistManager");
    }

    /**
     * Runs on the main thread for every intent before it is queued, so CANCEL takes effect while a
     * LOAD or EXPAND is still running on the worker. It marks the loader CANCELLED and cancels the
     * expander, and the worker sees this through isCancelled after its call returns. The intent
     * still goes to super, so CANCEL also reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Leads to onDestroy, which cancels pending or running loader work unless saving,
                // and any pending or running expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for a save is not cancelled while the status is SAVING, so a write is left
        // to finish; loading and expanding work is cancelled.
        if (status != PlaylistStatus.SAVING && this.loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any check, so isLoadingOrExpanding is true from the
                // start.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_EXPIRE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked before the result, so a cancelled load sends ERROR with
                    // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED; a CANCEL arriving after
                    // loadPlaylist finished is caught here too.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only on success, so a failed load keeps the previous
                            // playlist for EXPAND or SAVE.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        return;
                    } else {
                        Intent i = new Intent();
                        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist from the current one plus four string arrays whose
                // resource ids come from the intent.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a setCurrentPlaylist call during expansion does not
                // change the input.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag true savePlaylist later
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so onStartCommand or
                            // onDestroy can cancel it midway.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Fields not passed to the constructor are copied onto the
                                // expander from the source playlist before expand and build run.
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins over a built result, so a cancelled expansion is reported
                    // and its playlist discarded even if build returned one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Order: status EXPANDED, AudioService told, current playlist replaced and
                        // PLAYLIST_EXPANDED sent, then the optional save, which moves the status
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given expandedPlaylist, the same playlist that becomes
                        // current.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when resources were unavailable or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand and no id to send.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes currentPlaylist as it stands; with none set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else //noinspection StatementWithEmptyBody
                if (ACTION_CANCEL.equals(action)) {
                    // Do nothing as this is handled in onStartCommand
                }
        }
    }
}
