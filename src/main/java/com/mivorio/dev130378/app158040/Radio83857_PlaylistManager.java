/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread. Each outcome goes out as a local broadcast, and a status name is stored in private
 * SharedPreferences so other components can poll it through the static helpers. LOAD reads a file
 * through a PlaylistLoader and can reject it as stale. EXPAND builds a playlist from the last
 * stored one plus four string-array resources, and can then save it; SAVE writes the last stored
 * playlist. CANCEL is acted on in onStartCommand on the main thread, before the queue reaches it,
 * by flagging the service and cancelling the current loader or expander.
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

public class Radio83857_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance. It is set by a successful LOAD or EXPAND
	 * and by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist lastPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the value persisted by setStatus. It is volatile because onDestroy and the
	 * broadcasts read it on other threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Shared by load and save. onStartCommand and onDestroy mark it cancelled from the main thread
	 * while the worker may be using it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Only ever set to true, so once a CANCEL arrives every later LOAD or EXPAND handled by this
	 * instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	
	public Radio83857_PlaylistManager() {
		super("Radio83857_PlaylistManager");
	}
	
	/**
	 * A max age of 0 skips the staleness check in loadPlaylist, so intents built here accept a
	 * file of any age.
	 */
	static Intent buildLoadIntent(Context context, String path) {
		Intent load = new Intent(ACTION_LOAD, null, 
				context, Radio83857_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, path);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or stale. Each case
	 * except cancel also records its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load starts, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					boolean stale = false;
					// Example with the default limit of 86,400,000 ms: a file stamped 25 hours ago
					// gives an age of 90,000,000, which exceeds the limit and marks it STALE.
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0) {
						// A negative age means the file's timestamp lies after now; that case is
						// treated as stale too.
						if (age <0  || age > maxAgeMillis) {
							stale = true;
							
							setStatus(PlaylistStatus.STALE);
						}					
					}
					
					if (!stale) {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Runs before onHandleIntent sets lastPlaylist and sends
						// ACTION_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(p);
					}				
				}
				else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException io) {
				io.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
	
		return p;
	}
	
	/**
	 * Reads the persisted value rather than the instance field, so any component can call it.
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(
						prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist p) {
		lastPlaylist = p;
	}
	
	// Must only be called on background thread
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist, or a null or empty filename, leaves save false. That ends in
		// ERROR_SAVING and an error broadcast.
		boolean save = true;
		if (p == null) {
			save = false;
		}

		if (save) {
			if (filename == null || "".equals(filename)) {
				save = false;
			}
		}
		
		if (save) {
			// Set here as well because EXPAND reaches this method without passing through the SAVE
			// branch.
			setStatus(PlaylistStatus.SAVING);
			
			// The shared loader now refers to the saving loader, so a later CANCEL acts on it;
			// onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {		
				try {
					loader.save(this, filename);
					
					// SAVED is recorded only after save returns without an IOException.
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = 
							new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);			
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);			
					broadcastManager.sendBroadcast(broadcast);
					
				}
				catch (IOException ioe) {
					// Falls through to the ERROR_SAVING report below.
					save = false;
					ioe.printStackTrace();
				}			
			}
			else {
				// Already in "saving" state
				return;
			}

		}
		
		if (!save) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
		
		
	}
	
	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast that
	 * follows. Callers must set the status first, because broadcastError and the not-loaded
	 * broadcast copy the current field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(PREFS_KEY_STATUS, status.name());
				e.commit();
			}
		}		
	}
	
	/**
	 * Filename and playlistId are added only when non-null, so receivers must allow either extra
	 * to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = 
				new Intent();
		broadcast.setAction(ACTION_ERROR);			
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcast);
		
	}
	
	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;

		PlaylistStatus status = getStatus(context);
		expanding = status == PlaylistStatus.EXPANDING;

		return expanding;
	}

	/**
	 * Based only on the stored status, so it reflects the last value any instance committed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loadingOrExpanding = false;

		PlaylistStatus status = getStatus(context);
		loadingOrExpanding = status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;

		return loadingOrExpanding;
	}	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean savingOrExpanding = false;

		PlaylistStatus status = getStatus(context);
		savingOrExpanding = status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;

		return savingOrExpanding;

	}	

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every result is sent through this LocalBroadcastManager, which delivers only to
		// receivers in this app's process.
		broadcastManager =
				LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving keeps running so the write is not cut short; any other running
		// loader is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}				
			}			
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Each branch first stores an in-progress status, so the polling helpers see LOADING,
			// EXPANDING or SAVING while the request runs.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to 24 hours when the extra is absent; buildLoadIntent always supplies
				// 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						MAX_AGE_MILLISECS_TO_LOAD);
				// A missing or empty filename is reported as ERROR_LOADING without creating a
				// loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
				else {
					Playlist p = loadPlaylist(filename, maxAge);
					// Three cancellation sources are checked in turn: the service flag, the loader
					// and an expander left from an earlier EXPAND. Each one yields
					// CANCELLED_LOADING and an error broadcast.
					if (!cancelled) {
						if (loader == null || !loader.isCancelled()) {
							if (expander == null || !expander.isCancelled()) {
								if (p != null) {
									if (p != null) {
										Intent broadcast = 
												new Intent();
										broadcast.setAction(ACTION_PLAYLIST_LOADED);			
										broadcast.addCategory(Intent.CATEGORY_DEFAULT);
										lastPlaylist = p;
										broadcast.putExtra(EXTRA_FILENAME, filename);
										broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
										
										broadcastManager.sendBroadcast(broadcast);
									}
								}
								else {
									// A null result without cancellation carries the status that
									// loadPlaylist recorded, such as STALE or NOT_FOUND.
									Intent broadcast = 
											new Intent();
									broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);			
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									broadcast.putExtra(EXTRA_STATUS, status.name());
									broadcast.putExtra(EXTRA_FILENAME, filename);
									
									broadcastManager.sendBroadcast(broadcast);
								}				
							}
							else {
								setStatus(PlaylistStatus.CANCELLED_LOADING);
								
								broadcastError(filename, null);
							}
						}
						else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							
							broadcastError(filename, null);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}					
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist p = null;
				
				// Expansion starts from the last stored playlist. With none stored, the request
				// ends in ERROR_EXPANDING and an error broadcast with no id.
				Playlist toExpand = lastPlaylist;
				if (toExpand != null) {
					final String playlistId = toExpand.id;
					
					// Each resource id defaults to 0 when its extra is missing.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so save can be true with no
					// filename; savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					}		
					else if (toExpand != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the original id and name, and author, artwork and
							// description are copied onto it before expanding.
							expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descs = res.getStringArray(descrId);
								String[] types = res.getStringArray(typesId);
								
								expander.author = toExpand.author;
								expander.artwork = toExpand.artwork;
								expander.description = toExpand.description;
								p = expander.expand(files, titles, descs, types).build();					
							}
						}
					}
					
					// Relies on the status set in the cancelled branch above, so no second error
					// broadcast is sent.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancellation before expansion was already reported above.
					}
					else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told before lastPlaylist is replaced and
						// ACTION_PLAYLIST_EXPANDED is sent.
						AudioService.onPlaylistExpanded(p);
						
						if (p != null) {
							Intent broadcast = 
									new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);			
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = p;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
							
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or an error.
						if (save) {
							savePlaylist(p, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}									
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist was last loaded, expanded or set; with none,
				// savePlaylist reports ERROR_SAVING.
				Playlist p = lastPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);				
				
				savePlaylist(p, filename);				
			}
			else if (ACTION_CANCEL.equals(action)) {
				// no-op here; ACTION_CANCEL is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a CANCEL takes effect while an
		// earlier request is still running on the worker. The intent still goes to super and later
		// reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf without a start id asks the service to stop even when requests are
				// still queued.
				stopSelf();
			}
		}
			
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * 86,400,000 ms fits in an int and is widened to long as the getLongExtra default.
	 */
	private static final int MAX_AGE_MILLISECS_TO_LOAD = 1000 * 60 * 60 * 24; // 24 hours
	private static final String ACTION_PREFIX = 
			"com.mivorio.dev130378.app158040.Radio83857.PlaylistManager.";
	private static final String EXTRA_PREFIX = 
			"com.mivorio.dev130378.app158040.PlaylistManager.extra.";
	public static final String ACTION_LOAD = 
			ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = 
			ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = 
			ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = 
			ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_PLAYLIST_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; 
	public static final String ACTION_PLAYLIST_NOT_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; 
	public static final String ACTION_PLAYLIST_EXPANDED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; 
	public static final String ACTION_PLAYLIST_SAVED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; 
	public static final String ACTION_ERROR = 
			ACTION_PREFIX + "broadcast.ERROR"; 
	public static final String EXTRA_STATUS = 
			EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = 
			EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = 
			EXTRA_PREFIX + "PLAYLIST_ID";	
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * This preferences file holds the status under PREFS_KEY_STATUS.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev130378.app158040.Radio83857.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	

}
