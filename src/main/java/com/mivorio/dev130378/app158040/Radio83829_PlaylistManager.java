/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each result as a local broadcast. Every step writes a PlaylistStatus both to a field and
 * to SharedPreferences, so static helpers such as readStatus can check progress from other
 * components. The current Playlist lives in a static field that a successful load or expand
 * replaces and that a save writes out. A CANCEL intent is caught in onStartCommand on the main
 * thread and flags the running loader or expander, so the worker reports a cancelled status
 * instead of a result.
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

public class Radio83829_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from PREFIX, but extras use EXTRA_PREFIX, a different
     * string, so receivers must read extras with that one.
     */
    private static final String PREFIX = "com.mivorio.dev130378.app158040.Radio83829.PlaylistManager.";
    protected static final String ACTION_PREFIX = PREFIX + "action.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app158040.PlaylistManager.extra.";
    /**
     * SharedPreferences file whose only key in this code is STATUS, written by setStatus and read
     * by readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app158040.Radio83829.PlaylistManager";

    /**
     * Replaced on every load or save; volatile because onStartCommand and onDestroy mark it
     * cancelled from the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast read it,
     * so setStatus must run before them.
     */
    private volatile PlaylistStatus status;

    /**
     * Set by a CANCEL intent and not cleared anywhere here, so it stays set for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; getPlaylist and setPlaylist give other classes access.
     */
    private static Playlist playlist;

    /**
     * Set in onCreate; results only reach receivers registered with LocalBroadcastManager in this
     * process.
     */
    private LocalBroadcastManager localBroadcaster;

    public Radio83829_PlaylistManager() {
        // Names the worker thread; the UNKNOWN status is held in memory only, and nothing is
        // written to preferences until setStatus runs.
        super("Radio83829_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The action and extra names must equal those built in onHandleIntent. The max age is set to
     * 0, which loadPlaylist treats as no age limit, so the one-day default never applies to
     * intents made here.
     */
    static Intent createLoadIntent(Context context, String filename) {

        final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
        final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
        final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

        Intent intent = new Intent(ACTION_LOAD, null, context, Radio83829_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the file is
     * young enough; every other path returns null with the reason left in status. Example:
     * maxAgeMS 86400000 and a file stamped two hours before the request gives fileAge 7200000, so
     * it is FRESH; a stamp later than requestTime gives a negative age and STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // Taken before the load so the time spent reading does not count towards the
                // file's age.
                long requestTime = System.currentTimeMillis();
                playlistIo.load(this, filename);
                // On cancel the status stays LOADING, on failure it becomes ERROR_LOADING, and null
                // is returned. The caller then decides between CANCELLED_LOADING and PLAYLIST_NOT_LOADED.
                if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
                    long fileAge = requestTime - playlistIo.timestamp;
                    if ((maxAgeMS <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMS))) {
                        playlist = playlistIo.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the new playlist before the caller stores it in
                        // the static field and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistIo.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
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
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setPlaylist(Playlist value) {
        playlist = value;
    }

    /**
     * On success broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null or empty
     * filename, or an IOException yields ERROR_SAVING and an ERROR broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new Playlist.PlaylistLoader(playlist);
            if (playlistIo != null) {
                try {
                    playlistIo.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    localBroadcaster.sendBroadcast(intent);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus right after this call already sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so the failing status must be set first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * These helpers read the stored status rather than a live instance, so they return whatever
     * was last committed even when no service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If the playlist is still being loaded or saved, ask it to stop
        if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isRunning() || playlistIo.isRunning())) {
            playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
}

        // The expander is cancelled if it is still waiting or running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
            final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
            final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
            final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

            final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
            final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
            final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

            final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
            final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
            final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
            final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
            final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
            final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
            final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
            final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
            final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

            // LOADING is stored before the filename is checked, so status reads LOADING while
            // loadPlaylist runs; a null or empty filename ends at once with ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMS);
                    // Cancellation wins over any result: a CANCEL that arrives during the load
                    // gives CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored in the static field, where EXPAND and SAVE read it.
                            this.playlist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached when the load ended as STALE, NOT_FOUND or ERROR_LOADING;
                        // EXTRA_STATUS tells receivers which.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a playlist already in the static field from a load or
                // setPlaylist; without one it ends with ERROR_EXPANDING and an ERROR broadcast
                // with no id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist source = this.playlist;
                if (source != null) {
                    String playlistId = source.id;
                    // Each of the four ids must name a string array resource, since getStringArray
                    // looks them up below; the default 0 names none.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs the flag and a filename other than empty; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist target = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the source's id and name, and the next lines copy
                            // its other descriptive fields, so the expanded playlist keeps them.
                            expander = new Playlist.PlaylistExpander(source.id, source.name);

                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = source.description;
                                expander.author = source.author;
                                expander.imageUrl = source.imageUrl;
                                expander.category = source.category;

                                target = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }


                    if (target == null && status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported as CANCELLED_EXPANDING above
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (target != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded target playlist. The static field
                        // only switches to the target below.
                        AudioService.onPlaylistExpanded(target);
                        if (target != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            this.playlist = target;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, target.id);
                            localBroadcaster.sendBroadcast(broadcast);
                        }
                        // Runs after the EXPANDED broadcast, so status then moves on to SAVED or
                        // ERROR_SAVING and receivers get a second broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(target, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // With no loaded playlist, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist source = this.playlist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(source, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistIo != null) {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
