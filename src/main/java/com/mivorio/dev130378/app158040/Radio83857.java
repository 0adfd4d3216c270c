/*
 * Drives a screen that lists a radio playlist and controls its playback through a bound
 * AudioService, with a second bound AudioCacheService tracking downloads of single tracks. The
 * playlist is built straight from resource arrays, or, when Playlist.isExpandable says so, comes
 * from Radio83857_PlaylistManager, which loads, expands and saves it in the background and answers
 * through local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and
 * registers the receivers, and onStop undoes all of it, so code that uses the services must cope
 * with null service fields. Player state reaches the screen through AudioServiceReceiver
 * broadcasts and a once-a-second progress runnable. A per-row context menu can offer track info
 * dialogs, downloads, sharing and setting a track as a system sound behind two permission steps.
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
 * Receives both the row click and the row menu callbacks of AudioListAdapter; refreshPlaylistView
 * passes this activity as both listeners.
 */
public class Radio83857 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackMenuListener {
	
	/**
	 * -1 means not looked up yet; onCreate fills it from ThemeColors.getAccentColor.
	 */
	int defaultColor = -1;
	
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
	 * using the "material" key.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	
	private static boolean enabledByDefault = true;
	
	/**
	 * Last toolbar swatch colour that was not -1; onToolbarSwatchReady also paints the music
	 * control bar with it.
	 */
	private int toolbarColor;
	
	// Request code and list position kept while a permission request is pending.
	private int requestCode = -1;
	/**
	 * Holds the list position chosen in the context menu, not a RingtoneManager type.
	 * onContextItemSelected stores the position here, and setRingtoneFromItem later reads it back
	 * as its position argument; -1 when no request is pending.
	 */
	private int ringtoneType = -1;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Created when the cache service connects, then cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	
	/**
	 * Text last put in the title view. onSaveInstanceState saves it and onCreate puts it back;
	 * AudioServiceReceiver compares it with the no_track string.
	 */
	private String statusText;
	
	/**
	 * Managed-dialog ids for showDialog: the finished info dialog, and the progress dialog shown
	 * while the info is fetched.
	 */
	static final int DIALOG_TRACK_INFO_ID = 2;
	static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched. It is saved as a Parcelable so that after a restart
	 * onPrepareDialog, which starts the fetch, still has an item to work on.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URI of the last live stream whose info fetch came back null or empty; isNewBadHtml refuses a
	 * second fetch for that same URI. It is volatile because the fetch callback writes it and
	 * other code reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * Vertical scroll of the info dialog. onSaveInstanceState captures it, onPrepareDialog applies
	 * it again, and it is reset to 0 for each new dialog.
	 */
	int trackInfoScrollY;
	private boolean retainingInstance;
	
	/**
	 * True while the info dialog should be showing; its OK and cancel listeners clear it. While it
	 * is set, onCreate passes a max age of 0 to loadPlaylist instead of 86,400,000 ms (24 hours).
	 */
	boolean trackInfoShowing;
	
	/**
	 * Contents of the info dialog, filled by setStreamTrackInfo or by the file-tag callback and
	 * kept across restarts through the instance state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	private Toast toast = null;
	
	/**
	 * Created on the thread that constructs the activity; fetch callbacks post their dialog work
	 * to it.
	 */
	private final Handler handler = new Handler();
	
	// Cache service stuff
	private AudioCacheService audioCacheService;
	/**
	 * True while a bind to the cache service is in place. onStart stores the result of bindService
	 * here, so a failed bind is tried again on the next start.
	 */
	private boolean cacheBound;
	private AsyncLoader.CacheStatusListener cacheMonitor;
	
	private AudioService audioService;
	
	// Other fields
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private int themeColor = -536870913;
	private int accentColor = -536870913;
	
