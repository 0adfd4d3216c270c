/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time. Each phase is stored as a PlaylistStatus both in the status field and in a
 * SharedPreferences entry, so other components can poll it through the static isLoading, isSaving
 * and isExpanding helpers. Outcomes go out as local broadcasts carrying the filename, the playlist
 * id or the status name. A successful load or expand replaces the static current playlist, which
 * EXPAND and SAVE read, so a load or setCurrentPlaylist must come first. CANCEL is seen in
 * onStartCommand on the main thread, which flags the active loader and expander.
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

public class Radio136601_PlaylistManager extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev130378.app158040.Radio136601.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev130378.app158040.Radio136601.PlaylistManager";

	private static final String ACTION_PREFIX = PREFIX + "action.";
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Extras use a prefix that differs from PREFIX, so receivers must use these constants rather
	 * than build keys from getPrefix().
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app158040.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	static final String PREF_STATUS = "STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * These three fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Holds the last value given to saveStatus; broadcastError and the NOT_LOADED broadcast send
	 * its name, so saveStatus must run before they do.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a stopped service instance for as long as the process lives, and it
	 * is shared by every instance.
	 */
	private static Playlist currentPlaylist;

	public Radio136601_PlaylistManager()
	{
		super("Radio136601_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * falls back to the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio136601_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	// Returns null if the stored playlist is older than maxAge (when maxAge > 0)
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		// Kept in a field so that a CANCEL arriving mid-load, or onDestroy, can mark this loader
		// cancelled.
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			PlaylistStatus status2 = PlaylistStatus.UNKNOWN;
			try
			{
				// The time is read before load() runs, so the time spent loading does not count
				// towards the playlist's age.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, elapsed
					// exceeds maxAge, so STALE is stored and null is returned. A timestamp in the
					// future gives a negative elapsed time and is also treated as stale.
					long timeElapsed = timeNow - loader.timestamp;
					if(maxAge > 0l && (timeElapsed < 0l || timeElapsed > maxAge))
					{
						saveStatus(PlaylistStatus.STALE);
						return null;
					}
					else
					{
						// Only a fresh load is handed to AudioService here; onHandleIntent still
						// decides whether it becomes the current playlist.
						playlist = loader.getPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
				// A cancelled load returns null without writing a status, so the LOADING set by
				// onHandleIntent stays stored. A failed load stores ERROR_LOADING.
				if(!loader.isCancelled())
				{
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			catch(FileNotFoundException e)
			{
				// Both caught exceptions fall through to the single saveStatus below and return
				// null.
				status2 = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				status2 = PlaylistStatus.ERROR_LOADING;
			}
			saveStatus(status2);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status2 = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
		if(sharedPreferences != null && sharedPreferences.contains(PREF_STATUS))
		{
			status2 = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status2;
	}

	public static String getPrefix()
	{
		return PREFIX;
	}

	/**
	 * Lets callers supply the playlist that EXPAND and SAVE will use without running a load.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * status moves from SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING with
	 * an error broadcast when an IOException is thrown.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			saveStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a CANCEL now reaches this saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					saveStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					saveStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so the new status is visible to readStatus callers once this
	 * returns.
	 */
	private void saveStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
		if(sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The extras carry the current status name; the filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcaster must be set here, before any intent is handled, because every outcome
		// path sends through it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left untouched; otherwise a pending or running
		// loader is marked cancelled, and a pending or running expander is always cancelled.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored first, so isLoading reports true for the whole load.
				saveStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default of 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60l * 60l * 24l);
				if (filename == null || "".equals(filename))
				{
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancel signals overrides the result. A playlist that loaded
					// (already stored as FRESH and passed to AudioService) is then reported as
					// CANCELLED_LOADING and does not become current.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								intent2.putExtra(EXTRA_FILENAME, filename);
								intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(intent2);
							}
							return;
						}
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries what loadPlaylist stored, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intent2);
					}
					else
					{
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expansion works on the current playlist, not on anything read from the intent.
				saveStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				String filename;
				String playlistId;

				playlist = currentPlaylist;

				if (playlist != null)
				{
					playlistId = playlist.id;

					// A missing resource-id extra yields 0, which is passed unchanged to
					// getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save after expansion needs the flag to be true and the filename to be
					// non-empty. A null filename still reads the flag, and savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist3 = null;
					if(cancelled)
					{
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Kept in a field so that CANCEL or onDestroy can stop it while
							// expand() runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.artist = playlist.artist;
								expander.artwork = playlist.artwork;
								expander.album = playlist.album;
								playlist3 = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even if playlist3 was built.
					boolean expanderCancelled = (expander != null && expander.isCancelled());
					if (expanderCancelled)
					{
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist3 != null)
					{
						// Order: EXPANDED is stored, AudioService is told, the current playlist is
						// replaced and the broadcast goes out, then the optional save moves the
						// status on to SAVING and then SAVED or ERROR_SAVING.
						saveStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist3);
						if (playlist3 != null)
						{
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist3;
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist3.id);
							broadcaster.sendBroadcast(intent2);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(playlist3, filename);
						}
					}
					else
					{
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist the error broadcast carries neither a filename nor
					// a playlist id.
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				saveStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				// This flag is only ever set, never cleared, so every intent this instance handles
				// afterwards is treated as cancelled.
				cancelled = true;
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the CANCEL intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
