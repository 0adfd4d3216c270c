/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a stored playlist through
 * Playlist.PlaylistLoader and keeps it in the static currentPlaylist when it is fresh enough. An
 * expand builds a fuller playlist from string-array resources through Playlist.PlaylistExpander,
 * replaces currentPlaylist and can then save it. A save writes currentPlaylist to a file. Status
 * changes go through setStatus, which mirrors them into shared preferences for the static query
 * helpers, and cancel requests skip the queue in onStartCommand.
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

public class Radio199660_PlaylistManager extends IntentService {

	/**
	 * Request actions handled by onHandleIntent; CANCEL is also acted on in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app158040.Radio199660.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app158040.Radio199660.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app158040.Radio199660.PlaylistManager.action.SAVE";	
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app158040.Radio199660.PlaylistManager.action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	private static final String BROADCAST_ACTION_LOADED = "com.mivorio.dev130378.app158040.Radio199660.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_NOT_LOADED = "com.mivorio.dev130378.app158040.Radio199660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_EXPANDED = "com.mivorio.dev130378.app158040.Radio199660.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_SAVED = "com.mivorio.dev130378.app158040.Radio199660.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev130378.app158040.Radio199660.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Keys for the broadcasts; SAVE_AFTER_EXPANDING is read only by the expand request.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev130378.app158040.Radio199660.PlaylistManager";
	private static final String SHARED_PREF_KEY_STATUS = "STATUS";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int before widening; it
	 * applies only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Volatile because the worker thread writes it and the main thread reads it in onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so a loaded or expanded playlist outlives the service instance that produced it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * the worker thread is using them.
	 */
	private volatile Playlist.PlaylistExpander expander;	
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Once set, it stays true for the rest of this instance's life, so later load or expand
	 * requests in it report cancellation.
	 */
	private volatile boolean cancelled;

