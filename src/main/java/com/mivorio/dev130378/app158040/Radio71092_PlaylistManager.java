/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a larger playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist. The playlist being worked on lives in a static
 * field shared by every instance, so EXPAND and SAVE depend on an earlier successful LOAD or a
 * call to setCurrentPlaylist. Each step writes a status to SharedPreferences so the static query
 * helpers can read it from any component. Each step also reports its outcome as a local broadcast.
 * CANCEL is acted on in onStartCommand on the main thread, where it flags the loader or expander
 * that is running.
 */
package com.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio71092_PlaylistManager extends IntentService {
	
	private final static String		ACTION_PREFIX = "com.mivorio.dev130378.app158040.Radio71092.PlaylistManager.";
	public final static String		ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String		ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public final static String		BCAST_PREFIX = "com.mivorio.dev130378.app158040.Radio71092.PlaylistManager.broadcast.";
	public final static String		BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String		BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String		BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String		BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String		BCAST_ERROR = BCAST_PREFIX + "ERROR";
	public final static String		EXTRA_PREFIX = "com.mivorio.dev130378.app158040.PlaylistManager.";
	public final static String		EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public final static String		EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public final static String		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public final static String		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public final static String		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public final static String		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public final static String		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * In LOAD, a positive value makes an older playlist count as STALE, and 0 turns the age check
	 * off; when the extra is missing the limit is one day.
	 */
	public final static String		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * The status is stored under this preferences file and key as the enum name, so other
	 * components can read it without binding to the service.
	 */
	private final static String		PLAYLISTMANAGER_PREFS_NAME = "com.mivorio.dev130378.app158040.Radio71092.PlaylistManager";
	private final static String		PLAYLISTMANAGER_PREF_STATUS = "STATUS";

	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread, which is why it is
	 * volatile; it stays true for the rest of this instance.
	 */
	private volatile boolean		cancelled;
	/**
	 * These hold the most recently created loader and expander, so onStartCommand and onDestroy
	 * can cancel them from the main thread while the worker is using them.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;
	private static Playlist			currentPlaylist = null;
	/**
	 * Mirrors the last value passed to setStatus; every error broadcast sends status.name().
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager	broadcastManager;

	public Radio71092_PlaylistManager() {
		super("Radio71092_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
		
	/**
	 * A max age of 0 disables the age check, so loads started this way never report STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio71092_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}				

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		// Retrieve the preferences
		SharedPreferences appPrefs = context.getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, MODE_PRIVATE);
		if (appPrefs != null) {
			if (appPrefs.contains(PLAYLISTMANAGER_PREF_STATUS)) {
				String sStatus = appPrefs.getString(PLAYLISTMANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				ret = PlaylistStatus.valueOf(sStatus);
			}
		}
		return ret;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Create broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left running while saving, because during a save the loader field holds the
	 * instance doing the write; a pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		
		// Saving is not cancelled when the service is destroyed
		if (status != PlaylistStatus.SAVING && 
			loader != null && 
			(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && 
			(expander.isPending()  || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}


	/**
	 * Every branch sets a status first, so the stored status shows the step that is in progress
	 * before any result is known.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day, so only intents that set the extra
				// explicitly, such as those from createLoadIntent, can turn the age check off.
				final long millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, millisecs);
					// Cancellation wins over any result. A cancelled expander left over from an
					// earlier EXPAND in this instance also makes this load report
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful load, so failed
							// loads keep the previous playlist available for EXPAND and SAVE.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);						
						}						
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status set by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());				
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);						
					}
				} else {
					// Reached when the filename extra is null or empty; no load is attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The base playlist is read from the static field, so EXPAND reports
				// ERROR_EXPANDING unless a playlist has already been loaded or set.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String playlistId = basePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a filename of "" forces saveAfterExpanding to false; a null
					// filename still reads the flag, and if the flag is true, savePlaylist rejects
					// the null name and reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Expand the playlist
					Playlist playlist = null;
					// This flag is checked only before expanding starts; a cancel that arrives
					// during expansion is detected afterwards through expander.isCancelled().
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, basePlaylist != null ? basePlaylist.id : null);
					} else if (basePlaylist != null) {
						Resources rsrc = getResources();
						if (rsrc != null) {
							// Create expander
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							
							if (expander != null) {
								final String[] filesArray = rsrc.getStringArray(filesResId);
								final String[] titlesArray = rsrc.getStringArray(titlesResId);
								final String[] descriptionsArray = rsrc.getStringArray(descriptionsResId);
								final String[] trackTypesArray = rsrc.getStringArray(trackTypesResId);
								
								// The four arrays are passed to expand in a fixed order: files,
								// titles, descriptions and track types.
								playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					
					// Ensure that we can be cancelled
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancellation before expanding was already reported above
					} else if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is handed the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist means a later SAVE writes the expanded
							// list rather than the base list.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs synchronously on the same worker thread, so the status
						// moves from EXPANDED through SAVING to SAVED or ERROR_SAVING before the
						// next intent is handled.
						if (saveAfterExpanding) {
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
				setStatus(PlaylistStatus.SAVING);
				// A missing filename or a null current playlist ends in ERROR_SAVING plus an error
				// broadcast from savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as soon as an intent is delivered, so a CANCEL takes effect while
	 * the worker is still busy. The intent is still passed to super, which queues it, and
	 * onHandleIntent ignores it. stopSelf then leads to onDestroy, which cancels again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Force the loader and expander to surrender
			if (loader != null) 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit() writes synchronously, so a getStoredStatus call made right after setStatus returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Retrieve the preferences
		SharedPreferences appPrefs = getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, MODE_PRIVATE);
		if (appPrefs != null) {
			SharedPreferences.Editor prefsEditor = appPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PLAYLISTMANAGER_PREF_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns the playlist with status FRESH, or null with status CANCELLED_LOADING,
	 * ERROR_LOADING, STALE or NOT_FOUND. The caller reads that status to choose which broadcast to
	 * send.
	 */
	private Playlist loadPlaylist(String filename, long millisecs) {
		
		Playlist playlist = null;

		// Attempt to load the specified playlist
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The current time is captured before loading, so the age measures from when
				// loading started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// Stop if the loader was cancelled or failed
				if (loader.isCancelled() || loader.hasFailed()) {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				// Return stale if an age limit was specified and it has been met
				long age = now - loader.timestamp;
				if (millisecs > 0 && (age < 0 || age > millisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
	
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader and stores it in the loader field, which onDestroy leaves
	 * uncancelled while the status is SAVING. Invalid arguments and IOException both end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Attempt to save the specified playlist
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);						
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on invalid arguments or when saving failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The broadcast always carries the status name; the filename and playlist id extras are added
	 * only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio71092_PlaylistManager.BCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio71092_PlaylistManager.EXTRA_STATUS, status.name());				
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);						
	}
}
