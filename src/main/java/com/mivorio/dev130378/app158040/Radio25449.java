/*
 * Lists radio tracks and controls their playback through a bound audio service, while a cache
 * service, a playlist manager service and a ringtone service do background work for single tracks.
 * onStart binds the audio and cache services and registers three local broadcast receivers. onStop
 * may save an expandable playlist, then cancels the cache sync task, unbinds and unregisters, so
 * audioService and audioCacheService are null until their connections arrive. The playlist is
 * either built at once from resource arrays or delivered later by playlist manager broadcasts,
 * which merge it with the service's list and refresh the adapter. Commands go to the audio service
 * as intents, and its broadcasts drive the title, time, seek bar, play and pause buttons, and the
 * blinking time shown while paused.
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
 * Activity that lists and plays the radio streams.
 */
public class Radio25449 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * Playlist file name sent to the playlist manager by loadPlaylist, expandPlaylist and
     * savePlaylist, and used for the load intent attached to a cache autoplay, so all of them read
     * and write the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Radio25449_playlist.json";
    /**
     * Broadcast action for a finished ringtone change; onStart registers SetRingtoneReceiver for
     * it together with the matching error action, and the receiver compares incoming actions with
     * this constant.
     */
    private static final String RINGTONE_SET = "com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET";

    /**
     * Dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     * UnableToGetTrackInfoRunnable removes the busy dialog by the literal 3, so that value must
     * stay equal to DIALOG_BUSY_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_BUSY_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it to continue a pending sound request. It differs from the
     * permission request codes 1 to 3, which are the request types themselves.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int M_SET_RINGTONE = 1;
    /**
     * Each context menu item carries one of these values as its group id, which picks the action
     * in onContextItemSelected, and the track position as its item id. onCreateTrackMenu adds
     * items only in the M_TRACK_INFO, M_SET_RINGTONE, M_SET_NOTIFICATION_SOUND, M_SET_ALARM_SOUND
     * and M_SHARE groups.
     */
    private static final int M_SET_NOTIFICATION_SOUND = 2;
    private static final int M_SET_ALARM_SOUND = 3;
    private static final int M_SHARE = 4;
    private static final int M_TRACK_INFO = 6;
    /**
     * The groups from here down act on the cache service or the audio service for one track:
     * downloading with or without autoplay, cancelling a download, playing, pausing, stopping,
     * zeroing the stored progress and deleting a cached copy.
     */
    private static final int M_PLAY_FROM_SERVICE_BROWSE = 11;
    private static final int M_SERVICE_BROWSE = 12;
    private static final int M_STOP_BROWSE = 13;
    private static final int M_PLAY = 14;
    private static final int M_PLAY_FROM_CACHE = 15;
    private static final int M_PAUSE = 16;
    private static final int M_STOP = 17;
    private static final int M_RESET_POSITION = 18;
    private static final int M_SERVICE_REMOVE = 19;

    /**
     * Static, so one helper serves every instance of this activity; in this class it is read by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

    /**
     * Replaced in applyToolbarColor, which onCreate calls with -1 so the text color of the toolbar
     * theme is resolved; this initial value remains only when the toolbar_theme attribute does not
     * resolve and no color is passed in later.
     */
    private int themeColor = -536870913;
    /**
     * Set by applyToolbarColor to themeColor, then to the theme's secondary text color derived
     * from it when the toolbar theme resolves.
     */
    private int secondaryThemeColor = -536870913;
    /**
     * -1 marks the color as not yet resolved, so onCreate reads it from ThemeColors once per
     * instance. It is passed to ThemeColors.getLabel to build the fallback share text when a track
     * yields none.
     */
    int accentColor = -1;

    /**
     * Background color of the music controls.
     */
    private int toolbarColor;

    /**
     * Read here and by CacheSyncTask through its activity reference to notify the adapter;
     * onCreate gives it a LinearLayoutManager, and refreshList installs the adapter on its first
     * call.
     */
    protected RecyclerView list;

    /**
     * Broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The request type that is awaiting permission.
     */
    private int pendingRequestType = -1;
    /**
     * The request track that is awaiting permission.
     */
    private int pendingRequestTrack = -1;
    /**
     * Used by savePosition to find the first fully visible row and by refreshList to scroll back
     * to it, through the listIndex preference.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Our audio service.
     */
    private AudioService audioService;
    /**
     * Our audio cache service.
     */
    private AudioCacheService audioCacheService;
    /**
     * The refresh menu item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Last text passed to setTitleText, kept even when no title view exists. It is saved under
     * StatusText, reapplied in onCreate, and compared with the no_track string by
     * AudioServiceReceiver to decide whether a stopped player blanks the title.
     */
    private String statusText;

    /**
     * Indicates whether a refresh action should be activated when the option menu is ready.
     */
    private boolean progressPending;
    /**
     * Indicates whether we need a refresh (progress) action.
     */
    private boolean needRefreshAction;
    /**
     * Indicates whether the playlist is expandable.
     */
    private boolean playlistExpandable;
    /** Indicates whether the track info dialog is showing. */
    boolean showingTrackInfo;
    /**
     * The list shown and handed to the audio service. It stays null until onCreate builds it from
     * resources or a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies it, which is why most
     * methods test it first; onServiceConnected may replace it with the service's own instance so
     * both point at one object.
     */
    private Playlist playlist;
    private AsyncLoader cacheHolder;
    /**
     * Audio service receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set ringtone service receiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Playlist manager service receiver.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Current position in seek bar.
     */
    private SeekBar seekBar;
    /**
     * Time view.
     */
    private TextView timeView;
    /**
     * Looked up lazily by setTitleText. playTrack and onStop set it back to null, and
     * refreshPlaybackUi writes the now-playing text only while it is null, so clearing it makes
     * the next refresh rewrite the title.
     */
    private TextView titleView;
    /**
     * Play button.
     */
    private ImageButton playButton;
    /**
     * Pause button.
     */
    private ImageButton pauseButton;
    /**
     * Stop button.
     */
    private ImageButton stopButton;

    /**
     * An asynchronous task to synchronize our cache with the audio cache service.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Toast for notifications.
     */
    private Toast toast = null;

    /**
     * The type of content we're playing.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Flag indicating whether the audio service is bound.
     */
    private boolean serviceBound = false;
    /**
     * Flag indicating whether the audio service binding is in progress.
     */
    private boolean serviceBinding = false;
    /**
     * Flag indicating whether the audio cache service is bound.
     */
    private boolean cacheBound = false;

    /**
     * Indicates whether set as ringtone is allowed.
     */
    private boolean ringtoneAllowed = false;
    /**
     * Indicates whether set as notification sound is allowed.
     */
    private boolean notificationAllowed = false;
    /**
     * Indicates whether set as alarm sound is allowed.
     */
    private boolean alarmAllowed = false;
    /**
     * Indicates whether sharing is allowed.
     */
    private boolean shareAllowed = true;
    /**
     * Indicates whether we show a share menu at action bar level.
     */
    private boolean shareMenuShown = true;

    /**
     * The blink runnable applies the current value and then flips it, so ticks alternate between
     * INVISIBLE and VISIBLE, starting with INVISIBLE since the flag begins false.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Pending track information.
     */
    AudioItem pendingItem;
    /**
     * Pending task (if any).
     */
    TrackInfoTask infoTask;
    /** Holder for the current track info dialog's view. */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the track info dialog; onSaveInstanceState captures it
     * from the live scroll view, onPrepareDialog scrolls back to it, and showTrackInfo resets it
     * to 0 for a new track.
     */
    int trackInfoScrollY;
    // Persistent track metadata
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * showTrackInfo fills this with the stream status lines and sets artist, album and year to
     * empty strings, so onPrepareDialog hides those three sections and shows this one only when
     * status lines were built.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** Last-retrieved, but unrecognized, track info data. */
    volatile String badTrackInfoHtml;
    /**
     * Main thread handler.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Indicates whether autoplay should be done when the list loads.
     */
    private boolean autoPlayPending;
    /**
     * The current display rotation. Initially unknown.
     */
    private int rotation = -1;
    /**
     * The track to autoplay.
     */
    private int autoPlayTrack = -1;
    /**
     * Indicates we are in retaining configuration.
     */
    @SuppressWarnings("unused")
    private boolean retainingConfig;

    /**
     * Connection to the audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs once bindService has connected: it stores the service, syncs the controls, and then
        // reconciles the two playlists. When the service holds a non-empty list that isSameAs this
        // one, the activity adopts the service's instance and repoints the adapter; when the
        // service list is null or empty, this activity's list is handed over instead. A different
        // non-empty service list is left alone. Autoplay runs last, so it works on the reconciled
        // list; nothing after the UI sync happens while the playlist is still null.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Sync UI
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist part = audioService.getPlaylist();
                if (part != null && part.size() != 0) {
                    // The service has some kind of list
                    if (playlist.isSameAs(part)) {
                        // The "same" list, so take the service's version
                        playlist = part;
                        // Each place in this class that hands a playlist to the service also sets
                        // playerType to 3, the same value sent as the PLAYER_TYPE extra from
                        // onStart, onClick and the cache autoplay intent.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(part);
                        }
                    }
                } else {
                    // The service has no list
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Now start playback if needed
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

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy sets it
        // to null.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Points the cache service at its data file before prefetching this activity's cache file,
        // then starts a fresh CacheSyncTask. The task's activity field has to be set before
        // execute because doInBackground reads the activity's playlist and services straight away.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.prefetch("Radio25449_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio25449.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and cacheHolder; audioCacheService itself is not reset here,
            // so later null checks on it still pass.
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /** Blink controller for the seek time. */
    private BlinkController blinker = new BlinkController(new Runnable() {

        // Runs on each blink tick; with no time view found yet it does nothing and leaves the flag
        // unchanged.
        @Override
        public final void run() {
            if (timeView != null) {
                // Toggle the visibility
                timeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates progress text view, and possibly seek bar progress.
     */
    private Runnable progressUpdater = new Runnable() {

        // Shows the service position in the seek bar and time text, using 0:00 when the service
        // reports -1. It reposts itself after 1000 ms only while the service is playing, on the
        // seek bar when one is cached and otherwise on the time view, so the loop ends by itself
        // once playback stops.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekTo = audioService.getPosition();
                    if (seekTo != -1) {
                        seekBar.setProgress(seekTo);
                        setTimeText(TimeFormatter.format(seekTo));
                    } else {
                        seekBar.setProgress(seekTo);
                        setTimeText("0:00");
                    }
                    // Loop if needed
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int seekTo = audioService.getPosition();
                    if (seekTo != -1) {
                        setTimeText(TimeFormatter.format(seekTo));
                    } else {
                        setTimeText("0:00");
                    }
                    // Loop if needed
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Gets the app prefs.
     *
     * @return app prefs
     */
    private SharedPreferences getAppPrefs() {
        // Named preference file, separate from the activity's own getPreferences file that holds
        // the list position; setShuffleMode and setRepeatMode commit PLAYLIST_MODE and REPEAT_MODE
        // here.
        return getSharedPreferences("com.mivorio.dev130378.app158040.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Gets the event name for analytics logging.
     *
     * @return event name
     */
    private static String getEventName() {
        // Lower-cases the literal and appends a suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio25449_activity_title);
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

    /**
     * Indicates whether the parent activity is reachable.
     *
     * @return whether parent activity is reachable
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen, the grant is re-checked with canWriteSettings
        // rather than read from resultCode. When granted and a type and track are still pending,
        // the request moves on to the storage permission step; otherwise both pending fields are
        // reset so a later permission result cannot act on them.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    requestStorageThenSet(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Play hands the whole playlist to the service and starts
     * it at the list's current index; prev and next go through the service only when it holds this
     * playlist, and otherwise just move the local index and redraw the rows. The shuffle and
     * repeat indicators cycle the modes and announce the new one in a toast. Nothing happens for a
     * null view, or for play, pause and stop before the service is bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is set before the intent is sent so the TRACK_INDEX extra
                    // refers to this list; with no playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    String eventName = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio25449");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist already requires a non-null audioService, so the service
                // intent here has a service to address.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        // Manually go to previous
                        playlist.previous();
                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        // Manually go to next
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle mode and remember it
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // getPlaylistMode falls back to the service's mode and then to SEQUENTIAL, so
                    // with no playlist and no service the first tap turns shuffle on.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle mode and remember it
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
                // current mode counts as OFF, so the first tap selects ONE_TRACK.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                    break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                    break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * A negative position comes from an empty list and is ignored; any other position is played
     * through playTrack and logged as a play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            // Empty list
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio25449");
    }

    /**
     * Builds the long-press menu for one row, only for a position valid in the current playlist.
     * Each item's id is the position so onContextItemSelected knows the track. Track info is
     * offered only when the item exists; the sound and share entries depend on the allow flags,
     * and the ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(M_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(M_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(M_SET_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(M_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(M_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track position from the item id and the action from the group id; an id of -1 goes
     * straight to the superclass. Handled groups return true even when a null playlist or an
     * unbound service stops them, so the selection is consumed either way.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case M_TRACK_INFO:
                if (playlist != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null) {
                        current.type.isLiveStream();
                        // pendingItem must be set before showDialog, because onPrepareDialog for
                        // the busy dialog reads it to choose and start the info fetch.
                        pendingItem = current;
                        showDialog(DIALOG_BUSY_TRACK_INFO);
                    }
                }
            return true;
            // With write-settings access the request goes straight to the storage permission
            // check; without it the user is sent to the system screen first and onActivityResult
            // resumes. Request types 1, 2 and 3 here become ringtone types 1, 2 and 4 when the
            // sound is finally set.
            case M_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
            return true;
            case M_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
            return true;
            case M_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
            return true;
            // Shares the track's text from buildListeningText, or a fallback built from
            // ThemeColors.getLabel when that text is empty. A missing item or playlist shows an
            // error toast, and no share activity is started.
            case M_SHARE:
                if (shareAllowed) {
                    intent = null;
                    int messageResId;
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(position);
                        if (current != null) {
                            String msgText = buildListeningText(current);
                            if (msgText.length() == 0) {
                                msgText = getString(R.string.listening_to,
                                        ThemeColors.getLabel(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msgText);
                        } else {
                            messageResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        messageResId = R.string.error_no_playlist;
                        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            return true;
            // For a downloadable, non-live track, starts a cache download that plays when
            // finished. The autoplay pending intent starts AudioService with the track index,
            // player type, playlist id, manager action prefix, optional title and a nested pending
            // intent that reloads PLAYLIST_FILENAME through the playlist manager. It reaches the
            // cache service by a direct call when bound, or by a DOWNLOAD intent carrying the same
            // pending intent otherwise. Other tracks fall through and return true without action.
            case M_PLAY_FROM_SERVICE_BROWSE:
                if (playlist != null) {
                    AudioItem reqItem = playlist.getItem(position);
                    if (reqItem != null && reqItem.isDownloadable() && !reqItem.type.isLiveStream()) {
                        // Create an autoplay intent, with the playlist loader
                        int intentRequestCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String itemTitle = reqItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio25449_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", itemTitle);
                        }
                        Intent manageIntent = Radio25449_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), manageIntent, 0));
                        // Created with intentRequestCode, drawn from RequestCodes.next() just like
                        // the nested load intent's code, so the two pending intents use separate
                        // request codes.
                        PendingIntent pi = PendingIntent.getService(this, intentRequestCode, playIntent, 0);
                        if (pi != null) {
                            if (audioCacheService != null) {
                                // Direct call to audio cache service
                                audioCacheService.enqueueDownload(reqItem.uri, false, true, pi);
                            } else {
                                // Send an intent to the audio cache service
                                intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", reqItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio25449");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
            return true;
            // Same download path without autoplay: a direct download call when the cache service
            // is bound, or a DOWNLOAD intent with AUTOPLAY false otherwise.
            case M_SERVICE_BROWSE:
                if (playlist != null) {
                    AudioItem reqItem = playlist.getItem(position);
                    if (reqItem != null && reqItem.isDownloadable() && !reqItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Direct call to audio cache service
                            audioCacheService.download(reqItem.uri);
                        } else {
                            // Send an intent to the audio cache service
                            intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", reqItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
            return true;
            // Unlike download and delete, cancelling needs a bound cache service and has no intent
            // path, so before binding the selection is consumed with no effect.
            case M_STOP_BROWSE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem reqItem = playlist.getItem(position);
                    if (reqItem != null) {
                        audioCacheService.cancelDownload(reqItem.uri);
                        return true;
                    }
                }
            return true;
            case M_PLAY:
            case M_PLAY_FROM_CACHE:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio25449");
            return true;
            // Pause and stop act only on the row that is the current index of the list the service
            // holds; any other row is consumed without effect.
            case M_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
            return true;
            case M_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
            return true;
            // For the active track the player is reset and its stored progress in the cache
            // service set to 0; for any other track only the stored progress is zeroed, which
            // needs a bound cache service. Rows are redrawn only when something changed.
            case M_RESET_POSITION: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // Inactive item
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            // Deletes the cached copy by a direct call when bound, otherwise by a DELETE intent to
            // the cache service; a missing item or playlist is consumed without effect.
            case M_SERVICE_REMOVE:
                if (playlist != null) {
                    AudioItem reqItem = playlist.getItem(position);
                    if (reqItem != null) {
                        if (audioCacheService != null) {
                            // Direct call to audio cache service
                            audioCacheService.deleteFromCache(reqItem.uri);
                        } else {
                            // Send an intent to the audio cache service
                            intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", reqItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
            return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the screen in order: controls, list, restored dialog and title state, autoplay
     * request, then the playlist. The playlist takes one of three paths: a load from the manager
     * when the list is expandable and no load is running, an immediate build from resource arrays
     * when it is not expandable, or nothing when the manager is already loading, in which case the
     * list arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cache the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio25449_activity_title);
        // The controls stub is swapped for radio_controls; setInflatedId(View.NO_ID) keeps the
        // inflated root's own id instead of giving it one from the stub.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controls = controlStub.inflate();
            if (controls == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // The buttons are found after inflation so the controls layout supplies them; the activity
        // is their click listener and onClick tells them apart by id.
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

        list = (RecyclerView) findViewById(R.id.recycler);
        list.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ThemeColors.getAccentColor(this);
        }
        boolean waitingForTrackInfo = false;
        // Keys here mirror onSaveInstanceState. A visible info dialog or a fetch still in progress
        // sets waitingForTrackInfo, which makes the playlist load below run with age 0.
        if (savedInstanceState != null) {
            // Keep track of whether we're currently displaying the track info dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            waitingForTrackInfo = showingTrackInfo;
            badTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                waitingForTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // The autoplay extra is read only on a fresh start, so recreation after a rotation does
        // not start the track again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the playlist manager is not already loading, the list is either loaded from its
        // saved file or built here; when it is loading, no second load starts and the result comes
        // through PlaylistManagerReceiver.
        if (!Radio25449_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio25449_track_types,
                    R.array.Radio25449_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day, or no age limit while track info is busy
                long loadAge = 86400000L;
                if (showingTrackInfo || waitingForTrackInfo) {
                    loadAge = 0L;
                }
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; onRestart passes the same age when
                // reloading a saved list.
                loadPlaylist(loadAge);
            } else {
                // Same name, source, modes and id as in expandPlaylist, so lists from both paths
                // describe the same playlist; the list is ready at once and refreshList installs
                // it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio25449/radio_playlist_158040_130378_25449";
                expander = expander.addTracks(this,
                        R.array.Radio25449_track_files,
                        R.array.Radio25449_track_titles,
                        R.array.Radio25449_track_descriptions,
                        R.array.Radio25449_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The expandable flag is recomputed only on a fresh start; after recreation it came
            // from the bundle. The spinner starts only while the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio25449_track_types,
                        R.array.Radio25449_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio25449_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream on this screen even when nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply theme colors to main view
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the two dialogs on first showDialog. The track info dialog keeps its inflated view
     * in trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads; OK and cancel
     * clear showingTrackInfo so a recreated activity does not reopen it. The busy dialog is an
     * indeterminate progress dialog whose fetch is started by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            break;
            case DIALOG_BUSY_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs stops the task, drops pendingItem and
                        // removes the dialog, so the next showDialog builds a fresh one and
                        // onPrepareDialog starts a new fetch. With no task running, cancelling
                        // only dismisses it and the cached dialog is reused.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_BUSY_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
            break;
            default:
                dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Share shows as an action when shareMenuShown is set and is removed otherwise. The refresh
     * item is kept only when a refresh action is needed and is cached in refreshMenuItem each
     * time, since menu items are recreated; a spinner requested before the menu existed starts
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem sharer = menu.findItem(R.id.share);
            if (sharer != null) {
                sharer.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (sharer != null) {
                    sharer.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sharer.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Menu items are recreated, so look up the refresh item every time
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // startRefreshSpinner now finds refreshMenuItem, expands its action view and clears
            // progressPending.
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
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
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true without reaching the superclass; the rest go to
     * super.onOptionsItemSelected. The repeat items count as handled only with a playlist, and the
     * shuffle items change the mode but leave handled false, so they reach the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled;

        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // Save position and start expand process
            savePosition();
            expandPlaylist();
            String eventName = getEventName();
            String activityName = getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio25449");
            // The refresh is logged twice, once with the activity label and once with a null
            // label.
            Analytics.trackEvent("Radio", "Refresh", null);
            handled = true;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.share) {
            // Share the currently-playing track, or the playlist's current one
            String msgText = "";
            // With a track in the service, the text is listening_to formatted with the now-playing
            // text, unless that is empty or the no_track string, then a space and the item's URI
            // when it is shareable. Here the URI sits outside the formatted phrase, whereas
            // buildListeningText formats it inside.
            if (audioService != null && audioService.hasTrack()) {
                String titleText = audioService.getNowPlayingText();
                if (titleText != null && titleText.length() > 0 &&
                        !titleText.equals(getString(R.string.no_track))) {
                    msgText = getString(R.string.listening_to, titleText);
                }
                AudioItem playingNow = audioService.getCurrentItem();
                if (playingNow != null && playingNow.hasShareableUri()) {
                    if (msgText.length() > 0) {
                        msgText += " ";
                    }
                    msgText += playingNow.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                msgText = buildListeningText(playlist.getCurrentItem());
            }
            if (msgText.length() == 0) {
                msgText = getString(R.string.listening_to,
                        ThemeColors.getLabel(this, accentColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, msgText);
            startActivity(shareIntent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
        } else {
            handled = false;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Save the list position, so we can keep the same place after a rotation
        savePosition();
        retainingConfig = false;
    }

    /**
     * Populates the track info dialog, or starts fetching the track info for the busy dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fills the info dialog only while showingTrackInfo is set and its view exists.
            // Artist, album, year, stream status and description each have a heading, a divider
            // line and a text view that are shown together when the string is non-empty and hidden
            // together otherwise; the title always shows, with track_has_no_title when empty.
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View item = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (item != null) {
                        item.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No artist
                    if (item != null) {
                        item.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                item = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (item != null) {
                        item.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No album
                    if (item != null) {
                        item.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                item = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (item != null) {
                        item.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No year
                    if (item != null) {
                        item.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                item = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (item != null) {
                        item.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No shoutcast data
                    if (item != null) {
                        item.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                item = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (item != null) {
                        item.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore scroll position
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog has laid out the new
                        // description text.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    // No description
                    if (item != null) {
                        item.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_BUSY_TRACK_INFO) {
            // pendingItem is captured in a final local so the listeners keep this item after the
            // field is cleared. Live streams fetch stream info unless the URI equals
            // badTrackInfoHtml, in which case the dialog opens at once with empty info; a live
            // stream error still shows its title. Other tracks read info from a bundled asset or a
            // remote URI, and on error the busy dialog is just removed.
            final AudioItem itemToCheck = pendingItem;
            if (itemToCheck != null) {
                if (itemToCheck.type.isLiveStream()) {
                    // Radio metadata
                    if (isNewTrackInfoHtml(itemToCheck.uri)) {
                        pendingItem = itemToCheck;
                        TrackInfoListener listener = new TrackInfoListener() {

                            @Override
                            public final void onTrackInfo(StreamInfo result) {
                                AudioItem metadataItem = itemToCheck;
                                if (result == null) {
                                    onTrackInfoError(metadataItem);
                                    return;
                                }
                                showTrackInfo(metadataItem, result);
                            }

                            public final void onTrackInfoError(AudioItem metadataItem) {
                                showTrackInfo(metadataItem, StreamInfo.empty());
                            }
                        };
                        // Stored in infoTask so cancelling the busy dialog or destroying the
                        // activity can cancel it.
                        StreamInfoTask downloader = new StreamInfoTask(listener);
                        infoTask = downloader;
                        downloader.execute(new String[] {itemToCheck.uri});
                    } else {
                        showTrackInfo(itemToCheck, StreamInfo.empty());
                    }
                } else {
                    pendingItem = itemToCheck;
                    TrackInfoListener listener = new TrackInfoListener() {

                        @Override
                        public final void onTrackInfo(StreamInfo result) {
                            AudioItem metadataItem = itemToCheck;
                            if (result == null) {
                                onTrackInfoError(metadataItem);
                                return;
                            }
                            showTrackInfo(metadataItem, result);
                        }

                        public final void onTrackInfoError(AudioItem metadataItem) {
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_BUSY_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // An asset is opened as a file descriptor here before the task runs; when
                    // openFd fails, the fetch state is cleared and the busy dialog removed as on a
                    // fetch error.
                    if (itemToCheck.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String localPath = itemToCheck.uri;
                            // Asset path example: folder "audio" and uri "a.mp3" open
                            // "audio/a.mp3". A null or empty folder uses the uri unchanged.
                            // A playlist that is not loaded yet counts as having no folder.
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                localPath = folderName + "/" + localPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(localPath)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_BUSY_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[] {itemToCheck.uri});
                    }
                }
            } else {
                // The removal is posted so it happens after the current showDialog call has
                // finished preparing the dialog.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_BUSY_TRACK_INFO);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Permission request codes are the request types 1 to 3; a grant retries the pending track as
     * ringtone type 1, 2 or 4. For example, an alarm request uses code 3 and calls
     * setRingtone(track, 4). A denial does nothing, and the pending fields are reset afterwards
     * whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Try the original request again
                    setRingtone(pendingRequestTrack, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Try the original request again
                    setRingtone(pendingRequestTrack, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Try the original request again
                    setRingtone(pendingRequestTrack, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Always clear state
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio25449_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Preserves the track info dialog state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // pendingItem is stored only while a fetch is pending, so onCreate's null check tells the
        // cases apart. The scroll is read from the live view only while the dialog shows;
        // otherwise no value is written and the restore uses 0.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", badTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // To restore scroll position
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        // Binding starts only when neither bound nor binding, so a connect still in flight is not
        // doubled. cacheBound takes bindService's return value at once, whereas serviceBound waits
        // for onServiceConnected. Receivers go to the local broadcast manager, and a null field
        // means not registered. refreshPlaybackUi returns early until the service connects.
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app158040.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158040.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158040.Radio25449.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio25449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio25449.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio25449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio25449.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Unbinds from the audio service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        // Saves an expandable playlist unless a save is running, stops the cache sync, unbinds,
        // unregisters and forgets titleView and seekBar so they are looked up again on return.
        // serviceBinding is part of the unbind test because a bind may still be pending.
        super.onStop();

        if (playlistExpandable && !Radio25449_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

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
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Build the text for the share-this-track intent.
     *
     * @param item item
     * @return share text
     */
    private String buildListeningText(AudioItem item) {
        // A blank title with a URI gives listening_to formatted around the URI alone; a null item,
        // or one with neither title nor URI, gives "", which callers replace with their own
        // fallback.
        String msgText = "";
        if (item != null) {
            String stationText = item.title;
            if (stationText != null && stationText.length() > 0) {
                boolean artistOK = item.artist != null && item.artist.length() > 0;
                boolean albumOK = item.album != null && item.album.length() > 0;
                boolean yearOK = item.year != null && item.year.length() > 0;
                // Share text examples: "Station (Artist, Album, 1999)", "Station (Album, 1999)" or
                // "Station (1999)". With no title, the URI alone is used. A null item gives an
                // empty text.
                if (artistOK || albumOK || yearOK) {
                    stationText += " (";
                    if (artistOK) {
                        stationText += item.artist;
                        if (albumOK) {
                            stationText += ", " + item.album;
                        }
                        if (yearOK) {
                            stationText += ", " + item.year;
                        }
                    } else if (albumOK) {
                        stationText += item.album;
                        if (yearOK) {
                            stationText += ", " + item.year;
                        }
                    } else if (yearOK) {
                        stationText += item.year;
                    }
                    stationText += ")";
                }
                // The URI goes inside the formatted phrase only when the item reports a shareable
                // URI; for example "City FM (Jazz)" with a shareable URI becomes "City FM (Jazz) "
                // followed by the URI.
                if (item.hasShareableUri()) {
                    // Append the link
                    if (stationText.length() > 0) {
                        stationText += " ";
                    }
                    stationText += item.uri;
                }
                msgText = stationText;
            } else if (item.uri != null && item.uri.length() > 0) {
                msgText = item.uri;
            }
        }
        return msgText.length() > 0 ? getString(R.string.listening_to, msgText) : "";
    }

    /**
     * Checks the storage permission, then sets the track as the requested sound.
     *
     * @param requestType request type (1 ringtone, 2 notification, 3 alarm)
     * @param track track to set
     */
    private void requestStorageThenSet(int requestType, int track) {
        // The pending type and track are stored first because the rationale dialog and the
        // permission result arrive later and read them. Without the storage permission it shows a
        // rationale dialog when the platform asks for one, or requests directly; with it the sound
        // is set at once and the pending fields are reset.
        pendingRequestType = requestType;
        pendingRequestTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type field, which still equals
                                // requestType unless something reset it while the dialog was open.
                                ActivityCompat.requestPermissions(Radio25449.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset our pending fields
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Reset our pending fields
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            return;
        }
        // Can set it directly
        switch (requestType) {
            case 1:
                setRingtone(track, 1);
                break;
            case 2:
                setRingtone(track, 2);
                break;
            case 3:
                setRingtone(track, 4);
                break;
            default:
                break;
        }
        // Reset our pending fields
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Asks the user to allow writing system settings.
     *
     * @param requestType request type
     * @param track track to set
     */
    private void requestWriteSettings(int requestType, int track) {
        // Stores the pending request, then asks for confirmation before sending the user to the
        // system write-settings page for this package. The result returns to onActivityResult
        // under REQUEST_WRITE_SETTINGS; the negative button and cancel drop the pending request.
        pendingRequestType = requestType;
        pendingRequestTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app158040"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    /**
     * Load the saved playlist.
     *
     * @param maxAgeMillis maximum age of the saved playlist
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager to load PLAYLIST_FILENAME with maxAgeMillis as the age limit.
        // The outcome comes back as a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which
        // makes PlaylistManagerReceiver start an expand.
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio25449.PlaylistManager.action.LOAD",
                null, this, Radio25449_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Show track information.
     *
     * @param metadataItem Metadata item
     * @param result Track info result
     */
    private void showTrackInfo(final AudioItem metadataItem, final StreamInfo result) {
        // Clears the fetch state at once, then posts the dialog work to uiHandler, which was
        // created with the activity on the main thread, so task callbacks may call this from any
        // thread. The busy dialog is removed, the info fields are filled from the item and the
        // result, and the info dialog is shown.
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_BUSY_TRACK_INFO);

                    String info;
                    // Compared by identity with StreamInfo.empty(), the value the error paths pass
                    // in. Either case shows only the item's title and no stream status.
                    if (result == null || result == StreamInfo.empty()) {
                        trackInfoTitle = metadataItem.title;
                        info = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // With a song title, the dialog title is the item title, a blank line,
                        // then the song: for item "City FM" and song "Blue" it becomes "City FM",
                        // two line separators, "Blue".
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                metadataItem.title + newline + newline + result.getSongTitle() :
                                    metadataItem.title;
                        // Five lines joined by the platform line separator: online or offline from
                        // a non-zero streamStatus, current and unique listeners, peak, maximum and
                        // bitrate.
                        info =
                            getString(
                                result.streamStatus != 0 ? R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    }
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = metadataItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The label depends on whether the item's URI differs from badTrackInfoHtml.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewTrackInfoHtml(metadataItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Checks whether the metadata URL differs from the last one that failed.
     *
     * @param url metadata URL
     * @return true if the URL is not the last bad one
     */
    private boolean isNewTrackInfoHtml(String url) {
        // A null URL is never new; while badTrackInfoHtml is null, any non-null URL is new. The
        // field is restored from the bundle under LastBad7Html.
        return url != null && !url.equals(badTrackInfoHtml);
    }

    /**
     * Checks whether a cached file exists.
     *
     * @param fileName cache file name
     * @return true if the file exists
     */
    private boolean cachedFileExists(String fileName) {
        // Needs a bound cache service and a non-empty name; the path comes from the service and
        // its existence is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Takes over the service's current position and state into a newly loaded playlist, then
     * hands the playlist to the service.
     *
     * @param loaded the loaded playlist
     */
    private void syncPlaylistWithService(Playlist loaded) {
        // Does nothing without a service or list. If the service holds no list, the loaded one is
        // handed over with its own index. If the service list matches the activity's current list,
        // only the playback state is copied. Otherwise a service list that is not the same as the
        // loaded one makes it return without handing anything over, and a same one has its
        // position carried across.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // The service list's own index is kept when its item is the service's current
                    // item; otherwise the current item is looked up in the loaded list, first as
                    // an item and then by URI. For example, if the service list is at index 4 but
                    // plays an item found only by URI at index 2 of the loaded list, the loaded
                    // list moves to 2. An index of -1 or out of range leaves it unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Displays a confirmation dialog.
     *
     * @param message dialog message
     * @param positive click listener for dialog button(s)
     * @param listener cancel listener
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positive,
            DialogInterface.OnCancelListener listener) {
        // The same listener serves both buttons and tells them apart by which; the cancel listener
        // covers dismissal by back press, which calls neither button.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(android.R.string.cancel, positive)
                .setOnCancelListener(listener)
                .create()
                .show();
    }

    /**
     * Expand the dynamic playlist.
     */
    private void expandPlaylist() {
        // Places a fresh playlist shell with the usual name, source, modes and id in the manager's
        // static slot before starting it, and passes the resource ids of the track files, titles,
        // descriptions and types. SAVE_AFTER_EXPANDING asks for the result to be stored under
        // PLAYLIST_FILENAME. A PLAYLIST_EXPANDED broadcast, or ERROR with ERROR_EXPANDING status,
        // stops the spinner started here.
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio25449.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio25449_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio25449/radio_playlist_158040_130378_25449";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio25449_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio25449_track_files);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio25449_track_titles);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio25449_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio25449_track_types);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Installs or updates the list adapter, restores the list position and handles autoplay.
     */
    private void refreshList() {
        // The adapter is created on the first call and only given the new playlist afterwards. The
        // stored listIndex, 0 by default, is restored each time, and autoplay is tried only with
        // both a playlist and a service.
        if (list == null) {
            return;
        }
        if (list.getAdapter() == null) {
            list.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio25449));
        } else {
            AudioListAdapter currentAdapter = (AudioListAdapter) list.getAdapter();
            if (currentAdapter != null) {
                currentAdapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        SharedPreferences meta = getPreferences(MODE_PRIVATE);
        if (meta != null) {
            int storedPosition = meta.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(storedPosition);
            }
        }
        // Handle autoplay
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchesCurrent = playlist.isSameAs(audioService.getPlaylist());
                // An explicit track plays only if the service is stopped, or paused on a different
                // list; paused on this same list leaves it paused, yet the request is still
                // cleared so later refreshes do not retry it.
                if (audioService.isStopped() || (audioService.isPaused() && !matchesCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean matchesCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchesCurrent)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Gets the shuffle mode.
     *
     * @return shuffle mode
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Priority: the activity's playlist mode, then the service's, then SEQUENTIAL. The
        // PLAYLIST_MODE preference written by setShuffleMode is not read here.
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Save current position in the list.
     */
    private void savePosition() {
        // Stores the first fully visible row in the activity's own preferences, with -1 (as for an
        // empty list) becoming 0; the playback state name and current index go with it when a
        // playlist exists. commit writes synchronously, so the value is stored before this call
        // returns.
        if (layoutManager == null) {
            return;
        }
        int storedPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (storedPosition == -1) {
            storedPosition = 0;
        }
        SharedPreferences meta = getPreferences(MODE_PRIVATE);
        if (meta != null) {
            SharedPreferences.Editor metaEdit = meta.edit();
            if (metaEdit != null) {
                metaEdit.putInt("listIndex", storedPosition);
                if (playlist != null) {
                    metaEdit.putString("playerState", playlist.playbackState.name());
                    metaEdit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                metaEdit.commit();
            }
        }
    }

    /**
     * Gets whether the audio service is bound and playing this playlist.
     *
     * @return is playing this playlist
     */
    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds the same list, whatever its playback state, so paused
        // and stopped count too.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Check whether we can write system settings.
     *
     * @return whether we can write settings
     */
    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no separate write-settings grant, so writing is
        // treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks whether this device has phone service (meaning setting ringtone is allowed).
     *
     * @return true if we have phone service, or false otherwise
     */
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
        // false, as on a device without a phone radio.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the progress spinner, or remembers to start it once the menu item exists.
     */
    private void startRefreshSpinner() {
        // Expands the refresh item's action view when the menu exists; otherwise progressPending
        // is set so onCreateOptionsMenu starts it later.
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Stops the progress spinner.
     */
    private void stopRefreshSpinner() {
        // Clears progressPending in every case, so a spinner requested before the menu existed is
        // not started later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Starts blinking the time view.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops blinking the time view and makes it visible.
     */
    private void stopBlinking() {
        // Acts only once the time view has been found, and then forces it visible, since the blink
        // may stop while it is hidden.
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar and time text.
     */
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
     * Refresh the playback UI.
     */
    private void refreshPlaybackUi() {
        // Does nothing until the service is bound and holds this playlist. With a track, the title
        // is rewritten only when titleView is null and the time comes from the position, 0:00 for
        // -1; while playing, the progress loop is removed from the time view and posted again, so
        // repeated refreshes do not run two loops.
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
        if (audioService.hasTrack()) {
            if (titleView == null) {
                setTitleText(audioService.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
            if (audioService.isPlaying() && timeView != null) {
                timeView.removeCallbacks(progressUpdater);
                timeView.postDelayed(progressUpdater, 1000L);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Updates the play and pause buttons according to the state of the media player.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Playback of another list shows the play button here; after each call exactly one of play
        // and pause is visible, when both views exist.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up time_current lazily; the text is dropped when that view does not exist.
     */
    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * Set title text if a view is ready.
     *
     * @param titleText title text
     */
    private void setTitleText(String titleText) {
        // statusText is updated even without a view, so the text is saved and restored across
        // recreation.
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Starts playback of the specified track.
     *
     * @param selectedIndex track index
     */
    private void playTrack(int selectedIndex) {
        // The playlist index is moved before the adapter is read at the same index. With a null
        // item or no service nothing is sent, though the index has moved. After sending, titleView
        // is cleared so the title is rewritten; if the service is not yet bound, binding starts
        // with the same intent and the controls update on connect.
        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(selectedIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", selectedIndex);
            startService(intent);

            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Sends the set ringtone intent.
     *
     * @param track track index
     * @param ringtoneType ringtone type
     */
    private void setRingtone(int track, int ringtoneType) {
        // Checks in order: external storage mounted, playlist present, index valid with an item,
        // not a live stream, and for ringtones (type 1) a phone service; each failure shows a
        // toast. Otherwise the item, playlist folder and type go to SetRingtoneService.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // We can't set a ringtone from a live stream
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the ringtone type name.
     *
     * @param ringtoneType ringtone type
     * @return ringtone type name
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int ringtoneTypeRes;
        // Accepts only ringtone types 1, 2 and 4 and throws for others, so callers must pass the
        // mapped type rather than the request type 3.
        switch (ringtoneType) {
            case 1:
                ringtoneTypeRes = R.string.ringtone;
            break;
            case 2:
                ringtoneTypeRes = R.string.notification_sound;
            break;
            case 4:
                ringtoneTypeRes = R.string.alarm_sound;
            break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(ringtoneTypeRes);
    }

    /**
     * Set shuffle mode and alert user with a toast.
     *
     * @param mode shuffle mode
     * @param msg message to show, or null
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // The mode goes to the activity list and the service's list, which may be the same object,
        // and its name is committed to the app preferences. A toast appears only for a non-empty
        // message, so the options menu, which passes null, changes the mode silently.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist part;
        if (audioService != null) {
            part = audioService.getPlaylist();
        } else {
            part = null;
        }
        if (part != null) {
            part.shuffleMode = mode;
        }
        SharedPreferences metaData = getAppPrefs();
        if (metaData != null) {
            SharedPreferences.Editor editor = metaData.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Set repeat mode and alert user with a toast.
     *
     * @param mode repeat mode
     * @param msg message to show, or null
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service takes the mode through its own setter while the activity list's field is set
        // directly; the name is committed under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences metaData = getAppPrefs();
        if (metaData != null) {
            SharedPreferences.Editor editor = metaData.edit();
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
     * Show a toast message. Reuses an existing toast if it's present.
     *
     * @param msg message
     */
    private void showToast(String msg) {
        // A single Toast is reused so quick toggles replace its text rather than queueing several
        // toasts.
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
     * Saves the current playlist.
     */
    private void savePlaylist() {
        // The SAVE intent carries only the file name; the list itself goes through
        // setCurrentPlaylist before the service starts.
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio25449.PlaylistManager.action.SAVE",
                null, this, Radio25449_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio25449_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A -1 argument resolves the text color of the toolbar theme; any other value is used as
     * given. The play, pause and stop icons are tinted with SRC_IN and the title and time texts
     * colored. The local titleView and timeView shadow the fields, which stay unchanged.
     */
    private void applyToolbarColor(int themeColorArg) {
        if (themeColorArg == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColorArg = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                themeColor = themeColorArg;
            }
        } else {
            themeColor = themeColorArg;
        }
        secondaryThemeColor = themeColor;
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryThemeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId),
                    themeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A primary color of -1 leaves the controls background alone. The accentColor parameter
     * shadows the field and becomes the theme color; -1 makes applyToolbarColor resolve it from
     * the theme again.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    /**
     * Registered in onStart for the ringtone set and error actions; onReceive compares the action
     * and changes no state or UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!RINGTONE_SET.equals(action)) {
                "com.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED replace the playlist with the manager's current one, keep the previous
     * repeat and shuffle modes, merge it with the service and refresh the list; LOADED also saves
     * it, refreshes the controls and blinks when paused, while EXPANDED stops the spinner.
     * NOT_LOADED starts an expand. PLAYLIST_SAVED matches no branch and does nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app158040.Radio25449.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the field is replaced, comparing the service list with the old
                // playlist: true when the service has no list or holds the previous version of
                // this one.
                boolean attach = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Read from the old list before it is replaced, OFF when there is none;
                // getPlaylistMode is called before the replacement for the same reason.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio25449_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Every loaded list gets the current repeat mode and the shuffle mode from
                    // getPlaylistMode, whatever was stored with it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    savePlaylist();
                    if (attach) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev130378.app158040.Radio25449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev130378.app158040.Radio25449.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean attach = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio25449_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (attach) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            // Only ERROR_EXPANDING stops the spinner; ERROR_SAVING and ERROR_LOADING change
            // nothing. PlaylistStatus.valueOf throws for a status name that is not a constant.
            if ("com.mivorio.dev130378.app158040.Radio25449.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;
                        default:
                            return;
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

    /**
     * Ignores every broadcast while the service does not hold this playlist, so another list's
     * playback leaves these controls alone. STATE_CHANGED updates buttons, blinking, title and
     * progress per state and then redraws rows; POSITION_CHANGED moves the seek bar and time;
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for a null or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title unless it already shows no_track or no
                        // title was ever set.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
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
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                int position = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                }
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // Empty text becomes no_track; non-empty text becomes "" while the player is
                    // stopped and the title shows something other than no_track, so a stopped
                    // player's title stays blank.
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
                return;
            }
            if ("com.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Synchronizes the cache states of the playlist items with the audio cache service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads the activity's fields from its
         * background thread.
         */
        Radio25449 activity;

        /**
         * Walks the playlist and reconciles each tracked item with the cache service. Without an
         * audio service only the cached flag is checked against files on disk. With one, queued
         * downloads also start when allowed, stale PLAYING or STREAMING states become STOPPED, and
         * the current item is marked STREAMING, PLAYING or PAUSED. Both loops check isCancelled,
         * so onStop's cancel(true) ends them early. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReady = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentList = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // For another list the placeholder from AudioItem.empty() is compared instead;
                    // the current-item branch below also needs isCurrentList, so it never runs for
                    // another list.
                    AudioItem current = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = currentPlaylist.getItem(i);
                        if (listItem != null) {
                            String uri = listItem.uri;
                            boolean isCurrentItem = listItem.isSameAs(current);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached flag is cleared when storage is unavailable or the file
                                // is gone.
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued download starts only when downloads are allowed and the
                                // item is downloadable and not live; starting one does not mark
                                // the list changed.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(listItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentList && isCurrentItem) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused: the current item's state is left
                                    // alone and no change is recorded.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = currentPlaylist.getItem(i);
                        if (listItem != null) {
                            String uri = listItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws rows only when the task was not cancelled, reported a change and the list
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.list != null) {
                RecyclerView.Adapter adapter = activity.list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Removes the busy dialog by its id 3 and shows unable_to_get_track_info; being static, it
     * holds the activity through the owner field passed in.
     */
    static final class UnableToGetTrackInfoRunnable implements Runnable {
        final Radio25449 owner;

        UnableToGetTrackInfoRunnable(final Radio25449 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