	public Radio199660_PlaylistManager() {
		super("Radio199660_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the running request instead of waiting behind it; the intent is still queued, and
		// onHandleIntent ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				// The loader is cancelled by setting its state field, the expander by its cancel
				// method.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Every action and broadcast name starts with this prefix, but the extra keys use a different
	 * one and do not match it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app158040.Radio199660.PlaylistManager.";
	}
	
	/**
	 * Reads the persisted status, not the instance field, so it answers even when no service
	 * instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a stored playlist of any age
	 * loads.
	 */
	static Intent createLoadIntent(Context context, String fileNameWithoutExtension) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio199660_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileNameWithoutExtension);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when nothing was stored; Enum.valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant, and setStatus stores only constant names.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, 0);
		if ((sp != null) && sp.contains(SHARED_PREF_KEY_STATUS)) {
			String name = sp.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);			
		}
		
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast this service sends goes through this manager, so it must be set before
		// any request runs.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is writing the file, so it is left alone; an expander is
		// cancelled in any state.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on its worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// With a null name the error broadcast carries no filename extra.
					broadcastError(fileName);
				}
				else {					
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);					
					// Checked whatever loadPlaylist returned, and it also sees an expander left
					// from an earlier request; a cancelled loader's ERROR_LOADING is replaced here
					// by CANCELLED_LOADING.
					if (cancelled || 
						((loader != null) && (loader.isCancelled()) || 
						(expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent in = new Intent();
							in.setAction(BROADCAST_ACTION_LOADED);
							in.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so a receiver calling getCurrentPlaylist
							// sees the new playlist.
							currentPlaylist = playlist;
							in.putExtra(EXTRA_FILENAME, fileName);
							in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);			
							
							broadcastManager.sendBroadcast(in);
						}
					}
					else {
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// or ERROR_LOADING.
						Intent in = new Intent();
						in.setAction(BROADCAST_ACTION_NOT_LOADED);
						in.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name lets a receiver tell STALE, NOT_FOUND and ERROR_LOADING
						// apart.
						in.putExtra(EXTRA_STATUS, status.name());
						in.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(in);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expands whatever the last load, expand or setCurrentPlaylist left; with none,
				// the error broadcast carries neither filename nor ID.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					String unexpandedPlaylistId = unexpandedPlaylist.id;
					Playlist expandedPlaylist = null;
					// Each of these must name a string-array resource for getStringArray to return
					// it.
					int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// An empty filename turns saving off; a null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					saveAfterExpanding = ("".equals(filename) ? false : saveAfterExpanding);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					}
					else if (unexpandedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// stored in the field first so that a cancel request can reach it while expanding
							this.expander = 
									new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (this.expander != null) {

								String[] files, titles, descriptions, trackTypes;

								files = res.getStringArray(resIdFiles);
								titles = res.getStringArray(resIdTitles);
								descriptions = res.getStringArray(resIdDescriptions);
								trackTypes = res.getStringArray(resIdTrackTypes);
							
								// From here to the build, the local copy is used; the cancellation
								// check further down reads the field again.
								Playlist.PlaylistExpander expander = this.expander;
								expander.author = unexpandedPlaylist.author;
								expander.link = unexpandedPlaylist.link;
								expander.description = unexpandedPlaylist.description;
								expander.imageUrl = unexpandedPlaylist.imageUrl;								
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build(); 
							}							
						}						
					}
					
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// the cancellation has already been broadcast
					}
					else if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
					else if (expandedPlaylist != null) {						
						setStatus(PlaylistStatus.EXPANDED);						
						// Notified with the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
					
						if (expandedPlaylist != null) {
							Intent in = new Intent();
							in.setAction(BROADCAST_ACTION_EXPANDED);
							in.addCategory(Intent.CATEGORY_DEFAULT);
							// Updated before the broadcast, as in the load path, so receivers read
							// the expanded playlist.
							currentPlaylist = expandedPlaylist;
							in.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);			
							
							broadcastManager.sendBroadcast(in);
						}
						
						// The save runs after the EXPANDED broadcast, moving the status on to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}						
					else {
						// Reached when no resources were available or the build returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist the last load or expand left, which may be null.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Static access lets other components read or replace the shared playlist without binding to
	 * the service.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
		
	private Playlist loadPlaylist(String fileNameWithoutExtension, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Stored in the field before loading so a cancel can flag it mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, fileNameWithoutExtension);
				if (loader.isCancelled() || loader.hasFailed()) {
					// no playlist when loading was cancelled or failed
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					long timestamp = loader.timestamp;
					long timeSinceTimestamp = now - timestamp;
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms old, the difference
					// exceeds the limit and the result is STALE; a timestamp in the future gives a
					// negative difference, also STALE; maxAge 0 skips the check.
					if ((maxAgeMillisecs > 0) && ((timeSinceTimestamp < 0) || (timeSinceTimestamp > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Only this branch returns a playlist; every other path returns null with
						// its status already set.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Starts as the precondition check and later doubles as the outcome.
		boolean saved = ((playlist != null) && (filename != null) && !"".equals(filename));
		
		if (saved) {
			setStatus(PlaylistStatus.SAVING);
			// Saving goes through a loader wrapping the playlist and stored in the field, which is
			// why onDestroy skips cancelling the loader while SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is set and broadcast only if save threw nothing.
					setStatus(PlaylistStatus.SAVED);
					Intent in = new Intent();
					in.setAction(BROADCAST_ACTION_SAVED);
					in.addCategory(Intent.CATEGORY_DEFAULT);
					in.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(in);
					
				} catch (IOException e) {
					e.printStackTrace();
					saved = false;
				}
			}
		}
		
		// A null playlist, a null or empty filename and an IOException all end here.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename);
		}
	}
	
	private void broadcastError(String filename) {
		broadcastError(filename, null);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent in = new Intent();
		in.setAction(BROADCAST_ACTION_ERROR);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so every caller sets the failure status before calling this.
		in.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			in.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			in.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(in);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;		
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, 0);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_KEY_STATUS, newStatus.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

}
