/*
 * Runs an Android service that keeps a map of audio cache items for one named cache file, starts
 * downloads and keeps the foreground notification up while they run. It also coordinates separate
 * loader, saver, updater and downloader services through local broadcasts. onCreate must run
 * first: it registers the four receivers and attaches the status listener. After that, public
 * calls such as switchFile, prefetch and enqueueDownload start work, and the receivers update
 * `cache`, the pending-download set and the timestamps as results arrive. The service then
 * re-broadcasts the outcomes under its own AudioCache actions. A static registry maps file names
 * to their cache maps across service instances.
 */
package com.mivorio.dev130378.app158040;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AsyncLoader {
	
	/**
	 * Registry shared by every instance in the process, created on first registerCache. A file
	 * name with a null map removes its entry, so getCache returns null for it.
	 */
	private static Map<String, AudioCacheMap> caches = null;
	
	/**
	 * Name of the cache file that `cache` belongs to; the empty string means no file has been
	 * chosen yet.
	 */
	private String currentFile = "";
	/**
	 * Name the loader service is working on. loadFile uses it to skip a duplicate start, and the
	 * loader receiver ignores results for any other name.
	 */
	private String loadingFile;
	/**
	 * When non-empty, this file is loaded as soon as the current save ends, whether it succeeds,
	 * is cancelled or fails.
	 */
	private String queuedFile = "";
	/**
	 * Name being written by the saver service. startSaver will not start a second save for the
	 * same name, and saver broadcasts for other names are ignored.
	 */
	private String savingFile;
	
	/**
	 * Reports the result of a removal inside the map: a DELETED broadcast on success, otherwise an
	 * ERROR broadcast with a localized message that includes the error text.
	 */
	private AudioCacheMap.FileRemovalListener deleteListener = new AudioCacheMap.FileRemovalListener() {
		@Override
		public void onRemoved(String file, String error, boolean succeeded) {
			if (succeeded) {
				broadcastDeleted(file, error);
			} else {
				broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, error));
			}
		}
	};	
	
	/**
	 * Replaced whenever a file is switched, loaded or merged. onCreate makes sure it is a real
	 * instance with the status listener attached.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);
	
	/**
	 * Each state change stamps lastChangeTime, which makes hasUnsavedChanges true until a later
	 * save. It also re-broadcasts the change as STATUS_CHANGE before passing it to the optional
	 * external listener.
	 */
	private AsyncLoader.CacheStatusListener statusListener = new AsyncLoader.CacheStatusListener() {
		
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.mivorio.dev130378.app158040.extra.STATUS", state.name());
			broadcastIntent.putExtra("com.mivorio.dev130378.app158040.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcastIntent);	
			
			if (listener != null) {
				listener.onStatusChanged(key, state);
			}
		}
	};	
	/**
	 * Optional extra receiver of status changes; null means changes are only broadcast.
	 */
	private AsyncLoader.CacheStatusListener listener;
	/**
	 * lastSaveTime takes the start time of a finished save, so a change made while a save is
	 * running still counts. Example: save starts at 1000, a change lands at 1500, SAVED arrives,
	 * so lastSaveTime is 1000, which is less than 1500, and the result is still true.
	 */
	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSaveTime);
	}
	
	
	/**
	 * Persists a per-path flag in the "AudioCacheService" preferences; prefetch reads it to skip
	 * loading that path again. apply() writes to disk in the background.
	 */
	private static void markNotFound(Context context, String filePath) {
		if ((filePath == null) || (filePath.length() <= 0)) return;			
		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", 0);
		if (preferences == null) return;			
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) return;
		editor.putBoolean("notfound_" + filePath, true);
		editor.apply();
	}
	
	/**
	 * Finishes a prefetch. The map the loader registered for filePath is adopted as the current
	 * map, with the current map passed to its mergeFrom, and it is re-registered under
	 * currentFile. The file is then deleted, marked not found and dropped from the registry.
	 * Returns false for an empty name, for the current file, or when no map was registered.
	 * Example: with currentFile "a", prefetching "b" leaves b's merged map serving "a", and "b" is
	 * skipped from then on.
	 */
	boolean mergeAndDelete(String filePath) {
		
		if ((filePath == null) || (filePath.length() <= 0) || filePath.equals(currentFile)) {
			return false;
		}
		
		AudioCacheMap existing = getCache(filePath);
		if (existing == null) return false;
		
		// Merge first
		if (existing != null) {
			// Points the adopted map's callbacks at this service, so later removals and state
			// changes are broadcast from here.
			existing.removalListener = deleteListener;
			existing.statusListener = statusListener;
			if ((existing != cache) && (cache != null)) {
				existing.mergeFrom(cache);
			}
			cache = existing;
			
			// Registered under the current file's name, because the merged map now stands for
			// currentFile rather than filePath.
			registerCache(currentFile, cache);
		}
		
		// ... then delete
		
		File downloadedFile = getFileStreamPath(filePath);
		
		String downloadedPath = downloadedFile.getAbsolutePath();
		
		if (downloadedFile.exists()) {
			
			// Deletion runs on FileDeleter, and its result is not acted on.
			new FileDeleter(new FileDeleter.DeleteCallback() {
				@Override
				public void onResult(boolean success) {
				}
			}).execute(downloadedPath);
		}
		
		// Marked even if the file was already gone, so prefetch will not start another loader for
		// this name.
		markNotFound(this, filePath);
		
		// Removing the entry makes getCache(filePath) return null from now on.
		if ((filePath != null) && (filePath.length() > 0)) {
			if (caches != null) {
				caches.remove(filePath);
			}
		}		
		
		return true;
	}	
	
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Built lazily and reused, so progress updates change the same ongoing notification on the
	 * "audio_cache" channel that onCreate creates on API 26 and above. setOnlyAlertOnce keeps
	 * repeated updates silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache") 
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE) 
					.setSmallIcon(android.R.drawable.stat_sys_download) 
					.setTicker("")
					.setOnlyAlertOnce(true) 
					.setOngoing(true)
					.setShowWhen(false); 
		}

		return notificationBuilder;
	}	
	
	/**
	 * All three are System.currentTimeMillis() values. saveStartTime is taken when a save begins
	 * and becomes lastSaveTime only when that save reports SAVED.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	private long lastChangeTime;
	
	/**
	 * Keys of downloads in flight. removePending sets it back to null once it is empty.
	 */
	private Set<String> pendingDownloads;		
	/**
	 * Counts holds on foreground mode: each enqueueDownload adds one, and each onDownloadFinished
	 * removes one. When it reaches zero the service saves and leaves the foreground.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	LocalBroadcastManager broadcastManager;	
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Handles the downloader's broadcasts. A broadcast counts when it names currentFile, or when
	 * its key is tracked in the current map; all others are ignored apart from the updater
	 * hand-off on DOWNLOADED.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			String filenameExtra = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.AUDIO_CACHE_FILENAME");
			// True when the download was started while the current file was active; it is then
			// handled even if the key is not tracked.
			boolean isActive = ((filenameExtra != null) && filenameExtra.equals(currentFile));
			
			if ("com.mivorio.dev130378.app158040.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.FROM_URI");
				if ((key != null) && (key.length() > 0)) {
					
					if (isActive || cache.isTracked(key)) {
						String path = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.TO_PATH");
						cache.setState(key, CacheItem.CacheState.DOWNLOADING);
						// Added to the pending set, so a later enqueueDownload for the same key
						// returns at once instead of starting another download.
						addPending(key);
						
						
						Intent i = new Intent();
						i.setAction("com.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADING");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", key);
						i.putExtra("com.mivorio.dev130378.app158040.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(i);							
					}						
				}
			}
			if ("com.mivorio.dev130378.app158040.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.FROM_URI");
				boolean success = (key != null) && (key.length() > 0);
				if (success) {

					if (isActive || cache.isTracked(key)) {
						String path = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.TO_PATH");
						
						cache.setCached(key, true);
						cache.setState(key, CacheItem.CacheState.DOWNLOADED);

						boolean autoplay = intent
								.getBooleanExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
						if (autoplay) {
							// If the sender has cancelled the pending intent, the exception is
							// swallowed and the download is still recorded.
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException cex) {
									
								}
							}
						}						
						
						// Read before removePending, which drops the key. onDownloadFinished then
						// runs only for a download this service was counting, which keeps
						// activeDownloads balanced.
						boolean wasPending = isActive || isPending(key);
						removePending(key);
						
						broadcastDownloaded(key, path);

						if (wasPending) {
							onDownloadFinished();
						}
					}
					
					// The download was started for a different cache file. AudioCacheUpdater is
					// started with the downloader's extras to record it, and its SAVED, CANCELLED
					// or ERROR broadcast later closes the pending entry. startUpdater does nothing
					// when the file name is missing.
					if (!isActive) {
						String path = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.TO_PATH");
						startUpdater(filenameExtra, key, path, intent);
					}					
				}
			}
			if ("com.mivorio.dev130378.app158040.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.FROM_URI");
				boolean isOk = (key != null) && (key.length() > 0);			
				if (isOk && (isActive || cache.isTracked(key))) {
					
					long progress = intent.getLongExtra("com.mivorio.dev130378.app158040.extra.PROGRESS_BYTES", 0);
					long size = intent.getLongExtra("com.mivorio.dev130378.app158040.extra.TOTAL_BYTES", 0);
					
					String path = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.TO_PATH");
					// Only the last path segment is shown in the notification text.
					String fileName = path != null ? fileNameOf(path) : "";
					
					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)size, (int)progress, false)
							.build();
					// Uses the same id as startForeground, so the foreground notification is
					// updated in place instead of a second one being posted.
					notificationManager.notify(R.id.audio_download_notification, notification);				
				}
			}
			if ("com.mivorio.dev130378.app158040.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.FROM_URI");
				boolean isOk = (key != null) && (key.length() > 0);			
				if (isOk && (isActive || cache.isTracked(key))) {
					cache.setState(key, CacheItem.CacheState.CANCELLED);
					
					// Only a pending download for this service releases a foreground hold, so
					// cancelling an untracked key does not lower the counter.
					if (isActive || isPending(key)) {
						removePending(key);
						onDownloadFinished();
					}
				}
			}
			if ("com.mivorio.dev130378.app158040.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.FROM_URI");
				boolean isOk = (key != null) && (key.length() > 0);			
				if (isOk && (isActive || cache.isTracked(key))) {
					cache.setState(key, CacheItem.CacheState.ERROR);

					String errorMessageKey = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
					// A message key from the downloader travels in the FILE extra of the
					// re-broadcast; without one, broadcastError sends an empty FILE.
					if ((errorMessageKey != null) && (errorMessageKey.length() > 0)) {
						Intent i = new Intent();
						i.setAction("com.mivorio.dev130378.app158040.AudioCache.broadcast.ERROR");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.mivorio.dev130378.app158040.extra.FILE", errorMessageKey);
						broadcastManager.sendBroadcast(i);							
					} else {					
						broadcastError();
					}
					
					if (isActive || isPending(key)) {
						removePending(key);
						onDownloadFinished();
					}
				}
			}
		}
	}
	
	/**
	 * Handles results from the saver service, but only for the name in savingFile. Each of the
	 * three outcomes clears savingFile and then starts the queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			

			if ("com.mivorio.dev130378.app158040.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.FILENAME");
				
				boolean isActive = ((filename != null) && filename.equals(savingFile));
				if (!isActive) return;
				
				// Records the start time, not the arrival time, so changes made while the save was
				// running still count as unsaved.
				lastSaveTime = saveStartTime;
				
				Intent i = new Intent();
				i.setAction("com.mivorio.dev130378.app158040.AudioCache.broadcast.SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.mivorio.dev130378.app158040.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(i);
				
				savingFile = "";
				
				if ((queuedFile != null) && (queuedFile.length() > 0)) {
					loadFile(queuedFile);
					queuedFile = "";
				}
				
			}
			
			if ("com.mivorio.dev130378.app158040.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.FILENAME");
				
				boolean isActive = ((filename != null) && filename.equals(savingFile));
				if (!isActive) return;				
				
				broadcastCancelled(filename);
				
				savingFile = "";
				
				if ((queuedFile != null) && (queuedFile.length() > 0)) {
					loadFile(queuedFile);
					queuedFile = "";
				}				
			}
			
			if ("com.mivorio.dev130378.app158040.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.FILENAME");
				
				boolean isActive = ((filename != null) && filename.equals(savingFile));
				if (!isActive) return;				
				
				broadcastError();
				
				savingFile = "";
				
				if ((queuedFile != null) && (queuedFile.length() > 0)) {
					loadFile(queuedFile);
					queuedFile = "";
				}				
			}
		}
	}
	
	private AudioCacheSaverReceiver saverReceiver;	


	
	/**
	 * Handles results from the loader service. MERGE_AND_DELETE marks a prefetch started by
	 * prefetch(); any other result is a normal load of the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev130378.app158040.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.FILENAME");
				if ((filename == null) || (filename.length() <= 0)) return;
				
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.mivorio.dev130378.app158040.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					boolean ok = mergeAndDelete(filename);
					// A successful merge changes the current map, so it is stamped as changed for
					// the next save.
					if (ok) {
						lastChangeTime = System.currentTimeMillis();
						
						broadcastLoaded(filename);
					}
				} else {
					boolean isActive = ((filename != null) && filename.equals(currentFile));
					// A result for a file that is no longer current is dropped, but loadingFile is
					// released so that file can be loaded again later.
					if (!isActive && filename.equals(loadingFile)) loadingFile = "";
					if (!isActive) return;						
					
					// Adopts the map the loader registered, merging in the in-memory items. If
					// none was registered, setCurrentFile calls loadFile, which returns early
					// because loadingFile is still this name; it is cleared only below.
					setCurrentFile(filename, true);
					if (filename.equals(queuedFile)) {
						queuedFile = "";
					}
					
					lastChangeTime = System.currentTimeMillis();
					
					broadcastLoaded(filename);
					
					// Clean up
					loadingFile = "";						
				}
			}
			
			if ("com.mivorio.dev130378.app158040.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.FILENAME");
				boolean isActive = ((filename != null) && filename.equals(loadingFile));
				if (isActive) {
					broadcastCancelled(filename);
				
					loadingFile = "";
				}
			}
			
			if ("com.mivorio.dev130378.app158040.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.mivorio.dev130378.app158040.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// A missing prefetch file is remembered, so prefetch will not try it again.
					markNotFound(AudioCacheService.this, filename);
				} else {
					boolean isActive = ((filename != null) && filename.equals(loadingFile));
					if (isActive) {
						broadcastError();
						
						loadingFile = "";
					}
				}
			}			
			
			if ("com.mivorio.dev130378.app158040.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.FILENAME");
				
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.mivorio.dev130378.app158040.extra.MERGE_AND_DELETE", false);
				// Errors from a prefetch are ignored; only a failed normal load for loadingFile is
				// reported.
				if (!mergeAndDelete) {				
					boolean isActive = ((filename != null) && filename.equals(loadingFile));
					if (isActive) {
						broadcastError();
						
						loadingFile = "";
					}
				}
			}
		}
	}
	
	private AudioCacheLoaderReceiver loaderReceiver;	
	
	/**
	 * Handles AudioCacheUpdater results for downloads that finished for another cache file. SAVED
	 * re-broadcasts DOWNLOADED, and all three outcomes release the pending entry and its
	 * foreground hold if the key was pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev130378.app158040.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.KEY");
				boolean isOk = ((key != null) && (key.length() > 0));			
				if (!isOk) {
					return;
				}
				
				String path = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.PATH");
				
				boolean autoplay = intent
						.getBooleanExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
				// The autoplay request arrives here because startUpdater copied the downloader's
				// extras into the updater's intent.
				if (autoplay) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException cex) {
							
						}
					}
				}
				
				if (isPending(key)) {
					removePending(key);
					
					broadcastDownloaded(key, path);
					onDownloadFinished();
					return;
				}
				
				broadcastDownloaded(key, path);
				return;
			}
			
			if ("com.mivorio.dev130378.app158040.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.KEY");
				boolean isOk = ((key != null) && (key.length() > 0));			
				if (!isOk) {
					return;
				}				
				
				boolean wasPending = isPending(key);
				
				if (wasPending) { 
					removePending(key);
					
					onDownloadFinished();
				}
				return;
			}
			
			
			
			if ("com.mivorio.dev130378.app158040.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.KEY");
				boolean isOk = ((key != null) && (key.length() > 0));			
				if (!isOk) {
					return;
				}
				
				boolean wasPending = isPending(key);
				
				if (wasPending) { 
					removePending(key);
					
					onDownloadFinished();
					
				}
				return;
			}
			
			
			
		}
	}
	
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	public AudioCacheService() {
		super();
	}

	/**
	 * An empty name is ignored. A null map removes the entry, and any other map replaces the
	 * previous one for that name.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache) {
		if ((fileName == null) || (fileName.length() <= 0)) return;
		
		if (caches == null) {
			caches = new ConcurrentHashMap<>();
		}
		
		if (caches == null) return;
		
		if (cache != null) {
			caches.put(fileName, cache);
		} else {
			caches.remove(fileName);
		}		
	}
	
	/**
	 * Returns null for an empty name, before the first registration, or when nothing is registered
	 * under that name.
	 */
	public static AudioCacheMap getCache(String fileName) {
		if ((fileName == null) || (fileName.length() <= 0)) return null;
		
		if (caches == null) return null;
		
		return caches.get(fileName);
	}
	
	/**
	 * Saves only when a state change is newer than the last completed save.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFile, cache);
		}
	}
	
	/**
	 * Registers the map under the name first, so getCache can reach it by that name once the saver
	 * runs. ContextCompat starts the saver as a foreground service on API 26 and above.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if ((filename == null) || (filename.length() <= 0) || (cache == null)
				|| filename.equals(savingFile)) {
			return;
		}
		
		Intent saverIntent = new Intent(this, AudioCacheSaver.class);
		registerCache(filename, cache);
		saverIntent.putExtra("com.mivorio.dev130378.app158040.extra.FILENAME", filename);		
		saveStartTime = System.currentTimeMillis();
		savingFile = filename;
		ContextCompat.startForegroundService(this, saverIntent);
	}	
	
	/**
	 * Every downloader extra is copied first, then AUDIO_CACHE_FILENAME, KEY and PATH are set
	 * explicitly. If any of the three values is empty, nothing is started.
	 */
	private void startUpdater(String filename, String key, String path, Intent donwloaderIntent) {
		if ((filename == null) || filename.isEmpty()) {
			return;
		}
		
		if ((key == null) || key.isEmpty()) {
			return;
		}
		
		if ((path == null) || path.isEmpty()) {
			return;
		}		
		
		Intent saverIntent = new Intent("com.mivorio.dev130378.app158040.AudioCacheUpdater.action.SET_DOWNLOADED",
				null, getApplicationContext(), AudioCacheUpdater.class);
		if (donwloaderIntent != null) {
			saverIntent.putExtras(donwloaderIntent.getExtras());
		}
		saverIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUDIO_CACHE_FILENAME", filename);
		saverIntent.putExtra("com.mivorio.dev130378.app158040.extra.KEY", key);
		saverIntent.putExtra("com.mivorio.dev130378.app158040.extra.PATH", path);
		
		ContextCompat.startForegroundService(this, saverIntent);
	}	
	
	/**
	 * If no map is registered for the name, a fresh one is registered and the loader is started to
	 * fill it. Otherwise the registered map is adopted, and the current map is merged in only when
	 * migrateCache is true. switchFile passes false once the old file has been saved, so its items
	 * stay out of the new file.
	 */
	private void setCurrentFile(String filename, boolean migrateCache) {
		AudioCacheMap existing = getCache(filename); 
		
		if (existing == null) {
			cache = new AudioCacheMap(deleteListener);
			cache.statusListener = statusListener;
			registerCache(filename, cache);
			
			loadFile(filename);
		} else {
			existing.removalListener = deleteListener;
			existing.statusListener = statusListener;
			if (migrateCache && (cache != null) && (existing != cache)) {
				existing
						.mergeFrom(cache);
			}
			cache = existing;
		}
		
		currentFile = filename;
	}
	
	/**
	 * Example: "/music/a.mp3" gives "a.mp3"; "C:\x\b.ogg" gives "b.ogg" because it has no '/';
	 * "c.mp3" comes back unchanged. A null path gives "".
	 */
	private static String fileNameOf(String path) {
		if (path == null) return "";
		int p = path.lastIndexOf('/');
		if (p < 0) {
			p = path.lastIndexOf('\\');
		}
		return ((p < 0) ? path : path.substring(p + 1));
	}	
	
	/**
	 * Records the name in loadingFile before starting the loader, so repeated calls for the same
	 * name start only one loader until a result clears it.
	 */
	final void loadFile(String fileName) {
		if ((fileName == null) || (fileName.length() <= 0) || fileName.equals(loadingFile)) {
			// No need to start another instance
			return;
		}
		
		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		
		loadIntent.putExtra("com.mivorio.dev130378.app158040.extra.FILENAME", fileName);
		loadingFile = fileName;
		startService(loadIntent);
		if (fileName.equals(queuedFile)) {
			queuedFile = "";
		}
	}	
	
	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * An ArraySet keeps each key once, so a repeated DOWNLOADING broadcast does not add a
	 * duplicate.
	 */
	private void addPending(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}
	
	final boolean isPending(String key) {
		return (pendingDownloads != null) && (key != null)
				&& pendingDownloads.contains(key);
	}	
	
	/**
	 * Dropping the empty set lets isPending short-circuit on null.
	 */
	private void removePending(String key) {
		if (pendingDownloads == null) return;
		
		pendingDownloads.remove(key);
		
		if (pendingDownloads.isEmpty()) {
			pendingDownloads = null;
		}
	}
	
	/**
	 * All of this service's broadcasts go through LocalBroadcastManager, so only receivers in this
	 * process get them.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev130378.app158040.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);		
	}
	
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app158040.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev130378.app158040.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);		
	}	
	
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app158040.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);		
	}
	
	/**
	 * The empty FILE extra tells this broadcast apart from an error that names a file or message
	 * key.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app158040.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app158040.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);		
	}

	final void broadcastErrorMessage(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app158040.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev130378.app158040.extra.FILE", filename);		
		broadcastManager.sendBroadcast(intent);		
	}	
	
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app158040.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app158040.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);		
	}	
	
	
	/**
	 * Each bind gets a new ServiceBinder wrapping this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			String channelName = getString(R.string.audio_manager_notification_channel);
			// Low importance, no lights, no vibration and hidden from the lock screen, which suits
			// a background download indicator.
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}		
		
		// A fresh map replaces the EMPTY sentinel, so the status listener is never attached to
		// that shared instance.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
			cache = new AudioCacheMap(deleteListener);
		}
		cache.statusListener = statusListener;
		
		// Each receiver is registered once. Registering the saver and loader receivers resets
		// savingFile and loadingFile, so names left over from before registration are not waited
		// on.
		if (downloaderReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev130378.app158040.FileDownloader.broadcast.DOWNLOADED"); 
			receiverFilter.addAction("com.mivorio.dev130378.app158040.FileDownloader.broadcast.DOWNLOADING");
			receiverFilter.addAction("com.mivorio.dev130378.app158040.FileDownloader.broadcast.PROGRESS");
			receiverFilter.addAction("com.mivorio.dev130378.app158040.FileDownloader.broadcast.CANCELLED");
			receiverFilter.addAction("com.mivorio.dev130378.app158040.FileDownloader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
			}
		}
		
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.mivorio.dev130378.app158040.AudioCacheSaver.broadcast.SAVED"); 
			saverFilter.addAction("com.mivorio.dev130378.app158040.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev130378.app158040.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFile = "";
			}
		}		
		
		if (loaderReceiver == null) { 
			IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev130378.app158040.AudioCacheLoader.broadcast.LOADED"); 
			loaderFilter.addAction("com.mivorio.dev130378.app158040.AudioCacheLoader.broadcast.FILE_NOT_FOUND"); 
			loaderFilter.addAction("com.mivorio.dev130378.app158040.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev130378.app158040.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFile = "";
			}
		}	

		if (updaterReceiver == null) { 
			IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev130378.app158040.AudioCacheUpdater.broadcast.SAVED"); 
			updaterFilter.addAction("com.mivorio.dev130378.app158040.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.mivorio.dev130378.app158040.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}		
	}

	/**
	 * Receivers are unregistered first, so no broadcast can change state during teardown. Any
	 * unsaved state is then saved, and the listeners are detached because the registry may still
	 * hold the map after the service is gone.
	 */
	@Override
	public void onDestroy() {

		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}		
		
		saveIfChanged();
		
		if (cache != null) {
			cache.statusListener = null;
			cache.removalListener = null;
		}
		cache = null;
		
		super.onDestroy();
	}

	/**
	 * Example: with two downloads active, the first call leaves 1 and the second reaches 0, which
	 * saves changes and removes the notification. An extra call below zero is clamped back to 0.
	 */
	void onDownloadFinished() {
		--activeDownloads;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			
			saveIfChanged();
			
			stopForeground(true);
		}
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * START_NOT_STICKY means the system does not restart the service with a null intent. Every
	 * call carries an action, and any action not listed falls through unhandled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent.getAction();
		
		if (action.equals("com.mivorio.dev130378.app158040.AudioCache.action.START")) {
			// No-op
		} else if (action.equals("com.mivorio.dev130378.app158040.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.FILENAME");
			// Without an explicit file name, SAVE_CACHE and LOAD_CACHE act on the current file.
			if (((filename == null) || (filename.length() == 0)) && (currentFile != null)
					&& (currentFile.length() > 0)) {
				filename = currentFile;
			}
			
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev130378.app158040.extra.ONLY_IF_CHANGED", false);
			
			// With ONLY_IF_CHANGED, the save is skipped unless a state change is newer than the
			// last completed save.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals("com.mivorio.dev130378.app158040.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.FILENAME");
			if (((filename == null) || (filename.length() == 0)) && (currentFile != null)
					&& (currentFile.length() > 0)) {
				filename = currentFile;
			}
			
			loadFile(filename);
		} else if (action.equals("com.mivorio.dev130378.app158040.AudioCache.action.SET_ITEM")) {
			// No-op
		} else if (action.equals("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.FROM_URI");

			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev130378.app158040.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false); 
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT");
			
			enqueueDownload(key, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivorio.dev130378.app158040.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.FROM_URI");			
			deleteFromCache(key);
		}
		
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	/**
	 * Loads another cache file in the background so its contents can be merged into the current
	 * map. Names flagged not found and the current file are skipped. The loader's LOADED broadcast
	 * with MERGE_AND_DELETE leads to mergeAndDelete.
	 */
	public final void prefetch(String filename) {
		if (filename.length() <= 0) return;
		
		boolean notFound = false;
		if (filename.length() > 0) {
			SharedPreferences preferences = getSharedPreferences("AudioCacheService", 0);
			if (preferences != null) {
				notFound = preferences.getBoolean("notfound_" + filename, false);
			}
		}
		
		if (notFound) return;
		
		if (!filename.equals(currentFile)) {

			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			
			loadIntent.putExtra("com.mivorio.dev130378.app158040.extra.FILENAME", filename);
			loadIntent.putExtra("com.mivorio.dev130378.app158040.extra.MERGE_AND_DELETE", true);
			startService(loadIntent);
		}
	}	
	
	/**
	 * The same file does nothing. With no current file, the in-memory items move into the new
	 * file's map. Otherwise the old map is registered and saved under its own name, and the switch
	 * does not merge. With a null cache the switch happens directly, without saving.
	 */
	public final void switchFile(String filename) {
		if (filename.length() <= 0) return;
		
		if (cache != null) {
			if (filename.equals(currentFile)) {
				return;
			}
			
			if ((currentFile == null) || (currentFile.length() <= 0)) {
				setCurrentFile(filename, true);
				return;
			}
			
			registerCache(currentFile, cache);
			saveCache(currentFile);
		}
		
		setCurrentFile(filename, false);
	}	
	
	
	public final void setItemFlag(String key, boolean flag) {
		if (cache != null) {
			cache.setCached(key, flag);
		}
	}
	
	public final void setItemState(String key, CacheItem.CacheState state) {
		if (cache != null) {
			cache.setState(key, state);
		}
	}
	
	public final void setProgress2(String key, int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}
	
	public final boolean download(String key) {
		return enqueueDownload(key, false, false, null);
	}
	
	/**
	 * A key already pending returns true without touching the counter. Otherwise one foreground
	 * hold is taken up front, and each path must release it. The cached-file path and the failure
	 * path release it here; a started download releases it through a later downloader or updater
	 * broadcast.
	 */
	public final boolean enqueueDownload(String key, boolean overwrite, boolean autoplay,
			PendingIntent autoplayIntent) {

		if (isPending(key)) {
			return true;
		}
		
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);

		if ((cache != null) && (key != null) && (key.length() > 0)) {
			// A cached entry whose file still exists is reported as ALREADY_IN_CACHE instead of
			// being downloaded again. overwrite only skips this check, because the downloader is
			// always sent OVERWRITE false.
			if (!overwrite && cache.isCached(key)) {
				String path = cache.getPath(key);
				if (new File(path).exists()) {
					cache.setState(key, CacheItem.CacheState.READY);
					onDownloadFinished();
					
					Intent i = new Intent();
					i.setAction("com.mivorio.dev130378.app158040.AudioCache.broadcast.ALREADY_IN_CACHE");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", key);
					i.putExtra("com.mivorio.dev130378.app158040.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(i);						
					
					return true;
				}
			}

			if (NetworkState.isAvailable()) {
				cache.setState(key, CacheItem.CacheState.QUEUED);
				
				File dir = new File(cache.getDirectory());
				// Makes sure the cache directory exists before the downloader writes the new file
				// into it.
				dir.mkdirs();
				String filename = cache.createFileName(key);
				cache.setFileName(key, filename);
				
				Intent intent = new Intent(this, FileDownloader.class);
				
				intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", key);
				intent.putExtra("com.mivorio.dev130378.app158040.extra.TO_PATH", cache.getPath(key));
				intent.putExtra("com.mivorio.dev130378.app158040.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.mivorio.dev130378.app158040.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.mivorio.dev130378.app158040.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.mivorio.dev130378.app158040.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				// Responses typed text/html are listed as unacceptable in the request sent to the
				// downloader.
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev130378.app158040.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				startService(intent);
				// The key is marked pending as soon as the download is requested, before any
				// downloader broadcast arrives.
				addPending(key);
				
				return true;
			}
		}		
		
		onDownloadFinished();
		return false;
	}	
	
	/**
	 * Runs only when the key is cached and the network is available. Returns true once those
	 * checks pass, even if the path is empty or the asynchronous deletion later fails; a failure
	 * is reported by broadcast.
	 */
	public final boolean deleteFromCache(String key) {
		if ((cache != null) && (key != null) && (key.length() > 0) && NetworkState.isAvailable() && cache.isCached(key)) {
			String path = cache.getPath(key);
			if ((path != null) && (path.length() > 0))  {
				if (new File(path).exists()) {
					
					new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								cache.setCached(key, false);
								
								// Trigger a status update
								cache.setState(key, CacheItem.CacheState.READY);
								
								broadcastDeleted(key, path);
							} else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
										path));
							}
						}
					}).execute(new String[]{path});
				} else {
					// A file that is already gone is simply marked as not cached; no DELETED
					// broadcast is sent.
					cache.setCached(key, false);
					
					// Trigger a status update
					cache.setState(key, CacheItem.CacheState.READY);
				}
			}
			
			return true;
		}
		
		return false;
	}	
	
	/**
	 * These read accessors fall back to empty or false values after onDestroy sets cache to null.
	 */
	public final CacheItem getItem(String key) {
		if (cache != null) {
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}
	
	public final boolean isTracked(String key) {
		if (cache != null) {
			return cache.isTracked(key);
		}		
		return false;
	}
	
	public final boolean isCached(String key) {
		if (cache != null) {
			return cache.isCached(key);
		}
		return false;		
	}
	
	public final String getCachedPath(String key) {
		if (cache != null) {
			return cache.getPath(key);
		}		
		return "";
	}
	
	/**
	 * Only a QUEUED or DOWNLOADING item is cancelled. The downloader's CANCELLED broadcast then
	 * updates the state and releases the foreground hold.
	 */
	public final void cancelDownload(String key) {
		if ((cache != null) && (key != null) && (key.length() > 0)) {
			
			CacheItem.CacheState state = cache.getState(key);
			if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {

				Intent intent = new Intent("com.mivorio.dev130378.app158040.FileDownloader.action.CANCEL",
						null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", key);
				intent.putExtra("com.mivorio.dev130378.app158040.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev130378.app158040.extra.AUDIO_CACHE_FILENAME", currentFile);

				startService(intent);
			}
		}		
	}	

}
