/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. The latest playlist is kept in a static field shared
 * with callers. A successful load or expansion replaces it, and a save writes it out. Progress is
 * tracked as a PlaylistStatus that is also committed to private shared preferences, so the static
 * query methods can read it from any context without a service instance. A cancel intent is caught
 * in onStartCommand on the main thread, where it flags the running loader or expander and stops
 * the service.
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

public class Radio7724_PlaylistManager extends IntentService {
    /**
     * Public so callers can build action strings; the four action constants below all begin with
     * this text.
     */
    private static final String actionPrefix = "com.mivorio.dev130378.app158040.Radio7724.PlaylistManager.";
    private static final String action_load = "com.mivorio.dev130378.app158040.Radio7724.PlaylistManager.action.LOAD";
    private static final String action_expand = "com.mivorio.dev130378.app158040.Radio7724.PlaylistManager.action.EXPAND";
    private static final String action_save = "com.mivorio.dev130378.app158040.Radio7724.PlaylistManager.action.SAVE";
    private static final String action_cancel = "com.mivorio.dev130378.app158040.Radio7724.PlaylistManager.action.CANCEL";
    /**
     * Every broadcast sent here is this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
     * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
     */
    private static final String broadcastActionPrefix = "com.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.";
    private static final String extra_fileName = "com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME";
    private static final String extra_playlistID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID";
    private static final String extra_filesResID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID";
    private static final String extra_titlesResID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID";
    private static final String extra_descriptionsResID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extra_trackTypesResID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String extra_saveAfterExpanding = "com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String extra_status = "com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS";
    private static final String extra_maxAgeMillisecs = "com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when a load intent carries no max-age extra.
     */
    private static final long defaultMaxAgeMillisecs = 24 * 60 * 60 * 1000; // 1 day in milliseconds
    private static final String prefsName = "com.mivorio.dev130378.app158040.Radio7724.PlaylistManager";
    private static final String prefStatus = "STATUS";

