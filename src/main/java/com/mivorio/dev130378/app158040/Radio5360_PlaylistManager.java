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
 * This service loads playlists, expands them (i.e. generates the AudioItem info for
 * each item in the playlist) and saves them.
 */
public class Radio5360_PlaylistManager extends IntentService {

    // action strings for the Intents that start this service
    public static final String ACTION_LOAD = "com.mivorio.dev130378.app158040.Radio5360.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev130378.app158040.Radio5360.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev130378.app158040.Radio5360.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev130378.app158040.Radio5360.PlaylistManager.action.CANCEL";

    // strings for Intent extras
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS";

    // strings for the actions of the local broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";    
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.ERROR";
	

    // loads and saves the playlist
    private volatile Playlist.PlaylistLoader loader;

    // the Playlist currently available to other classes
    private static Playlist currentPlaylist;
    
	// current status of the playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // used for Local Broadcasts to broadcast status info
	private LocalBroadcastManager broadcastManager; // v4 compatibility lib version

	// used so that cancellation requests can be sent to the PlaylistExpander							
	private volatile Playlist.PlaylistExpander expander;

	// Set to true if loading/expanding needs to be cancelled
	private volatile boolean cancelled = false;

    /**
     * IntentService handles queued intents one at a time on a single worker thread with this name,
     * so loading, expanding and saving never overlap within one instance.
     */
    public Radio5360_PlaylistManager() {
        super("Radio5360_PlaylistManager");
    }

/************************************************************************************************
 * Static methods for use by other classes
 *
 * There is only one playlist currently available per app instance.
 ************************************************************************************************/
	/**
	 * Returns a reference to the current Playlist object. May be null if the PlaylistManager is still
	 * processing the requested playlist, or if it simply hasn't processed one yet.
	 */
	static Playlist getCurrentPlaylist() {
    	// Static, so every component in the process shares one playlist. It is replaced only after
    	// a successful load or expand.
    	return Radio5360_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns the prefix shared by this service's action names.
     */
    public static String getNamePrefix() {
    	return "com.mivorio.dev130378.app158040.Radio5360.PlaylistManager.";
    }
    
    /**
     * call this to set the current playlist to one that has just been loaded.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	Radio5360_PlaylistManager.currentPlaylist = playlist; 
    }
    
/************************************************************************************************
 * Static methods to help applications using this class
 ************************************************************************************************/
    
	/**
	 * Returns the current status of the PlaylistManager service, as saved in the preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
    	// The preferences file name and the "STATUS" key must match setStatus(), or this always
    	// reports UNKNOWN.
    	SharedPreferences prefs = context.getSharedPreferences(
    			"com.mivorio.dev130378.app158040.Radio5360.PlaylistManager", Context.MODE_PRIVATE);
    	if(prefs != null && prefs.contains("STATUS")) {
    		// valueOf() throws IllegalArgumentException for a stored name that is no longer a
    		// PlaylistStatus constant, so renaming a constant breaks reading an older stored
    		// value.
    		playlistStatus = PlaylistStatus.valueOf(
    				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return playlistStatus;
    }

	/**
	 * Whether or not the PlaylistManager service is currently loading or expanding
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean isLoading = false;
		PlaylistStatus playlistStatus = getStatus(context);
		// EXPANDING counts as loading here, and isSaving() counts it too.
		if(playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING) {
			isLoading = true;
		}
		return isLoading;
	}
	
	/**
	 * Whether or not the PlaylistManager service is currently expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Whether or not the PlaylistManager service is currently saving or expanding
	 */
	static boolean isSaving(ContextWrapper context) {
		boolean isSaving = false;
		PlaylistStatus playlistStatus = getStatus(context);
		// EXPANDING counts as saving because an expand may finish by saving the playlist.
		if(playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING) {
			isSaving = true;
		}
		return isSaving;
	}

/************************************************************************************************
 * Statics for building Intents used to initiate playlist actions
 ************************************************************************************************/

	/**
	 * Builds an intent that makes the PlaylistManager service load the playlist file filename.
	 */
	static Intent buildLoadIntent(Context context, String filename) {

		// The explicit component makes this intent start only this service.
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Radio5360_PlaylistManager.class);

		// file name identifies the playlist        	
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

/************************************************************************************************
 * IntentService lifecycle methods
 ************************************************************************************************/

    @Override
    public void onCreate() {
    	super.onCreate();
    	// used for Local Broadcasts to broadcast status info
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

		// ensure loader and expander registers cancellation request and halts what it is doing
    	// as soon as possible
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent can be null, and then nothing is done.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra(
                		EXTRA_FILENAME);
                
                // default is 1 day
                final long maxAgeMillis = intent.getLongExtra(
                		EXTRA_MAX_AGE_MILLISECS,
                		1000L * 60L * 60L * 24L);
                
                // a file name must be supplied, otherwise error
                if(filename == null || "".equals(filename)){
                	// An empty name is still put in the error broadcast. A null name is left out.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                // loads the playlist XML file
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// If loading has been cancelled, broadcast an error instead of the update.
				if(cancelled || (loader != null && loader.isCancelled())  
						 || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
				}
				
				// file not loaded, either because it was stale, or there was no file
				if(playlist == null) {
					Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra(EXTRA_STATUS,
			        		status.name());
			        broadcastIntent.putExtra(EXTRA_FILENAME,
			        		filename);
			        broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
                
				// file was just loaded
				else if(playlist != null) {
					// Broadcast the loaded playlist to any receivers
					if(playlist != null) {
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The static is set before the broadcast, so receivers that call
				        // getCurrentPlaylist() see the new playlist.
				        Radio5360_PlaylistManager.currentPlaylist = playlist;
				        broadcastIntent.putExtra(EXTRA_FILENAME,
				        		filename);
				        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
				        		playlist.id);
				        broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
        		
            	// will be null if the playlist was not expanded successfully
        		Playlist playlist = null;

        		// ensure local reference to currentPlaylist is set
        		Playlist currentPlaylist = Radio5360_PlaylistManager.currentPlaylist;
            	if(currentPlaylist != null) {
                	String playlistId = currentPlaylist.id;

                	// get these from the Extras bundle sent to this service
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(
                			EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(
                			EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// An empty file name disables saving. A null name still passes here, and
                	// savePlaylist() then reports ERROR_SAVING.
                	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                					EXTRA_SAVE_AFTER_EXPANDING, 
                					false);

                	// If expanding has been cancelled, report it and leave the playlist unexpanded.
                	if(cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError((String) null, playlistId);
                    	return;
                	}
                	
                	// expand the playlist
                	else if(currentPlaylist != null) {
                		Resources resources = getResources();
                		if(resources != null) {
                			expander = new Playlist.PlaylistExpander(
                					currentPlaylist.id, currentPlaylist.title);
                			if(expander != null) {
                				String[] files = resources.getStringArray(filesResId);
                				String[] titles = resources.getStringArray(titlesResId);
                				String[] descriptions = resources.getStringArray(descriptionsResId);
                				String[] trackTypes = resources.getStringArray(trackTypesResId);

                				// pass the loaded playlist's values to the PlaylistExpander
                        		expander.description =
                        				currentPlaylist.description;
                        		expander.album =
                        				currentPlaylist.album;
                        		expander.artist =
                        				currentPlaylist.artist;
                        		expander.artwork =
                        				currentPlaylist.artwork;

                				// creates the Playlist object's audio items
                				playlist = expander.expand(files, titles,
                    					descriptions, trackTypes).build();
                			}
                		}
                	}

					// If expanding has been cancelled, broadcast an error instead of the update
                	if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError((String) null, playlistId);
                    	return;
					}

                	if(playlist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		// update AudioService copy of playlist
                		AudioService.onPlaylistExpanded(playlist);
                		
						// Broadcast the expanded playlist to any receivers
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(
					        		BROADCAST_PLAYLIST_EXPANDED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // The static is replaced by the expanded playlist before the
					        // broadcast, so receivers read the expanded version.
					        Radio5360_PlaylistManager.currentPlaylist = playlist;
					        broadcastIntent.putExtra(
					        		EXTRA_PLAYLIST_ID, playlist.id);
					        broadcastManager.sendBroadcast(broadcastIntent);
						}
                		// The save runs on this same worker thread, so the status moves on from
                		// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                		if(saveAfterExpanding) {
                			savePlaylist(playlist, filename);
                		}
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError((String) null, playlistId);
                	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError((String) null, (String) null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever playlist is current. A null playlist or a missing or empty file
            	// name ends in ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(
            			Radio5360_PlaylistManager.currentPlaylist, 
            			intent.getStringExtra(EXTRA_FILENAME));
            
/************************************************************************************************
 * Cancel expanding or loading
 ************************************************************************************************/
            } else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
            }
        }
    }
    
    /**
     * onStartCommand() runs on the main thread before the intent is queued, so a cancel reaches a
     * load or expand that is still running on the worker thread. The cancel intent is still queued
     * and handled as a no-op.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// if we need to cancel loading or expanding, it was sent as a separate intent
    	// to this method
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Nothing shown resets this flag, so later intents handled by this same instance also
			// see the cancellation.
			cancelled = true;
			// ensure loader and expander registers cancellation request and halts what it is doing
			// as soon as possible
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/************************************************************************************************
     * Playlist loading, expanding and saving stuff
     ************************************************************************************************/

    /**
     * ************************************************************************************************
     * Private methods
     ************************************************************************************************
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The field is replaced on every load so that cancel requests reach the current loader.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the playlist's
                // age.
                long now = System.currentTimeMillis();

                // Throws FileNotFoundException for a missing file. That catch must stay before the
                // IOException catch because it is a subclass.
                loader.load(this, filename);

                // loading was cancelled or failed
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Returns null. A failed load sets ERROR_LOADING; a cancelled one leaves the
                    // status, so the caller's cancellation check decides what is reported.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // calculate the playlist's age
                long age = now - loader.timestamp;
                // Example: with the default max age, a file modified 2 days ago has age
                // 172,800,000 > 86,400,000 and is STALE. A negative age, from a modification time
                // in the future, is also treated as stale.
                if (maxAgeMillis > 0L
                        && (age < 0L || age > maxAgeMillis)) {
                    // the file is too stale to use
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // update AudioService copy of playlist
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every path that does not return after a successful save ends in ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
		        // Replacing the loader field while the status is SAVING keeps onDestroy() from
		        // cancelling this save.
		        loader = new Playlist.PlaylistLoader(playlist);
		        if (loader != null) {
		            try {
		                loader.save(this, filename);
		                setStatus(PlaylistStatus.SAVED);
		                // Broadcast the save operation
		                Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                broadcastIntent.putExtra(EXTRA_FILENAME,
		                		filename);
		                broadcastManager.sendBroadcast(broadcastIntent);
		                return;
		            } catch (IOException ioException) {
		                ioException.printStackTrace();
		            }
		    }
        }
    	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
	/**
	 * Sets the status of the PlaylistManager, and saves this on the preferences
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcast extras in this process. The preference is what getStatus()
		// reads.
		this.status = status;
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app158040.Radio5360.PlaylistManager",
    			Context.MODE_PRIVATE);
    	if(prefs != null) {
    		android.content.SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null) {
		        editor.putString("STATUS", status.name());
		        // commit() writes synchronously on the worker thread, so getStatus() sees the new
		        // value as soon as this returns.
		        editor.commit();
    		}
    	}
	}
	
	/**
	 * Broadcast a local message when an error occurs.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status reported is whatever setStatus() last stored, so setStatus() must be called
        // before this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if(filename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if(playlistId != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
        broadcastManager.sendBroadcast(broadcastIntent);
		}
	
}
