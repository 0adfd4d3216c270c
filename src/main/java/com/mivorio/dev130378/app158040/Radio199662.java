/*
 * Shows a radio playlist and drives playback by sending intents to a bound AudioService, whose
 * broadcasts update the title, time and play/pause buttons. The playlist is built at once from
 * resource arrays, or loaded or expanded by the Radio199662_PlaylistManager service, whose
 * broadcasts swap in the new list and reconcile it with the audio service's copy. onStart binds
 * the audio and cache services and registers three local receivers; onStop saves an expandable
 * playlist, cancels the cache sync, unbinds and unregisters. A per-track context menu offers track
 * info fetched in the background, ringtone, notification or alarm setting after permission steps,
 * sharing and cache actions.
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
 * Radio activity: lists the tracks of its playlist and controls playback through the AudioService.
 */
public class Radio199662 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackMenuListener {
	
	private static boolean enabled = true;
	/**
	 * Static, so one helper serves every instance; isParentReachable asks it about this activity
	 * with the "material" key.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainedForConfigChange;
	
	/**
	 * The list this screen shows. It is null until onCreate builds it or a PLAYLIST_LOADED or
	 * PLAYLIST_EXPANDED broadcast delivers it. It can be replaced by the service's own instance
	 * when both describe the same tracks, so it and the service may share one object.
	 */
	private Playlist playlist;

	/**
	 * Stays -1 until onCreate reads the theme accent color. It is later passed to
	 * ThemeColors.getLabel to build the fallback share text when no track text is available.
	 */
	int brandingId = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * The last text given to setTrackTitle, kept even when no title view exists. It is saved and
	 * restored with the instance state, and the Stopped and now-playing handlers compare it with
	 * the no_track string before blanking the title.
	 */
	private String statusText;
	/**
	 * True when the track resources must be expanded by the playlist manager. This decides whether
	 * onCreate asks for a load, onStop saves, and onRestart reloads or re-expands.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept or removed. It is saved
	 * across recreation because a restored activity may skip the check in onCreate.
	 */
	private boolean needRefreshAction;

	private AudioService audioService;

	private Toast toast = null;

	/**
	 * These request codes double as pending action types: FILE_SAVE_PERMISSION means ringtone,
	 * FILE_SAVE_PERMISSION_FROM_DIALOG means notification, and the literal 3 used elsewhere means
	 * alarm. handleStoragePermission, onRequestPermissionsResult and the context menu all switch
	 * on the same three values, so the values must stay distinct.
	 */
	private static final int FILE_SAVE_PERMISSION = 1;
	private static final int FILE_SAVE_PERMISSION_FROM_DIALOG = 2;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Both are -1 when nothing is pending. They carry the chosen sound type and track across the
	 * permission dialogs, the settings screen and the permission request, so the result handlers
	 * know what to set. Every ending path resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again whenever that item is
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh spinner was asked for before the menu item existed.
	 * onCreateOptionsMenu replays the request, and the flag is saved in instance state as
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	/**
	 * When set and no explicit autoPlayTrackIndex is waiting, the first track is played once the
	 * service connects or the list is built. Both paths clear the flag after one attempt.
	 */
	private boolean startPlaybackPending;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The inflated body of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * True while dialog 2 should be on screen. It is cleared by the dialog's OK button or by
	 * cancel, and restored from instance state.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the description area. It is reset to 0 for each new dialog, read from the
	 * live view on save, and reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null only while a fetch is under way and is
	 * saved as GettingTrackInfo, so a recreated activity can restart the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info task. onDestroy and the progress dialog's cancel listener cancel it, and
	 * each callback nulls it once results arrive.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Compared with an item's uri in differsFromLastBadHtml; when the two are equal, stream info
	 * is not fetched again and the dialog opens with empty server info. It is saved and restored
	 * as LastBad7Html. Being volatile, a write from any thread is seen by the main thread.
	 */
	volatile String lastBadTrackInfoHtml;

	/**
	 * Passed to applyToolbarColor to ask it to resolve the color from the toolbar theme.
	 */
	private static final int TOOLBAR_COLOR_NOT_READY = -1;
	/**
	 * Initial value of both color fields, kept distinct from TOOLBAR_COLOR_NOT_READY. The fields
	 * keep it when the toolbar theme attribute cannot be resolved.
	 */
	private static final int TOOLBAR_COLOR_NOT_SET = -536870913;
	private int toolbarColor = TOOLBAR_COLOR_NOT_SET;
	private int toolbarAccentColor = TOOLBAR_COLOR_NOT_SET;
	/**
	 * Created each time the cache service connects, and cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * audioServiceBound turns true only in onServiceConnected. audioServiceStarting turns true as
	 * soon as bindService is called, so a second onStart before the connection arrives does not
	 * bind again. onStop clears both after unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarting = false;
	private AudioCacheService audioCacheService;
	/**
	 * Holds the return value of bindService, so a failed bind leaves it false and onStop does not
	 * unbind.
	 */
	private boolean cacheBound;
	private AsyncLoader audioCacheTask;
	/**
	 * The ringtone, notification and alarm entries start disabled and share starts enabled.
	 * onCreateTrackMenu adds an entry only when its flag is set, and onContextItemSelected checks
	 * the flag again before acting.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Background color of the player controls, taken from onToolbarSwatchReady.
	 */
	private int swatchColor;		// Color swatch for control background

	/**
	 * Flipped on every blink tick, so the view is shown and hidden on alternate ticks.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created while the activity is constructed, so runnables posted to it run on that thread's
	 * looper. Track info results use it to reach the UI.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * A 0-based track index taken from the AutoPlayTrack extra on a fresh start, or -1. It is
	 * played once the service connects or the list is built, then reset to -1 so it plays only
	 * once.
	 */
	private int autoPlayTrackIndex = -1;

