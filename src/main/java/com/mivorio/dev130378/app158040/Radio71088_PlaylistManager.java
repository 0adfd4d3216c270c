/*
 * Runs playlist loading, expansion and saving as queued work on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Progress goes into the status field and is
 * also persisted to SharedPreferences, so the static helpers can read it from other components,
 * even after this instance is gone. The static currentPlaylist is shared across instances: a fresh
 * load or a successful expansion stores into it, and expand and save read from it. A CANCEL intent
 * acts in onStartCommand on the main thread by flagging the loader and expander, and the worker
 * checks those flags when each step returns.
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

public class Radio71088_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev130378.app158040.Radio71088.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app158040.Radio71088.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app158040.Radio71088.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app158040.Radio71088.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_LOADED = "com.mivorio.dev130378.app158040.Radio71088.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev130378.app158040.Radio71088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app158040.Radio71088.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_EXPANDED = "com.mivorio.dev130378.app158040.Radio71088.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev130378.app158040.Radio71088.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Written by the worker thread and read by onDestroy and broadcastError; broadcastError copies
     * it into EXTRA_STATUS, so it must be set before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save; onStartCommand and onDestroy mark it CANCELLED from the
     * main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives this service instance for as long as the process lives; EXPAND and
     * SAVE work on whatever was last stored here.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent and never cleared in this class, so later LOAD or EXPAND intents
     * handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * maxAge 0 turns off the staleness test in loadPlaylist, which runs only when maxAge > 0, so a
     * file with any timestamp is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(Radio71088_PlaylistManager.ACTION_LOAD,
                null, context, Radio71088_PlaylistManager.class);
        intent.putExtra(Radio71088_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio71088_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);  // Force reload of file
        return intent;
    }

    public Radio71088_PlaylistManager() {
        super("Radio71088_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result path sends through this manager, so it must exist before the first intent
        // reaches onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents are handled one at a time, in arrival order, on the single worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio71088_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Radio71088_PlaylistManager.EXTRA_FILENAME);
                // Defaults to 24 hours
                long maxAge = intent.getLongExtra(Radio71088_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A null or empty filename skips loading; the error broadcast then carries no
                // filename extra when it was null.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after loadPlaylist returns, and it overrides whatever status
                    // loadPlaylist set; the expander tested here can be one left over from an
                    // earlier EXPAND handled by this instance.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Radio71088_PlaylistManager.BROADCAST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers that call
                                // getCurrentPlaylist already see the new playlist.
                                Radio71088_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(Radio71088_PlaylistManager.EXTRA_FILENAME, filename);
                                broadcastIntent
                                        .putExtra(Radio71088_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio71088_PlaylistManager.BROADCAST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is STALE, NOT_FOUND or ERROR_LOADING, because a
                            // cancelled loader takes the branch above; receivers can use it to
                            // tell these cases apart.
                            broadcastIntent.putExtra(Radio71088_PlaylistManager.EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(Radio71088_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Radio71088_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion reads the shared playlist and does not load it first, so a LOAD or
                // setCurrentPlaylist must have filled it.
                Playlist current = Radio71088_PlaylistManager.currentPlaylist;

                if (current != null) {
                    Playlist playlist = null;
                    String playlistId = current.id;

                    // The four arrays are string-array resource IDs that the caller supplies; a
                    // missing extra reads as 0.
                    int filesResId = intent.getIntExtra(Radio71088_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Radio71088_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Radio71088_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,0);
                    int trackTypesResId = intent.getIntExtra(Radio71088_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Radio71088_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename forces false, but a null one passes the flag through;
                    // savePlaylist then rejects null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(
                            Radio71088_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        // Expanding has already been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (current == null) {
                        playlist = null;
                    } else {
                        Resources res = getResources();

                        if (res != null) {
                            // Kept in the field before expand runs, so a CANCEL arriving
                            // mid-expansion can reach it; id and title go in through the
                            // constructor, and the other metadata is copied from current.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = current.author;
                                expander.imageUrl = current.imageUrl;
                                expander.description = current.description;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is tested before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        // Expander has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told first; only after that is currentPlaylist replaced
                        // and the broadcast sent.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(Radio71088_PlaylistManager.BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio71088_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(Radio71088_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs on this same worker call after the EXPANDED broadcast and
                        // sends its own SAVED or error broadcast afterwards.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither extra is set because there is no playlist and no filename to report.
                    broadcastError(null, null);
                }
            } else if (Radio71088_PlaylistManager.ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on valid input; an invalid input goes straight to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(Radio71088_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(Radio71088_PlaylistManager.currentPlaylist, filename);
            } else if (Radio71088_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on cancellation, open failure, staleness, a missing file or an IOException.
     * After cancellation the status is left at LOADING; after hasFailed it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // A new loader on each call replaces any loader from an earlier load or save, so
        // cancellation targets the current one.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // Taken before loading, so the file's age is measured from when this load started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled()
                        || loader.hasFailed()) {
                    // Cancelled or the file couldn't be opened
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: with the default 86400000 ms and a timestamp 25 hours old, fileAge is
                // 90000000, which exceeds maxAge, so the result is STALE and null; a timestamp in
                // the future gives a negative age and is also stale.
                long fileAge = now - loader.timestamp;

                if (maxAge > 0L && (fileAge < 0L || fileAge > maxAge)) {
                    // File is too stale
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // We now have the playlist
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Only a fresh load reaches AudioService; stale, missing and failed loads do
                    // not.
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Keeps the field and the persisted copy in step; commit writes synchronously on the calling
     * thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev130378.app158040.Radio71088.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which
     * lack the "Radio71088." part.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app158040.Radio71088.PlaylistManager.";
    }

    /**
     * Reads the persisted value, not an instance field, so other components can call it without a
     * running service; it returns UNKNOWN when nothing was stored yet. valueOf throws on a name
     * that is not a constant, but setStatus stores only name() values.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev130378.app158040.Radio71088.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio71088_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename falls through to ERROR_SAVING without touching
     * any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; because status is SAVING, onDestroy will not cancel this
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Radio71088_PlaylistManager.BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Radio71088_PlaylistManager.EXTRA_FILENAME,
                            filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // Returning here skips the error tail; an IOException falls through to it.
                    return;  // NORMAL RETURN
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onDestroy() {
        // A loader is spared while status is SAVING, so a save in progress is not cut off; loads
        // that are pending or running are marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread when the intent arrives, before it is queued, so
        // CANCEL can flag a load or expansion that the worker is running right now.
        if (intent != null && Radio71088_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio71088_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio71088_PlaylistManager.EXTRA_STATUS, status.name());
        // Each of the two ids is added only when it is non-null, so receivers must expect either
        // one to be missing.
        if (filename != null) {
            broadcastIntent.putExtra(Radio71088_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Radio71088_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
