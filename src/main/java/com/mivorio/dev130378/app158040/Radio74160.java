/*
 * Shows a radio playlist as a scrolling list with play, pause and stop controls, and drives
 * playback by sending start commands to AudioService and calling its bound instance. The playlist
 * is either built at once from resource arrays or, when expandable, loaded or expanded by
 * Radio74160_PlaylistManager. That result comes back as a local broadcast plus the manager's
 * static loaded playlist. onStart binds the audio and cache services and registers three
 * receivers; onStop saves, unbinds and unregisters, so the two must stay paired. A track's context
 * menu leads to sharing, cache actions, a track info dialog filled by background tasks, or a sound
 * setting behind two permission steps.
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * track-menu listener, so taps on buttons and list rows all route into this class.
 */
public class Radio74160 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackMenuListener {

	// constants
	private static String eventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Ids for showDialog and onCreateDialog: DIALOG_GETTING_TRACK_INFO is the progress dialog
	 * shown while a lookup runs, and DIALOG_TRACK_INFO is the dialog that shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// context menu groups and permission request codes
	private static final int RINGTONE_REQUEST = 1;
	/**
	 * These two and RINGTONE_REQUEST above serve as context-menu group ids, runtime permission
	 * request codes and values of pendingPermissionType at once. The three numbers must therefore
	 * stay distinct from the other group ids below.
	 */
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;
	private static final int TRACK_LIST_SHARE_GROUP_ID = 4;
	private static final int TRACK_LIST_INFO_GROUP_ID = 6;
	/**
	 * Each group id selects one branch of onContextItemSelected, where the menu item's own id
	 * carries the track position.
	 */
	private static final int TRACK_LIST_PLAY_FROM_CACHE_GROUP_ID = 11;
	private static final int TRACK_LIST_DOWNLOAD_GROUP_ID = 12;
	private static final int TRACK_LIST_CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int TRACK_LIST_PLAY_GROUP_ID = 14;
	private static final int TRACK_LIST_TEXT_PLAY_GROUP_ID = 15;
	private static final int TRACK_LIST_TEXT_PAUSE_GROUP_ID = 16;
	private static final int TRACK_LIST_TEXT_STOP_GROUP_ID = 17;
	private static final int TRACK_LIST_TEXT_RESET_GROUP_ID = 18;
	private static final int TRACK_LIST_TEXT_CLEAR_CACHE_GROUP_ID = 19;
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume a
	 * parked sound request when that screen returns.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * -1 means not resolved yet. onCreate fills it from the theme, and the share actions pass it
	 * to ThemeColors.getLabel when no track text is available.
	 */
	int accentColor = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private static boolean defaultOn = true;

	/**
	 * -1 in both means no sound request is in flight. They carry the chosen sound type and track
	 * position across the write-settings screen and the storage permission dialog, and each exit
	 * from that flow resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	private int toolbarColor;
	private int textColor = 0xDFFFFFFF;
	private int secondaryTextColor = 0xDFFFFFFF;

	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;

	private boolean retainingInstance;
	/**
	 * True when the track resources need expanding by the playlist manager; then onStop saves the
	 * playlist and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
	 * the instance state.
	 */
	private boolean needRefreshAction;
	private CacheSyncTask cacheTask;
	TrackInfoTask infoTask;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set when bindService is called, before the connection arrives. onStop unbinds if either this
	 * or serviceBound is set, so a bind that is still pending is released too.
	 */
	private boolean serviceBindRequested = false;
	private boolean autoPlayPending;

	protected RecyclerView recyclerView;
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the options menu existed; onCreateOptionsMenu replays
	 * it once refreshMenuItem is known.
	 */
	private boolean startProgressWhenReady;

	private boolean serviceBound = false;

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Contents of the track info dialog are kept in fields so onSaveInstanceState can store them
	 * and onPrepareDialog can rebuild the dialog after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Track whose details are being fetched. It is non-null while the progress dialog is up, and
	 * it is saved as a parcelable so a recreated activity still knows which track was being looked
	 * up.
	 */
	AudioItem pendingTrack;
	private View trackInfoView;
	/**
	 * One Toast reused by showToast, so quick repeated mode taps replace the message on screen
	 * instead of queueing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Read by isNewBadHtml against a live stream's uri. It is volatile, so a read sees the latest
	 * write from any thread, and it is saved and restored with the instance state.
	 */
	volatile String lastBad7Html;

	/**
	 * Visibility that the next blink tick applies to the elapsed time view.
	 */
	private boolean blinkVisible = false;

	private AudioService audioService;