	/**
	 * serviceBound turns true in onServiceConnected. serviceStarted records that bindService was
	 * already called, so onStart does not bind twice while the connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;

	private Playlist playlist;
	
	/**
	 * playlistExpandable means the playlist comes from the playlist manager rather than straight
	 * from resources. refreshNeeded keeps the refresh action in the options menu. pendingAutoPlay
	 * asks for track 0 once both the service and the playlist are ready, and autoPlayTrack asks
	 * the same for an index from the launching intent, with -1 meaning none.
	 */
	private boolean playlistExpandable;
	private boolean refreshNeeded;
	private boolean pendingAutoPlay;
	private int autoPlayTrack = -1;
	private int rotation = -1;
	
	/**
	 * Refresh action found in onCreateOptionsMenu, null while there is no menu or no refresh
	 * action. refreshSpinning records a spinner request made before the item existed.
	 */
	private MenuItem refreshItem;
	private boolean refreshSpinning;
	
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Feature switches for the row menu. onCreateTrackMenu adds an entry, and
	 * onContextItemSelected acts on it, only when its flag is true. showShareAction decides
	 * whether the toolbar share action is pinned or removed.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	
	/**
	 * Visibility that the next blink tick applies to the time view; each tick flips it.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * On connect, the service's playlist is reconciled with this screen's. A non-empty service
	 * playlist that isSameAs ours replaces ours, so its index and state win. An empty or missing
	 * one is replaced by ours. An unrelated non-empty one is left alone. A deferred auto-play is
	 * then started, and an explicit track index takes priority over pendingAutoPlay's track 0.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// Blinking starts here for a service that is already paused when the bind completes.
			if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.resetPlayer();
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.resetPlayer();
				}
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if(pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	
	/**
	 * On connect, the shared and the per-screen cache file names are set. A disconnect drops the
	 * monitor. Once the names are set, the list is synced with the cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.prefetch("Radio83857_cache.dat");

			// owner must be set before execute, because doInBackground reads the playlist, both
			// services and the recycler view through it. onStop cancels the task.
			cacheTask = new CacheSyncTask();
			cacheTask.owner = Radio83857.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheMonitor = null;
		}
	};
	
	// Blinks the current time while playback is paused.
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// Updates the playback position once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		// Reschedules itself every 1000 ms for as long as the service reports isPlaying. It posts
		// through the seek bar when there is one and through the time view otherwise. A position
		// of -1 shows as 0:00.
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				int position = audioService.getPosition();
				if(position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					setCurrentTimeText("0:00");
				}
				if(audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	/**
	 * Maps a RingtoneManager type to its label for error toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type) {
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If request is cancelled, result arrays are empty.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.requestCode = -1;
		ringtoneType = -1;
	}
	
	/**
	 * Builds the share text for one item. It starts with the title, adds album, artist and
	 * composer in brackets separated by commas while skipping empty ones, and then adds the URI if
	 * hasShareableUri. For title Song, album A, no artist and composer C it gives Song (A, C).
	 * With no title, the URI alone is used, without the shareable check. A non-empty result is
	 * wrapped in the listening_to string. An empty one is returned as is, so callers can
	 * substitute their own fallback.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if(item != null) {
			String path = item.title;
			if (path != null && path.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String composer = item.composer;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasComposer = (composer != null && composer.length() > 0);
				if (hasAlbum || hasArtist || hasComposer) {
					path += " (";
					if (hasAlbum) {
						path += album;
						if (hasArtist) {
							path += ", " + artist;
						}
						if (hasComposer) {
							path += ", " + composer;
						}
					} else if (hasArtist) {
						path += artist;
						if (hasComposer) {
							path += ", " + composer;
						}
					} else if (hasComposer) {
						path += composer;
					}
					path += ")";
				}
				if (item.hasShareableUri()) {
					if (path.length() > 0) {
						path += " ";
					}
					path += item.uri;
				}
				text = path;
			} else {
				String link = item.uri;
				if (link != null && link.length() > 0) {
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;		
	}
	
	/**
	 * Second permission step for setting a sound, after the write-settings check. It stores the
	 * request code and position first, because the result may arrive later through
	 * onRequestPermissionsResult or the rationale dialog. When storage write is already granted,
	 * the sound is set at once, with code 1 meaning ringtone, 2 notification and 3 alarm, and the
	 * pending state is then cleared.
	 */
	private void applyWithStoragePermission(int requestCode, int type) {
		this.requestCode = requestCode;
		ringtoneType = type;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// OK requests the permission using the stored request code. Cancel, like the
				// cancel listener, drops the pending request.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio83857.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio83857.this.requestCode);
							break;
						default:
							Radio83857.this.requestCode = -1;
							ringtoneType = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio83857.this.requestCode = -1;
						ringtoneType = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch(requestCode) {
			case 1:
				setRingtoneFromItem(type, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(type, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(type, RingtoneManager.TYPE_ALARM);
				break;
			}
			this.requestCode = -1;
			ringtoneType = -1;
		}		
	}
	
	/**
	 * One listener serves both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Checks run in order, and the first failure shows a long toast and stops: external storage
	 * mounted, a playlist present, a valid index, not a live stream, and a phone present when the
	 * type is ringtone. Only when all pass is SetRingtoneService started with the item, the
	 * playlist folder and the type.
	 */
	private void setRingtoneFromItem(int position, int type) {
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if(playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if(item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if(item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}
	
	/**
	 * A missing TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE
	 * counts as none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Ends a live-stream fetch. The pending fields are cleared at once, and then, on the handler,
	 * the progress dialog is swapped for the info dialog. removeDialog discards the progress
	 * dialog, so the next fetch builds a fresh one.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		pendingTask = null;
		pendingItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					setStreamTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					// For a failed fetch the callback has already set lastBadHtml to this URI, so
					// isNewBadHtml is false and the second label is sent.
					Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}
	
	/**
	 * Fills the dialog fields for a stream. StreamInfo.empty() is compared by reference, so only
	 * that shared instance or null counts as no info. With info, the title becomes the item title,
	 * two line separators and the song title when the song title is non-empty. The shoutcast text
	 * then has five lines: status, current and unique listeners, peak, max and bitrate. Artist,
	 * album and year are blanked in both cases.
	 */
	private void setStreamTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcast;
		if(streamInfo != null && streamInfo != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + separator + separator + streamInfo.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * True for a non-null URI that differs from the last URI whose fetch failed; a null URI never
	 * qualifies.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * Needs the bound cache service to resolve the path, so it is false whenever that service is
	 * not connected, and also for a null or empty name.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}
	
	/**
	 * Sets the shuffle mode on this playlist and on the service's, which can be separate objects,
	 * then persists it under PLAYLIST_MODE with a synchronous commit. A null or empty message
	 * shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Same pattern for repeat mode, except that the service is told through setRepeatMode and the
	 * value is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Always OFF. PlaylistManagerReceiver falls back to it for a loaded or expanded playlist when
	 * there is no previous repeat mode.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}
	
	/**
	 * Reuses one Toast and replaces its text, instead of creating a new toast for each message.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Pause is shown only while playing and while the service holds this playlist; otherwise play
	 * is shown. The two buttons always get opposite visibilities, and each is looked up lazily in
	 * case onCreate found none.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Hands a newly loaded or expanded playlist to the service. If the service playlist does not
	 * match the old one and is not the same as the new one, the service is left untouched. If it
	 * is the same, the playing position carries over. That position is the service's current index
	 * while it still points at the service's current item; otherwise it is that item's index in
	 * the new playlist, searched first as an item and then by URI. The service's playback state is
	 * copied in before the new playlist replaces the old one, and with no service playlist the new
	 * one is set directly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.checkState();
				if(!servicePlaylist.matches(playlist)) {
					if(!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if(current != null) {
							index = newPlaylist.indexOf(current);
							if(index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * blinkController runs the blink runnable, which toggles the time view on each tick.
	 */
	private void startBlinking() {
		if(blinkController != null) {
			blinkController.start();
		}
	}
	
	/**
	 * Forces the time view visible, because stopping can leave it on an invisible tick.
	 */
	private void stopBlinking() {
		if(blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Finds the seek bar again when onStop has dropped it.
	 */
	private void resetProgress() {
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(this.requestCode != -1 && ringtoneType != -1) {
					applyWithStoragePermission(this.requestCode, ringtoneType);
				}
			}
			else {
				this.requestCode = -1;
				ringtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if(playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventCategory();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio83857");
				}
			}
			else if(id == R.id.pause) {
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.stop) {
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.prev) {
				if(isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next) {
				if(isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if(playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from the
				// playlist when there is one.
				if((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat) {
				// Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS and back to OFF; a missing
				// playlist counts as OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;						
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;						
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Context-menu items carry the list position as their item id and the action as their group
	 * id, matching the ids that onCreateTrackMenu adds. Item id -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
		// Sound entries first need write-settings permission. Without it, the request is parked,
		// the system screen is offered, and the flow resumes in onActivityResult.
		case 1: // Ringtone
			if (ringtoneEnabled) {
				if(canWriteSettings()) {
					applyWithStoragePermission(1, position);
				}
				else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;
		case 2:	// Notification
			if (notificationEnabled) {
				if(canWriteSettings()) {
					applyWithStoragePermission(2, position);
				}
				else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
		case 3:	// Alarm
			if (alarmEnabled) {
				if(canWriteSettings()) {
					applyWithStoragePermission(3, position);
				}
				else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;
		// Share builds its text from the chosen item and falls back to listening_to with the theme
		// label when that text is empty.
		case 4:	// Share
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String text = buildListeningText(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, ThemeColors.getLabel(this, defaultColor));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if(shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		// Only records the item and opens the progress dialog; onPrepareDialog starts the actual
		// fetch.
		case 6: // Track info
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if(audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO_ID);
				}
			}
			break;
		case 11: // Play file only
			// If the file is available locally, play it. Otherwise, download then play.
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Two separate codes from RequestCodes.next keep the play and load
					// PendingIntents apart from each other and from earlier ones.
					int requestCode = RequestCodes.next();
					Playlist playlist = this.playlist;
					String trackTitle = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
					if(playlist != null) {
						playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX", Radio83857_PlaylistManager.getActionPrefix());
					if(trackTitle != null && !trackTitle.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", trackTitle);
					}						
					// Goes into the play intent as the PLAYLIST_LOAD_INTENT extra and points at
					// this screen's saved playlist file.
					Intent loadIntent = Radio83857_PlaylistManager.buildLoadIntent(this, "Radio83857_playlist.json");
					playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingIntent == null) {
						Toast.makeText(Radio83857.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// A bound cache service gets the play PendingIntent through enqueueDownload.
					// Otherwise the request goes to the service as a DOWNLOAD intent, with
					// AUTOPLAY true and the PendingIntent as AUTOPLAY_INTENT.
					if(audioCacheService != null) {
						audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
					}	
					else {
						Intent txt = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						txt.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
						txt.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
						txt.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(txt);
					}
					getEventCategory();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio83857");
				}
			}
			break;
		// Downloads without playing, through the bound service or through a DOWNLOAD intent with
		// AUTOPLAY false. Live streams and non-downloadable items are ignored.
		case 12: // Download file
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if(audioCacheService != null) {
						audioCacheService.download(audioItem.uri);
					}
					else {
						Intent txt = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						txt.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
						txt.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
						startService(txt);
					}
				}
			}
			break;
		// Cancelling needs the bound service; there is no intent fallback here.
		case 13: // Cancel download
			if(playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if(audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14: // Play online only
		case 15: // Stream online only
			playTrack(position);
			getEventCategory();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio83857");
			break;
		// Pause and stop act only when the chosen row is the current track of the playlist the
		// service holds; any other row is ignored.
		case 16: // Pause
			if(audioService != null && playlist != null) {
				if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.resetPlayer();
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17: // Stop
			if(audioService != null && playlist != null) {
				if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.resetPlayer();
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		// Reset sets the stored progress for the item's URI to 0 through the cache service. It
		// also resets the player when the row is the service's current track, and then redraws the
		// list.
		case 18: // Reset
			if(audioService != null && playlist != null) {
				boolean updated = false;
				if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.resetPlayer();
					audioService.resetPlayer();
					if(audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(position), 0);
					}
					updated = true;
				}
				else if(audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getUri(position), 0);
					updated = true;
				}
				if(updated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached copy, through the bound service or through a DELETE intent.
		case 19: // Delete downloaded file
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if(audioItem != null) {
					if(audioCacheService != null) {
						audioCacheService.deleteFromCache(audioItem.uri);
					}
					else {
						Intent txt = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						txt.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
						startService(txt);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Make sure we always have a broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio83857_activity_title);
		
		// The controls are inflated before the buttons are looked up below; if inflation returns
		// nothing, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}		
		if(stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(defaultColor == -1) {
			defaultColor = ThemeColors.getAccentColor(this);
		}
		
		// Activity restarting, restore track info stuff
		boolean restoringTrackInfo;
		// Restores the info dialog fields and the refresh flags that onSaveInstanceState wrote. A
		// saved pending item counts as restoring the dialog, because its fetch will run again.
		if(icicle != null) {
			restoringTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			trackInfoShowing = restoringTrackInfo;
			lastBadHtml = icicle.getString("LastBad7Html");
			pendingItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
			if(pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = icicle.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if(intent != null && icicle == null) {
			// Activity has just been started, so get track to play
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		
		// Expandable playlists are requested from the manager with a max age of 86,400,000 ms (24
		// hours), or with 0 while an info dialog is showing or being restored. Other playlists are
		// built here from the resource arrays, with repeat OFF and the class name as id, and shown
		// at once.
		if(!Radio83857_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio83857_track_types, R.array.Radio83857_track_files);
			if(playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(!trackInfoShowing && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio83857/radio_playlist_158040_130378_83857";
				expander = expander.addTracks(this, R.array.Radio83857_track_files, R.array.Radio83857_track_titles,
						R.array.Radio83857_track_descriptions, R.array.Radio83857_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else {
			// The manager is busy. Only a fresh start recomputes the flags, since a restart has
			// already restored them, and the spinner is shown if an expansion is running.
			if(icicle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio83857_track_types, R.array.Radio83857_track_files);
				refreshNeeded = playlistExpandable;
			}
			if(Radio83857_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		
		// Ensures that hardware buttons for system volume are used.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			rotation = display.getRotation();
		}
		
		// Passing -1 makes applyToolbarColor take the text colour from the toolbar theme.
		applyToolbarColor(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case DIALOG_TRACK_INFO_ID:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					trackInfoShowing = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					trackInfoShowing = false;
				}
			})
			.create();
		case DIALOG_GETTING_TRACK_INFO_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}
			});
			return(progressDialog);
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshSpinning) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy() {
		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if(audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			result = true;
			break;
		// Saves the scroll position first, then asks the manager to expand the playlist again.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getEventCategory();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio83857");
			Analytics.trackEvent("Radio", "Refresh", null);
			result = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_off:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		// Share text comes from the service while it is active: its now-playing text unless that
		// is the no_track string, plus the current item's URI if shareable. Otherwise it comes
		// from this playlist's current item. When both give nothing, listening_to with the theme
		// label is used.
		case R.id.share:
			String shareText = "";
			if(audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			}
			else if(playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildListeningText(playlist.getCurrentItem());
			}
			if(shareText.length() == 0) {
				shareText = getString(R.string.listening_to, ThemeColors.getLabel(this, defaultColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			result = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		default:
			break;
		}
		if(result) {
			return result;
		}
		if(super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case DIALOG_TRACK_INFO_ID:
			if(trackInfoShowing && trackInfoView != null) {
				TextView textView;
				View heading;
				View line;
				TextView content;
				// Track title
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
													trackInfoTitle :
													getString(R.string.track_has_no_title);
					textView.setText(titleText);
				}
				// Artist
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				content = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (content != null) {
						content.setText(trackInfoArtist);
						content.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (content != null) {
						content.setVisibility(View.GONE);
					}
				}
				// Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				content = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (content != null) {
						content.setText(trackInfoAlbum);
						content.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (content != null) {
						content.setVisibility(View.GONE);
					}
				}
				// Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				content = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (content != null) {
						content.setText(trackInfoYear);
						content.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (content != null) {
						content.setVisibility(View.GONE);
					}
				}
				// Shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (content != null) {
						content.setText(trackInfoShoutcast);
						content.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (content != null) {
						content.setVisibility(View.GONE);
					}
				}
				// Description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				content = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (content != null) {
						content.setText(trackInfoDescription);
						content.setVisibility(View.VISIBLE);
						// The scroll is applied in a posted runnable so that it runs after the
						// dialog has laid out the new text.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (content != null) {
						content.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO_ID:
			// Live streams fetch stream info unless the last fetch for the same URI failed; in
			// that case the dialog opens at once with empty info. A null or empty result records
			// the URI in lastBadHtml before the dialog is shown.
			final AudioItem item1 = pendingItem;
			if(item1 != null) {
				if(item1.type.isLiveStream()) {
					if(isNewBadHtml(item1.uri)) {
						pendingItem = item1;
						StreamInfoTask task = new StreamInfoTask(new TrackInfoListener() {
							@Override
							public void onTrackInfo(StreamInfo streamInfo) {
								if(streamInfo == null || streamInfo == StreamInfo.empty()) {
									lastBadHtml = item1.uri;
								}
								showTrackInfo(item1, streamInfo);
							}
						});
						pendingTask = task;
						task.execute(item1.uri);
					}
					else {
						showTrackInfo(item1, StreamInfo.empty());
					}
				}
				else {
					pendingItem = item1;
					// Files read their tags instead. A null result is treated as empty info, and a
					// blank tag title falls back to the item title.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(StreamInfo info) {
							// The file's tags ("" each when the file cannot be read).
							final StreamInfo tags = (info != null) ? info : StreamInfo.empty();
							final String title = tags.getSongTitle();
							final String album = tags.album;
							final String artist = tags.artist;
							final String year = tags.year;
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
										trackInfoTitle = (title != null && title.length() > 0) ? title : item1.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item1.description;
										trackInfoScrollY = 0;
										trackInfoShowing = true;
										showDialog(DIALOG_TRACK_INFO_ID);
									}
								});
							}
						}
					};
					// Asset items are opened from the app's assets, under the playlist folder when
					// one is set; for example, folder radio and uri a.mp3 give radio/a.mp3. If the
					// file cannot be opened, the dialog still appears, showing only the item title
					// and description.
					if(item1.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
							String path = item1.uri;
							String folder = playlist != null ? playlist.folder : null;
							if(folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(afd);
						}
						catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
										setStreamTrackInfo(item1, null);
										trackInfoScrollY = 0;
										trackInfoShowing = true;
										showDialog(DIALOG_TRACK_INFO_ID);
									}
								});
							}
						}
					}
					else {
						// Any other item is read remotely from its URI.
						RemoteInfoTask task = new RemoteInfoTask(listener);
						pendingTask = task;
						task.execute(item1.uri);
					}
				}
			}
			else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed.
				if(handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					});
				}
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio83857_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);			
		if(pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if(trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// cacheBound takes the result of bindService, so a failed bind is tried again on the
			// next start.
			cacheBound = bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if(audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if(setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		if(playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158040.Radio83857.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app158040.Radio83857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app158040.Radio83857.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app158040.Radio83857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app158040.Radio83857.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		updatePlaybackUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if(playlistExpandable && !Radio83857_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if(serviceBound || serviceStarted){
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		if(toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio83857_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * The parameter shadows the defaultColor field. With -1, the colour is the toolbar theme's
	 * text colour, and if that theme attribute does not resolve, themeColor keeps its previous
	 * value. That colour then tints play, pause and stop and colours the title and time text.
	 */
	private void applyToolbarColor(int defaultColor) {
		if(defaultColor == -1) {
			int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				themeColor = defaultColor;
			}
		} else {
			themeColor = defaultColor;
		}
		
		accentColor = themeColor;
		
		// Recolor music controls
		int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if(imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * First permission step: records the request and the position, then asks before opening the
	 * system write-settings screen for this package. The answer comes back through
	 * onActivityResult with code 50; declining or cancelling drops the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int type) {
		this.requestCode = requestCode;
		ringtoneType = type;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev130378.app158040"));
					startActivityForResult(intent, 50);
					break;
				default:
					Radio83857.this.requestCode = -1;
					ringtoneType = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Radio83857.this.requestCode = -1;
				ringtoneType = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	
	/**
	 * Before API 23 there is no separate write-settings permission, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	private void setCurrentTimeText(String string) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(string);
		}
	}
	
	/**
	 * Also records the text in statusText so it survives a restart.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Marks the position as current, then starts it through the service if the adapter has an item
	 * there and the service reference is set. trackTitleView is cleared so that updatePlaybackUi
	 * fetches the new now-playing text, because it sets the title only while that view is null. If
	 * serviceBound is still false, the play intent is also used to bind, and the UI update is left
	 * to the connection callback.
	 */
	private void playTrack(int position) {
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem selected = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if(selected != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.resetPlayer();
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if(!serviceBound) {
				serviceStarted = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}
	
	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
	 * listIndex that savePlaylistState stored. A deferred auto-play runs here only when the
	 * service is stopped, or paused on a different playlist, and autoPlayTrack is cleared whether
	 * or not it played. Without a service reference, the request waits for the connection
	 * callback.
	 */
	private void refreshPlaylistView() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio83857));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if(!pendingAutoPlay) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}
	
	/**
	 * A named preferences file, separate from the per-activity getPreferences file that holds the
	 * list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if(mode == null) {
			if(playlist != null) {
				return playlist.shuffleMode;
			}
			if(audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, together with the
	 * playlist's state name and current index.
	 */
	private void savePlaylistState() {
		if(layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisible);
					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True whenever the service holds a playlist isSameAs this one, whether or not it is playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private static String getEventCategory() {
		return "Radio".toLowerCase() + "_event";
	}
	
	private void startRefreshProgress() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}
	
	private void stopRefreshProgress() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}
	
	/**
	 * Acts only while the service holds this playlist. The title is refreshed only when
	 * trackTitleView is null, and the progress runnable is removed before it is posted again, so
	 * at most one copy is queued on this view.
	 */
	private void updatePlaybackUi() {
		if(audioService != null && isPlayingThisPlaylist()) {
			if(audioService.isActive()) {
				if(trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if(audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Seeds the manager with an empty playlist that carries the name, modes and id, then asks it
	 * to fill the playlist from the resource arrays and save it to the JSON file. The spinner runs
	 * until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio83857.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio83857_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio83857/radio_playlist_158040_130378_83857";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio83857_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83857_track_files);
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83857_track_titles);
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83857_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83857_track_types);
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio83857_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshProgress();
	}
	
	/**
	 * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand instead.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio83857.PlaylistManager.action.LOAD", null, this, Radio83857_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio83857_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);		
		startService(intent);
	}
	
	/**
	 * The playlist is handed over through a static setter before the service starts, since only
	 * the file name travels in the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio83857.PlaylistManager.action.SAVE", null, this, Radio83857_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio83857_playlist.json");
		Radio83857_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	public final void onItemClick(int position) {
		// Row taps with a negative position are ignored.
		if(position < 0) return;
		
		playTrack(position);
		getEventCategory();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio83857");
	}
	
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev130378.app158040.Radio83857.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is computed before the playlist is replaced, so it compares the
				// service playlist with the old one. The repeat mode is kept from the old
				// playlist, with getRepeatMode as fallback, and the loaded playlist is saved again
				// after it is shown.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loaded = Radio83857_PlaylistManager.getCurrentPlaylist();
				if(loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if("com.mivorio.dev130378.app158040.Radio83857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if("com.mivorio.dev130378.app158040.Radio83857.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption for an expanded playlist, but without the save, and the spinner
				// stops even if no playlist came back.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expanded = Radio83857_PlaylistManager.getCurrentPlaylist();
				if(expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
				return;
			}
			// Only ERROR broadcasts are examined. A STATUS that is not a PlaylistStatus name makes
			// valueOf throw, and only ERROR_EXPANDING stops the spinner.
			if(!"com.mivorio.dev130378.app158040.Radio83857.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev130378.app158040.Radio83857.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
				if(status != null) {
					switch(PlaylistStatus.valueOf(status)) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every player broadcast is ignored while the service holds some other playlist.
			if(!isPlayingThisPlaylist()) {
				return;
			}
			if("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
				// STATE must name an AudioService.PlaybackState; a null or unknown string throws from
				// valueOf.
				switch(AudioService.PlaybackState.valueOf(state)) {
				// Preparing shows the new title and the pause button and resets the time. Stopped
				// clears the progress and, unless it already shows no_track, the title. Playing
				// restarts progress updates, and Paused starts blinking. Every state change then
				// redraws the list.
				case Preparing:
					if(audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
				int position = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
				if(seekBar != null) {
					seekBar.setProgress(position);
				}
				setCurrentTimeText(TimeFormatter.format(position));
				return;
			}
			// An empty or missing text shows no_track. A non-empty text is blanked while the
			// service is stopped and the title does not already show no_track.
			if("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
				if(text != null && text.length() != 0) {
					if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// Error messages replace the title text.
			if(!"com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
				if(message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	// Brings the cache states of the playlist items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Activity whose fields are read in the background; it must be set before execute.
		 */
		Radio83857 owner;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean updated = false;
			
			Playlist playlist = owner.playlist;
			if (playlist != null && owner.audioCacheService != null) {
				boolean hasWifi = NetworkState.isAvailable();
				boolean cancelQueued = NetworkState.isDownloadAllowed();
				
				// With the player present, QUEUED entries are downloaded when
				// NetworkState.isDownloadAllowed() is true. PLAYING or STREAMING entries that are
				// not the service's current item become STOPPED. The current item is set to
				// STREAMING, PLAYING or PAUSED from the player. When the service holds another
				// playlist, the current item is AudioItem.empty(), so no row matches.
				if(owner.audioService != null) {
					boolean playlistSame = playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem audioItem = playlistSame ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int n = playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if(item != null) {
							String filePath = item.uri;
							boolean path7Match = item.isSameAs(audioItem);
							
							if(owner.audioCacheService.isTracked(filePath)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(filePath);
								if(cacheItem.cached) {
									if(!(hasWifi && owner.cachedFileExists(cacheItem.fileName))) {
										owner.audioCacheService.setItemFlag(filePath, false);
										updated = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(hasWifi && owner.cachedFileExists(cacheItem.fileName)) {
										owner.audioCacheService.setItemFlag(filePath, true);
									}
									else {
										owner.audioCacheService.setItemState(filePath, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								if(cancelQueued && state == CacheItem.CacheState.QUEUED) {
									if(item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.download(item.uri);
									}
								}
								else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistSame || !path7Match)) {
									owner.audioCacheService.setItemState(filePath, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							
							if(playlistSame && path7Match) {
								if(owner.audioService.isPlaying()) {
									CacheItem.CacheState newState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									owner.audioCacheService.setItemState(filePath, newState);
									updated = true;
								}
								else if(owner.audioService.isPaused()) {
									owner.audioCacheService.setItemState(filePath, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else {
					// Without the player, only the cached flag and the DOWNLOADED state are
					// reconciled.
					int n = playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if(item != null) {
							String filePath = item.uri;
							if(owner.audioCacheService.isTracked(filePath)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(filePath);
								if(cacheItem.cached) {
									if(hasWifi && owner.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									owner.audioCacheService.setItemFlag(filePath, false);
								}
								else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if(hasWifi && owner.cachedFileExists(cacheItem.fileName)) {
										owner.audioCacheService.setItemFlag(filePath, true);
									}
									else {
										owner.audioCacheService.setItemState(filePath, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			
			return new Boolean(updated);
		}
		
		@Override
		protected final void onCancelled() {}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if(!isCancelled() && updated && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
