/*
 * Runs a radio track list screen that shows a playlist in a RecyclerView and drives playback
 * through a bound AudioService, with a bound AudioCacheService for downloads and cache state. The
 * playlist is either built at once from resource arrays or, when Playlist.isExpandable says so,
 * loaded, expanded and saved by the Radio136597_PlaylistManager service, which reports back
 * through local broadcasts. Binding and receiver registration happen in onStart and are undone in
 * onStop, so the service references, the receivers and the cache sync task exist only while the
 * screen is started. Context menu entries, toolbar buttons and options items all turn into intents
 * for those services. Track info dialogs and ringtone permission prompts are chained through
 * managed dialogs, async tasks and permission callbacks.
 */
package com.mivorio.dev130378.app158040;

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
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the transport buttons and as the adapter's row click and row
 * context menu listener, so row taps and long presses come back to onItemClick and
 * onCreateTrackMenu.
 */
public class Radio136597 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackMenuListener {

	/**
	 * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
	 * switch on the same two values.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean defaultEnabled = true;
	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
	 * about the "material" key.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Each of these receivers is non-null only while it is registered: onStart creates and
	 * registers it, onStop unregisters it and sets it back to null, so the null checks act as the
	 * registration flag.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private AsyncLoader loadingTask;
	/**
	 * Started each time the cache service connects and cancelled in onStop; onPostExecute also
	 * checks isCancelled, so a cancelled run does not refresh the list.
	 */
	private CacheSyncTask cacheTask;
	private TextView trackTitleView;
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu replays it once the item has been found, and the flag survives
	 * recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * The list the adapter shows. It can be replaced by the playlist manager broadcasts or swapped
	 * for the service's own instance when the two lists match, after which index and playback
	 * state changes are shared with the service.
	 */
	private Playlist playlist;

