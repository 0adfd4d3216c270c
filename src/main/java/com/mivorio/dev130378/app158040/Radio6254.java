/*
 * Shows a radio playlist in a RecyclerView and controls a bound AudioService, mostly by sending it
 * play, pause, stop, next and previous intents through startService. The playlist is either built
 * at once from resource arrays or loaded and expanded by the Radio6254_PlaylistManager service,
 * which hands the result back through a static holder and a local broadcast. onStart binds the
 * playback and cache services and registers three local receivers; onStop saves the playlist and
 * undoes all of this. When the service already plays an equal list, the activity takes over the
 * service's Playlist object, so the list, the buttons and the service all read one playback state.
 * Around this sit the track info dialogs, ringtone setting with its permission steps, sharing,
 * context menu actions, and an AsyncTask that brings cached-file flags in line with the disk.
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
 * Radio player activity.
 */
public class Radio6254 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackMenuListener {

    /**
     * Static, so every instance shares it; isToolbarEnabled returns it unchanged.
     */
    private static boolean enabled = true;
	/**
	 * Static helper that isParentReachable asks, with the key "material", whether a parent
	 * activity can be reached.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * -1 means not resolved yet; onCreate replaces it with the theme accent color, and the share
     * paths pass it to ThemeColors.getLabel for the fallback text.
     */
    int themeColor = -1;
    /**
     * Set by onToolbarSwatchReady from the primary swatch and painted behind the playback
     * controls.
     */
    private int toolbarColor;
	/**
	 * The last text given to setTrackTitle, saved under "StatusText" and shown again on
	 * recreation; the Stopped handling compares it with the no_track string so that text is not
	 * blanked.
	 */
	private String statusText;
    /**
     * True while the track info dialog is meant to be open; the dialog's OK and cancel handlers
     * clear it, and while it is set onCreate asks the playlist load for a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Default tint for the controls until applyThemeColors replaces it with a color from the
     * toolbar theme or the palette swatch.
     */
    private int primaryColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the platform calls before recreation
     * for a configuration change, and cleared again in onPause.
     */
    private boolean configurationChanging;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable and is kept
     * in the saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set when refresh progress is asked for before the refresh menu item exists;
     * onCreateOptionsMenu starts the progress once the item is found.
     */
    private boolean refreshProgressPending;
    /**
     * Result of Playlist.isExpandable for this activity's track arrays; when true the playlist is
     * loaded through the manager service and saved in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Asks for track 0 to be played once both the service and the playlist exist; onCreate sets it
     * to false, and it is cleared after use.
     */
    private boolean autoPlayPending;
    /**
     * Permission request code and track index waiting on a dialog, the system settings screen or
     * the permission result; -1 in either means nothing is waiting.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most actions check it
     * for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound is true once connected, serviceBinding from the bind call on; onStart only
     * binds when both are false, so a bind in progress is not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * First holds the return value of bindService, so a failed bind is tried again on the next
     * onStart; onServiceConnected sets it to true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * One Toast reused by showToast, so a new message replaces the one showing rather than queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is played once and
     * then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * This activity's playlist; it can be swapped for the service's own instance or for a freshly
     * loaded list from the manager service.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item found in onCreateOptionsMenu, or null when the menu has none; its
     * action view is expanded and collapsed to show refresh progress.
     */
    private MenuItem refreshMenuItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Flipped on each tick of timeBlinker so the time view alternates between visible and
     * invisible.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Inflated anew in onCreateDialog for TRACK_INFO_DIALOG and filled from the trackInfo fields
     * in onPrepareDialog.
     */
    private View trackInfoView;

    // Contents of the track info dialog, kept in the saved instance state.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; it is saved as a parcelable, so after recreation the
     * progress dialog prepares again and restarts the fetch for it.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info task; the progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask pendingTrackInfoTask;
    /**
     * A URI for which isNewTrackInfoHtml returns false; it is saved under "LastBad7Html". It is
     * volatile, so a write from another thread is seen on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The cache sync task started from cacheConnection; onStop cancels it.
     */
    private UpdateCacheTask cacheUpdateTask;

    // Options.
    private boolean ringtoneAllowed = false;
    /**
     * These flags decide which entries onCreateTrackMenu adds, and onContextItemSelected checks
     * them again before acting.
     */
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Request codes for the storage permission; requestStorageAndSetRingtone and
     * onRequestPermissionsResult map them to RingtoneManager types. REQUEST_CODE_WRITE_SETTINGS is
     * the separate code used for the system write-settings screen.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog; the platform keeps managed dialogs
     * across recreation by these ids.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Created while the activity is constructed on the main thread, so its posts run there; task
     * callbacks use it to swap dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    @Override
	protected boolean isParentReachable() {
		// Passes this activity and the key "material" to the shared parentChecker.
		return parentChecker.isReachable(this, "material");
	}

    @Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio6254_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
	protected boolean isToolbarEnabled() {
		// Returns the static flag, so the toolbar setting is the same for every instance.
		return enabled;
	}

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
	protected boolean isDetailActivity() {
		return false;
	}

