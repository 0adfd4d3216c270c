/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, driven by the
 * LOAD, EXPAND, SAVE and CANCEL actions. Each status change goes both into the status field and
 * into private SharedPreferences, so static helpers such as readStatus can report progress to
 * other components. Outcomes go out as local broadcasts, and successful loads and expansions also
 * go to AudioService. The static currentPlaylist holds the last loaded or expanded playlist and is
 * the input to EXPAND and SAVE. CANCEL is handled in onStartCommand on the calling thread and
 * reaches the worker through the volatile cancelled, loader and expander fields.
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

public class Radio5356_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.mivorio.dev130378.app158040.Radio5356.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app158040.PlaylistManager.";

	private static final String PREFS_NAME = "com.mivorio.dev130378.app158040.Radio5356.PlaylistManager";

	/**
	 * Shared by all instances. It is replaced after a successful LOAD or EXPAND or through
	 * setCurrentPlaylist, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;

	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistLoader loader;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by CANCEL in onStartCommand; the worker checks it after a load finishes and before an
	 * expansion starts.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio5356_PlaylistManager() {
		super(Radio5356_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 makes loadPlaylist accept data of any age; onHandleIntent uses its one-day
	 * default only when this extra is absent.
	 */
	static Intent buildLoadIntent(Context c, String input) {
		Intent i = new Intent(PACKAGE_PREFIX + "action.LOAD", null, c, Radio5356_PlaylistManager.class);

		i.putExtra(EXTRA_PREFIX + "extra.FILENAME", input);
		i.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);

		return i;
	}

	/**
	 * Returns the playlist only when the load neither fails nor is cancelled and the data is fresh
	 * enough; otherwise it returns null and leaves the status at NOT_FOUND, ERROR_LOADING or
	 * STALE. For example, with maxAge 86,400,000 and data stamped two days before loadTime,
	 * dataAge is 172,800,000, so the status becomes STALE.
	 */
	private Playlist loadPlaylist(String input, long maxAge) {
		Playlist result = null;

		// Kept in a field so that onStartCommand and onDestroy can cancel it while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load starts, so time spent loading does not count toward the data's
				// age.
				long loadTime = System.currentTimeMillis();

				loader.load(this, input);
				// A cancelled load sets no status here, so the status stays LOADING; a failed one
				// sets ERROR_LOADING. The result stays null in both cases.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long dataAge =  loadTime - loader.timestamp;
					// A positive maxAge rejects data older than that or dated in the future
					if ((maxAge <= 0) || ((dataAge >= 0) && (dataAge <= maxAge))) {
						result = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the persisted value, so any component with a context can call it, not only the running
	 * service. A missing key gives UNKNOWN, and a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = null;

		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains("STATUS")) {
			String name = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());

			result = PlaylistStatus.valueOf(name);
		}
		if (result == null) {
			result = PlaylistStatus.UNKNOWN;
		}

		return result;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(Playlist el) {
		currentPlaylist = el;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast, and so does an IOException from save.
	 */
	private void savePlaylist(Playlist el, String filename) {
		if ((el != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(el);
			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent i = new Intent();
					i.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);

					i.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);

					broadcastManager.sendBroadcast(i);

					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value before the worker moves on.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the current status, so callers set the error status first; a
	 * null filename or playlist id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(PACKAGE_PREFIX + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());

		if (filename != null) {
			i.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}

		if (playlistId != null) {
			i.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);

		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);

		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is busy saving is left to finish so a write is not cut short; a running
	 * expander is cancelled in any case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isRunning() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * IntentService hands intents here one at a time on its worker thread, so the branches never
	 * overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((PACKAGE_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// Falls back to one day when the intent carries no max age.
				long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && (!"".equals(filename))) {
					Playlist result = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a CANCEL that arrives after a
					// successful load still discards the playlist and reports CANCELLED_LOADING.
					if (cancelled
							|| ((loader != null) && (loader.isCancelled()))
							|| ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
						if (result != null) {
							Intent i = new Intent();
							i.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = result;

							i.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
							i.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", result.id);

							broadcastManager.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);

						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						i.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
						i.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);

						broadcastManager.sendBroadcast(i);
					}
				} else {
					// A null or empty filename is reported as ERROR_LOADING and nothing is loaded.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((PACKAGE_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the current playlist; without one it ends at ERROR_EXPANDING
				// and the broadcast carries no id.
				Playlist el = currentPlaylist;
				if (el != null) {
					Playlist result = null;

					String playlistId = el.id;
					int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
					// Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename
					// other than the empty string.
					boolean willSaveAfter = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false));

					// A CANCEL that arrived before this point stops the expansion before any work
					// is done.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, el.id);
						return;
					} else if (el != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(el.id, el.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);

								// Carries the current index, shuffle and repeat mode
								// over into the expanded playlist.
								expander.shuffleMode = el.shuffleMode;

								expander.repeatMode = el.repeatMode;

								result = expander.expand(files, titles, descriptions, trackTypes).build();
								if (result != null) result.setCurrentIndex(el.getCurrentIndex());
							}
						}
					}

					// A cancelled expansion discards any result and leaves currentPlaylist
					// unchanged.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(result);

						if (result != null) {
							Intent i = new Intent();
							i.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = result;

							i.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", result.id);

							broadcastManager.sendBroadcast(i);
						}

						// The save runs after the EXPANDED broadcast, and its SAVING and then
						// SAVED or ERROR_SAVING status replaces EXPANDED.
						if (willSaveAfter) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((PACKAGE_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");

				// savePlaylist sets SAVING again and treats a null current playlist or filename as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ((PACKAGE_PREFIX + "action.CANCEL").equals(action)) {
				// Cancelling is done in onStartCommand
			}
		}
	}

	/**
	 * After flagging cancellation, the intent is still passed to super, which queues it;
	 * onHandleIntent then does nothing for CANCEL.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here, before it reaches the worker thread,
		// so that work in progress there can be stopped through "loader.state" and "expander".
		if ((intent != null) && ((PACKAGE_PREFIX + "action.CANCEL").equals(intent.getAction()))) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
