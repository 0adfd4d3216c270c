/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts whose actions start with ACTIONPREFIX.
 * Progress is kept as a PlaylistStatus that setStatus writes both to a field and to shared
 * preferences, so the static isLoading, isSaving and isExpanding checks can read it from any
 * context. The last loaded or expanded playlist lives in a static field that the broadcast methods
 * set just before sending. EXPAND works on that playlist, so it needs an earlier load or a
 * setCurrentPlaylist call. A CANCEL intent is acted on in onStartCommand on the main thread, which
 * flags the running loader or expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio31865_PlaylistManager extends IntentService {
	/**
	 * Every request action and every broadcast action is built from this prefix, so receivers
	 * filter on ACTIONPREFIX plus "broadcast." and the event name.
	 */
	private static final String ACTIONPREFIX = "com.mivorio.dev130378.app158040.Radio31865.PlaylistManager.";

	/**
	 * Name of the preferences file that holds the "STATUS" entry; readStatus and setStatus must
	 * use the same name for the static checks to see the service's progress.
	 */
	private static final String SHARED_PREFS_KEY =
			"com.mivorio.dev130378.app158040.Radio31865.PlaylistManager";

	private static final String ACTION_LOAD = ACTIONPREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTIONPREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTIONPREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTIONPREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME =
			"com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty; in this class it is written by setCurrentPlaylist and by the loaded and
	 * expanded broadcasts.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTIONPREFIX;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both checks report true for
	 * the whole expand.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN until a status has been written; otherwise the stored name is mapped back to
	 * the enum with valueOf.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences(SHARED_PREFS_KEY, 0);
		if (p != null && p.contains("STATUS")) {
			String statusStr = p.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusStr);
		}
		return result;
	}

	/**
	 * commit writes synchronously, so a readStatus call made right afterwards sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences p = getSharedPreferences(SHARED_PREFS_KEY, 0);
		if (p != null) {
			final SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Builds a LOAD request; the 0 max age makes loadPlaylist skip its staleness check.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFileName) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio31865_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, playlistFileName);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // accept a saved playlist of any age

		return result;
	}

	public Radio31865_PlaylistManager() {
		super("Radio31865_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		// LOAD fails at once on a null or empty name; otherwise the cancel flags are checked
		// before the result, so a cancel is reported even when a playlist came back.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String playlistFileName =
					intent.getStringExtra(EXTRA_FILENAME);
			final long max_age_ms =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
			if (playlistFileName == null || "".equals(playlistFileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);
				return;
			}
			final Playlist plist = loadPlaylist(playlistFileName, max_age_ms);
			if (cancelled || loader != null && loader.isCancelled() ||
			    expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFileName, null);
			} else if (plist != null) {
				broadcastPlaylistLoaded(playlistFileName, plist);
			} else {
				broadcastPlaylistNotLoaded(playlistFileName);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on whatever playlist was last loaded or expanded; with none it reports
			// ERROR_EXPANDING with neither a filename nor an id.
			final Playlist origPlaylist = currentPlaylist;
			String origPlaylistID = null;
			Playlist expandedPlaylist = null;
			boolean saveAfterExpand = false;
			String expandedPlaylistFileName = "";
			if (origPlaylist != null) {
				origPlaylistID = origPlaylist.id;
				// Each of the four array resource IDs defaults to 0 when its extra is missing; the
				// arrays read from them are passed to expander.expand.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				expandedPlaylistFileName =
						intent.getStringExtra(EXTRA_FILENAME);
				// The save flag is read for any name other than "", including null; savePlaylist
				// then turns a null name into ERROR_SAVING.
				if (!("".equals(expandedPlaylistFileName))) {
					saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					return;
				} else if (origPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(origPlaylist.id,
								                                        origPlaylist.title);
						if (expander != null) {
							final String[] fileURLs = res.getStringArray(filesResID);
							final String[] titles = res.getStringArray(titlesResID);
							final String[] descs = res.getStringArray(descsResID);
							final String[] trackTypesStr = res.getStringArray(trackTypesResID);

							// Author, description and image are copied from the original so the
							// expanded playlist keeps them.
							expander.author = origPlaylist.author;
							expander.description = origPlaylist.description;
							expander.imageUrl = origPlaylist.imageUrl;

							expandedPlaylist =
									expander.expand(fileURLs, titles, descs, trackTypesStr).build();
						}
					}
				}

				// A cancelled expander takes priority, then a built playlist; anything else ends
				// as ERROR_EXPANDING with the original id.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistID);
				} else if (expandedPlaylist != null) {
					// AudioService gets the expanded playlist, which the broadcast also swaps in;
					// the optional save then sends its own SAVED or error broadcast.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					if (saveAfterExpand) {
						savePlaylist(expandedPlaylist, expandedPlaylistFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylistID);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String playListFileName =
					intent.getStringExtra(EXTRA_FILENAME);
			// SAVE stores currentPlaylist under the given name; savePlaylist sets SAVING again
			// itself and sends the final broadcast.
			savePlaylist(currentPlaylist, playListFileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	/**
	 * Succeeds only when both the playlist and the name are present and save throws no
	 * IOException; every other path ends in ERROR_SAVING with an error broadcast. The loader
	 * created here is the one onDestroy leaves running while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String playListFileName) {
		boolean success = false;
		if (!(playlist == null ||
		      playListFileName == null || "".equals(playListFileName))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playListFileName);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(playListFileName);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playListFileName, null);
		}
	}

	/**
	 * Returns a playlist only when the load was not cancelled, had no error and is young enough.
	 * Otherwise the status becomes STALE, NOT_FOUND or ERROR_LOADING, and stays LOADING after a
	 * cancel.
	 */
	private Playlist loadPlaylist(final String playlistFileName, final long max_age_ms) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long enterLoadTimeStampMillis = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// With loader.timestamp 1,000,000 and entry at 1,600,000, elapsed is 600,000
					// ms, within the one-day default of 86,400,000, so the result is FRESH. A
					// timestamp later than the entry time gives a negative elapsed and STALE,
					// unless max_age_ms is 0 or less.
					final long elapsedMS = enterLoadTimeStampMillis - loader.timestamp;
					if (max_age_ms <= 0 || elapsedMS >= 0 && elapsedMS <= max_age_ms) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before the LOADED broadcast
						// makes it the current one.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e2) {
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTIONPREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent
				.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTIONPREFIX + "broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is made current before sending, so receivers calling getCurrentPlaylist
			// see the new one.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTIONPREFIX + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status name is always included so receivers can tell a cancel from an error; the
	 * filename and the id are added only when non-null.
	 */
	private void broadcastError(final String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTIONPREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTIONPREFIX + "broadcast.PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the file write is not marked cancelled; any
		// other pending or running loader or expander is cancelled as the service stops.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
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
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
