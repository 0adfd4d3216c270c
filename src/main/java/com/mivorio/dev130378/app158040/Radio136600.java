/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and a bound AudioCacheService. onStart binds both services and
 * registers three local broadcast receivers; onStop saves the playlist, cancels the cache sync
 * task, unbinds and unregisters them. The playlist is either built at once from resource arrays
 * or, when expandable, loaded, expanded and saved by Radio136600_PlaylistManager, whose broadcasts
 * replace this.playlist and hand it to the service. Service broadcasts keep the title, elapsed
 * time, seek bar and play/pause buttons current, and the time blinks while paused. A per-track
 * context menu offers track info, setting the track as ringtone, notification or alarm sound after
 * permission checks, sharing and cache actions.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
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

public class Radio136600 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackMenuListener
{
  private static boolean enabled = true;

  /**
   * Static, so every instance shares one helper; isParentReachable asks it whether the parent
   * screen can be reached for the "material" key.
   */
  private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The list this screen shows. It is replaced whenever the playlist manager reports a load or
   * expansion, and it may be the same object the service holds after the connection adopts the
   * service's copy.
   */
  private Playlist playlist;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Set when the service connection reports in and cleared in onDestroy. Clicks and broadcasts can
   * arrive before binding finishes, so every use checks it for null.
   */
  private AudioService audioService;

  /**
   * Set by cacheConnection; CacheSyncTask and the cache context-menu actions use it directly, and
   * fall back to starting AudioCacheService with an intent when it is null.
   */
  private AudioCacheService cacheService;

  private SeekBar seekBar;

  private TextView titleView;
  private TextView timeView;

  /**
   * The three receivers are created and registered in onStart and set back to null in onStop, so
   * the null checks in onStart re-register them after each restart.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioReceiver;

  private LocalBroadcastManager broadcastManager;

  /**
   * -1 means not yet resolved; onCreate fills it from ThemeColors, and the share fallback text
   * uses it to pick a label.
   */
  int accentColor = -1;

  /**
   * These two carry a pending "set as sound" request across the permission dialog or the system
   * settings round trip; -1 means nothing pending. The type values 1, 2 and 3 select ringtone,
   * notification and alarm and also serve as the permission request code.
   */
  private int permissionType = -1;
  private int permissionTrack = -1;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playbackMode = PlayerType.STREAM;

  /**
   * One Toast is reused so a new message replaces the text of the one on screen instead of
   * queueing another.
   */
  private Toast toast = null;

  private int textColor = -536870913;
  private int iconColor = -536870913;
  /**
   * Set from the toolbar swatch and used as the background of the music controls bar.
   */
  private int toolbarColor;

  /**
   * When true the playlist comes from the playlist manager, is saved in onStop and is reloaded or
   * re-expanded in onRestart; it is also kept in the instance state.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played once both the playlist and the service are ready; refreshAdapter
   * or the service connection consume it.
   */
  private boolean autoPlayPending;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
   */
  private boolean retainingConfig;

  /**
   * needRefresh decides whether the refresh menu item is kept; refreshItem is that item or null
   * when the menu has none; refreshProgress remembers that its action view must be expanded once
   * the menu exists.
   */
  private boolean needRefresh;
  private MenuItem refreshItem;
  private boolean refreshProgress;

  private Radio136600.CacheSyncTask syncTask;

  /**
   * serviceBinding marks a bindService call still in flight, so onStart does not bind twice;
   * onStop unbinds when either flag is set, because a bind that has not yet connected must be
   * undone too.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean cacheBound;
  private boolean cacheBinding;

  /**
   * Cleared when the cache service disconnects.
   */
  private AsyncLoader pendingTask;

  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start; -1
   * means none. It is consumed once, by whichever of refreshAdapter or the service connection
   * first has both a playlist and a service.
   */
  private int autoPlayIndex = -1;
  /**
   * Display rotation captured in onCreate.
   */
  private int rotation = -1;

  /**
   * These flags decide which entries onCreateTrackMenu adds and whether onContextItemSelected acts
   * on the choice; ringtone, notification and alarm start off, share starts on.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;

  private boolean shareAllowed = true;

  /**
   * Decides in onCreateOptionsMenu whether the share item is shown as a toolbar action or removed.
   */
  private boolean shareShown = true;

  // toggled by the blinker to flash the elapsed time while paused
  private boolean blinkOn = false;

  /**
   * Last text passed to setTrackTitle. It is saved in the instance state and re-applied in
   * onCreate, and the Stopped handling compares it with the no_track string.
   */
  private String statusText;

  /**
   * The inflated body of the track info dialog; onPrepareDialog fills it and onSaveInstanceState
   * reads its scroll position.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  /**
   * The trackInfo strings are the dialog content. They are fields so onPrepareDialog can fill the
   * view and the instance state can carry them across recreation; artist, album and year are set
   * empty by setTrackInfo, so those sections stay hidden.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True while the track info dialog is open; both dialog buttons and cancel clear it.
   */
  boolean showingTrackInfo;
  /**
   * The item whose info is being fetched; it is saved under "GettingTrackInfo" so the fetch can be
   * restarted after recreation.
   */
  AudioItem pendingItem;
  /**
   * The fetch in progress, kept so it can be cancelled from the progress dialog or onDestroy.
   */
  TrackInfoTask infoTask;

  /**
   * URI of the last live stream whose info fetch returned nothing, so isNewBadHtml can skip
   * fetching it again. It is volatile, so a write made on one thread is seen by reads on another.
   */
  volatile String lastBadHtml;

  /**
   * Created with the thread that builds the activity; showTrackInfo and onPrepareDialog post
   * dialog changes to it, so they run on that thread even when a fetch callback calls them.
   */
  private final Handler handler = new Handler();

  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries the service through serviceReference; get() can give null, which the
      // checks below allow for.
      Radio136600.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

      Radio136600.this.serviceBound = true;

      // syncPlayerState needs audioService, so it runs only after the field is set; it does
      // nothing unless the service is on this playlist.
      Radio136600.this.syncPlayerState();

      // If the service is already paused on this playlist, no Paused broadcast will follow the
      // bind, so the blinking is started here.
      if ((Radio136600.this.audioService != null) && (Radio136600.this.isPlayingPlaylist()) &&
        (Radio136600.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
        Radio136600.this.startBlinking();
      }

      // Three cases: the service holds a non-empty list that isSameAs this one, and this screen
      // adopts the service's object so both share one current index and state; the service holds a
      // null or empty list, and this screen hands over its own; the service holds a different
      // non-empty list, and both are left alone.
      if ((Radio136600.this.playlist != null) && (Radio136600.this.audioService != null)) {
        Playlist list = Radio136600.this.audioService.getPlaylist();
        if ((list != null) && (list.size() != 0)) {
          if (Radio136600.this.playlist.isSameAs(list)) {
            Radio136600.this.playlist = list;
            Radio136600.this.audioService.playerType = 3;
            Radio136600.this.audioService.setAutoPlay(false);

            AudioListAdapter adapter = (AudioListAdapter)Radio136600.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(list);
            }
          }
        } else {
          Radio136600.this.audioService.setPlaylist(Radio136600.this.playlist);
          Radio136600.this.audioService.playerType = 3;
          Radio136600.this.audioService.setAutoPlay(false);
        }
        // A requested index wins over autoPlayPending; the return stops track 0 from also being
        // started.
        if (Radio136600.this.autoPlayIndex >= 0) {
          Radio136600.this.playTrack(Radio136600.this.autoPlayIndex);
          Radio136600.this.autoPlayIndex = -1;
          Radio136600.this.autoPlayPending = false;
          return;
        }
        if (Radio136600.this.autoPlayPending) {
          Radio136600.this.playTrack(0);
          Radio136600.this.autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      Radio136600.this.serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      Radio136600.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
      Radio136600.this.cacheBound = true;
      // The cache file is switched before the prefetch and before the sync task starts, so the
      // task works against the same file.
      Radio136600.this.cacheService.switchFile("audio_cache.dat");

      Radio136600.this.cacheService.prefetch("Radio136600_cache.dat");

      // The task is started only now because doInBackground reads activity.cacheService, which is
      // set just above.
      Radio136600.this.syncTask = new CacheSyncTask();
      Radio136600.this.syncTask.activity = Radio136600.this;
      Radio136600.this.syncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      // pendingTask is dropped because it cannot run without the service.
      Radio136600.this.cacheBound = false;
      Radio136600.this.pendingTask = null;
    }
  };

