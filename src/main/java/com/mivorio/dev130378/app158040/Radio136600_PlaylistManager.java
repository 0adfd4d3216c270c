/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file
 * with an optional age limit, expanding the current playlist from four string-array resources, and
 * saving a playlist to a file. Each job records its progress through setStatus, which keeps it
 * both in the volatile field and in SharedPreferences, so the static readStatus and is* helpers
 * can query it from any context. Results go out as local broadcasts. The static currentPlaylist
 * holds the last loaded or expanded playlist for later expand and save requests. Cancel requests
 * are caught in onStartCommand on the main thread, so they can flag the loader and expander while
 * a job is still running.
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

public class Radio136600_PlaylistManager extends IntentService {

	private final static String ACTION_PREFIX = "com.mivorio.dev130378.app158040.Radio136600.PlaylistManager.";
	private final static String EXTRA_PREFIX = "com.mivorio.dev130378.app158040.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process get
     * them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * EXTRA_STATUS carries a PlaylistStatus name() string.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * SharedPreferences file and key that persist the status across service instances; readStatus
     * reads the same pair.
     */
    private static final String PREFS = "com.mivorio.dev130378.app158040.Radio136600.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

	/**
	 * Written by setStatus on the worker thread and read in onDestroy on the main thread, hence
	 * volatile; broadcastError reports its current value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced for each load or save; onStartCommand and onDestroy cancel it from the main thread
	 * by setting its state directly.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a cancel request and never reset in this class, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

    /**
     * IntentService needs a no-arg constructor so the system can instantiate it; the name labels
     * its worker thread.
     */
    public Radio136600_PlaylistManager() {
        super("Radio136600_PlaylistManager");
    }

    /** Creates an Intent to load a playlist. */
	static Intent createLoadIntent(final Context context, final String filename) {
		// A max age of 0 turns off the age check in loadPlaylist, so any saved copy is accepted.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio136600_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Returns the playlist only when it loaded and is fresh enough; every other outcome returns
     * null with the reason left in status. A loader cancelled mid-load also returns null but
     * leaves status at LOADING, and onHandleIntent turns that into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

		if (loader != null) {
    		try {
    			// Captured before loading, so a slow load does not add to the measured age.
    			final long timeNow = System.currentTimeMillis();
    			loader.load(this, filename);
    			
    			if (!loader.isCancelled()) {
        			if (loader.hasFailed()) {
            			this.setStatus(PlaylistStatus.ERROR_LOADING);
            			return null;
        			} else {
        				// Example: with maxAgeMillis 86,400,000, a file stamped 90,000,000 ms
        				// before timeNow is STALE. A stamp 1,000 ms after timeNow gives a negative
        				// age, which also counts as STALE unless maxAgeMillis is 0 or less.
        				final long playlistAgeMillis = timeNow - loader.timestamp;
        				if (maxAgeMillis <= 0L || (playlistAgeMillis >= 0L && playlistAgeMillis <= maxAgeMillis)) {
                			playlist = loader.getPlaylist(this);
                			this.setStatus(PlaylistStatus.FRESH);
                			
                            // AudioService is told before onHandleIntent sends the LOADED
                            // broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                			return playlist;
        				} else {
                			this.setStatus(PlaylistStatus.STALE);
                			return null;
        				}
    	    		}
    			}
    		} catch (FileNotFoundException e) {
    			// Kept separate so NOT_LOADED receivers can tell a missing file from a read error
    			// through EXTRA_STATUS.
    			this.setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			this.setStatus(PlaylistStatus.ERROR_LOADING);
    		}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Stored values come only from setStatus via
	 * name(), so valueOf maps them back.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving, so an expansion makes isLoading and
		// isSaving both return true.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

    static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Static, so it outlives a single service instance and is shared with the rest of the process
	 * through the accessors above; LOAD and EXPAND replace it, while SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast sent by the handlers goes through this instance.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the running job
		// at once instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
			stopSelf();
		}
		
		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
        // Stop a running loader unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 86,400,000 ms (24 hours) default applies only when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000/*24 hours*/);
				// An empty or missing filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancel that lands after a
					// successful load still reports CANCELLED_LOADING and leaves currentPlaylist
					// unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whichever of STALE, NOT_FOUND or ERROR_LOADING loadPlaylist
							// set.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Read once, so the job keeps working on the same playlist even if
				// setCurrentPlaylist runs meanwhile.
				final Playlist updatingPlaylist = currentPlaylist;
				if (updatingPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String playlistId = updatingPlaylist.id;
				Playlist playlist = null;
				boolean savePlaylist = false;
		    	// Each ID defaults to 0 when absent, so the caller must supply all four:
		    	// getStringArray throws Resources.NotFoundException for an ID it cannot find.
		    	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the empty string counts as no file here. A missing extra leaves null, which
                // still reaches savePlaylist when saving was requested and ends as ERROR_SAVING.
                final boolean playlistExistsAtCurrentFilename = !"".equals(filename);
                final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                savePlaylist = (playlistExistsAtCurrentFilename && saveAfterExpanding);
				// Checked before expanding, so a cancel that arrived while an earlier job ran also
				// stops this one.
				if (cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, updatingPlaylist.id);
					return;
				} else {
					final Resources resources = getResources();
					if (resources != null) {
	                    // Metadata is copied from the current playlist; only the tracks come from
	                    // the four arrays.
	                    expander = new Playlist.PlaylistExpander(updatingPlaylist.id, updatingPlaylist.name);
	                    if (expander != null) {
	                        final String[] files = resources.getStringArray(filesResId);
	                        final String[] titles = resources.getStringArray(titlesResId);
	                        final String[] descriptions = resources.getStringArray(descriptionsResId);
	                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
	                        expander.description = updatingPlaylist.description;
	                        expander.author = updatingPlaylist.author;
	                        expander.imageUrl = updatingPlaylist.imageUrl;
	                        expander.link = updatingPlaylist.link;
	                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	                    }
					}
                }
				
				// A cancelled expander outweighs a built playlist, so the result is dropped and
				// currentPlaylist keeps its old value.
				if (expander != null && expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		currentPlaylist = playlist;
			        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        		broadcaster.sendBroadcast(broadcastIntent);
						}
		
						// Runs after the EXPANDED broadcast and moves status on from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (savePlaylist) {
							this.savePlaylist(playlist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist. A null playlist or an empty filename ends as
                // ERROR_SAVING.
                this.savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Every path except a successful save falls through to ERROR_SAVING and an error broadcast,
	 * including null or empty input.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// Nothing to save
		} else {
	        this.setStatus(PlaylistStatus.SAVING);
    		// The loader field now holds a saving loader. Because status is SAVING, onDestroy
    		// leaves it running.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) {
    			return;
    		}

			try {
		    	loader.save(Radio136600_PlaylistManager.this, filename);
		    	this.setStatus(PlaylistStatus.SAVED);
		    	
		    	final Intent broadcastIntent = new Intent();
		    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    	broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
    	this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

    /**
     * The field is set before the preference write, so broadcastError, which reads the field,
     * reports the new value. commit() writes synchronously, so readStatus elsewhere sees the value
     * as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS, 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }
	
	/**
	 * Sends the current status plus whichever of filename and playlistId are non-null, so callers
	 * must set the status first.
	 */
	private void broadcastError(final String filename, final String playlistId) {
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcaster.sendBroadcast(broadcastIntent);
	}
}
