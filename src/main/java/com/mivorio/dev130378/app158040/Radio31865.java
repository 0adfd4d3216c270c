/*
 * Runs a radio playlist screen that lists stations in a RecyclerView through AudioListAdapter and
 * drives playback by sending action intents to a bound AudioService, while a bound
 * AudioCacheService tracks per-track download and playback state. The playlist reaches the screen
 * in one of two ways: it is built directly from resource arrays, or Radio31865_PlaylistManager
 * loads or expands it and announces the result by local broadcast. PlaylistManagerReceiver then
 * swaps it in, reconciles it with the service's playlist in syncServicePlaylist and redraws the
 * list in refreshList. onStart binds both services and registers three receivers, and onStop
 * undoes all of it, so the fields audioService, cacheService, playlist and the receivers are only
 * valid between those calls. Context-menu actions, per-track info dialogs and ringtone or alarm
 * assignment each run through a chain of pending fields, permission requests and dialog callbacks
 * that must finish in order.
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
 * Activity that is also the click, row-click and row-menu listener for its own controls and
 * AudioListAdapter, so every user action funnels through the methods below.
 */
public class Radio31865 extends MivorioActivity
    implements android.view.View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.TrackMenuListener {

  // CONSTANTS & STATIC
  private static boolean debugMode = true;

  /**
   * Shared across instances; isParentReachable asks it whether the "material" parent screen can be
   * reached.
   */
  private static MivorioActivity.ActivityHelper navigationHelper =
      new MivorioActivity.ActivityHelper();

  // INSTANCE
  // protected variables
  protected RecyclerView recyclerView;

  /**
   * Used both to restore the saved scroll position in refreshList and to read the first fully
   * visible row in saveListState.
   */
  protected LinearLayoutManager layoutManager;

  // variables
  int defaultColor = -1;

  /**
   * Toolbar swatch colour last applied to the controls bar; it only changes when
   * onToolbarSwatchReady gets a value other than -1.
   */
  private int swatchColor;

  /**
   * Last text passed to setTrackTitle, kept so it survives recreation and can be compared against
   * the no_track string before clearing the title.
   */
  private String statusText;

  /**
   * Playlist shown in the list; may be replaced by a loaded or expanded playlist or by the
   * service's matching instance, so do not hold other references to it.
   */
  private Playlist playlist;

  private SeekBar seekBar;

  private TextView currentTimeView;

  private TextView trackTitleView;

  /**
   * Set only when playerConnection connects and cleared in onDestroy; every use checks it for null
   * because it is absent until the bind completes.
   */
  private AudioService audioService;

  /**
   * Set when cacheConnection connects; when null, callers fall back to sending intents to
   * AudioCacheService instead of calling it directly.
   */
  private AudioCacheService cacheService;

  private AsyncLoader cacheSession;

  /**
   * Holds bindService's result, so a failed bind leaves it false and onStart retries on the next
   * start.
   */
  private boolean cacheBound;

  /**
   * Background reconciliation started after the cache service connects; cancelled and dropped in
   * onStop.
   */
  private CacheSyncTask cacheTask;

  private ImageButton playButton;

  private ImageButton pauseButton;

  private ImageButton stopButton;

  /**
   * True when the track list must be expanded and stored through Radio31865_PlaylistManager rather
   * than built straight from resources; it decides whether onStop saves and onRestart reloads.
   */
  private boolean playlistExpandable;

  /**
   * Set when the activity retains state for a configuration change and reset in onPause.
   */
  private boolean configChanging;

  private LocalBroadcastManager localBroadcastManager;

  /**
   * Each receiver field is non-null only while registered, between onStart and onStop; the null
   * check in onStart keeps a receiver from being registered twice.
   */
  private AudioServiceReceiver audioReceiver;

  private SetRingtoneReceiver ringtoneReceiver;

  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Records that the refresh spinner was requested before the refresh menu item existed;
   * onCreateOptionsMenu starts the spinner once the item is created.
   */
  private boolean startProgressWhenReady;

  /**
   * Controls whether the refresh item stays in the options menu; it is saved and restored with the
   * instance state.
   */
  private boolean needRefresh;

  /**
   * Non-null only when the refresh item is kept in the menu; startRefreshProgress and
   * stopRefreshProgress expand or collapse it.
   */
  private MenuItem refreshItem;

  /**
   * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
   * set it back to false.
   */
  boolean showingTrackInfo;

  /**
   * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
   * scroll position.
   */
  private View trackInfoView;

  /**
   * Vertical scroll of the info dialog's description, captured on save and applied again by a
   * posted scrollTo.
   */
  int trackInfoScrollY;

  /**
   * The trackInfo strings are filled by fillTrackInfo, saved across recreation and rendered by
   * onPrepareDialog; an empty or null value hides that section.
   */
  String trackInfoTitle;

  String trackInfoAlbum;

  String trackInfoArtist;

  String trackInfoYear;

  String trackInfoShoutcast;

  String trackInfoDescription;

  /**
   * Compared by isNewTrackInfo: a live stream whose uri equals this value skips the network fetch
   * and shows empty stream info.
   */
  volatile String lastBadHtml;

  /**
   * Track whose info is being fetched; it is saved as a parcelable so a recreated activity can
   * show the loading dialog again and restart the fetch.
   */
  AudioItem pendingItem;

  /**
   * Running info task; kept so the loading dialog's cancel handler and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;

  private boolean autoPlayFirst;

  /**
   * -1 means nothing pending; these two hold the ringtone action and track index across the
   * settings screen and the permission dialogs until a result arrives.
   */
  private int pendingRequestCode = -1;

  private int pendingTrackIndex = -1;

  /**
   * Read from PodcastPreferences on every start.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Reused so a new message replaces the one already showing instead of queueing behind it.
   */
  private Toast toast = null;

  /**
   * Initial value is replaced in onCreate by applyThemeColors; it tints the play, pause and stop
   * icons and the title and time text.
   */
  private int themeColor = -536870913;

  private int accentThemeColor = -536870913;

  // SERVICE/BROADCASTRECEIVER VARIABLES
  private boolean serviceBound = false;

  /**
   * Set when bindService is called and before the connection arrives, so onStart does not bind
   * twice and onStop still unbinds a bind that is still pending.
   */
  private boolean bindRequested = false;

  /**
   * These flags decide which actions onCreateTrackMenu offers and which groups
   * onContextItemSelected acts on.
   */
  private boolean ringtoneAllowed = false;

  private boolean notificationAllowed = false;

  private boolean alarmAllowed = false;

  private boolean shareAllowed = true;

  /**
   * When false, onCreateOptionsMenu removes the share item.
   */
  private boolean shareMenuVisible = true;

  /**
   * Phase of the blink: the next tick makes the time visible when true and invisible when false.
   */
  private boolean timeBlinkOn = false;

  /**
   * Blinks the elapsed-time text while paused; state handlers call stop and then force the view
   * visible so it does not stay hidden mid-blink.
   */
  private BlinkController blinker =
      new BlinkController(
          new Runnable() {
            @Override
            public final void run() {
              if (currentTimeView != null) {
                // Each tick flips visibility, so successive ticks alternate visible, invisible,
                // visible.
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
              }
            }
          });

  /**
   * Created with the activity, so runnables posted from task callbacks run on this activity's
   * thread before they touch dialogs.
   */
  private final Handler handler = new Handler();

  /**
   * Refreshes the seek bar and time once and reposts itself every second only while the service
   * reports playing, so it stops on its own after pause or stop.
   */
  private Runnable positionUpdater =
      new Runnable() {
        @Override
        public final void run() {
          if (audioService != null) {
            if (seekBar != null) {
              final int currentPosition = audioService.getPosition();
              // -1 means the service has no position, shown as "0:00".
              if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                showTime(TimeFormatter.format(currentPosition));
              } else {
                // Progress receives -1 here; ProgressBar clamps out-of-range values, so the bar
                // shows its start.
                seekBar.setProgress(currentPosition);
                showTime("0:00");
              }
              if (audioService.isPlaying()) {
                // With a seek bar the loop is posted on it; without one it uses the time view.
                seekBar.postDelayed(this, 1000L);
              }
            } else {
              final int currentPosition = audioService.getPosition();
              if (currentPosition != -1) {
                showTime(TimeFormatter.format(currentPosition));
              } else {
                showTime("0:00");
              }
              if (audioService.isPlaying()) {
                currentTimeView.postDelayed(this, 1000L);
              }
            }
          }
        }
      };

  /**
   * Rotation read once at creation from the default display; -1 if the display is unavailable.
   */
  private int displayRotation = -1;

  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
   * once, either when the service connects or in refreshList.
   */
  private int autoPlayTrack = -1;

  // Overridden Methods
  @Override
  protected boolean getHandleCustomWindowColor() {
    // The base activity is told not to apply its own window colour here.
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio31865_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent screens are named by a string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared helper with the key "material".
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  private static String getEventName() {
    // Yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  // Interface View.OnClickListener
  @Override
  public void onClick(View view) {
    // A null view is ignored rather than risking a crash when reading its id.
    if (view == null) {
      return;
    }
    int viewId = view.getId();
    if (viewId == R.id.play) {
      if (audioService != null) {
        // The service is given this playlist first, so the play action that follows starts from it
        // even if another playlist was loaded; player type 3 goes on the intent as well.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        // Without a playlist the service is asked for index 0.
        final int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
        Intent serviceIntent =
            new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra(
            "com.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);
        serviceIntent.putExtra(
            "com.mivorio.dev130378.app158040.extra.PLAYER_TYPE",
            3);
        startService(serviceIntent);
        getEventName();
        getActivityTitleForAnalytics();
        // Analytics records category, action and screen name for each play press.
        Analytics.trackEvent("Radio", "Play", "Radio31865");
      }

    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        startService(
            new Intent(
                audioService.getPauseAction(), null, this, audioService.getClass()));
      }

    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        startService(
            new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }

    } else if (viewId == R.id.prev) {
      // Prev and next go to the service only while it plays this playlist; otherwise they just
      // move the local cursor and redraw the rows so the highlight follows.
      if (isPlayingCurrentPlaylist()) {
        startService(
            new Intent(
                audioService.getPreviousAction(), null, this, audioService.getClass()));

      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(
                this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }

    } else if (viewId == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        startService(
            new Intent(
                audioService.getNextAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(
                this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }
    } else if (viewId == R.id.indicator_shuffle) {
      // The shuffle indicator toggles between the two modes and shows the matching toast.
      if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {
      // A missing playlist or repeat mode counts as OFF, so the cycle is OFF, then ONE_TRACK, then
      // ALL_TRACKS, then back to OFF.
      Playlist.RepeatMode mode =
          (playlist != null && playlist.repeatMode != null
              ? playlist.repeatMode
              : Playlist.RepeatMode.OFF);
      switch (mode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
      }
    }
  }

  // Interface ItemClickListener
  @Override
  public void onItemClick(final int itemIndex) {
    // Negative positions, as adapters report for detached rows, are ignored.
    if (itemIndex < 0) {
      return;
    }

    // The shared play path also updates the list cursor and rebinds the service if needed.
    playTrack(itemIndex);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio31865");
  }

  // Interface TrackMenuListener
  @Override
  public void onCreateTrackMenu(ContextMenu menu, int index) {
    // Menu items use the position in the list as their ItemId; the GroupId selects the action:
    // 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share
    if (playlist != null && playlist.isValidIndex(index)) {
      // The header uses the track title when the item exists; track info is offered only in that
      // case.
      AudioItem track = playlist.getItem(index);
      if (track != null) {
        menu.setHeaderTitle(track.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone is offered only on devices with telephony, because a ringtone needs a phone.
      if (ringtoneAllowed && hasPhone()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Dispatches on the group id, because menu items carry the row index as their item id. Groups 11
   * to 19 cover download, cancel, play, pause, stop, reset and delete. Unknown groups go to the
   * superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // An item id of -1 is not a row index, so the superclass handles it.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Track info: the track is stored as pending and the loading dialog is shown; onPrepareDialog
    // for that dialog starts the fetch.
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem track = playlist.getItem(itemId);
        if (track != null) {
          track.type.isLiveStream();
          pendingItem = track;
          showDialog(LOADING_TRACK_INFO_DIALOG);
        }
      }
      return true;
    }
    // Only groups 11, 14 and 15 set this, which records the play analytics event at the end.
    boolean startedPlayback = false;
    switch (groupId) {
      case 1:
        if (ringtoneAllowed) {
          // On API 23 and above, write-settings access is obtained first; the storage permission
          // step follows from onActivityResult, or right away if settings are already writable.
          if (canWriteSettings()) {
            handleStoragePermission(SET_RINGTONE_PERMISSION_REQUEST, itemId);
          } else {
            requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, itemId);
          }
          return true;
        }
        break;
      case 2:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            handleStoragePermission(SET_NOTIFICATION_PERMISSION_REQUEST, itemId);
          } else {
            requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST, itemId);
          }
          return true;
        }
        break;
      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            handleStoragePermission(SET_ALARM_PERMISSION_REQUEST, itemId);
          } else {
            requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST, itemId);
          }
          return true;
        }
        break;
      case 4:
        if (shareAllowed) {
          Intent sharingIntent = null;
          if (playlist != null) {
            AudioItem track = playlist.getItem(itemId);
            if (track != null) {
              String message = buildListeningText(track);
              // A track that produces no text, such as one with neither a title nor a uri, falls
              // back to "listening to" plus the accent colour's label.
              if (message.length() == 0) {
                message =
                    getString(
                        R.string.listening_to, ThemeColors.getLabel(this, defaultColor));
              }
              sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
              sharingIntent.setType("text/plain");
              sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            } else {
              Toast.makeText(
                      this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sharingIntent != null) {
            startActivity(sharingIntent);
            return true;
          }
        }
        break;
      // Download and then play: a play intent for AudioService is wrapped in a PendingIntent and
      // handed to the cache, which can start playback once the file is ready. Live streams and
      // tracks that cannot be downloaded are skipped.
      case 11:
        if (playlist != null) {
          AudioItem track = playlist.getItem(itemId);
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            // A fresh request code keeps this PendingIntent distinct from earlier ones, so extras
            // from a previous track are not reused.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = track.title;
            Intent playIntent =
                new Intent(
                    "com.mivorio.dev130378.app158040.audio.action.PLAY",
                    null,
                    this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra(
                  "com.mivorio.dev130378.app158040.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra(
                "com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX",
                Radio31865_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", title);
            }
            // Also passes a PendingIntent that reloads the saved playlist file, so the service can
            // recover the playlist when it starts without this activity.
            Intent loadIntent =
                Radio31865_PlaylistManager.createLoadIntent(this, "Radio31865_playlist.json");
            playIntent.putExtra(
                "com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent == null) {
              Toast.makeText(
                      this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                  .show();
              return true;
            }
            // A bound cache service is called directly; otherwise the same request is sent as a
            // DOWNLOAD intent carrying the autoplay PendingIntent.
            if (cacheService != null) {
              cacheService.enqueueDownload(track.uri, false, true, autoplayIntent);
            } else {
              Intent downloadIntent =
                  new Intent(
                      "com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", track.uri);
              downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
              downloadIntent.putExtra(
                  "com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(downloadIntent);
            }
            startedPlayback = true;
          }
        }
        break;
      // Plain download with autoplay turned off, again only for downloadable non-live tracks.
      case 12:
        if (playlist != null) {
          AudioItem track = playlist.getItem(itemId);
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(track.uri);
              return true;
            }
            Intent downloadIntent =
                new Intent(
                    "com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", track.uri);
            downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
          }
        }
        break;
      // Cancelling needs the bound cache service; without it the case falls through and the item
      // is still reported as handled.
      case 13:
        if (playlist != null && cacheService != null) {
          AudioItem track = playlist.getItem(itemId);
          if (track != null) {
            cacheService.cancelDownload(track.uri);
            return true;
          }
        }
        break;
      // Both groups play the row through the same path as a row click.
      case 14:
      case 15:
        playTrack(itemId);
        startedPlayback = true;
        break;
      // Pause and stop apply only when the service plays this playlist and the row is its current
      // track; autoplay is switched off first so the service does not resume on its own.
      case 16:
        if (audioService != null
            && playlist != null
            && playlist.matches(audioService.getPlaylist())
            && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(
              new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return true;
        }
        break;
      case 17:
        if (audioService != null
            && playlist != null
            && playlist.matches(audioService.getPlaylist())
            && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(
              new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return true;
        }
        break;
      // Reset progress: for the current track the player is reset and the stored progress set to
      // 0; for any other track only the stored progress is cleared, which needs the cache service.
      case 18:
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPlayer();
            if (cacheService != null) {
              cacheService.setProgress2(playlist.getUri(itemId), 0);
            }
            changed = true;
          } else if (cacheService != null) {
            cacheService.setProgress2(playlist.getUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      case 19:
        if (playlist != null) {
          AudioItem track = playlist.getItem(itemId);
          if (track != null) {
            if (cacheService != null) {
              cacheService.deleteFromCache(track.uri);
              return true;
            }
            Intent deleteIntent =
                new Intent(
                    "com.mivorio.dev130378.app158040.AudioCache.action.DELETE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", track.uri);
            startService(deleteIntent);
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Analytics fire only after a play was actually requested.
    if (startedPlayback) {
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Play", "Radio31865");
    }
    return true;
  }

  /**
   * A null uri is never new; a null lastBadHtml makes every non-null uri new.
   */
  private boolean isNewTrackInfo(final String badHtml) {
    return (badHtml != null) && !badHtml.equals(lastBadHtml);
  }

  /**
   * With real stream info, the title becomes the station title, a blank line, then the song title,
   * and the shoutcast block lists status, listeners, peak, max and bitrate on separate lines.
   * Artist, album and year are emptied so onPrepareDialog hides those sections.
   */
  private void fillTrackInfo(final AudioItem item, final StreamInfo info) {
    final String eol = System.getProperty("line.separator");
    // StreamInfo.empty() is compared by reference, so only that shared instance counts as having
    // no info.
    if (info != null && info != StreamInfo.empty()) {
      trackInfoTitle =
          (info.getSongTitle().length() > 0
              ? item.title + eol + eol + info.getSongTitle()
              : item.title);
      trackInfoShoutcast =
          getString(
                  info.streamStatus != 0
                      ? R.string.metadata_status_online
                      : R.string.metadata_status_offline)
              + eol
              + getString(
                  R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
              + eol
              + getString(
                  R.string.metadata_peak_listeners, info.peakListeners)
              + eol
              + getString(
                  R.string.metadata_max_listeners, info.maxListeners)
              + eol
              + getString(
                  R.string.metadata_bitrate, info.bitrate);
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the task and pending item first, so a save during the switch no longer records a
   * pending fetch. The dialog swap is posted to the handler so it runs on the activity's thread.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo info) {
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(
          new Runnable() {
            @Override
            public final void run() {
              removeDialog(LOADING_TRACK_INFO_DIALOG);
              fillTrackInfo(item, info);
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(TRACK_INFO_DIALOG);
              // The analytics label records whether this uri differed from lastBadHtml.
              if (isNewTrackInfo(item.uri)) {
                Analytics.trackEvent("Radio", "Show Track Info", "Valid 7.html");
              } else {
                Analytics.trackEvent("Radio", "Show Track Info", "Invalid 7.html");
              }
            }
          });
    }
  }

  // Android Activity methods
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // The broadcast manager must exist before onStart registers receivers with it.
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio31865_activity_title);

    // The controls stub is inflated into the radio controls layout; setInflatedId(NO_ID) keeps the
    // inflated view's own ids so the button lookups below find it.
    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.radio_controls);
      musicControls.setInflatedId(View.NO_ID);
      View contentView = musicControls.inflate();
      if (contentView == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    // The buttons are looked up lazily and guarded because the controls layout might not have
    // inflated.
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

    // The layout must contain R.id.recycler; it is used without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultColor == -1) {
      defaultColor = ThemeColors.getAccentColor(this);
    }

    // Set when a pending info fetch is restored; it forces the playlist to be reloaded with no age
    // allowance.
    boolean didRestore = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // Restores the track whose info was being fetched, so the loading dialog restored by the
      // framework has an item to work on.
      pendingItem =
          (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        didRestore = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The restored status text is pushed to the title view at once.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent startingIntent = getIntent();
    // The autoplay extra is read only on first creation, so a rotation does not start playback
    // again.
    if (startingIntent != null && savedInstanceState == null) {
      autoPlayTrack =
          startingIntent.getIntExtra(
              "AutoPlayTrack", -1);
      startingIntent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;

    // If the manager is not already loading: an expandable list is loaded from its saved file, and
    // a fixed list is built right here from the title, description, type and file arrays and shown
    // at once.
    if (!Radio31865_PlaylistManager.isLoading(this)) {
      // The playlist has not yet been loaded.
      playlistExpandable =
          Playlist.isExpandable(
              this,
              R.array.Radio31865_track_types,
              R.array.Radio31865_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        long maxAgeMillis;
        // Restoring info state asks for a maxAgeMillis of 0; otherwise 1000*60*60*24 = 86,400,000
        // ms, one day.
        if (showingTrackInfo || didRestore) {
          maxAgeMillis = 0;
        } else {
          maxAgeMillis = 1000 * 60 * 60 * 24;
        }
        loadPlaylist(maxAgeMillis);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name =
            "Radio31865/radio_playlist_158040_130378_31865";
        Playlist.PlaylistExpander filledExpander =
            expander.addTracks(
                this,
                R.array.Radio31865_track_files,
                R.array.Radio31865_track_titles,
                R.array.Radio31865_track_descriptions,
                R.array.Radio31865_track_types);
        filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        filledExpander.shuffleMode = getPlayOrder();
        filledExpander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id that the service and the saved file use to match
        // playlists.
        filledExpander.id = getClass().getName();
        playlist = filledExpander.build();
        refreshList();
      }
    } else {
      // A load is already running: flags are recomputed only on a fresh start, since a restore
      // already carries them, and the spinner is shown if an expansion is in progress.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(
                this,
                R.array.Radio31865_track_types,
                R.array.Radio31865_track_files);
        needRefresh = playlistExpandable;
      }
      if (Radio31865_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, ad);

    WindowManager windowManager =
        (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyThemeColors take the colours from the toolbar theme.
    applyThemeColors(-1);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // Share is pinned to the action bar with its own icon, or removed when hidden.
    if (shareMenuVisible) {
      MenuItem share_menu_item = menu.findItem(R.id.share);
      if (share_menu_item != null) {
        share_menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (share_menu_item != null) {
        share_menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        share_menu_item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when the playlist can be refreshed; a spinner requested
    // earlier starts now that the item exists.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  // Overridden MivorioActivity methods
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, ad);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  // Methods for the options menu handling
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    String message;
    boolean handledMenuItem = false;
    switch (item.getItemId()) {
      // The share text prefers the service's now-playing text plus the current item's shareable
      // uri, then the playlist's current item, then the accent label. For example, now-playing
      // "Jazz FM" with a shareable uri gives the listening_to text for "Jazz FM" followed by a
      // space and the uri.
      case R.id.share:
        {
          String sourceName;
          message = "";
          if (audioService != null && audioService.hasTrack()) {
            sourceName = audioService.getNowPlayingText();
            // The no_track placeholder is not worth sharing, so it is skipped.
            if (sourceName != null
                && sourceName.length() > 0
                && !sourceName.equals(getString(R.string.no_track))) {
              message = getString(R.string.listening_to, sourceName);
            }

            AudioItem item1 = audioService.getCurrentItem();
            if (item1 != null && item1.hasShareableUri()) {
              if (message.length() > 0) {
                message = message + " ";
              }
              message = message + item1.uri;
            }
          } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item1 = playlist.getCurrentItem();
            message = buildListeningText(item1);
          }
          if (message.length() == 0) {
            message =
                getString(
                    R.string.listening_to, ThemeColors.getLabel(this, defaultColor));
          }
          Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
          sharingIntent.setType("text/plain");
          sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
          startActivity(sharingIntent);
          handledMenuItem = true;
          break;
        }
      case R.id.stop:
        {
          if (audioService != null) {
            Intent stopIntent =
                new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
          handledMenuItem = true;
          break;
        }
      // This item only shows a toast saying there is no current track.
      case R.id.goto_current_track:
        {
          Toast.makeText(
                  this,
                  R.string.no_current_track,
                  Toast.LENGTH_LONG)
              .show();
          handledMenuItem = true;
          break;
        }
      // Shuffle items leave handledMenuItem false, so the superclass also sees them after the mode
      // is set.
      case R.id.shuffle_mode_off:
        {
          setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
          break;
        }
      case R.id.shuffle_mode_on:
        {
          setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
          break;
        }
      // Repeat items count as handled only when a playlist exists.
      case R.id.repeat_mode_off:
        {
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handledMenuItem = true;
          }
          break;
        }
      case R.id.repeat_mode_single:
        {
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handledMenuItem = true;
          }
          break;
        }
      case R.id.repeat_mode_all:
        {
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handledMenuItem = true;
          }
          break;
        }
      // The scroll position is saved before expansion replaces the list, so refreshList can
      // restore it.
      case R.id.refresh:
        {
          saveListState();
          refreshPlaylist();
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Radio", "Refresh", "Radio31865");
          Analytics.trackEvent("Radio", "Refresh", null);
          handledMenuItem = true;
        }
    }
    // Unhandled items go to the superclass, whose answer is returned.
    if (!handledMenuItem) {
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
    // The scroll position and the playlist state and index are written on every pause.
    saveListState();
    configChanging = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      // Fills the reused info view from the trackInfo fields. Each section's heading, divider and
      // text are shown only when its string is non-empty, and the dialog is left unchanged unless
      // it is meant to be showing.
      case TRACK_INFO_DIALOG:
        if (!showingTrackInfo || trackInfoView == null) {
          return;
        }
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(
              (trackInfoTitle != null && trackInfoTitle.length() > 0)
                  ? trackInfoTitle
                  : getString(R.string.track_has_no_title));
        }
        View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }

          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }

          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
        View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }

          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }

          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
        View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }

          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }

          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }

          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }

          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }

          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // Scrolling is posted so it runs after layout, once the restored description has a
            // height.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(
                  new Runnable() {
                    @Override
                    public final void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }

          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        break;
      // Starts the fetch for pendingItem. A live stream with a new uri queries stream info; a
      // repeated one shows empty info at once. Other tracks read asset or remote info, but their
      // listener discards the result and shows empty stream info.
      case LOADING_TRACK_INFO_DIALOG:
        final AudioItem currentItem = pendingItem;
        if (currentItem != null) {
          if (currentItem.type.isLiveStream()) {
            if (isNewTrackInfo(currentItem.uri)) {
              pendingItem = currentItem;
              TrackInfoListener listener =
                  new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(StreamInfo info) {
                      showTrackInfo(currentItem, info);
                    }
                  };

              StreamInfoTask task = new StreamInfoTask(listener);
              trackInfoTask = task;
              task.execute(
                  new String[] {
                    currentItem.uri
                  });
            } else {
              showTrackInfo(currentItem, StreamInfo.empty());
            }
          } else {
            pendingItem = currentItem;
            TrackInfoListener listener =
                new TrackInfoListener() {
                  @Override
                  public final void onTrackInfo(StreamInfo info) {
                    showTrackInfo(currentItem, StreamInfo.empty());
                  }
                };
            // Asset paths are relative to the playlist folder, so folder "audio" and uri "a.mp3"
            // open "audio/a.mp3".
            if (currentItem.isAsset()) {
              AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
              trackInfoTask = assetInfoTask;
              try {
                String path = currentItem.uri;
                String audioFolderName = (playlist != null ? playlist.folder : null);
                if (audioFolderName != null && !"".equals(audioFolderName)) {
                  path = audioFolderName + "/" + path;
                }
                assetInfoTask.execute(
                    new AssetFileDescriptor[] {
                      getAssets().openFd(path)
                    });
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(
                      new Runnable() {
                        @Override
                        public final void run() {
                          removeDialog(LOADING_TRACK_INFO_DIALOG);
                          fillTrackInfo(currentItem, null);
                          showingTrackInfo = true;
                          showDialog(TRACK_INFO_DIALOG);
                        }
                      });
                }
              }

            } else {
              RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
              trackInfoTask = remoteInfoTask;
              remoteInfoTask.execute(
                  new String[] {
                    currentItem.uri
                  });
            }
          }
        } else {
          // With no pending item, as after a cancelled fetch, the loading dialog is just removed
          // and the error is logged to analytics.
          if (handler != null) {
            handler.post(
                new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(LOADING_TRACK_INFO_DIALOG);
                  }
                });
          }
          Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
        break;
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      // The framework creates each dialog once and reuses it; this builds the layout, and
      // onPrepareDialog fills it on each show.
      case TRACK_INFO_DIALOG:
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog =
            new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public final void onClick(DialogInterface dialog, int which) {
                        // Dismissing by OK or back clears the flag, so the dialog is not restored
                        // after recreation.
                        showingTrackInfo = false;
                      }
                    })
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                      @Override
                      public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                      }
                    })
                .create();
        break;
      case LOADING_TRACK_INFO_DIALOG:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the spinner cancels the running task and forgets the pending item, so a late
        // callback cannot open the info dialog.
        progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(final DialogInterface dialog) {
                if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingItem = null;
                  removeDialog(LOADING_TRACK_INFO_DIALOG);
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
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    // Continues the ringtone flow with pendingTrackIndex when the first result is a grant; either
    // way the pending request is cleared afterwards.
    switch (requestCode) {
      case SET_RINGTONE_PERMISSION_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case SET_NOTIFICATION_PERMISSION_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case SET_ALARM_PERMISSION_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    // The info task is cancelled so its callback cannot touch a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Coming back to an expandable list either re-expands it, if the saved copy is stale, or
    // reloads the saved file with the one-day limit.
    if (playlistExpandable) {
      AdHelper.reset();

      PlaylistStatus status = Radio31865_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(1000 * 60 * 60 * 24);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void onStart() {
    super.onStart();

    // The player type preference is read again on each start.
    playerType = PodcastPreferences.getPlayerType(this);

    // Binds once per start; the START action and player type 3 go to the service, and
    // BIND_AUTO_CREATE creates it if it is not running.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent startIntent =
          new Intent(
              "com.mivorio.dev130378.app158040.audio.action.START",
              null,
              this,
              AudioService.class);
      startIntent.putExtra(
          "com.mivorio.dev130378.app158040.extra.PLAYER_TYPE",
          3);
      bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
    }

    if (!cacheBound) {
      // Connection callbacks arrive later, in cacheConnection.
      cacheBound = bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
          AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    // The audio receiver listens for state, now-playing text, position, track change and error
    // broadcasts from the service.
    if (audioReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev130378.app158040.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // The playlist receiver covers loaded, not loaded, saved, expanded and error results from the
    // playlist manager.
    if (playlistReceiver == null) {
      IntentFilter filter =
          new IntentFilter(
              "com.mivorio.dev130378.app158040.Radio31865.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
          "com.mivorio.dev130378.app158040.Radio31865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.mivorio.dev130378.app158040.Radio31865.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.mivorio.dev130378.app158040.Radio31865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
          "com.mivorio.dev130378.app158040.Radio31865.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Draws the current playback state right away when the service was already bound from an
    // earlier start.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved on stop unless a save is already in progress.
    if (playlistExpandable) {
      if (!Radio31865_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinds even when only the bind request was made, so a connection is not leaked.
    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached views are dropped so the next update looks them up again.
    trackTitleView = null;
    seekBar = null;
    stopRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(final int swatchColor, final int accentColor) {
    // -1 means no swatch; the accent colour is applied either way.
    if (swatchColor != -1) {
      this.swatchColor = swatchColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.swatchColor);
      }
    }
    applyThemeColors(accentColor);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The pending item is stored only while a fetch is outstanding.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog's current scroll is captured only while it shows; otherwise the restored value
    // falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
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

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Return from the write-settings screen: if access was granted, the stored request continues
    // to the storage permission; otherwise it is dropped.
    if (SET_PERMISSION_REQUEST == requestCode) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          handleStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void setTrackTitle(final String str) {
    // The text is stored before the view lookup, so it survives even when the view is not
    // available yet.
    statusText = str;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(str);
    }
  }

  private boolean isPlayingCurrentPlaylist() {
    // True only when both are present and the service's playlist matches this one, which gates
    // every control that talks to the service.
    return audioService != null
        && playlist != null
        && playlist.matches(audioService.getPlaylist());
  }

  private boolean isCachedFileAvailable(final String fileName) {
    // Needs the bound cache service and a non-empty file name, then checks whether the cached path
    // exists on disk.
    return cacheService != null
        && fileName != null
        && fileName.length() > 0
        && new File(cacheService.getCachedPath(fileName)).exists();
  }

  /**
   * Hands a newly built playlist to the service while keeping its place. When the service holds a
   * different but matching instance, the service's current index is carried over, or the current
   * item is searched in the new list by item and then by uri, and the playback state is copied.
   */
  private void syncServicePlaylist(final Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist audioPlaylist = audioService.getPlaylist();
      if (audioPlaylist != null) {
        Playlist.checkState();
        if (audioPlaylist != newPlaylist) {
          // A non-matching playlist leaves the service untouched; this return also skips
          // setPlaylist.
          if (!audioPlaylist.matches(newPlaylist)) {
            return;
          }
          int newIndex = audioPlaylist.getCurrentIndex();
          // Index -1, or an index whose item differs from the one playing, triggers a search for
          // the playing item.
          if (newIndex == -1
              || !AudioItem.areSame(
                  audioPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
            // Get the current audio item from the audio service
            // and find it in the new playlist
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              newIndex = newPlaylist.indexOf(current);
              if (newIndex == -1) {
                newIndex = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              newIndex = -1;
            }
          }
          // An index that is not valid in the new list, such as -1, leaves its current index as it
          // was.
          if (newPlaylist.isValidIndex(newIndex)) {
            newPlaylist.setCurrentIndex(newIndex);
          }
        }
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Moves the list cursor, then sends a play intent with that index. The track is checked through
   * the adapter, so it returns early if the adapter or service is missing. It binds with the same
   * intent if the service is not yet bound, and otherwise refreshes the controls.
   */
  private void playTrack(final int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    final AudioListAdapter adapter1 = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem track = (adapter1 != null ? (AudioItem) adapter1.getItem(index) : null);
    if (track == null || audioService == null) {
      return;
    }
    audioService.setPlaylist(playlist);
    audioService.playerType = 3;
    audioService.setAutoPlay(false);
    Intent playIntent =
        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", index);
    startService(playIntent);

    // Clearing the cached view forces refreshPlaybackUi to set the new title.
    trackTitleView = null;

    if (!serviceBound) {
      bindRequested = true;
      bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
    } else {
      refreshPlaybackUi();
    }
  }

  /**
   * Title "Song" with album "A" and artist "B" gives "Song (A, B)". A shareable uri is appended
   * after a space. Without a title, the uri alone is used and nothing else is added. A non-empty
   * result is wrapped in the listening_to string; a null item gives an empty string.
   */
  private String buildListeningText(final AudioItem item) {
    String itemText;
    String msg = "";
    if (item != null) {
      itemText = item.title;
      if (itemText != null && itemText.length() > 0) {
        final String itemAlbum = item.album;
        final String itemArtist = item.artist;
        final String itemYear = item.year;
        final int hasAlbum;
        final int hasArtist;
        final int hasYear;
        final int hasAny;
        hasAlbum = itemAlbum != null && itemAlbum.length() > 0 ? 1 : 0;
        hasArtist = itemArtist != null && itemArtist.length() > 0 ? 1 : 0;
        hasYear = itemYear != null && itemYear.length() > 0 ? 1 : 0;
        // hasAny is 1 if any part exists. Album "A", no artist and year "1999" gives "Song (A,
        // 1999)"; only artist "B" gives "Song (B)".
        hasAny = hasAlbum | hasArtist | hasYear;
        msg = itemText;
        if (hasAny != 0) {
          itemText = msg + " (";
          if (hasAlbum != 0) {
            itemText = itemText + itemAlbum;
            if (hasArtist != 0) {
              itemText = itemText + ", " + itemArtist;
            }
            if (hasYear != 0) {
              itemText = itemText + ", " + itemYear;
            }
          } else if (hasArtist != 0) {
            itemText = itemText + itemArtist;
            if (hasYear != 0) {
              itemText = itemText + ", " + itemYear;
            }
          } else if (hasYear != 0) {
            itemText = itemText + itemYear;
          }
          msg = itemText + ")";
        }
        if (item.hasShareableUri()) {
          if (msg.length() > 0) {
            msg = msg + " ";
          }
          msg = msg + item.uri;
        }
      } else {
        // With no title, the uri alone is used and no shareable-uri check applies.
        itemText = item.uri;
        if (itemText != null && itemText.length() > 0) {
          msg = item.uri;
        }
      }
    }
    if (msg.length() > 0) {
      msg = getString(R.string.listening_to, msg);
    }
    return msg;
  }

  /**
   * Stores the pending request and asks the user to open the system write-settings screen for this
   * package; the answer comes back through onActivityResult with SET_PERMISSION_REQUEST.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(
        getString((R.string.write_settings_permission_request)),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
              case Dialog.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev130378.app158040"));
                startActivityForResult(intent, SET_PERMISSION_REQUEST);
                break;
              case Dialog.BUTTON_NEGATIVE:
              default:
                // Declining or dismissing clears the pending request so a later result cannot act
                // on it.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  private boolean canWriteSettings() {
    boolean can_write_settings = false;
    // Settings.System.canWrite exists from API 23; earlier releases grant the access at install.
    if (Build.VERSION.SDK_INT >= 23) {
      can_write_settings = Settings.System.canWrite(this);
    } else {
      can_write_settings = true;
    }

    return can_write_settings;
  }

  private boolean hasPhone() {
    boolean hasPhone = false;
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null) {
      // Can't tell, so assume we do.
      hasPhone = true;
    } else {
      hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return hasPhone;
  }

  /**
   * Request code for the write-settings screen result, which comes back through onActivityResult.
   */
  private static final int SET_PERMISSION_REQUEST = 50;

  /**
   * Permission request codes; each maps to a ringtone type in onRequestPermissionsResult and
   * handleStoragePermission.
   */
  private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;

  private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;

  private static final int SET_ALARM_PERMISSION_REQUEST = 3;

  /**
   * Dialog ids share numbers with the permission codes, but the two sets are used by separate
   * callbacks.
   */
  private static final int LOADING_TRACK_INFO_DIALOG = 3;

  private static final int TRACK_INFO_DIALOG = 2;

  /**
   * Second step of setting a sound: with storage permission the ringtone is set at once and the
   * pending fields are cleared; without it the user sees a rationale dialog or the system prompt,
   * and onRequestPermissionsResult finishes the job.
   */
  private void handleStoragePermission(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (PackageManager.PERMISSION_GRANTED
        != ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
            getString((R.string.file_save_permission_request)),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                  case Dialog.BUTTON_POSITIVE:
                    // pendingRequestCode is read when the button is pressed, so it still holds the
                    // code stored above.
                    ActivityCompat.requestPermissions(
                        Radio31865.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case Dialog.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(
            this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      switch (requestCode) {
        case SET_RINGTONE_PERMISSION_REQUEST:
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case SET_NOTIFICATION_PERMISSION_REQUEST:
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case SET_ALARM_PERMISSION_REQUEST:
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * The mode is set on both the local and the service playlist objects, since they can be
   * different instances, and is stored in the shared audio preferences so getPlayOrder returns it
   * later.
   */
  private void setPlayOrder(final Playlist.ShuffleMode order, final String msg) {
    if (playlist != null) {
      playlist.shuffleMode = order;
    }
    Playlist playlist1 = (audioService != null ? audioService.getPlaylist() : null);
    if (playlist1 != null) {
      playlist1.shuffleMode = order;
    }
    final SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", order.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * The stored preference wins; otherwise the playlist's mode, then the service's, then
   * SEQUENTIAL. Enum valueOf throws if the stored name is not a constant.
   */
  private Playlist.ShuffleMode getPlayOrder() {
    Playlist.ShuffleMode order = null;
    final SharedPreferences prefs = getAudioPrefs();
    final String storedOrder = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
    if (storedOrder != null) {
      order = Playlist.ShuffleMode.valueOf(storedOrder);
    }
    if (order == null) {
      if (playlist != null) {
        order = playlist.shuffleMode;
      } else if (audioService != null) {
        order = audioService.getShuffleMode();
      } else {
        order = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return order;
  }

  /**
   * Updates the service and the local playlist and persists the mode; a null or empty message
   * shows no toast.
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    final SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * One listener serves both buttons, which callers tell apart by the which argument; the cancel
   * listener handles back and outside taps.
   */
  private void showConfirmDialog(
      final String message,
      final DialogInterface.OnClickListener handler,
      final DialogInterface.OnCancelListener canceler) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    AlertDialog alertDialog =
        alertDialogBuilder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, handler)
            .setNegativeButton(android.R.string.cancel, handler)
            .setOnCancelListener(canceler)
            .create();
    alertDialog.show();
  }

  /**
   * Play and pause swap visibility, and pause shows only when playing is reported and the service
   * is playing this playlist.
   */
  private void updatePlaybackControls(final boolean playing) {
    final boolean isPlaying = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * An empty message is ignored; otherwise the reused toast's text is replaced and shown again.
   */
  private void showToast(final String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * With -1, the main colour comes from the toolbar theme's text colour, if that attribute
   * resolves; otherwise the given accent is used. The secondary colour derives from that theme as
   * well, or equals the main colour.
   */
  private void applyThemeColors(final int accentColor) {
    if (accentColor == -1) {
      int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        this.themeColor =
            ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      this.themeColor = accentColor;
    }
    this.accentThemeColor = themeColor;
    int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.accentThemeColor =
          ThemeUtils.getSecondaryTextColor(
              ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
    }
    ImageView ivPlay = (ImageView) findViewById(R.id.play);
    if (ivPlay != null) {
      ivPlay.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView ivPause = (ImageView) findViewById(R.id.pause);
    if (ivPause != null) {
      ivPause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView tvTitle = (TextView) findViewById(R.id.track_title);
    if (tvTitle != null) {
      tvTitle.setTextColor(themeColor);
    }
    TextView tvTime = (TextView) findViewById(R.id.time_current);
    if (tvTime != null) {
      tvTime.setTextColor(themeColor);
    }
    ImageView ivStop = (ImageView) findViewById(R.id.stop);
    if (ivStop != null) {
      ivStop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks external storage, a valid index, a non-live track and, for ringtones, telephony,
   * showing a toast for each failure. Then SetRingtoneService receives the item, playlist folder
   * and type; its results are broadcast to SetRingtoneReceiver.
   */
  private void setRingtone(final int trackIndex, final int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem track = null;
        if (playlist.isValidIndex(trackIndex)) {
          track = playlist.getItem(trackIndex);
        }
        if (track != null) {
          if (track.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                .show();
            return;
          }

          if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG)
                .show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra(
              "com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM",
              track);
          intent.putExtra(
              "com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER",
              playlist.folder);
          intent.putExtra(
              "com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE",
              type);
          startService(intent);
        } else {
          Toast.makeText(
                  this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(
                this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }
    } else { // cannot access external storage for some reason
      Toast.makeText(
              this,
              getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
              Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(final int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * Does nothing unless the service plays this playlist. It sets the title only when the cached
   * title view was dropped, shows the position or "0:00", and restarts the one-second position
   * loop while playing.
   */
  private void refreshPlaybackUi() {
    if (audioService != null && isPlayingCurrentPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int currentPosition = audioService.getPosition();
        if (currentPosition != -1) {
          showTime(TimeFormatter.format(currentPosition));
        } else {
          showTime("0:00");
        }

        if (audioService.isPlaying() && currentTimeView != null) {
          // Removing first keeps two position loops from running at once.
          currentTimeView.removeCallbacks(positionUpdater);
          currentTimeView.postDelayed(positionUpdater, 1000);
        }
      } else {
        showTime("0:00");
      }

      updatePlaybackControls(audioService.isPlaying());
    }
  }

  /**
   * The manager service receives the file name and maximum age; per the onCreate and onRestart
   * callers, 0 is used after a restore and one day otherwise.
   */
  private void loadPlaylist(final long maxAgeMillis) {
    Intent loadIntent =
        new Intent(
            "com.mivorio.dev130378.app158040.Radio31865.PlaylistManager.action.LOAD",
            null,
            this,
            Radio31865_PlaylistManager.class);
    loadIntent.putExtra(
        "com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
        "Radio31865_playlist.json");
    loadIntent.putExtra(
        "com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Seeds the manager with an empty playlist that carries name, source, modes and id, then asks it
   * to expand the resource arrays into tracks and save the result; the spinner runs until
   * PLAYLIST_EXPANDED or an expanding error arrives.
   */
  private void refreshPlaylist() {
    final Intent expandIntent =
        new Intent(
            "com.mivorio.dev130378.app158040.Radio31865.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio31865_PlaylistManager.class);
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name =
        "Radio31865/radio_playlist_158040_130378_31865";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlayOrder();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = this.getClass().getName();

    Radio31865_PlaylistManager.setCurrentPlaylist(expander.build());

    expandIntent.putExtra(
        "com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio31865_track_files);
    expandIntent.putExtra(
        "com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio31865_track_titles);
    expandIntent.putExtra(
        "com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio31865_track_descriptions);
    expandIntent.putExtra(
        "com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio31865_track_types);
    expandIntent.putExtra(
        "com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
        "Radio31865_playlist.json");
    expandIntent.putExtra(
        "com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(expandIntent);
    startRefreshProgress();
  }

  private void savePlaylist() {
    Intent saveIntent =
        new Intent(
            "com.mivorio.dev130378.app158040.Radio31865.PlaylistManager.action.SAVE",
            null,
            this, Radio31865_PlaylistManager.class);
    saveIntent.putExtra(
        "com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
        "Radio31865_playlist.json");
    // The playlist is handed over through the manager's static slot before the intent, since the
    // intent itself carries only the file name.
    Radio31865_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Creates the adapter on first use or gives the existing one the new playlist, then restores the
   * saved scroll row. It may then start autoplay, which happens only if the service is stopped, or
   * paused on another playlist.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
    if (recyclerAdapter == null) {
      recyclerView.setAdapter(
          new AudioListAdapter(
              this,
              this,
              this,
              playlist,
              R.layout.audio_list_row_radio31865));
    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerAdapter;
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      final int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        final boolean isAudioPlaying = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || ((audioService.isPaused()) && !isAudioPlaying)) {
          playTrack(autoPlayTrack);
        }
        // The autoplay index is consumed whether or not playback started.
        autoPlayTrack = -1;
      } else if (autoPlayFirst) {
        final boolean isAudioPlaying = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || ((audioService.isPaused()) && !isAudioPlaying)) {
          playTrack(0);
        }
      } else {
        // Neither autoplay request is pending, so there is nothing more to do.
        return;
      }
      autoPlayFirst = false;
    }
  }

  /**
   * Named preference file for play order and repeat mode, separate from the activity-private
   * preferences that hold the scroll row.
   */
  private SharedPreferences getAudioPrefs() {
    return getSharedPreferences(
        "com.mivorio.dev130378.app158040.AudioActivity",
        MODE_PRIVATE);
  }

  /**
   * Stores the first fully visible row, or 0 if none is, plus the playlist's playback state and
   * current index, which can be -1.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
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
   * Without the menu item yet, the request is remembered for onCreateOptionsMenu.
   */
  private void startRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * The time view is looked up lazily; if the layout lacks it, the call does nothing.
   */
  private void showTime(final String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, final Intent intent) {}
  }

  /**
   * Ignores every broadcast unless the service is playing this playlist. State changes update the
   * controls, seek bar, blinker and title and redraw the rows; position, now-playing text and
   * error broadcasts update the bar, time and title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, final Intent intent) {
      final String activity = intent.getAction();

      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(activity)) {
        String stateAsString =
            intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");
        intent.getIntExtra(
            "com.mivorio.dev130378.app158040.extra.PLAYER_TYPE",
            0);
        switch (AudioService.PlaybackState.valueOf(stateAsString)) {
          // Stopped resets the bar and time, stops the blink with the time visible, and blanks the
          // title unless it already shows no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            showTime("0:00");
            updatePlaybackControls(false);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (statusText != null
                && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlaybackControls(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            showTime("0:00");
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlaybackControls(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          // Paused starts the blink; the time view is left to the blinker.
          case Paused:
            updatePlaybackControls(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(activity)) {
        if (seekBar != null) {
          int position =
              intent.getIntExtra(
                  "com.mivorio.dev130378.app158040.extra.SEEK_POSITION",
                  0);
          seekBar.setProgress(position);
          showTime(TimeFormatter.format(position));
        } else {
          int position =
              intent.getIntExtra(
                  "com.mivorio.dev130378.app158040.extra.SEEK_POSITION",
                  0);
          showTime(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED"
          .equals(activity)) {
        String text =
            intent.getStringExtra(
                "com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track; while stopped, any other title is blanked unless no_track
        // already shows.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null
            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev130378.app158040.broadcast.ERROR".equals(activity)) {
        String errorText =
            intent.getStringExtra(
                "com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
        if (errorText != null) {
          setTrackTitle(errorText);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      // Ringtone results need no handling here.
    }
  }

  /**
   * Handles results from the playlist manager. A loaded or expanded playlist replaces the local
   * one but keeps the previous repeat and shuffle modes, then goes to the service and the list. A
   * missing saved playlist triggers expansion, and only an expanding error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String activity = intent.getAction();
      if ("com.mivorio.dev130378.app158040.Radio31865.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(activity)) {
        // The service counts as on this playlist when it has none or its playlist matches the
        // previous local one; in that case it receives the new instance.
        boolean isAudioPlaying = false;
        if (audioService != null
            && (audioService.getPlaylist() == null
                || audioService.getPlaylist().matches(playlist))) {
          isAudioPlaying = true;
        }
        Playlist.RepeatMode repeatMode =
            (playlist != null && playlist.repeatMode != null
                ? playlist.repeatMode
                : Playlist.RepeatMode.OFF);
        Playlist.ShuffleMode playOrder = getPlayOrder();
        Playlist newPlaylist = Radio31865_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;
          syncServicePlaylist(playlist);
          refreshList();
          // The loaded list is saved again; the expanded branch skips this because its expand
          // intent already asks for saving.
          savePlaylist();

          if (isAudioPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          // If the service is paused on this playlist, the time starts blinking to match.
          if (audioService != null
              && isPlayingCurrentPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev130378.app158040.Radio31865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(activity)) {
        refreshPlaylist();
      } else if ("com.mivorio.dev130378.app158040.Radio31865.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(activity)) {
        boolean isAudioPlaying = false;
        if (audioService != null
            && (audioService.getPlaylist() == null
                || audioService.getPlaylist().matches(playlist))) {
          isAudioPlaying = true;
        }
        Playlist.RepeatMode repeatMode =
            (playlist != null && playlist.repeatMode != null
                ? playlist.repeatMode
                : Playlist.RepeatMode.OFF);
        Playlist.ShuffleMode playOrder = getPlayOrder();
        Playlist newPlaylist = Radio31865_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;
          syncServicePlaylist(playlist);
          refreshList();
          if (isAudioPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshProgress();
      } else if ("com.mivorio.dev130378.app158040.Radio31865.PlaylistManager.broadcast.ERROR"
          .equals(activity)) {
        String statusString =
            intent.getStringExtra(
                "com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // Enum valueOf throws if the status string is not a PlaylistStatus name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
          }
        }
      }
    }
  }

  /**
   * Takes the service from the binder's reference and reconciles playlists: an empty service
   * playlist takes this one, and a matching one replaces the local instance so its index and state
   * carry over. A pending autoplay is then started.
   */
  private ServiceConnection playerConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
          audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
          serviceBound = true;

          refreshPlaybackUi();

          if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
              AudioService.PlaybackState state = audioService.getPlaybackState();
              if (state == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                  blinker.start();
                }
              }
            }
          }

          if (playlist != null && audioService != null) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist == null || audioPlaylist.size() == 0) {
              // Nothing to restore.  New playlist takes control.
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
            } else {
              // A non-matching service playlist is left alone, so whatever is playing elsewhere
              // keeps playing.
              if (playlist.matches(audioPlaylist)) {
                // Pick up the state of the restored audio service playlist
                playlist = audioPlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.setPlaylist(audioPlaylist);
                }
              }
            }

            if (autoPlayTrack >= 0) {
              playTrack(autoPlayTrack);
              autoPlayTrack = -1;
              autoPlayFirst = false;
            } else if (autoPlayFirst) {
              playTrack(0);
              autoPlayFirst = false;
            }
          }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
          serviceBound = false;
        }
      };

  /**
   * On connect, the cache switches to the shared data file and prefetches this screen's file
   * before the sync task reads the cache state.
   */
  private ServiceConnection cacheConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
          cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
          cacheBound = true;
          cacheService.switchFile("audio_cache.dat");
          cacheService.prefetch("Radio31865_cache.dat");

          cacheTask = new CacheSyncTask();
          cacheTask.owner = Radio31865.this;
          cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
          cacheBound = false;
          cacheSession = null;
        }
      };

  /**
   * Reconciles cache entries with files on disk and with playback on a background thread,
   * returning whether anything changed so onPostExecute can redraw. It reads the owner's fields,
   * so the owner is set before execute.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio31865 owner;

    @Override
    protected final void onCancelled() {}

    @Override
    protected final Object doInBackground(final Object[] args) {
      boolean didChange = false;
      final Playlist syncPlaylist = owner.playlist;
      if (syncPlaylist != null && owner.cacheService != null) {
        boolean connected = NetworkState.isAvailable();
        boolean canDownload = NetworkState.isDownloadAllowed();
        if (owner.audioService != null) {
          boolean isAudioPlaying = syncPlaylist.matches(owner.audioService.getPlaylist());
          AudioItem currentItem =
              (isAudioPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty());
          int count = syncPlaylist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = syncPlaylist.getItem(i);
            if (item != null) {
              String from_uri = item.uri;
              boolean isCurrent = (item.isSameAs(currentItem));
              if (owner.cacheService.isTracked(from_uri)) {
                CacheItem cacheItem = owner.cacheService.getItem(from_uri);
                // An item marked cached keeps the flag only while the network is available and its
                // file exists.
                if (cacheItem.cached) {
                  boolean isCached = false;
                  if (connected
                      && owner.isCachedFileAvailable(cacheItem.fileName)) {
                    isCached = true;
                  }
                  if (!isCached) {
                    owner.cacheService.setItemFlag(from_uri, false);
                    didChange = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (connected
                      && owner.isCachedFileAvailable(cacheItem.fileName)) {
                    owner.cacheService.setItemFlag(from_uri, true);
                  } else {
                    owner.cacheService.setItemState(from_uri, CacheItem.CacheState.NONE);
                  }
                  didChange = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued items start downloading when downloads are allowed; stale PLAYING or
                // STREAMING marks on items other than the current one become STOPPED.
                if (!canDownload || cacheState != CacheItem.CacheState.QUEUED) {
                  if (cacheState == CacheItem.CacheState.PLAYING
                      || cacheState == CacheItem.CacheState.STREAMING) {
                    if (!isAudioPlaying || !isCurrent) {
                      owner.cacheService.setItemState(
                          from_uri, CacheItem.CacheState.STOPPED);
                      didChange = true;
                    }
                  }
                } else if (item.isDownloadable() && !item.type.isLiveStream()) {
                  owner.cacheService.download(item.uri);
                }
              }
              // The current item's cache state copies the service: STREAMING or PLAYING while
              // playing, PAUSED when paused.
              if (isAudioPlaying && isCurrent) {
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    owner.cacheService.setItemState(
                        from_uri, CacheItem.CacheState.STREAMING);
                  } else {
                    owner.cacheService.setItemState(
                        from_uri, CacheItem.CacheState.PLAYING);
                  }
                  didChange = true;
                } else if (owner.audioService.isPaused()) {
                  owner.cacheService.setItemState(
                      from_uri, CacheItem.CacheState.PAUSED);
                  didChange = true;
                }
              }
            }
          }
        } else {
          // Without the audio service only the file checks run; playback states are left as they
          // are.
          int count = syncPlaylist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = syncPlaylist.getItem(i);
            if (item != null) {
              String from_uri = item.uri;
              if (owner.cacheService.isTracked(from_uri)) {
                boolean changed = false;
                CacheItem cacheItem = owner.cacheService.getItem(from_uri);
                if (cacheItem.cached) {
                  boolean isCached = false;
                  if (connected
                      && owner.isCachedFileAvailable(cacheItem.fileName)) {
                    isCached = true;
                  }
                  if (!isCached) {
                    owner.cacheService.setItemFlag(from_uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (connected
                      && owner.isCachedFileAvailable(cacheItem.fileName)) {
                    owner.cacheService.setItemFlag(from_uri, true);
                  } else {
                    owner.cacheService.setItemState(from_uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                if (changed) {
                  didChange = true;
                }
              }
            }
          }
        }
      }
      return new Boolean(didChange);
    }

    @Override
    protected final void onPostExecute(final Object result) {
      Boolean didChange = (Boolean) result;
      // A cancelled task does not redraw, since onStop has already dropped it.
      if (!isCancelled()) {
        if (didChange && owner.recyclerView != null) {
          RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