	/**
	 * Created with no looper argument, so it is tied to the looper of the thread that builds the
	 * activity, the main thread, and runnables posted from task callbacks run there.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Position from the launching intent's AutoPlayTrack extra, or -1. It is used once, by
	 * setupTrackList or the playback connection, whichever first finds both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AsyncLoader cacheObserver;

	// toggles the elapsed time view while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Flips the time view between visible and invisible on each tick and then inverts
			// blinkVisible, so successive ticks alternate.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// refreshes the elapsed time once per second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every 1000 ms only while the service reports playing, so the loop
			// ends by itself after a pause or stop. With a seek bar present both bar and time text
			// are updated; otherwise only the text is. A position of -1 shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColored, int textColored) {
		// -1 means no toolbar color was extracted; the control strip then keeps its background and
		// only the text color is applied.
		if (toolbarColored != -1) {
			toolbarColor = toolbarColored;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColored);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		switch (v.getId()) {
		case R.id.play: {
			// The screen's playlist is handed to the service first, so the intent's TRACK_INDEX,
			// the playlist's current index or 0 without a playlist, refers to it. Player type 3 is
			// set both on the instance and in the intent.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", playlist != null ? playlist
						.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
				startService(intent);
				eventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio74160");
			}

			break;
		}
		case R.id.pause: {
			if (audioService != null) {
				// Pause and stop go out as start commands with the service's own action strings,
				// addressed to the bound instance's class, rather than as direct calls.
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		case R.id.prev: {
			// If the service holds this playlist, the service moves the track. Otherwise only the
			// local playlist's current index moves and the list is redrawn to reflect it; without
			// a playlist, a toast explains.
			if (isPlayingCurrentPlaylist()) {
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		}
		case R.id.next: {
			if (isPlayingCurrentPlaylist()) {
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		}
		case R.id.indicator_shuffle: {
			// Any mode other than SEQUENTIAL, including a null one, switches to SEQUENTIAL; only
			// SEQUENTIAL switches to SHUFFLE.
			if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		}
		case R.id.indicator_repeat: {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode counts
			// as OFF, so the first tap in that case selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode
					: Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF: {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

				break;
			}
			case ONE_TRACK: {

				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

				break;
			}
			case ALL_TRACKS: {
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

				break;
			}
			default:
				break;
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, then persists its enum name under
	 * REPEAT_MODE with a synchronous commit. A null or empty message skips the toast, which is how
	 * the options menu sets modes silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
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
	 * The checks run in order: mounted external storage, a playlist, a valid index holding an
	 * item, a track that is not a live stream, and for ringtones a phone. The first failure shows
	 * a toast and returns. Only then does SetRingtoneService get the item, the playlist folder and
	 * the RingtoneManager type. soundTypeName throws for other types, so callers pass only
	 * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private void setMediaAsSound(int index, int soundType) {

		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		serviceIntent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
		serviceIntent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		serviceIntent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(serviceIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_MANAGE_WRITE_SETTINGS: {
			// On return from the write-settings screen, access is checked again with
			// canWriteSettings instead of being read from resultCode. If it was granted and a
			// request is still parked, the storage permission step follows; otherwise the parked
			// request is dropped.
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					ensureStoragePermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
			break;
		}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Prefers the local playlist's mode, then the service's, then SEQUENTIAL. The playlist's mode
	 * is returned as it is, even when it is null.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode currentShuffleMode = null;
		if (currentShuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return currentShuffleMode;
	}

	/**
	 * Sets the mode on both the local playlist and the service's playlist, which may be different
	 * objects, then persists the name under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist livePlaylist = null;
		if (audioService != null) {
			livePlaylist = audioService.getPlaylist();
		}
		if (livePlaylist != null) {
			livePlaylist.shuffleMode = mode;
		}

		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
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
	 * The toast is created once with empty text; calling setText before show replaces any message
	 * still visible.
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

	@Override
	public void onItemClick(final int position) {
		// Negative positions are ignored before any playback or analytics call.
		if (position < 0) {
			return;
		}

		playTrack(position);

		eventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio74160");
	}

	/**
	 * Each added item uses the track position as its id and the action as its group, which
	 * onContextItemSelected decodes. Info needs a loaded item, the sound and share entries depend
	 * on the allow flags, and the ringtone entry also needs a phone. With the flags' initial
	 * values, only info and share appear.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem track = playlist.getItem(position);
		if (track != null) {
			menu.setHeaderTitle(track.title);
			menu.add(TRACK_LIST_INFO_GROUP_ID, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed) {
			if (hasPhone()) {
				menu.add(RINGTONE_REQUEST, position, 0,
						R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationAllowed) {
			menu.add(NOTIFICATION_REQUEST, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(ALARM_REQUEST, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(TRACK_LIST_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;

		// The item id holds the track position, so -1 marks an item that did not come from the
		// track menu, and it goes to the superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case RINGTONE_REQUEST: {
			// Without write-settings access, the type and track are parked and the user is sent to
			// the system screen, and onActivityResult resumes the flow. With access, the storage
			// permission step runs next.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					ensureStoragePermission(RINGTONE_REQUEST, index);
				} else {
					requestWriteSettingsPermission(RINGTONE_REQUEST, index);
				}
				return true;
			}
			break;
		}
		case NOTIFICATION_REQUEST: {
			if (notificationAllowed) {
				if (canWriteSettings()) {
					ensureStoragePermission(NOTIFICATION_REQUEST, index);
				} else {
					requestWriteSettingsPermission(NOTIFICATION_REQUEST, index);
				}
				return true;
			}
			break;
		}
		case ALARM_REQUEST: {
			if (alarmAllowed) {
				if (canWriteSettings()) {
					ensureStoragePermission(ALARM_REQUEST, index);
				} else {
					requestWriteSettingsPermission(ALARM_REQUEST, index);
				}
				return true;
			}
			break;
		}
		case TRACK_LIST_SHARE_GROUP_ID: {
			if (shareAllowed) {
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(index);
					if (shareItem != null) {
						// describeItem returns empty when the item has neither a title nor a uri;
						// the accent color's label then fills the listening_to template.
						String text = describeItem(shareItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		}
		case TRACK_LIST_PLAY_FROM_CACHE_GROUP_ID: {
			if (playlist != null) {
				AudioItem playItem = playlist.getItem(index);
				if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
					// Builds an AudioService play intent carrying the position, player type 3,
					// playlist id, manager prefix and title, plus a PendingIntent that reloads
					// Radio74160_playlist.json. It wraps all of this in the PendingIntent that the
					// cache service receives for after the download. Each PendingIntent takes a
					// fresh code from RequestCodes.next, because PendingIntents that differ only
					// in extras would otherwise be matched to the same one.
					int nextId = RequestCodes.next();
					Playlist clonedPlaylist = playlist;
					String title = playItem.title;
					Intent startIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.PLAY", null, this,
							AudioService.class);
					startIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", index);
					startIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
					if (clonedPlaylist != null) {
						startIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID",
								clonedPlaylist.id);
					}
					startIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX",
							Radio74160_PlaylistManager.getPackagePrefix());
					if (title != null && !title.isEmpty()) {
						startIntent.putExtra(
								"com.mivorio.dev130378.app158040.extra.TITLE", title);
					}
					Intent loadIntent = Radio74160_PlaylistManager.createLoadIntent(this,
							"Radio74160_playlist.json");
					startIntent
							.putExtra(
									"com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent pi = PendingIntent.getService(this, nextId,
							startIntent, 0);
					if (pi != null) {
						// When the cache service is bound, the download is queued on it directly;
						// otherwise a DOWNLOAD start command carries the uri, the autoplay flag
						// and the play PendingIntent.
						if (audioCacheService != null) {
							audioCacheService
									.enqueueDownload(playItem.uri, false, true, pi);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI",
									playItem.uri);
							downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY",
									true);
							downloadIntent.putExtra(
									"com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT", pi);
							startService(downloadIntent);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}

					eventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio74160");
					return true;
				}
			}

			break;
		}
		case TRACK_LIST_DOWNLOAD_GROUP_ID: {
			if (playlist != null) {
				AudioItem playItem = playlist.getItem(index);
				// Only downloadable items that are not live streams are cached; anything else
				// breaks out to the final return true without acting.
				if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(playItem.uri);
					} else {
						Intent downloadIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", playItem.uri);
						downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
					return true;
				}
			}
			break;
		}
		case TRACK_LIST_CANCEL_DOWNLOAD_GROUP_ID: {
			// Cancelling needs the bound cache service; unlike download and delete, it has no
			// start-command fallback.
			if (playlist != null && audioCacheService != null) {
				AudioItem playItem = playlist.getItem(index);
				if (playItem != null) {
					audioCacheService.cancelDownload(playItem.uri);
					return true;
				}
			}
			break;
		}
		case TRACK_LIST_PLAY_GROUP_ID:
		case TRACK_LIST_TEXT_PLAY_GROUP_ID: {
			playTrack(index);
			eventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio74160");
			return true;
		}
		case TRACK_LIST_TEXT_PAUSE_GROUP_ID: {
			// Acts only when the service holds this playlist and the chosen row is its current
			// track, and it turns autoplay off before the pause command is sent. The stop case
			// below follows the same rule.
			if (audioService != null && playlist != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean success = samePlaylist && playlist.isCurrentIndex(index);
				if (success) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
			break;
		}
		case TRACK_LIST_TEXT_STOP_GROUP_ID: {
			if (audioService != null && playlist != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean success = samePlaylist && playlist.isCurrentIndex(index);
				if (success) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
			break;
		}
		case TRACK_LIST_TEXT_RESET_GROUP_ID: {
			if (audioService != null && playlist != null) {
				// Resets the player only for the service's current track on this playlist. In
				// either case the stored progress for the row's uri is set to 0 through
				// setProgress2 when the cache service is bound. The list is redrawn only when
				// something changed and an adapter exists.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean success = samePlaylist && playlist.isCurrentIndex(index);
				boolean changed = false;
				if (success) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPlayer();
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(index), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getUri(index), 0);
					changed = true;
				}
				if (changed) {
					// update adapter
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		}
		case TRACK_LIST_TEXT_CLEAR_CACHE_GROUP_ID: {
			if (playlist != null) {
				AudioItem playItem = playlist.getItem(index);
				if (playItem != null) {
					// Deletes the cached copy directly when the cache service is bound, else
					// through a DELETE start command to AudioCacheService.
					if (audioCacheService != null) {
						audioCacheService.deleteFromCache(playItem.uri);
					} else {
						intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", playItem.uri);
						startService(intent);
					}
					return true;
				}
			}
			break;
		}
		case TRACK_LIST_INFO_GROUP_ID: {
			if (playlist != null) {
				AudioItem playItem = playlist.getItem(index);
				if (playItem != null) {
					playItem.type.isLiveStream();
					// The item goes into pendingTrack and the progress dialog opens;
					// onPrepareDialog for that dialog reads pendingTrack and starts the matching
					// lookup. This case returns true even when there is no playlist or item.
					pendingTrack = playItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		default: {
			return super.onContextItemSelected(item);
		}
		}

		// Cases that leave through break, such as a disallowed action or a missing playlist, still
		// report the item as handled.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio74160_activity_title);

		// The music_controls stub is inflated with the radio control layout. setInflatedId(-1),
		// which is View.NO_ID, keeps the id declared by the inflated root instead of giving it the
		// stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each control button is looked up once and routed to onClick; a layout without one of the
		// buttons leaves that button unwired.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that adapter changes never resize the view itself, so
		// it can skip full layout passes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = ThemeColors.getAccentColor(this);
		}

		boolean restoringTrackInfo = false;
		// Restores the track info dialog state. A saved pendingTrack means a lookup was running,
		// which counts as restoring track info and sets the playlist load's maximum age to 0
		// below.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = this.showingTrackInfo;
			this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
			this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrack != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			this.startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The AutoPlayTrack extra is read only on a fresh launch, not when state is restored, so a
		// recreation does not start the track again.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// With the manager idle, an expandable playlist is handed to it with a maximum age of
		// 86400000 ms, which is one day, or 0 while track info is shown or restored. A
		// non-expandable playlist is built here from the four resource arrays.
		if (!Radio74160_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio74160_track_types, R.array.Radio74160_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0
						: 86400000L;
				loadPlaylist(maxAge);
			} else {
				// Builds the playlist synchronously with repeat OFF, the current shuffle mode and
				// the class name as its id, then fills the list at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio74160/radio_playlist_158040_130378_74160";
				expander = expander.addTracks(this,
						R.array.Radio74160_track_files,
						R.array.Radio74160_track_titles,
						R.array.Radio74160_track_descriptions,
						R.array.Radio74160_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();

				setupTrackList();
			}
		} else {
			// While the manager is busy, a fresh launch recomputes whether the resources are
			// expandable, while a restore keeps the saved flags. An expansion in progress shows
			// the refresh progress, and the result arrives later through PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio74160_track_types,
						R.array.Radio74160_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio74160_PlaylistManager.isExpanding(this)) {
				setProgressWhenReady();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Colors the controls from the toolbar theme until onToolbarSwatchReady supplies a palette
		// color.
		applyToolbarColor(-1);
	}

	/**
	 * Asks the manager to load Radio74160_playlist.json, passing maxAge in milliseconds.
	 * PlaylistManagerReceiver handles PLAYLIST_LOADED and, on PLAYLIST_NOT_LOADED, falls back to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio74160.PlaylistManager.action.LOAD", null, this,
				Radio74160_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
				"Radio74160_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * The playlist object reaches the manager through the static setLoadedPlaylist, not the
	 * intent, so it has to be set before the SAVE command is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio74160.PlaylistManager.action.SAVE", null, this,
				Radio74160_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
				"Radio74160_playlist.json");
		Radio74160_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with a playlist built without tracks but with this screen's name, id and
	 * modes. It passes the four resource array ids and asks for a save after expanding. The
	 * refresh progress then runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio74160.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio74160_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio74160/radio_playlist_158040_130378_74160";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio74160_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra(
				"com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio74160_track_files);
		intent.putExtra(
				"com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio74160_track_titles);
		intent.putExtra(
				"com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio74160_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio74160_track_types);
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
				"Radio74160_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		setProgressWhenReady();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist. It then scrolls to the
	 * first row that savePlaylistIndex stored in this activity's own preferences.
	 */
	private void setupTrackList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio74160));

		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		if (sharedPrefs != null) {
			int index = sharedPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// A pending autoplay runs only if the service is stopped, or paused on another playlist; a
		// paused track on this playlist is left alone. autoPlayTrack is cleared either way, and
		// with nothing pending the method returns early. Without a service, the pending values
		// wait for the playback connection.
		if (playlist != null && audioService != null) {
			boolean playlistMatch = true;
			if (autoPlayTrack >= 0) {
				playlistMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistMatch)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				playlistMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistMatch)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		switch (id) {
		// A fresh track info view is inflated each time this dialog is created and kept in
		// trackInfoView for onPrepareDialog and onSaveInstanceState. Both OK and cancel clear
		// showingTrackInfo, so the dialog is not restored after recreation.
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}

					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});

			dialog = builder.create();
			break;
		}
		case DIALOG_GETTING_TRACK_INFO: {
			// The progress dialog can be cancelled. With a task running, cancelling interrupts it,
			// forgets the track and removes the dialog so the next showDialog builds it again;
			// with no task, the dialog is only dismissed.
			dialog = new ProgressDialog(this);
			ProgressDialog progressDialog = (ProgressDialog) dialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di) {
					if (infoTask != null) {
						// interrupt any lookup in progress
						infoTask.cancel(true);
						infoTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
		}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share stays only when shareMenuEnabled, and refresh only when needRefreshAction. The
		// refresh item is kept in refreshMenuItem so its action view can expand and collapse, and
		// a progress request made before the menu existed is replayed here.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				setProgressWhenReady();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);
	}

	@Override
	protected void onDestroy() {

		// A running lookup is cancelled with interruption, pendingTrack is cleared and the service
		// reference is dropped before the superclass tears down.
		if (infoTask != null) {
			// interrupt any lookup in progress
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle items set handled to false after acting, so the superclass sees them as well;
		// repeat items reach the superclass only when there is no playlist.
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			handled = false;
			break;
		}
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			handled = false;
			break;
		}
		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.share: {
			// Uses the service's now-playing text unless it is the no_track placeholder, and
			// appends the current item's uri when that item is remote. Without a service track, it
			// describes the playlist's current item. For example, now-playing Jazz Hour on a
			// remote item gives the listening_to text for Jazz Hour, a space, then the uri.
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}

			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeItem(playlist.getCurrentItem());
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(intent);
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.refresh: {
			// The scroll position is saved first because expanding replaces the playlist, and
			// setupTrackList then scrolls back to the saved row.
			savePlaylistIndex();
			expandPlaylist();

			eventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio74160");
			Analytics.trackEvent("Radio", "Refresh", null);
			break;
		}
		default:
			handled = false;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Persists the scroll row, the playback state name and the current track each time the
		// screen loses the foreground.
		savePlaylistIndex();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO: {
			// Fills the dialog from the trackInfo fields rather than from a lookup, so a restored
			// dialog shows the saved values. Nothing is filled when the flag is clear or the view
			// is missing.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}
			// Each optional section shows its heading, divider line and text only for a non-empty
			// value and hides all three otherwise; album, year, stream status and description
			// below follow the same pattern.
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					// The scroll is posted so it runs after the pending layout, when the restored
					// trackInfoScrollY can apply to measured content.
					if (scrollView != null) {
						final Runnable r = new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						};
						scrollView.post(r);
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			break;
		}
		case DIALOG_GETTING_TRACK_INFO: {
			// The lookup depends on the kind of track. A live stream uses StreamInfoTask only when
			// isNewBadHtml accepts its uri, otherwise empty info is shown at once. An asset is
			// opened under the playlist folder for AssetInfoTask, and anything else goes to
			// RemoteInfoTask with its uri. Each started task is stored in infoTask so cancel and
			// onDestroy can stop it.
			final AudioItem track = pendingTrack;
			if (track != null) {
				if (track.type.isLiveStream()) {
					if (isNewBadHtml(track.uri)) {
						pendingTrack = track;
						StreamInfoTask task = new StreamInfoTask(new TrackInfoListener() {
							@Override
							public void onTrackInfo(StreamInfo info) {
								showTrackInfo(track, info);
							}
						});
						infoTask = task;
						task.execute(new String[] { track.uri });
						break;
					}
					showTrackInfo(track, StreamInfo.empty());
					break;
				}

				pendingTrack = track;
				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(StreamInfo info) {
						showTrackInfo(track, info);
					}
				};

				if (track.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					try {
						String url = track.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset paths are relative to the playlist folder when one is set; for
						// example, folder radio and uri a.mp3 open radio/a.mp3, while a null or
						// empty folder opens a.mp3.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					} catch (IOException e) {
						// If the asset cannot be opened, the dialog still ends through
						// showTrackInfo with empty info, posted to the handler so it runs after
						// onPrepareDialog returns.
						e.printStackTrace();
						infoTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(track, StreamInfo.empty());
								}
							});
						}
					}
					break;
				}

				RemoteInfoTask task = new RemoteInfoTask(listener);
				infoTask = task;
				task.execute(new String[] { track.uri });
			} else {
				// With no pending track, the progress dialog is removed on a later handler pass
				// and an error event is logged.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}

				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}

			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the sound types from the track menu, so a grant resumes
		// setMediaAsSound for the parked track, while a denial does nothing. The parked fields are
		// cleared in every case, including codes passed to the superclass.
		switch (requestCode) {
		case RINGTONE_REQUEST: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setMediaAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case NOTIFICATION_REQUEST: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setMediaAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case ALARM_REQUEST: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setMediaAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// When the screen comes back, an expandable playlist is refreshed according to the
		// manager's stored status: EXPANDED expands again, and SAVED reloads with a one-day
		// maximum age. Other states leave it alone, and AdHelper is reset only in this expandable
		// case.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio74160_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}
	}

	/**
	 * Parks the type and track, then asks for confirmation. OK opens the system write-settings
	 * screen for this package with REQUEST_MANAGE_WRITE_SETTINGS, while any other button or a
	 * cancel clears the parked request.
	 */
	private void requestWriteSettingsPermission(final int type, int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE: {
							// cancel
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
						case DialogInterface.BUTTON_POSITIVE: {
							// allow
							Intent manageWriteSettingsIntent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							manageWriteSettingsIntent.setData(Uri
									.parse("package:com.mivorio.dev130378.app158040"));
							startActivityForResult(manageWriteSettingsIntent,
									REQUEST_MANAGE_WRITE_SETTINGS);
							break;
						}
						default: {
							// cancel
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// cancel
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}

				});
	}

	/**
	 * One click listener serves both buttons, so callers tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Parks the type and track first. If storage writing is not granted, it either shows an
	 * explanation when the platform says one is due, or requests the permission at once, with the
	 * sound type as request code. If it is already granted, the sound is set right away and the
	 * parked values are cleared.
	 */
	private void ensureStoragePermission(int type, int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE: {
									// cancel
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;
								}
								// The request code is read from pendingPermissionType at click
								// time, so onRequestPermissionsResult can tell which sound type to
								// set.
								case DialogInterface.BUTTON_POSITIVE: {
									// allow
									ActivityCompat.requestPermissions(Radio74160.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionType);
									break;
								}
								default: {
									// cancel
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;
								}
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								// cancel
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}

						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}

		} else {
			switch (type) {
			case RINGTONE_REQUEST: {
				setMediaAsSound(track, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case NOTIFICATION_REQUEST: {
				setMediaAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case ALARM_REQUEST: {
				setMediaAsSound(track, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
				break;
			}
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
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
		// Stores enough to rebuild the track info dialog and the refresh state after recreation,
		// including the track whose lookup is still running.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog only while it is showing; otherwise no
		// offset is saved and onCreate restores 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				// get current scroll position of scroll view
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		// The two flags keep a bind still pending from playTrack or an earlier start from being
		// requested again.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev130378.app158040.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// cacheBound takes bindService's return value, so a bind that fails is tried again on the
		// next start.
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered with LocalBroadcastManager, so they see only in-process
		// broadcasts. Each one is null after onStop, which limits registration to once per start.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev130378.app158040.Radio74160.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app158040.Radio74160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app158040.Radio74160.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app158040.Radio74160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app158040.Radio74160.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// refreshPlayerUi acts only while a service instance is held and the service is on this
		// playlist; the playback connection calls it again once it arrives.
		refreshPlayerUi();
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
	 * Applies playlist manager results: a loaded or expanded playlist replaces the current one and
	 * keeps its modes, a failed load triggers expansion, and an expansion error stops the
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app158040.Radio74160.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service should take the new playlist is decided before the field is
				// replaced: only if the service had none or held this same playlist. The old
				// repeat and shuffle modes are copied onto the new object.
				boolean play = false;
				if (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist))) {
					play = true;
				}
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Radio74160_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {

					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					setupTrackList();
					// Loaded playlists are saved again after their modes are set. Expanded ones
					// are not, because expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					if (play) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlayerUi();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev130378.app158040.Radio74160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be loaded, so the tracks are expanded from resources
				// instead.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app158040.Radio74160.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean play = false;
				if (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist))) {
					play = true;
				}
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Radio74160_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					setupTrackList();
					if (play) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh progress stops even when the manager produced no playlist.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev130378.app158040.Radio74160.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// do nothing
			} else if ("com.mivorio.dev130378.app158040.Radio74160.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
				if (error != null) {
					// The STATUS extra names a PlaylistStatus constant; valueOf throws for any
					// other string.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
					case ERROR_LOADING: {
						break;
					}
					case ERROR_EXPANDING: {
						stopRefreshAnimation();
						break;
					}
					case ERROR_SAVING: {
						// do nothing
						break;
					}
					default: {
						break;
					}
					}
				}
			}
		}
	}

	// hands the new playlist to the audio service, keeping the service's current track
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service holds another copy of this playlist, its current track is
				// carried into the new one. A service playlist that is a different playlist
				// altogether is left untouched and the method returns. In every other case the new
				// playlist takes the service's playback state and is handed to the service.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is kept if it still points at the playing item;
					// otherwise the playing item, then its uri, is searched in the new list. For
					// example, if index 4 now holds a different item and the playing item sits at
					// 2 in the new list, 2 becomes current.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Collapses the refresh action view and drops any deferred progress request, undoing
	 * setProgressWhenReady.
	 */
	private void stopRefreshAnimation() {

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}

	}

	/**
	 * Mirrors the service's playback state, position, now-playing text and errors onto the
	 * controls and the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist, so the controls only
			// mirror playback of this screen's playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing shows pause, stops blinking and zeroes the time, and it takes the
				// title from the service.
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				}
				case Stopped: {
					resetProgress();
					updatePlayButtons(false);
					stopBlinking();

					// update the title
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				case Playing: {
					// Playing restarts the one-second progress loop through refreshPlayerUi.
					refreshPlayerUi();
					updatePlayButtons(true);
					stopBlinking();
					break;
				}
				// Paused shows play and blinks the elapsed time until another state stops it.
				case Paused: {
					updatePlayButtons(false);
					startBlinking();
					break;
				}
				default: {
					break;
				}
				}

				// update adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION counts as 0, so the time shows 0:00.
					int soFar = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
					seekBar.setProgress(soFar);
					setTimeText(TimeFormatter.format(soFar));
				} else {
					int soFar = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(soFar));
				}
			} else if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty text that arrives while the service is
				// stopped is blanked when the title currently shows something other than no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					// update the title
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
				if (error != null) {
					// The error message replaces the title and therefore also statusText, which is
					// saved across recreation.
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Makes the time visible again after stopping, since the last tick may have hidden it; nothing
	 * happens before the time view has been found.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Pause is shown only when playing is requested and the service holds this playlist, and play
	 * is shown otherwise. The two are never visible together; for example, playing true on another
	 * playlist shows play.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean updatePlaying = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (updatePlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (updatePlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The view is looked up lazily, so a missing reference is fetched again on the next call.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String newTitle) {
		// statusText is updated even when the view is missing, so the saved title stays current
		// across recreation.
		statusText = newTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}

	/**
	 * Acts only when the service holds this playlist. The title comes from the service only when
	 * trackTitleView is null, as after playTrack or onStop, so a title set by a later broadcast is
	 * not overwritten on each refresh.
	 */
	private void refreshPlayerUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					// The callback is removed before reposting, so only one progress loop runs at
					// a time.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio74160_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Teardown mirrors onStart: the sync task is cancelled, both services are unbound, and all
		// three receivers are unregistered and nulled so the next start registers fresh ones.
		if (serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// View references are dropped so the lazy lookups fetch them again, and refreshPlayerUi
		// takes the title from the service after a restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

			cacheBound = true;

			// switchFile and prefetch are called with the two cache file names before the sync
			// task starts, so the task runs after both calls.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.prefetch("Radio74160_cache.dat");

			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio74160.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheObserver = null;
		}
	};

	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			serviceBound = true;

			// Refreshes the controls and resumes the blink if this playlist's track is paused.
			refreshPlayerUi();

			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// See if we need to set up the playlist
			if (playlist != null && audioService != null) {
				// A service with no playlist or an empty one takes this playlist. A service
				// already holding the same playlist keeps its object, which then becomes this
				// screen's and the adapter's playlist, so both share the current index and state.
				// A different playlist in the service is left as it is.
				Playlist otherPlaylist = audioService.getPlaylist();
				if (otherPlaylist == null || otherPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(otherPlaylist)) {
						playlist = otherPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(otherPlaylist);
						}
					}
				}

				// Pending autoplay runs here without the playback-state checks that setupTrackList
				// applies.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Named preference file for the shuffle and repeat modes, separate from the activity's own
	 * preferences, which hold scroll and track state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev130378.app158040.AudioActivity", MODE_PRIVATE);
	}

	private void savePlaylistIndex() {
		if (layoutManager == null) {
			return;
		}

		// Stores the first fully visible row, or 0 when none is, plus the playlist's playback
		// state name and current index. getPreferences keys the file by this activity class, and
		// commit writes it synchronously.
		int firstVisible = layoutManager
				.findFirstCompletelyVisibleItemPosition();
		if (firstVisible == RecyclerView.NO_POSITION) {
			firstVisible = 0;
		}
		SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisible);

				if (playlist != null) {
					editor.putString("playerState",
							playlist.playbackState.name());
					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio74160_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * -1 means the text color is resolved from the toolbar theme attribute; any other value is
	 * used directly.
	 */
	private void applyToolbarColor(int colored) {
		if (colored == -1) {
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			textColor = colored;
		}
		// The secondary color starts as the text color and is derived from the theme when the
		// attribute resolves.
		secondaryTextColor = textColor;

		int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryTextColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId),
					textColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN keeps each icon's shape and replaces its color with the text color.
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null	&& playlist != null
				&& (playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Moves the local current index, reads the row's item from the adapter, and sends a play
	 * command with the position only when there is both an item and a service instance.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem track = null;

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			track = (AudioItem) adapter.getItem(position);
		}

		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX",
					position);
			startService(intent);

			// Clearing the reference makes the next refreshPlayerUi take the title from the
			// service.
			trackTitleView = null;

			// Without a connection, a bind is requested with the same play intent; otherwise the
			// controls are refreshed at once.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playbackConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Before Android M, write-settings access comes with installation, so only M and later ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE means no
	 * phone.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Needs the bound cache service to turn a cache file name into a full path, and a null or
	 * empty name counts as not available.
	 */
	private boolean isCachedFileAvailable(String cachedPath) {
		return audioCacheService != null && cachedPath != null && cachedPath.length() > 0
				&& new File(audioCacheService.getCachedPath(cachedPath)).exists();
	}

	/**
	 * Maps a RingtoneManager type to its display string for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
		int id = 0;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	/**
	 * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". Title "Song"
	 * with only album "B" gives "Song (B)". Remote items then get a space and their url. Without a
	 * title only the url is used, and a non-empty result is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String itemDesc = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			itemDesc = item.title;

			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean validArtist = artist != null && artist.length() > 0;
			boolean validAlbum = album != null && album.length() > 0;
			boolean validYear = year != null && year.length() > 0;
			// If at least one of the optional fields is present, append
			// description
			if (validArtist || validAlbum || validYear) {

				itemDesc += " (";
				if (validArtist) {
					itemDesc += artist;
					if (validAlbum) {
						itemDesc += ", " + album;
					}
					if (validYear) {
						itemDesc += ", " + year;
					}
				} else if (!validAlbum) {
					if (validYear) {
						itemDesc += year;
					}
				} else {
					itemDesc += album;
					if (validYear) {
						itemDesc += ", " + year;
					}
				}
				itemDesc += ")";
			}

			if (item.isRemote()) {
				if (itemDesc.length() > 0) {
					itemDesc += " ";
				}
				itemDesc += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			itemDesc = item.uri;
		}

		return itemDesc.length() > 0 ? getString(R.string.listening_to, itemDesc) : "";
	}

	/**
	 * Expands the refresh item's action view now if the menu exists; otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu does it later.
	 */
	private void setProgressWhenReady() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears infoTask and pendingTrack immediately, then posts the dialog work to the handler so
	 * dialogs change on the main thread, whichever thread calls this.
	 */
	private void showTrackInfo(final AudioItem track, final StreamInfo info) {
		infoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String title = "";
					String description = "";
					if (info != null && info != StreamInfo.empty()) {
						String lineSeparator = System
								.getProperty("line.separator");

						// With real stream info, the title is the track title, two line separators
						// and the song title, plus a five-line status summary. For example, track
						// Morning FM with song Tune X shows Morning FM, a blank line, then Tune X;
						// empty info uses the track title alone.
						title = info.getSongTitle();
						if (title.length() > 0) {
							title = track.title + lineSeparator + lineSeparator
									+ title;
						} else {
							title = track.title;
						}

						description = getString(info.streamStatus != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate,
										info.bitrate);
					} else {
						title = track.title;
					}

					// Artist, album and year stay empty here, so onPrepareDialog hides those
					// sections.
					String album = "";
					String artist = "";
					String year = "";

					trackInfoTitle = title;
					trackInfoShoutcast = description;
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					trackInfoDescription = track.artwork;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(track.uri)
							? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * True for any non-null value that differs from lastBad7Html, including when lastBad7Html is
	 * null.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBad7Html);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// updates cached and playing states of the playlist's tracks
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute; the background work reads the activity's
		 * playlist and both services through it.
		 */
		Radio74160 activity;

		@Override
		protected final Object doInBackground(Object[] none) {
			Playlist playlist = activity.playlist;
			boolean updated = false;
			// Nothing is checked unless both a playlist and the bound cache service exist, and the
			// result is then false.
			if (playlist != null && activity.audioCacheService != null) {
				// Both network checks are read once per run, so a change during the loop is not
				// seen.
				boolean cacheEnabled = NetworkState.isAvailable();
				boolean resumeDownloads = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean playing = playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, each item is compared with
					// AudioItem.empty(), so none counts as current.
					AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					// The loop ends early once onStop cancels the task.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean current = item.isSameAs(currentItem);
							// A cached flag is cleared when caching is unavailable or the file is
							// gone. A DOWNLOADED item gains the flag when its file exists, and
							// otherwise falls back to NONE.
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(url, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								// Finish queued downloads
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads restart when downloads are allowed. A PLAYING
								// or STREAMING state on an item that is not the service's current
								// track becomes STOPPED.
								if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playing || !current)) {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// Check if still current item
							if (playing && current) {
								// The current item's cache state mirrors the player: STREAMING or
								// PLAYING while playing, PAUSED while paused, and unchanged in any
								// other state.
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemState(url, newState);
								updated = true;
							}
						}
					}
				} else {
					// Without a playback service, only the cached flag and the DOWNLOADED state
					// are reconciled. continue skips items that already agree, and every other
					// tracked item marks the result as updated.
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread, and the list is redrawn only when some state changed and
			// the task was not cancelled.
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	static final class UnableToGetTrackInfoRunnable implements Runnable {
		private final Radio74160 radio;

		UnableToGetTrackInfoRunnable(Radio74160 radio) {
			this.radio = radio;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			// No track details available
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
