/*
 * Shows this screen's radio playlist in a RecyclerView and drives playback through a bound
 * AudioService and cache state through a bound AudioCacheService, talking to
 * Radio83831_PlaylistManager by service intents and local broadcasts. onCreate builds the playlist
 * from resource arrays or asks the manager to load a saved one, and onStart binds both services
 * and registers three receivers that onStop later unregisters. PlaylistManagerReceiver replaces
 * the playlist field when a load or expansion finishes and hands it to the player, while
 * playerConnection adopts the player's copy when it holds the same playlist. cacheConnection
 * starts CacheSyncTask, which reconciles cache entries with files on disk and with the player's
 * current track. AudioServiceReceiver and updateUi keep the title, time, seek bar and play or
 * pause buttons in step with the player.
 */
package com.mivorio.dev130378.app158040;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the play, pause and stop buttons wired in onCreate, and passes itself
 * three times to the AudioListAdapter built in refreshList, so row clicks arrive in onItemClick
 * and long presses in onCreateTrackMenu.
 */
public class Radio83831 extends MivorioActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Walks the activity's playlist off the UI thread and brings each tracked cache entry's kept
	 * flag and state in line with whether its file exists, the network and the player's current
	 * track. It returns whether anything was written so onPostExecute can redraw the list. The
	 * activity field must be set before execute(), as cacheConnection does.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Assigned by cacheConnection right after construction; doInBackground reads it without a
		 * null check.
		 */
		Radio83831 activity;

		@Override protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			// Starts false and turns true at each flag or state write; its final value is boxed
			// and returned.
			boolean sendUpdate = false;

			// Needs both a playlist and a bound cache service; without either, nothing is written
			// and false is returned.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// A kept or DOWNLOADED entry stays kept only while downloadingAllowed is true and
				// its file is found; QUEUED entries are sent to download only while
				// queueingAllowed is true.
				boolean downloadingAllowed = NetworkState.isAvailable();
				boolean queueingAllowed = NetworkState.isDownloadAllowed();

				// With a player bound, the loop also follows the current track's play state; the
				// else branch below only reconciles kept flags and DOWNLOADED entries.
				if (activity.audioService != null) {
					// The current track is only compared when the player holds this same playlist;
					// otherwise currentTrack is AudioItem.empty() and every use of isCurrentTrack
					// below is also guarded by canCheckCurrentTrack.
					boolean canCheckCurrentTrack = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = (canCheckCurrentTrack)
							? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = currentPlaylist.size();
					sendUpdate = false;
					for (int i = 0; i < trackCount; ++i) {
						// Cancellation from onStop ends the loop early; AsyncTask then skips
						// onPostExecute, so the partial result is never applied.
						if (isCancelled()) break;

						AudioItem audioItem = currentPlaylist.getItem(i);
						// Null items are passed over without touching the cache.
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							boolean isCurrentTrack = (audioItem.isSameAs(currentTrack));

							// If it's in the cache,
							if (activity.audioCacheService.isTracked(fromUri)) {
								CacheItem item = activity.audioCacheService.getItem(fromUri);

								// If it's marked to be kept,
								if (item.cached) {
									// A kept entry loses its kept flag when downloads aren't
									// allowed or its cached file is missing from disk.
									if (!(downloadingAllowed && activity.isCachedFileAvailable(item.fileName))) {
										// Make sure it is NOT marked to be kept.
										activity.audioCacheService.setItemFlag(fromUri, false);
										sendUpdate = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (downloadingAllowed && activity.isCachedFileAvailable(item.fileName)) {
										activity.audioCacheService.setItemFlag(fromUri, true);
									} else {
										// Change its state to NONE.
										activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
									}
									sendUpdate = true;
								}

								// The queue and stop checks use the state of the item fetched at
								// the top of this block. A PLAYING or STREAMING entry is set to
								// STOPPED whenever it isn't the player's current track, which
								// includes every such entry when the player holds another
								// playlist.
								CacheItem.CacheState itemState = item.state;

								// If it's queued,
								if (queueingAllowed && itemState == CacheItem.CacheState.QUEUED) {
									// Live streams and non-downloadable items stay QUEUED without
									// a download request.
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										// Queue it.
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING
										|| itemState == CacheItem.CacheState.STREAMING)
										&& (!canCheckCurrentTrack || !isCurrentTrack)) {
									// It is not the current track any more, so it is stopped.
									activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
									sendUpdate = true;
								}
							}

							// If this is the current track,
							if (canCheckCurrentTrack && isCurrentTrack) {
								// The current track's state mirrors the player: STREAMING or
								// PLAYING while it plays, PAUSED while paused; when the player is
								// neither, continue leaves its state and sendUpdate as they were.
								CacheItem.CacheState toState;

								// If it's currently playing,
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										toState = CacheItem.CacheState.STREAMING;
									} else {
										toState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									toState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemState(fromUri, toState);
								sendUpdate = true;
							}
						}
					}
				} else {
					// Without a player, play states are left alone and only kept flags and
					// DOWNLOADED entries are reconciled, with the same rules as above.
					int trackCount = currentPlaylist.size();
					sendUpdate = false;
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled()) break;

						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;

							// If it's in the cache,
							if (activity.audioCacheService.isTracked(fromUri)) {
								CacheItem item = activity.audioCacheService.getItem(fromUri);

								// If it's marked to be kept,
								if (item.cached) {
									if (downloadingAllowed && activity.isCachedFileAvailable(item.fileName)) {
										// A kept entry whose file is still usable needs no change
										// and does not set sendUpdate.
										continue;
									}

									// Otherwise, make sure it is NOT marked to be kept.
									activity.audioCacheService.setItemFlag(fromUri, false);
								} else {
									// Entries neither kept nor DOWNLOADED are skipped.
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (downloadingAllowed && activity.isCachedFileAvailable(item.fileName)) {
										activity.audioCacheService.setItemFlag(fromUri, true);
									} else {
										// Change its state to NONE.
										activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
									}
								}
								// Reached only after one of the writes above, so every path to
								// this line changed the cache.
								sendUpdate = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService config = activity.audioCacheService;
			}

			// Don't refresh the list unless something needs refreshing.
			Boolean result = new Boolean(sendUpdate);
			// Boxed because the raw AsyncTask carries its result as Object into onPostExecute.
			return result;
		}

		@Override protected final void onCancelled() {
		}

		@Override protected final void onPostExecute(Object result) {
			Boolean sendUpdate = (Boolean) result;
			// Redraws only when the task wasn't cancelled, something changed and the RecyclerView
			// still exists; the whole adapter is refreshed rather than single rows.
			if (!isCancelled() && sendUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded playlist replaces the field and
	 * goes to the list and the player, a failed load starts a fresh expansion, and an expansion
	 * error ends the refresh progress. Registered in onStart and unregistered in onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast.PLAYLIST_LOADED"
							.equals(action)) {

				// Worked out before the field is replaced: true when the player has no playlist or
				// holds the one about to be replaced, so the new one can be handed over below.
				boolean playerIsServicingPlaylist = (audioService != null
						&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist)));
				// A loaded playlist keeps the previous repeat mode (OFF without one) and takes
				// getDefaultPlaylistMode(), whatever was stored with it.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistShuffleMode = getDefaultPlaylistMode();

				// The manager passes its result through this static getter rather than the intent;
				// a null result leaves the current playlist in place.
				Playlist loadedPlaylist = Radio83831_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistShuffleMode;
					// Runs before refreshList because it may move the current index of this same
					// object to the player's track, which the adapter then shows.
					applyServicePlaylist(playlist);
					refreshList();
					// Saving straight after loading writes the applied repeat and shuffle modes
					// back to the file.
					savePlaylist();

					// Apply whatever playlist was just loaded to the AudioService.
					if (playerIsServicingPlaylist) {
						audioService.setPlaylist(playlist);
						// 3 is the player type this class writes on every playlist hand-over to
						// the service.
						audioService.playerType = 3;
					}

					updateUi();

					// Restarts the blinking time display when the player is paused on the playlist
					// just loaded.
					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			} else if ("com.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						.equals(action)) {

				// Couldn't load playlist, so we'll re-expand it.
				expandPlaylist();

			} else if ("com.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
						.equals(action)) {

				// Same hand-over as PLAYLIST_LOADED but without saving or updateUi, since
				// expandPlaylist already asks the manager to save after expanding; the refresh
				// progress ends whether or not a playlist came back.
				boolean playerIsServicingPlaylist = (audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistShuffleMode = getDefaultPlaylistMode();

				Playlist loadedPlaylist = Radio83831_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistShuffleMode;
					applyServicePlaylist(playlist);
					refreshList();

					if (playerIsServicingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshProgress();
			} else if ("com.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast.PLAYLIST_SAVED"
						.equals(action)) {
			} else if ("com.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast.ERROR"
						.equals(action)) {

				// The status arrives as an enum name; PlaylistStatus.valueOf throws
				// IllegalArgumentException for a name it doesn't know.
				String statusName = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						// Only expansion errors need UI work here, to end the refresh progress
						// that expandPlaylist started.
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	// Brings the loaded playlist in line with the one the service is playing.
	private void applyServicePlaylist(Playlist loadedPlaylist) {
		// Does nothing without a bound player or a loaded playlist; when the player holds no
		// playlist, the loaded one is handed over unchanged.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the player's playlist doesn't match the current field and isn't the same as
				// the loaded one either, the method returns and the player keeps its own playlist.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// The player's index is used only if it still points at the item the player is
					// on; otherwise that item is looked up in the loaded playlist, first as an
					// item and then by URI. Example: player index 4 whose item differs from
					// getCurrentItem(), found at 2 in the loaded list, gives 2.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = loadedPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// Only an index that passes isValidIndex is applied; otherwise the loaded
					// playlist keeps its own current index.
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copies the player's state onto the loaded playlist whenever the player has one,
				// whether or not the index was adjusted.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Builds the long-press menu for one row: every entry uses the row position as its item id, so
	 * onContextItemSelected can find the track again, and its group id to choose the action.
	 */
	@Override public final void onCreateTrackMenu(ContextMenu contextMenu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem audioItem = playlist.getItem(position);
		// A null item still gets a generic header, and the sound and share entries below are still
		// offered.
		if (audioItem != null) {
			contextMenu.setHeaderTitle(audioItem.title);
			contextMenu.add(GROUP_TRACK_INFO, position,
					0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs ringtoneAllowed and a device with a phone type; the other
		// entries depend only on their own flag. With the initial field values, only track info
		// and share appear.
		if (ringtoneAllowed && isNotGsmPhone()) {
			contextMenu.add(GROUP_SET_RINGTONE, position,
					0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundAllowed) {
			contextMenu.add(GROUP_SET_NOTIFICATION_SOUND, position,
					0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundAllowed) {
			contextMenu.add(GROUP_SET_ALARM_SOUND, position,
					0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			contextMenu.add(GROUP_SHARE, position,
					0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Before API 23 there is no runtime WRITE_SETTINGS check, so the answer there is true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Records the wanted sound and track, then offers to open the system write-settings screen for
	 * this package; onActivityResult picks up under REQUEST_WRITE_SETTINGS and continues with the
	 * stored pair. Cancel, back or any other button resets both to -1.
	 */
	private void requestWriteSettingsPermission(final int type, final int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		String message = getString(R.string.write_settings_permission_request);

		final DialogInterface.OnClickListener handler =
				new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialogInterface, int button) {
						switch (button) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev130378.app158040"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};

		DialogInterface.OnCancelListener cancelHandler =
				new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};

		showPermissionDialog(message, handler, cancelHandler);
	}

	/**
	 * Sets a ringtone, notification or alarm sound from track once WRITE_EXTERNAL_STORAGE is
	 * granted. Without the grant it asks, after a rationale dialog when the platform wants one,
	 * and the work resumes in onRequestPermissionsResult from pendingPermissionTrack; with the
	 * grant, setRingtone runs at once and the pending pair is cleared.
	 */
	private void setSoundWithPermission(int type, int track) {
		// Stored first so the dialog handlers and the permission callback can find the request
		// later.
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Yes, ask with an explanation.
				String message =
						getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener handler =
						new DialogInterface.OnClickListener() {
							@Override public final void onClick(DialogInterface dialogInterface
									, int button) {
								switch (button) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
									// The stored type, 1, 2 or 3, doubles as the request code and
									// equals REQUEST_WRITE_PERMISSION_RINGTONE, _NOTIFICATION or
									// _ALARM, which onRequestPermissionsResult switches on.
									case DialogInterface.BUTTON_POSITIVE:
										// Request the permission.
										ActivityCompat.requestPermissions(Radio83831.this,
												new String[] { Manifest.permission.
													WRITE_EXTERNAL_STORAGE },
												pendingPermissionType);
										break;
									default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						};

				DialogInterface.OnCancelListener cancelHandler =
						new DialogInterface.OnCancelListener() {
							@Override public final void onCancel(DialogInterface dialogInterface) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						};

				showPermissionDialog(message, handler, cancelHandler);
				return;
			}
			// No explanation needed, so request the permission.
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			// Callback continues in onRequestPermissionsResult.
			return;
		}

		// Previously granted, proceed.
		switch (type) {
			// Each RINGTONE_TYPE value maps to the RingtoneManager sound type that setRingtone and
			// getSoundTypeName accept.
			case RINGTONE_TYPE_RINGTONE:
				setRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case RINGTONE_TYPE_NOTIFICATION_SOUND:
				setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case RINGTONE_TYPE_ALARM_SOUND:
				setRingtone(track, RingtoneManager.TYPE_ALARM);
				break;
		}

		// Reset after direct use so onActivityResult, which checks for -1, won't run the request a
		// second time.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Builds the share text. For example: title "Song", album "A", artist "B", year "1999" gives
	 * "Song (A, B, 1999)"; artist and year only gives "Song (B, 1999)"; year only gives "Song
	 * (1999)". A shareable URI is appended after a space. An empty title falls back to the URI
	 * alone, and a null item to an empty string. A non-empty result is passed through listening_to.
	 */
	private String buildShareText(AudioItem item) {
		String fullTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					// With an album, artist and year follow after commas when present; for example
					// album "A" and year "1999" only gives "Song (A, 1999)".
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (!hasArtist) {
						if (hasYear) {
							details += year;
						}
					} else {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					}
					title = details + ")";
				}

				if (item.hasShareableUri()) {
					// title is non-empty in this branch, so the URI follows a single space.
					fullTitle = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					fullTitle = title;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					fullTitle = item.uri;
				}
			}
		}

		String message = (fullTitle.length() > 0)
				? getString(R.string.listening_to, fullTitle) : fullTitle;

		return message;
	}

	/**
	 * Acts on player broadcasts only while the player holds this playlist, so another playlist's
	 * state never changes this screen. STATE_CHANGED switches controls, blinking and title,
	 * POSITION_CHANGED moves the seek bar and time, and NOW_PLAYING_TEXT_CHANGED and ERROR replace
	 * the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws NullPointerException for a missing state extra and
				// IllegalArgumentException for an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// A track getting ready resets the seek bar and time to 0:00 and shows the
					// pause button, since this playlist is known to be playing.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					// Stopping clears the title unless it is null or already reads no_track.
					case Stopped:
						resetProgress();
						updateControls(false);
						stopBlinking();
						if (statusText != null && !statusText.equals
								(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updateUi();
						updateControls(true);
						stopBlinking();
						break;
					// Pausing shows the play button and starts the blinking time display.
					case Paused:
						updateControls(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Every state change redraws the whole list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a seek bar only the time text follows the position.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
				// A non-empty text is blanked while the player is stopped and the title shows
				// something other than no_track; a missing or empty text shows no_track instead.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Resumes the sound setting asked for in setSoundWithPermission, whose RINGTONE_TYPE value was
	 * the request code: 1 ringtone, 2 notification, 3 alarm. An empty result array counts as a
	 * refusal. The pending pair is cleared in every case, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_PERMISSION_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_PERMISSION_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_PERMISSION_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * One listener serves both buttons and tells them apart by the button argument; back or a
	 * touch outside goes to cancelListener.
	 */
	private void showPermissionDialog(String message,
										 DialogInterface.OnClickListener buttonListener,
											 DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.
				setMessage(message).
						setPositiveButton(android.R.string.ok, buttonListener).
								setNegativeButton(android.R.string.cancel, buttonListener).
										setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Dispatches on the group id set in onCreateTrackMenu, with the item id holding the playlist
	 * position; an id of -1 isn't a track row and goes to super. Every track group returns true
	 * even when its action couldn't run.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			// The fetch itself starts in onPrepareDialog for DIALOG_GETTING_TRACK_INFO, which
			// reads the pendingItem set here.
			case GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			// The settings write check comes first, on API 23 and later; the storage permission is
			// then checked inside setSoundWithPermission.
			case GROUP_SET_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(RINGTONE_TYPE_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, index);
					}
				}
				return true;
			case GROUP_SET_NOTIFICATION_SOUND:
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(RINGTONE_TYPE_NOTIFICATION_SOUND, index);
					} else {
						requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION_SOUND, index);
					}
				}
				return true;
			case GROUP_SET_ALARM_SOUND:
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(RINGTONE_TYPE_ALARM_SOUND, index);
					} else {
						requestWriteSettingsPermission(RINGTONE_TYPE_ALARM_SOUND, index);
					}
				}
				return true;
			case GROUP_SHARE:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String fullTitle = buildShareText(audioItem);
							// An item with neither title nor URI gives empty text, so listening_to
							// is filled with the label ThemeColors gives for accentColor instead.
							String message = (fullTitle.length() == 0)
									? getString(R.string.listening_to,
											ThemeColors.getLabel(this, accentColor)) : fullTitle;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				return true;
			// Builds a PLAY intent for the player with the row index, wraps it in a PendingIntent
			// and passes it to the cache service with the download request, either directly or as
			// AUTOPLAY_INTENT. Live streams and non-downloadable items are ignored.
			case GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Fresh request codes from RequestCodes.next() keep each PendingIntent
						// from being matched with an earlier one, since PendingIntent matching
						// ignores extras.
						int intentRequestCode = RequestCodes.next();
						Playlist loadPlaylist = playlist;
						String title = audioItem.title;

						Intent audioIntent = new
								Intent("com.mivorio.dev130378.app158040.audio.action.PLAY",
										null, this, AudioService.class);
						audioIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX"
								, index);
						audioIntent.putExtra
						("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
						if (loadPlaylist != null) {
							audioIntent.putExtra
									("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID",
											loadPlaylist.id);
						}
						audioIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX",
										Radio83831_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							audioIntent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", title);
						}

						Intent loadIntent = Radio83831_PlaylistManager.createLoadIntent(this, "Radio83831_playlist.json");
						audioIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent audioPendingIntent = PendingIntent.
								getService(this, intentRequestCode,
									audioIntent, 0);

						if (audioPendingIntent == null) {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							return true;
						}

						// With the cache bound the request goes by direct call; otherwise the same
						// request goes to AudioCacheService as a DOWNLOAD intent.
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri, false
									, true, audioPendingIntent);
						} else {
							Intent intent = new Intent
									("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI"
									, audioItem.uri);
							intent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY"
									, true);
							intent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT"
									, audioPendingIntent);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio83831");
						return true;
					}
				}
				return true;
			// Downloads without autoplay, through the bound cache or a DOWNLOAD intent with
			// AUTOPLAY false.
			case GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent
									("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			// Cancelling needs the bound cache; without it nothing happens.
			case GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			// Both groups play the selected row at once through playTrack and log a Play event.
			case GROUP_PLAY_NEXT:
			case GROUP_PLAY_LATER:
				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio83831");
				return true;
			// Acts only when the row is the current track of the playlist the player holds;
			// autoplay is turned off before the pause intent goes out.
			case GROUP_PAUSE:
				if (audioService != null
						&& playlist != null) {
					boolean canPauseThis = (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index));
					if (canPauseThis) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			case GROUP_STOP:
				if (audioService != null
						&& playlist != null) {
					boolean canStopThis = (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index));
					if (canStopThis) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			// Resets the player when the row is its current track, and zeroes the stored progress
			// for the row's URI in the bound cache; the list is redrawn when either happened.
			case GROUP_DELETE:
				if (audioService != null && playlist != null) {
					boolean changedPlaylist = false;

					boolean canDeleteCurrentTrack = (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index));
					if (canDeleteCurrentTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayer();
						if (audioCacheService != null)
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						changedPlaylist = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(index), 0);
						changedPlaylist = true;
					}
					if (changedPlaylist) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			// Removes the cached copy by direct call, or by a DELETE intent when the cache isn't
			// bound.
			case GROUP_DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(audioItem.uri);
						} else {
							Intent intent = new Intent
									("com.mivorio.dev130378.app158040.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Called when an info task reports; clears the pending task and item so a later cancel of the
	 * progress dialog does nothing, and posts the dialog swap to handler, which belongs to the
	 * thread that created the activity.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post
					(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							fillTrackInfo(item, info);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							// Labels the event by whether the item's URI differs from
							// lastBad7Html.
							String eventLabel = (isNewBad7Html(item.uri)) ? "Valid 7.html"
									: "Invalid 7.html";
							Analytics.trackEvent("Radio", "Show Track Info", eventLabel);
						}
					});
		}
	}

	/**
	 * Fills the fields that onPrepareDialog shows. With real stream info, the title becomes the
	 * item title, a blank line and the song title, and the stream lines go in trackInfoShoutcast;
	 * StreamInfo.empty() or null gives only the item title. Artist, album and year are blanked in
	 * both cases.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		String description;
		if (info != null && info != StreamInfo.empty()) {
			String line = System.getProperty("line.separator");
			trackInfoTitle = (info.getSongTitle().length() > 0)
					? item.title + line + line + info.getSongTitle() : item.title;
			// Five lines: online or offline, current and unique listeners, peak, maximum and
			// bitrate.
			description = getString
					(info.streamStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline) +
					line +
					getString
							(R.string.metadata_current_listeners,
									info.currentListeners,
									info.uniqueListeners) +
					line +
					getString
							(R.string.metadata_peak_listeners,
									info.peakListeners) +
					line +
					getString
							(R.string.metadata_max_listeners,
									info.maxListeners) +
					line +
					getString
							(R.string.metadata_bitrate,
									info.bitrate);
		} else {
			trackInfoTitle = item.title;
			description = "";
		}
		trackInfoShoutcast = description;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both are managed dialogs. DIALOG_TRACK_INFO inflates trackInfoView once, and onPrepareDialog
	 * fills it each time it is shown; OK or cancel set showingTrackInfo false, which
	 * onSaveInstanceState records.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int button) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops a running info task with interruption and
				// forgets the item; with no task pending nothing further is done.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Drops share or refresh when they are disabled. If a refresh began before the menu existed,
	 * startProgressWhenReady makes updateRefreshMenu show its progress now that refreshMenuItem is
	 * set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Gives SEQUENTIAL, the mode that loaded, expanded and built playlists all start with in this
	 * class.
	 */
	private Playlist.ShuffleMode getDefaultPlaylistMode() {
		Playlist.ShuffleMode returnValue = Playlist.ShuffleMode.SEQUENTIAL;
		if (returnValue == null) {
			if (playlist != null) {
				returnValue = playlist.shuffleMode;
			} else if (audioService != null) {
				returnValue = audioService.getShuffleMode();
			} else {
				returnValue = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return returnValue;
	}

	/**
	 * Items handled here set returnValue; anything else is offered to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				returnValue = true;
				break;
			// Saves the top row before expanding so refreshList can scroll back to it when the
			// expanded playlist arrives.
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio83831");
				Analytics.trackEvent("Radio", "Refresh", null);
				returnValue = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					returnValue = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					returnValue = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					returnValue = true;
				}
				break;
			// Prefers the player's now-playing text and shareable URI, falling back to this
			// playlist's current item through buildShareText. Example: text "Song" with a
			// shareable URI gives listening_to filled with "Song", then a space and the URI
			// outside that string.
			case R.id.share: {
				String fullTitle = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						fullTitle = getString(R.string.listening_to, title);
					}
					AudioItem currentSong = audioService.getCurrentItem();
					if (currentSong != null && currentSong.hasShareableUri()) {
						if (fullTitle.length() > 0)
							fullTitle += " ";
						fullTitle += currentSong.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					fullTitle = buildShareText(audioItem);
				}

				String message = (fullTitle.length() == 0)
						? getString(R.string.listening_to,
								ThemeColors.getLabel(this, accentColor)) : fullTitle;

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				returnValue = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				returnValue = true;
				break;
		}

		if (!returnValue) {
			if (super.onOptionsItemSelected(item)) return true;
			return false;
		}

		return true;
	}

	/**
	 * Named preferences file for the shuffle and repeat modes, separate from getPreferences, which
	 * holds the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Writes the mode to this playlist and to the player's playlist, which may be different
	 * objects, then stores its name under PLAYLIST_MODE with a synchronous commit; a toast follows
	 * only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws, so
	 * callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getSoundTypeName(int type) {
		int stringId = -1;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(stringId);
	}

	/**
	 * Checks that external storage is mounted, the index names an item, the item isn't a live
	 * stream and, for ringtones, that the device has a phone type, then sends the item, the
	 * playlist folder and the type to SetRingtoneService. Each failed check shows its own toast.
	 */
	private void setRingtone(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String message = getString(R.string
					.unable_to_set_no_external_storage
							, getSoundTypeName(type));
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist != null) {
			// An invalid index leaves audioItem null, which leads to the
			// could_not_get_selected_item toast.
			if (playlist.isValidIndex(index)) {
				audioItem = playlist.getItem(index);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					String message = getString(R.string
							.unable_to_set_live_stream
									, getSoundTypeName(type));
					Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
					toast.show();
				} else {
					// Only the ringtone type is refused on a device whose phone type is NONE;
					// notification and alarm sounds go ahead.
					if (!isNotGsmPhone()) {
						if (type == RingtoneManager.TYPE_RINGTONE) {
							String message = getString(R.string
									.unable_to_set_ringtone_on_wifi);
							Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
							toast.show();
							return;
						}
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra
					("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra
					("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra
					("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item
						, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The player gets the mode through its own setRepeatMode, unlike shuffle, which is written
	 * into its playlist; the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores the track-info and refresh
	 * state, then either asks the manager for the saved expandable playlist, builds a fixed
	 * playlist straight from resources, or waits for a load that is already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio83831_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated layout keeps whatever id its own layout gives it.
			viewStub.setInflatedId(-1);
			View viewStubInflated = viewStub.inflate();
			if (viewStubInflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// The layout from setContentView must contain R.id.recycler, as the list is used without a
		// null check here and elsewhere.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks an unset accent colour, filled once from the theme.
		if (accentColor == -1) {
			accentColor = ThemeColors.getAccentColor(this);
		}

		boolean showingInfo;

		// A saved pendingItem means an info fetch was under way, which counts as showing info when
		// the load age is chosen below.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = showingInfo;
			lastBad7Html = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_PENDING_ITEM);
			if (pendingItem != null) {
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		} else {
			showingInfo = false;
		}

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreating the activity doesn't
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// No load is running, so this start decides between loading the saved expanded playlist
		// and building a fixed one.
		if (!Radio83831_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable
					(this, R.array.Radio83831_track_types,
							R.array.Radio83831_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load without an age limit while track info is being shown.
				long maxAgeMilliSecs = 1000L * 60 * 60 * 24;
				if (showingTrackInfo || showingInfo) {
					maxAgeMilliSecs = 0L;
				}
				startPlaylistLoad(maxAgeMilliSecs);
			} else {
				// A non-expandable playlist is built at once from the four resource arrays, with
				// the same name, id and modes that expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				String playlistId = "Radio83831/radio_playlist_158040_130378_83831";
				expander.name = playlistId;
				expander = expander
						.addTracks(this,
								R.array.Radio83831_track_files, R.array.
										Radio83831_track_titles,
								R.array.Radio83831_track_descriptions,
								R.array.Radio83831_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getDefaultPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// A load is already in progress; its result arrives through PlaylistManagerReceiver,
			// and the refresh progress is shown again if it is an expansion.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable
						(this, R.array.Radio83831_track_types,
								R.array.Radio83831_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio83831_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarColor take the control colour from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * The playlist reaches the manager through setLoadedPlaylist rather than the intent, so it is
	 * set before the SAVE intent starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio83831.PlaylistManager.action.SAVE"
				, null, this, Radio83831_PlaylistManager.class);
		String filename = "Radio83831_playlist.json";
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
		Radio83831_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Cancels a running info fetch with interruption and drops the player reference; unbinding
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Saves an expandable playlist unless a save is running, cancels the cache sync, unbinds both
	 * services and unregisters the three receivers, so onStart can set everything up again. The
	 * title and seek bar views are dropped and looked up again on next use.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio83831_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still pending counts too, because bindService was already called and needs its
		// unbindService.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Binds the player and cache services and registers the three local receivers, each only when
	 * not already done, then refreshes the controls; onStop undoes all of this.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested stops a second bind while the first connection hasn't arrived.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev130378.app158040.audio.action.START"
					, null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's return value, true when the bind was accepted, and is
			// set true again when the connection arrives.
			cacheBound = bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
			serviceFilter.addAction
					("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction
					("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.mivorio.dev130378.app158040.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter
					("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter
					("com.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
		}

		updateUi();
	}

	/**
	 * Asks the manager to load the saved JSON playlist with maxAgeMillis as the age limit; the
	 * answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent
				("com.mivorio.dev130378.app158040.Radio83831.PlaylistManager.action.LOAD", null
						, this, Radio83831_PlaylistManager.class);
		String filename = "Radio83831_playlist.json";
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// Shows the refresh progress, or remembers to do so once the menu item exists.
	private void updateRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the pending flag, so a menu created later won't start the progress.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the scroll position and player state on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePosition();

		configChanging = false;
	}

	/**
	 * Stores the first fully visible row, 0 when none is reported, under listIndex in
	 * getPreferences for refreshList, plus the playlist's state name and current index.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == -1) { topIndex = 0; }
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState
									.name());
						int trackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackIndex);
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Back from the write-settings screen: if the grant is now in place and a request is pending,
	 * continue into the storage permission check; otherwise forget the request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
										Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1
							&& pendingPermissionTrack != -1) {
						setSoundWithPermission
								(pendingPermissionType, pendingPermissionTrack);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Saves the dialog texts, the refresh flags and the status line that onCreate reads back; the
	 * scroll offset is saved only while the track-info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(KEY_PENDING_ITEM, pendingItem);
		}

		outState.putString(KEY_LAST_BAD_7_HTML, lastBad7Html);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The dialog's live scroll offset is read here so onPrepareDialog can scroll back to it
		// after recreation.
		if (showingTrackInfo && trackInfoView != null) {
			View trackInfoChild = trackInfoView
					.findViewById(R.id
							.scrollview);
			if (trackInfoChild != null) {
				trackInfoScrollY = trackInfoChild.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * On returning to an expandable playlist, an EXPANDED status runs the expansion again and a
	 * SAVED status reloads the file with the one-day age limit of 86,400,000 ms.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus playlistStatus = Radio83831_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(1000L * 60 * 60 * 24);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Play gives the player this playlist and starts its current index, or 0 without a playlist.
	 * Previous and next go through the player when it holds this playlist, otherwise they only
	 * move this playlist's cursor and redraw. Shuffle toggles, and repeat cycles from OFF to
	 * ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);

					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", (playlist != null)
							? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio83831");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent
							(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent
							(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent
							(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent
							(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = (playlist != null)
						? playlist.shuffleMode : getDefaultPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE
						, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL
						, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK
								, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode
								(Playlist.RepeatMode.ALL_TRACKS
										, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	/**
	 * Reuses one Toast, so quick mode changes replace the shown text rather than queueing several
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * For DIALOG_TRACK_INFO, fills each section of trackInfoView and hides its heading, divider
	 * and text when the value is empty; for DIALOG_GETTING_TRACK_INFO, starts the fetch that suits
	 * the pending item. Runs on every showDialog, so the views show the latest fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Nothing is filled when the dialog was closed or its view never inflated.
			if (!showingTrackInfo || trackInfoView == null)
				return;

			TextView titleTextView = (TextView)
					trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				String trackInfoTitle =
						this.trackInfoTitle;
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleTextView.setText(trackInfoTitle);
				} else {
					// A missing title shows track_has_no_title; only the local copy changes, the
					// field stays empty.
					trackInfoTitle = getString(R.string.track_has_no_title);
					titleTextView.setText(trackInfoTitle);
				}
			}

			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)
					trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeadingView != null)
					artistHeadingView.setVisibility(View.VISIBLE);
				if (artistLineView != null)
					artistLineView.setVisibility(View.VISIBLE);
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null)
					artistHeadingView.setVisibility(View.GONE);
				if (artistLineView != null)
					artistLineView.setVisibility(View.GONE);
				if (artistTextView != null)
					artistTextView.setVisibility(View.GONE);
			}

			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView)
					trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeadingView != null)
					albumHeadingView.setVisibility(View.VISIBLE);
				if (albumLineView != null)
					albumLineView.setVisibility(View.VISIBLE);
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingView != null)
					albumHeadingView.setVisibility(View.GONE);
				if (albumLineView != null)
					albumLineView.setVisibility(View.GONE);
				if (albumTextView != null)
					albumTextView.setVisibility(View.GONE);
			}

			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView)
					trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeadingView != null)
					yearHeadingView.setVisibility(View.VISIBLE);
				if (yearLineView != null)
					yearLineView.setVisibility(View.VISIBLE);
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingView != null)
					yearHeadingView.setVisibility(View.GONE);
				if (yearLineView != null)
					yearLineView.setVisibility(View.GONE);
				if (yearTextView != null)
					yearTextView.setVisibility(View.GONE);
			}

			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView)
					trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeadingView != null)
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				if (shoutcastLineView != null)
					shoutcastLineView.setVisibility(View.VISIBLE);
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingView != null)
					shoutcastHeadingView.setVisibility(View.GONE);
				if (shoutcastLineView != null)
					shoutcastLineView.setVisibility(View.GONE);
				if (shoutcastTextView != null)
					shoutcastTextView.setVisibility(View.GONE);
			}

			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView)
					trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeadingView != null)
					descriptionHeadingView.setVisibility(View.VISIBLE);
				if (descriptionLineView != null)
					descriptionLineView.setVisibility(View.VISIBLE);
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					final ScrollView scroll = (ScrollView)
							trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) {
						// Posted so the scroll happens after the new text has been laid out.
						scroll.post(new Runnable() {
							@Override
							public final void run() {
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeadingView != null)
					descriptionHeadingView.setVisibility(View.GONE);
				if (descriptionLineView != null)
					descriptionLineView.setVisibility(View.GONE);
				if (descriptionTextView != null)
					descriptionTextView.setVisibility(View.GONE);
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Chooses the fetch by item kind: a live stream whose URI differs from lastBad7Html
			// uses StreamInfoTask, other live streams show empty info at once, assets use
			// AssetInfoTask on the opened file, and anything else uses RemoteInfoTask on the URI.
			// Each task reports through showTrackInfo.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBad7Html(item.uri)) {
						pendingItem = item;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(StreamInfo info) {
								showTrackInfo(item, info);
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(new String[] {item.uri});
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}

				pendingItem = item;
				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(StreamInfo info) {
						showTrackInfo(item, info);
					}
				};
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingTask = task;
					try {
						String filename = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets sit under the playlist folder when one is set; for example folder
						// "radio" and URI "a.mp3" open "radio/a.mp3".
						if (folder != null && !"".equals(folder)) {
							filename = folder + "/" + filename;
						}
						AssetFileDescriptor afd = getAssets().openFd(filename);
						task.execute(new AssetFileDescriptor[] {afd});
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;

						if (handler != null) {
							handler.post
									(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											showTrackInfo(item, StreamInfo.empty());
										}
									});
						}
					}
					return;
				}

				RemoteInfoTask task = new RemoteInfoTask(listener);
				pendingTask = task;
				task.execute(new String[] {item.uri});
				return;
			}

			// With no pending item the progress dialog is removed and an error event is logged.
			if (handler != null) {
				handler.post
						(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
			}
			Analytics.trackEvent("Radio",
					"Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * True for any non-null string unequal to lastBad7Html; while lastBad7Html is null, every
	 * non-null string passes.
	 */
	private boolean isNewBad7Html(String html) {
		return (html != null && !html.equals(lastBad7Html));
	}

	/**
	 * Checks on disk that a file exists at the path the cache service gives for this name; false
	 * without a bound cache or with a null or empty name. CacheSyncTask calls it from its
	 * background thread.
	 */
	private boolean isCachedFileAvailable(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getCachedPath(filename)).exists();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * True unless TelephonyManager reports PHONE_TYPE_NONE, and also true when the service isn't
	 * available.
	 */
	private boolean isNotGsmPhone() {
		boolean returnValue = true;
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			returnValue = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return returnValue;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onToolbarSwatchReady(int foregroundColor, int backgroundColor) {
		// A foreground colour other than -1 paints the controls bar; the background colour then
		// tints the controls through applyToolbarColor.
		if (foregroundColor != -1) {
			toolbarColor = foregroundColor;
			LinearLayout musicControlsLayout =
					(LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(backgroundColor);
	}

	/**
	 * Sets controlColor from the given colour, or from the toolbar theme's text colour when given
	 * -1, then tints play, pause and stop and colours the title and time text. With -1 and no
	 * toolbar theme resolved, controlColor keeps its earlier value.
	 */
	private void applyToolbarColor(int backgroundColor) {
		// Without a given color, take it from the toolbar theme.
		if (backgroundColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				backgroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				controlColor = backgroundColor;
			}
		} else {
			controlColor = backgroundColor;
		}
		controlTintColor = controlColor;

		int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			controlTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
		}

		ImageView playImage = (ImageView)
				findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter
					(controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)
				findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter
					(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView)
				findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor
					(controlColor);
		}

		TextView timeTextView = (TextView)
				findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor
					(controlColor);
		}

		ImageView stopImage = (ImageView)
				findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter
					(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Negative indexes are ignored; any other row is played and a Play event logged.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio83831");
	}

	/**
	 * Moves this playlist's cursor to index, then gives the player the whole playlist and sends
	 * PLAY with that index. The item comes from the adapter, so index must be a row index; if the
	 * player isn't bound, the same intent is used to bind and updateUi waits for the connection.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so updateUi sets the title again from the player.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateUi();
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays and save the result
	 * to the JSON file, after passing over a playlist built with this screen's name, id and modes
	 * but no tracks added. The result arrives as PLAYLIST_EXPANDED or as an ERROR with
	 * ERROR_EXPANDING, and the refresh progress starts now.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent
				("com.mivorio.dev130378.app158040.Radio83831.PlaylistManager.action.EXPAND",
						null, getApplicationContext(), Radio83831_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		String playlistId = "Radio83831/radio_playlist_158040_130378_83831";
		expander.name = playlistId;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getDefaultPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio83831_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio83831_track_files);
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio83831_track_titles);
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio83831_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio83831_track_types);

		String filename = "Radio83831_playlist.json";
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		updateRefreshMenu();
	}

	/**
	 * Creates or updates the adapter for the current playlist, scrolls to the saved top row, then
	 * handles autoplay once the player is bound. autoPlayTrack wins over autoPlayPending, and
	 * either plays only when the player is stopped, or paused on another playlist. Example: extra
	 * 3 with a stopped player plays track 3 once and resets autoPlayTrack to -1.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this
					, this, this, playlist, R.layout.audio_list_row_radio83831));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int topIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(topIndex);
			}
		}

		if (playlist != null
				&& audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingSamePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isPlayingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingSamePlaylist))
					playTrack(0);
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	private boolean isPlayingThisPlaylist() {
		if (audioService == null || playlist == null)
			return false;
		if (playlist.isSameAs(audioService.getPlaylist()))
			return true;
		return false;
	}

	/**
	 * Gives "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Touches the controls only while the player holds this playlist: sets the title if none is
	 * shown, the time from the player's position, 0:00 when it reports -1, and the play or pause
	 * button.
	 */
	private void updateUi() {
		if (audioService != null
				&& isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPos = audioService.getPosition();
				String position;
				if (seekPos != -1) {
					position = TimeFormatter.format(seekPos);
				} else {
					position = "0:00";
				}
				setTimeText(position);

				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing first keeps one pending updater, so repeated calls don't stack
					// one-second ticks.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	private void setTimeText(String time) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setTimeText("0:00");
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Leaves the time visible, since the blinker may stop while the view is hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pause shows only while playing this playlist; in every other case play shows and pause is
	 * gone.
	 */
	private void updateControls(boolean playing) {
		if (!(playing && isPlayingThisPlaylist())) {
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		} else {
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.GONE);
			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText keeps the text even without a view, so onSaveInstanceState saves it and
	 * AudioServiceReceiver compares it with no_track.
	 */
	private void setTrackTitle(String nowPlayingText) {
		statusText = nowPlayingText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(nowPlayingText);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio83831_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Sound kinds chosen in the context menu; they also serve as permission request codes and
	 * equal REQUEST_WRITE_PERMISSION_RINGTONE, _NOTIFICATION and _ALARM one to one.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
	private static final int RINGTONE_TYPE_ALARM_SOUND = 3;

	/**
	 * Request code for the write-settings screen, apart from the 1 to 3 used for permissions.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static final int REQUEST_WRITE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_WRITE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_PERMISSION_ALARM = 3;

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context-menu group ids that onContextItemSelected switches on; the item id holds the row.
	 */
	private static final int GROUP_SET_RINGTONE = 1;
	private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int GROUP_SET_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY_NEXT = 14;
	private static final int GROUP_PLAY_LATER = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_DELETE = 18;
	private static final int GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * Named preferences file for the shuffle and repeat modes, read through getPrefs.
	 */
	private static final String PREFS_NAME =
			"com.mivorio.dev130378.app158040.AudioActivity";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String KEY_PLAYLIST_IS_EXPANDABLE =
			"PlaylistIsExpandable";
	private static final String KEY_NEED_REFRESH_ACTION =
			"NeedRefreshAction";
	private static final String KEY_START_PROGRESS_WHEN_READY =
			"StartProgressWhenActionReady";
	private static final String KEY_STATUS_TEXT =
			"StatusText";
	private static final String KEY_TRACK_INFO_DESCRIPTION =
			"TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SHOUTCAST =
			"TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_YEAR =
			"TrackInfoYear";
	private static final String KEY_TRACK_INFO_ALBUM =
			"TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST =
			"TrackInfoArtist";
	private static final String KEY_TRACK_INFO_TITLE =
			"TrackInfoTitle";
	private static final String KEY_TRACK_INFO_SCROLLY =
			"TrackInfoScrollY";
	private static final String KEY_LAST_BAD_7_HTML =
			"LastBad7Html";
	private static final String KEY_PENDING_ITEM
			= "GettingTrackInfo";
	private static final String KEY_SHOWING_TRACK_INFO =
			"ShowingTrackInfo";

	/**
	 * Int extra of the launching intent naming a row to play; -1 or absent means none.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK =
			"AutoPlayTrack";

	private static boolean enabledFlag = true;
	private static MivorioActivity.ActivityHelper parentChecker =
			new MivorioActivity.ActivityHelper();

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Started on each cache connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;

	/**
	 * Texts and scroll offset for the track-info dialog, filled by fillTrackInfo and kept across
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched and its running task; showTrackInfo and the dialog's
	 * cancel handler clear both.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Compared with item URIs by isNewBad7Html and kept across recreation.
	 */
	volatile String lastBad7Html;

	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * True when refresh progress was asked for before refreshMenuItem existed; onCreateOptionsMenu
	 * then shows it.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	/**
	 * The playlist on screen; manager broadcasts replace it, and onServiceConnected may swap in
	 * the player's own object when both are the same playlist.
	 */
	private Playlist playlist;
	private AsyncLoader secondaryTask;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	int accentColor = -1;
	/**
	 * -1 when no sound setting waits for a permission.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int controlColor = 0xDFFFFFFF;
	private int controlTintColor = 0xDFFFFFFF;

	/**
	 * Bound once the player connection arrives; requested from bindService until then.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * On connection, adopts the player's playlist when it is this one so both share one object, or
	 * gives the player this playlist when it has none, then runs any pending autoplay. A player
	 * busy with another non-empty playlist is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// audioService may still be null after get(), and every use below checks for that.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updateUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// The service already has a playlist; take it over if it is this one.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter =
							(AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					// The service has no playlist yet, so give it this one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Points the cache at its data file, prefetches this screen's entries, then starts a fresh
	 * CacheSyncTask so list rows reflect cache state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService
					= (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			audioCacheService.switchFile("audio_cache.dat");
			String folder = "Radio83831_cache.dat";
			audioCacheService.prefetch(folder);

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio83831.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;

			secondaryTask = null;
		}
	};

	/**
	 * Each tick toggles the time view between visible and invisible; the flag flips only while the
	 * view exists.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the player once a second while it plays, moving the seek bar and time, and stops
	 * rescheduling as soon as the player isn't playing. The next tick is posted through the seek
	 * bar when there is one, otherwise through the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}
				int seekPos = audioService.getPosition();
				if (seekPos != -1) {
					setTimeText(TimeFormatter.format(seekPos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
}
