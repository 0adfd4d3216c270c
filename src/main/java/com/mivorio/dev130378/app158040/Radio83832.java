/*
 * Shows a radio playlist in a RecyclerView and plays it through a bound audio service, with a
 * second bound cache service tracking downloaded copies of tracks. The playlist is either built
 * directly from resource arrays or, when those arrays are expandable, loaded from a JSON file by
 * the playlist manager service, which reports back through local broadcasts that
 * PlaylistManagerReceiver turns into the current playlist. onStart binds both services and
 * registers three local receivers, and onStop saves the playlist, cancels the cache sync task,
 * unbinds and unregisters, so the two must stay paired. Playback commands go to the service as
 * intents, and state comes back through AudioServiceReceiver, which ignores everything unless the
 * service holds a playlist matching this one. Context menu group ids select the track actions: the
 * info dialog, setting a ringtone through a chain of permission steps, sharing, and cache
 * downloads.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Activity for one radio playlist; it listens to its own control buttons and to row clicks and row
 * context menus raised by AudioListAdapter.
 */
public class Radio83832 extends MivorioActivity
              implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackMenuListener {
  /**
   *  Checks whether the parent activity is reachable.
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

  /**
   * Starts at -1 as an "unset" marker; onCreate fills it from ThemeColors.getAccentColor, and the
   * share actions pass it to ThemeColors.getLabel to build fallback text when no track text is
   * available.
   */
  int appIdentifier = -1;

  private static boolean defaultEnabled = true;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private boolean autoPlayOnLoad;        /* should the first track start playing after the play list is loaded?*/

  private LocalBroadcastManager localBroadcastManager;
  /**
   * Null until playerConnection receives the binder; nearly every playback path checks it before
   * sending intents to the service.
   */
  private AudioService audioService;
  /**
   * True between onServiceConnected and onStop or a disconnect, and read by playTrack to decide
   * whether it must bind again.
   */
  private boolean serviceBound = false;
  /**
   * Marks a bind request that may not have connected yet, so onStart does not bind twice and
   * onStop still unbinds a pending connection.
   */
  private boolean serviceBinding = false;
  /**
   * Set by cacheConnection once connected; while it is null, the cache actions fall back to
   * starting AudioCacheService with intents.
   */
  private AudioCacheService audioCacheService;
  /**
   * Holds the return value of bindService in onStart and is set again on connect, so a failed bind
   * leaves it false and onStop skips the unbind.
   */
  private boolean cacheBound;

  /**
   * A new task is created on every cache service connection and cancelled in onStop, so at most
   * one instance is referenced from here.
   */
  private Radio83832.CacheSyncTask cacheSyncTask;

  private int toolbarColor;
  private View trackInfoView;
  private Playlist playlist;
  private AsyncLoader audioTaskHolder;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Restored from saved state and read in onCreateOptionsMenu, where false removes the refresh
   * item and leaves refreshMenuItem null.
   */
  private boolean needRefreshAction;    /* true if the refresh action is shown in the options menu. */
  private boolean playlistExpandable;   /* true if the playlist is stored and can be expanded. */

  /**
   * Pending ringtone request kind: 1 ringtone, 2 notification sound, 3 alarm sound, or -1 for
   * none; it doubles as the permission request code so onRequestPermissionsResult can route the
   * grant.
   */
  private int permissionType = -1;
  /**
   * Playlist index of the track waiting on a permission step; kept in a field because the
   * permission callbacks do not carry it, and reset to -1 together with permissionType.
   */
  private int permissionTrackIndex = -1;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;

  private TextView trackTitleView;
  private Toast toast = null;
  /**
   * Overwritten by applyThemeColor, which onCreate calls with -1 and onToolbarSwatchReady calls
   * with the toolbar text color; it tints the control icons and both text views.
   */
  private int themeColor = -536870913;
  /**
   * Set by applyThemeColor to the theme's secondary text color derived from themeColor, or to
   * themeColor itself when the toolbar theme attribute cannot be resolved.
   */
  private int accentColor = -536870913;
  /**
   * Each of these three receivers is non-null exactly while registered with localBroadcastManager:
   * onStart creates and registers it, onStop unregisters it and sets it back to null.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * These three flags gate the ringtone, notification and alarm entries both when the context menu
   * is built and again when an entry is chosen.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  /**
   * Share starts enabled, so the share entry appears in every track context menu.
   */
  private boolean shareAllowed = true;
  private boolean shareShown = true;      /* true if the share icon will be visible. */
  /**
   * Phase of the blink: the blink runnable applies it to the time view and then inverts it.
   */
  private boolean titleBlinkVisible = false;
  /**
   * Created with the activity, so runnables posted to it run on the thread that created the
   * activity; used to remove and show dialogs outside onPrepareDialog.
   */
  private final Handler handler = new Handler();


  /**
   * Written by every setTrackTitle call, even when the view is missing, and saved in instance
   * state so the title survives recreation.
   */
  private String statusText;           /* The track's title and other optional text. */

  /**
   * Non-null only while the options menu contains the refresh action; startRefreshIndicator
   * expands its action view and stopRefreshIndicator collapses it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Saved in instance state so a refresh that began before the menu existed still shows its
   * indicator once onCreateOptionsMenu runs.
   */
  private boolean startProgressWhenReady;     /* if true, start showing the progress indicator
                                                 in the action bar as soon as it becomes available. */
  boolean showingTrackInfo;   /* true while the track info dialog is showing. */
  /**
   * Saved as a Parcelable, and its presence on restore marks a fetch as pending.
   */
  AudioItem trackInfoItem; /* The item we're currently getting info on. */
  /**
   * These six strings are filled by setTrackInfo, shown by onPrepareDialog for dialog 2 and saved
   * in instance state, so the dialog can be rebuilt after rotation without fetching again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  TrackInfoTask trackInfoTask;   /* the active TrackInfoTask, if any. */
  /**
   * Scroll offset of the description in dialog 2, captured in onSaveInstanceState and reapplied in
   * onPrepareDialog; showTrackInfo resets it to 0 for a new track.
   */
  int trackInfoScrollY;
  /**
   * URI of the last live stream whose info query returned null; isNotLastBadHtml compares against
   * it so that stream is not queried again, and it is saved under "LastBad7Html".
   */
  volatile String lastBadHtml;

  /**
   * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
   */
  private boolean retainingInstance;

  /**
   * Display rotation recorded at creation, or -1 if no display was available.
   */
  private int initialRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of the
   * service connection or refreshList acts on it first resets it to -1, so it plays at most once.
   */
  private int autoPlayTrack = -1;

  /**
   * Connection to the audio player service.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    // Runs each time the audio service connects, so it reconciles this activity's playlist with
    // whatever list the service already holds.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // The binder carries a reference to its service; get() can yield null, which is why every
      // later use of audioService here is null-checked.
      audioService = (AudioService) binder.serviceReference.get();

      serviceBound = true;

      // Refreshes the title, time and buttons now that the service state can be read.
      updateNowPlaying();
      // A service paused on this same playlist starts the blinking time display, as the Paused
      // broadcast would.
      if (audioService != null && isPlaylistActive()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist collection = audioService.getPlaylist();
        // An empty service gets our playlist; a matching one is adopted instead, so the activity,
        // the adapter and the service share one instance with the same position and state. A
        // different non-empty list is left in place.
        if (collection == null || collection.size() == 0) {
          audioService.setPlaylist(playlist);
          // The same player type value 3 that every play intent in this activity carries.
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else if (playlist.matches(collection)) {
          playlist = collection;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
          if (audioAdapter != null) {
            audioAdapter.setPlaylist(collection);
          }
        }
        // A track requested by the launching intent takes priority over autoPlayOnLoad; both flags
        // are cleared so the start happens only once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayOnLoad = false;
          return;
        }
        if (autoPlayOnLoad) {
          playTrack(0);
          autoPlayOnLoad = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Connection to the audio cache service.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // Same binder scheme as the player connection, but the result is used right away without a
      // null check.
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;
      // The cache data files are selected and prefetched before the sync task starts, since that
      // task reads the tracked items through this service.
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.prefetch("Radio83832_cache.dat");

      // The activity field is set before execute because doInBackground reads the playlist and
      // both services through it.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Radio83832.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      // Also drops audioTaskHolder, which is only reset here.
      audioTaskHolder = null;
    }
  };

  /**
   * Each tick shows the time view when the phase flag is true and hides it when false, then
   * inverts the flag: starting from false the view goes invisible, visible, invisible, and so on.
   * stopBlinking forces it back to visible.
   */
  private BlinkController blinkHelper = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (titleBlinkVisible) currentTimeView.setVisibility(View.VISIBLE);
        else currentTimeView.setVisibility(View.INVISIBLE);
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });

  /**
   * Shows the service position on the seek bar and time text, using "0:00" when the position is
   * -1, and reposts itself every 1000 ms only while the service reports playing, so the loop ends
   * by itself once playback stops.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentTrackPosition = audioService.getPosition();
          if (currentTrackPosition != -1) {
            seekBar.setProgress(currentTrackPosition);
            String formattedTime = TimeFormatter.format(currentTrackPosition);
            setCurrentTimeText(formattedTime);
          } else {
            seekBar.setProgress(currentTrackPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        } else {
          int currentTrackPosition = audioService.getPosition();
          if (currentTrackPosition != -1) {
            String formattedTime = TimeFormatter.format(currentTrackPosition);
            setCurrentTimeText(formattedTime);
          } else {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
            currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio83832_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent activity class names come from the activity_000_classes string array.
    return getResources().getStringArray(R.array.activity_000_classes);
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
    // onCreate later looks up R.id.recycler and the music_controls stub in this layout; the
    // recycler view is used without a null check.
    setContentView(R.layout.audio_main);
  }

  /**
   * Builds "title (album, artist, year)", leaving out empty parts. For example, title T with
   * artist Ar and year Y gives "T (Ar, Y)", while title T alone gives "T". A remote item also gets
   * " " plus its URL appended. With no title, the URL alone is used. A non-empty result is wrapped
   * in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem item) {
    // Starts empty so an item without title or URI yields "" and callers can substitute their own
    // fallback.
    String nowPlaying = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        // Any one metadata field switches to the parenthesised form; the else branch keeps the
        // bare title.
        if (haveAlbum || haveArtist || haveYear) {
          String metadata = title + " (";
          if (haveAlbum) {
            nowPlaying = metadata + album;
            if (haveArtist) nowPlaying += ", " + artist;
            if (haveYear) nowPlaying += ", " + year;
          } else if (haveArtist) {
            // With no album, the artist leads inside the parentheses and the year follows after a
            // comma.
            metadata += artist;
            if (haveYear) nowPlaying = metadata + ", " + year;
            else nowPlaying = metadata;
          } else if (haveYear) {
            metadata += year;
            nowPlaying = metadata;
          } else {
            nowPlaying = metadata;
          }
          nowPlaying += ")";
        } else {
          nowPlaying = title;
        }
        //
        // Add the URL for a remote track.
        //
        if (item.isRemote()) {
          String url = item.uri;
          if (nowPlaying.length() > 0) nowPlaying += " ";
          nowPlaying += url;
        }
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          nowPlaying = item.uri;
        }
      }
    }
    // Only non-empty text is wrapped in listening_to, so an empty result stays empty for the
    // callers' label fallback.
    return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
  }

  /**
   * Last step of the ringtone chain: the request is stored in the fields first, then it either
   * sets the sound at once when storage permission is held, shows a rationale dialog whose OK asks
   * for permission, or asks directly. Both requests use the type as request code, so
   * onRequestPermissionsResult continues the work.
   */
  private void requestStoragePermissionAndSet(final int type, final int item) {
    permissionType = type;
    permissionTrackIndex = item;

    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user; the permission is requested again once it is accepted.
        String permissionDescription = getString(R.string.file_save_permission_request);
        // Cancel and any other button clear the pending request so a later grant callback has
        // nothing to act on.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // permissionType is the request code, matching cases 1 to 3 in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Radio83832.this, permissions, permissionType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionType = -1;
                permissionTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionType = -1;
            permissionTrackIndex = -1;
          }
        };
        showPermissionDialog(permissionDescription, clickListener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
      }
    } else {
      // The permission has already been granted, so set the ringtone.
      switch (type) {
        case 1:
          setAsRingtone(item, 1);
          break;
        case 2:
          setAsRingtone(item, 2);
          break;
        case 3:
          setAsRingtone(item, 4);
          break;
      }
      //
      // Clean up.
      //
      permissionType = -1;
      permissionTrackIndex = -1;
    }
  }


  /**
   * First step of the ringtone chain when system settings are not writable: OK opens the system
   * write-settings screen with request code 50, and onActivityResult continues with the storage
   * permission step.
   */
  private void requestWriteSettingsAndSet(final int type, final int item) {
    permissionType = type;
    permissionTrackIndex = item;
    String permissionDescription = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The URI names this app's package so the settings screen opens on this app; the
            // string must match the installed package name.
            intent.setData(Uri.parse("package:com.mivorio.dev130378.app158040"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            permissionType = -1;
            permissionTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        permissionType = -1;
        permissionTrackIndex = -1;
      }
    };
    showPermissionDialog(permissionDescription, clickListener, cancelListener);
  }


  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:   // returned from the write settings screen
      {
        if (canWriteSettings()) {
          // Both fields must still hold a request, since a cancel in the meantime resets them to
          // -1.
          if (permissionType != -1 && permissionTrackIndex != -1) {
            requestStoragePermissionAndSet(permissionType, permissionTrackIndex);
          }
        } else {
          permissionType = -1;
          permissionTrackIndex = -1;
        }
        break;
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
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          // Play hands our playlist to the service before the intent, so the service plays this
          // list at the playlist's current index, or 0 when there is no playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int index = 0;
          if (playlist != null) index = playlist.getCurrentIndex();
          intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", index);
          intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
          startService(intent);
          // Records a "Play" event for this radio screen; the track row paths record the same
          // event.
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Radio", "Play", "Radio83832");
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        // When the service is on this playlist the command goes to the service; otherwise only the
        // local cursor moves and the list redraws, without starting playback.
        if (isPlaylistActive()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        if (isPlaylistActive()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Two-way toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with a
        // toast naming the new state.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        // The repeat mode is read from preferences, so the cycle OFF, ONE_TRACK, ALL_TRACKS and
        // back to OFF continues across restarts.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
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

  @Override
  public void onCreateTrackMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info is offered only when the row has an item.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires a telephony radio, which hasPhoneService checks.
      if (ringtoneAllowed && hasPhoneService()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int menuItem = item.getItemId();
    if (menuItem != -1) {
      // The group id tells which context menu action was chosen; the item id is the track index.
      int type = item.getGroupId();
      switch (type) {
        // Track info stores the item and shows progress dialog 3; onPrepareDialog then starts the
        // fetch that leads to dialog 2.
        case 6:
        {
          if (playlist != null) {
            AudioItem selectedTrack = playlist.getItem(menuItem);
            if (selectedTrack != null) {
              selectedTrack.type.isLiveStream();
              trackInfoItem = selectedTrack;
              showDialog(3);
            }
          }
          break;
        }
        // Ringtone chain, for example with settings not yet writable: the write-settings dialog,
        // the settings screen, onActivityResult(50), requestStoragePermissionAndSet(1, index), and
        // finally setAsRingtone(index, 1). With writable settings the chain starts at the storage
        // step.
        case 1:
        {
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              requestStoragePermissionAndSet(1, menuItem);
            } else {
              requestWriteSettingsAndSet(1, menuItem);
            }
          }
          break;
        }
        case 2:
        {
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestStoragePermissionAndSet(2, menuItem);
            } else {
              requestWriteSettingsAndSet(2, menuItem);
            }
          }
          break;
        }
        case 3:
        {
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestStoragePermissionAndSet(3, menuItem);
            } else {
              requestWriteSettingsAndSet(3, menuItem);
            }
          }
          break;
        }
        case 4:
        {
          // Builds the share text from the chosen track, falling back to listening_to with the app
          // label when the track yields no text.
          if (shareAllowed) {
            Intent sendIntent = null;
            if (playlist != null) {
              AudioItem selectedTrack = playlist.getItem(menuItem);
              if (selectedTrack != null) {
                String nowPlaying = buildNowPlayingText(selectedTrack);
                if (nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.listening_to, ThemeColors.getLabel(this, appIdentifier));
                }
                sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }
          break;
        }
        // Groups 14 and 15 both play the row's track and record a play event.
        case 14:
        case 15:
        {
          playTrack(menuItem);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Radio", "Play", "Radio83832");
          break;
        }
        // Pause is sent only when the service holds this playlist and the row is its current
        // track; any other row is ignored without feedback.
        case 16:
        {
          if (audioService != null && playlist != null) {
            boolean collectionLoaded = playlist.matches(audioService.getPlaylist());
            if (collectionLoaded && playlist.isCurrentIndex(menuItem)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        }
        // Stop follows the same rule as pause: only for the current track of a playlist the
        // service holds.
        case 17:
        {
          if (audioService != null && playlist != null) {
            boolean collectionLoaded = playlist.matches(audioService.getPlaylist());
            if (collectionLoaded && playlist.isCurrentIndex(menuItem)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        }
        case 18:
        {
          //
          // Reset the cache progress of the track; if it is the current track, clear the service's queue first.
          //
          if (audioService != null && playlist != null) {
            boolean needUpdate = false;
            boolean collectionLoaded = playlist.matches(audioService.getPlaylist());
            if (collectionLoaded && playlist.isCurrentIndex(menuItem)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              // Resetting the player comes before clearing the cache progress, so the current
              // track is no longer in use when its progress is set to 0.
              audioService.resetPlayer();
              if (audioCacheService != null) {
                String path = playlist.getUri(menuItem);
                audioCacheService.setProgress2(path, 0);
              }
              needUpdate = true;
            } else if (audioCacheService != null) {
              String path = playlist.getUri(menuItem);
              audioCacheService.setProgress2(path, 0);
              needUpdate = true;
            }
            // The list redraws only if a progress was actually reset, which needs a bound cache
            // service.
            if (needUpdate) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case 11:
        {
          //
          // Download the specified track to the cache and play it once it is downloaded.
          //
          if (playlist != null) {
            AudioItem selectedTrack = playlist.getItem(menuItem);
            if (selectedTrack != null) {
              // Only downloadable tracks that are not live streams can be cached; other rows are
              // ignored.
              if (selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
                // Each PendingIntent gets a fresh request code, because the system reuses an
                // existing PendingIntent with the same request code and an equal intent, which
                // would mix up extras between tracks.
                int requestCode = RequestCodes.next();
                int trackIndex = menuItem;
                Playlist currentPlayList = playlist;
                String title = selectedTrack.title;
                Intent intent = new Intent("com.mivorio.dev130378.app158040.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                if (currentPlayList != null) {
                  String playListId = currentPlayList.id;
                  intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID", playListId);
                }
                String prefix = Radio83832_PlaylistManager.getActionPrefix();
                intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                if (title != null && !title.isEmpty()) {
                  intent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", title);
                }
                // A load intent for the saved playlist file travels inside the play intent as its
                // own PendingIntent, with its own request code.
                Intent loadIntent = Radio83832_PlaylistManager.createLoadIntent(this, "Radio83832_playlist.json");
                int loadReqId = RequestCodes.next();
                PendingIntent loadPendingIntent = PendingIntent.getService(this, loadReqId, loadIntent, 0);
                intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                if (pendingIntent != null) {
                  // A bound cache service takes the download directly; otherwise the cache service
                  // is started with a DOWNLOAD intent carrying the same autoplay PendingIntent.
                  if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(selectedTrack.uri, false, true, pendingIntent);
                  } else {
                    Intent loadService = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    loadService.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", selectedTrack.uri);
                    loadService.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                    loadService.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(loadService);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
                  Analytics.trackEvent("Radio", "Play", "Radio83832");
                } else {
                  // Reached only when PendingIntent.getService returns null.
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
          }
          break;
        }
        // Plain download into the cache, with AUTOPLAY false on the fallback intent.
        case 12:
        {
          //
          // Download the specified track to the cache.
          //
          if (playlist != null) {
            AudioItem selectedTrack = playlist.getItem(menuItem);
            if (selectedTrack != null) {
              if (selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
                if (audioCacheService != null) {
                  audioCacheService.download(selectedTrack.uri);
                } else {
                  Intent loadService = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  loadService.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", selectedTrack.uri);
                  loadService.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                  startService(loadService);
                }
              }
            }
          }
          break;
        }
        // Cancelling needs the bound cache service; without it nothing happens.
        case 13:
        {
          //
          // Cancel the download of the specified track.
          //
          if (playlist != null && audioCacheService != null) {
            AudioItem selectedTrack = playlist.getItem(menuItem);
            if (selectedTrack != null) {
              audioCacheService.cancelDownload(selectedTrack.uri);
            }
          }
          break;
        }
        // Deletion works with or without the binding, falling back to a DELETE intent to the cache
        // service.
        case 19:
        {
          //
          // Delete the specified track from the cache.
          //
          if (playlist != null) {
            AudioItem selectedTrack = playlist.getItem(menuItem);
            if (selectedTrack != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteFromCache(selectedTrack.uri);
              } else {
                Intent loadService = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                loadService.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", selectedTrack.uri);
                startService(loadService);
              }
            }
          }
          break;
        }
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio83832_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      // setInflatedId(-1) passes View.NO_ID, so the inflated controls keep the id from their own
      // layout.
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(-1);
      View controlsView = stub.inflate();
      if (controlsView == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Buttons are looked up only if not cached, and each registers this activity as its click
    // listener.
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
    // The recycler view is required here; a layout without R.id.recycler fails at this line.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appIdentifier == -1) {
      appIdentifier = ThemeColors.getAccentColor(this);
    }
    boolean trackInfoPending;
    if (savedInstanceState != null) {
      // trackInfoPending is true if the info dialog was showing or a fetch was in flight, that is,
      // if a track info item was saved.
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      // The keys read here must match those written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) trackInfoPending = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    Intent intent = getIntent();
    // Launch extras are read only on a fresh start, so recreation after rotation does not replay
    // the auto-play request.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayOnLoad = false;
    // If the playlist manager is already expanding, its broadcast will deliver the list, so no new
    // load or build starts here.
    if (!Radio83832_PlaylistManager.isExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio83832_track_types, R.array.Radio83832_track_files);
      if (playlistExpandable) {
        // Load the saved playlist, then go from there.
        needRefreshAction = true;
        // 86400000 ms is 24 hours, the maximum age of the saved file; when a track info dialog was
        // showing or pending, 0 is passed instead.
        long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
        loadPlaylist(maxAge);

      } else {
        //
        //  Go from the static resource arrays.  Add them as a playlist.
        //
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        String collectionKey = "Radio83832/radio_playlist_158040_130378_83832";
        expander.name = collectionKey;
        Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio83832_track_files,
            R.array.Radio83832_track_titles, R.array.Radio83832_track_descriptions, R.array.Radio83832_track_types);
        trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        trackExpander.shuffleMode = getShuffleMode();
        trackExpander.repeatMode = Playlist.RepeatMode.OFF;
        trackExpander.id = getClass().getName();
        playlist = trackExpander.build();
        refreshList();
      }
    } else {  // we are expanding the collection.
      // Fresh starts recompute the two flags; after recreation the restored values are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio83832_track_types, R.array.Radio83832_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio83832_PlaylistManager.isLoadingOrExpanding(this)) {
        startRefreshIndicator();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adLayout);

    //
    // Save the initial screen rotation.
    //
    WindowManager windowMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = windowMgr.getDefaultDisplay();
    if (display != null) {
      initialRotation = display.getRotation();
    }

    // -1 asks applyThemeColor to resolve the color from the toolbar theme.
    applyThemeColor(-1);
  }

  /**
   *  Called when a delayed ad has just been loaded.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adLayout);
  }

  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * Returns "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Creates the adapter on first use and otherwise swaps in the current playlist, scrolls to the
   * position saved by saveListState, then starts any pending auto-play.
   */
  private void refreshList() {
    if (recyclerView == null) return;

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter == null) {
      adapter = new AudioListAdapter(this, this, this,
          playlist, R.layout.audio_list_row_radio83832);
      recyclerView.setAdapter(adapter);
    } else {
      AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
      if (audioAdapter != null) {
        audioAdapter.setPlaylist(playlist);
      }
    }
    // Activity-private preferences, also written by saveListState under "listIndex".
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(index);
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean collectionLoaded = playlist.matches(audioService.getPlaylist());
        // A pending track plays only if the service reports active, or is paused on a different
        // collection. For example, with autoPlayTrack 2 and the service paused on this same list
        // while isActive is false, nothing plays, but autoPlayTrack is still reset to -1.
        if (audioService.isActive()
            || (audioService.isPaused() && !collectionLoaded)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayOnLoad = false;
      } else if (autoPlayOnLoad) {
        boolean collectionLoaded = playlist.matches(audioService.getPlaylist());
        if (audioService.isActive()
            || (audioService.isPaused() && !collectionLoaded)) {
          playTrack(0);
        }
        autoPlayOnLoad = false;
      }
    }
  }

  /**
   * Named preferences file shared with any code that opens the same name; it holds PLAYLIST_MODE
   * and REPEAT_MODE.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Precedence: the local playlist's mode, then the service's, then SEQUENTIAL when neither
   * exists.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode result = null;
    if (result == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      result = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return result;
  }

  /**
   * Applies the mode to both the local playlist and the service's playlist, which may be the same
   * object, then persists it; a null or empty message, as the options menu passes, shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist collection = null;
    if (audioService != null) collection = audioService.getPlaylist();
    if (collection != null) {
      collection.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so the mode is stored before the toast appears.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) showToast(message);
  }

  /**
   * Defaults to OFF when nothing is stored; valueOf throws IllegalArgumentException for a stored
   * name that is not a RepeatMode constant, while setRepeatMode only ever stores name().
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getAudioPreferences();
    String stored = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
    return stored != null ? Playlist.RepeatMode.valueOf(stored) : Playlist.RepeatMode.OFF;
  }

  /**
   * Updates the service, the local playlist and the preference, so the next getRepeatMode call
   * reads the new value back.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) showToast(message);
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, plus the playback state
   * and current index; called from onPause and before a refresh.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (visiblePosition == RecyclerView.NO_POSITION) {
        visiblePosition = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", visiblePosition);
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
   * True only when both the service and a local playlist exist and the service's playlist matches
   * ours; this is the gate for treating service state as our own.
   */
  private boolean isPlaylistActive() {
    if (audioService != null) {
      if (playlist != null) {
        Playlist collection = audioService.getPlaylist();
        return playlist.matches(collection);
      }
    }
    return false;
  }

  /**
   * Check whether settings can be modified (i.e. set as ringtone).
   *
   * @return true if a write is allowed.
   */
  private boolean canWriteSettings() {
    boolean permittedToAccess;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      permittedToAccess = Settings.System.canWrite(this);   // API 23
    } else {
      permittedToAccess = true;
    }
    return permittedToAccess;
  }

  /**
   * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE, a device without
   * a telephony radio, gives false.
   */
  private boolean hasPhoneService() {
    boolean result = true;
    TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (phoneManager != null) {
      int phoneType = phoneManager.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE) result = false;
    }
    return result;
  }

  /**
   * Pause shows only when playback is on and the service is on this playlist; for example, while
   * the service plays a different list, the play button stays visible.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean isPlaylistActive = playing && isPlaylistActive();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaylistActive) playButton.setVisibility(View.GONE);
      else playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaylistActive) pauseButton.setVisibility(View.VISIBLE);
      else pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * If the menu does not exist yet, the request is deferred through startProgressWhenReady, which
   * onCreateOptionsMenu checks.
   */
  private void startRefreshIndicator() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Clears the deferred flag in every case, so a refresh that finished before the menu existed
   * never shows the indicator.
   */
  private void stopRefreshIndicator() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  private void startBlinking() {
    if (blinkHelper != null) blinkHelper.start();
  }

  /**
   * Forces the time view visible so it cannot be left hidden mid-blink; without the view nothing
   * is stopped.
   */
  private void stopBlinking() {
    if (blinkHelper != null && currentTimeView != null) {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Looks up the seek bar if it is not cached, zeroes it and resets the time text.
   */
  private void resetProgress() {
    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  /**
   * Only acts while the service is on this playlist. The title is rewritten only when
   * trackTitleView is not cached, which playTrack arranges by nulling it.
   */
  private void updateNowPlaying() {
    if (audioService != null && isPlaylistActive()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int currentTrackPosition = audioService.getPosition();
        String formattedTime = "0:00";
        if (currentTrackPosition != -1) formattedTime = TimeFormatter.format(currentTrackPosition);
        setCurrentTimeText(formattedTime);
        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            // Removing pending callbacks before posting keeps a single progress loop running.
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      } else {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * One click listener serves both buttons and tells them apart by the which argument; back or an
   * outside tap goes to the cancel listener.
   */
  private void showPermissionDialog(String description,
      DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(description)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * One Toast instance is reused, so rapid mode changes replace its text instead of queuing
   * separate toasts.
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
   * Looks the time view up lazily, since onStop does not clear it but the first call may come
   * before any lookup.
   */
  private void setCurrentTimeText(String formattedTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(formattedTime);
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * -1 means resolve the text color from the toolbar theme; if that attribute cannot be resolved,
   * themeColor keeps its current value. The result tints the play, pause and stop icons and colors
   * the title and time text.
   */
  private void applyThemeColor(int toolbarColor) {
    if (toolbarColor == -1) {
      int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (resId != 0) {
        toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
        themeColor = toolbarColor;
      }
    } else {
      themeColor = toolbarColor;
    }
    accentColor = themeColor;
    int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (resId != 0) {
      accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), themeColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackText = (TextView) findViewById(R.id.track_title);
    if (trackText != null) {
      trackText.setTextColor(themeColor);
    }
    TextView trackTime = (TextView) findViewById(R.id.time_current);
    if (trackTime != null) {
      trackTime.setTextColor(themeColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

  }

  /**
   * Before starting SetRingtoneService it checks, in order, that external storage is mounted, that
   * a playlist and a valid item exist, that the item is not a live stream, and that a ringtone
   * (type 1) needs a telephony radio. Types are 1, 2 and 4, and any other value makes
   * getRingtoneLabel throw.
   */
  private void setAsRingtone(int trackIndex, int type) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          boolean disallowed = item.type.isLiveStream();
          if (disallowed) {
            String ringtoneName = getRingtoneLabel(type);
            String message = getString(R.string.unable_to_set_live_stream, ringtoneName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          } else {
            if (!hasPhoneService() && type == 1) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              // The service receives the item, the playlist folder and the type; its outcome comes
              // back to SetRingtoneReceiver.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String ringtoneName = getRingtoneLabel(type);
      String message = getString(R.string.unable_to_set_no_external_storage, ringtoneName);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * statusText is recorded even when the view is missing, so the title survives into saved state.
   */
  private void setTrackTitle(String titleText) {
    statusText = titleText;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(titleText);
    }
  }

  /**
   * Moves the playlist cursor, then plays only if the adapter has an item at that index and the
   * service exists; the play intent carries the index, and the service is bound with it if not yet
   * bound.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    // The item comes from the adapter, so with no adapter set nothing plays even if the playlist
    // exists.
    AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem item = audioAdapter != null ? (AudioItem) audioAdapter.getItem(trackIndex) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Dropping the cached view makes updateNowPlaying rewrite the title for the new track.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateNowPlaying();
      }
    }
  }

  /**
   * Maps ringtone types 1, 2 and 4 to their display names; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneLabel(int type) {
    int res = -1;
    switch (type) {
      case 1:
        res = R.string.ringtone;
        break;
      case 2:
        res = R.string.notification_sound;
        break;
      case 4:
        res = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(res);
  }

  /**
   * Hands the manager an empty playlist with this screen's name, source, modes and id, then asks
   * it to expand the four resource arrays and save to the JSON file; the result returns as
   * PLAYLIST_EXPANDED and the indicator runs until then.
   */
  private void refreshPlaylist() {
    Intent refreshIntent = new Intent("com.mivorio.dev130378.app158040.Radio83832.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio83832_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Radio83832/radio_playlist_158040_130378_83832";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio83832_PlaylistManager.setCurrentPlaylist(expander.build());
    refreshIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio83832_track_files);
    refreshIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio83832_track_titles);
    refreshIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio83832_track_descriptions);
    refreshIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio83832_track_types);
    refreshIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio83832_playlist.json");
    refreshIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(refreshIntent);
    startRefreshIndicator();
  }

  @Override
  public void onItemClick(int track) {
    if (track < 0) return;
    playTrack(track);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio83832");
  }

  /**
   *  Hands the audio service the new playlist, keeping the current track position
   *  if the service's playlist is the same collection.
   */
  private void syncPlaylistPosition(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        // Called before the service's playlist is compared with the new one.
        Playlist.checkState();
        // If the service already holds this same list instance, no position search happens. The
        // new list keeps its own index and only takes the playback state.
        if (audioServicePlaylist != newPlaylist) {
          // A different collection is left untouched, and the service does not receive the new
          // list.
          if (!audioServicePlaylist.matches(newPlaylist)) {
            return;
          }
          int pos = audioServicePlaylist.getCurrentIndex();
          // The service list's index is trusted only if its item is still the service's current
          // item; otherwise the new list is searched for that item and then for its URI, leaving
          // -1 if both searches fail.
          if (pos == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(pos), audioService.getCurrentItem())) {
            //
            // Find the position based on the current item, then on its URL.
            //
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              pos = newPlaylist.indexOf(currentItem);
              if (pos == -1) {
                pos = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              pos = -1;
            }
          }
          // An invalid position, such as -1 or one past the end, leaves the new list's own index
          // unchanged.
          if (newPlaylist.isValidIndex(pos)) {
            newPlaylist.setCurrentIndex(pos);
          }
        }
        // The playback state is copied so rows and blinking reflect the service; with no service
        // playlist this is skipped and the new list is handed over as is.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Runs on the sync task's worker thread; it maps the cache name to a path through the service
   * and checks that the file exists, giving false for a null or empty name or a missing service.
   */
  private boolean isCachedFileAvailable(String path) {
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getCachedPath(path)).exists();
  }

  // Dialog 2 shows the track info, dialog 3 is the progress shown while it is fetched.
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2: {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll position.
        View contentView = inflater.inflate(R.layout.audio_track_info, null);
        trackInfoView = contentView;
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
            .setView(contentView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Both OK and cancel clear showingTrackInfo, so the dialog is not reopened
                    // after recreation.
                    showingTrackInfo = false;
                  }
                }
            )
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                  @Override
                  public void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                  }
                }
            )
            .create();
      }
      case 3: {
        // An indeterminate progress dialog shown while the info task runs.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Cancelling stops the task, forgets the item and removes the dialog so the next
            // showDialog(3) builds a fresh one and runs onPrepareDialog again.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      }
      default:
        break;
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareShown) {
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
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshIndicator();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    int menuItem = item.getItemId();
    switch (menuItem) {
      case R.id.refresh:
        // The scroll position is saved first, because refreshList scrolls back to the stored
        // listIndex when the expanded playlist arrives.
        saveListState();
        refreshPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Refresh", "Radio83832");
        Analytics.trackEvent("Radio", "Refresh", null);
        result = true;
        break;
      case R.id.shuffle_mode_on:
        Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleOn, null);
        break;
      case R.id.shuffle_mode_off:
        Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleOff, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          Playlist.RepeatMode repeatOff = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatOff, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode repeatOne = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatOne, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          Playlist.RepeatMode repeatAll = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatAll, null);
          result = true;
        }
        break;
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        result = true;
        break;
      }
      case R.id.goto_current_track:
        // This item always answers with the no_current_track message.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      case R.id.share: {
        // Share text precedence: the service's now-playing text unless it equals no_track, plus
        // the URL of a remote current item; else the local current item's text; else listening_to
        // with the app label.
        String nowPlaying = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0
              && !title.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (currentItem.isRemote()) {
              String url = currentItem.uri;
              if (nowPlaying.length() > 0) nowPlaying += " ";
              nowPlaying += url;
            }
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          nowPlaying = buildNowPlayingText(currentItem);
        }
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to, ThemeColors.getLabel(this, appIdentifier));
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(sendIntent);
        result = true;
        break;
      }
    }
    if (result == false) {
      if (super.onOptionsItemSelected(item)) result = true;
    }
    return result;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving in onPause keeps the list position and current track even if the process is later
    // killed.
    saveListState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        // Each empty field hides its heading, divider and text together; setTrackInfo blanks
        // artist, album and year, so for stream info those three rows are hidden.
        if (showingTrackInfo && trackInfoView != null) {
          TextView headerText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (headerText != null) {
            headerText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
          } else {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (albumText != null) albumText.setVisibility(View.GONE);
          } else {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear == null || trackInfoYear.length() == 0) {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (yearText != null) yearText.setVisibility(View.GONE);
          } else {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
          } else {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
          } else {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posting the scroll runs it after the description has been laid out, so the
                // restored offset can be reached.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
        }
        break;
      case 3:
        // The fetch depends on the item: a live stream uses StreamInfoTask unless its URI is the
        // last one that failed, which shows empty info at once; an asset uses AssetInfoTask;
        // anything else uses RemoteInfoTask. Each result reaches showTrackInfo.
        if (trackInfoItem != null) {
          final AudioItem item = trackInfoItem;
          boolean isLive = item.type.isLiveStream();
          if (isLive) {
            if (isNotLastBadHtml(item.uri)) {
              trackInfoItem = item;
              TrackInfoListener listener = new TrackInfoListener() {
                @Override
                public void onTrackInfo(StreamInfo streamInfo) {
                  if (streamInfo == null) {
                    // Remember the stream so it is not queried again.
                    lastBadHtml = item.uri;
                  }
                  showTrackInfo(item, streamInfo);
                }
              };
              StreamInfoTask task = new StreamInfoTask(listener);
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            } else {
              StreamInfo streamInfo = StreamInfo.empty();
              showTrackInfo(item, streamInfo);
            }
          } else {
            trackInfoItem = item;
            TrackInfoListener listener = new TrackInfoListener() {
              @Override
              public void onTrackInfo(StreamInfo streamInfo) {
                showTrackInfo(item, streamInfo);
              }
            };
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(listener);
              trackInfoTask = task;
              try {
                String assetPath = item.uri;
                // Asset paths are prefixed with the playlist folder when one is set; for example
                // folder "radio" and URI "a.mp3" open "radio/a.mp3".
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  assetPath = folder + "/" + assetPath;
                }
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                task.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                e.printStackTrace();
                // On a failed open the request is dropped, and the progress dialog is removed
                // through a post so it happens after onPrepareDialog returns.
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                  }
                });
              }
            } else {
              RemoteInfoTask task = new RemoteInfoTask(listener);
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        } else {
          // Without an item there is nothing to fetch; the dialog is removed after this method
          // returns and an error event is recorded.
          if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
          Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty (length 0).
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionTrackIndex, 1);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionTrackIndex, 2);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionTrackIndex, 4);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    permissionType = -1;
    permissionTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    //
    // Check the status of the playlist.  If it was expanded, expand it again;
    // if it was saved, reload it.
    //
    if (playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus status = Radio83832_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
   * fall back to refreshPlaylist.
   */
  private void loadPlaylist(long validMillis) {
    Intent service = new Intent("com.mivorio.dev130378.app158040.Radio83832.PlaylistManager.action.LOAD", null, this,
        Radio83832_PlaylistManager.class);
    String fileName = "Radio83832_playlist.json";
    service.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", fileName);
    service.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", validMillis);
    startService(service);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks the configuration-change path; onPause resets the flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only while the info dialog is showing; otherwise the last
    // stored value is saved.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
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
  protected void onStart() {
    super.onStart();
    playerMode = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      cacheBound = bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
          AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // The filter lists each action AudioServiceReceiver handles, and the same pattern follows for
    // the ringtone and playlist manager receivers.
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
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev130378.app158040.Radio83832.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev130378.app158040.Radio83832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev130378.app158040.Radio83832.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev130378.app158040.Radio83832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev130378.app158040.Radio83832.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
    }
    updateNowPlaying();
  }

  /**
   * The playlist is saved unless the manager is already saving or expanding. The unbind is guarded
   * by serviceBound or serviceBinding, so a pending connection is undone too. Cached views are
   * dropped so they are looked up again after restart.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Radio83832_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    // Cancelling here stops the worker loop before the cache binding it relies on is released.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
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
    stopRefreshIndicator();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsView != null) {
        controlsView.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColor(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * The playlist reaches the manager through its static setCurrentPlaylist before the SAVE intent,
   * so the service saves this list; the PLAYLIST_SAVED answer is ignored.
   */
  private void savePlaylist() {
    Intent storageIntent = new Intent("com.mivorio.dev130378.app158040.Radio83832.PlaylistManager.action.SAVE", null, this,
        Radio83832_PlaylistManager.class);
    String filename = "Radio83832_playlist.json";
    storageIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
    Radio83832_PlaylistManager.setCurrentPlaylist(playlist);
    startService(storageIntent);
  }

  /**
   * Clears the task fields at once, then on the handler removes the progress dialog, fills the
   * fields, resets the scroll and shows dialog 2, recording whether the URI is the one marked in
   * lastBadHtml.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          setTrackInfo(item, streamInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          Analytics.trackEvent("Radio", "Show Track Info", isNotLastBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
    String description;
    // StreamInfo.empty() is compared by reference, so only that exact object, or null, takes the
    // plain path.
    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
      String separator = System.getProperty("line.separator");
      // A non-empty song title goes below the item title after a blank line; for example item "X"
      // and song "Y" give "X", an empty line, then "Y".
      if (streamInfo.getSongTitle().length() > 0) {
        trackInfoTitle = item.title
                         + separator
                         + separator
                         + streamInfo.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      // Status is online when streamStatus is non-zero, followed by current and unique listeners,
      // peak, maximum and bitrate, one per line.
      description = getString(
          streamInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator
                    + getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
          streamInfo.uniqueListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                    + separator
                    + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                    + separator
                    + getString(R.string.metadata_bitrate, streamInfo.bitrate);
    } else {
      trackInfoTitle = item.title;
      description = "";
    }
    trackInfoShoutcast = description;
    // Stream info has no artist, album or year, so those rows are blanked and hidden in the
    // dialog.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   *  Compare a URL with the last one we found that wasn't 7.html.
   *
   * @param url   the URL of the track being inspected.
   * @return true if this url is != the last one we found.
   */
  private boolean isNotLastBadHtml(String url) {
    // A null URL gives false, which makes a live stream without a URI show empty info instead of
    // querying.
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   *  Broadcast receiver for the SetRingtoneService.  The outcome is not shown.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
      if ("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
      } else if ("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(intentAction)) {
      }
    }
  }

  /**
   *  Broadcast receiver for the playlist manager, to alert us after a playlist has been
   *  loaded, expanded or saved.  A loaded or expanded list becomes our current playlist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
      if ("com.mivorio.dev130378.app158040.Radio83832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
        // Computed before the playlist is replaced, so it compares the service's list with the old
        // local one; the service takes the new list only if it had none or held the old one.
        final boolean useServicePlaylist = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().matches(playlist));
        // Repeat comes from preferences, while shuffle comes from the old playlist before it is
        // replaced, so the user's shuffle choice carries over to the loaded list.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist collection = Radio83832_PlaylistManager.getCurrentPlaylist();
        if (collection != null) {
          playlist = collection;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistPosition(playlist);
          refreshList();
          // The loaded list is saved again right away through the manager.
          savePlaylist();
          if (useServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlaying();
          // After loading, a service paused on this list starts the blinking time display.
          if (audioService != null && isPlaylistActive()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.mivorio.dev130378.app158040.Radio83832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(intentAction)) {
        // A missing or too old saved file falls back to expanding from the resource arrays.
        refreshPlaylist();
      } else if ("com.mivorio.dev130378.app158040.Radio83832.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(intentAction)) {
        final boolean useServicePlaylist = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist collection = Radio83832_PlaylistManager.getCurrentPlaylist();
        if (collection != null) {
          playlist = collection;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistPosition(playlist);
          refreshList();
          if (useServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The refresh indicator stops even when the manager delivered no playlist.
        stopRefreshIndicator();
      } else if ("com.mivorio.dev130378.app158040.Radio83832.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(intentAction)) {
        // Nothing to do.
      } else if ("com.mivorio.dev130378.app158040.Radio83832.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
        String errorString = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
        if (errorString != null) {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant; only ERROR_EXPANDING changes the display.
          PlaylistStatus statusCode = PlaylistStatus.valueOf(errorString);
          switch (statusCode) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshIndicator();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Its onReceive does nothing.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Nothing to update.
    }
  }

  /**
   * Broadcast receiver for the audio service, registered in onStart().
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String broadcastAction = intent.getAction();
      //
      // Don't pay attention to broadcasts for a different collection.
      //
      boolean collectionLoaded = isPlaylistActive();
      if (!collectionLoaded) return;
      if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(broadcastAction)) {
        String stateString = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
        // A missing STATE extra makes valueOf throw NullPointerException, and an unknown name
        // throws IllegalArgumentException.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
        switch (playbackState) {
          case Preparing:
            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          // Stopping resets progress and clears the title unless it already shows no_track.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;
          case Playing:
            updateNowPlaying();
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
        // Every state change redraws the rows so their playing markers follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(broadcastAction)) {
        if (seekBar != null) {
          // A missing SEEK_POSITION extra counts as position 0.
          int newProgress = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
          seekBar.setProgress(newProgress);
          String formattedTime = TimeFormatter.format(newProgress);
          setCurrentTimeText(formattedTime);
        } else {
          int newProgress = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
          String formattedTime = TimeFormatter.format(newProgress);
          setCurrentTimeText(formattedTime);
        }
      } else if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction)) {
        String newTitle = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track; while stopped, any real text is blanked unless the title
        // already shows no_track, so a stopped player clears its title.
        if (newTitle == null || newTitle.length() == 0) {
          newTitle = getString(R.string.no_track);
        } else if (audioService != null) {
          AudioService.PlaybackState state = audioService.getPlaybackState();
          if (state == AudioService.PlaybackState.Stopped
              && statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            newTitle = "";
          }
        }
        setTrackTitle(newTitle);
      } else if ("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(broadcastAction)) {
        // Do nothing; rely on NOW_PLAYING_TEXT_CHANGED.
      } else if ("com.mivorio.dev130378.app158040.broadcast.ERROR".equals(broadcastAction)) {
        // Errors appear in the title line; a broadcast without a message changes nothing.
        String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Task that brings the cache states of the playlist's items up to date.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set before execute; doInBackground reads the playlist and both services through it from the
     * worker thread.
     */
    Radio83832 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean updateNeeded = (Boolean) result;
      // A cancelled task, as onStop causes, never touches the views.
      if (isCancelled()) return;
      if (updateNeeded) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
      boolean updateNeeded = false;
      Playlist list = activity.playlist;
      if (list != null && activity.audioCacheService != null) {
        // Both flags are read once per run: hasWifi holds NetworkState.isAvailable() and hasMobile
        // holds NetworkState.isDownloadAllowed().
        boolean hasWifi = NetworkState.isAvailable();
        boolean hasMobile = NetworkState.isDownloadAllowed();

        if (activity.audioService != null) {
          //
          // True if the audio service is using the current list.
          //
          boolean currentPlaylist = list.matches(activity.audioService.getPlaylist());
          // Outside the service's collection an empty item stands in as current, so isSameAs
          // matches no row.
          AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int itemCount = list.size();
          for (int i = 0; i < itemCount; ++i) {
            if (isCancelled()) break;
            AudioItem item = list.getItem(i);
            if (item == null) continue;
            String pinned = item.uri;
            boolean isCurrentSong = item.isSameAs(currentItem);
            // Only items the cache service tracks are reconciled here; untracked items can still
            // get a playback state below.
            if (activity.audioCacheService.isTracked(pinned)) {
              CacheItem audioItem = activity.audioCacheService.getItem(pinned);
              // A cached flag is cleared when hasWifi is false or the file is missing; for
              // example, a deleted cache file turns the row back to uncached.
              if (audioItem.cached) {
                boolean hasItem = hasWifi && activity.isCachedFileAvailable(audioItem.fileName);
                if (!hasItem) {
                  activity.audioCacheService.setItemFlag(pinned, false);
                  updateNeeded = true;
                }
              } else if (audioItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean hasItem = hasWifi && activity.isCachedFileAvailable(audioItem.fileName);
                if (hasItem) {
                  activity.audioCacheService.setItemFlag(pinned, true);
                } else {
                  activity.audioCacheService.setItemState(pinned, CacheItem.CacheState.NONE);
                }
                updateNeeded = true;
              }
              CacheItem.CacheState cacheState = audioItem.state;
              // Queued downloads are started when hasMobile is true, except for live streams and
              // items that are not downloadable.
              if (hasMobile && cacheState == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.download(item.uri);
                }
              } else if ((cacheState == CacheItem.CacheState.PLAYING
                  || cacheState == CacheItem.CacheState.STREAMING)
                  && (!currentPlaylist || !isCurrentSong)) {
                //
                // A track that is no longer playing from this list is marked as stopped.
                //
                activity.audioCacheService.setItemState(pinned, CacheItem.CacheState.STOPPED);
                // A PLAYING or STREAMING record that is no longer the current song of this
                // collection is set to STOPPED.
                updateNeeded = true;
              }
            }
            // The current song's state follows the service, STREAMING or PLAYING while playing and
            // PAUSED while paused, even if the cache service did not track it.
            if (currentPlaylist && isCurrentSong) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setItemState(pinned, CacheItem.CacheState.STREAMING);
                } else {
                  activity.audioCacheService.setItemState(pinned, CacheItem.CacheState.PLAYING);
                }
                updateNeeded = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setItemState(pinned, CacheItem.CacheState.PAUSED);
                updateNeeded = true;
              }
            }
          }
        } else {
          int itemCount = list.size();
          updateNeeded = false;
          for (int i = 0; i < itemCount; ++i) {
            if (isCancelled()) break;
            AudioItem item = list.getItem(i);
            if (item == null) continue;
            String pinned = item.uri;
            if (activity.audioCacheService.isTracked(pinned)) {
              CacheItem audioItem = activity.audioCacheService.getItem(pinned);
              if (audioItem.cached) {
                boolean hasItem = hasWifi && activity.isCachedFileAvailable(audioItem.fileName);
                if (!hasItem) {
                  activity.audioCacheService.setItemFlag(pinned, false);
                  updateNeeded = true;
                }
              } else if (audioItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean hasItem = hasWifi && activity.isCachedFileAvailable(audioItem.fileName);
                if (hasItem) {
                  activity.audioCacheService.setItemFlag(pinned, true);
                } else {
                  activity.audioCacheService.setItemState(pinned, CacheItem.CacheState.NONE);
                }
                updateNeeded = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService audioCacheService = activity.audioCacheService;
      }
      // The flag is boxed because this AsyncTask is raw; onPostExecute casts it back to Boolean.
      return new Boolean(updateNeeded);
    }
  }
}