    /**
     * In-memory copy of the persisted status; broadcasts read this field, so it must be set before
     * they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and stays reachable through the
     * package-level getter and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * savePlaylist also uses this field to write a playlist, which is why onDestroy checks for
     * SAVING before cancelling it.
     */
    private volatile Playlist.PlaylistLoader currentLoader;
    private volatile Playlist.PlaylistExpander currentExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing in this class resets it.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return actionPrefix;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper serviceContext) {
        return (getStatus(serviceContext) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper serviceContext) {
        PlaylistStatus status = getStatus(serviceContext);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper serviceContext) {
        PlaylistStatus status = getStatus(serviceContext);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Reads the committed preference rather than the field, so it works without a running service;
     * a missing key yields UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper serviceContext) {
        PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = serviceContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(prefStatus)) {
                resultStatus = PlaylistStatus.valueOf(prefs.getString(prefStatus, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return resultStatus;
    }

    /**
     * commit writes synchronously, so getStatus callers on other threads see the new value once
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Save status to shared preferences
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(prefStatus, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load from this intent
     * accepts a playlist of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent result = new Intent(action_load, null, context, Radio7724_PlaylistManager.class);
        result.putExtra(extra_fileName, fileName);
        result.putExtra(extra_maxAgeMillisecs, 0L);
        return result;
    }

    public Radio7724_PlaylistManager() {
        super("Radio7724_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader also does saving, so while SAVING it is left alone and a save in progress is
        // not marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (currentLoader != null) &&
                (currentLoader.isRunning() || currentLoader.isPending())) {
            currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((currentExpander != null) && (currentExpander.isRunning() || currentExpander.isPending())) {
            currentExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because onHandleIntent runs queued intents one by one,
        // and a cancel routed there would run only after the work it targets. The intent still
        // goes to super and is queued, where onHandleIntent ignores it.
        if ((intent != null) && action_cancel.equals(intent.getAction())) {
            cancelled = true;
            if (currentLoader != null) {
                currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (currentExpander != null) {
                currentExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels a loader or expander that is
            // still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (action_load.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fn = intent.getStringExtra(extra_fileName);
            final long maxAgeMillisecs = intent.getLongExtra(extra_maxAgeMillisecs,
                    defaultMaxAgeMillisecs);
            // A null or empty name fails at once with ERROR_LOADING; the ERROR broadcast carries
            // the name only if it is non-null.
            if ((fn == null) || "".equals(fn)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fn, null);
                return;
            }
            Playlist playlist = loadPlaylist(fn, maxAgeMillisecs);
            // Cancellation takes priority over the result: even a loaded playlist is dropped and
            // reported as CANCELLED_LOADING through an ERROR broadcast.
            if (cancelled ||
                ((currentLoader != null) && currentLoader.isCancelled()) ||
                ((currentExpander != null) && currentExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fn, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(broadcastActionPrefix + "PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a successful load that was not cancelled replaces the shared playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(extra_fileName, fn);
                    broadcastIntent.putExtra(extra_playlistID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // The playlist is null here. loadPlaylist has left the status as STALE, NOT_FOUND
                // or ERROR_LOADING, or still LOADING if the loader failed, and that name is sent
                // in the status extra.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(broadcastActionPrefix + "PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(extra_status, status.name());
                broadcastIntent.putExtra(extra_fileName, fn);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (action_expand.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            boolean saveAfterExpanding = false;
            // Expansion works on whatever playlist is current; if there is none it ends in
            // ERROR_EXPANDING with an ERROR broadcast that has no name or ID.
            Playlist inputPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            if (inputPlaylist != null) {
                String inputPlaylistID = inputPlaylist.id;
                // The four array resources are passed to the expander in this order: file names,
                // titles, descriptions, track types.
                int fileNamesResID = intent.getIntExtra(extra_filesResID, 0);
                int titlesResID = intent.getIntExtra(extra_titlesResID, 0);
                int descriptionsResID = intent.getIntExtra(extra_descriptionsResID, 0);
                int trackTypesResID = intent.getIntExtra(extra_trackTypesResID, 0);
                String outputFn = intent.getStringExtra(extra_fileName);
                // A null output name also passes this test because "".equals(null) is false;
                // savePlaylist then rejects it with ERROR_SAVING.
                if (!("".equals(outputFn))
                        && intent.getBooleanExtra(extra_saveAfterExpanding, false)) {
                    saveAfterExpanding = true;
                }
                // A cancel that arrived before expansion started skips the expander entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                } else {
                    if (inputPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            currentExpander = new Playlist.PlaylistExpander(
                                    inputPlaylist.id, inputPlaylist.name);
                            if (currentExpander != null) {
                                String[] fileNames = r.getStringArray(fileNamesResID);
                                String[] titles = r.getStringArray(titlesResID);
                                String[] descriptions = r.getStringArray(descriptionsResID);
                                String[] trackTypes = r.getStringArray(trackTypesResID);
                                // Metadata that the constructor does not take is copied across, so
                                // the built playlist keeps it.
                                currentExpander.description = inputPlaylist.description;
                                currentExpander.author = inputPlaylist.author;
                                currentExpander.artwork = inputPlaylist.artwork;
                                currentExpander.category = inputPlaylist.category;
                                expandedPlaylist = currentExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Cancellation is checked after expand returns, so a cancelled run reports
                // CANCELLED_EXPANDING even if a playlist was built.
                if ((currentExpander != null) && currentExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylistID);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, which also replaces
                        // currentPlaylist below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(broadcastActionPrefix + "PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(extra_playlistID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs inline on this worker thread, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, outputFn);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistID);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (action_save.equals(action)) {
            // Saves whatever playlist is current; if there is none, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String fn = intent.getStringExtra(extra_fileName);
            savePlaylist(currentPlaylist, fn);
        } else if (action_cancel.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    private Playlist loadPlaylist(String fileName, final long maxAgeMillisecs) {
        currentLoader = new Playlist.PlaylistLoader();
        if (currentLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when this request
                // began.
                final long currentTime = System.currentTimeMillis();
                currentLoader.load(this, fileName);
                // A cancelled or failed loader falls through to return null without changing the
                // status, so the status stays LOADING.
                if (!currentLoader.isCancelled() && !currentLoader.hasFailed()) {  // loader hasn't been cancelled or interrupted
                    final long playlistAge = currentTime - currentLoader.timestamp;
                    // A max age of 0 or less disables the check, and a negative age (a timestamp
                    // later than now) counts as stale. For example, with the default 86,400,000
                    // ms, a playlist stamped 90,000,000 ms earlier gives STALE and null.
                    if ((maxAgeMillisecs > 0) && (
                            (playlistAge < 0) || (playlistAge > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        Playlist playlist = currentLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about each fresh load here, before onHandleIntent
                        // checks for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A loader wrapping the playlist does the writing, and it becomes currentLoader so that
        // onDestroy and a cancel can reach it.
        currentLoader = new Playlist.PlaylistLoader(playlist);
        if (currentLoader != null) {
            try {
                currentLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(broadcastActionPrefix + "PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(extra_fileName, fileName);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached after save throws an IOException; the stack trace is printed and an ERROR
        // broadcast follows.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The status extra comes from the in-memory field, so callers set the failing status first;
     * the file name and playlist ID are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcastActionPrefix + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extra_status, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(extra_fileName, fileName);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(extra_playlistID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
