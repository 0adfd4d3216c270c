/*
 * A background service that loads, expands and saves a single playlist, handling one request at a
 * time and reporting each outcome through local broadcasts. Callers start it with intents, and
 * createLoadIntent builds a load request. onHandleIntent dispatches on the worker thread by
 * action. onStartCommand catches cancel requests before they are queued, sets the volatile
 * cancelled flag and cancels the current loader or expander. Every state change goes through
 * setStatus, which keeps the status both in a field and in shared preferences, so static helpers
 * such as readStatus and isExpanding can query it from other components. The static
 * currentPlaylist is filled by a successful load or expand and is read by the expand and save
 * requests.
 */
package com.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio136597_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each short-lived service instance; expand and save act on whatever is
	 * stored here.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Assigned in onCreate; every broadcast goes through it, so sending only works after onCreate
	 * has run.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Intent actions this service accepts; the broadcast, extra and preference keys below are
	 * built by the same string concatenation.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app158040.Radio136597.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Actions sent back to local receivers, each with CATEGORY_DEFAULT added.
	 */
	private static final String BC_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BC_ACTION_PLAYLIST_LOADED = BC_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BC_ACTION_PLAYLIST_EXPANDED = BC_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BC_ACTION_PLAYLIST_NOT_LOADED = BC_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BC_ACTION_ERROR = BC_ACTION_PREFIX + "ERROR";
	private static final String BC_ACTION_PLAYLIST_SAVED = BC_ACTION_PREFIX + "PLAYLIST_SAVED";

	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app158040.";
	private static final String EXTRA_SOURCE_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Shared-preferences file name and the key under which the status enum name is stored.
	 */
	private static final String PREF_KEY_BASE = EXTRA_PREFIX + "Radio136597.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Kept in a field so a cancel arriving mid-load can set its state; savePlaylist also replaces
	 * it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio136597_PlaylistManager()
	{
		super(Radio136597_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Passes a max age of 0, which turns off the staleness check; an intent without this extra
	 * gets the 24-hour default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio136597_PlaylistManager.class);
		intent.putExtra(EXTRA_SOURCE_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the load succeeded and passed the age check, otherwise null. On
	 * failure it sets ERROR_LOADING, NOT_FOUND or STALE; on cancel it changes no status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		PlaylistStatus newStatus = null;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Time is taken before loading, so the time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					// Cancelled: leave the status unchanged. Failed: ERROR_LOADING.
					if (!loader.isCancelled())
						newStatus = PlaylistStatus.ERROR_LOADING;
				}
				else
				{
					long age = now - loader.timestamp;
					// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old gives STALE and
					// a null result. A timestamp in the future gives a negative age, which is also
					// stale. A maxAge of 0 skips the check.
					if (maxAge > 0L && (age < 0L || age > maxAge))
					{
						newStatus = PlaylistStatus.STALE;
					}
					else
					{
						playlist = loader.getPlaylist(this);
						newStatus = PlaylistStatus.FRESH;
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e)
			{
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// newStatus stays null only on cancel, leaving the LOADING set by onHandleIntent in
			// place.
			if (newStatus != null)
				setStatus(newStatus);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so any component can see what the service last recorded; UNKNOWN
	 * if nothing was stored. valueOf throws IllegalArgumentException for a stored name that is not
	 * a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String name;
		SharedPreferences sharedPrefs = ctx.getSharedPreferences(PREF_KEY_BASE, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS))
		{
			name = sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
	 * with an error broadcast. On success it broadcasts SAVED with the destination filename.
	 */
	private void savePlaylist(Playlist playlist, String destFilename) {
		boolean success = false;
		if (playlist != null && destFilename != null && !"".equals(destFilename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, destFilename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (success) {
				setStatus(PlaylistStatus.SAVED);
				Intent msg = new Intent();
				msg.setAction(BC_ACTION_PLAYLIST_SAVED);
				msg.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				msg.putExtra(EXTRA_SOURCE_FILENAME, destFilename);
				broadcastManager.sendBroadcast(msg);
			}
		}
		// Covers both rejected input and an IOException from save.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(destFilename, null);
		}
	}

	/**
	 * commit() writes synchronously, so the status is persisted before this returns. Callers set
	 * status before broadcastError because that method reads this field.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(PREF_KEY_BASE, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status field; the filename and id extras are added only when non-null.
	 */
	private void broadcastError(String sourceFilename, String errPlaylistId) {
		Intent msg = new Intent();
		msg.setAction(BC_ACTION_ERROR);
		msg.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		if (sourceFilename != null)
			msg.putExtra(EXTRA_SOURCE_FILENAME, sourceFilename);
		if (errPlaylistId != null)
			msg.putExtra(EXTRA_PLAYLIST_ID, errPlaylistId);
		broadcastManager.sendBroadcast(msg);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read persisted state, and each status persists until the handler sets the next
	 * one.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is marked cancelled unless a save is in progress, so a pending save can finish.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before the work starts, so isLoadingOrExpanding sees it during the
				// load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_SOURCE_FILENAME);
				// The default is 24 h = 86,400,000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any cancellation reports CANCELLED_LOADING, even if a playlist was loaded.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent msg = new Intent();
							msg.setAction(BC_ACTION_PLAYLIST_LOADED);
							msg.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							msg.putExtra(EXTRA_SOURCE_FILENAME, filename);
							msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(msg);
						} else {
							// The status extra carries the reason set by loadPlaylist, for example
							// STALE or NOT_FOUND.
							Intent msg = new Intent();
							msg.setAction(BC_ACTION_PLAYLIST_NOT_LOADED);
							msg.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							msg.putExtra(EXTRA_STATUS, status.name());
							msg.putExtra(EXTRA_SOURCE_FILENAME, filename);
							broadcastManager.sendBroadcast(msg);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the stored playlist; without one the request ends as
				// ERROR_EXPANDING with no id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String errPlaylistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_SOURCE_FILENAME);
					// Needs the flag and a non-empty filename; a null filename passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point ends the request without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// The four resource arrays named by the intent are handed to
								// expand, with metadata copied from the source playlist.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes priority over a built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, errPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent msg = new Intent();
						msg.setAction(BC_ACTION_PLAYLIST_EXPANDED);
						msg.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// The stored playlist is replaced only on success, before the broadcast
						// and the optional save.
						currentPlaylist = expandedPlaylist;
						msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(msg);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, errPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and falls back to ERROR_SAVING if no playlist is
				// stored.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_SOURCE_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A cancel request takes effect at once instead of waiting in the work queue.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping leads to onDestroy, which repeats the cancel checks on the loader and
				// expander.
				stopSelf();
			}
		}
		// The cancel intent is still queued, so it also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
