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
 * An IntentService used to load, expand, and save playlists.
 * This work is done on the service's worker thread so that it does not
 * hang the UI.
 */
public class Radio83832_PlaylistManager extends IntentService {

	// Current status of this PlaylistManager.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    // The remembered currently loaded playlist.
	private static Playlist currentPlaylist;
	
	// A loader for reading and saving playlists.
	private volatile Playlist.PlaylistLoader loader;
	
	// An expander for the current playlist.
	private volatile Playlist.PlaylistExpander expander;
	
	// Whether we were cancelled at any point.
	private volatile boolean cancelled;
	
	// Local broadcast manager, used to send broadcasts to any local receivers.
	private LocalBroadcastManager broadcastManager;

    public Radio83832_PlaylistManager() {
        super("Radio83832_PlaylistManager");
    }

    /**
     * (Static convenience method to) Build an intent to load a playlist file.
     */
    static Intent createLoadIntent(Context context, String param1) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio83832_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, param1);
        // 0 turns off the age check in loadPlaylist, since only a positive max age is compared.
        // Without this extra, onHandleIntent falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Loads the specified playlist file, unless it is older than maxAgeMillis
     * (when maxAgeMillis is positive).
     */
    private Playlist loadPlaylist(String param1, long maxAgeMillis) {
        	
        	// The Playlist object to return.
        	Playlist playl = null;
	        
	        // Create a loader for reading the playlist.
	        loader = new Playlist.PlaylistLoader();
        	if (null != loader) {

				try {

					// Remember (when) we're starting.
					long loadingStarted = System.currentTimeMillis();

					// Read the playlist file.
					loader.load(this, param1);
					
					// If the loader was cancelled without throwing, the status stays LOADING and
					// null is returned; if it failed without throwing, it becomes ERROR_LOADING.
					if (!loader.isCancelled() && !loader.hasFailed()) {
						// Calculate the age, then compare to the allowed age if positive.
						long remoteAge = loadingStarted - loader.timestamp;
						// Example: loading starts at 10,000 ms and the file was last modified at
						// 4,000 ms, so the age is 6,000; with a max of 5,000 the playlist is
						// STALE. A negative age, from a file modified after loading began, is also
						// treated as stale.
						if (maxAgeMillis > 0 && (remoteAge < 0 || remoteAge > maxAgeMillis)) {
							// Not recent enough.
							setStatus(PlaylistStatus.STALE);
							// Returning here skips createPlaylist and
							// AudioService.onPlaylistLoaded, so a stale file is never remembered.
							return null;
						}
						playl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Remember the Playlist. 
	                	AudioService.onPlaylistLoaded(playl);
					} else if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} catch (FileNotFoundException fnfe) {
					setStatus(PlaylistStatus.NOT_FOUND);
					playl = null;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
					playl = null;
				}

        	}
        	return playl;
    }
    
    /**
     * Get the status of this PlaylistManager from the shared preferences,
     * for robustness.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != preferences
				&& preferences.contains(PREFERENCES_PLAYLIST_STATUS)) {
			String statusText = preferences.getString(PREFERENCES_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException unless the stored text is a PlaylistStatus
			// constant name; setStatus stores name(), which matches.
			status = PlaylistStatus.valueOf(statusText);
		}
		
		return status;
    }
    
    /**
     * Get the playlist action prefix.
     */
     static public String getActionPrefix() {
    	return PLAYLIST_ACTION_PREFIX;
    }
    

    /**
     * Set the remembered playlist (from a client).
     * Is package-private.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	// Held in a static field, so it is shared across service instances and outlives any one of
    	// them.
    	currentPlaylist = playlist;
    }
        
    /**
     * Saves the given playlist to the named file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	
    	// Rejected before any loader is created; the error broadcast carries the filename only
    	// when it is non-null.
    	if (null == playlist || null == filename || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	
    	// Set us saving.
    	setStatus(PlaylistStatus.SAVING);
    	
    	// Create a loader for saving.
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (null != loader) {
    		try {
    			loader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				// Return to indicate we succeeded.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	// If we got to here, then we failed to save it.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
    
    /**
     * Set the status of this PlaylistManager and record it in the
     * shared preferences, for robustness.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
    	
    	// Also record in the SharedPreferences, for robust persistence.
    	SharedPreferences settings = 
    			getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor prefsEditor;
    	if (null != settings) {
    		prefsEditor = settings.edit();
        	if (null != prefsEditor) {
        		prefsEditor.putString(PREFERENCES_PLAYLIST_STATUS, newStatus.name());
        		// commit writes synchronously, so the static getStatus readers see the new value
        		// as soon as this returns. The status field alone belongs to one instance and is
        		// lost with it.
        		prefsEditor.commit();
        	}
    	}
    }
    
    /**
     * Broadcasts an error with the current status.
     */
    private void broadcastError(String filename, String originalPlaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_ACTION_PREFIX + BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so callers must set the failure status before
		// calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());;
		if (null != filename) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != originalPlaylistId) {
			// The playlist ID currently gets included in the broadcast
			// only for expanding operations.
			broadcast.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcast);
		
	}
    
    /**
     * Is used by clients to obtain the Playlist on request.
     * Is package-private.
     */
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

    /**
     * Convenience routines: see whether we are (currently) expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These read the recorded status, so they need no running service instance and keep reporting
     * the last status written after the service is destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Initialize the LocalBroadcastManager.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
		// The loader field is reused for saving, so a save in progress is left to finish rather
		// than marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Cancel if loading (if that's what's set).
			if (null != loader) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
    	// If still expanding, cancel it.
		if (null != expander) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
       super.onDestroy();
    }

    /**
     * Constants.
     */
    private static final String PLAYLIST_ACTION_PREFIX = "com.mivorio.dev130378.app158040.Radio83832." + "PlaylistManager" + ".";
    
    // Intent constants (actions and extras).
    public static final String ACTION_LOAD = PLAYLIST_ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PLAYLIST_ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PLAYLIST_ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PLAYLIST_ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app158040.PlaylistManager.extra." + "SAVE_AFTER_EXPANDING";
    
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    public static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = "broadcast.ERROR";

    public static final String PREFERENCES_NAME = "com.mivorio.dev130378.app158040.Radio83832.PlaylistManager";
    
    static final String PREFERENCES_PLAYLIST_STATUS = "STATUS";

    // Default maximum age of a loaded playlist (one day).
    private static final long ONE_DAY_MILLIS = 86400000L;
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// May as well use this to set the status when starting.
            	// (Will be overridden when loaded.)
            	setStatus(PlaylistStatus.LOADING);
                final String param1 = intent.getStringExtra(EXTRA_FILENAME);
                final long maxOfflineCached = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLIS);
                if (null == param1 || "".equals(param1)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(param1, null);
                } else {
	                // Call the private function loadPlaylist here and broadcast the playlist.
	                Playlist playlist = loadPlaylist(param1, maxOfflineCached);
	                // If were cancelled, don't do anything.
	        	    if (cancelled || (null != loader && loader.isCancelled()) 
	        	    		|| (null != expander && expander.isCancelled())) {
	        	    	// This replaces FRESH or STALE set inside loadPlaylist, so a cancelled
	        	    	// load never broadcasts a playlist even if the file was read.
	        	    	setStatus(PlaylistStatus.CANCELLED_LOADING);
	        	    	broadcastError(param1, null);
	        	    } else {
		                if (null != playlist) {
		                	// Send the playlist.
		                	if (null != playlist) {
		                		Intent broadcast = new Intent();
		                		broadcast.setAction(PLAYLIST_ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
		                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                		// Remember the loaded playlist and pass along its ID.
		                		currentPlaylist = playlist;
		                		broadcast.putExtra(EXTRA_FILENAME, param1);
		                		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                		broadcastManager.sendBroadcast(broadcast);
		                	}
		                } else {
		                	Intent broadcast = new Intent();
		                	broadcast.setAction(PLAYLIST_ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
		                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                	// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
		                	// ERROR_LOADING.
		                	broadcast.putExtra(EXTRA_STATUS, status.name());
		                	broadcast.putExtra(EXTRA_FILENAME, param1);
		                	// (Send it.)
		                	broadcastManager.sendBroadcast(broadcast);
		                }
	        	    }
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
            	
            	// Also set that we will be expanding.
            	// (If loading was being done before, it will be overridden.)
            	setStatus(PlaylistStatus.EXPANDING);

            	// Remember the current playlist as the "original",
            	// as well as remembering its ID.
            	Playlist original = currentPlaylist;
            	if (null != original) {
	            	String originalPlaylistId = original.id;
	            	
	            	Playlist expanded = null;
	            	
	            	// Remember the current intent values.
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	// A missing extra gives ID 0, which getStringArray cannot resolve; it throws
	            	// Resources.NotFoundException.
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes this test; savePlaylist then rejects it with
	                // ERROR_SAVING and an error broadcast.
	                final boolean save = (!"".equals(saveFilename))
	                		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	                if (cancelled) {
	        	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	    	// Send an error status with the original playlist's ID. 
	                	broadcastError(null, original.id);
	                	return;

	                } else {
		                	Resources res = getResources();
		                	
		                	// Create a PlaylistExpander for the current playlist.
		                	if (res != null) {
		                		expander = new Playlist.PlaylistExpander(original.id,
		                											original.folder);
		                	
			                	// If we now have an expander, expand as specified.
			        			if (null != expander) {
			        				// Load the resources.
			        				String[] fileNames = res.getStringArray(filesResId);
				        			String[] titles = res.getStringArray(titlesResId);
				        			String[] descriptions = res.getStringArray(descriptionsResId);
									String[] typeStrings = res.getStringArray(trackTypesResId);
			        				// Copy the current playlist's arrays into the expander.
			        				expander.files = original.files;
			        				// Like the line above, these assign references, so the
			        				// expander works on the original's own arrays rather than on
			        				// copies.
			        				expander.titles = original.titles;
			        				expander.descriptions = original.descriptions;
			        				expander.trackTypes = original.trackTypes;
			        				// Expand it and capture the expanded playlist.
				        			expanded = expander.expand(fileNames, titles, descriptions, typeStrings).build();
			        			}
		                	}
	                }
	                // If interrupted while expanding, don't broadcast a playlist.
	        	    if (null != expander && expander.isCancelled()) {
	        	    	// Checked before the result, so a cancelled expansion is reported as
	        	    	// cancelled even if expand returned a playlist, and the save is skipped.
	        	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	// Send an error status with the original playlist's ID. 
	                	broadcastError(null, originalPlaylistId);
	                	return;
	        	    }
	                if (null != expanded) {
	                	
	                	// Mark as expanded and send the playlist.
	                	setStatus(PlaylistStatus.EXPANDED);
	                	AudioService.onPlaylistExpanded(expanded);
	                	if (null != expanded) {
	                		Intent broadcast = new Intent();
	                		broadcast.setAction(PLAYLIST_ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
	                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                		// Remember the expanded playlist.
	                		currentPlaylist = expanded;
	                		// Send the expanded playlist ID.
	                		broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	                		broadcastManager.sendBroadcast(broadcast);
	                	}
	                	// If specified, save the expanded playlist.
	                	if (save) {
	                		// Saving runs after the EXPANDED broadcast; savePlaylist then moves
	                		// the recorded status to SAVING, then to SAVED or ERROR_SAVING.
	                		savePlaylist(expanded, saveFilename);
	                	}
	                } else {
	                	// If we got to here, then we failed to expand it.
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	// Send an error status with the original playlist's ID. 
	                	broadcastError(null, originalPlaylistId);
	                }
	                return;
            	}
            	// There is no playlist to expand.
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	// With no current playlist there is no ID to report, so the error carries neither
            	// a filename nor an ID.
            	broadcastError(null, null);
                return;
            }
            // Save playlist.
            if (ACTION_SAVE.equals(action)) {
            	// Set that we are saving.
            	setStatus(PlaylistStatus.SAVING);
                final String param1 = intent.getStringExtra(EXTRA_FILENAME);
                // currentPlaylist is null if nothing was loaded or set; savePlaylist reports that
                // as ERROR_SAVING.
                savePlaylist(currentPlaylist, param1);
                return;
            }
            // Nothing more needs to be done in response to a Cancel intent.
            if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Handle cancellation here, before the intent is queued.
    	if (intent == null || !ACTION_CANCEL.equals(intent.getAction())) {
    		return super.onStartCommand(intent, flags, startId);
    	}
    	// If we got to here, this is a cancel.
    	cancelled = true;
    	// Cancel loading if applicable.
    	if (null != loader) {
    		// The loader reference is volatile, so the loader the worker thread is using is the
    		// one seen here.
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	// Or expanding if applicable.
    	if (null != expander) {
    		expander.cancel();
    	}
    	// Always stop the service.
    	stopSelf();
    	// The cancel intent is still passed on and queued; onHandleIntent treats ACTION_CANCEL as
    	// a no-op. The cancelled flag is never cleared, so it stays set for every later intent
    	// this instance handles.
    	return super.onStartCommand(intent, flags, startId);
    }
    	
}
