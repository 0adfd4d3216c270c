/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so the static readStatus and
 * is...() helpers can check progress from any Context. A loaded or expanded playlist goes into the
 * static sharedPlaylist, which later EXPAND and SAVE requests take as their input, so those two
 * depend on an earlier LOAD, EXPAND or setSharedPlaylist. CANCEL is handled in onStartCommand on
 * the main thread, ahead of queued work, by flagging the current loader and expander.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists on a separate handler thread.
 */
public class Radio243293_PlaylistManager extends IntentService {

    /**
     * Holds the last value passed to setStatus. It is volatile because onHandleIntent writes it on
     * the worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The current expander and loader are replaced by each request and flagged from the main
     * thread by CANCEL and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a CANCEL intent in onStartCommand and read by the LOAD and EXPAND branches of
     * onHandleIntent.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance: LOAD and EXPAND write it, and EXPAND and SAVE
     * read it as their input.
     */
    private static Playlist sharedPlaylist;

    public Radio243293_PlaylistManager() {
        super("Radio243293_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0. Because loadPlaylist checks staleness only when
     * maxAge > 0, a file of any age loads; without this extra, onHandleIntent would default to one
     * day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio243293.PlaylistManager.action.LOAD", null, context,
                Radio243293_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);

        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
     * status is left as the caller set it (LOADING); on failure it is set to ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus errorStatus;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward its age.
                long currentDate = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = currentDate - loader.timestamp;
                    // Example with the one-day default of 86,400,000 ms: a file written two days
                    // ago gives fileAge 172,800,000, which is greater than maxAge, so the status
                    // becomes STALE and null is returned. A timestamp in the future gives a
                    // negative age and is also stale.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING. This catch
                // has to precede the IOException one, because FileNotFoundException is a subclass
                // of it.
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errorStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, or UNKNOWN when none was saved. A stored name
     * that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev130378.app158040.Radio243293.PlaylistManager", 0);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        // This is the same prefix that the LOAD, EXPAND, SAVE and CANCEL actions and the broadcast
        // actions start with; the extra keys use a different prefix.
        String prefix = "com.mivorio.dev130378.app158040." + "Radio243293" + ".PlaylistManager.";

        return prefix;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist (for example a SAVE before any load or expand), a null filename or an
        // empty filename fails at once with ERROR_SAVING and an ERROR broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            try {
                // The new loader replaces any loader from an earlier load in the field. onDestroy
                // does not cancel a loader while the status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    loader.save(this, filename);
                    // SAVED is set only after save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);

                    //Broadcast the success!
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev130378.app158040.Radio243293.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so readStatus in other components sees the new value as
        // soon as this returns; readStatus reads the same preferences name.
        final SharedPreferences settings = getSharedPreferences("com.mivorio.dev130378.app158040.Radio243293.PlaylistManager", 0);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                String statusName = status.name();
                prefsEditor.putString("STATUS", statusName);
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev130378.app158040.Radio243293.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so each caller sets the status first to report the right
        // reason.
        broadcastIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio243293_PlaylistManager.readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio243293_PlaylistManager.readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio243293_PlaylistManager.readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is flagged CANCELLED, except while the status
        // is SAVING, so an ongoing save is left to run.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app158040.Radio243293.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the sender sets no max age;
                // createLoadIntent always sets 0.
                long maxAge = intent.getLongExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); //one day in milliseconds
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first, so even a playlist that finished loading is
                    // reported as CANCELLED_LOADING if CANCEL arrived meanwhile.
                    if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        //Broadcast the success!
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev130378.app158040.Radio243293.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // sharedPlaylist is set before the broadcast, so a receiver can read it
                        // through getSharedPlaylist.
                        Radio243293_PlaylistManager.sharedPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        //Broadcast the failure!
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev130378.app158040.Radio243293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                        // the loader was cancelled without an exception.
                        broadcastIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev130378.app158040.Radio243293.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Starts from whatever LOAD, EXPAND or setSharedPlaylist stored last; with nothing
                // stored, the request ends in ERROR_EXPANDING with no playlist id.
                Playlist basePlaylist = Radio243293_PlaylistManager.sharedPlaylist;
                String playlistId = null;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    // Each of the four ids defaults to 0 and must name a string-array resource,
                    // because getStringArray throws Resources.NotFoundException for an id it
                    // cannot find.
                    int filesResId = intent.getIntExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so saving can still be
                    // requested; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the base playlist's id and name here, and its
                            // description, image url, author and category just below.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                String[] urlArray = res.getStringArray(filesResId);
                                String[] titleArray = res.getStringArray(titlesResId);
                                String[] descArray = res.getStringArray(descriptionsResId);
                                String[] trackTypeArray = res.getStringArray(trackTypesResId);

                                expander.description = basePlaylist.description;
                                expander.imageUrl = basePlaylist.imageUrl;
                                expander.author = basePlaylist.author;
                                expander.category = basePlaylist.category;

                                playlist = expander.expand(urlArray, titleArray, descArray,
                                        trackTypeArray).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancel that arrives during expand wins even
                    // if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist is passed here, not the base one.
                        AudioService.onPlaylistExpanded(playlist);

                        //Broadcast the success!
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev130378.app158040.Radio243293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the base one, so a later SAVE writes the
                        // expanded form.
                        Radio243293_PlaylistManager.sharedPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Saving runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev130378.app158040.Radio243293.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when the shared playlist or the
                // filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Radio243293_PlaylistManager.sharedPlaylist, intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev130378.app158040.Radio243293.PlaylistManager.action.CANCEL".equals(action)) {
                //Done in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //if is cancel operation the request may be still queued
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent processes intents
            // in order and would reach it only after the running request finishes.
            if ("com.mivorio.dev130378.app158040.Radio243293.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Ends the service, which leads to onDestroy; onDestroy also cancels any loader or
                // expander that is still pending or running.
                stopSelf();
            } //else other actions will process as normal
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