    // Connect to the playback service.
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; later code checks audioService for
            // null before using it.
            ServiceBinder mLocalBinder = (ServiceBinder)service;
            audioService = (AudioService) mLocalBinder.serviceReference.get();
            serviceBound = true;

            // Bring the buttons and time in line with the service before choosing a playlist,
            // since the activity may come back while a track is already playing.
            updatePlaybackUi();
            // Make sure the time/position indicator is displayed correctly.
            if (audioService != null && isPlayingThisPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                // When this list is paused, the time text blinks; the state handlers in
                // AudioServiceReceiver stop the blinking on Playing, Stopped and Preparing.
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // Either give the service this playlist when it has none, or adopt the service's
            // instance when both describe the same list. In the second case the service's object
            // already holds the index and playback state, so the adapter must show that object
            // too.
            if (playlist != null && audioService != null) {
                Playlist playingList = audioService.getPlaylist();
                if (playingList == null || playingList.size() == 0) {
                    // The service has no playlist yet, so give it this one.
                    audioService.setPlaylist(playlist);
                    // Every request from this activity sets player type 3 and turns auto play off
                    // before the service acts on it.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // Service task ready. See whether it's using the same playlist.
                    if (playlist.isSameAs(playingList)) {
                        // It is, so switch to using that playlist which remembers the playback state.
                        playlist = playingList;
                        // After adopting the service's list, the same player type and auto play
                        // settings are applied again.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Make sure the playlist displayed is the same object as the one carrying the
                        // playback state.
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        // The adapter may not exist yet if the playlist is still loading;
                        // updateAdapter then attaches the adopted list later.
                        if (adapter != null) {
                            adapter.setPlaylist(playingList);
                        }
                    }
                }

                // An explicit track from the launch intent wins over the generic request for track
                // 0; both flags are cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Collapses the refresh item's action view, which ends the progress display, and drops any
     * progress request still pending.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * On connect the cache service switches to audio_cache.dat and prefetches Radio6254_cache.dat.
     * Then the list is synced with it. Disconnect also drops trackInfoLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder mLocalBinder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) mLocalBinder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.prefetch("Radio6254_cache.dat");

            // A new task on each connection; its activity field must be set before execute,
            // because doInBackground reads the playlist and both services through it. The
            // reference is kept so onStop can cancel the task.
            cacheUpdateTask = new UpdateCacheTask();
            cacheUpdateTask.activity = Radio6254.this;
            cacheUpdateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The loader reference is dropped together with the connection.
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Cleared when the cache service disconnects.
     */
    private StreamInfoTask trackInfoLoader;

    @Override
    public void onClick(View v) {
    	// Dispatches by view id; play, pause and stop only act while the service is bound, while
    	// prev and next fall back to moving the local selection.
    	if (v == null) {
    		return;
    	}
		
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Start a service task to play the selected track.
				audioService.setPlaylist(playlist);
				// The service is given this playlist first, so the play intent starts this list;
				// the track index is the current index, or 0 when there is no playlist.
				audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX",
                        playlist == null ? 0 : playlist.getCurrentIndex());
                intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                // Every play request also records the same analytics event.
                Analytics.trackEvent("Radio", "Play", "Radio6254");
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
            // When the service plays this list it moves to the previous track itself. Otherwise
            // only the local selection moves, and the list is redrawn so the highlighted row
            // follows.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            // Same split as prev: the service advances a list it is playing, otherwise
            // Playlist.next moves the selection with a MANUAL reason.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE using the mode from getShuffleMode, which
            // reads the saved preference first.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
            // current mode counts as OFF, so the tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    /**
     * Each tick shows or hides the time view by the blink flag and then flips it. The paused paths
     * start it; the playing, stopped and preparing paths stop it and force the view visible, so it
     * never stays hidden.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Preferences key under which the playback state of the playlist is stored.
    private static final String PREF_PLAYER_STATE = "playerState";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view through the setContentView override below, so the
        // views looked up next exist.
        super.onCreate(savedInstanceState);

        // One LocalBroadcastManager is used to register and unregister all three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio6254_activity_title);

        // Inflate the radio playback controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is swapped for the radio controls layout. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Find key views.
        if (playButton == null) {
            // Button references are looked up once and kept; updatePlayPauseButtons uses the same
            // lazy lookup.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            // Only resolved while still at the -1 default.
            themeColor = ThemeColors.getAccentColor(Radio6254.this);
        }

        boolean restoringTrackInfo;
        // Restores dialog contents, the status text and menu state. A pending info item also
        // counts as restoring track info, so the playlist load below asks for a max age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The status text is shown again at once, before the service reconnects with its own
			// text.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

            // Refresh menu state is restored before the options menu is built, so
            // onCreateOptionsMenu can resume any progress.
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        final Intent startIntent = getIntent();
        // Launch extras are read only on a fresh start; after recreation the saved state holds, so
        // a rotation does not start the requested track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When no load is running, an expandable list is loaded through the manager service and a
        // fixed list is built here directly. When a load is running, its result arrives later
        // through PlaylistManagerReceiver.
        if (!Radio6254_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio6254_track_types,
                    R.array.Radio6254_track_files);
            // Load the saved playlist; skip the age limit if track info is being restored.
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. It is passed as the
                // MAX_AGE_MILLISECS extra, and 0 is passed instead while track info is shown or
                // being restored.
                long maxAge = showingTrackInfo || restoringTrackInfo ? 0 : 1000 * 60 * 60 * 24;
                startPlaylistLoad(maxAge);
            }
            else {
                // Builds the playlist from the files, titles, descriptions and types arrays; the
                // id assigned last, the class name, is the one the built playlist carries.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio6254/radio_playlist_158040_130378_6254";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio6254_track_files,
                        R.array.Radio6254_track_titles, R.array.Radio6254_track_descriptions,
                        R.array.Radio6254_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();

                // updateAdapter attaches the list and may also start a requested track.
                updateAdapter();
            }
        }
        else {
            // On a fresh start the expandable flag is worked out here as well, since the load path
            // above was skipped.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio6254_track_types,
                        R.array.Radio6254_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The adapter will get attached from the playlist manager receiver.
            if (Radio6254_PlaylistManager.isExpanding(this)) {
                // Shows refresh progress now, or remembers the request until the menu item exists.
                startRefreshProgress();
            }
        }

        // The hardware volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the current rotation of the default display.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its color from the toolbar theme rather than a palette
        // swatch.
        applyThemeColors(-1);
    }


    /**
     * The playlist is handed over through the manager's static holder before the SAVE intent
     * starts, and the service writes it to "Radio6254_playlist.json".
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.mivorio.dev130378.app158040.Radio6254.PlaylistManager.action.SAVE",
                null, this, Radio6254_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio6254_playlist.json");
        Radio6254_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Start a background task to expand the playlist from the resource arrays. Its completion
    // is broadcast back to this activity.
    private void refreshPlaylistFromResources() {
        // Seeds the manager with an empty playlist that carries id, source, shuffle and repeat
        // settings, then asks it to expand that list from the resource arrays and save it
        // afterwards. The PLAYLIST_EXPANDED broadcast brings the result back.
        Intent intent = new Intent(
                "com.mivorio.dev130378.app158040.Radio6254.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio6254_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio6254/radio_playlist_158040_130378_6254";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // Of the two ids set above, the class name is the one the built playlist keeps.
        Radio6254_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio6254_track_files);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio6254_track_titles);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio6254_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio6254_track_types);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio6254_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshProgress();
    }

    // Start a background task to load the playlist from a file. Its completion
    // is broadcast back to this activity.
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        // Asks the manager to read the saved playlist file; the max age is passed through.
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back, and the latter starts an expand from
        // resources.
        Intent intent = new Intent(
                "com.mivorio.dev130378.app158040.Radio6254.PlaylistManager.action.LOAD",
                null, this, Radio6254_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio6254_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    private void updateAdapter() {
        // Creates the adapter on first use and otherwise points the existing adapter at the
        // current playlist object.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio6254));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore last-viewed position.
        SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        // Scrolls back to the first fully visible row recorded by savePlaybackPosition, or to row
        // 0 when none was saved.
        if (prefs != null) {
            int trackIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(trackIndex);
            }
        }

		// Start playing the requested track if the service is idle or playing another playlist.
        if (playlist != null && audioService != null) {
            // Because && binds tighter than ||, the track plays when the service is stopped, or
            // when it is paused on a different list; a paused track of this list is left alone.
            // autoPlayTrack is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean checkedOut = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !checkedOut) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending request there is nothing more to do, so autoPlayPending is
                // left untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean checkedOut = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !checkedOut) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Get preferences shared by the audio activities.
    private SharedPreferences getPrefs() {
        // A preferences file shared with the other audio activities, so shuffle and repeat choices
        // carry across them.
        return getSharedPreferences("com.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference wins; without one it falls back to the playlist, then the service,
        // then SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffle = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffle == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    // Remember the scroll position of the list and the playback state of the playlist.
    private void savePlaybackPosition() {
        // Nothing is saved before the layout manager exists. NO_POSITION, when no row is fully
        // visible, is stored as 0.
        if (layoutManager != null) {
            int currentTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentTrack == RecyclerView.NO_POSITION) {
                currentTrack = 0;
            }

            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", currentTrack);
                    if (playlist != null) {
                        // The playback state is stored by enum name, together with the current
                        // index.
                        prefsEditor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes before returning, so the values are on disk before the
                    // activity pauses.
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything needed to rebuild the track info dialog and the menu state goes into the
        // bundle; the pending item is only added when present.
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken only while the dialog is shown; otherwise no scroll value is
        // written.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

    // Called when a track in the list is tapped.
    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes, for example from a row with no adapter position, are ignored.
        if (trackIndex < 0) {
            return;
        }
		// The same analytics event as the play button follows.
		playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio6254");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring is done in onCreate; this only hands on to the base class.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so a changed preference applies when the activity comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service.
        if (!serviceBound && !serviceBinding) {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // Keeps bindService's result, so a failed bind stays false and is tried again.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The receiver only listens for the service's state, text, position, track and error
            // broadcasts.
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            iFilter.addAction("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev130378.app158040.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        // Listens for the result broadcasts of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        // Handle broadcasts from the PlaylistManager service.
        if (playlistManagerReceiver == null) {
            // Listens for every outcome of the playlist manager; each receiver is registered at
            // most once, since onStop resets the fields to null.
            IntentFilter iFilter = new IntentFilter(
                    "com.mivorio.dev130378.app158040.Radio6254.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.mivorio.dev130378.app158040.Radio6254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mivorio.dev130378.app158040.Radio6254.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.mivorio.dev130378.app158040.Radio6254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mivorio.dev130378.app158040.Radio6254.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
            }
        }

        // Sync the button states with the state reported by the service if we're bound.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Undoes onStart in reverse: save, cancel background work, unbind, unregister, and drop
        // cached views.
        super.onStop();

        // Save the playlist before releasing resources.
        if (playlistExpandable && !Radio6254_PlaylistManager.isSaving(this)) {
            // Only expandable lists are saved, and not while a save is already running.
            savePlaylistToFile();
        }

        if (cacheUpdateTask != null) {
            // Cancelling interrupts the task; its loops check isCancelled and onPostExecute skips
            // the redraw.
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinds even while still connecting, as unbindService also drops a bind that has not
        // connected yet.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again later, so a fresh view tree after recreation is used.
        trackTitleView = null;
        seekBar = null;

        // Ends any refresh progress, since its completion broadcast can no longer arrive once the
        // receiver is gone.
        stopRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position and playback state even if the process is
        // later killed.
        savePlaybackPosition();

        configurationChanging = false;
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and releases the item and the service reference before the
        // activity goes away.
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists refresh: an EXPANDED status expands from resources again, a SAVED
        // one reloads the file with the one-day max age.
        if (playlistExpandable) {
            // The ad helper is reset before the refresh.
            AdHelper.reset();
            PlaylistStatus status = Radio6254_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Refresh from embedded resources.
                refreshPlaylistFromResources();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Refresh from local storage.
                startPlaylistLoad(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change before handing on to the base class.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same content layout once the delayed load fires.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the info dialog from the trackInfo fields each time it is shown; for the progress
        // dialog it starts the matching fetch.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    textView.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ?
                            getString(R.string.track_has_no_title) : trackInfoTitle);
                }

                // Show artist info if found.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section, with its heading, divider and text, is hidden whole when its value
                // is null or empty and shown when it has text. Album, year, stream statistics and
                // description below follow the same rule.
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Show album info if found.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Show year info if found.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Show Shoutcast info if found.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Show description if found, and restore the scroll position.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted, so it runs after the new text has been laid out
                        // and the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
            }

            return;
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // Preparing the progress dialog starts the fetch for the pending item. Live streams
            // use StreamInfoTask, assets AssetInfoTask and all other items RemoteInfoTask.
            final AudioItem item = pendingAudioItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // For a live stream whose URI differs from lastBadHtml, stream info is
                    // fetched; otherwise the dialog opens at once with StreamInfo.empty().
                    if (isNewTrackInfoHtml(item.uri)) {
                        pendingAudioItem = item;
                        TrackInfoListener listener =
                                new TrackInfoListener() {
                                    @Override
                                    public void onTrackInfo(StreamInfo result) {
                                        showTrackInfo(item, result);
                                    }
                                };
                        // The task is kept so cancelling the progress dialog or destroying the
                        // activity can stop it.
                        pendingTrackInfoTask = new StreamInfoTask(listener);
                        pendingTrackInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingAudioItem = item;
                // For non-stream items the fetched song title becomes the description when it is
                // non-empty; otherwise the item's own description is used.
                TrackInfoListener listener =
                        new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final StreamInfo info) {
                                final String result = info == null ? null : info.getSongTitle();
                                pendingTrackInfoTask = null;
                                pendingAudioItem = null;

                                // Hide the progress dialog and show the track info.
                                if (handler != null) {
                                    // The listener may run off the main thread, so the dialog
                                    // change is posted to the handler.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                                            String desc = result != null && result.length() > 0 ?
                                                    result : item.description;

                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = desc;

                                            // A new dialog always opens scrolled to the top.
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };
                if (item.isAsset()) {
                    pendingTrackInfoTask = new AssetInfoTask(listener);
                    try {
                        // Asset paths are relative to the playlist folder when one is set.
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; with no
                        // folder the uri is used unchanged.
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            url = folder + "/" + url;
                        }
                        AssetFileDescriptor descriptor = getAssets().openFd(url);
                        pendingTrackInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTrackInfoTask = null;
                        pendingAudioItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                trackInfoTitle = item.title;
                                trackInfoAlbum = "";
                                trackInfoArtist = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;

                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item has its info fetched from its URI.
                pendingTrackInfoTask = new RemoteInfoTask(listener);
                pendingTrackInfoTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item the progress dialog is only closed, and an analytics error is
            // recorded.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                });
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // A new view is inflated on each creation and kept for onPrepareDialog to fill.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog by OK or by cancel clears the flag, so it is not
                            // reopened after recreation.
                            showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                            }
                        }).create();
            }
            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch and clears the pending item, so a recreated activity
                // does not start it again.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    if (pendingTrackInfoTask != null) {
                        pendingTrackInfoTask.cancel(true);
                        pendingTrackInfoTask = null;
                        pendingAudioItem = null;

                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Turns a live-stream result into dialog contents: the item title with the current song
     * appended, the stream statistics in their own section, and the item description.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Ensure that no subsequent configuration change will attempt to regenerate it.
        pendingTrackInfoTask = null;
        // Cleared at once, so a configuration change does not restart a fetch that has already
        // finished.
        pendingAudioItem = null;

        // Hide the progress dialog and show the track info.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                String desc = "";
                // Lines are joined with the system line separator.
                String crlf = System.getProperty("line.separator");
                // StreamInfo.empty() is compared by identity, so only that exact object, or null,
                // counts as no info.
                if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                    // No stream info could be found.
                    trackInfoTitle = item.title;
                }
                else {
                    if (streamInfo.getSongTitle().length() == 0) {
                        trackInfoTitle = item.title;
                    }
                    else {
                        // Example: title "Station" and song "Song" give "Station", two line
                        // separators, then "Song".
                        trackInfoTitle = item.title + crlf + crlf + streamInfo.getSongTitle();
                    }

                    // streamStatus 0 selects the offline string and any other value the online
                    // one; listener counts and bitrate fill the other lines.
                    String status = getString(streamInfo.streamStatus == 0 ? R.string.metadata_status_offline :
                            R.string.metadata_status_online);
                    String listeners = getString(R.string.metadata_current_listeners,
                            streamInfo.currentListeners, streamInfo.uniqueListeners);
                    String peak = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                    String max = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                    String br = getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    desc = status + crlf + listeners + crlf + peak + crlf + max + crlf + br;
                }

                trackInfoAlbum = "";
                trackInfoArtist = "";
                trackInfoYear = "";
                // The statistics go into the stream section, while the item description keeps its
                // own section.
                trackInfoShoutcast = desc;
                trackInfoDescription = item.description;

                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
                // The analytics label depends on whether the URI differs from lastBadHtml.
                Analytics.trackEvent("Radio", "Show Track Info",
                        isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private boolean isNewTrackInfoHtml(String htmlUri) {
        // A null URI counts as not new, as does one equal to lastBadHtml.
        return htmlUri != null && !htmlUri.equals(lastBadHtml);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if permission is now granted, the request that was
        // waiting goes on to the storage permission step; otherwise it is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetRingtone(pendingPermissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install, so no check is
        // needed.
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and, for ringtones only, a device with telephony. The first failure shows a toast and
     * returns.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ?
                playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Type 1 is RingtoneManager.TYPE_RINGTONE; notification and alarm sounds skip this
        // telephony check.
        if (!isCellularNetwork() && ringtoneType == 1 /* ringtone */) {
            // Can't be done for non-cellular devices.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The item, its folder and the type are handed to SetRingtoneService, which reports back
        // through local broadcasts.
        Intent sendIntent = new Intent(this, SetRingtoneService.class);
        sendIntent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
        sendIntent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        sendIntent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(sendIntent);
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        // Maps RingtoneManager types 1, 2 and 4 to labels; any other value throws
        // IllegalArgumentException.
        int resId = 0;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);

    }

    private void updatePlaybackUi() {
        // Only updates for this activity's list, so another list playing in the service does not
        // change these controls.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is taken from the service only when no title view is cached, as after
                // onStop or playTrack.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                // A position of -1 shows as "0:00".
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                // Start updating the progress indicator.
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first keeps a single update chain running, even when this is called
                    // several times.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Select a track and ask the service to play it.
    private void playTrack(int trackIndex) {
        // The selection moves even when the service is not bound, so the list highlights the
        // chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // Playback is only requested when the adapter has an item at the index and the service is
        // bound.
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Cleared so the next updatePlaybackUi reads the new track's title from the service.
            trackTitleView = null;
            // With no connection, binding with the same intent hands the work to
            // onServiceConnected, which updates the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    // Set the current track.
    private void setTrackTitle(String itemText) {
    	// The text is stored before the view is looked up, so it survives even when the view is
    	// missing and is saved in onSaveInstanceState.
    	statusText = itemText;
    	
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(itemText);
        }
    }

    // Updates the position display once per second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs once a second while playing, reposting itself on the seek bar when there is one
            // and on the time view otherwise. A position of -1 shows "0:00", and the chain ends
            // when the service stops playing.
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setTimeText(String timeText) {
        // The time view is found lazily and kept.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    // Handle a change in the status of the player.
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this list, so another activity's
            // playback does not change this screen.
            if (!isPlayingThisPlaylist()) {
                // Someone else is playing something -- ignore it.
                return;
            }

            if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE"));
                intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                switch (playbackState) {
                    // Playing: refresh the controls, show pause, and stop the blinking with the
                    // time left visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        // Stopped: reset the bar and time and show play; the title is blanked
                        // unless it is the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
						// Don't overwrite the "no track" text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
                        break;

                    // Preparing: show the new track's text at once and reset the position while
                    // loading.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;

                    // Paused: show play and blink the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change so the row indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0, shown as "0:00".
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String channelText = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; while stopped, other text is replaced by
                // an empty string unless the current status is already no_track.
                if (channelText == null || channelText.length() == 0) {
                    channelText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // Don't overwrite the "no track" text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        channelText = "";
                    }
                }
                setTrackTitle(channelText);
            }
            else if ("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean valueOn) {
        // Pause shows only while this list is playing; otherwise play shows. Exactly one of the
        // two is visible when both exist.
        boolean newState = valueOn && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(newState ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (newState) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Whether the service is playing this activity's playlist.
    private boolean isPlayingThisPlaylist() {
        // Matches only when both exist and the playlists compare equal under isSameAs.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    // =========== Ringtone ============
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // ============ Audio Cache ===============

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // Whether the cached file with the given name exists.
    private boolean cachedFileExists(String fileName) {
        // False when the service is unbound or the name is null or empty; otherwise it checks the
        // path the service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Brings the cache service's records for each track in line with the disk and the player. A
     * cached flag is dropped when the file is gone or the network is unavailable, queued downloads
     * are started, and the playing track's state is set. onPostExecute redraws the list when
     * anything changed.
     */
    final class UpdateCacheTask extends AsyncTask<Object, Object, Object> {
        Radio6254 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Reads the activity's fields from the background thread.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean available = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Player states are only touched when the service plays this list.
                    boolean updateAll = playlist.isSameAs(activity.audioService.getPlaylist());
                    // Only use the service's current item if it is playing this playlist.
                    AudioItem currentItem = updateAll ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop stops early once the task is cancelled.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only URIs the cache service already tracks are changed; untracked
                            // tracks can still get a player state below.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached file stays flagged only while the network is available
                                // and the file exists.
                                if (cacheItem.cached) {
                                    // Remove the flag if the file is no longer available.
                                    if (!(available && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download is flagged cached if its file is there,
                                    // otherwise it is set back to NONE; either way the list
                                    // changed.
                                    if (available && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from the CacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only when downloads are allowed and
                                // the item is downloadable and not a live stream.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                // Any other "playing" track is now stopped.
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!updateAll || !isCurrentItem)) {
                                    // Any other track still marked PLAYING or STREAMING is set to
                                    // STOPPED, because only the current item can be playing.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused; when neither, it is skipped unchanged.
                            if (updateAll && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service only the cached flags are brought in line; a tracked
                    // item counts as changed unless it is flagged cached and the file is there, or
                    // it is unflagged and not DOWNLOADED.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (available && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (available && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Returns whether anything changed, which decides the redraw.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A redraw happens only for an uncancelled task that changed something and while the
            // list view still exists.
            if (!isCancelled() && (Boolean) result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    // Make the service's playlist state consistent with a newly loaded playlist and hand it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Copies the service's current track and playback state onto a newly loaded list, then
        // makes the service use the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.checkState();
                // When the service's list differs from the current one, it is left alone unless it
                // describes the same list as the new one. In that case the current index is
                // carried over.
                if (!playingPlaylist.matches(playlist)) {
                    if (!playingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = playingPlaylist.getCurrentIndex();
                    // If the service's index is -1 or points at a different item than it is
                    // playing, the playing item is looked up in the new list, first as an item and
                    // then by URI.
                    if (index == -1 || !AudioItem.areSame(playingPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a list, so the new list
                // shows the right play or pause state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // ============ Playlist Manager =============
    // Receives the results of the playlist manager service.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app158040.Radio6254.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field changes, since it compares the service's
                // list with the old playlist.
                boolean replaceService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Repeat carries over from the old list, and shuffle comes from getShuffleMode, so
                // loading does not reset them.
                Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist newPlaylist = Radio6254_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Syncing first carries the service's current track into the new list before
                    // the adapter shows it.
                    syncServicePlaylist(playlist);

                    updateAdapter();

                    // A loaded list is saved straight back to its file.
                    savePlaylistToFile();

                    if (replaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Controls and time blinking are refreshed, as onServiceConnected does.
                    updatePlaybackUi();

                    // Make sure the time/position indicator is displayed correctly.
                    if (audioService != null && isPlayingThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app158040.Radio6254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so one is built from the resource arrays instead.
                refreshPlaylistFromResources();
            }
            else if ("com.mivorio.dev130378.app158040.Radio6254.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as PLAYLIST_LOADED but without saving here, since the expand request
                // already asks the manager to save afterwards; the progress ends either way.
                boolean replaceService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist newPlaylist = Radio6254_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    if (replaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            }
            else if (!"com.mivorio.dev130378.app158040.Radio6254.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app158040.Radio6254.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status name from the error broadcast; valueOf throws for a name not in
                // PlaylistStatus. Only an expand error ends the refresh progress.
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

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

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        // Each entry's id is the track index, and its group selects the action: 6 info, 1
        // ringtone, 2 notification sound, 3 alarm sound, 4 share.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem selectedAudioItem = playlist.getItem(trackIndex);
            if (selectedAudioItem != null) {
                menu.setHeaderTitle(selectedAudioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with telephony.
            if (ringtoneAllowed && isCellularNetwork()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by onCreateTrackMenu; -1 is left to the
        // superclass.
        int trackIndex = item.getItemId();
        // An id of -1 is left to the base class; any other id is read as a track index.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only sets the pending item and shows the progress dialog; onPrepareDialog
        // starts the fetch.
        if (groupId == 6) {
            // Track info.
            if (playlist != null) {
                AudioItem selectedAudioItem = playlist.getItem(trackIndex);
                if (selectedAudioItem != null) {
                    selectedAudioItem.type.isLiveStream();
                    pendingAudioItem = selectedAudioItem;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // When settings cannot be written, the system screen opens first and
                    // onActivityResult continues the request.
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(RINGTONE_PERMISSION_REQUEST_CODE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, trackIndex);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(NOTIFICATION_PERMISSION_REQUEST_CODE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, trackIndex);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(ALARM_PERMISSION_REQUEST_CODE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, trackIndex);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareAllowed) {
                    // Shares the track's text, or a theme label when that text is empty; a missing
                    // playlist or item shows a toast instead.
                    Intent shareIntent = null;
                    int errorRes = 0;
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.getItem(trackIndex);
                        if (selectedAudioItem != null) {
                            String text = buildNowPlayingText(selectedAudioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            errorRes = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        errorRes = R.string.error_no_playlist;
                    }
                    if (errorRes != 0) {
                        Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case 11:
                // Download the track and play it when done.
                if (playlist != null) {
                    AudioItem selectedAudioItem = playlist.getItem(trackIndex);
                    if (selectedAudioItem != null && selectedAudioItem.isDownloadable()
                            && !selectedAudioItem.type.isLiveStream()) {
                        // Queues a download whose finish fires a PendingIntent that plays the
                        // track. That intent carries the playlist id, the manager prefix, the
                        // title, and a PendingIntent that reloads the saved playlist. Each
                        // PendingIntent gets its own request code from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedAudioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio6254_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio6254_PlaylistManager.createLoadIntent(this, "Radio6254_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // The bound cache service queues the download directly; without it the
                            // same request goes out as a DOWNLOAD intent with auto play.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(selectedAudioItem.uri, false, true,
                                        playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI",
                                        selectedAudioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio6254");
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:
                // Download the track.
                if (playlist != null) {
                    AudioItem selectedAudioItem = playlist.getItem(trackIndex);
                    if (selectedAudioItem != null && selectedAudioItem.isDownloadable()
                            && !selectedAudioItem.type.isLiveStream()) {
                        // Downloads without playing, through the bound service if there is one,
                        // otherwise through a DOWNLOAD intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedAudioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(
                                "com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI",
                                selectedAudioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it the selection falls through
                // and still returns true.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedAudioItem = playlist.getItem(trackIndex);
                    if (selectedAudioItem != null) {
                        audioCacheService.cancelDownload(selectedAudioItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                // Plays the track with the same analytics as a tap.
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio6254");
                return true;

            case 16:
                // Pause and stop only apply to the track the service is playing from this list.
                if (audioService != null && playlist != null &&
                        (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                        (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 18:
                // Clear the playback position.
                if (audioService != null && playlist != null) {
                    // For the playing track the player is reset too; for others only the stored
                    // progress is set to 0. True is returned from here only after a redraw.
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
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
                // Delete the cached file.
                if (playlist != null) {
                    AudioItem selectedAudioItem = playlist.getItem(trackIndex);
                    if (selectedAudioItem != null) {
                        // Deletes the cached copy through the bound service, or by a DELETE intent
                        // when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(selectedAudioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                                "com.mivorio.dev130378.app158040.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI",
                                selectedAudioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Handled entries whose conditions fail still end up here and return true.
        return true;
    }

    // Build the "listening to" text for sharing a track.
    private String buildNowPlayingText(AudioItem selectedAudioItem) {
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", then a
        // space and the URI if it is shareable, all wrapped in the listening_to string. With no
        // title only the URI is used, and an empty result stays empty.
        String text = "";
        if (selectedAudioItem != null) {
            String title = selectedAudioItem.title;
            if (title != null && title.length() > 0) {
                String artist = selectedAudioItem.artist;
                String album = selectedAudioItem.album;
                String year = selectedAudioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                if (selectedAudioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += selectedAudioItem.uri;
                }
            }
            else {
                String url = selectedAudioItem.uri;
                if (url != null && url.length() > 0) {
                    text = selectedAudioItem.uri;
                }
            }
        }

        // Only non-empty text is wrapped, so callers can test for an empty result.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    // Used when setting an item as a ringtone.
    private void requestStorageAndSetRingtone(int requestCode, int trackIndex) {
        // The request and track are kept so a rationale dialog or a permission result can finish
        // the job later.
        pendingPermissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal a rationale dialog is shown first; OK asks for the
            // permission, Cancel or dismissing drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // User pressed OK. Request the permission.
                                    ActivityCompat.requestPermissions(Radio6254.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // User declined. Do nothing.
                                    pendingPermissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                default:
                                    pendingPermissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // Request the storage permission directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            // The permission result comes back in onRequestPermissionsResult.
            return;
        }

        // Already granted.
        switch (requestCode) {
            // With permission already granted the request code selects the RingtoneManager type,
            // and the pending values are cleared.
            case RINGTONE_PERMISSION_REQUEST_CODE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_PERMISSION_REQUEST_CODE:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The pending values are kept while the system settings screen is open.
        pendingPermissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User pressed OK. Open the system settings screen.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen opens on this app's own package entry.
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev130378.app158040"));
                                // The result comes back in onActivityResult with
                                // REQUEST_CODE_WRITE_SETTINGS.
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // User declined. Do nothing.
                                pendingPermissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingPermissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener alertListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, alertListener)
                .setNegativeButton(android.R.string.cancel, alertListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On a grant the track index kept by requestStorageAndSetRingtone is used; the pending
        // values are cleared in every case, granted or not.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Devices without telephony report PHONE_TYPE_NONE.
    private boolean isCellularNetwork() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as cellular; only PHONE_TYPE_NONE counts as no
        // telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is on, the item is always shown as an action with the share icon; otherwise
        // it is removed.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable lists, and progress asked for earlier starts
        // now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class builds the rest of the menu.
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    // Show the refresh progress, or remember to do so once the menu item exists.
    private void startRefreshProgress() {
        // With the item present, its action view is expanded at once; otherwise the request is
        // kept for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        }
        else {
            refreshProgressPending = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items this method handles return true; the rest go to the base class.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Save the playback position and refresh the playlist from the resources.
                savePlaybackPosition();
                // The position is saved first so it survives the list being rebuilt from
                // resources.
                refreshPlaylistFromResources();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio6254");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // Repeat entries need a playlist; without one the base class gets the item.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                // The shuffle entries change the mode and then still pass the item to the base
                // class.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.share: {
                String sharedText = "";
                // While the player is active, shares its now-playing text and the current item's
                // URI when that URI is shareable. Otherwise the selected track's text is shared,
                // and a theme label is used when nothing was found.
                if (audioService != null && audioService.isActive()) {
                    // The player is active. Share what it is playing.
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Not playing. Share the selected track.
                    AudioItem selectedAudioItem = playlist.getCurrentItem();
                    sharedText = buildNowPlayingText(selectedAudioItem);
                }

                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);

                startActivity(shareIntent);
                break;
           }

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        } else {
            return true;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffle, String msg) {
        // Update this in the service as well.
        if (playlist != null) {
            // The mode is set on both this list and the service's list, then saved so
            // getShuffleMode picks it up later.
            playlist.shuffleMode = shuffle;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
        }

        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("PLAYLIST_MODE", shuffle.name());
                settingsEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String msg) {
        if (audioService != null) {
            // Repeat goes to the service, to this list and to the shared preferences under
            // "REPEAT_MODE".
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor settingsEditor = prefs.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("REPEAT_MODE", repeat.name());
                settingsEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void showToast(String msg) {
        if (msg == null || msg.length() == 0) {
            return;
        }

        // The Toast is created once and its text is replaced for each message.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColorSwatch, int secondaryColorSwatch) {
        // Draw the background color behind the transport buttons here.
        if (primaryColorSwatch != -1) {
            // A swatch of -1 means none; otherwise it colors the controls' background.
            toolbarColor = primaryColorSwatch;
            LinearLayout playerControls = (LinearLayout)findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColorSwatch);
    }

    private void applyThemeColors(int secondaryColorSwatch) {
        // -1 selects the toolbar theme's text color; a swatch overrides it.
        if (secondaryColorSwatch == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        }
        else {
            primaryColor = secondaryColorSwatch;
        }

        // The accent starts equal to the primary color and becomes the theme's secondary text
        // color when the toolbar theme resolves.
        accentColor = primaryColor;

        // Derive the accent color from the toolbar theme.
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            int color = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
            accentColor = color;
        }

        // Play, pause and stop icons and the title and time text all take the primary color.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView)findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        // Called by the base class to set the layout that holds the list, the controls stub and
        // the ad area.
        setContentView(R.layout.audio_main);
    }


}
