/*
 * Runs playlist work on a background worker queue: loading a playlist file with an optional age
 * limit, expanding the shared playlist with four string-array resources, and saving it. Callers
 * start the service with LOAD, EXPAND or SAVE intents, and onHandleIntent handles them one at a
 * time. It keeps the result in a static shared playlist and reports the outcome through local
 * broadcasts. Each step writes its PlaylistStatus to a field and to private SharedPreferences, so
 * other components can poll it through readStatus and its helpers. A CANCEL intent is caught in
 * onStartCommand, outside the worker, and marks the current loader or expander cancelled. Expand
 * and save act on whatever getSharedPlaylist holds, so a successful load or setSharedPlaylist has
 * to come first.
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
 * Service that handles the loading, expanding and saving of Playlist objects.
 */
public class Radio7726_PlaylistManager extends IntentService {

    /**
     *  Supported actions should include a string representing this class' package name as a prefix
      */
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app158040.Radio7726.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app158040.PlaylistManager.extra.";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.";

    // Broadcast actions
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist, for example for a stale or missing file;
     * EXTRA_STATUS gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Load, expand, save and cancel failures all go out under this one action; receivers tell them
     * apart by EXTRA_STATUS and by which of EXTRA_FILENAME or EXTRA_PLAYLIST_ID is present.
     */
    public static final String ACTION_EXPAND_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    // Intent actions
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Intent extras
    /**
     * Extra key used by LOAD action to specify the filename to load the playlist from
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Each of these four extras holds the int ID of a string-array resource read by EXPAND; a
     * missing one defaults to 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Read by EXPAND. An empty EXTRA_FILENAME turns saving off, while a missing one lets the save
     * run and end in ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Long age limit in milliseconds for LOAD; zero or negative skips the age check, and a missing
     * extra means one day (86,400,000 ms).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Holds PlaylistStatus.name() of the status current when a NOT_LOADED or error broadcast is
     * sent.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Static, so it outlives each service instance and is read by EXPAND, SAVE and callers through
     * getSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it;
     * updateStatus keeps it in step with the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields so onStartCommand and onDestroy, which run on the main thread, can mark the
     * current job cancelled while onHandleIntent is using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and never cleared, so any later LOAD with a filename or EXPAND with a
     * shared playlist handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which runs before any intent is handled, so the broadcast code can rely on
     * it.
     */
    private LocalBroadcastManager localBroadcaster;