  /**
   * BlinkController runs this action while blinking. Each call flips the time view between VISIBLE
   * (0) and INVISIBLE (4); INVISIBLE keeps its layout space, so the controls do not shift.
   */
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public final void run()
    {
      if (Radio136600.this.timeView != null) {
        if (Radio136600.this.blinkOn) {
          Radio136600.this.timeView.setVisibility(0);
        } else {
          Radio136600.this.timeView.setVisibility(4);
        }
        Radio136600.this.blinkOn = !Radio136600.this.blinkOn;
      }
    }
  });

  /**
   * Refreshes the time every 1000 ms while the service reports playing and stops rescheduling
   * itself once it is not. A position of -1 means no position and shows "0:00". It posts itself on
   * the seek bar when one exists, otherwise on the time view.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run()
    {
      if (Radio136600.this.audioService == null) {
        return;
      }
      if (Radio136600.this.seekBar != null) {
        int progress = Radio136600.this.audioService.getPosition();
        if (progress != -1) {
          // The seek bar takes the position in the same unit TimeFormatter reads.
          Radio136600.this.seekBar.setProgress(progress);
          Radio136600.this.setTimeText(TimeFormatter.format(progress));
        }
        else
        {
          Radio136600.this.seekBar.setProgress(progress);
          Radio136600.this.setTimeText("0:00");
        }
        if (Radio136600.this.audioService.isPlaying()) {
          Radio136600.this.seekBar.postDelayed(Radio136600.this.progressUpdater, 1000L);
        }
      }
      else {
        int progress = Radio136600.this.audioService.getPosition();
        if (progress != -1) {
          Radio136600.this.setTimeText(TimeFormatter.format(progress));
        }
        else
        {
          Radio136600.this.setTimeText("0:00");
        }
        if (Radio136600.this.audioService.isPlaying())
          Radio136600.this.timeView.postDelayed(Radio136600.this.progressUpdater, 1000L);
      }
    }
  };

  /**
   * Applies the repeat mode to the service, to this screen's playlist and to the shared
   * preferences under "REPEAT_MODE". commit() writes at once. A null or empty msg, as the menu
   * handlers pass, shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String msg)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((msg != null) && (msg.length() > 0)) {
      showToast(msg);
    }
  }

  /**
   * The lookup order is this screen's playlist, then the service, then SEQUENTIAL. For example,
   * with no playlist loaded and no service bound, the result is SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode currentShuffleMode = null;
    if (currentShuffleMode == null) {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return currentShuffleMode;
  }

  /**
   * The local playlist and the service's playlist may be different objects, so both are updated.
   * The mode is then stored under "PLAYLIST_MODE" in the same preferences as the repeat mode.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((msg != null) && (msg.length() > 0)) {
      showToast(msg);
    }
  }

  /**
   * Stores the request first, so a permission result or the rationale dialog can find it, then
   * checks WRITE_EXTERNAL_STORAGE; a value other than 0 (PERMISSION_GRANTED) means it is missing.
   * The request code passed on is the type, which onRequestPermissionsResult maps back to a sound
   * type.
   */
  private void setRingtoneWithPermission(int type, int position)
  {
    this.permissionType = type;
    this.permissionTrack = position;

    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      // When the system wants a rationale, the dialog asks first; only its positive button goes on
      // to request the permission.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        int message = R.string.file_save_permission_request;
        showPermissionDialog(getString(message), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which) {
            // -1 is BUTTON_POSITIVE and -2 BUTTON_NEGATIVE; every answer other than positive drops
            // the pending request.
            case -1:
              ActivityCompat.requestPermissions(Radio136600.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio136600.this.permissionType);

              break;
            case -2:
            default:
              Radio136600.this.permissionType = -1;
              Radio136600.this.permissionTrack = -1;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Radio136600.this.permissionType = -1;
            Radio136600.this.permissionTrack = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);

      return;
    }

    // Maps the menu type to the sound type setRingtone expects: 1 stays 1, 2 stays 2, and 3
    // becomes 4, the alarm value in ringtoneTypeName. Any other type does nothing.
    int ringtoneType;
    switch (type) {
    case 1:
      setRingtone(position, 1);
      break;
    case 2:
      ringtoneType = 2;
      setRingtone(position, ringtoneType);
      break;
    case 3:
      ringtoneType = 4;
      setRingtone(position, ringtoneType);
      break;
    default:
      break;
    }

    // The request is done once it has been handed on, so the pending state is cleared.
    this.permissionType = -1;
    this.permissionTrack = -1;
  }

  private boolean isNewBadHtml(String html) {
    // A null URI gives false; otherwise true unless it equals the last stream that returned no
    // info.
    return (html != null) && (!html.equals(this.lastBadHtml));
  }

  private boolean isCachedFileAvailable(String path) {
    // Asks the cache service where the file lives and checks that the file exists; a null or empty
    // path or a missing cache service gives false.
    return (this.cacheService != null) && (path != null) && (path.length() > 0) && (new File(this.cacheService.getCachedPath(path)).exists());
  }

  /**
   * Builds an empty playlist definition and parks it with the manager through setCurrentPlaylist
   * before startService, so the manager finds it when it expands the resource arrays named in the
   * extras. It also asks the manager to save the result, and starts the refresh progress. The
   * result returns as a PLAYLIST_EXPANDED broadcast.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.mivorio.dev130378.app158040.Radio136600.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio136600_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.name = "Radio136600/radio_playlist_158040_130378_136600";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();

    Radio136600_PlaylistManager.setCurrentPlaylist(builder.build());

    expandIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio136600_track_files);
    expandIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio136600_track_titles);
    expandIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio136600_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio136600_track_types);

    expandIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136600_playlist.json");
    expandIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntent);

    updateRefreshOption();
  }

  /**
   * Asks the manager to load the saved JSON, passing the largest age allowed. The answer returns
   * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver expand the list.
   */
  private void loadPlaylist(long maxAge) {
    Intent startIntent = new Intent("com.mivorio.dev130378.app158040.Radio136600.PlaylistManager.action.LOAD", null, this, Radio136600_PlaylistManager.class);

    startIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136600_playlist.json");
    startIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    startService(startIntent);
  }

  private void savePlaylist() {
    Intent saveIntent = new Intent("com.mivorio.dev130378.app158040.Radio136600.PlaylistManager.action.SAVE", null, this, Radio136600_PlaylistManager.class);

    saveIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136600_playlist.json");

    // The manager reads the playlist from its static slot, so the slot is filled before the
    // service starts.
    Radio136600_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(saveIntent);
  }

  // hands the newly loaded playlist to the service, keeping the track it is currently on
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Does nothing without a service or a new list.
    if ((this.audioService == null) || (newPlaylist == null)) {
      return;
    }
    Playlist current = this.audioService.getPlaylist();
    if (current != null) {
      Playlist.checkState();
      // When the service holds a list that does not match this screen's old one, it must be the
      // same list as the new one; otherwise the service keeps playing its own list and nothing is
      // handed over.
      if (!current.matches(this.playlist)) {
        if (!current.isSameAs(newPlaylist)) {
          return;
        }
        // The current track is carried by identity, not by index. If the service list's current
        // index no longer points at the item the service plays, the item is looked up in the new
        // list, first by item, then by URI. For example, an item at index 4 in the old list that
        // sits at index 2 in the new one gives 2.
        int index = current.getCurrentIndex();
        if ((index == -1) || (!AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem()))) {
          AudioItem item = this.audioService.getCurrentItem();
          if (item != null) {
            index = newPlaylist.indexOf(item);
            if (index == -1) {
              index = newPlaylist.indexOfUri(item.uri);
            }
          } else {
            index = -1;
          }
        }
        // An index of -1, or one outside the new list, leaves the new list's own current index as
        // it is.
        if (newPlaylist.isValidIndex(index)) {
          newPlaylist.setCurrentIndex(index);
        }
      }
      // The new list takes the service's playback state whenever the service had a list; with no
      // list in the service, neither state nor index is copied.
      newPlaylist.playbackState = this.audioService.getPlaybackState();
    }
    this.audioService.setPlaylist(newPlaylist);
    this.audioService.playerType = 3;
  }

  /**
   * Creates the adapter on first use, or points the existing one at the current playlist, then
   * scrolls to the top row savePlayerState stored under "listIndex".
   */
  private void refreshAdapter() {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio136600));
    }
    else
    {
      AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      int topLine = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(topLine);
      }
    }
    // Without both a playlist and a service the autoplay flags stay set, so the service connection
    // can act on them later.
    if ((this.playlist == null) || (this.audioService == null))
      return;
    boolean restoringCurrent;
    // The requested track plays only if the service is active, or paused on a different list. For
    // example, a service paused on this same list is left paused. The index is cleared either way,
    // so it is tried once.
    if (this.autoPlayIndex >= 0) {
      restoringCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
      if ((this.audioService.isActive()) || ((this.audioService.isPaused()) && (!restoringCurrent))) {
        playTrack(this.autoPlayIndex);
      }
      this.autoPlayIndex = -1;
    }
    else {
      if (!this.autoPlayPending) {
        return;
      }
      restoringCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
      if ((this.audioService.isActive()) || ((this.audioService.isPaused()) && (!restoringCurrent))) {
        playTrack(0);
      }
    }
    this.autoPlayPending = false;
  }

  /**
   * Sets the current index on the playlist before handing the list to the service, so the play
   * intent and the list agree. Nothing starts if the adapter has no item at that position.
   */
  private void playTrack(int position) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(position);
    }
    AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
    if ((item != null) && (this.audioService != null)) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

      intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", position);

      startService(intent);

      // Clearing titleView makes syncPlayerState, which sets the title only while titleView is
      // null, load the new now-playing text.
      this.titleView = null;
      // Without a binding, the same intent is used to bind; the connection callback then runs
      // syncPlayerState.
      if (!this.serviceBound) {
        this.serviceBinding = true;
        bindService(intent, this.serviceConnection, 1);
        return;
      }
      syncPlayerState();
    }
  }

  private SharedPreferences getPrefs() {
    // A preferences file under a fixed name not tied to this class; the repeat and shuffle choices
    // are stored here, while the list scroll and player state use this activity's own preferences.
    return getSharedPreferences("com.mivorio.dev130378.app158040.AudioActivity", 0);
  }

  /**
   * Stores, in this activity's private preferences, the first fully visible row (-1 when none,
   * stored as 0), the playlist's playback state and its current index. Nothing is written without
   * a layout manager.
   */
  private void savePlayerState() {
    if (this.layoutManager != null) {
      int topLine = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (topLine == -1) {
        topLine = 0;
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", topLine);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());

            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void setTrackTitle(String title)
  {
    // statusText is updated even when the view cannot be found, so the text still reaches the
    // instance state.
    this.statusText = title;
    if (this.titleView == null) {
      this.titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.titleView != null)
      this.titleView.setText(title);
  }

  /**
   * True only when the service's list isSameAs this screen's list; both null checks come first.
   */
  private boolean isPlayingPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  /**
   * Restores VISIBLE, since the blinker may have stopped in its invisible phase.
   */
  private void stopBlinking() {
    if ((this.blinker != null) && (this.timeView != null)) {
      this.blinker.stop();
      this.timeView.setVisibility(0);
    }
  }

  private void startBlinking() {
    if (this.blinker != null) {
      this.blinker.start();
    }
  }

  /**
   * Looks up the seek bar if it was cleared in onStop, then shows position 0 and "0:00".
   */
  private void resetProgress() {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /**
   * A color of -1 means take the text color from the toolbar theme; if that theme attribute is
   * missing, textColor keeps its previous value. The play, pause and stop icons get textColor
   * through an SRC_IN filter, which keeps their shape and replaces their color.
   */
  private void applyThemeColor(int color) {
    if (color == -1) {
      int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
      }
    }
    else {
      this.textColor = color;
    }
    this.iconColor = this.textColor;
    int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.textColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.textColor);
    }

    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null)
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * A missing TelephonyManager counts as telephony; a phone type of 0 (PHONE_TYPE_NONE) means
   * none.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  /**
   * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
   * and telephony for type 1. Each failure shows a long toast (length 1). On success
   * SetRingtoneService does the work; its outcome arrives as a broadcast. type must be 1, 2 or 4,
   * because ringtoneTypeName throws on any other value.
   */
  private void setRingtone(int position, int type)
  {
    AudioItem item = null;
    if (!"mounted".equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), 1).show();
    }
    else if (this.playlist != null) {
      if (this.playlist.isValidIndex(position)) {
        item = this.playlist.getItem(position);
      }
      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), 1).show();

          return;
        }

        if ((!hasTelephony()) && (type == 1)) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
        }
        else
        {
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        }
      }
      else
        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
    }
    else
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
  }

  private boolean canWriteSettings()
  {
    // From API 23, changing system sounds needs the user to grant write-settings access, which
    // Settings.System.canWrite reports; older versions need no grant.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Maps 1, 2 and 4 to display names; 3 and any other value throw IllegalArgumentException, so
   * callers must map the menu type 3 to 4 first.
   */
  private String ringtoneTypeName(int type) {
    String typeName = null;
    switch (type) {
    case 1:
      typeName = getString(R.string.ringtone); break;
    case 2:
      typeName = getString(R.string.notification_sound); break;
    case 4:
      typeName = getString(R.string.alarm_sound); break;
    case 3:
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }

  private static String getAnalyticsEvent()
  {
    // Gives "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Null or empty text shows nothing; otherwise the single reused Toast gets the new text.
   */
  private void showToast(String msg) {
    if (msg != null) {
      if (msg.length() > 0) {
        if (this.toast == null)
          this.toast = Toast.makeText(this, "", 0);
        if (this.toast != null) {
          this.toast.setText(msg);
          this.toast.show();
        }
      }
    }
  }

  /**
   * Looks up the time view again after onStop cleared it.
   */
  private void setTimeText(String timeText) {
    if (this.timeView == null) {
      this.timeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.timeView != null)
      this.timeView.setText(timeText);
  }

  /**
   * Stores the request, then asks the user; on OK the system write-settings screen for this
   * package opens with request code 50, and onActivityResult retries the request if access was
   * granted.
   */
  private void requestWriteSettingsPermission(int type, int position) {
    this.permissionType = type;
    this.permissionTrack = position;
    int message = R.string.write_settings_permission_request;
    showPermissionDialog(getString(message), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which) {
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev130378.app158040"));
          Radio136600.this.startActivityForResult(intent, 50);

          break;
        case -2:
        default:
          Radio136600.this.permissionType = -1;
          Radio136600.this.permissionTrack = -1;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Radio136600.this.permissionType = -1;
        Radio136600.this.permissionTrack = -1;
      }
    });
  }

  /**
   * Playing counts only when this screen's list is the one the service plays. Pause is shown while
   * playing and play otherwise, with the hidden one GONE (8), so it takes no space.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    if ((playing) && (isPlayingPlaylist()))
      playing = true;
    else {
      playing = false;
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (playing) {
        this.playButton.setVisibility(8);
      }
      else {
        this.playButton.setVisibility(0);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
      if (playing) {
        this.pauseButton.setVisibility(0);
      }
      else
        this.pauseButton.setVisibility(8);
  }

  /**
   * Does nothing unless the service plays this list. The title is set only while titleView is
   * null, meaning after onStop or playTrack cleared it; broadcasts keep it current otherwise.
   */
  private void syncPlayerState()
  {
    if ((this.audioService == null) || (!isPlayingPlaylist())) {
      return;
    }
    if (this.audioService.hasTrack()) {
      if (this.titleView == null) {
        setTrackTitle(this.audioService.getNowPlayingText());
      }

      int progress = this.audioService.getPosition();
      String timeText = null;
      if (progress != -1)
        timeText = TimeFormatter.format(progress);
      else {
        timeText = "0:00";
      }
      setTimeText(timeText);

      // The updater is removed before being posted again, so repeated syncs leave one running loop
      // instead of several.
      if ((this.audioService.isPlaying()) && (this.timeView != null)) {
        this.timeView.removeCallbacks(this.progressUpdater);
        this.timeView.postDelayed(this.progressUpdater, 1000L);
      }
    }
    else {
      setTimeText("0:00");
    }

    updatePlayPauseButtons(this.audioService.isPlaying());
  }

  /**
   * Clears the fetch state, then posts the dialog swap to the handler: the progress dialog (3) is
   * removed and the info dialog (2) shown, which runs onCreateDialog and onPrepareDialog. The
   * scroll position is reset for the new content.
   */
  private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
  {
    this.infoTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          Radio136600.this.removeDialog(3);
          Radio136600.this.setTrackInfo(audioItem, streamInfo);
          Radio136600.this.trackInfoScrollY = 0;
          Radio136600.this.showingTrackInfo = true;
          Radio136600.this.showDialog(2);
          Analytics.trackEvent("Radio", "Show Track Info",
            Radio136600.this.isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  /**
   * Stream details are added only for a real StreamInfo. The title gets the song on its own line
   * after a blank one; for example, item "Station" with song "Tune" gives "Station", an empty
   * line, then "Tune". A streamStatus other than 0 shows as online.
   */
  private void setTrackInfo(AudioItem item, StreamInfo info)
  {
    String shoutcast;
    if ((info != null) && (info != StreamInfo.empty())) {
      String separator = System.getProperty("line.separator");
      this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
      shoutcast = new StringBuilder()
        .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
        .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator)
        .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
        .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
        .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
    } else {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  private void showPermissionDialog(String msg, DialogInterface.OnClickListener okClick, DialogInterface.OnCancelListener cancelClick)
  {
    // The same click listener serves both buttons; it tells them apart by the button value it
    // receives.
    new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, okClick).setNegativeButton(android.R.string.cancel, okClick).setOnCancelListener(cancelClick).create().show();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * The share item is shown as a toolbar action (2, SHOW_AS_ACTION_ALWAYS) with its icon, or
   * removed when sharing is off.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (this.shareShown) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(2);
        if (shareItem != null) {
          shareItem.setShowAsAction(2);

          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // refreshItem is kept only while a refresh is possible; a progress request made before the
    // menu existed is applied now that the item exists.
    if (this.needRefresh) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.refreshProgress)
        updateRefreshOption();
    }
    else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    // The parent's three-argument form finishes the menu.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean processed = false;
    switch (item.getItemId()) {
    // The shuffle choices leave processed false, so the parent handler still receives the item
    // after the mode is set.
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      processed = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      processed = false;
      break;
    // Repeat choices count as handled only when a playlist exists; otherwise the parent receives
    // them.
    case R.id.repeat_mode_off:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        processed = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        processed = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        processed = true;
      }
      break;
    case R.id.stop: {
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

        startService(intent);
      }
      processed = true;
      break;
    }
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, 1).show();
      processed = true;
      break;
    // Share text comes from the service's now-playing text plus a shareable URI when the service
    // has a track, else from this list's current item, else a "listening to" message built on the
    // app's label.
    case R.id.share: {
      String now = "";
      if ((this.audioService != null) && (this.audioService.hasTrack())) {
        String name = this.audioService.getNowPlayingText();
        // The no_track placeholder is not shared as a title.
        if ((name != null) && (name.length() > 0) &&
          (!name.equals(getString(R.string.no_track)))) {
          now = getString(R.string.listening_to, name);
        }
        AudioItem item2 = this.audioService.getCurrentItem();
        if ((item2 != null) && (item2.hasShareableUri())) {
          if (now.length() > 0) {
            now = now + " ";
          }
          now = now + item2.uri;
        }
      } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        now = formatNowPlaying(this.playlist.getCurrentItem());
      }

      if (now.length() == 0) {
        now = getString(R.string.listening_to, ThemeColors.getLabel(this, this.accentColor));
      }

      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", now);

      startActivity(intent);
      processed = true;
      break;
    }
    // The scroll state is saved before the list is rebuilt by expansion.
    case R.id.refresh:
      savePlayerState();
      expandPlaylist();
      getAnalyticsEvent(); getActivityTitleForAnalytics(); Analytics.trackEvent("Radio", "Refresh", "Radio136600");

      Analytics.trackEvent("Radio", "Refresh", null);

      processed = true;
      break;
    default:
      processed = false;
      break;
    }

    if (!processed) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio136600_activity_title);

    // Swaps the radio controls layout into the stub; setInflatedId(-1) keeps the id the layout
    // declares. The stub is hidden if inflation gives nothing.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);

      stub.setInflatedId(-1);
      View v = stub.inflate();
      if (v == null) {
        stub.setVisibility(8);
      }
    }

    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    // The list has a fixed size, so the RecyclerView does not re-measure itself when the adapter's
    // contents change.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.accentColor == -1) {
      this.accentColor = ThemeColors.getAccentColor(this);
    }

    boolean showTrackInfo = false;

    // Restores the dialog and title state saved in onSaveInstanceState; a saved pendingItem means
    // a track info fetch was interrupted.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

      this.pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingItem != null)
      {
        showTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // The autoplay extra is read only on a fresh start, so recreation does not play the track
    // again.
    if ((intent != null) && (savedInstanceState == null)) {
      this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // When the manager is not already loading, an expandable list is loaded with a 24-hour age
    // limit (86,400,000 ms), or 0 when a track info dialog is being restored; a fixed list is
    // built at once from the four resource arrays.
    if (!Radio136600_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio136600_track_types, R.array.Radio136600_track_files);
      if (this.playlistExpandable) {
        this.needRefresh = true;
        long maxAge = 86400000L;
        if ((this.showingTrackInfo) || (showTrackInfo)) {
          maxAge = 0L;
        }
        loadPlaylist(maxAge);
      }
      else
      {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio136600/radio_playlist_158040_130378_136600";
        Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio136600_track_files, R.array.Radio136600_track_titles, R.array.Radio136600_track_descriptions, R.array.Radio136600_track_types);

        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.id = getClass().getName();
        this.playlist = resourceBuilder.build();

        refreshAdapter();
      }
    }
    else {
      // While the manager is busy, the expandable flag is worked out again only on a fresh start;
      // after recreation the restored value stands. An expansion in progress shows the refresh
      // progress.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio136600_track_types, R.array.Radio136600_track_files);

        this.needRefresh = this.playlistExpandable;
      }
      if (Radio136600_PlaylistManager.isExpanding(this)) {
        updateRefreshOption();
      }
    }
    // Stream 3 is STREAM_MUSIC, so the volume keys change media volume on this screen.
    setVolumeControlStream(3);

    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager)getSystemService("window");
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      this.rotation = display.getRotation();
    }
    applyThemeColor(-1);
  }

  @Override
  protected void onDestroy()
  {
    // Cancels a pending info fetch so its callback does not reach a destroyed activity.
    if (this.infoTask != null) {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    this.playbackMode = PodcastPreferences.getPlayerType(this);

    // Binding with flag 1 (BIND_AUTO_CREATE) creates the service if needed; the start intent
    // carries player type 3.
    if ((!this.serviceBound) && (!this.serviceBinding)) {
      this.serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);

      intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);

      bindService(intent, this.serviceConnection, 1);
    }
    if ((!this.cacheBound) && (!this.cacheBinding)) {
      this.cacheBinding = true;
      bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
          AudioCacheService.class), this.cacheConnection, 1);
    }
    // The service broadcasts go through LocalBroadcastManager, so they reach this receiver only
    // within the app's process.
    if (this.audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev130378.app158040.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");

      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158040.Radio136600.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.mivorio.dev130378.app158040.Radio136600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev130378.app158040.Radio136600.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev130378.app158040.Radio136600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev130378.app158040.Radio136600.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    // Brings the controls up to date at once when the service is already bound from before.
    syncPlayerState();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The row position and player state are saved on every pause, so the next refreshAdapter can
    // restore the scroll.
    savePlayerState();
    this.retainingConfig = false;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The keys written here are the ones onCreate reads back.
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }

    outState.putString("LastBad7Html", this.lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The dialog's scroll position is read only while it is open; otherwise the last stored value
    // is written.
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View view = this.trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        this.trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", this.refreshProgress);

    outState.putBoolean("NeedRefreshAction", this.needRefresh);

    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // An expandable list is saved unless the manager is already saving.
    if ((this.playlistExpandable) && (!Radio136600_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (this.syncTask != null) {
      this.syncTask.cancel(true);
      this.syncTask = null;
    }
    // Unbinds if a bind is done or still pending, then resets both flags so onStart binds again.
    if ((this.serviceBound) || (this.serviceBinding)) {
      unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if ((this.cacheBound) || (this.cacheBinding)) {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
      this.cacheBinding = false;
    }
    if (this.audioReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    // The cached views are dropped so they are looked up again, and so syncPlayerState resets the
    // title after restart.
    this.titleView = null;
    this.seekBar = null;

    // Collapses the refresh progress and clears the pending flag.
    hideRefreshOption();
  }

  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      // Play hands this list to the service and starts it at the list's current index, or at 0
      // when there is no list.
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;

        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);

        intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);

        startService(intent);
        getAnalyticsEvent(); getActivityTitleForAnalytics(); Analytics.trackEvent("Radio", "Play", "Radio136600");
      }
    }
    else if (id == R.id.pause) {
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

        startService(intent);
      }
    }
    else if (id == R.id.stop) {
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

        startService(intent);
      }
    }
    else if (id == R.id.prev) {
      // Prev and next go to the service when it plays this list; otherwise they only move this
      // list's current index and redraw the rows.
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());

        startService(intent);
      }
      else if (this.playlist != null) {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());

        startService(intent);
      }
      else if (this.playlist != null) {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }

    }
    else if (id == R.id.indicator_repeat) {
      // Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS, then back to OFF,
      // with a toast naming the new mode; a null mode counts as OFF.
      Playlist.RepeatMode mode2 = (this.playlist != null) && (this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (mode2) {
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

  /**
   * Title "Song", album "Album" and year "1999" with no artist give "Song (Album, 1999)". A named
   * item also appends a space and its URL. With no title, only the URL is used. A non-empty result
   * is wrapped in the listening_to string.
   */
  private String formatNowPlaying(AudioItem item)
  {
    String nowPlaying = "";

    if (item != null) {
      String title = item.title;

      if ((title != null) && (title.length() > 0)) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean valid_album = false;
        if (album != null) {
          valid_album = album.length() > 0;
        }
        boolean valid_artist = false;
        if (artist != null) {
          valid_artist = artist.length() > 0;
        }
        boolean valid_year = false;
        if (year != null) {
          valid_year = year.length() > 0;
        }
        // With no album, artist and year give " (Band, 1999)"; year alone gives " (1999)"; nothing
        // is added when all three are empty.
        if ((valid_album) || (valid_artist) || (valid_year)) {
          String details = " (";
          if (valid_album) {
            details = details + album;
            if (valid_artist) {
              details = details + ", " + artist;
            }
            if (valid_year) {
              details = details + ", " + year;
            }
          }
          else if (valid_artist) {
            details = details + artist;
            if (valid_year) {
              details = details + ", " + year;
            }
          }
          else if (valid_year) {
            details = details + year;
          }
          details = details + ")";

          title = title + details;
        }
        if (item.hasShareableUri()) {
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + item.uri;
        }
        nowPlaying = title;
      }
      else {
        String url = item.uri;
        if ((url != null) && (url.length() > 0)) {
          nowPlaying = item.uri;
        }
      }
    }
    // An empty result is returned as is; callers then substitute the app label message.
    return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent activity class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentHelper.isReachable(this, "material");
  }

  /**
   * -1 means no title color; the controls background is kept as it is and only the text color is
   * applied.
   */
  @Override
  protected void onToolbarSwatchReady(int titleColor, int textColor)
  {
    if (titleColor != -1) {
      this.toolbarColor = titleColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColor(textColor);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio136600_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /**
   * Dialog 2 is the track info dialog: its view is kept in trackInfoView for onPrepareDialog, and
   * both OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog;
   * cancelling it stops the fetch and removes the dialog. Other ids go to the parent.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id) {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

      dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          Radio136600.this.showingTrackInfo = false;
        }
      })
      .setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog) {
          Radio136600.this.showingTrackInfo = false;
        }
      }).create();

      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog) {
          if (Radio136600.this.infoTask != null) {
            Radio136600.this.infoTask.cancel(true);
            Radio136600.this.infoTask = null;
            Radio136600.this.pendingItem = null;
            Radio136600.this.removeDialog(3);
          }
        }
      });
      dialog = progressDialog;
      break;
    default:
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Each section (artist, album, year, stream details, description) is shown with its heading
    // and rule only when its text is non-empty, and set to GONE (8) otherwise.
    if (id == 2) {
      if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
        TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          String title = null;
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
            title = this.trackInfoTitle;
          } else {
            title = getString(R.string.track_has_no_title);
          }
          titleView.setText(title);
        }

        View artistLabel = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
          if (artistLabel != null) {
            artistLabel.setVisibility(0);
          }
          if (artistLine != null) {
            artistLine.setVisibility(0);
          }
          if (artistView != null) {
            artistView.setText(this.trackInfoArtist);
            artistView.setVisibility(0);
          }
        } else {
          if (artistLabel != null) {
            artistLabel.setVisibility(8);
          }
          if (artistLine != null) {
            artistLine.setVisibility(8);
          }
          if (artistView != null) {
            artistView.setVisibility(8);
          }

        }

        View albumLabel = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
          if (albumLabel != null) {
            albumLabel.setVisibility(0);
          }
          if (albumLine != null) {
            albumLine.setVisibility(0);
          }
          if (albumView != null) {
            albumView.setText(this.trackInfoAlbum);
            albumView.setVisibility(0);
          }
        } else {
          if (albumLabel != null) {
            albumLabel.setVisibility(8);
          }
          if (albumLine != null) {
            albumLine.setVisibility(8);
          }
          if (albumView != null) {
            albumView.setVisibility(8);
          }

        }

        View yearLabel = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
          if (yearLabel != null) {
            yearLabel.setVisibility(0);
          }
          if (yearLine != null) {
            yearLine.setVisibility(0);
          }
          if (yearView != null) {
            yearView.setText(this.trackInfoYear);
            yearView.setVisibility(0);
          }
        } else {
          if (yearLabel != null) {
            yearLabel.setVisibility(8);
          }
          if (yearLine != null) {
            yearLine.setVisibility(8);
          }
          if (yearView != null) {
            yearView.setVisibility(8);
          }

        }

        View shoutcastLabel = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
          if (shoutcastLabel != null) {
            shoutcastLabel.setVisibility(0);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(0);
          }
          if (shoutcastView != null) {
            shoutcastView.setText(this.trackInfoShoutcast);
            shoutcastView.setVisibility(0);
          }
        } else {
          if (shoutcastLabel != null) {
            shoutcastLabel.setVisibility(8);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(8);
          }
          if (shoutcastView != null) {
            shoutcastView.setVisibility(8);
          }

        }

        View descriptionLabel = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
          if (descriptionLabel != null) {
            descriptionLabel.setVisibility(0);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(0);
          }
          if (descriptionView != null) {
            descriptionView.setText(this.trackInfoDescription);
            descriptionView.setVisibility(0);
            // The saved scroll is applied in a posted runnable, after the new text is laid out;
            // scrolling earlier would be clamped to the old height.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Radio136600.this.trackInfoScrollY);
                }
              });
            return;
          }

        }
        else
        {
          if (descriptionLabel != null) {
            descriptionLabel.setVisibility(8);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(8);
          }
          if (descriptionView != null)
            descriptionView.setVisibility(8);
        }
      }
    }
    else if (id == 3) {
      final AudioItem item = this.pendingItem;
      if (item != null)
      {
        // Live streams are fetched only when their URI is not the last one that returned nothing;
        // a repeat shows the dialog at once with empty stream info.
        if (item.type.isLiveStream()) {
          if (isNewBadHtml(item.uri)) {
            this.pendingItem = item;
            TrackInfoListener streamListener = new TrackInfoListener()
            {
              @Override
              public final void onTrackInfo(StreamInfo info) {
                // a stream without usable 7.html is remembered so it is not fetched again
                if (info == null) {
                  Radio136600.this.lastBadHtml = item.uri;
                  info = StreamInfo.empty();
                }
                Radio136600.this.showTrackInfo(item, info);
              }
            };
            StreamInfoTask task = new StreamInfoTask(streamListener);
            this.infoTask = task;
            task.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, StreamInfo.empty());
          return;
        }
        this.pendingItem = item;
        // File tracks treat a null result as empty info.
        TrackInfoListener fileListener = new TrackInfoListener()
        {
          @Override
          public final void onTrackInfo(StreamInfo info) {
            Radio136600.this.showTrackInfo(item, info != null ? info : StreamInfo.empty());
          }
        };
        // Asset tracks are opened from the APK assets under the playlist folder. For example,
        // folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or empty folder uses the uri
        // alone.
        if (item.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(fileListener);
          this.infoTask = task;
          try {
            String filename = item.uri;
            String folder = (this.playlist != null) ? this.playlist.folder : null;
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + filename : filename;
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e) {
            e.printStackTrace();
            this.infoTask = null;
            this.pendingItem = null;
            if (this.handler != null)
              this.handler.post(new Runnable()
              {
                @Override
                public final void run() {
                  Radio136600.this.removeDialog(3);
                }
              });
            return;
          }
        }
        // Any other track has its info fetched from its URI.
        RemoteInfoTask task = new RemoteInfoTask(fileListener);
        this.infoTask = task;
        task.execute(new String[] { item.uri });
        return;
      }

      // With no item to fetch, the progress dialog is removed and the error is logged to
      // analytics.
      if (this.handler != null) {
        this.handler.post(new Runnable() {
          @Override
          public final void run() {
            Radio136600.this.removeDialog(3);
          }
        });
      }

      Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 is the write-settings screen. If access was granted and a request is
    // pending, the request is retried, and now goes on to the storage permission check; otherwise
    // it is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((this.permissionType != -1) && (this.permissionTrack != -1)) {
          setRingtoneWithPermission(this.permissionType, this.permissionTrack);
        }

      }
      else
      {
        this.permissionType = -1;
        this.permissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // The request code is the menu type; type 3 maps to alarm sound 4. A result of 0
    // (PERMISSION_GRANTED) in the first slot sets the sound for the stored track.
    switch (requestCode) {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.permissionTrack, 1);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.permissionTrack, 2);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.permissionTrack, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // The pending request is cleared whatever the outcome, including unknown codes.
    this.permissionType = -1;
    this.permissionTrack = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // On return to an expandable list, the manager's saved status decides the action: EXPANDED
    // re-runs the expansion, SAVED reloads with a 24-hour limit, and any other status does
    // nothing.
    if (this.playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus status = Radio136600_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else {
        long maxAge = 86400000L;
        if (status == PlaylistStatus.SAVED) {
          loadPlaylist(maxAge);
        }
      }
    }
  }

  @Override
  public void onItemClick(int position)
  {
    // Negative positions are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);
    getAnalyticsEvent(); getActivityTitleForAnalytics(); Analytics.trackEvent("Radio", "Play", "Radio136600");
  }

  /**
   * Expands the refresh action view when the menu item exists; otherwise it records the request so
   * onCreateOptionsMenu applies it.
   */
  private void updateRefreshOption() {
    if (this.refreshItem != null) {
      MenuItemCompat.expandActionView(this.refreshItem);
      this.refreshProgress = false; } else {
      this.refreshProgress = true;
    }
  }

  /**
   * The flag is cleared even without a menu item, so a later menu does not show progress.
   */
  private void hideRefreshOption()
  {
    if (this.refreshItem != null) {
      MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.refreshProgress = false;
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Each entry uses the action as its group and the track position as its item id, so
   * onContextItemSelected can recover both. The ringtone entry also needs telephony.
   */
  @Override
  public void onCreateTrackMenu(ContextMenu menu, int position)
  {
    if ((this.playlist == null) || (!this.playlist.isValidIndex(position))) {
      return;
    }
    AudioItem item = this.playlist.getItem(position);

    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if ((this.ringtoneAllowed) && (hasTelephony())) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }

    if (this.notificationAllowed) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }

    if (this.alarmAllowed) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (this.shareAllowed)
      menu.add(4, position, 0, R.string.audio_context_menu_share);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // An item id of -1 carries no track, so the parent handles it.
    int position = item.getItemId();
    if (position == -1)
      return super.onContextItemSelected(item);
    int groupId = item.getGroupId();
    // Track info stores the item and opens the progress dialog; onPrepareDialog then starts the
    // fetch.
    if (groupId == 6) {
      if (this.playlist != null) {
        AudioItem audio = this.playlist.getItem(position);
        if (audio != null) {
          audio.type.isLiveStream();

          this.pendingItem = audio;
          showDialog(3);
        }
      }
      return true;
    }
    Intent intent = null;
    int errorNo;
    switch (groupId) {
    // Ringtone, notification and alarm each need write-settings access first, then the storage
    // permission; each runs only while its allowed flag is set.
    case 1:
      if (this.ringtoneAllowed)
      {
        if (canWriteSettings()) {
          setRingtoneWithPermission(1, position);
        }
        else {
          requestWriteSettingsPermission(1, position);
        }
      }
      break;
    case 2:
      if (this.notificationAllowed)
      {
        if (canWriteSettings()) {
          setRingtoneWithPermission(2, position);
        }
        else {
          requestWriteSettingsPermission(2, position);
        }
      }
      break;
    case 3:
      if (this.alarmAllowed)
      {
        if (canWriteSettings()) {
          setRingtoneWithPermission(3, position);
        }
        else {
          requestWriteSettingsPermission(3, position);
        }
      }
      break;
    // Sharing uses formatNowPlaying, falling back to the app label message when it gives an empty
    // string.
    case 4:
      if (this.shareAllowed) {
        if (this.playlist != null) {
          AudioItem audio = this.playlist.getItem(position);
          if (audio != null) {
            String text = formatNowPlaying(audio);
            if (text.length() == 0) {
              text = getString(R.string.listening_to, ThemeColors.getLabel(this, this.accentColor));
            }

            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
          }
          else {
            errorNo = R.string.error_could_not_get_selected_item;
            Toast.makeText(this, errorNo, 1).show();
          }
        }
        else {
          errorNo = R.string.error_no_playlist;
          Toast.makeText(this, errorNo, 1).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
      }
      break;
    // Queues a download of a downloadable, non-live item with a pending play intent that starts
    // the service on this track once it is cached. Each PendingIntent takes its own request code
    // from RequestCodes.next(), so the reload and play intents are not merged into one.
    case 11: {
      if (this.playlist == null) break;
      AudioItem audio = this.playlist.getItem(position);
      if ((audio == null) || (!audio.isDownloadable()) || (audio.type.isLiveStream())) break;
      int requestCode = RequestCodes.next();

      Playlist playlistToPlay = this.playlist;
      String trackTitle = audio.title;

      Intent playIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.PLAY", null, this, AudioService.class);
      playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", position);
      playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
      if (playlistToPlay != null) {
        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID", playlistToPlay.id);
      }

      String actionPrefix = Radio136600_PlaylistManager.getActionPrefix();
      playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
      if ((trackTitle != null) && (!trackTitle.isEmpty())) {
        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", trackTitle);
      }
      String playlistName = "Radio136600_playlist.json";
      Intent loadIntent = Radio136600_PlaylistManager.createLoadIntent(this, playlistName);

      PendingIntent onReloadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);

      playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT", onReloadIntent);

      PendingIntent onCacheIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

      // With the cache service bound the download is queued directly; otherwise an intent starts
      // AudioCacheService with the autoplay intent.
      if (onCacheIntent != null) {
        if (this.cacheService != null) {
          this.cacheService.enqueueDownload(audio.uri, false, true, onCacheIntent);
        }
        else
        {
          Intent intent2 = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

          intent2.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audio.uri);

          intent2.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
          intent2.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT", onCacheIntent);

          startService(intent2);
        }
        getAnalyticsEvent(); getActivityTitleForAnalytics(); Analytics.trackEvent("Radio", "Play", "Radio136600");
      }
      else
      {
        errorNo = R.string.error_unable_to_start_audio_service;
        Toast.makeText(this, errorNo, 1).show();
      }
      break;
    }
    // Downloads without playing; the same downloadable, non-live rule applies.
    case 12: {
      if (this.playlist == null) break;
      AudioItem audio = this.playlist.getItem(position);
      if ((audio == null) || (!audio.isDownloadable()) || (audio.type.isLiveStream())) break;
      if (this.cacheService != null) {
        this.cacheService.download(audio.uri);
      }
      else {
        intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

        intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audio.uri);

        intent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);

        startService(intent);
      }

      break;
    }
    // Cancels a download only when the cache service is bound.
    case 13: {
      if ((this.playlist == null) || (this.cacheService == null)) break;
      AudioItem audio = this.playlist.getItem(position);
      if (audio == null) break;
      this.cacheService.cancelDownload(audio.uri);

      break;
    }
    case 14:
    case 15:
      playTrack(position);
      getAnalyticsEvent(); getActivityTitleForAnalytics(); Analytics.trackEvent("Radio", "Play", "Radio136600");

      break;
    // Pause acts only when the service plays this list and the position is its current track.
    case 16: {
      if ((this.audioService == null) || (this.playlist == null)) break;
      boolean isCurrent = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));

      if (!isCurrent) break;
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

      startService(intent);

      break;
    }
    // Stop follows the same rule as pause: only the current track in this list.
    case 17: {
      if ((this.audioService == null) || (this.playlist == null)) break;
      boolean isCurrent = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));

      if (!isCurrent) break;
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

      startService(intent);

      break;
    }
    // Resets the saved progress to 0: for the current track it also resets the player; for other
    // tracks only the cache record changes. The rows are redrawn when anything changed.
    case 18: {
      if ((this.audioService == null) || (this.playlist == null)) break;
      boolean isCurrent = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));

      boolean updated = false;
      if (isCurrent) {
        this.audioService.playerType = 3;
        this.audioService.setAutoPlay(false);

        this.audioService.resetPlayer();

        if (this.cacheService != null) {
          this.cacheService.setProgress2(this.playlist.getUri(position), 0);
        }
        updated = true;
      }
      else if (this.cacheService != null) {
        this.cacheService.setProgress2(this.playlist.getUri(position), 0);
        updated = true;
      }

      if (updated) {
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      break;
    }
    // Deletes the cached file, directly or through an intent when the cache service is not bound.
    case 19: {
      if (this.playlist == null) break;
      AudioItem audio = this.playlist.getItem(position);
      if (audio == null) break;
      if (this.cacheService != null) {
        this.cacheService.deleteFromCache(audio.uri);
      }
      else {
        intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

        intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audio.uri);

        startService(intent);
      }
      break;
    }
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Registered in onStart for the ringtone service's success and error actions.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev130378.app158040.Radio136600.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // attach is computed before this.playlist is replaced, because it compares the service's
        // list with the old one.
        boolean attach = (Radio136600.this.audioService != null)
          && ((Radio136600.this.audioService.getPlaylist() == null) || (Radio136600.this.audioService.getPlaylist().isSameAs(Radio136600.this.playlist)));
        // A loaded list keeps the current repeat and shuffle choices.
        Playlist.RepeatMode repeatMode = (Radio136600.this.playlist != null) && (Radio136600.this.playlist.repeatMode != null) ? Radio136600.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio136600.this.getShuffleMode();
        // The manager passes the loaded list through its static slot.
        Playlist loaded = Radio136600_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          Radio136600.this.playlist = loaded;
          Radio136600.this.playlist.repeatMode = repeatMode;
          Radio136600.this.playlist.shuffleMode = shuffleMode;
          Radio136600.this.syncServicePlaylist(Radio136600.this.playlist);
          Radio136600.this.refreshAdapter();
          // The loaded list is saved back with the modes just applied.
          Radio136600.this.savePlaylist();
          if (attach) {
            Radio136600.this.audioService.setPlaylist(Radio136600.this.playlist);
            Radio136600.this.audioService.playerType = 3;
          }
          Radio136600.this.syncPlayerState();
          // As on connection, a service already paused on this list does not send a Paused
          // broadcast, so blinking starts here.
          if ((Radio136600.this.audioService != null) && (Radio136600.this.isPlayingPlaylist())
            && (Radio136600.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            Radio136600.this.startBlinking();
          }
        }
        return;
      }
      // A failed load falls back to expanding the list from resources.
      if ("com.mivorio.dev130378.app158040.Radio136600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Radio136600.this.expandPlaylist();
        return;
      }
      // Handled like a load, without the save: the expand request already asked the manager to
      // save after expanding. The refresh progress ends even when no list came back.
      if ("com.mivorio.dev130378.app158040.Radio136600.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean attach = (Radio136600.this.audioService != null)
          && ((Radio136600.this.audioService.getPlaylist() == null) || (Radio136600.this.audioService.getPlaylist().isSameAs(Radio136600.this.playlist)));
        Playlist.RepeatMode repeatMode = (Radio136600.this.playlist != null) && (Radio136600.this.playlist.repeatMode != null) ? Radio136600.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio136600.this.getShuffleMode();
        Playlist expanded = Radio136600_PlaylistManager.getCurrentPlaylist();
        if (expanded != null) {
          Radio136600.this.playlist = expanded;
          Radio136600.this.playlist.repeatMode = repeatMode;
          Radio136600.this.playlist.shuffleMode = shuffleMode;
          Radio136600.this.syncServicePlaylist(Radio136600.this.playlist);
          Radio136600.this.refreshAdapter();
          if (attach) {
            Radio136600.this.audioService.setPlaylist(Radio136600.this.playlist);
            Radio136600.this.audioService.playerType = 3;
          }
        }
        Radio136600.this.hideRefreshOption();
        return;
      }
      // For ERROR only ERROR_EXPANDING changes anything: it ends the refresh progress. A status
      // name unknown to PlaylistStatus makes valueOf throw.
      if ((!"com.mivorio.dev130378.app158040.Radio136600.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        && ("com.mivorio.dev130378.app158040.Radio136600.PlaylistManager.broadcast.ERROR".equals(action))) {
        String status = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            Radio136600.this.hideRefreshOption();
            return;
          default:
            return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Receives the service's broadcasts and drops every one unless the service plays this list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Radio136600.this.isPlayingPlaylist()) {
        return;
      }
      if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
        // valueOf throws on a null or unknown state name. Preparing resets the time and title;
        // Stopped clears the progress and blanks the title unless it shows no_track; Playing
        // resyncs; Paused starts blinking.
        switch (AudioService.PlaybackState.valueOf(state)) {
        case Preparing:
          if (Radio136600.this.audioService != null) {
            Radio136600.this.setTrackTitle(Radio136600.this.audioService.getNowPlayingText());
          }
          Radio136600.this.updatePlayPauseButtons(true);
          Radio136600.this.stopBlinking();
          if (Radio136600.this.seekBar != null) {
            Radio136600.this.seekBar.setProgress(0);
          }
          Radio136600.this.setTimeText("0:00");
          break;
        case Stopped:
          Radio136600.this.resetProgress();
          Radio136600.this.updatePlayPauseButtons(false);
          Radio136600.this.stopBlinking();
          if ((Radio136600.this.statusText != null)
            && (!Radio136600.this.statusText.equals(Radio136600.this.getString(R.string.no_track)))) {
            Radio136600.this.setTrackTitle("");
          }
          break;
        case Playing:
          Radio136600.this.syncPlayerState();
          Radio136600.this.updatePlayPauseButtons(true);
          Radio136600.this.stopBlinking();
          break;
        case Paused:
          Radio136600.this.updatePlayPauseButtons(false);
          Radio136600.this.startBlinking();
          break;
        default:
          break;
        }
        // Every state change redraws the rows, so their playing markers follow the service.
        RecyclerView.Adapter adapter = Radio136600.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // Seeks move the seek bar when present and always update the time text.
      if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
        if (Radio136600.this.seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
          Radio136600.this.seekBar.setProgress(position);
          Radio136600.this.setTimeText(TimeFormatter.format(position));
          return;
        }
        int position = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
        Radio136600.this.setTimeText(TimeFormatter.format(position));
        return;
      }
      // An empty text becomes the no_track string; a new text that arrives while stopped is
      // blanked, unless the title already shows no_track.
      if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
        if ((text != null) && (text.length() != 0)) {
          if ((Radio136600.this.audioService != null) && (Radio136600.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
            && (Radio136600.this.statusText != null)
            && (!Radio136600.this.statusText.equals(Radio136600.this.getString(R.string.no_track)))) {
            text = "";
          }
        } else {
          text = Radio136600.this.getString(R.string.no_track);
        }
        Radio136600.this.setTrackTitle(text);
        return;
      }
      // Only ERROR is acted on; its message, when present, replaces the title.
      if ((!"com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action))
        && ("com.mivorio.dev130378.app158040.broadcast.ERROR".equals(action))) {
        String message = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
        if (message != null) {
          Radio136600.this.setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Reconciles the cache service's records for this list with the files on disk and with playback,
   * off the main thread. activity must be set before execute; onPostExecute redraws the rows when
   * any record changed.
   */
  final class CacheSyncTask extends AsyncTask<Object, Long, Boolean>
  {
    Radio136600 activity;

    @Override
    protected final Boolean doInBackground(Object[] params)
    {
      boolean listUpdated = false;
      Playlist playlist = this.activity.playlist;
      if ((playlist != null) && (this.activity.cacheService != null)) {
        // keepOffline comes from NetworkState.isAvailable() and autoDownload from
        // isDownloadAllowed(); both are read once per run.
        boolean keepOffline = NetworkState.isAvailable();
        boolean autoDownload = NetworkState.isDownloadAllowed();
        if (this.activity.audioService != null) {
          boolean isPlaying = playlist.isSameAs(this.activity.audioService.getPlaylist());

          // When the service plays another list, the comparison item is AudioItem.empty(), so no
          // track counts as current.
          AudioItem selected = isPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          // The loop checks isCancelled() on each pass, so onStop's cancel ends it early.
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem == null)
              continue;
            String url = audioItem.uri;
            boolean same = audioItem.isSameAs(selected);

            if (this.activity.cacheService.isTracked(url)) {
              CacheItem item = this.activity.cacheService.getItem(url);
              // A cached record keeps its flag only while keepOffline holds and its file exists. A
              // DOWNLOADED but unflagged record is flagged when the file is there and reset to
              // NONE when not. For example, a cached item whose file was deleted is unflagged and
              // marks the list updated.
              if (item.cached) {
                if (!(keepOffline && this.activity.isCachedFileAvailable(item.fileName))) {
                  this.activity.cacheService.setItemFlag(url, false);
                  listUpdated = true;
                }
              }
              else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                if (keepOffline && this.activity.isCachedFileAvailable(item.fileName)) {
                  this.activity.cacheService.setItemFlag(url, true);
                }
                else {
                  this.activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                }
                listUpdated = true;
              }

              CacheItem.CacheState state = item.state;
              // QUEUED items start downloading when auto-download is allowed and the item is
              // downloadable and not live. A PLAYING or STREAMING record that is not the service's
              // current track is set to STOPPED.
              if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
                if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                  this.activity.cacheService.download(audioItem.uri);
              }
              else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                && ((!isPlaying) || (!same))) {
                this.activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);

                listUpdated = true;
              }
            }

            // The service's current track is marked STREAMING or PLAYING while it plays and PAUSED
            // while paused.
            if ((isPlaying) && (same)) {
              if (this.activity.audioService.isPlaying()) {
                if (this.activity.audioService.isStreaming()) {
                  this.activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                }
                else
                {
                  this.activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                }
                listUpdated = true;
              }
              else if (this.activity.audioService.isPaused()) {
                this.activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);

                listUpdated = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the file reconciliation runs; untracked URIs are skipped.
          int count = playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem == null)
              continue;
            String url = audioItem.uri;
            if (!this.activity.cacheService.isTracked(url)) {
              continue;
            }

            CacheItem item = this.activity.cacheService.getItem(url);
            if (item.cached) {
              if (keepOffline && this.activity.isCachedFileAvailable(item.fileName)) {
                continue;
              }
              this.activity.cacheService.setItemFlag(url, false);
            }
            else
            {
              if (item.state != CacheItem.CacheState.DOWNLOADED) {
                continue;
              }
              if (keepOffline && this.activity.isCachedFileAvailable(item.fileName)) {
                this.activity.cacheService.setItemFlag(url, true);
              }
              else {
                this.activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
              }
            }

            listUpdated = true;
          }
        }

      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService localAudioCacheService = this.activity.cacheService;
      }

      return new Boolean(listUpdated);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Boolean listUpdated)
    {
      // Nothing is redrawn after a cancel or when no record changed.
      if ((!isCancelled()) && (listUpdated.booleanValue()) && (this.activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
