/*
 * Loads, expands and saves a playlist on the single worker thread of an IntentService, reporting
 * each outcome as a local broadcast. Callers send intents tagged with the action constants, and
 * onHandleIntent handles them one at a time. A cancel intent is caught in onStartCommand on the
 * main thread, so it takes effect at once instead of waiting behind queued work. Each step records
 * a PlaylistStatus both in a volatile field and in private shared preferences, so the static
 * helpers can query progress without a service instance. The last playlist that loaded or expanded
 * successfully is kept in a static field, which the expand and save actions read.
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

public class Radio74160_PlaylistManager  extends IntentService {
    private static final String PACKAGE_PREFIX = "com.mivorio.dev130378.app158040.Radio74160.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev130378.app158040.Radio74160.PlaylistManager";
    /**
     * Extra keys use a shorter prefix than the actions, without the "Radio74160." segment, so
     * senders and receivers must use these constants rather than rebuilding the strings.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app158040.PlaylistManager.";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Outcome actions sent through the LocalBroadcastManager; receivers register filters on these
     * exact strings.
     */
    private static final String PLAYLIST_LOADED_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION = PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * Request actions matched in onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String LOAD_ACTION = PACKAGE_PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION = PACKAGE_PREFIX + "action.EXPAND";
    private static final String CANCEL_ACTION = PACKAGE_PREFIX + "action.CANCEL";
    private static final String SAVE_ACTION = PACKAGE_PREFIX + "action.SAVE";

    /**
     * 24 hours (24 × 60 × 60 × 1000 ms), used only when a load intent carries no max-age extra.
     */
    private static final int MAX_AGE_MSECS_DEFAULT = 86400000;

    private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Expand extras hold string-array resource ids that are read through getResources(), plus a
     * flag to save the result to FILENAME_EXTRA.
     */
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Static, so it outlives any one service instance; it is replaced on a successful load or
     * expand and read by the expand and save actions.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent in onStartCommand and checked by the load and expand paths;
     * nothing in this class clears it.
     */
    private volatile boolean cancelled;

    public Radio74160_PlaylistManager() {
        super("Radio74160_PlaylistManager");
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file from this intent is
     * accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Radio74160_PlaylistManager.class);

        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

        return intent;
    }

    // Reads the status from preferences
    //
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // Stays UNKNOWN when the key has never been written.
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(STATUS_KEY)) {
            // valueOf throws if the stored text is not a constant name; setStatus only ever stores
            // status.name().
            readStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

    /**
     * Returns the playlist only when loading finished without a cancel or failure and the file is
     * fresh enough; in every other case it returns null with the status left at LOADING or set to
     * STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        // Kept in a field so onStartCommand and onDestroy can cancel the load while it is running.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before load, so the age is measured against the moment the load
                // started.
                final long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // If the loader is cancelled, the status stays LOADING; if it failed without an
                // exception, the status is ERROR_LOADING. Null is returned in both cases.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMilliSecs = now - playlistLoader.timestamp;

                    // Example: with maxAge 86400000 and a timestamp 10 hours old, the age is
                    // 36000000, which is at most the limit, so the result is FRESH; at 30 hours it
                    // is STALE. A timestamp in the future gives a negative age and is STALE unless
                    // maxAge is 0 or less.
                    if ((maxAgeMilliSecs <= 0) || ((ageMilliSecs >= 0) && (ageMilliSecs <= maxAgeMilliSecs))) {
                        playlist = playlistLoader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveError = (playlist == null) || (filename == null) || "".equals(filename);

        if (!saveError) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared loader field; onDestroy skips cancelling it while the status is
            // SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);

                // SAVED is written before the broadcast, so a receiver that calls readStatus sees
                // the final state.
                setStatus(PlaylistStatus.SAVED);

                // Broadcast saved
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED_ACTION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(intent);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                saveError = true;
            }
        }
        if (saveError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null here; broadcastError then leaves the extra out.
            broadcastError(filename, null);
        }
    }

    // Status is also stored in preferences so it can be read without the service
    //
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit writes synchronously, so the static readers see the new status as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers must set the status before calling this.
     */
    private void broadcastError(String filename, String lastValidPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (lastValidPlaylistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, lastValidPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null until the first successful load or expand, unless setLoadedPlaylist has set it.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These read preferences, not the field, so they report the last status written even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus readStatus = readStatus(wrapper);
        return (readStatus == PlaylistStatus.LOADING) || (readStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus readStatus = readStatus(wrapper);
        return (readStatus == PlaylistStatus.SAVING) || (readStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast depends on this, and IntentService runs onCreate before it handles any
        // intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading in progress, unless saving
        //
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel expanding in progress
        //
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action and is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (LOAD_ACTION.equals(action)) {
            // LOADING is set before anything else, so isLoadingOrExpanding is true for the whole
            // load.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, MAX_AGE_MSECS_DEFAULT);

            if ((filename != null) && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // The result is broadcast only if no cancel flag is set and neither the loader nor
                // the expander was cancelled; otherwise the status left by loadPlaylist is
                // replaced with CANCELLED_LOADING.
                if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                    // Broadcast load result
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static playlist is updated before the broadcast, so a receiver
                            // that calls getLoadedPlaylist gets the new one.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                // A missing or empty filename is reported as ERROR_LOADING without trying a load.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }

        } else if (EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // The static field is read once, so a setLoadedPlaylist call during expansion cannot
            // change which playlist is expanded.
            final Playlist currentPlaylist = loadedPlaylist;

            if (currentPlaylist != null) {
                final String lastValidPlaylistId = currentPlaylist.id;

                // Each id defaults to 0, which names no resource, so getStringArray throws unless
                // the intent supplies all four.
                final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A null filename passes this check (only "" is excluded), so savePlaylist then
                // reports ERROR_SAVING for it.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                Playlist playlist = null;

                // A cancel seen before starting reports the current playlist id as the last valid
                // one and stops without expanding.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;

                } else if (currentPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and name, copies its
                        // other metadata, and is stored in a field so a cancel can reach it.
                        if ((playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name)) != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistExpander.title = currentPlaylist.title;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.imageUrl = currentPlaylist.imageUrl;

                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel wins even if expand produced a playlist, and the error carries the
                // previous id so receivers can keep using it.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lastValidPlaylistId);

                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Order here: AudioService is told first, then the static playlist is
                    // replaced, then EXPANDED is broadcast.
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast expansion result
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The optional save runs after the expanded broadcast, moving the status from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, lastValidPlaylistId);
                }
            } else {
                // With no loaded playlist there is no valid id to report, so both extras are left
                // out.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (SAVE_ACTION.equals(action)) {
            // Saves whatever the static field holds right now; savePlaylist sets the status again,
            // or sets ERROR_SAVING if the playlist or filename is missing.
            setStatus(PlaylistStatus.SAVING);

            final Playlist playlist = loadedPlaylist;
            final String filename = intent.getStringExtra(FILENAME_EXTRA);

            savePlaylist(playlist, filename);

        } else if (CANCEL_ACTION.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the running loader
     * or expander at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel called separately so not queued with other work
        //
        if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;

            // Cancel loading in progress
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Cancel expanding in progress
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which also cancels work still running;
            // super.onStartCommand still queues this intent, and onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