    /**
     * Constructs a new instance of this service.
     */
    public Radio7726_PlaylistManager() {
        super("Radio7726_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the specified playlist filename
     * without checking the age of the file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Naming the class makes this an explicit intent, and the action routes it to the LOAD
        // branch of onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio7726_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the expiry check in loadPlaylist; leaving the extra out would apply the
        // one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the specified playlist file. Returns <code>null</code> if the file is older than
     * the given positive interval or couldn't be loaded.
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    private Playlist loadPlaylist(String filename, long expiryInterval) {

        Playlist playlist = null;
        // A new loader per call replaces the previous one, so a CANCEL reaches only the load now
        // running.
        playlistLoader = new Playlist.PlaylistLoader();
        try {
            if (playlistLoader != null) {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long lastModified = playlistLoader.timestamp;
                    long fileAge = now - lastModified;
                    // With a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms before
                    // now is 3,600,000 ms past the limit and becomes STALE; a timestamp after now
                    // gives a negative age and is also treated as stale.
                    if (expiryInterval > 0 && (fileAge < 0 || fileAge > expiryInterval)) {
                        updateStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Reached only when the age check passes or is off; AudioService is told
                    // before onHandleIntent stores and broadcasts the playlist.
                    playlist = playlistLoader.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!playlistLoader.isCancelled()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

            // If the loader ends cancelled, null comes back and the status stays as the caller
            // set it. If it failed without throwing, null comes back with ERROR_LOADING.
            return playlist;
        }
        catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so the NOT_LOADED
            // broadcast lets receivers tell the two apart.
            updateStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns the status last written by updateStatus to the same preferences file, so any
     * component with a context can query it without binding; UNKNOWN comes back when nothing was
     * written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp;

        // The preferences name is ACTION_PREFIX without its trailing dot and must match the name
        // used in updateStatus.
        sp = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        // valueOf maps back the name() stored by updateStatus and throws IllegalArgumentException
        // for text that isn't a PlaylistStatus constant.
        if (sp != null && sp.contains("STATUS"))
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Gets the prefix that all intent actions supported by this class use.
     *
     * @return The prefix that all intent actions supported by this class use.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Gets the playlist that was last loaded or expanded by this service.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last step written, which can
     * come from a service instance that has since stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Used by SAVE and by EXPAND with saving; on success it sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename, otherwise it sets ERROR_SAVING and sends the error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Stored in the shared field like a load, so a CANCEL intent that arrives during the
            // save sets this loader's state to CANCELLED.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                if (playlistLoader != null) {
                    playlistLoader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);

                    Intent completeIntent = new Intent();
                    completeIntent.setAction(Radio7726_PlaylistManager.ACTION_PLAYLIST_SAVED);
                    completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    completeIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcaster.sendBroadcast(completeIntent);

                    return;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // invalid arguments or the playlist couldn't be written

        updateStatus(PlaylistStatus.ERROR_SAVING);
        // Reached for a null playlist, a null or empty filename, or an IOException from the write;
        // the filename extra is added only when it isn't null.
        broadcastError(filename, null);

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // localBroadcaster reports the status of the PlaylistManager within the app
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so stopping the service doesn't
        // cancel a write; otherwise a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            // cancel loading if not saving
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status is.
        if (playlistExpander != null) {

            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }


        super.onDestroy();
    }

    /**
     * Called when an action is sent to this service with the <code>startService</code> method. This
     * implementation supports the following intent actions:<ul>
     * <li>{@link #ACTION_LOAD} - Loads the playlist file specified by the supplied {@link #EXTRA_FILENAME}.
     * If a positive {@link #EXTRA_MAX_AGE_MILLISECS} value was specified and the file is older than it,
     * the playlist is reported as stale and not loaded.</li>
     * <li>{@link #ACTION_EXPAND} - Expands the shared playlist with the string array resources given in the
     * extras and optionally saves it afterwards.</li>
     * <li>{@link #ACTION_SAVE} - Saves the shared playlist to the supplied {@link #EXTRA_FILENAME}.</li>
     * </ul><p/>
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent does nothing and leaves the status unchanged.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before loading, so readStatus reports LOADING for the whole load until an
                // outcome overwrites it.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    // The cancel check below covers the CANCEL flag and a loader or expander
                    // marked cancelled, and it wins over any playlist loadPlaylist returned.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Check if playlist was cancelled for any reason and exit if true
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent completeIntent = new Intent();
                            completeIntent.setAction(Radio7726_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success, so a failed or
                            // cancelled load keeps the previous one for EXPAND and SAVE.
                            Radio7726_PlaylistManager.setSharedPlaylist(playlist);
                            completeIntent.putExtra(EXTRA_FILENAME, filename);
                            completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcaster.sendBroadcast(completeIntent);
                        }

                    } else {

                        // Notify interested parties that the playlist was not loaded
                        Intent completeIntent = new Intent();
                        // status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        completeIntent.setAction(Radio7726_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        completeIntent.putExtra(EXTRA_STATUS, status.name());
                        completeIntent.putExtra(EXTRA_FILENAME, filename);

                        localBroadcaster.sendBroadcast(completeIntent);
                    }
                }
                else {
                    // A null or empty filename counts as a load error; with a null one the error
                    // broadcast carries no filename extra.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // With no shared playlist, ERROR_EXPANDING is reported with neither a filename nor
                // an ID.
                final Playlist inputPlaylist = getSharedPlaylist();
                if (inputPlaylist != null) {
                    // Captured now so the cancel and error broadcasts can name the input playlist.
                    final String idOfExpandedPlaylist = inputPlaylist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Expanded playlist will be saved if the filename isn't empty and the saveAfterExpanding Intent extra is true.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist;
                    // Check if playlist manager was cancelled while loading
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        
                        expandedPlaylist = null;
                        return;
                    }
                    else if (inputPlaylist != null){
                        Resources res = getResources();
                        if (res != null) {
                            
                            // The new expander starts from the input's ID and name, and the lines
                            // below copy description, author, image URL and category before expand
                            // builds the result.
                            playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                            if (playlistExpander != null) {

                                // getStringArray throws Resources.NotFoundException for an ID with
                                // no string-array resource, including the default 0, so callers
                                // must supply all four extras.
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                playlistExpander.description = inputPlaylist.description;
                                playlistExpander.author = inputPlaylist.author;
                                playlistExpander.imageUrl = inputPlaylist.imageUrl;
                                playlistExpander.category = inputPlaylist.category;
                                expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();


                            }
                            else expandedPlaylist = null;
                        }
                        else expandedPlaylist = null;
                    }
                    else expandedPlaylist = null;

                    // Check if playlist expander was cancelled while loading or expanding
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        // Checked after expansion, so a CANCEL that arrived mid-expansion discards
                        // the result instead of publishing it.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, idOfExpandedPlaylist);
                        
                        return;
                    }

                    if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the shared playlist is replaced and the
                        // EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
    
                            Intent completeIntent = new Intent();
                            completeIntent.setAction(Radio7726_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                            completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
                            Radio7726_PlaylistManager.setSharedPlaylist(expandedPlaylist);
                            
                            completeIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    
                            localBroadcaster.sendBroadcast(completeIntent);
    
                        }
                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, idOfExpandedPlaylist);
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever the shared playlist holds at this moment; with none,
                // savePlaylist reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getSharedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker, so cancellation has
     * to be handled here, before the intent joins the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Cancel running work here, since onHandleIntent runs on a worker thread
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent matches none of its
        // branches for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the field and the preferences together; commit writes before returning, so
     * readStatus sees the new value as soon as this call ends.
     */
    private void updateStatus(PlaylistStatus status1) {
        status = status1;
        SharedPreferences sp;

        sp = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor;

            editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status1.name());
                editor.commit();
            }
        }
    }

    /**
     * status is read when this is called, so the extra carries the status the caller just set, for
     * example CANCELLED_LOADING.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Radio7726_PlaylistManager.ACTION_EXPAND_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Radio7726_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(Radio7726_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(Radio7726_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);

        localBroadcaster.sendBroadcast(errorIntent);
    }
}
