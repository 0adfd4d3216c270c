/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: it loads a
 * playlist file with a freshness check, expands the current playlist with track arrays taken from
 * resources, and saves a playlist back to a file. Each step records its progress through
 * setStatus, which writes the status name to shared preferences so other components can read it
 * through the static getStatus helpers. Results go out as local broadcasts that carry the
 * filename, the playlist id or the status. The static currentPlaylist is replaced after a
 * successful load or expand, and save and expand read it. Cancel intents are caught in
 * onStartCommand on the main thread and reach the worker through volatile fields.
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

public class Radio71089_PlaylistManager extends IntentService {
	/**
	 * The preference file name is this prefix without its trailing dot, and the action and
	 * broadcast names are built on it.
	 */
	private static final String PREFIX = "com.mivorio.dev130378.app158040.Radio71089.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app158040.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read by the worker in onHandleIntent, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader, used for both loading and saving; onStartCommand and onDestroy
	 * mark it cancelled from outside the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Shared across threads through the static accessors; replaced after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist;
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio71089_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero turns off the freshness check in loadPlaylist, so any file that reads
		// without error is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Reads the file and compares its timestamp with the time loading started. It returns the
	 * playlist only when the file is fresh; otherwise it returns null and leaves the reason in
	 * status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Create the loader
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();

				// Load the file
				loader.load(Radio71089_PlaylistManager.this, filename);
		
				// Give up if cancelled or failed
				if ( ! loader.isCancelled() && ! loader.hasFailed()) {
					// Check freshness
					long age = start - loader.timestamp;
					// Example: with maxAgeMillis 5000, start 10000 and timestamp 4000, the age is
					// 6000, so the result is STALE. A timestamp later than start gives a negative
					// age, which is also STALE unless maxAgeMillis is zero or less.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						// Fresh enough
						playlist = loader.getPlaylist(Radio71089_PlaylistManager.this);

						setStatus(PlaylistStatus.FRESH);
						
						// Update the audio service
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					// A cancelled loader leaves the status at LOADING, and onHandleIntent then
					// reports the cancellation.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass, so
				// a missing file gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
		}
		
		return playlist;
	}
	
	/**
	 * Returns the existing playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the last status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must use the same file name and key as setStatus. Enum.valueOf throws
		// IllegalArgumentException if the stored name matches no constant.
		SharedPreferences preferences = context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Returns whether a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether a playlist is being loaded or expanded.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether a playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Radio71089_PlaylistManager() {
		super(Radio71089_PlaylistManager.class.getSimpleName());
	}

	private void savePlaylist(Playlist playlist, String filename) { 
		// A null playlist, or a null or empty filename, fails before any I/O. ERROR_SAVING is set
		// first so that broadcastError carries it.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Save into file
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader != null) {
			try {
				// On success the SAVED broadcast carries only the filename.
				loader.save(Radio71089_PlaylistManager.this, filename);
		
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast saved event
				Intent playlistLoaded = new Intent();
				playlistLoaded.setAction(ACTION_PLAYLIST_SAVED);
				playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				playlistLoaded.putExtra(EXTRA_FILENAME, filename);
		
				broadcastManager.sendBroadcast(playlistLoaded);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Updates the in-memory field that broadcastError and onDestroy read. It writes the name
	 * synchronously with commit, so a getStatus call made right afterwards sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Save it in shared preferences so other components can check the status too
		SharedPreferences preferences = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent playlistError = new Intent();
		playlistError.setAction(ACTION_ERROR);
		playlistError.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current status, so callers must set the failure status before calling this.
		playlistError.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			playlistError.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			playlistError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(playlistError);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left alone. Otherwise a pending or running loader is flagged cancelled
		// by writing its state directly.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action, so it is ignored.
		if (intent == null) return;
		
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is recorded before validation, so isLoading reports true while the file is
			// read.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without this extra the max age defaults to one day: 1000 × 60 × 60 × 24 = 86,400,000
			// ms.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Cancellation takes priority over a result: even a loaded playlist is reported as
			// CANCELLED_LOADING and is not stored.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					// Broadcast loaded event 
					Intent playlistLoaded = new Intent();
					playlistLoaded.setAction(ACTION_PLAYLIST_LOADED);
					playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The new playlist becomes current here, before the broadcast goes out, so
					// receivers can read it through getCurrentPlaylist.
					currentPlaylist = playlist;
					playlistLoaded.putExtra(EXTRA_FILENAME, filename);
					playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);				
					
					broadcastManager.sendBroadcast(playlistLoaded);
				}
			} else {
				Intent playlistNotLoaded = new Intent();
				playlistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
				playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing was loaded, for example STALE, NOT_FOUND
				// or ERROR_LOADING.
				playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(playlistNotLoaded);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			String playlistId = null;
			// Expansion works on a local reference to the shared playlist, so a concurrent
			// setCurrentPlaylist does not change the playlist in use.
			Playlist existingPlaylist = currentPlaylist;
			if (existingPlaylist != null) {
				playlistId = existingPlaylist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			Playlist playlist = null;
			int defaultFileResId = 0;
			int defaultTitleResId = 0;
			int defaultDescriptionResId = 0;
			int defaultTrackTypeResId = 0;
			
			defaultFileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			defaultTitleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			defaultDescriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			defaultTrackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off saving. A null filename passes this test, and
			// savePlaylist then ends in ERROR_SAVING.
			final boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// This flag is checked once, before expansion starts. A cancel that arrives during
			// expand shows up through expander.isCancelled below.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, existingPlaylist.id);
				return;
			} else if (existingPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Create the expander
					expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
					if (expander != null) {
						String[] filesArray = resources.getStringArray(defaultFileResId);
						String[] titlesArray = resources.getStringArray(defaultTitleResId);
						String[] descriptionsArray = resources.getStringArray(defaultDescriptionResId);
						String[] trackTypesArray = resources.getStringArray(defaultTrackTypeResId);

						// Copy the playlist's properties to the expander
						Playlist.PlaylistExpander currentExpander = expander;
						// The expander is built from the id and name only, so the other
						// descriptive fields are copied over before expand runs.
						currentExpander.author = existingPlaylist.author;
						currentExpander.artwork = existingPlaylist.artwork;
						currentExpander.description = existingPlaylist.description;

						// Expand the playlist and return it
						playlist = currentExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
					}
				}
			}
			
			// The result of a cancelled expander is dropped without replacing the current
			// playlist.
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				// AudioService is updated before receivers hear of the expansion, and the save
				// runs last so the file holds the expanded playlist.
				setStatus(PlaylistStatus.EXPANDED);

				// Update the audio service
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null) {
					// Broadcast expanded event
					Intent playlistLoaded = new Intent();
					playlistLoaded.setAction(ACTION_PLAYLIST_EXPANDED);
					playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);				
					
					broadcastManager.sendBroadcast(playlistLoaded);
				}
				
				// Save it if needed
				if (saveAfter) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again itself, or sets an error status.
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier intent. The cancel intent is still queued
		// afterwards and does nothing in onHandleIntent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			// Stopping the service leads to onDestroy, which also cancels the loader and the
			// expander.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