	private AudioService audioService;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iService) {
			// The service object comes from the binder's serviceReference and can be null, which
			// is why each use below checks audioService again.
			audioService = (AudioService) ((ServiceBinder) iService).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			// Reopening the screen while this playlist is paused restarts the blinking elapsed
			// time display that the Paused broadcast would otherwise start.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (trackInfoBlinker != null)
					trackInfoBlinker.start();
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// A service with no list or an empty one is given this playlist without autoplay.
				// When the service already holds an equal list, the screen adopts the service's
				// instance instead, so the adapter and the service read the same current index and
				// state.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// A track index from the launching intent wins over the play-first request; both
				// are cleared here so they run only once, even if the service connects again
				// later.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				}
				else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iService) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iService).serviceReference.get();
			cacheServiceBound = true;

			// The cache file is switched before the prefetch, and the sync task is created only
			// after audioCacheService is assigned, because doInBackground reads that field and
			// skips all work while it is null.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.prefetch("Radio136597_cache.dat");

			cacheTask = new CacheSyncTask(Radio136597.this);
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Also drops loadingTask, which is otherwise never assigned in this class.
			cacheServiceBound = false;
			loadingTask = null;
		}
	};

	/**
	 * serviceStarted marks that a bind request is pending before onServiceConnected runs, so
	 * onStart and playTrack do not issue a second bindService call; onStop clears both flags after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;

	/**
	 * Feature switches for the context menu. With the three sound switches false,
	 * onCreateTrackMenu never adds those entries and the matching cases in onContextItemSelected
	 * do nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * -1 means the accent color has not been read yet; onCreate fills it from ThemeColors.
	 */
	int accentColor = -1;
	private int toolbarColor;
	private int themeColor = -536870913;
	private int themeColorAlt = -536870913;
	/**
	 * Together with pendingTrackIndex this holds the one ringtone request in progress (1 ringtone,
	 * 2 notification, 3 alarm) while permission prompts run; -1 in both means nothing is pending,
	 * and every outcome path resets both.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Asks for track 0 to start once the service and list are ready; onCreate sets it false, and
	 * it is cleared once consumed.
	 */
	private boolean playFirstPending;
	/**
	 * Index from the launching intent's "AutoPlayTrack" extra, or -1 for none; consumed by
	 * onServiceConnected or updateTrackList.
	 */
	private int autoPlayTrack = -1;
	private int lastRotation = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;

	/**
	 * Texts for the track info dialog sections, filled by applyTrackInfo and carried through
	 * recreation by onSaveInstanceState and onCreate. An empty or null string hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private View trackInfoView;
	/**
	 * True while the track info dialog is meant to be visible; both dialog buttons and cancel set
	 * it false, and it is saved so the dialog is rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the dialog's scroll view, read in onSaveInstanceState and reapplied when
	 * the description is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. It is parcelled into the saved state so a recreated
	 * progress dialog can restart the lookup, and cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI of the last live stream whose lookup returned no info; isNewBadHtml compares against it
	 * so the same stream is not queried again.
	 */
	volatile String lastBadHtml;

	private boolean trackInfoBlinkOn = false;
	/**
	 * Each call flips the elapsed time view between visible and invisible. It is started on Paused
	 * and stopped on Preparing, Stopped and Playing, and each of those stop paths forces the view
	 * visible again.
	 */
	private BlinkController trackInfoBlinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(trackInfoBlinkOn ? View.VISIBLE : View.INVISIBLE);
				trackInfoBlinkOn = !trackInfoBlinkOn;
			}
		}
	});

	/**
	 * Created with no looper argument, so it posts to the thread that builds the activity;
	 * showTrackInfo and the info error paths use it to change dialogs from callbacks.
	 */
	private final Handler handler = new Handler();
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so a new message replaces the one already showing instead
	 * of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Mirrors the text last put in the track title view so it can be saved and shown again after
	 * recreation.
	 */
	private String statusText;

	/**
	 * Polls the service position and writes it to the seek bar and time label, then reposts itself
	 * every 1000 ms only while isPlaying is true, so pausing or stopping ends the loop. It posts
	 * on the seek bar when one exists and on the time view otherwise.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means the service has none, and the label shows "0:00" in
					// that case.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	public String[] getParentClassNamesArray() {
		// Class names of the parent screens come from a resource array rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * The share item is forced into the toolbar or removed, depending on shareMenuVisible. The
	 * refresh item is kept only when needRefreshAction is set; its reference is stored so later
	 * animation calls can reach it, and a deferred startRefreshAnimation request is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			// Clearing the reference makes later start and stop animation calls fall through to
			// the flag only.
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio136597_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private static String getEventPrefix() {
		// Lower-casing "Radio" gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * onCreateTrackMenu adds each entry with its action as the group id and the track position as
	 * the item id, so the group picks the action and the item id is the playlist index. Known
	 * groups return true whether or not anything was done; unknown groups and id -1 go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// the item id holds the track position
		if (itemId != -1) {
			int groupId = item.getGroupId();
			boolean doAnalytics = false;

			switch (groupId) {
				// The three sound cases first need system settings write access (checked on M and
				// later), then the storage permission in setRingtoneWithPermission; the group
				// number becomes the request code for that flow.
				case 1:		// ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, itemId);
						}
						else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case 2:		// notification sound
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, itemId);
						}
						else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case 3:		// alarm sound
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, itemId);
						}
						else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				// Shares a text line built by describeTrack, or "listening to" plus the accent
				// color label when that text is empty; a missing item or playlist shows an error
				// toast and no chooser.
				case 4:		// share
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(itemId);
							if (item2 != null) {
								String text = describeTrack(item2);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ThemeColors.getLabel(Radio136597.this, accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(Radio136597.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(Radio136597.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Only records the item and shows the progress dialog; onPrepareDialog for that
				// dialog starts the lookup that matches the item's type.
				case 6:		// track info
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							item2.type.isLiveStream();
							pendingItem = item2;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				// Only downloadable, non-live items qualify. A PLAY intent for AudioService with
				// this track index, playlist id and title is wrapped in a PendingIntent, with a
				// second PendingIntent that reloads the playlist file, and the cache service is
				// asked to download and then fire it. Each PendingIntent gets its own request code
				// from RequestCodes.next.
				case 11:	// save and play offline
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
							int requestCode = RequestCodes.next();

							Playlist currentPlaylist = playlist;
							String title = item2.title;

							Intent intent = new Intent("com.mivorio.dev130378.app158040.audio.action.PLAY", null, Radio136597.this, AudioService.class);
							intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", itemId);
							intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
								intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID", currentPlaylist.id);
							intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX", Radio136597_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", title);
							}

							Intent loadPlaylistIntent = Radio136597_PlaylistManager.createLoadIntent(Radio136597.this, "Radio136597_playlist.json");
							intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio136597.this, RequestCodes.next(), loadPlaylistIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(Radio136597.this, requestCode, intent, 0);
							if (pendingIntent != null) {
								// A bound cache service takes the request directly; otherwise the
								// same request goes out as a DOWNLOAD intent with AUTOPLAY true
								// and the PendingIntent attached.
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(item2.uri, false, true, pendingIntent);
								}
								else {
									Intent downloadIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", item2.uri);
									downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}

								doAnalytics = true;
							}
							else {
								Toast.makeText(Radio136597.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Plain download with no autoplay, through the bound cache service or a DOWNLOAD
				// intent with AUTOPLAY false.
				case 12:	// download
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", item2.uri);
								intent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:	// cancel download
					// Cancelling needs the bound cache service; without it nothing happens and no
					// intent is sent.
					if (playlist != null && audioCacheService != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.uri);
						}
					}
					break;
				// Groups 14 and 15 both start playback at the chosen position.
				case 14:
				case 15:	// play
					playTrack(itemId);
					doAnalytics = true;
					break;
				case 16:	// pause
					// Pause and stop act only when the service holds an equal playlist and the
					// index is valid, and they use the service's own action strings.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Radio136597.this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:	// stop
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Radio136597.this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18:	// reset
					// When the service is on this playlist, the player is reset and the saved
					// progress for the track's URI is set to 0. Otherwise only the progress is
					// reset, and only when the cache service is bound. The list is redrawn only if
					// one of these ran.
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayer();
							if (audioCacheService != null)
								audioCacheService.setProgress2(playlist.getUri(itemId), 0);
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(itemId), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Deletes the cached copy through the bound service, or through a DELETE intent to
				// AudioCacheService when it is not bound.
				case 19:	// delete from cache
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFromCache(item2.uri);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", item2.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Set only by the offline play and play cases.
			if (doAnalytics) {
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio136597");
			}
			return true;
		}
		else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * For example, title "Jazz FM" with song title "Tune" gives "Jazz FM", two line separators,
	 * then "Tune"; an empty song title leaves just "Jazz FM". The stream block lists online
	 * status, current and unique listeners, peak, maximum and bitrate on separate lines. Artist,
	 * album and year are always cleared, so those dialog sections stay hidden.
	 */
	private void applyTrackInfo(AudioItem item, StreamInfo streamInfo) {
		// The reference comparison with StreamInfo.empty() treats that object, like null, as
		// having no stream data, which gives the title only and an empty stream block.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
			trackInfoShoutcast =
					getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
					getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator +
					getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
					getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
					getString(R.string.metadata_bitrate, streamInfo.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Returns true only for a non-null URL that differs from lastBadHtml; a null URL gives false.
	 */
	private boolean isNewBadHtml(String url) {
		if (url != null) {
			if (!url.equals(lastBadHtml)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The info layout is inflated once per created dialog and kept in trackInfoView, which
	 * onPrepareDialog fills and onSaveInstanceState reads the scroll position from.
	 */
	@Override
	protected Dialog onCreateDialog(int dialog) {
		switch (dialog) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both closing paths clear the flag so the dialog is not rebuilt
								// after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dummyDialog = new ProgressDialog(this);
				dummyDialog.setMessage(getString(R.string.getting_track_info));
				dummyDialog.setIndeterminate(true);
				// Cancelling acts only while a lookup is running: the task is cancelled, the
				// pending item dropped and the dialog removed, so the next showDialog builds it
				// anew.
				dummyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dummyDialog;
			}
			default:
				return super.onCreateDialog(dialog);
		}
	}

	/**
	 * Clears the task and pending item at once, then posts the dialog swap to the handler: the
	 * progress dialog is removed, the fields are filled, the scroll position is reset to the top
	 * and the info dialog is shown.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					applyTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The analytics label depends on whether the item's URI still differs from
					// lastBadHtml at this moment.
					Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	// brings the given playlist in line with the one the audio service is playing
	private void showTrackInfoPlaylistSync(Playlist playlist) {
		// Does nothing unless the service is bound and a playlist is given. When the service's
		// list is a different object but equal by isSameAs, the service's current item is located
		// in the new list, first by item and then by URI, and made current here; a list that is
		// not equal returns early without a handover. Playback state is copied over, and the list
		// is then given to the service. A service with no list at all gets the new one directly.
		if (audioService != null && playlist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.checkState();
				if (audioPlaylist != playlist) {
					if (!audioPlaylist.isSameAs(playlist)) {
						return;
					}
					int index = audioPlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the item the service
					// reports as current; otherwise the search below runs, and -1 leaves the new
					// list's index unchanged.
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Runs before each showing of a managed dialog. For the info dialog every section is shown or
	 * hidden as a group (heading, divider line, text) depending on whether its string is empty;
	 * for the progress dialog it starts the lookup.
	 */
	@Override
	protected void onPrepareDialog(int dialog, Dialog dummyDialog) {
		super.onPrepareDialog(dialog, dummyDialog);
		switch (dialog) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;
					View heading;
					View line;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or missing title falls back to the track_has_no_title text.
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Posting the scroll defers it until the text has been laid out, so
							// trackInfoScrollY can reach its restored position.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				// Three lookups exist: live streams use StreamInfoTask unless their URI equals
				// lastBadHtml, which shows the empty result at once; asset items use AssetInfoTask
				// on an opened asset descriptor; everything else uses RemoteInfoTask on the URI.
				// Each completion goes through showTrackInfo.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;
							TrackInfoListener onComplete = new TrackInfoListener() {
								@Override
								public void onTrackInfo(StreamInfo streamInfo) {
									// remember streams whose status page gave no info
									if (streamInfo == null || streamInfo == StreamInfo.empty()) {
										lastBadHtml = item.uri;
									}
									showTrackInfo(item, streamInfo);
								}
							};
							StreamInfoTask task = new StreamInfoTask(onComplete);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else {
						pendingItem = item;
						TrackInfoListener onComplete = new TrackInfoListener() {
							@Override
							public void onTrackInfo(StreamInfo streamInfo) {
								showTrackInfo(item, streamInfo);
							}
						};
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(onComplete);
							infoTask = task;
							try {
								String path = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// For example, folder "radio" and URI "a.mp3" open "radio/a.mp3";
								// a null or empty folder opens "a.mp3".
								String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							}
							catch (IOException ex) {
								ex.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						}
						else {
							RemoteInfoTask task = new RemoteInfoTask(onComplete);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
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
	protected void onPause() {
		super.onPause();

		// Runs on each pause so the list position and playback state are stored before the screen
		// may be stopped or killed.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Request codes 1, 2 and 3 map to the ringtone, notification and alarm types for the track
	 * saved in pendingTrackIndex. A denied or empty result sets nothing, and the pending fields
	 * are cleared for every code, including ones passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed; serviceStarted is set
		// before the connection arrives so a second onStart or playTrack does not bind twice.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent;
			intent = new Intent("com.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
			// The flag is set when the bind is requested, not when it connects, so onStop's
			// unbindService pairs with this bindService even if the connection never arrived.
			cacheServiceBound = true;
		}

		// All three receivers use the app-local broadcast manager, so they only hear broadcasts
		// sent through LocalBroadcastManager in this process.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringToneIntentFilter = new IntentFilter("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
			ringToneIntentFilter.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
			ringToneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringToneIntentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.mivorio.dev130378.app158040.Radio136597.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev130378.app158040.Radio136597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev130378.app158040.Radio136597.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev130378.app158040.Radio136597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev130378.app158040.Radio136597.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
		}

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters the receivers. The cached title and seek
	 * bar views are dropped so they are looked up again on the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio136597_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// serviceStarted also covers a bind that has not connected yet, so that bind is released
		// too.
		if (serviceBound || serviceStarted) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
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

		stopRefreshAnimation();
	}

	/**
	 * Inflates the control bar into its ViewStub, wires the buttons and list, restores saved state
	 * and reads the autoplay request, then gets the playlist: an expandable one through the
	 * manager service, any other one built at once from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio136597_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated view keeps the id from its own layout.
			viewStub.setInflatedId(ViewStub.NO_ID);
			View player = viewStub.inflate();
			if (player == null) {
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

		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = ThemeColors.getAccentColor(this);

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item counts as restoring track info, so the playlist load below is
			// asked with max age 0 rather than a day.
			if (pendingItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh launch, so recreating the screen does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;

		// When the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the list.
		if (!Radio136597_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio136597_track_types, R.array.Radio136597_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A day as the max age when no track info is being shown or restored, otherwise 0.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// Non-expandable lists are built synchronously from the file, title, description
				// and type arrays and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio136597/radio_playlist_158040_130378_136597";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio136597_track_files, R.array.Radio136597_track_titles, R.array.Radio136597_track_descriptions, R.array.Radio136597_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaybackMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				this.playlist = resourceExpander.build();
				this.updateTrackList();
			}
		}
		else {
			// On recreation the expandable and refresh flags come from the saved state; on a fresh
			// launch they are recomputed here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio136597_track_types, R.array.Radio136597_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio136597_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(Radio136597.this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 tells applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Takes the shuffle mode from the screen's playlist first, then from the bound service, and
	 * falls back to SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, and, when a
	 * playlist exists, its playback state name and current index, in this activity's private
	 * preferences; commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void showToast(String msg) {
		// Null or empty messages are ignored.
		if (msg != null && msg.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Sets the mode on the screen's playlist and on the service's playlist, which may be the same
	 * object, and stores the mode name under "PLAYLIST_MODE"; a null or empty message shows no
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPlaylistPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service gets the mode through setRepeatMode, the screen's playlist through its field,
	 * and the name is stored under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPlaylistPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private SharedPreferences getPlaylistPreferences() {
		return getSharedPreferences("com.mivorio.dev130378.app158040.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The scroll position is read live from the dialog only while it is showing; otherwise the
	 * last stored value is kept but not written to the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Only for expandable lists: an EXPANDED status from the manager starts a new expansion and
	 * returns, a SAVED status reloads the file with a day's max age, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus state = Radio136597_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
				return;
			}
			if (state == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is keeping the instance; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancelling the lookup here keeps its callback from posting dialog changes after the
		// activity is gone.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int statusBarColor) {
		// -1 means no background swatch; the control panel color is then left as it is.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
			if (controlPanel != null)
				controlPanel.setBackgroundColor(toolbarColor);
		}
		this.applyThemeColors(statusBarColor);
	}

	/**
	 * With -1, the text color of the toolbar theme is used when that theme resolves, otherwise the
	 * previous themeColor stays. Any other value is used directly. themeColorAlt is derived too,
	 * but only themeColor tints the buttons and labels.
	 */
	private void applyThemeColors(int statusBarColor) {

		if (statusBarColor == -1) {
			int themeId = ThemeUtils.resolveAttribute(Radio136597.this, R.attr.toolbar_theme);
			if (themeId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio136597.this, themeId));
			}
		}
		else {
			themeColor = statusBarColor;
		}
		themeColorAlt = themeColor;
		int themeId = ThemeUtils.resolveAttribute(Radio136597.this, R.attr.toolbar_theme);
		if (themeId != 0) {
			themeColorAlt = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(Radio136597.this, themeId), themeColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(themeColor);
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(themeColor);
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				// Hands the service this playlist and plays its current index, or index 0 with no
				// playlist; nothing happens before the service is bound.
				case R.id.play:
				{
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
						startService(intent);
						getEventPrefix();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio136597");
					}
					break;
				}
				case R.id.pause:
				{
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop:
				{
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				// While the service plays this list it is sent its previous action; otherwise only
				// the screen's own index moves and the rows are redrawn.
				case R.id.prev:
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(Radio136597.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				// Same split as previous: the service's next action, or a local manual advance.
				case R.id.next:
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(Radio136597.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
				{
					if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				// Each tap advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back
				// to OFF; a missing playlist or mode counts as OFF.
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
					}
					break;
				}
			}
		}
	}

	/**
	 * Checks only that the service holds a list equal by isSameAs, not that anything is playing.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			if (playlist.isSameAs(audioService.getPlaylist())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing unless the service is bound and on this playlist. The title is refreshed only
	 * when trackTitleView was dropped by onStop or playTrack, and the once-a-second position loop
	 * is started while playing.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// Removing pending callbacks first keeps repeated calls from running
						// several overlapping loops.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the view cannot be found, so the text still survives
		// recreation.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * The index is set on the playlist first, then the item is fetched from the adapter at that
	 * position. Playback starts only if the adapter returns an item and the service is bound, and
	 * the cleared title view makes updatePlaybackUi show the new title. When the service
	 * connection has dropped, the same play intent is used to bind again.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem audioItem = null;
		AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
		if (adapter != null)
			audioItem = (AudioItem) adapter.getItem(position);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	private void setRingtone(int position, int type) {
		// Needs mounted external storage, a valid index, a non-live item and, for the ringtone
		// type, a phone radio. The work is then handed to SetRingtoneService with the item, the
		// playlist folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Radio136597.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Radio136597.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent setRingtoneIntent = new Intent(Radio136597.this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);	// parcelable
						setRingtoneIntent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);	// local path
						setRingtoneIntent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				}
				else {
					Toast.makeText(Radio136597.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Radio136597.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Radio136597.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings() {
		// Before Android M writing system settings needs no runtime grant, so true is returned
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
	private void setRingtoneWithPermission(final int permissionRequest, final int position) {
		// The pending request is stored first, so the permission callback or the rationale dialog
		// can finish it later.
		permissionRequestCode = permissionRequest;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(Radio136597.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the user is asked first and the
			// request starts only on OK; cancel or the negative button clears the pending fields.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio136597.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							}
							default: {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequest);
			}
			// permissionRequestCode and pendingTrackIndex are reset when the permission request completes
		}
		else {
			// With the permission already granted the ringtone is set at once and the pending
			// fields are cleared.
			switch (permissionRequest) {
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Shows an explanation, and on OK opens the system write settings screen for this package with
	 * request code 50; onActivityResult then resumes the flow.
	 */
	private void requestWriteSettingsPermission(final int permissionRequest, final int position) {
		permissionRequestCode = permissionRequest;
		pendingTrackIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						//noinspection InlinedApi
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app158040"));
						startActivityForResult(intent, 50);
						break;
					}
					default: {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the settings screen, a granted permission with a pending request continues into
		// the storage permission step; a refusal drops the pending request.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventPrefix();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio136597");
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		// Group ids here match the cases in onContextItemSelected, and every entry carries the
		// position as its item id. The info entry needs a non-null item, and the ringtone entry
		// also needs telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationSoundEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmSoundEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The same listener handles both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Play is hidden and pause shown only when playing and the service holds this playlist;
		// every other case shows play.
		boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playingThisPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playingThisPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Items that leave handled false, including the two shuffle items, are also passed to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
			{
				Toast.makeText(Radio136597.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.share:
			{
				String songInfo = "";
				if (audioService != null && audioService.isActive()) {
					String songTitle = audioService.getNowPlayingText();
					if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
						songInfo = getString(R.string.listening_to, songTitle);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.hasShareableUri()) {
							if (songInfo.length() > 0)
								songInfo += " ";
							songInfo += item2.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					songInfo = describeTrack(playlist.getCurrentItem());
				}

				if (songInfo.length() == 0) {
					songInfo = getString(R.string.listening_to, ThemeColors.getLabel(Radio136597.this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, songInfo);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved first so updateTrackList can scroll back to it
				// after the new list arrives.
				savePlaybackState();
				refreshPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio136597");
				Analytics.trackEvent("Radio", "Refresh", null);

				handled = true;
				break;
			}
		}

		if (handled == false) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return true;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The manager reads the playlist file, with the given max age as an extra; its answer comes as
	 * a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long ageInMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev130378.app158040.Radio136597.PlaylistManager.action.LOAD", null, this, Radio136597_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136597_playlist.json");
		loadIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillis);
		startService(loadIntent);
	}

	/**
	 * Gives the manager a playlist built with this screen's name, id and shuffle mode and with
	 * repeat OFF, then asks it to expand the four resource arrays and save the result to the
	 * playlist file. The EXPANDED or ERROR_EXPANDING broadcast stops the animation started here.
	 */
	private void refreshPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev130378.app158040.Radio136597.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio136597_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio136597/radio_playlist_158040_130378_136597";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio136597_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio136597_track_files);
		expandIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio136597_track_titles);
		expandIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio136597_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio136597_track_types);
		expandIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136597_playlist.json");
		expandIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Without a menu item yet, the request is kept in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * The adapter is created once and later given each new playlist; the list then scrolls to the
	 * stored index. A pending autoplay or play-first request starts only when the service is
	 * active, or paused on a different list, and is then cleared; with neither request pending the
	 * method returns early.
	 */
	private void updateTrackList() {
		if (trackList == null)
			return;

		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio136597));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playFirstPending) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			} else {
				return;
			}
			playFirstPending = false;
		}
	}

	/**
	 * Builds, for example, title "Song", album "Best" and year "1999" into "Song (Best, 1999)",
	 * followed by a space and the path if the item is shareable. Without a title, the path alone
	 * is used. A non-empty result is wrapped in listening_to; an empty one is returned as is.
	 */
	private String describeTrack(final AudioItem audioItem) {
		String info = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				info = audioItem.title;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// For example, album "Best" and artist "Band" without a year give "Song (Best,
				// Band)", and a year alone gives "Song (1999)".
				if (hasAlbum || hasArtist || hasYear) {
					info = info + " (";
					if (hasAlbum) {
						info = info + album;
						if (hasArtist) {
							info = info + ", " + artist;
						}
						if (hasYear) {
							info = info + ", " + year;
						}
					} else if (hasArtist) {
						info = info + artist;
						if (hasYear) {
							info = info + ", " + year;
						}
					} else if (hasYear) {
						info = info + year;
					}

					info = info + ")";
				}

				if (audioItem.hasShareableUri()) {
					if (info.length() > 0)
						info += " ";
					info += audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				info = audioItem.uri;
			}
		}
		return info.length() > 0 ? getString(R.string.listening_to, info) : info;
	}

	private String getRingtoneTypeLabel(int ringtoneType) {
		// Only the three RingtoneManager types are accepted; any other value throws.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	boolean isCachedFile(String path) {
		// Resolves the name through the cache service and checks that the file exists; a missing
		// service or an empty path gives false.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedPath(path)).exists();
	}

	private void savePlaylist() {
		final Intent saveIntent = new Intent("com.mivorio.dev130378.app158040.Radio136597.PlaylistManager.action.SAVE", null, this, Radio136597_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136597_playlist.json");
		// The manager receives the playlist through its static setter before the SAVE intent
		// starts.
		Radio136597_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist, so events from another
	 * list's playback leave this screen alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
					String playbackState = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");
					intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
					// The STATE extra must be the name of a PlaybackState constant for valueOf to
					// accept it.
					switch (AudioService.PlaybackState.valueOf(playbackState)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (trackInfoBlinker != null && currentTimeView != null) {
								trackInfoBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (trackInfoBlinker != null && currentTimeView != null) {
								trackInfoBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// Stopping blanks the title unless it already shows the no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						case Playing: {
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							if (trackInfoBlinker != null && currentTimeView != null) {
								trackInfoBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						case Paused:
							updatePlayPauseButtons(false);
							if (trackInfoBlinker != null) {
								trackInfoBlinker.start();
							}
							break;
						default:
							break;
					}
					// Rows are redrawn after each state change so their playing or paused marks
					// follow the service.
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						int position = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. While the service is stopped and the title
					// is not already no_track, the text is blanked instead.
					if (title == null || title.length() == 0)
						title = getString(R.string.no_track);
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						title = "";
					setTrackTitle(title);
				}
				else if (!"com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean sameList;
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app158040.Radio136597.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no list or
				// one equal to the old one, so the new list is given to the service only in that
				// case.
				sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The old repeat and shuffle modes are kept and written onto the new list, so a
				// reload does not reset the user's choices.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				final Playlist resultPlaylist = Radio136597_PlaylistManager.getCurrentPlaylist();
				if (resultPlaylist != null) {
					playlist = resultPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					showTrackInfoPlaylistSync(playlist);
					updateTrackList();
					// The loaded list is saved back through the manager.
					savePlaylist();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (trackInfoBlinker != null)
							trackInfoBlinker.start();
					}
				}
			}
			else if ("com.mivorio.dev130378.app158040.Radio136597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to a fresh expansion from the resource arrays.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev130378.app158040.Radio136597.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as the loaded case but without a save, since the expand request
				// sent by refreshPlaylist already carries SAVE_AFTER_EXPANDING; the animation
				// stops here whether or not a list arrived.
				sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				final Playlist resultPlaylist = Radio136597_PlaylistManager.getCurrentPlaylist();
				if (resultPlaylist != null) {
					playlist = resultPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					showTrackInfoPlaylistSync(playlist);
					updateTrackList();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev130378.app158040.Radio136597.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
				// changes anything, by stopping the animation.
				String status = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING :
						case ERROR_LOADING :
							break;
						case ERROR_EXPANDING :
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs once per cache service connection and reconciles the cache service's records with files
	 * on disk and with current playback. It returns true when any record changed, so the list is
	 * redrawn.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		final Radio136597 activity;

		public CacheSyncTask(Radio136597 activity) {
			this.activity = activity;
		}

		@Override
		protected Boolean doInBackground(Void... pieces) {
			boolean result = false;
			final Playlist playlist = activity.playlist;

			if (playlist != null && activity.audioCacheService != null) {
				// With no network, found is always false, so stream cache flags are cleared and
				// downloaded items set to NONE even when their files exist.
				boolean cacheAllowed = NetworkState.isAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean sameList = playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another list, an empty item is compared against
					// instead of the service's current item.
					AudioItem item = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					String path;
					int size = playlist.size();
					result = false;
					for (int i = 0; i < size; i++) {
						if (isCancelled())
							break;
						AudioItem item1 = playlist.getItem(i);
						if (item1 != null) {
							path = item1.uri;
							boolean isCurrent = item1.isSameAs(item);
							if (activity.audioCacheService.isTracked(path)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(path);
								// A stream cached item whose file cannot be confirmed loses its
								// cached flag.
								if (cacheItem.cached) {        // stream cache
									boolean found = cacheAllowed && activity.isCachedFile(cacheItem.fileName);
									if (!found) {
										activity.audioCacheService.setItemFlag(path, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {        // download cache
									boolean found = cacheAllowed && activity.isCachedFile(cacheItem.fileName);
									if (found) {
										activity.audioCacheService.setItemFlag(path, true);
									} else {
										activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState cacheItemState = cacheItem.state;
								// Queued items are downloaded when downloads are allowed, as long
								// as they are downloadable and not live streams.
								if (downloadAllowed && cacheItemState == CacheItem.CacheState.QUEUED) {
									if (item1.isDownloadable() && !item1.type.isLiveStream()) {
										activity.audioCacheService.download(item1.uri);
									}
								} else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {
									// A record left in PLAYING or STREAMING for a track that is
									// not the service's current one is set to STOPPED.
									if (!sameList || !isCurrent) {
										activity.audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (sameList && isCurrent) {
								if (activity.audioService.isPlaying()) {
									AudioService audioService = activity.audioService;
									AudioCacheService audioCacheService = activity.audioCacheService;
									CacheItem.CacheState cacheState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									audioCacheService.setItemState(path, cacheState);
									result = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(path, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; queued downloads and
					// playback states are left untouched.
					String path;
					int size = playlist.size();
					result = false;
					for (int i = 0; i < size; i++) {
						if (isCancelled())
							break;
						AudioItem item1 = playlist.getItem(i);
						if (item1 != null) {
							path = item1.uri;
							if (activity.audioCacheService.isTracked(path)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(path);
								if (cacheItem.cached) {		// stream cache
									boolean found = cacheAllowed && activity.isCachedFile(cacheItem.fileName);
									if (!found) {
										activity.audioCacheService.setItemFlag(path, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {	// download cache
									boolean found = cacheAllowed && activity.isCachedFile(cacheItem.fileName);
									if (found) {
										activity.audioCacheService.setItemFlag(path, true);
									} else {
										activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task or one that changed nothing leaves the list as it is.
			if (!isCancelled() && changed) {
				if (activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
