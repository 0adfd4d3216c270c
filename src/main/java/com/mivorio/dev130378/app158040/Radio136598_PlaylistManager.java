/*
 * Runs load, expand and save requests for one playlist on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Each status change is written both to a field and to
 * private shared preferences, so the static readStatus helpers can answer from any context without
 * a running service. The current playlist lives in a static field. A successful load or expand
 * replaces it, and expand and save read it, so a load must come before an expand or save that
 * should see data. Cancel intents act in onStartCommand on the main thread instead of waiting
 * their turn in the queue, and they set flags that the worker checks after its long steps.
 */
package com.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

public class Radio136598_PlaylistManager extends IntentService {
	/**
	 * Set only by a cancel intent and never reset on this instance, so once it is true every later
	 * LOAD or EXPAND this instance handles reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread to cancel work
	 * that the worker thread created.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last status written; broadcastError and the not-loaded broadcast send its name,
	 * so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio136598_PlaylistManager() {
		super("Radio136598_PlaylistManager");
	}

	/**
	 * Sets a max age of 0 so the age check always passes; an intent that lacks this extra gets
	 * 86400000 ms (one day) in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.mivorio.dev130378.app158040.Radio136598.PlaylistManager.action.LOAD",
				null, context, Radio136598_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS",
				(long) 0);
		return intent;
	}

	/**
	 * Shared across instances and threads; written by the worker after a load or expand, and by
	 * other callers through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Each of these helpers reads the persisted status, so it reflects the last state written even
	 * after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading, so this is true during either phase.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving here.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the playlist only when the file loads and its saved timestamp passes the age check;
	 * otherwise it returns null with status set to ERROR_LOADING, NOT_FOUND or STALE, or with
	 * status unchanged if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		// Stored in the field before loading so a cancel intent or onDestroy can stop it mid-load.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return playlist;

		try {
			long timeStart = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A cancelled loader may also report failure; the isCancelled test keeps that case
			// from being recorded as a load error.
			if (!playlistLoader.isCancelled() && playlistLoader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				return playlist;

			// Age is measured from the start of this load, and a future timestamp gives a negative
			// age that is rejected. Example: with a max of 86400000 and a save 3600000 ms before
			// timeStart, the age is 3600000 and the playlist is accepted as FRESH.
			long savedPlaylistAgeMilliseconds = timeStart
					- playlistLoader.timestamp;
			// A non-positive maximum age accepts a saved playlist of any age
			if ((maxAgeMilliseconds <= 0)
					|| ((savedPlaylistAgeMilliseconds >= 0) && (savedPlaylistAgeMilliseconds <= maxAgeMilliseconds))) {
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told of the playlist here, before onHandleIntent runs its
				// cancellation check and broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (java.io.FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (java.io.IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Defaults to UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev130378.app158040.Radio136598.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Every action and broadcast name in this class starts with this prefix; extra keys use a
	 * different prefix without Radio136598.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app158040.Radio136598.PlaylistManager.";
	}

	/**
	 * A null or empty filename, a null playlist or an IOException ends in ERROR_SAVING plus an
	 * error broadcast; success sends PLAYLIST_SAVED and returns early so the error path is
	 * skipped.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			// Kept in the field while status is SAVING, which makes onDestroy leave this loader
			// running instead of cancelling it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;

			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent
						.putExtra(
								"com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
								filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}

		// Status is set first because broadcastError copies it into the STATUS extra; filename may
		// be null here.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// The status is persisted so other components can query it via readStatus
	private void setStatus(PlaylistStatus status) {
		// The field is set first so broadcasts from this service see the new status even if
		// preferences are unavailable; commit writes synchronously, so a readStatus right after
		// sees the value.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev130378.app158040.Radio136598.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString("STATUS", status.name());
		editor.commit();
	}

	/**
	 * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must allow for either
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent
				.putExtra(
						"com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS",
						status.name());
		if (filename != null)
			broadcastIntent
					.putExtra(
							"com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
							filename);
		if (playlistId != null)
			broadcastIntent
					.putExtra(
							"com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this; onHandleIntent only runs after onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a pending or running loader is marked
		// cancelled. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
			if (playlistLoader != null)
				if ((playlistLoader.isPending()) || (playlistLoader.isRunning()))
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null)
			if ((playlistExpander.isPending()) || (playlistExpander.isRunning()))
				playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		String action = intent.getAction();
		if ("com.mivorio.dev130378.app158040.Radio136598.PlaylistManager.action.LOAD"
				.equals(action)) {
			// Set first so isLoading is true while the file is read.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent
					.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
			long playlistMaxAgeMilliseconds = intent
					.getLongExtra(
							"com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS",
							86400000);

			// A missing or empty filename fails at once without creating a loader.
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist loadedPlaylist = loadPlaylist(filename,
					playlistMaxAgeMilliseconds);
			// Checked after the load returns, so a cancelled load ends as CANCELLED_LOADING even
			// if it produced a playlist; an expander left cancelled by an earlier EXPAND on this
			// instance also counts.
			if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled()))||((playlistExpander != null) && (playlistExpander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (loadedPlaylist != null) {
				if (loadedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast so receivers that call getCurrentPlaylist get
					// the new playlist.
					currentPlaylist = loadedPlaylist;
					broadcastIntent
							.putExtra(
									"com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
									filename);
					broadcastIntent
							.putExtra(
									"com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID",
									loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			// Reached on STALE, NOT_FOUND or ERROR_LOADING. The status extra carries whichever
			// applies.
			Intent broadcastIntent = new Intent();
			broadcastIntent
					.setAction("com.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent
					.putExtra(
							"com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS",
							status.name());
			broadcastIntent
					.putExtra(
							"com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
							filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} else if ("com.mivorio.dev130378.app158040.Radio136598.PlaylistManager.action.EXPAND".equals(action)) {
	        // Expands the current playlist from four string-array resources named by ids in the
	        // intent, then can save the result to the FILENAME extra.
	        String expandedPlaylistId = null;
	        boolean saveAfterExpanding = false;

	        setStatus(PlaylistStatus.EXPANDING);

			// Reads whatever a prior LOAD, EXPAND or setCurrentPlaylist left; with none, the
			// request fails as ERROR_EXPANDING with no filename or id.
			Playlist playlist = currentPlaylist;
	        if (playlist == null) {
		        setStatus(PlaylistStatus.ERROR_EXPANDING);
		        broadcastError((String)null, (String)null);
	        	return;
	        }
	        expandedPlaylistId = playlist.id;

			// A missing extra defaults to 0, which names no resource, so getStringArray would
			// throw Resources.NotFoundException.
			int filesResId = intent.getIntExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			String sourceFilename = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
	        // Saving needs the SAVE_AFTER_EXPANDING flag, and an empty FILENAME turns it off.
	        if ((!"".equals(sourceFilename)) && (intent.getBooleanExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
	        	saveAfterExpanding = true;

	        Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, playlist.id);
				return;
			} else {
				if (playlist != null) {
					Resources resources = getResources();
					if (resources == null) {
					} else {
						// Stored in the field before expanding so a cancel intent or onDestroy can
						// stop it mid-run.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander == null) {
						} else {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander expander = playlistExpander;
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			// A cancelled expander takes precedence over any result, so nothing is stored or
			// broadcast as expanded.
			if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, expandedPlaylistId);
			} else {
        		if (expandedPlaylist != null) {
        			// Order: status EXPANDED, AudioService notified, currentPlaylist replaced and
        			// PLAYLIST_EXPANDED sent, then the optional save, which moves status to SAVING
        			// and then SAVED or ERROR_SAVING.
        			setStatus(PlaylistStatus.EXPANDED);
        			AudioService.onPlaylistExpanded(expandedPlaylist);
        			if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent
								.putExtra(
										"com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
	        		}
        			if (saveAfterExpanding)
        				savePlaylist(expandedPlaylist, sourceFilename);
	        	} else {
			        setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, expandedPlaylistId);
	        	}
			}
		} else if ("com.mivorio.dev130378.app158040.Radio136598.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever currentPlaylist holds when this request is handled, not when it was
			// sent.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent
					.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME"));
		} else if ("com.mivorio.dev130378.app158040.Radio136598.PlaylistManager.action.CANCEL"
				.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
				&& ("com.mivorio.dev130378.app158040.Radio136598.PlaylistManager.action.CANCEL"
						.equals(intent.getAction()))) {
			// Acts on the job already running; stopSelf then stops the service, and onDestroy
			// repeats its own cancel checks.
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// The cancel intent is still handed to super, which queues it; onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