	// Blinks the current time while playback is paused
	private BlinkController timeBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each tick reads the flag before flipping it, so a tick that starts with the flag
			// false hides the time and the next tick shows it again.
			if (currentTimeView != null) {
				if (timeBlinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time text from the service position. A position of -1 is shown as
	 * "0:00". It reposts itself every 1000 ms only while the service is playing, so the loop ends
	 * on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;

			if (seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}

				// Re-arming only while playing keeps a single one-second loop alive;
				// refreshPlaybackUi removes pending callbacks before starting it again.
				if (audioService.isPlaying())
					seekBar.postDelayed(this, 1000);
			} else {
				// With no seek bar, the time text alone is updated and the loop reposts on the
				// time view.
				int pos = audioService.getPosition();
				if (pos != -1) {
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					currentTimeView.postDelayed(this, 1000);
			}
		}
	};


	/**
	 * Builds the listening_to text for sharing. Example: title "Song", artist "A", no album and
	 * year "1999" give "Song (A, 1999)", and a remote item adds a space and its uri. With no title
	 * the uri alone is used; with neither, an empty string is returned.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				String title2 = title;

				// Since we may have all or some artist/album/year fields..
				if (haveArtist || haveAlbum || haveYear) {
					title2 += " (";
					// Artist, album and year are joined with ", " inside one pair of parentheses;
					// for example title "Song", album "LP", year "2001" and no artist give "Song
					// (LP, 2001)".
					if (haveArtist) {
						title2 += artist;
						if (haveAlbum) {
							title2 += ", " + album;
						}
						if (haveYear) {
							title2 += ", " + year;
						}
					} else if (haveAlbum) {
						title2 += album;
						if (haveYear) {
							title2 += ", " + year;
						}
					} else if (haveYear) {
						title2 += year;
					}
					title2 += ")";
				}

				// Remote items also get their address appended
				if (item.isRemote()) {
					// The title is non-empty on this branch, so a remote item always gets a space
					// between its text and its uri, as in "Song (A) " followed by the uri.
					trackText = (title2.length() > 0 ? title2 + " " : title2) + item.uri;
				}
				else {
					trackText = title2;
				}
			}
			else {
				// With no title, the uri stands in for the whole text, with no details added.
				String trackTitle = item.uri;
				if (trackTitle != null && trackTitle.length() > 0) {
					trackText = item.uri;
				}
			}
		}

		// Wrapping is skipped for empty text, so callers can test for length 0 and supply their
		// own fallback.
		String radioText = trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
		return radioText;
	}


	/**
	 * Records the pending action, then either asks for WRITE_EXTERNAL_STORAGE (showing a rationale
	 * dialog first when the platform says one is due) or, if the permission is already granted,
	 * calls setAsRingtone at once and clears the pending values. A request returns through
	 * onRequestPermissionsResult with the type as its request code, which routes it to the
	 * matching sound type.
	 */
	private void handleStoragePermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The same listener serves both buttons: positive makes the request, and
						// anything else drops the pending action.
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio199662.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// No rationale is due, so the system prompt is shown directly; the pending values
				// stay set until onRequestPermissionsResult clears them.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
			}
		}
		else {
			// We already have permission, so go ahead with full processing
			switch (pendingPermissionType) {

				case FILE_SAVE_PERMISSION:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case FILE_SAVE_PERMISSION_FROM_DIALOG:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}


	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
	 * through unchanged; callers pass one day or 0. The answer comes back to
	 * PlaylistManagerReceiver as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED,
	 * which starts an expansion through refreshPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio199662.PlaylistManager.action.LOAD", null, this, Radio199662_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio199662_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}


	/** The fetch is over once its progress dialog is gone: no task or item is pending any more. */
	void resetTrackInfoCancelled() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/** A new track info dialog opens scrolled to the top. */
	void resetProcessingShowTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Reached from StreamInfoCallback on success or error, and from onPrepareDialog when the uri
	 * matches the last bad one. Fetch state is cleared at once, but the view work is posted to
	 * mainHandler, so it runs on the activity's thread even when the callback arrives elsewhere.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Dialog 3 is removed rather than dismissed, so the next showDialog(3) builds
					// a fresh progress dialog through onCreateDialog.
					removeDialog(3);

					// Build the message
					String shoutcastMessage = "";
					// An empty result is detected by identity with StreamInfo.empty(); in that
					// case the title is the item title alone and there is no server section.
					if (info != null && info != StreamInfo.empty()) {
						String lineSep = System.getProperty("line.separator");

						// Shoutcast/Icecast info
						String serverTitle = info.getSongTitle();
						// The server's song title goes under the item title after a blank line,
						// for example "Radio X", then an empty line, then "Tune"; an empty server
						// title leaves just "Radio X".
						if (serverTitle.length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Server lines are joined by the platform line separator: online or
						// offline (online when streamStatus is non-zero), current and unique
						// listeners, peak, maximum and bitrate.
						shoutcastMessage = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcastMessage;
					// Streams carry no artist, album or year here, so these are blanked and
					// onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					// The analytics label records whether this uri differs from the last bad one.
					boolean differsFromLast = differsFromLastBadHtml(item.uri);
					Analytics.trackEvent("Radio", "Show Track Info", differsFromLast ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}


	/**
	 * A null uri counts as not differing. For example, with no stored value and uri "a", this
	 * returns true; with a stored "a" and uri "a", it returns false.
	 */
	private boolean differsFromLastBadHtml(String uri) {
		return (uri != null && !uri.equals(lastBadTrackInfoHtml));
	}


	/**
	 * The mode is applied to the activity's playlist and to the service's playlist, which may be a
	 * different object, then stored as PLAYLIST_MODE in the audio preferences with a synchronous
	 * commit. Menu callers pass a null message, so no toast is shown for them.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// Update current playlist, if it exists
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		// Update the playlist being used by the audio service, if there is one
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		android.content.SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			android.content.SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}


	/**
	 * Works like setShuffleMode, but the service is updated through its own setRepeatMode, and the
	 * mode name is stored as REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		android.content.SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			android.content.SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}


	/**
	 * Both buttons call the same listener, which tells them apart by its which argument.
	 * Dismissing with back calls cancelCallback instead, so callers must reset pending state in
	 * both places.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, callback)
				.setNegativeButton(android.R.string.cancel, callback)
				.setOnCancelListener(cancelCallback)
				.create()
				.show();
	}

	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder hands over the service through a reference whose target may be null,
			// which is why every later step checks audioService.
			audioService = (AudioService) ((ServiceBinder)iBinder).serviceReference.get();
			audioServiceBound = true;

			// The UI is refreshed first from whatever the service is already doing.
			// refreshPlaybackUi does nothing unless this playlist is the service's playlist.
			refreshPlaybackUi();
			
			// Reopening while this playlist is paused restarts the blinking time display.
			if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (timeBlinker != null)
					timeBlinker.start();
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();		// May be null

				// If there is an active playlist in progress loaded into the audio service, use it
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Does it contain items from the current files?
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Finish the pending Play Track
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; the audioService reference itself is dropped in onDestroy.
			audioServiceBound = false;
		}
	};

	
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// After connecting, the cache service is pointed at its data files, then a
			// CacheSyncTask reconciles cached states with the playlist. onStop cancels that task.
			audioCacheService = (AudioCacheService) ((ServiceBinder)iBinder).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.prefetch("Radio199662_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio199662.this;
			cacheSyncTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			audioCacheTask = null;
		}
	};


	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing behind it. Null or empty text is ignored.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}


	/**
	 * For TOOLBAR_COLOR_NOT_READY, the text color of the toolbar theme is resolved and stored. If
	 * the theme attribute is missing, the stored color keeps its previous value, initially
	 * TOOLBAR_COLOR_NOT_SET. Any other argument is stored as given. The accent is then derived,
	 * and the play, pause and stop icons plus the title and time texts are tinted.
	 */
	private void applyToolbarColor(int toolbarColor) {
		if (toolbarColor == TOOLBAR_COLOR_NOT_READY) {
			int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				this.toolbarColor = toolbarColor;		// Save as resolved color
			}
		}
		else {
			this.toolbarColor = toolbarColor;
		}

		// Without a toolbar theme, the accent simply equals the main color.
		toolbarAccentColor = this.toolbarColor;
		int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			toolbarAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.toolbarColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(this.toolbarColor);

		TextView curTime = (TextView)findViewById(R.id.time_current);
		if (curTime != null)
			curTime.setTextColor(this.toolbarColor);

		ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and
	 * telephony when the type is ringtone. Each failure shows a long toast and stops. On success
	 * the item, its folder and the type go to SetRingtoneService. The type must be one of the
	 * three RingtoneManager constants, because getRingtoneTypeName throws for anything else.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			AudioItem item = null;
			if (playlist != null) {
				// Make sure we can do this
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					// Devices without a phone radio may still set notification and alarm sounds,
					// only not a ringtone.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	
	/**
	 * The time view is looked up once and cached; while it cannot be found, the text is dropped.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	
	/**
	 * Marks the index as current, then takes the item from the adapter. Nothing is started if no
	 * item comes back or the service is not connected. The play action goes through startService,
	 * so playback does not depend on this activity's binding.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				// Start up the audio player service and start playing
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", index);
				startService(serviceIntent);

				// Clearing the cached title view makes refreshPlaybackUi read the new now-playing
				// text, since it only sets the title when this reference is null.
				trackTitleView = null;	// Clear Track Title (TextView may be changing)
				// If the service is running but not yet bound, the UI is refreshed later from
				// onServiceConnected instead of here.
				if (!audioServiceBound) {
					// Until the service gets through startup and bind, we don't update anything
					audioServiceStarting = true;

					// Bind to service to get status events
					bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					// Update UI
					refreshPlaybackUi();
				}
			}
		}

	}

	
	/**
	 * The text is stored before the view lookup, so the status survives into saved state even when
	 * the title view does not exist yet.
	 */
	private void setTrackTitle(String value) {

		statusText = value;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(value);
	}

	
	/**
	 * Maps a RingtoneManager type to its display name for error messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}


	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}


	// Schedule expanding of the playlist
	private void refreshPlaylist() {
		// Builds an empty playlist shell (fixed name, automatic source, the current play order,
		// repeat off, and the class name as id), publishes it as the manager's current playlist,
		// then sends EXPAND with the track resource arrays and SAVE_AFTER_EXPANDING. The spinner
		// started here stops on PLAYLIST_EXPANDED or ERROR_EXPANDING, and the receiver puts the
		// previous repeat mode back over the OFF set here.
		Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio199662.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio199662_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.name = "Radio199662/radio_playlist_158040_130378_199662";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Playlist p2 = expander.build();
		Radio199662_PlaylistManager.setCurrentPlaylist(p2);

		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio199662_track_files);
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio199662_track_titles);
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio199662_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio199662_track_types);
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio199662_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshProgress();
	}


	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. It restores the
	 * scroll position saved as "listIndex", then handles a pending autoplay. Playback starts only
	 * when the service is stopped, or paused on a different playlist. For example, if the service
	 * is playing anything, it is neither stopped nor paused, so nothing starts, yet the pending
	 * flags are still cleared.
	 */
	void updateTrackList() {

		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio199662);

			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore saved scroll state
		android.content.SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		// If a track is supposed to start playing..
		if (playlist != null && audioService != null) {
			boolean isActive = false;

			if (autoPlayTrackIndex >= 0) {
				isActive = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				startPlaybackPending = false;
			}
			else if (startPlaybackPending) {
				isActive = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
					playTrack(0);
				}
				startPlaybackPending = false;
			}
		}
	}


	/**
	 * A named preferences file, separate from the activity's own getPreferences file, holding
	 * PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev130378.app158040.AudioActivity", MODE_PRIVATE);
	}


	/**
	 * The order comes from the activity's playlist first, then from the service, and is SEQUENTIAL
	 * when neither exists.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode order = null;
		if (order == null) {
			if (playlist != null)
				order = playlist.shuffleMode;
			else if (audioService != null)
				order = audioService.getShuffleMode();
			else
				order = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return order;
	}

	// Saves list position and player state
	private void savePlaybackState() {
		int listIndex = 0;
		if (layoutManager != null) {
			// -1 means no row is fully visible, for instance in an empty list, and is stored as 0
			// so the restore scrolls to the top.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			android.content.SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				android.content.SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
		
					// The playback state name and current index are written only when a playlist
					// exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service exists and its playlist describes the same tracks as ours. This
	 * gates UI refreshes, blinking and every AudioServiceReceiver broadcast.
	 */
	private boolean isPlaylistActive() {
		boolean active = false;

		if (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist())) {
			active = true;
		}
			
		return active;
	}


	/**
	 * From API 23 (M) the write-settings permission must be granted on a system screen; earlier
	 * versions always report true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}


	/**
	 * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE returns
	 * false, which hides the ringtone menu entry and blocks ringtone setting.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}


	// Front end method to show progress animation in Reload button
	private void startRefreshProgress() {

		// If we can't do that now, leave a note that we need to
		if (refreshMenuItem != null) {
			// Expanding the refresh item's action view shows the progress indicator, and the
			// request is marked as handled.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
		else {
			// Without a menu item yet, the request is remembered and onCreateOptionsMenu replays
			// it.
			refreshInProgress = true;
		}
	}


	private void stopRefreshProgress() {

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Cleared even without a menu item, so a later onCreateOptionsMenu does not restart the
		// spinner.
		refreshInProgress = false;
	}


	// Can be run during or after onCreate for things like service bind or expand/load/save callbacks
	private void refreshPlaybackUi() {
		// Only the service's own playlist drives this screen, so another playlist's playback
		// leaves the controls unchanged.
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				// A title already on screen is kept; playTrack and onStop clear the reference to
				// force a fresh read.
				if (trackTitleView == null) {
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}	// If not null, just leave what we have there

				int timePos = audioService.getPosition();
				setCurrentTimeText((timePos != -1) ? TimeFormatter.format(timePos) : "0:00");

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// Removing before posting keeps a single update loop even when this runs
						// several times in a row.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else {
				setCurrentTimeText("0:00");
			}

			// Check Play/Pause buttons state
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}


	/**
	 * The pause button shows only while the service plays this playlist; in every other case play
	 * shows. Exactly one of the two is visible whenever both views exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isCurrent = isPlaying && isPlaylistActive();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null) {
			if (isCurrent)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null) {
			if (isCurrent)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}


	/**
	 * Stores the pending action and asks, through showPermissionDialog, to open the system
	 * write-settings screen for this package. The result arrives in onActivityResult under
	 * REQUEST_WRITE_SETTINGS, which continues with handleStoragePermission if access was granted.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		this.pendingPermissionType = type;
		this.pendingTrackIndex = trackIndex;

		// Ask for the permission to modify system settings
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The screen opens for the package named in this uri, which must
								// be this app's package for canWriteSettings to change.
								intent.setData(Uri.parse("package:com.mivorio.dev130378.app158040"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;

							default:
								Radio199662.this.pendingPermissionType = -1;
								Radio199662.this.pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * The playlist is handed to the manager through its static current playlist before the SAVE
	 * intent is sent, so the service saves this exact list. The PLAYLIST_SAVED reply needs no
	 * action.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio199662.PlaylistManager.action.SAVE", null, this, Radio199662_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio199662_playlist.json");
		Radio199662_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}



	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio199662_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return (parentChecker.isReachable(this, "material"));
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Steps run in order: super, toolbar title, the control bar inflated from its stub, button
		// listeners, the recycler, restore of saved state, the launch intent, and then obtaining
		// the playlist.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio199662_activity_title);

		// Instantiate content controls and show/hide them as necessary
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// With NO_ID, the inflated view keeps the id given in its own layout rather than
			// taking the stub's id.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that content changes do not alter its size, sparing
		// full relayouts on updates.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (brandingId == -1)
			brandingId = ThemeColors.getAccentColor(this);

		// True when the track info dialog is being restored
		boolean restoringTrackInfo = false;
		// A saved state means the activity is being recreated, so dialog contents, status and
		// refresh flags come back from the bundle.
		if (savedInstanceState != null) {
			// Restore TrackInfo dialog box
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pending item means a fetch was interrupted, so dialog 3 is treated as
			// restoring and the fetch runs again.
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				restoringTrackInfo = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Restore status
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check for an incoming intent request to play a specific file
		Intent intent = getIntent();
		// The autoplay index is read only on a fresh start, so recreation after rotation does not
		// replay it.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);		// 0-based index
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;

		// If the manager is idle, an expandable playlist is requested from it; otherwise the list
		// is built synchronously from the resource arrays and shown at once.
		if (!Radio199662_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio199662_track_types, R.array.Radio199662_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;		// One day, or a fresh load while track info is restored
				loadPlaylist(maxAgeMillis);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio199662/radio_playlist_158040_130378_199662";
				Playlist.PlaylistExpander tracks = builder.addTracks(this,
					R.array.Radio199662_track_files,
					R.array.Radio199662_track_titles,
					R.array.Radio199662_track_descriptions,
					R.array.Radio199662_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaybackOrder();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = this.getClass().getName();

				playlist = tracks.build();
				updateTrackList();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio199662_track_types, R.array.Radio199662_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion in progress shows the spinner, or leaves a note for the menu if it is
			// not ready yet.
			if (Radio199662_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// Volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// The default color is resolved from the theme until a swatch arrives through
		// onToolbarSwatchReady.
		applyToolbarColor(TOOLBAR_COLOR_NOT_READY);		// Resolve and apply the default toolbar color
	}


	@Override
	protected void onDestroy() {

		// Cancelling the info task and dropping references keeps late results from touching this
		// instance; unbinding already happened in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}


	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is re-read on every start.
		playbackMode = PodcastPreferences.getPlayerType(this);

		// The bind uses the START action with a PLAYER_TYPE extra. BIND_AUTO_CREATE creates the
		// service if needed, and onServiceConnected then wires the playlist.
		if (!audioServiceBound && !audioServiceStarting) {
			audioServiceStarting = true;

			Intent audioServiceIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
			bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
					AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter filter;
		
		// Each receiver is registered only while its field is null, and onStop unregisters and
		// nulls it, so registrations stay paired. LocalBroadcastManager delivers only broadcasts
		// sent within this process.
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app158040.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if (setRingtoneReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev130378.app158040.Radio199662.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app158040.Radio199662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app158040.Radio199662.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app158040.Radio199662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app158040.Radio199662.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		
		// On a first start audioService is still null and this does nothing; after a restart it
		// syncs with the connected service.
		refreshPlaybackUi();
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save playlist if necessary
		if (playlistExpandable) {
			// Saving is skipped while the manager is already saving or expanding.
			if (!Radio199662_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind still in progress, because bindService was already called
		// for it.
		if (audioServiceBound || audioServiceStarting) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarting = false;
		}

		if (cacheBound) {
			unbindService(audioCacheConnection);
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

		// Dropping these references makes the next start look the views up again and reread the
		// now-playing title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}


	@Override
	protected void onUserLeaveHint() {
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is pinned to the action bar with its icon; otherwise it is removed.
		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a spinner requested earlier
		// is replayed now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				startRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}


	@Override
	protected void onToolbarSwatchReady(final int swatch, final int accent) {
		// The control bar background changes only for a real swatch; the accent is applied either
		// way, and NOT_READY makes applyToolbarColor resolve the theme color.
		if (swatch != TOOLBAR_COLOR_NOT_READY) {
			swatchColor = swatch;

			LinearLayout containerView = (LinearLayout)findViewById(R.id.music_controls);
			if (containerView != null) {
				containerView.setBackgroundColor(swatchColor);
			}
		}

		// Apply toolbar color to the player controls
		applyToolbarColor(accent);
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater inflater = null;

		switch(id) {
			// Dialog 2 shows track info. Its view is kept in trackInfoView, and both OK and cancel
			// clear showingTrackInfo, so saved state will not reopen it.
			case 2:
				inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();

				break;

			// Dialog 3 is the indeterminate progress dialog shown while info is fetched.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the dialog cancels the running task and removes the dialog,
						// so the next request builds a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;

				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// This runs each time the dialog is shown. Case 2 copies the stored fields into the view;
		// case 3 starts the fetch.
		switch(id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
						tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section (heading, divider and text) is shown only when its string is
					// non-empty and hidden otherwise; the same rule repeats for album, year,
					// server info and description.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView tv2 = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (tv2 != null) {
							tv2.setText(trackInfoDescription);
							tv2.setVisibility(View.VISIBLE);

							// Restore the saved scroll position once the view is laid out
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								final ScrollView scrollView2 = scrollView;
								// Scrolling is posted so it runs after layout, when the
								// description height is known.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView2.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (tv2 != null)
							tv2.setVisibility(View.GONE);
					}
				}

				break;

			case 3:
				// The item comes from the context menu, or from saved state after recreation,
				// which restarts the fetch.
				AudioItem infoItem = pendingTrackInfoItem;
				if (infoItem != null) {
					if (infoItem.type.isLiveStream()) {
						// Live streams query their server by uri; a uri equal to the last bad one
						// skips the query and shows the dialog with empty info at once.
						if (differsFromLastBadHtml(infoItem.uri)) {
							this.pendingTrackInfoItem = infoItem;
							StreamInfoCallback streamCallback = new StreamInfoCallback(this, infoItem);
							StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{infoItem.uri});
						}
						else {
							showTrackInfo(infoItem, StreamInfo.empty());
						}
					} else {
						this.pendingTrackInfoItem = infoItem;
						TrackInfoCallback infoCallback = new TrackInfoCallback(this, infoItem);
						// Assets are read through a file descriptor; other items use
						// RemoteInfoTask with the uri. Both report to TrackInfoCallback.
						if (infoItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
							trackInfoTask = assetTask;
							try {
								String filename = infoItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// For example, folder "tracks" and uri "a.mp3" open
								// "tracks/a.mp3"; a null or empty folder uses the uri as it is.
								if (folder != null && folder.equals("") == false)
									filename = folder + "/" + filename;

								AssetFileDescriptor afd = getAssets().openFd(filename);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (mainHandler != null) {
									mainHandler.post(new AssetErrorCallback(this, infoItem));
								}
								break;
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{infoItem.uri});
						}
					}
				}
				else {
					// Without an item there is nothing to fetch, so the progress dialog is removed
					// and a toast explains why.
					if (mainHandler != null) {
						mainHandler.post(new MissingItemCallback(this));
					}
					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		// The list position and player state are saved on every pause, so they survive even if the
		// process is then killed.
		savePlaybackState();
		retainedForConfigChange = false;
	}


	/**
	 * Marks that the instance is going away for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Track info dialog
		if (pendingTrackInfoItem != null) {
			// A pending item is saved only while a fetch is running; onCreate uses it to restart
			// the fetch.
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadTrackInfoHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view, since trackInfoScrollY is not kept up to date
		// while the user scrolls.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index) {
		// Each entry's group id encodes the action and its item id the track index, which
		// onContextItemSelected reads back. Track info is offered only when the item exists, while
		// the header falls back to a generic title.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Intent intent;

		// The menu item id carries the track index; -1 goes straight to the superclass.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 6:		// Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;

				// With settings access, storage permission follows directly; otherwise the
				// write-settings screen comes first. On API 23 and later without access, the chain
				// is the dialog, the settings screen, onActivityResult, handleStoragePermission,
				// the storage prompt, onRequestPermissionsResult, and finally setAsRingtone.
				case 1:		// Set as ringtone
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(FILE_SAVE_PERMISSION, index);
						} else {
							requestWriteSettingsPermission(FILE_SAVE_PERMISSION, index);
						}
					}
					break;

				case 2:		// Set as notification sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(FILE_SAVE_PERMISSION_FROM_DIALOG, index);
						} else {
							requestWriteSettingsPermission(FILE_SAVE_PERMISSION_FROM_DIALOG, index);
						}
					}
					break;

				case 3:		// Set as alarm sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;

				case 4:		// Share
					if (shareMenuEnabled) {
						intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String shareText = buildNowPlayingText(audioItem);
								// When the item yields no text, the app label from brandingId is
								// shared instead.
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, ThemeColors.getLabel(this, brandingId));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// Groups 14 and 15 both play the track.
				case 14:
				case 15:	// Play track
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio199662");
					break;

				// A bound cache service downloads directly; otherwise a DOWNLOAD intent with
				// AUTOPLAY false starts the service. Live streams and non-downloadable items are
				// skipped.
				case 12:	// Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
							}
							else {
								intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				// Builds a PendingIntent that later starts the audio service with the PLAY action,
				// this index, the playlist id, the manager prefix, the title, and a nested
				// PendingIntent that reloads the playlist file. It is handed to the cache service
				// with the download. Two separate RequestCodes.next values keep the two
				// PendingIntents from matching each other.
				case 11:	// Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Playlist playlistTemp = playlist;
							String playTitle = audioItem.title;

							Intent serviceIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.PLAY", null, this, AudioService.class);
							serviceIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", index);
							serviceIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
							if (playlistTemp != null)
								serviceIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID", playlistTemp.id);
							String prefix = Radio199662_PlaylistManager.getActionPrefix();
							serviceIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX", prefix);
							if (playTitle != null && !playTitle.isEmpty())
								serviceIntent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", playTitle);
							Intent playlistLoadIntent = Radio199662_PlaylistManager.createLoadIntent(this, "Radio199662_playlist.json");
							serviceIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
							// If no PendingIntent could be created, the user sees an error and no
							// download starts.
							if (autoplayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
								}
								else {
									intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Radio", "Play", "Radio199662");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 13:	// Cancel download
					// Cancelling needs the bound cache service; there is no intent fallback here.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case 19:	// Delete from cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFromCache(audioItem.uri);
							}
							else {
								intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				// Pause and stop act only when this index is the current track of the service's
				// playlist; any other row is ignored.
				case 16:	// Pause current track
					if (playlist != null && audioService != null) {
						boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
						if (isCurrentTrack && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 17:	// Stop current track
					if (playlist != null && audioService != null) {
						boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
						if (isCurrentTrack && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				// For the service's current track the player is reset before the stored progress
				// goes to 0; for other rows only the progress is cleared. The list is redrawn only
				// if one of these ran.
				case 18:	// Reset queued download
					if (playlist != null && audioService != null) {

						boolean handledByService = false;

						boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
						if (isCurrentTrack && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayer();

							if (audioCacheService != null)
								audioCacheService.setProgress2(playlist.getUri(index), 0);
							handledByService = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
							handledByService = true;
						}

						if (handledByService) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}


	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands our playlist to the service and starts at its current index, or 0 without
			// a playlist. Unlike playTrack it does not bind.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio199662");
				}
			}

			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}

			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}

			else if (id == R.id.prev) {
				// When the service plays this playlist it moves itself; otherwise only the local
				// playlist's position moves and the list is redrawn.
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (id == R.id.indicator_shuffle) {
				// SEQUENTIAL switches to SHUFFLE; any other order switches to SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}

			// Toggle repeating mode
			else if (id == R.id.indicator_repeat) {
				// The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A missing
				// playlist counts as OFF, each of these three values ends the loop after one pass,
				// and a null mode leaves at once.
				boolean done =false, working = true;

				while (!done) {
					Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					if (repeatMode == null) {
						break;
					}

					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							working = false;
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							working = false;
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							working = false;
							break;
					}
					if (!working)
						done = true;
				}
			}
		}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;

		switch (item.getItemId()) {
			// Stops currently playing song
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// Repeat items count as handled only when a playlist exists; otherwise the superclass
			// gets the item.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share:
				Intent shareIntent = null;
				String shareText = "";

				// The service's now-playing text is preferred unless it is the no_track string,
				// and a remote current item adds its uri. Without a service track, the playlist's
				// current item is used; with neither, the app label is shared.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}

					AudioItem asset = audioService.getCurrentItem();
					if (asset != null && asset.isRemote() == true) {
						if (shareText.length() > 0)
							shareText += " ";
						shareText += asset.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ThemeColors.getLabel(this, brandingId));
				}
				shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.refresh:
				// Save the current state so we can resume from same place we left, if possible
				savePlaybackState();

				refreshPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio199662");
				Analytics.trackEvent("Radio", "Refresh", null);

				handled = true;
				break;
		}

		if (!handled) {
			if (!super.onOptionsItemSelected(item))
				return false;
		}

		return true;
	}


	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio199662");
	}


	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists, an EXPANDED status expands again and SAVED reloads the file
		// unless it is younger than a day; other statuses do nothing.
		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus playlistStatus = Radio199662_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);	// Reload if older than one day
			}
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {

			case FILE_SAVE_PERMISSION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case FILE_SAVE_PERMISSION_FROM_DIALOG: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending action is dropped after every result, granted or not, including codes passed
		// to the superclass.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the settings screen continues to the storage step only if access is now
		// granted and an action is still pending; otherwise the action is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					handleStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// The ad is loaded into the same layout as in onCreate.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	/**
	 * Updates the controls from audio service broadcasts. Every broadcast is ignored unless this
	 * playlist is the service's one, so playback of another playlist leaves this screen alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Only handle broadcasts while our playlist is the active one
			if (!isPlaylistActive())
				return;
			
			if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must name a PlaybackState constant, because Enum.valueOf throws
				// for an unknown or null name.
				switch(AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows the new title, switches to the pause button, stops blinking
					// and resets the time to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);

						// Starting playback
						if (timeBlinker != null && currentTimeView != null) {
							timeBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");

						break;
						
					case Playing:
						// Playing goes through refreshPlaybackUi, which also restarts the
						// one-second progress loop.
						refreshPlaybackUi();

						updatePlayPauseButtons(true);

						if (timeBlinker != null && currentTimeView != null) {
							timeBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
						
					case Paused:					
						updatePlayPauseButtons(false);

						if (timeBlinker != null)
							timeBlinker.start();
						break;

					// Stopped resets the seek bar and time and stops blinking. The title is
					// blanked unless it already shows no_track.
					case Stopped:
						// Clear elements
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (timeBlinker != null && currentTimeView != null) {
							timeBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Clear the title between tracks, so we do not show bogus "next track" title
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				// Every state change redraws all rows so their per-track indicators match.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
			}
			else if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION counts as 0, shown as "0:00".
					int progressValue = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progressValue);
					setCurrentTimeText(TimeFormatter.format(progressValue));
				} else {
					int progressValue = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(progressValue));
				}
				return;
			}
			else if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no_track string. For example, text "Tune"
				// arriving while the service is stopped and the status shows an old title becomes
				// "", so no stale title stays on screen.
				if (title != null && title.length() != 0) {
					// When stopped, don't show a title left over from playback
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				else {
					title = getString(R.string.no_track);
				}

				setTrackTitle(title);
				return;
			}
			else if ("com.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
				// Error text replaces the title; a null message leaves it unchanged.
				if (text != null)
					setTrackTitle(text);
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if (!"com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action);
			}
		}
	}


	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED replace the playlist while keeping the
	 * current repeat mode and play order; LOADED also saves the list back. NOT_LOADED falls back
	 * to expanding from resources, and only ERROR_EXPANDING needs the spinner stopped.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app158040.Radio199662.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked before the replacement: the service counts as ours when it has no
				// playlist or holds the same tracks, and only then does it take the new list.
				boolean currentIsActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist newPlaylist = Radio199662_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;		// Freshen ref
					// Loaded playlists keep the current repeat mode and take the order from
					// getPlaybackOrder, whatever was stored with them.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Tracking is carried over before the adapter is updated, so the new list
					// already has the service's current index when drawn.
					updatePlaylistTracking(playlist);
					updateTrackList();
					savePlaylist();
					if (currentIsActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					// A paused playback found after loading restarts the blinking time display.
					if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (timeBlinker != null)
							timeBlinker.start();
					}
				}
			}
			else if ("com.mivorio.dev130378.app158040.Radio199662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
			}
			else if ("com.mivorio.dev130378.app158040.Radio199662.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean currentIsActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist newPlaylist = Radio199662_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;		// Freshen ref
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylistTracking(playlist);
					updateTrackList();
					if (currentIsActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when no playlist came back.
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev130378.app158040.Radio199662.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if ("com.mivorio.dev130378.app158040.Radio199662.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// STATUS must name a PlaylistStatus constant, because valueOf throws
					// otherwise.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}


	// Carries the service's current track and state over to a newly loaded playlist instance
	private void updatePlaylistTracking(Playlist newList) {

		// If the service list describes different tracks, nothing changes. For a different
		// instance with the same tracks, the service's index is kept when it still points at the
		// item being played; otherwise the item is found by equality, then by uri. For example, a
		// service at index -1 whose current item has a uri found at position 2 of the new list
		// gives it current index 2.
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				if (serviceList != newList) {
					if (!serviceList.isSameAs(newList))
						return;

					int index = serviceList.getCurrentIndex();

					// Check to make sure the service's current item is the one it is playing
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = newList.indexOf(serviceItem);
							if (index == -1) {
								index = newList.indexOfUri(serviceItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}

				// The playback state is copied even when the service already holds this same
				// instance.
				newList.playbackState = audioService.getPlaybackState();
			}

			// Afterwards the service holds the new list, so both sides share one instance.
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}


	/**
	 * Runs off the main thread to reconcile the cache service's per-track records with the
	 * playlist, and reports whether anything changed so onPostExecute can redraw. It reads the
	 * activity's fields directly, so onStop cancels it before the services are unbound.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio199662 activity;


		@Override
		protected final Object doInBackground(Object[] arg0) {
			boolean updated = false;
			// A local copy keeps the loop on one list even if the field is replaced mid-run.
			final Playlist playlist = activity.playlist;

			if (playlist != null && activity.audioCacheService != null) {
				boolean available = NetworkState.isAvailable();
				boolean autoDownload = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					String path;
					CacheItem item;
					boolean trackPlaying = playlist.isSameAs(activity.audioService.getPlaylist());
					// When our playlist is not the service's, items are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = trackPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						// Cancellation is checked before each item, so a cancelled task stops
						// within one item.
						if (isCancelled())
							break;

						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							path = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);

							if (activity.audioCacheService.isTracked(path)) {
								item = activity.audioCacheService.getItem(path);
								if (item.cached) {
									// Clear away an outdated stored state
									boolean canPlay = available && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(item.fileName)).exists();
									if (canPlay == false) {
										activity.audioCacheService.setItemFlag(path, false);
										updated = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// Mark as stored if the file is there, otherwise revert to not cached
									boolean canPlay = available && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(item.fileName)).exists();
									// A DOWNLOADED record whose file can be played becomes cached;
									// otherwise it falls back to NONE. Either way the list needs a
									// redraw.
									if (canPlay) {
										activity.audioCacheService.setItemFlag(path, true);
									} else {
										activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								CacheItem.CacheState state = item.state;
								// Queued downloads start only when the network state allows
								// downloads, and never for live or non-downloadable items.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Stop the state if the track is no longer playing
									if (!trackPlaying || !isCurrent) {
										activity.audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}

							}

							// For current song, update player state
							if (trackPlaying && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(path, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemState(path, CacheItem.CacheState.PLAYING);
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(path, CacheItem.CacheState.PAUSED);
								}
								else {
									// With the service neither playing nor paused, the current
									// track is left as it is and does not count as a change.
									continue;
								}
								updated = true;
							}
						}
					}
				}

				else {
					// Without a service, only the cached-flag and DOWNLOADED checks run.
					String path;
					CacheItem item;

					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;

						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							path = audioItem.uri;

							if (activity.audioCacheService.isTracked(path)) {
								item = activity.audioCacheService.getItem(path);
								if (item.cached) {
									// Clear away an outdated stored state
									boolean canPlay = available && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(item.fileName)).exists();
									if (canPlay == false) {
										activity.audioCacheService.setItemFlag(path, false);
										updated = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// Mark as stored if the file is there, otherwise revert to not cached
									boolean canPlay = available && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(item.fileName)).exists();
									if (canPlay) {
										activity.audioCacheService.setItemFlag(path, true);
									} else {
										activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
			}

			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}
    
		@Override
		protected final void onPostExecute(Object result) {
			
			Boolean updated = (Boolean)result;

			// If the state of an item has changed, redraw the whole list
			if (isCancelled() == false && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Keeps the activity and the item, and routes both success and failure into showTrackInfo,
	 * which posts its work to the activity's handler.
	 */
	static final class StreamInfoCallback
		implements StreamInfoTask.DownloadListener2	
	{
		final Radio199662 radio;
		final AudioItem item;

		StreamInfoCallback(Radio199662 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onStreamInfo(StreamInfo streamInfo)
		{
			radio.showTrackInfo(item, streamInfo);
		}

		@Override
		public final void onError(String html, int error)
		{
			// Only error codes -3 and -1 keep the returned html. Other errors do not keep it.
			if((error == -3) || (error == -1))
				radio.lastBadTrackInfoHtml = html;
			// Even on error the dialog opens, with empty server info.
			radio.showTrackInfo(item, StreamInfo.empty());
		}
	}

	/**
	 * Receives the metadata of a file track and opens dialog 2 with artist, album and year;
	 * missing metadata leaves those sections hidden. Unlike showTrackInfo, it calls the dialog
	 * methods directly instead of posting them.
	 */
	static final class TrackInfoCallback
		implements MetadataCallback
	{
		final Radio199662 radio;
		final AudioItem item;

		TrackInfoCallback(Radio199662 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onMetadata(MediaMetadata metadata)
		{
			// The progress dialog is removed and the fetch state cleared before the fields are
			// filled.
			radio.removeDialog(3);
			radio.resetTrackInfoCancelled();
			radio.trackInfoTitle = item.title;
			if(metadata != null)
			{
				radio.trackInfoArtist = metadata.artist;
				radio.trackInfoAlbum = metadata.album;
				radio.trackInfoYear = metadata.year;
			} else
			{
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.showingTrackInfo = true;
			radio.resetProcessingShowTrackInfo();
			radio.showDialog(2);
			Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
		}
	}

	/**
	 * Posted when the asset file cannot be opened. It shows dialog 2 with the item's title and
	 * description only.
	 */
	static final class AssetErrorCallback
		implements Runnable
	{
		final Radio199662 radio;
		final AudioItem item;

		AssetErrorCallback(Radio199662 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run()
		{
			radio.removeDialog(3);
			radio.resetTrackInfoCancelled();
			radio.resetProcessingShowTrackInfo();
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.showingTrackInfo = true;
			radio.showDialog(2);
			Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	/**
	 * Posted when no item was pending for dialog 3. It removes the progress dialog and shows a
	 * toast; the literal 1 is Toast.LENGTH_LONG.
	 */
	static final class MissingItemCallback
		implements Runnable
	{
		final Radio199662 radio;

		MissingItemCallback(Radio199662 radio)
		{
			this.radio = radio;
		}

		@Override
		public final void run()
		{
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
		}
	}
}
