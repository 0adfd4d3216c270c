/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static isLoading, isExpanding and
 * isSaving checks can read progress from any context. A loaded or expanded playlist goes into a
 * static field, which later EXPAND and SAVE requests read. A CANCEL intent is caught in
 * onStartCommand on the main thread, which sets a volatile flag and cancels the active loader or
 * expander while the worker may still be using it.
 */
package com.mivorio.dev130378.app158040;

import static com.mivorio.dev130378.app158040.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app158040.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app158040.Playlist.PlaylistLoader;
import com.mivorio.dev130378.app158040.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio7317_PlaylistManager extends IntentService {
	/**
	 * Shared by every caller in the process: it is replaced only after a successful load or
	 * expansion, and it is the input that EXPAND and SAVE use.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or cancel them on the main thread.
	 */
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Mirror of the persisted status; broadcastError and the not-loaded broadcast send its name as
	 * an extra.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	
	public Radio7317_PlaylistManager() {
		super("Radio7317_PlaylistManager");
	}
	
    /**
     * Intents built here never go through the staleness check in loadPlaylist, because that check
     * only runs when the age limit is positive.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent service = new Intent("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager.action.LOAD", null, context, Radio7317_PlaylistManager.class);
        service.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
        service.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // ignore caching parameters
        return service;
    }
	
	/**
	 * Returns the loaded playlist, or null when the loader is still running or was cancelled, when
	 * its timestamp is too old, or when reading fails. The clock is read before loading, so age is
	 * measured from the request time. Example: with maxAgeMillis 86400000 and a timestamp 90000000
	 * ms before now, the age exceeds the limit and the result is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loaded = null;
        // The loader is stored in the field before loading so that onStartCommand and onDestroy
        // can mark it cancelled while load is in progress.
        playlistStore = new PlaylistLoader();
        if (playlistStore != null) {
            try {
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                
                if (!playlistStore.isRunning() && !playlistStore.isCancelled()) {
    	            long age = now - playlistStore.timestamp;
	                // A negative age means the stored timestamp is later than the request time,
	                // and it is treated as stale as well.
	                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
	                    setStatus(STALE);
	                    return null;
	                }
                	loaded = playlistStore.getPlaylist(this);
                	setStatus(FRESH);
                	// The audio service is told before onHandleIntent broadcasts the result.
                	AudioService.onPlaylistLoaded(loaded);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass and would otherwise be reported as
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return loaded;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app158040.Radio7317.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * On success, sends PLAYLIST_SAVED with the filename and returns. A null playlist, a null or
	 * empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && filename.equals("") == false) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means onDestroy sees this saver and leaves it running while the
            // status is SAVING.
            playlistStore = new PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Notify listeners
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(broadcast);

                return;  // success!
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
	}
	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
	    	if (ed != null) {
	    		ed.putString("STATUS", newStatus.name());
	    		ed.commit();
	    	}
		}
	}
	/**
	 * Adds the filename and playlist id only when they are non-null, so receivers have to treat
	 * both extras as optional.
	 */
	private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcast.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
        	broadcast.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
        	broadcast.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == EXPANDING;
	}
	/**
	 * EXPANDING also counts as loading here, and isSaving counts it as saving as well.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == LOADING) || (status == EXPANDING);
	}
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == SAVING) || (status == EXPANDING);
	}
	
	/** 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any onHandleIntent, so the broadcast manager is set before the
		// first broadcast is sent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while a save is in progress, so the save can finish. An
		// expander that is running or pending is cancelled whatever the status.
		if (status != SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isRunning() || playlistStore.isPending()) {
					playlistStore.state = LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if ("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager.action.LOAD".equals(action)) {
			// The status is persisted before the work starts, so isLoading is true for the whole
			// load.
			setStatus(LOADING);
			Playlist loaded = null;
			
			String filename = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
			// default is 1 day caching
			if (filename != null && filename.equals("") == false) {
    	        loaded = loadPlaylist(filename, maxAgeMillis);
    	        // Cancellation is checked after loading, and wins even when a playlist was loaded.
    	        // It is triggered by the CANCEL flag, by a loader that is still running, or by a
    	        // cancelled expander left in this instance by an earlier EXPAND.
    	        if (cancelled
    	                || ((playlistStore != null) && playlistStore.isRunning())
    	                || ((expander != null) && expander.isCancelled())) {
    	            setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
    	        } else if (loaded != null) {
    	            if (loaded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = loaded;
                        broadcast.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", loaded.id);

                        broadcastManager.sendBroadcast(broadcast);
    	            }
    	        } else {
                    // The status extra carries whatever loadPlaylist last recorded, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(broadcast);
    	        }
			} else {
                // A missing or empty filename fails right away without creating a loader.
                setStatus(ERROR_LOADING);
                broadcastError(filename, null);
			}
		} else if ("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(EXPANDING);
            Playlist expanded = null;
			boolean saveAfterExpanding = false;
			// Expansion always starts from the static current playlist; without one there is
			// nothing to expand.
			Playlist base = currentPlaylist;

			if (base == null) {
				// nothing to expand
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is captured up front so the error broadcasts below can name the playlist.
			String playlistId = base.id;

            final int filesResId = intent.getIntExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
			// Saving needs both the flag and a non-empty filename. A null filename passes this
			// test, and savePlaylist then rejects it with ERROR_SAVING.
			saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // A CANCEL that arrives before this point stops the work before any resource arrays
            // are read.
            if (cancelled) {
	            setStatus(CANCELLED_EXPANDING);
                broadcastError(null, base.id);
                return;
            } else {
                if (base != null) {
                	Resources resources = getResources();

                    if (resources != null) {
                        // The expander is stored in the field so that onStartCommand and onDestroy
                        // can cancel it during expand.
                        expander = new PlaylistExpander(base.id, base.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
        	                final String[] titles = resources.getStringArray(titlesResId);
        	                final String[] descriptions = resources.getStringArray(descriptionsResId);
        	                final String[] trackTypes = resources.getStringArray(trackTypesResId);
        	                
        	                // Copying these base fields lets the built playlist keep the folder,
        	                // link, name and source of the playlist it came from.
        	                expander.folder = base.folder;
        	                expander.link = base.link;
        	                expander.name = base.name;
        	                expander.source = base.source;

        	                expanded = expander
        	                	.expand(files, titles, descriptions, trackTypes)
        	                	.build();
                        }
                    }
                }
            }

            // Cancellation is checked first, so a cancelled expansion never replaces the current
            // playlist and never triggers a save.
            if (expander != null && expander.isCancelled()) {
	            setStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
			} else if (expanded != null) {
				setStatus(EXPANDED);
				// The audio service is told before the broadcast and before any save.
				AudioService.onPlaylistExpanded(expanded);

                if (expanded != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded; // replace previous playlist
                    broadcast.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

                    broadcastManager.sendBroadcast(broadcast);
                }
                // The save runs on the same worker thread right after the broadcast, and its SAVED
                // or ERROR_SAVING status replaces EXPANDED.
                if (saveAfterExpanding) {
                	savePlaylist(expanded, filename);
                }
            } else {
	            setStatus(ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
		} else if ("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(SAVING);
            // Saves whatever playlist is current; when none exists, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME"));
		} else if ("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
			;
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
	 * effect while an earlier intent is still being handled. The flag is never cleared, so any
	 * LOAD or EXPAND that this instance still handles afterwards reports cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which checks the loader and expander again.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
