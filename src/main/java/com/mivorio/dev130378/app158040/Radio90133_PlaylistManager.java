/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on at once in onStartCommand on the main thread. Each step moves
 * a status through setStatus, which keeps it in a volatile field and also in SharedPreferences, so
 * the static checks can read it with only a context. The playlist being worked on lives in a
 * static field: a load writes it, an expand reads and replaces it, and a save writes it out.
 * Outcomes go out as local broadcasts carrying filename, status or playlist id extras, and
 * AudioService is told about loaded and expanded playlists.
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

public class Radio90133_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev130378.app158040.Radio90133.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app158040.Radio90133.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app158040.Radio90133.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app158040.Radio90133.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions start with the same string as the request actions, the one getActionPrefix
     * returns, so a receiver can match both on that prefix.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev130378.app158040.Radio90133.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app158040.Radio90133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app158040.Radio90133.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev130378.app158040.Radio90133.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev130378.app158040.Radio90133.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a prefix without the Radio90133 segment, so they do not start with
     * getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // 24 hours
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Assigned in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent;
     * every broadcast goes through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty; the static accessors and all three actions share it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and save; the main thread cancels the current one by setting its
     * state to CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request and never cleared on this instance, so any request still handled by
     * the same instance afterwards is reported as cancelled.
     */
    private volatile boolean cancelled;


    public Radio90133_PlaylistManager() {
        super("Radio90133_PlaylistManager");
    }


    /**
     * With a max age of 0, loadPlaylist skips the age check and accepts a saved file however old
     * its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio90133_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    /**
     * Returns the parsed playlist only when the file loads, nothing cancelled or failed, and the
     * saved timestamp is within delay; otherwise it returns null and leaves status NOT_FOUND,
     * STALE or ERROR_LOADING, or LOADING after a cancel.
     */
    private Playlist loadPlaylist(String filename, long delay) {
        Playlist playlist = null;

        PlaylistStatus status;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Read before the load starts, so the time spent reading the file does not count
                // toward the playlist's age.
                long currentTime = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // On a cancel, status is left as the caller set it (LOADING); a failure sets
                // ERROR_LOADING. The caller tells a cancel apart from a failure.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Was cancelled or failed while loading
                    if (!playlistLoader.isCancelled()) {
                        status = PlaylistStatus.ERROR_LOADING;
                        setStatus(status);
                    }
                    return null;
                }

                // With delay 86400000 and a file saved 25 hours earlier, age is 90000000, greater
                // than delay, so status becomes STALE and null is returned; a negative age, a
                // timestamp later than now, is also treated as stale.
                long age = currentTime - playlistLoader.timestamp;

                if (delay > 0L && (age < 0L || age > delay)) {
                    // Saved playlist is too old
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist before the caller stores it in
                    // currentPlaylist and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // This catch sits above the IOException one because FileNotFoundException is its
                // subclass; it sets NOT_FOUND so a missing file is told apart from a read error.
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }

        return playlist;
    }


    /**
     * Returns UNKNOWN when no status was ever stored; a stored name matching no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev130378.app158040.Radio90133.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }


    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app158040.Radio90133.PlaylistManager.";
    }


    /**
     * Replaces the playlist that the next expand starts from and that ACTION_SAVE writes out.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast.
     * Otherwise status goes SAVING, then SAVED, and a saved broadcast follows; an IOException
     * during writing also ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = true;

        if (playlist == null || filename == null || "".equals(filename)) {
            success = false;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This new loader replaces the field, so a cancel now targets the saving loader;
            // onDestroy leaves it alone while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * commit writes synchronously on the calling thread, so a static check made right after this
     * returns already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Save status in shared preferences so that the static status checks can read it

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app158040.Radio90133.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    /**
     * Like the two checks below, this reads only the stored status, so it answers even when no
     * service instance exists; the answer is whatever setStatus last stored.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status;

        status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }

        return expanding;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;
        PlaylistStatus status;

        status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }

        return loadingOrExpanding;
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;
        PlaylistStatus status;

        status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }

        return savingOrExpanding;
    }


    /**
     * EXTRA_STATUS comes from the status field, so callers set the failure status before calling;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Runs on the main thread while the worker may still be inside onHandleIntent; the worker sees
     * the cancelled loader or expander through isCancelled once its call returns.
     */
    @Override
    public void onDestroy() {
        // Cancel loading if in progress, unless the playlist is being saved
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (
                            playlistLoader.isPending() || playlistLoader.isRunning()
                    )
                    ) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel expanding if in progress
        if (playlistExpander != null &&
                (
                        playlistExpander.isPending() || playlistExpander.isRunning()
                )
                ) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Executes one of the following PlaylistManager actions:
     *
     * - ACTION_LOAD: Loads a playlist
     * - ACTION_EXPAND: Expands a playlist
     * - ACTION_SAVE: Saves a playlist
     * - ACTION_CANCEL: Handled in onStartCommand()
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Local variable shadowing the field; setStatus updates the field, and the check on
        // CANCELLED_EXPANDING below reads this local.
        PlaylistStatus status;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;

                status = PlaylistStatus.LOADING;
                setStatus(status);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours when the intent has no max-age extra.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null filename gives an error broadcast without a filename extra.
                if (filename == null || "".equals(filename)) {
                    status = PlaylistStatus.ERROR_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                } else {
                    // Load and parse playlist file
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the null result because a cancelled load also
                    // returns null with status still LOADING. A cancelled expander left from an
                    // earlier expand on this instance counts as well.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())
                            ) {
                        status = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(status);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent myIntent = new Intent();
                        myIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
                        // also when the loader failed.
                        myIntent.putExtra(EXTRA_STATUS, this.status.name());
                        myIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(myIntent);
                    } else {
                        if (playlist != null) {
                            final Intent myIntent = new Intent();
                            myIntent.setAction(ACTION_PLAYLIST_LOADED);
                            myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver calling
                            // getCurrentPlaylist gets this playlist.
                            currentPlaylist = playlist;
                            myIntent.putExtra(EXTRA_FILENAME, filename);
                            myIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(myIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;

                status = PlaylistStatus.EXPANDING;
                setStatus(status);

                // Local copy, so a setCurrentPlaylist call from another thread cannot switch
                // playlists partway through the expand.
                Playlist currentPlaylist = Radio90133_PlaylistManager.currentPlaylist;

                if (currentPlaylist != null) {
                    // Kept so error broadcasts name the playlist that was being expanded.
                    final String previousPlaylistId = currentPlaylist.id;

                    // All four ids must be sent: 0, the default, is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Saving needs the flag and a non-empty filename. With the flag set and no
                    // filename extra, filename is null, the flag stays true, and savePlaylist then
                    // fails with ERROR_SAVING.
                    if ("".equals(filename)) {
                        saveAfterExpanding = false;
                    }

                    // A cancel that arrived before expanding starts is reported here, with the
                    // current playlist's id.
                    if (cancelled) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Get existing playlist and expand it using stream resource properties
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                // Carries over the modes to the expanded playlist.
                                playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
                                playlistExpander.repeatMode = currentPlaylist.repeatMode;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The local status is CANCELLED_EXPANDING only when the branch above ran, so
                    // that cancellation is not broadcast a second time.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancellation before expanding was already reported above
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Was cancelled while expanding
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, previousPlaylistId);
                    } else if (playlist == null) {
                        status = PlaylistStatus.ERROR_EXPANDING;
                        setStatus(status);
                        broadcastError(null, previousPlaylistId);
                    } else {
                        status = PlaylistStatus.EXPANDED;
                        setStatus(status);

                        // Receives the expanded playlist. It is called before the static field is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent myIntent = new Intent();
                            myIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            myIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast, so receivers reading getCurrentPlaylist
                            // see the expanded playlist.
                            Radio90133_PlaylistManager.currentPlaylist = playlist;
                            myIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(myIntent);

                        }

                        // Status then goes from EXPANDED to SAVING and ends at SAVED or
                        // ERROR_SAVING, with a second broadcast for that result.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand; the error broadcast
                    // carries neither filename nor playlist id.
                    status = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(status);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                status = PlaylistStatus.SAVING;
                setStatus(status);

                // Writes the static playlist; if none was loaded or set it is null and
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // NOTE: See onStartCommand()
            }
        }
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier request is still being handled, rather than waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state directly, while the expander is
                    // cancelled through its cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Asks the system to stop the service; onDestroy then runs its own cancel checks.
                stopSelf();
            }
        }

        // The parent queues every intent for onHandleIntent, cancel intents included, where a
        // cancel does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
