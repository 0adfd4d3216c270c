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

public class Radio10325_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives this service instance and is shared with callers of
	 * getLoadedPlaylist; EXPAND and SAVE work only on what an earlier LOAD or EXPAND left here.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy cancel the loader and expander from the main
	 * thread while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	// Set once a cancel request has been received.
	private volatile boolean cancelled;

	public Radio10325_PlaylistManager()
	{
		super("Radio10325_PlaylistManager");
	}

	// Creates an intent that asks the service to load the specified playlist.
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent =
			new Intent("com.mivorio.dev130378.app158040.Radio10325.PlaylistManager.action.LOAD", null, context, Radio10325_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	// Loads the specified playlist. When maxAgeMilliSecs is positive and
	// the loaded data is older than that (or has a date in the future),
	// the playlist is reported as stale and null is returned.
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist retval = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long startedAt = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: started at 10,000 ms with loadedAt 4,000 gives an age of 6,000.
					// This is accepted when the maximum is 0 or at least 6,000. A negative age
					// means loadedAt is later than the start time, and that is treated as stale.
					long age = startedAt - loader.timestamp;
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs))
					{
						// Playlist is recent enough to use.
						retval = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// Hand the loaded playlist to AudioService
						AudioService.onPlaylistLoaded(retval);
					}
					else
					{
						// Reset status to indicate that the playlist was too
						// old to use
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return retval;
	}

	// Reads the status value for the playlist manager
	// from the app's shared preferences.
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;

		String prefsName = "com.mivorio.dev130378.app158040.Radio10325.PlaylistManager";
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws for a stored string that is not a constant name, so renaming a
			// PlaylistStatus constant breaks values that are already saved.
			retval = PlaylistStatus.valueOf(value);
		}

		return retval;
	}

	// Prefix shared by the manager's action and broadcast names.
	public static String getActionPrefix()
	{
		// Only the action and broadcast names start with this prefix. The extra keys use a prefix
		// without the Radio10325 part.
		return "com.mivorio.dev130378.app158040.Radio10325.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist value)
	{
		loadedPlaylist = value;
	}

	// Saves the specified playlist to the specified filename
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		// A null or empty playlist or filename skips the save and falls through to ERROR_SAVING
		// below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Indicate that the playlist is being saved
			setStatus(PlaylistStatus.SAVING);

			// Creates a loader and populates it from the
			// playlist so that it can be saved.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					// Save the loader to the specified file
					loader.save(this, filename);

					// Indicate that the playlist was saved
					setStatus(PlaylistStatus.SAVED);

					// Saving the playlist has completed successfully so fire
					// a broadcast so that the activity can be notified
					// and it can update accordingly.
					Intent intent = new Intent();

					intent.setAction("com.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);

					broadcastManager.sendBroadcast(intent);

					saved = true;
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}

		// Reached both when the inputs are rejected and when save throws. The FILENAME extra is
		// left out when filename is null.
		if (!saved)
		{
			// Saving the playlist failed so inform the calling
			// activity by sending a broadcast.
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	// Sets the manager status value and saves it to preferences
	// so that other components in the app can read it.
	private void setStatus(PlaylistStatus newValue)
	{
		status = newValue;

		// Save the new status to preferences that
		// other components in the app can access.
		String prefsName = "com.mivorio.dev130378.app158040.Radio10325.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newValue.name());
				// commit writes synchronously, which is acceptable here because setStatus is
				// called on the worker thread or from onStartCommand paths.
				editor.commit();
			}
		}
	}

	// Broadcasts an intent containing the status of an operation
	// that failed or was cancelled
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus before this to report the right
		// failure.
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		boolean retval;
		PlaylistStatus status = readStatus(context);
		retval = (status == PlaylistStatus.EXPANDING);

		return retval;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean retval;

		PlaylistStatus status = readStatus(context);
		retval = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

		return retval;
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean retval;

		PlaylistStatus status = readStatus(context);
		retval = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

		return retval;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If something is still using the loader let it know that it is being cancelled.
		// BUT: Ignore this if the service is in the process of saving a playlist otherwise
		// the cancellation will get in the way of the save operation.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// If something is still using the expander let it know that it is being cancelled
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist;
		String action;

		String filename, playlistId;

		// Null intents are ignored.
		if (intent == null)
			return;

		action = intent.getAction();

		if ("com.mivorio.dev130378.app158040.Radio10325.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			// Get the name of the file containing the playlist
			filename = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");

			// Get the maximum age of the playlist; older data is not used.
			long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

			playlist = null;
			// A null or empty filename reports ERROR_LOADING without trying to load.
			if (filename != null && !"".equals(filename))
			{
				// Load the playlist. The returned value will be an
				// instance of the playlist or null.
				playlist = loadPlaylist(filename, maxAgeMilliSecs);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);

				return;
			}

			// Report whether loading was cancelled.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				
				return;
			}

			if (playlist != null)
			{
				if (playlist != null)
				{
					// Loading the playlist has completed successfully
					// so fire a broadcast so that the running
					// activity can be notified and it can update
					// accordingly.
					Intent result = new Intent();

					result.setAction("com.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.PLAYLIST_LOADED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast goes out, so receivers that call
					// getLoadedPlaylist get this playlist.
					Radio10325_PlaylistManager.loadedPlaylist = playlist;
					result.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
					result.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

					broadcastManager.sendBroadcast(result);
				}
			}
			else
			{
				// Reporting that loading the playlist failed

				Intent result = new Intent();

				result.setAction("com.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whatever status loadPlaylist last set, such as NOT_FOUND, STALE or
				// ERROR_LOADING.
				result.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
				result.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);

				broadcastManager.sendBroadcast(result);
			}
		}
		else if ("com.mivorio.dev130378.app158040.Radio10325.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Expands the playlist that was loaded earlier using the
			// string array resources named in the intent.
			Playlist source = loadedPlaylist;
			if (source != null)
			{
				playlistId = source.id;

				// All four string-array ids are expected in the intent; a missing extra yields 0,
				// which is not a valid resource id.
				int filesResId =
					intent.getIntExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId =
					intent.getIntExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId =
					intent.getIntExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId =
					intent.getIntExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				filename =
					intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");

				playlist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				}
				else if (source != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						// Stored in the field so that a CANCEL arriving on the main thread can
						// reach the running expansion.
						expander =
							new Playlist.PlaylistExpander
								(
									source.id,
									source.name
								);
						if (expander != null)
						{
							String[] files =
								res.getStringArray(filesResId);
							String[] titles =
								res.getStringArray(titlesResId);
							String[] descriptions =
								res.getStringArray(descriptionsResId);
							String[] trackTypes =
								res.getStringArray(trackTypesResId);

							expander.folder = source.folder;

							playlist =
								expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// If expansion was cancelled then handle that and return
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null)
					{
						// Expanding the playlist has completed successfully so
						// fire a broadcast so that the running activity
						// can be notified and it can update accordingly.
						Intent result = new Intent();

						result.setAction("com.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the shared playlist with the expanded one before receivers are
						// notified.
						loadedPlaylist = playlist;
						result.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

						broadcastManager.sendBroadcast(result);
					}

					// Check whether the expanded playlist
					// should be saved to the specified file.
					boolean shouldSaveAfterExpanding =
						intent.getBooleanExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					if (shouldSaveAfterExpanding && !"".equals(filename))
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ("com.mivorio.dev130378.app158040.Radio10325.PlaylistManager.action.SAVE".equals(action))
		{
			// This action initiates the saving of the loaded playlist.

			setStatus(PlaylistStatus.SAVING);

			// Get the copy of the playlist that was loaded earlier.
			playlist = loadedPlaylist;
			filename = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");

			savePlaylist(playlist, filename);
		}
		else if ("com.mivorio.dev130378.app158040.Radio10325.PlaylistManager.action.CANCEL".equals(action))
		{
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app158040.Radio10325.PlaylistManager.action.CANCEL".equals(action))
			{
				// Set a flag to indicate that the operation has been cancelled
				cancelled = true;

				// Let the loader and expander know that they are being cancelled
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();

				// stopSelf without a start id stops the service even with intents still queued,
				// and onDestroy then cancels any remaining work.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
