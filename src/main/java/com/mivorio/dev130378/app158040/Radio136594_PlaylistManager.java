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
 * Intents are handled one at a time on a worker thread. The status is kept in SharedPreferences,
 * so the static queries read it from any component. CANCEL is caught in onStartCommand on the main
 * thread so it reaches work that is already running.
 */
public class Radio136594_PlaylistManager extends IntentService {
	// Actions to be handled by the manager	
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app158040.Radio136594.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app158040.Radio136594.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app158040.Radio136594.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app158040.Radio136594.PlaylistManager.action.SAVE";

	// Parameters for actions
	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Returning status information
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS";	
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcasts sent by the manager
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app158040.Radio136594.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app158040.Radio136594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app158040.Radio136594.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app158040.Radio136594.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app158040.Radio136594.PlaylistManager.broadcast.ERROR";

	// PlaylistManager's name
	private static final String PLAYLIST_MANAGER_NAME = "com.mivorio.dev130378.app158040.Radio136594.PlaylistManager";

	// Default maximum age of a playlist file
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	// Status of the playlist manager that is maintained across sessions
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The playlist and its loader and expander
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// Whether the loading or expanding has been cancelled
	private volatile boolean cancelled;
	
	// Broadcast Manager for broadcasting intents
	private LocalBroadcastManager broadcastManager;

	public Radio136594_PlaylistManager() {
		super("Radio136594_PlaylistManager");
	}

	/**
	 * Create an intent for loading a playlist regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null, context, Radio136594_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the age check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Get the status of the playlist manager as stored in the preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_NAME, MODE_PRIVATE);
		if (prefs != null) {
			// Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if
			// the stored string is not the name of a PlaylistStatus constant.
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Get prefix for actions we register.
	 */
	public static String getActionPrefix() {
		// Every action and broadcast name above starts with this prefix. The extras use a
		// different stem.
		return PLAYLIST_MANAGER_NAME + '.';
	}

	/**
	 * Return the flag that indicates whether we're expanding or not
	 * 
	 * @return true if expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return the flag that indicates whether we're loading or expanding
	 * 
	 * @return true if loading or expanding, false otherwise
	 */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts as loading here, so a caller sees true for the whole load-then-expand
		// sequence.
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return the flag that indicates whether we're saving or expanding
	 * 
	 * @return true if saving or expanding, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		// This is static, so it is shared by every instance of the service and survives onDestroy
		// while the process lives.
		return currentPlaylist;
	}

	/**
	 * @param currentPlaylist
	 *            the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio136594_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Set status of the manager and store it in the preferences.
	 * 
	 * @param status
	 *            the status to be set
	 */
	private void setStatus(PlaylistStatus status) {
		// Set status
		this.status = status;

		// Save status to preferences
		SharedPreferences prefs = this.getSharedPreferences(
				PLAYLIST_MANAGER_NAME, MODE_PRIVATE);
		// The field is set first, so broadcastError reads the new value. commit() writes
		// synchronously, so the stored status is current before any broadcast that follows.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error.
	 * 
	 * @param filename
	 *            the filename, may be null
	 * @param playlistId
	 *            the playlistID, may be null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Save a playlist to storage. Set status accordingly
	 * 
	 * @param playlist
	 *            the playlist to be saved
	 * @param filename
	 *            the filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Invalid playlist or filename
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			// A null or empty filename is reported as ERROR_SAVING, and the error broadcast then
			// carries no filename.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Save playlist
		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for saving, and onDestroy leaves it alone while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast the saved playlist
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Loads the playlist. If maxAge is greater than 0, then the playlist is
	 * only returned if the file's age is within the maximum age.
	 * 
	 * @param filename
	 *            the file to load the playlist from
	 * @param maxAgeMillis
	 *            the oldest age in milliseconds for which we are willing to
	 *            use the file
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age counts from the start of the load. For
				// example, with a maxAge of 86,400,000 and a file 90,000,000 ms old, the status is
				// STALE and null is returned. A negative age, from a timestamp in the future, is
				// also stale when maxAge > 0.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader is cancelled, the status keeps its previous value; if it fails
				// without throwing, the status is ERROR_LOADING. Null is returned in both cases.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if ((maxAgeMillis <= 0)
							|| ((age >= 0) && (age <= maxAgeMillis))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before the caller checks for
						// cancellation.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException because it is a
				// subclass. NOT_FOUND is not printed as an error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through LocalBroadcastManager, so only receivers in this process get
		// them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {			
		// A save in progress is left to finish; only a running load is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Load the playlist
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the default is 1000*60*60*24 = 86,400,000 ms, one
				// day. A value of 0 or less means no limit.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancelled, so return
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						// Cancellation wins over a loaded result. The playlist is not broadcast or
						// made current, even though AudioService already received it.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// Broadcast either that we loaded the playlist
					// or that it could not be loaded
					if (playlist != null) {
						if (playlist != null) {
							// Broadcast the loaded playlist
							Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							responseIntent.putExtra(EXTRA_FILENAME, filename);
							responseIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
					} else {
						Intent responseIntent = new Intent();
						responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or the unchanged status.
						responseIntent.putExtra(EXTRA_STATUS, status.name());
						responseIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(responseIntent);
					}
				}
			}

			// Expand the playlist
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Work on a snapshot of the current playlist
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;

					// Get the resource IDs, or 0 if not provided as an extra
					int fileId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					// Get a filename to save to, if one is provided
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A filename must be provided if you want to save
					boolean saveAfterExpanding = !"".equals(filename) ? intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
							: false;

					// Expand the playlist from the resource arrays
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									sourcePlaylist.id,
									sourcePlaylist.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(fileId);
								String[] titles = resources
										.getStringArray(titleId);
								String[] descriptions = resources
										.getStringArray(descriptionId);
								String[] trackTypes = resources
										.getStringArray(trackTypeId);
								// The source metadata is copied onto the expander before expand()
								// so the expanded playlist carries it.
								expander.description = sourcePlaylist.description;
								expander.album = sourcePlaylist.album;
								expander.artist = sourcePlaylist.artist;
								expander.artwork = sourcePlaylist.artwork;
								playlist = expander
										.expand(files,
												titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Cancelled -- the task was cancelled
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// Broadcast either that we expanded the playlist
					// or that it could not be expanded
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Hand the expanded playlist to the audio service
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							// Broadcast the expanded playlist
							Intent responseIntent = new Intent();
							responseIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							responseIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(responseIntent);
						}

						// Save the playlist to disk
						if (saveAfterExpanding) {
							// Saving runs after the broadcast, and its SAVING/SAVED status
							// replaces EXPANDED.
							savePlaylist(playlist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}

			// Nothing to do here; cancelling is handled in onStartCommand
			else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This flag is not cleared anywhere in this class, so it applies to every later
				// LOAD or EXPAND this instance handles.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// stopSelf leads to onDestroy, which again cancels any pending or running loader
				// and expander.
				stopSelf();
			}
		}

		// CANCEL is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
