/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * while a bound AudioCacheService keeps a download record for each item. onStart binds both
 * services and registers three local broadcast receivers; onStop saves an expandable playlist,
 * cancels the cache sync task, unbinds and unregisters everything. The playlist is either built at
 * once from packaged resource arrays or loaded or expanded by Radio136594_PlaylistManager, whose
 * broadcasts replace the in-memory playlist and merge the service's current track and state into
 * it. Context-menu choices lead through permission dialogs to SetRingtoneService, to cache
 * download or delete intents, or to a track-info dialog filled by background tasks. Shuffle and
 * repeat choices are written both to the playlists and to shared preferences.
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

public class Radio136594 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackMenuListener {
    private static boolean firstRun = true;

    // Track status text
    private String statusText;

    /**
     * One static helper shared by every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached, passing the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    // Cache service
    private AudioCacheService audioCacheService;
    /**
     * Set from the return value of bindService in onStart and again when the connection arrives.
     * It is cleared in onStop and onServiceDisconnected, so the next onStart binds again.
     */
    private boolean cacheBound;
    private CacheSyncTask serviceTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started each time the cache service connects and cancelled in onStop, so a sync never
     * outlives the binding it reads from.
     */
    private CacheSyncTask cacheTask;

    /** Handles Audio Cache Service events. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Track info stuff
    int defaultColor = -1;
    /**
     * Inflated anew each time the track-info dialog is created. onPrepareDialog fills its rows and
     * onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description, in pixels. It is reset to 0 whenever new info is shown,
     * saved only while the dialog is open, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Field values of the track-info dialog. They are kept in the instance bundle so a recreated
     * activity can refill the dialog. A null or empty value hides that field's heading, divider
     * and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info lookup is in progress. It is saved as a parcelable, and a restored non-null
     * value makes onCreate ask for a playlist with maximum age 0.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared once a result has been shown.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Uri of the last live stream whose info lookup returned no result. isNewTrackInfo refuses
     * that uri, so the same stream is not queried again until another one fails.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    // For pending ringtone access requests.
    private int pendingPermissionType = -1;
    /**
     * With pendingPermissionType, this carries one ringtone, notification or alarm request across
     * the settings screen and the permission dialogs. -1 means nothing is pending, and both are
     * reset on every way out of the chain.
     */
    private int pendingTrackIndex = -1;

    private boolean playlistExpandable;
    /**
     * Asks for the first track to play once the service and playlist are ready. onCreate sets it
     * to false, and it is cleared after it is used.
     */
    private boolean autoPlayFirst;

    /** The main playlist */
    private Playlist playlist;

    /**
     * Carries all events from the audio service, the ringtone service and the playlist manager;
     * these are process-local broadcasts, not system-wide ones.
     */
    private LocalBroadcastManager broadcastManager;

    // Playback Service //////////////////////////////////////////////////////////////////////////////

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once and reused, so a new message replaces the text of the toast already on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;

    /** Color to use for text and icons shown on the transport bar. */
    private int foregroundColor = 0xDFFFFFFF;

    /**
     * Starts equal to the foreground color. applyToolbarColor replaces it with the toolbar theme's
     * secondary text color when that theme attribute resolves.
     */
    private int tintColor = 0xDFFFFFFF;

    private int toolbarColor;

    // The service controlling audio playback.
    private AudioService audioService;
    /**
     * serviceBound is set only when the connection arrives, while serviceBinding is set as soon as
     * bindService is issued. onStart skips binding if either is true, and onStop unbinds if either
     * is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Flags determining what actions are allowed for items in the playlist.
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * The refresh action found in the inflated menu, or null when the menu has no refresh item.
     * refreshProgress holds a request to show progress until this item exists.
     */
    private MenuItem refreshItem;
    private boolean refreshProgress;
    /**
     * True when the playlist can be expanded. onCreateOptionsMenu keeps the refresh item only
     * then. The value is restored from the bundle on recreation.
     */
    private boolean needRefreshAction;

    /**
     * Toggled on every blinker tick, so the time text alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, marking a stop that
     * is part of a configuration change.
     */
    private boolean retainingConfig;

    /** Handles Audio Service events. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is dropped unless the service's playlist is the same as this
            // activity's, so playback started from another screen does not repaint these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // A state change redraws the title, the buttons, the blinking and the progress, and
            // then redraws the whole list, since each row's play or pause image depends on the
            // state.
            if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");

                intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);

                // Set player state
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the extra is missing.
                switch (state) {
                    // While preparing, the buttons are drawn as if playing, so pause shows during
                    // buffering. The seek bar and time restart at zero.
                    case Preparing:
                        if (audioService != null) {
                            final String title = audioService.getNowPlayingText();
                            setTitleText(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // When stopped, the title is blanked unless it already shows the no-track
                    // string, so that message stays readable.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // updatePlaybackUi restarts the once-a-second progress updater; it only runs
                    // while the service reports that it is playing.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Pausing shows the play button and starts the blinker on the time text; any
                    // later state change stops it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Notify adapter of change since the play/pause image is dependent on it
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position defaults to 0 when the extra is missing. Without a seek bar
                // only the time text follows the position.
                if (seekBar != null) {
                    // Position has changed, update UI
                    final int seekPos = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    final int seekPos = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }

            } else if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no-track string. Non-empty text is still
                // overridden while the service is stopped, following the rule in the comment
                // below.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // A stopped player clears the text unless it is already showing "no track"
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTitleText(text);

            } else if ("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message. A null message leaves the
                // title as it was.
                final String message = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /** Handles Audio Service events. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Connection to the audio playback service. */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // service. get() can return null, and every later use checks audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // The UI is drawn before the playlists are reconciled. updatePlaybackUi does nothing
            // when the service plays some other playlist.
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                final Playlist serverPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes the activity's playlist. A
                // different non-empty playlist in the service is left alone.
                if (serverPlaylist != null && serverPlaylist.size() != 0) {
                    if (playlist.isSameAs(serverPlaylist)) {
                        // Same playlist, so switch to the instance managed by the audio service.
                        playlist = serverPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final AudioListAdapter trackAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (trackAdapter != null) {
                            trackAdapter.setPlaylist(serverPlaylist);
                        }
                    }
                } else {
                    // There is no playlist in the service, so set it from the one loaded here.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track index from the starting intent wins over autoPlayFirst. Both are
                // cleared, so a later reconnection does not start playback again, and the return
                // skips the first-track branch.
                if (autoPlayTrack >= 0) {
                    // Start playing immediately
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    // Start playing immediately
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    // Cache Service ///////////////////////////////////////////////////////////////////////

    /** Connection to the audio cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            // Switches the service to audio_cache.dat and prefetches this screen's own cache file
            // before the sync task starts, so the task reads cache records for this playlist.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.prefetch("Radio136594_cache.dat");

            // A new task runs on every connection. It is given this activity before execute(),
            // since doInBackground reads the playlist and services through that field.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio136594.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // serviceTask is cleared here, while the running cacheTask is cancelled in onStop.
            cacheBound = false;
            serviceTask = null;
        }
    };

    // Events //////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio136594_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /** Blinks the current time while playback is paused. */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The blinker does nothing while the time view has not been looked up yet. Otherwise
            // each tick shows or hides the view and then flips blinkOn.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The seek bar. Is NULL when there is no visible seek bar and the
     * the time_current text view is used.
     *
     * @see #currentTimeView
     */
    private SeekBar seekBar;

    /** The current time for playback. Can also be used for blinking text. */
    private TextView currentTimeView;

    /** The playing track's title. Is used to display current status text. */
    private TextView trackTitleView;

    /**
     * The transport buttons live in the inflated radio_controls layout. They are looked up lazily
     * wherever they are needed and stay null if the layout lacks them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * A Handler made with no Looper argument runs on the thread that builds the activity, the main
     * thread here. The track-info callbacks post their UI work through it.
     */
    private final Handler uiHandler = new Handler();

    // For detecting changes to device rotation (landscape and portrait)
    private int lastRotation = -1;

    // Track to start playing automatically, taken from the starting intent.
    private int autoPlayTrack = -1;

    // Updates the playback position shown once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Nothing is drawn before the service connects, and the runnable then stops
            // rescheduling itself until a state change posts it again.
            if (audioService == null) {
                return;
            }

            // The updater reschedules itself through the seek bar if there is one, and through the
            // time text otherwise.
            if (seekBar != null) {
                final int position = audioService.getPosition();
                // A position of -1 marks a stream with no known position, which is shown as 0:00.
                // Any other value is formatted by TimeFormatter.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    // Stream playback has an undefined position.
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                // Rescheduling happens only while the service is playing. On pause or stop the
                // chain ends after one last redraw.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                final int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    // Stream playback has an undefined position.
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Activity Lifecycle Events ///////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken before any receiver is registered; onStart and onStop use it to register and
        // unregister the three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio136594_activity_title);

        // Load audio controls into parent's space
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The radio controls are inflated into the music_controls stub. With NO_ID the inflated
        // root keeps the id from its own layout. If inflation yields nothing, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            final View controls = stub.inflate();
            if (null == controls) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after the stub is inflated, because findViewById cannot
        // find views of a stub that has not been inflated.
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
        // Fixed size lets RecyclerView skip a full relayout when the adapter's content changes,
        // which happens on every state broadcast.
        recyclerView.setHasFixedSize(true);

        // Layout Manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unset color. The accent color found here is later passed to
        // ThemeColors.getLabel when the share text has no track information.
        if (defaultColor == -1) {
            defaultColor = ThemeColors.getAccentColor(this);
        }

        // True when a saved pendingItem shows that an info lookup was running when the activity
        // was destroyed.
        boolean stillInitializing = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including
            // "LastBad7Html" and "GettingTrackInfo", or the restored values are null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                stillInitializing = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is written back to the title view at once, so the screen shows
            // the last message before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            // Restores a refresh-progress request that was still waiting for the menu, along with
            // whether the menu needs the refresh action and whether the playlist is expandable.
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // The autoplay index is read only on a fresh start. A recreated activity gets a non-null
        // bundle, so a rotation does not start playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // onServiceConnected and refreshList play the first track only while this is true; it is
        // set to false here.
        autoPlayFirst = false;

        // When the playlist manager is not already loading, this screen starts its own load or
        // builds the list. Otherwise it waits for the manager's broadcast.
        if (! Radio136594_PlaylistManager.isLoading(this)) {
            // Playlist.isExpandable decides from the track types and files arrays whether a load
            // or expand through the manager is needed.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio136594_track_types,
                            R.array.Radio136594_track_files);
            // Expandable playlists arrive later through PlaylistManagerReceiver. PLAYLIST_LOADED
            // installs the playlist, and PLAYLIST_NOT_LOADED starts an expand through
            // refreshPlaylist.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 is 86,400,000 ms, so a saved playlist up to a day old is
                // used as it stands. An age of 0 accepts no saved copy and leads to an expand.
                final long maxAgeMilliseconds =
                    ! showingTrackInfo && ! stillInitializing
                        ? 24L * 60 * 60 * 1000 // 24 hours
                        : 0; // forced expand
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // Build the playlist from the packaged resources.
                final Playlist.PlaylistExpander expander
                        = new Playlist.PlaylistExpander(this);
                // The same name and id are given by refreshPlaylist, so both ways of building the
                // playlist describe the same list.
                expander.name = "Radio136594/radio_playlist_158040_130378_136594";
                final Playlist.PlaylistExpander resources = expander.addTracks(this,
                        R.array.Radio136594_track_files,
                        R.array.Radio136594_track_titles,
                        R.array.Radio136594_track_descriptions,
                        R.array.Radio136594_track_types);
                // New playlists start with the current shuffle mode and with repeat off. The
                // repeat mode is changed later through setRepeatMode.
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.id = this.getClass().getName();
                playlist = resources.build();

                // refreshList attaches the adapter and restores the saved scroll position. It only
                // starts playback once the service has connected.
                refreshList();
            }
        } else {
            // During a running load, on a fresh start only, expandability is worked out again,
            // since no bundle holds the earlier answer. A recreated activity keeps the restored
            // values.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio136594_track_types,
                                R.array.Radio136594_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand already in progress shows the refresh progress. If the menu does not exist
            // yet, showRefreshProgress defers it.
            if (Radio136594_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad if available.
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is loaded into contentAdLayout here and again from onDelayedAdLoad.
        AdHelper.loadAd(this, adLayout);

        // The current display rotation is kept in lastRotation.
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the color from the toolbar theme. onToolbarSwatchReady
        // may later apply a color taken from the toolbar.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load the banner ad if available.
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The delayed ad load uses the same layout as onCreate.
        AdHelper.loadAd(this, adLayout);
    }

    private void updatePlaybackUi() {
        // updatePlaybackUi is called on start, on connection and after playlist changes; it draws
        // nothing for a service that is idle or playing another screen's playlist.
        if (audioService == null || ! isPlayingThisPlaylist()) {
            return;
        }

        // Current track
        if (audioService.hasTrack()) {
            // The title is refreshed only while trackTitleView is unresolved, as after playTrack
            // or onStop has cleared it. setTitleText then looks the view up again.
            if (trackTitleView == null) {
                setTitleText(audioService.getNowPlayingText());
            }

            // Time code
            final int position = audioService.getPosition();
            // -1 is the stream's unknown position and shows as 0:00, the same rule the progress
            // updater follows.
            setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

            // Playing state
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    // Any pending updater is removed before one is posted. Two chains running at
                    // once would each reschedule themselves and update more than once a second.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }

        } else {
            setTimeText("0:00");
        }

        // Play/pause image
        updatePlayPauseButtons(audioService.isPlaying());
    }

    @Override
    public void onClick(View v) {
        final Intent intent;
        final int index;
        final int id;

        // A null view is ignored. Otherwise the view's id picks the action, and every action that
        // needs the service returns when the service is not connected.
        if (v == null) {
            return;
        }

        id = v.getId();

        // Play gives the service this playlist and the fixed player type 3, then starts it with
        // the play action. The index is the playlist's current index, or 0 when there is no
        // playlist.
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            index = (playlist != null) ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", index);
            intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            startService(intent);

            getEventKey();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio136594");

        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }

            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);

        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }

            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);

        } else if (id == R.id.prev) {
            // With this playlist in the service, previous and next go to the service. Otherwise
            // only the local cursor moves, and the list is redrawn so the marked row follows.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Move to previous track
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.previous();

                    // Force redraw for change in playlist change
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);

            } else {
                // Move to next track
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Force redraw for change in playlist change
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode.
            final Playlist.ShuffleMode runningMode = getShuffleMode();
            // Only SEQUENTIAL switches to SHUFFLE. Any other mode, including null, switches to
            // SEQUENTIAL, so repeated taps alternate between the two.
            if (runningMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Cycle through all repeat modes.
            final Playlist.RepeatMode currentRepeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Each tap moves one step along OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist
            // the current mode counts as OFF, so the first tap picks ONE_TRACK.
            switch (currentRepeatMode) {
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

    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPlay;

        // Play shows unless the service is playing and its playlist is this one. Example:
        // playing=true while another screen's playlist plays gives showPlay=true. Exactly one of
        // the two buttons is visible.
        showPlay = ! playing || ! isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Updates the status text.
     *
     * @param status The new status string.
     */
    private void setTitleText(final String status) {
        // statusText is stored even when no title view exists, so onSaveInstanceState and the
        // Stopped checks still see the latest status.
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Updates the time text.
     *
     * @param time The new time string.
     */
    private void setTimeText(final String time) {
        // The time view is looked up lazily, and nothing happens when the layout lacks it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /** Resets the seek bar and the time text to the start. */
    private void resetProgress() {
        // The seek bar is looked up again here, because onStop sets it to null.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /** Starts blinking the time text. */
    private void startBlinking() {
        // The blinker is started only for the Paused state, both from the state broadcast and
        // after reconnection.
        if (blinker != null) {
            blinker.start();
        }
    }

    /** Stops blinking the time text and leaves it visible. */
    private void stopBlinking() {
        // Without a time view nothing is stopped, so the blinker keeps running until a later call
        // finds the view.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the foreground color to the transport controls.
     *
     * @param defaultColor The color to use, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColor(final int defaultColor) {
        // -1 is the sentinel for reading the color from the theme. An opaque white 0xFFFFFFFF is
        // also -1 as an int, so that color is treated as no color and the theme color is used
        // instead.
        if (defaultColor == -1) {
            // Detect color from theme
            final int attrThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // An unresolved toolbar_theme attribute (0) leaves foregroundColor at its starting
            // value 0xDFFFFFFF.
            if (attrThemeId != 0) {
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrThemeId));
            }
        } else {
            // Use the color found by caller
            foregroundColor = defaultColor;
        }

        tintColor = foregroundColor;

        // The secondary color comes from the same themed context and is given foregroundColor to
        // use when the theme has none.
        final int attrThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (attrThemeId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attrThemeId), foregroundColor);
        }

        // Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape and replaces
        // its color. The title and time text take the same color.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(foregroundColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(foregroundColor);
        }

        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Changes the playlist's order and persists it.
     *
     * @param newShuffleMode The new order of tracks.
     * @param message The string to display. This will be shown as a Toast if
     *                the string is non-empty.
     */
    private void setPlaybackOrder(final Playlist.ShuffleMode newShuffleMode,
                                  final String message) {
        // Update the playlist copy in memory. The service may have a different copy.
        if (playlist != null) {
            // The in-memory playlist and the service's playlist may be separate objects, so both
            // are changed to keep the next shuffle decision the same.
            playlist.shuffleMode = newShuffleMode;
        }

        final Playlist serverPlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;

        if (serverPlaylist != null) {
            serverPlaylist.shuffleMode = newShuffleMode;
        }

        // Change persisted shuffle mode.
        final SharedPreferences prefs = getPrefs();
        // The mode is stored by enum name under PLAYLIST_MODE. commit() writes synchronously, so
        // the value is on disk when this returns.
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        // The options-menu path passes null, so only the toolbar shuffle indicator shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Changes the repeat mode and persists it.
     *
     * @param newRepeatMode The new repeat mode.
     * @param message The string to display. This will be shown as a Toast if
     *                the string is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode newRepeatMode,
                               final String message) {
        // The repeat mode goes to the service through its setter and to the local playlist by
        // field, and is stored by enum name under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Show a toast message.
     *
     * @param message The message to show. An empty message has no effect.
     */
    private void showToast(final String message) {
        // A null or empty message shows nothing. The first call creates the toast with empty text,
        // and later calls only replace its text.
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

    /** Returns the shared preferences used to store the audio settings. */
    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes are stored in a named private file, apart from the activity's
        // own preferences that hold the list position.
        return getSharedPreferences("com.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode is taken from the local playlist first, then from the service, and is SEQUENTIAL
     * only when neither exists. A playlist whose mode is null returns null.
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

    private void savePlaybackState() {
        // The first fully visible row is saved as listIndex for refreshList to scroll back to.
        // NO_POSITION (-1) when no row is fully visible is stored as 0.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            // getPreferences uses a file private to this activity, so listIndex, playerState and
            // currentTrack do not mix with getPrefs' mode settings.
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    // Also persist the player state.
                    if (playlist != null) {
                        // The playback state is stored by enum name and the current index as an
                        // int, -1 when no track is selected.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the playback service exists and its playlist is the same as
     * this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // The playlists are compared with isSameAs rather than by identity, so an equal playlist
        // loaded separately also counts as this one.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    // Context Menu Events /////////////////////////////////////////////////////////////////////////

    // Context menu groups. The first three are also the storage permission request codes.
    private static final int TYPE_RINGTONE = 1;
    /**
     * The group id of a context-menu item selects the action, and its item id carries the track
     * index.
     */
    private static final int TYPE_NOTIFICATION_SOUND = 2;
    private static final int TYPE_ALARM_SOUND = 3;
    private static final int TYPE_SHARE = 4;
    private static final int TYPE_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are acted on in onContextItemSelected; onCreateTrackMenu here adds only
     * groups 1 to 4 and 6.
     */
    private static final int TYPE_PLAYLIST_CACHE_OPS = 11;
    private static final int TYPE_PLAYLIST_DOWNLOAD = 12;
    private static final int TYPE_PLAYLIST_DOWNLOAD_CANCEL = 13;
    private static final int TYPE_PLAYLIST_PRIMARY_OPS = 14;
    private static final int TYPE_PLAYLIST_PLAY = 15;
    private static final int TYPE_PLAYLIST_PAUSE = 16;
    private static final int TYPE_PLAYLIST_STOP = 17;
    private static final int TYPE_PLAYLIST_RESET = 18;
    private static final int TYPE_PLAYLIST_DELETE_CACHE_ITEM = 19;

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored before playTrack
        // could change the playlist cursor.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio136594");
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        // The menu is built only for a valid index. A missing item still gets a generic header and
        // the permitted actions, but no track-info entry.
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TYPE_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a device with a phone radio. Notification and alarm sounds
            // depend only on their flags.
            if (ringtoneAllowed && isPhoneDevice()) {
                // Ringtone only makes sense on devices that receive phone calls
                menu.add(TYPE_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(TYPE_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(TYPE_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(TYPE_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index;

        index = item.getItemId();
        // getItemId returns the track index given as the item id, so 0 is a valid track. Only -1
        // goes to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only pendingItem is set and the progress dialog shown here. onPrepareDialog for that
            // dialog picks the kind of lookup and starts it.
            case TYPE_TRACK_INFO:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS_INDETERMINATE_TRACK_INFO);
                    }
                }
                break;

            case TYPE_RINGTONE:
                if (ringtoneAllowed) {
                    // Setting a sound is a chain: permission to write system settings (always
                    // granted below API 23), then storage permission, then startSetRingtone.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(TYPE_RINGTONE, index);
                    } else {
                        requestWriteSettingsThenSet(TYPE_RINGTONE, index);
                    }
                }
                break;

            case TYPE_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(TYPE_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsThenSet(TYPE_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case TYPE_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(TYPE_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsThenSet(TYPE_ALARM_SOUND, index);
                    }
                }
                break;

            case TYPE_SHARE:
                if (shareAllowed) {
                    Intent messageIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // An item with neither title nor uri gives empty text, and the share
                            // then falls back to listening_to with the theme label.
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ThemeColors.getLabel(this, defaultColor));
                            }
                            messageIntent = new Intent(Intent.ACTION_SEND);
                            messageIntent.setType("text/plain");
                            messageIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (messageIntent != null) {
                        startActivity(messageIntent);
                    }
                }
                break;

            case TYPE_PLAYLIST_CACHE_OPS:
                // Download and play as soon as available.
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(index);
                    // Only downloadable items that are not live streams are cached; other items
                    // fall through without a toast.
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next().
                        // PendingIntents with equal intents and the same code are shared, so
                        // distinct codes keep each request's extras apart.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = audioItem.title;
                        // The play intent carries the index, player type, playlist id, manager
                        // prefix and title, plus a PendingIntent that loads the playlist, so the
                        // download can later start playback without this activity.
                        final Intent playIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio136594_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", title);
                        }
                        // The playlist manager loads the playlist before the audio service plays it.
                        final Intent playlistLoadIntent = Radio136594_PlaylistManager.createLoadIntent(this,
                                "Radio136594_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        // Without a PendingIntent nothing is queued. The toast reports that the
                        // audio service cannot be started.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A bound cache service queues the download directly. Otherwise the
                        // service is started with a DOWNLOAD intent carrying the uri, the autoplay
                        // flag and the play PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(
                                    audioItem.uri, false, true, playPendingIntent);
                        } else {
                            final Intent intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        getEventKey();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio136594");
                    }
                }
                break;

            case TYPE_PLAYLIST_DOWNLOAD:
                // Download only.
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        // Download-only uses the same rules as the cache case but sets no
                        // autoplay, and the unbound path sends AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            final Intent intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case TYPE_PLAYLIST_DOWNLOAD_CANCEL:
                // Cancelling needs the bound cache service; there is no intent path for it, so
                // when unbound the selection does nothing.
                if (this.playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both group ids play the selected track with the same analytics event as a row tap.
            case TYPE_PLAYLIST_PRIMARY_OPS:
            case TYPE_PLAYLIST_PLAY:
                playTrack(index);
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio136594");
                break;

            case TYPE_PLAYLIST_PAUSE:
                // Pause and stop reach the service only when it holds this playlist and the index
                // is valid. The index is checked but the command applies to whatever is playing.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isValidIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case TYPE_PLAYLIST_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isValidIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // When the service plays this playlist, the player is reset and the item's saved
            // progress is set to 0. Otherwise only the saved progress is reset, and that needs the
            // cache service.
            case TYPE_PLAYLIST_RESET:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isValidIndex(index)) {
                        // This applies to the currently active service
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        reset = true;
                    }
                    // The list is redrawn only when one of the reset branches ran. Without a bound
                    // cache service and another playlist active, nothing changes.
                    if (reset) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case TYPE_PLAYLIST_DELETE_CACHE_ITEM:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        // The bound cache service deletes the item directly. Otherwise a DELETE
                        // intent with the uri starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        } else {
                            final Intent intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Unknown group ids go to the superclass, which decides whether the selection is
            // consumed.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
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
        // Reachability of the parent screen is decided by the shared static helper.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the system write-settings screen. Whether the grant happened
        // is judged by canWriteSettings rather than by resultCode.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // Check whether permission was granted to change system settings.
            if (canWriteSettings()) {
                // The saved type and index continue the chain at the storage-permission step; if
                // either is -1 there is nothing to resume.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    // Proceed to storage permission check.
                    requestStoragePermissionThenSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                // Reset and forget it
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu items
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When the share action is visible it is forced into the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareVisible) {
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

        // The refresh item exists only for expandable playlists. A progress request made before
        // the menu existed is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            // The progress dialog stays until a task callback removes it or the user cancels it.
            // Cancelling also cancels the task and clears pendingItem.
            case DIALOG_PROGRESS_INDETERMINATE_TRACK_INFO:
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                dialog = progress;
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingItem = null;
                            // removeDialog discards the cached dialog, so the next showDialog
                            // creates it anew and runs onPrepareDialog again.
                            removeDialog(DIALOG_PROGRESS_INDETERMINATE_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);

                // The view is created per dialog instance and kept in a field, because
                // onPrepareDialog and onSaveInstanceState reach its rows through it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
                break;

            default:
                return super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded before the superclass returns the retained object; onPause clears the flag
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the task here keeps its callbacks from posting dialogs for a destroyed
        // activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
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
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id;
        boolean handled = true;

        id = item.getItemId();

        // Shuffle items are applied but left unhandled, so the superclass also receives them.
        // Repeat items are handled only when a playlist exists.
        if (id == R.id.shuffle_mode_off) {
            setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;

        } else if (id == R.id.shuffle_mode_on) {
            setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;

        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }

        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }

        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }

        } else if (id == R.id.refresh) {
            // Restart the playlist load task
            savePlaybackState();
            // savePlaybackState runs first so listIndex holds the current scroll, and refreshList
            // can scroll back there when the expanded playlist arrives.
            refreshPlaylist();

            getEventKey();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio136594");
            Analytics.trackEvent("Radio", "Refresh", null);

        } else if (id == R.id.share) {
            String message = "";
            // Share text comes from the service's now-playing text, then from the local current
            // item, and last from the listening_to label. Example: title "Jazz FM" with a
            // shareable uri gives listening_to("Jazz FM") + " " + uri.
            if (audioService != null && audioService.hasTrack()) {
                final String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        ! title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                // Append the stream address
                final AudioItem audioItem = audioService.getCurrentItem();
                // The uri is added only when the current item allows sharing its address, and a
                // space separates it from the title text.
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // With no active service track, buildNowPlayingText formats the local current item
                // instead; it returns empty text for an item with no title or uri.
                message = buildNowPlayingText(playlist.getCurrentItem());
            }
            // Empty text at this point means nothing was known about the track.
            if (message.length() == 0) {
                message = getString(R.string.listening_to, ThemeColors.getLabel(this, defaultColor));
            }

            final Intent messageIntent = new Intent(Intent.ACTION_SEND);
            messageIntent.setType("text/plain");
            messageIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(messageIntent);

        } else if (id == R.id.goto_current_track) {
            // This item always shows the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

        } else {
            handled = false;
        }

        // The superclass sees only unhandled items, and false is returned only when it does not
        // handle them either.
        if (! handled) {
            if (! super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and playlist state are saved on every pause, including pauses caused
        // by rotation.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The rows are filled only while the dialog is meant to be showing and its view
                // exists, so a dialog closed with OK is not refilled.
                if (! showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        // Localized unknown title
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description follow one rule: a non-empty
                // value shows its heading, divider and text, and an empty one hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Post handler after layout completed
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
                break;

            case DIALOG_PROGRESS_INDETERMINATE_TRACK_INFO:
                // With an item the lookup starts here: live streams use StreamInfoTask, packaged
                // assets use AssetInfoTask, and other files use RemoteInfoTask. Each result ends
                // in the track-info dialog.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // A stream whose uri failed last time is not queried again. Its dialog opens
                    // at once with empty stream info.
                    if (audioItem.type.isLiveStream()) {
                        // Download streaming information
                        if (! isNewTrackInfo(audioItem.uri)) {
                            showTrackInfo(audioItem, StreamInfo.empty());
                            break;
                        }

                        pendingItem = audioItem;

                        final TrackInfoListener streamListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final StreamInfo result) {
                                // instanceof is false for null, so a missing result marks the uri
                                // in lastBadHtml and the dialog shows only the item's own fields.
                                if (result instanceof StreamInfo) {
                                    showTrackInfo(audioItem, (StreamInfo) result);
                                } else {
                                    // Remember the failing address so it is not queried again
                                    lastBadHtml = audioItem.uri;
                                    showTrackInfo(audioItem, StreamInfo.empty());
                                }
                            }
                        };
                        // The task is stored before execute(), so a cancel from the progress
                        // dialog can reach it at once.
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        this.trackInfoLoader = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});

                    } else {
                        // Generate the track info from the file's tags.
                        pendingItem = audioItem;

                        final TrackInfoListener fileListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final StreamInfo result) {
                                trackInfoLoader = null;
                                pendingItem = null;
                                // When the task returns no info, the
                                // item itself supplies the fields, so the dialog still opens.
                                final boolean hasTags = result != null;
                                // Field updates and dialog changes are posted to uiHandler, so
                                // they run on the main thread whatever thread delivers the result.
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS_INDETERMINATE_TRACK_INFO);
                                            // Tags from the result take priority, and each field
                                            // falls back to the item's own value. The
                                            // stream-status field is always empty for files.
                                            trackInfoTitle = hasTags ? result.getSongTitle() : audioItem.title;
                                            trackInfoArtist = hasTags ? result.artist : audioItem.artist;
                                            trackInfoAlbum = hasTags ? result.album : audioItem.album;
                                            trackInfoYear = hasTags ? result.year : audioItem.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        if (audioItem.isAsset()) {
                            final AssetInfoTask itemInfoTask = new AssetInfoTask(fileListener);
                            this.trackInfoLoader = itemInfoTask;

                            try {
                                final String url = audioItem.uri;
                                // Assets are looked up under the playlist folder. Example: folder
                                // "radio" and uri "a.mp3" open "radio/a.mp3", while a null or
                                // empty folder opens "a.mp3".
                                final String assetDir = this.playlist != null ? this.playlist.folder : null;
                                final String assetFile = assetDir != null && ! "".equals(assetDir)
                                        ? assetDir + "/" + url
                                        : url;
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor, which leads to the catch below.
                                itemInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});

                            } catch (final IOException e) {
                                // On failure the dialog still opens, with the item's title and
                                // description only, because setTrackInfo with null info blanks the
                                // stream fields.
                                e.printStackTrace();
                                this.trackInfoLoader = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS_INDETERMINATE_TRACK_INFO);
                                            setTrackInfo(audioItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets have their tags read
                            // from the uri in the background.
                            final RemoteInfoTask itemInfoTask = new RemoteInfoTask(fileListener);
                            this.trackInfoLoader = itemInfoTask;

                            itemInfoTask.execute(new String[]{audioItem.uri});
                        }

                    }
                } else {
                    // Without a pending item, as after a restore that lost it, the progress dialog
                    // is removed on the next main-loop pass and the failure is logged to
                    // analytics.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showingTrackInfo = false;
                                removeDialog(DIALOG_PROGRESS_INDETERMINATE_TRACK_INFO);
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes 1 to 3 are the menu types passed to requestPermissions, and each grant
        // maps to its RingtoneManager type. A denial or an empty result does nothing.
        switch (requestCode) {
            case REQUEST_CODE_STORAGE_AUDIO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, including codes handled by the
        // superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are checked on restart. An EXPANDED status asks for a new
        // expand, and a SAVED one reloads the saved file with the one-day age limit.
        if (playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Radio136594_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle toSave) {
        super.onSaveInstanceState(toSave);

        // pendingItem is written only when a lookup is running, so a null restore means no lookup
        // is in progress.
        if (pendingItem != null) {
            toSave.putParcelable("GettingTrackInfo", pendingItem);
        }
        toSave.putString("LastBad7Html", lastBadHtml);
        toSave.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // key is absent and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                toSave.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        toSave.putString("TrackInfoTitle", trackInfoTitle);
        toSave.putString("TrackInfoAlbum", trackInfoAlbum);
        toSave.putString("TrackInfoArtist", trackInfoArtist);
        toSave.putString("TrackInfoYear", trackInfoYear);
        toSave.putString("TrackInfoShoutcast", trackInfoShoutcast);
        toSave.putString("TrackInfoDescription", trackInfoDescription);
        toSave.putBoolean("StartProgressWhenActionReady", refreshProgress);
        toSave.putBoolean("NeedRefreshAction", needRefreshAction);
        toSave.putBoolean("PlaylistIsExpandable", playlistExpandable);

        toSave.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Service
        if (! serviceBound && ! serviceBinding) {
            // The bind intent carries START with player type 3, and BIND_AUTO_CREATE creates the
            // service if it is not running.
            serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev130378.app158040.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService returns false when the service cannot be bound; cacheBound stays false
            // and the next onStart tries again.
            cacheBound = bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers. Unregistration happens in onStop().
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when its field is null. onStop
            // unregisters them and sets the fields to null, so registrations never pile up.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158040.Radio136594.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio136594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio136594.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio136594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio136594.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Called before the connection arrives this usually does nothing. onServiceConnected draws
        // the UI once the service is known.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, which
        // would race with this save.
        if (playlistExpandable && ! Radio136594_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the sync task before unbinding makes its loop leave at its next isCancelled
        // check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from services
        if (serviceBound || serviceBinding) {
            // Unbinding happens even while a bind is still pending, and both flags are reset so
            // onStart binds again.
            unbindService(playbackConnection);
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

        // Release references to views.
        trackTitleView = null;
        // The title view and seek bar are released and looked up again on next use.
        // currentTimeView is kept.
        seekBar = null;

        // Any refresh progress is collapsed, and the deferred request is dropped.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundIfAny, final int foregroundIfAny) {
        // -1 means the toolbar gave no background color, and the control bar keeps its color. The
        // foreground follows applyToolbarColor's -1 rule.
        if (backgroundIfAny != -1) {
            toolbarColor = backgroundIfAny;

            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(foregroundIfAny);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Playlist Manager ////////////////////////////////////////////////////////////////////////////

    /** Receiver for events from the playlist manager service */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();

            // Repeat and shuffle modes are read before the playlist is swapped, so a loaded
            // playlist keeps the user's choices rather than those stored with it.
            if ("com.mivorio.dev130378.app158040.Radio136594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before the swap, because afterwards the comparison would use the new
                // playlist. True when the service has no playlist or the same one.
                final boolean sameAsServerPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode newRepeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                // The manager hands over its loaded playlist through a static accessor. A null
                // playlist leaves the current list and the UI as they are.
                final Playlist newPlaylist = Radio136594_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // Adjust the current track from the server playlist.
                    mergeServerIntoMemory(playlist);

                    refreshList();

                    savePlaylist();

                    // mergeServerIntoMemory has already adjusted the new playlist. The service is
                    // pointed at it again only when it held this playlist or none.
                    if (sameAsServerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev130378.app158040.Radio136594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Expand the playlist instead.
                refreshPlaylist();

            } else if ("com.mivorio.dev130378.app158040.Radio136594.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // An expanded playlist is installed like a loaded one but not saved here, because
                // refreshPlaylist asked the manager to save after expanding.
                final boolean sameAsServerPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode newRepeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                final Playlist newPlaylist = Radio136594_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    mergeServerIntoMemory(playlist);

                    refreshList();

                    if (sameAsServerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress is hidden even when the manager returns no playlist, so the refresh
                // spinner always ends on this broadcast.
                hideRefreshProgress();

            } else if ("com.mivorio.dev130378.app158040.Radio136594.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // No action.

            } else if ("com.mivorio.dev130378.app158040.Radio136594.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The status arrives by enum name. valueOf throws for a name that is not a
                // PlaylistStatus constant, and a missing extra is ignored.
                final String statusName
                        = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // Only expand errors change the UI, by ending the refresh progress; load and
                    // save errors are ignored.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Merges the server-side playlist's position and state into the given playlist. */
    private void mergeServerIntoMemory(final Playlist newPlaylist) {
        // Merging copies the service's current track and playback state into a new playlist and
        // then makes the service use the new playlist.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        final Playlist serverPlaylist = audioService.getPlaylist();

        if (serverPlaylist != null) {
            // Playlist.checkState() is called before the server playlist is compared.
            Playlist.checkState();

            // When the service already holds this exact instance the index cannot differ, and only
            // the state copy below applies.
            if (serverPlaylist != newPlaylist) {
                if (! serverPlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // The server's index is trusted only if it points at the item the service reports
                // as current. Otherwise the item is searched for in the new playlist, first by
                // item and then by uri, and is -1 if nothing matches.
                int currentIndex = serverPlaylist.getCurrentIndex();
                if (currentIndex == -1 ||
                        ! AudioItem.areSame(serverPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    final AudioItem serverCurrent = audioService.getCurrentItem();
                    if (serverCurrent != null) {
                        currentIndex = newPlaylist.indexOf(serverCurrent);
                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOfUri(serverCurrent.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                // An index not found in the new playlist leaves its current index unchanged.
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }

            // Copy the playback state from the service.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        // This also runs when the service has no playlist at all, so the service then starts with
        // the new one.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /** Stops showing refresh progress on the refresh action. */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgress = false;
    }

    /** Shows refresh progress on the refresh action, or defers it until the action exists. */
    private void showRefreshProgress() {
        // Progress can be shown only when the refresh item exists. Otherwise the request stays in
        // refreshProgress, which survives recreation and is applied in onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }

    /** Asks the playlist manager to expand the playlist again. */
    private void refreshPlaylist() {
        // The expand request is sent to the manager class explicitly, using the application
        // context.
        final Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio136594.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio136594_PlaylistManager.class);
        // A playlist built from name, source, modes and id only is handed to the manager as its
        // current playlist before the expand starts.
        final Playlist.PlaylistExpander expander
                = new Playlist.PlaylistExpander(this);
        expander.name = "Radio136594/radio_playlist_158040_130378_136594";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio136594_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager gets resource ids, not contents, and reads the four arrays itself. It saves
        // to Radio136594_playlist.json after expanding.
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio136594_track_files);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio136594_track_titles);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio136594_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio136594_track_types);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136594_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /** Refreshes the audio items for the RecyclerView. */
    private void refreshList() {
        // The list may be refreshed from a broadcast before onCreate has found the RecyclerView,
        // and such early calls do nothing.
        if (recyclerView == null) {
            // Not ready
            return;
        }

        final AudioListAdapter adapter;

        // The adapter is created once, with this activity as its click, menu and context listener.
        // Later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio136594);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The list scrolls back to the saved listIndex, 0 when none is stored.
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay happens only with both the playlist and the service present. Otherwise the
        // request is kept until a later call.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Switch only if the chosen playlist is not already playing.
                final boolean sameServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts if the service is active, or if it is paused on another
                // playlist. When paused on this playlist the request is dropped so the user's
                // pause stands.
                if (audioService.isActive() ||
                        (audioService.isPaused() && ! sameServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                final boolean sameServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() ||
                        (audioService.isPaused() && ! sameServicePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request the method ends here, and autoPlayFirst is not touched.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Loads the playlist in the background.
     *
     * @param maxAgeMilliseconds The maximum permissible age of a loaded playlist.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        // The manager loads Radio136594_playlist.json if it is younger than the limit, and
        // otherwise reports PLAYLIST_NOT_LOADED.
        final Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio136594.PlaylistManager.action.LOAD", null,
                this, Radio136594_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136594_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        // Persist the changes.
        final Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio136594.PlaylistManager.action.SAVE", null,
                this, Radio136594_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136594_playlist.json");

        // The manager saves the playlist set as current, so it must be set before the SAVE intent
        // is sent.
        Radio136594_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /** Starts playing the track at the given index. */
    private void playTrack(final int index) {
        final AudioListAdapter adapter;

        // The local cursor moves even when the service is missing, so the list marks the chosen
        // row.
        if (playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter, whose playlist matches this one after refreshList.
        // Without an item or a service nothing is sent.
        adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null)
                ? (AudioItem) adapter.getItem(index)
                : null;

        if (audioItem == null || audioService == null) {
            return;
        }

        // The service gets this playlist and player type 3 and has its autoplay turned off before
        // the play command is sent.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // Use the service to handle playback
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing the title view makes updatePlaybackUi load the new title once the service
        // reports the track.
        trackTitleView = null;

        // If the service is not bound yet, it is bound with the same play intent, and
        // onServiceConnected draws the UI; otherwise the UI is drawn at once.
        if (! serviceBound) {
            serviceBinding = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * These codes equal TYPE_RINGTONE, TYPE_NOTIFICATION_SOUND and TYPE_ALARM_SOUND, because the
     * type itself is used as the permission request code.
     */
    private final static int REQUEST_CODE_STORAGE_AUDIO = 1;
    private final static int REQUEST_CODE_STORAGE_NOTIFICATION = 2;
    private final static int REQUEST_CODE_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * The type and index are recorded first, since every later step, including the dialog
     * callbacks, reads them from the fields.
     */
    private void requestStoragePermissionThenSet(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        // With storage permission missing, a rationale dialog comes first when the system asks for
        // one; otherwise the request goes straight out.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted. Explain first if needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType equals the type here, so
                                        // onRequestPermissionsResult gets one of the codes 1 to 3.
                                        ActivityCompat.requestPermissions(
                                                Radio136594.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Remove all pendings
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // The request code is the type; see onRequestPermissionsResult().
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted.
            switch (type) {
                // With permission already held the sound is set at once, and the pending fields
                // are cleared because no callback follows.
                case TYPE_RINGTONE:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case TYPE_NOTIFICATION_SOUND:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case TYPE_ALARM_SOUND:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /** Receives results from the ringtone service; no UI response is needed. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();

            if ("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                // No response from UI
            } else if ("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(intentAction)) {
                // No response from UI
            }
        }
    }

    /**
     * The type and index are stored before the prompt so onActivityResult can resume them after
     * the settings screen.
     */
    private void requestWriteSettingsThenSet(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        // Ask for permission to write to settings.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent permissionPageIntent;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS with a package uri opens the system
                                // screen for this app. Its return arrives in onActivityResult with
                                // code 50.
                                permissionPageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionPageIntent.setData(Uri.parse("package:com.mivorio.dev130378.app158040"));
                                startActivityForResult(permissionPageIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Remove all pendings
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void startSetRingtone(final int index, final int ringtoneType) {
        final AudioItem audioItem;

        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and a phone device for ringtones. Each failure shows its own toast and stops.
        final String state = Environment.getExternalStorageState();
        if (! Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)
                    ),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        audioItem = playlist.isValidIndex(index)
                ? playlist.getItem(index)
                : null;

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams have no file to copy, so the toast names the sound type the user chose.
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType)
                    ),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed on devices without a phone radio; only the
        // ringtone is refused there.
        if (! isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService gets the item, the playlist folder to find its file, and the
        // RingtoneManager type. Its results come back as broadcasts to SetRingtoneReceiver.
        final Intent ringtoneIntent = new Intent(Radio136594.this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", audioItem);
        ringtoneIntent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringtoneIntent);
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23. Older versions grant the right at install
        // time, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /** Returns true if this device can take phone calls, or if that cannot be determined. */
    private boolean isPhoneDevice() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone, so only a device that reports
        // PHONE_TYPE_NONE is treated as having no phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getRingtoneTypeLabel(final int ringtoneType) {
        final String label;
        // startSetRingtone passes only the three RingtoneManager types, and any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onClickListener,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. The cancel
        // listener covers back presses and touches outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * A null uri and the uri that failed last are both refused, which shows the dialog without a
     * new query.
     */
    private boolean isNewTrackInfo(final String url) {
        if (url == null) {
            return false;
        }
        if (url.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The loader and pending item are cleared at once, while the dialog changes are posted to
        // the main thread.
        trackInfoLoader = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_INDETERMINATE_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The label is worked out when the runnable runs, after a failure callback may
                    // have stored this uri in lastBadHtml, so a failed lookup is logged as
                    // invalid.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /** Fills the track info fields from the item and its stream information. */
    private void setTrackInfo(final AudioItem item, final StreamInfo info) {
        final String shoutcast;
        // Example: item title "Station" and song "Tune" give "Station", two line separators, then
        // "Tune". An empty song leaves the item title alone.
        if (info != null && info != StreamInfo.empty()) {
            final String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle()
                    : item.title;
            // Online or offline comes from streamStatus being nonzero. Listener counts and bitrate
            // are filled into the format strings, one per line.
            shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newline +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
                    newline +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
                    newline +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
                    newline +
                    getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked, so the dialog hides those rows for streams and when
        // stream info is missing.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Returns the event key used for analytics. */
    private static String getEventKey() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Ids for the legacy showDialog/onCreateDialog pair; removeDialog on the progress id forces it
     * to be rebuilt for each lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_INDETERMINATE_TRACK_INFO = 3;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /** Returns true if the given path is a cached file that exists. */
    private boolean isCachedFile(final String path) {
        // The path is checked through the cache service's getCachedPath, so the check needs the
        // bound service and a non-empty name.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /** Builds the "listening to" text for sharing an item. */
    private String buildNowPlayingText(AudioItem item) {
        // Builds the share text. Title "Song" with artist "A" and year "1999" gives "Song (A,
        // 1999)"; an album alone gives "Song (Album)". Stream items add the URL after a space.
        // With no title the URL alone is used, and with neither the text is empty. A non-empty
        // result is passed through the listening_to string.
        String musicNowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Info has something besides the track name
                    String extra = title + " (";
                    if (hasArtist) {
                        extra += artist;
                        if (hasAlbum) {
                            extra += ", " + album;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasAlbum) {
                        extra += album;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasYear) {
                        extra += year;
                    }
                    title = extra + ")";
                }

                // The title is never empty here, so a shareable uri always follows it after a
                // single space.
                if (item.hasShareableUri()) {
                    musicNowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    musicNowPlaying = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                musicNowPlaying = item.uri;
            }
        }

        return musicNowPlaying.length() > 0 ? getString(R.string.listening_to, musicNowPlaying) : musicNowPlaying;
    }

    /**
     * Reconciles the cache service's record of each playlist item with the files on disk and with
     * what is playing. `activity` must be set before execute(). The loop runs in doInBackground
     * and uses the activity's playlist and services as read when it starts.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be assigned before execute(). Both doInBackground and onPostExecute read the
         * activity's playlist, services and list through it.
         */
        Radio136594 activity;

        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean changed = false;
            // The playlist and both services are read once at the start, so changes during the
            // loop do not affect this pass.
            final Playlist syncPlaylist = activity.playlist;
            final AudioService syncService = activity.audioService;
            final AudioCacheService cacheService = activity.audioCacheService;

            if (syncPlaylist != null && cacheService != null) {
                // Without an available network every cached file is treated as missing; queued
                // downloads also need isDownloadAllowed to be true.
                final boolean fileCacheAllowed = NetworkState.isAvailable();
                final boolean wifiConnected = NetworkState.isDownloadAllowed();
                if (syncService != null) {
                    final boolean playingThisPlaylist = syncPlaylist.isSameAs(syncService.getPlaylist());
                    final AudioItem playingItem = playingThisPlaylist
                            ? syncService.getCurrentItem() : AudioItem.empty();
                    // Visit every item in the playlist and sync its cache state.
                    final int trackCount = syncPlaylist.size();
                    for (int index = 0; index < trackCount; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = syncPlaylist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        final String url = audioItem.uri;
                        boolean playingUrl = audioItem.isSameAs(playingItem);
                        // Only urls the cache service already tracks are reconciled; untracked
                        // items are only marked as playing or paused below.
                        if (cacheService.isTracked(url)) {
                            final CacheItem item = cacheService.getItem(url);

                            // A cached item whose file is gone, or counts as gone because the
                            // network is unavailable, loses its cached flag.
                            if (item.cached) {
                                boolean cachedFile = fileCacheAllowed &&
                                        activity.isCachedFile(item.fileName);
                                if (! cachedFile) {
                                    cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else {
                                // A DOWNLOADED item without the flag either gets the flag, when
                                // its file exists, or falls back to state NONE.
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFile = fileCacheAllowed &&
                                            activity.isCachedFile(item.fileName);
                                    if (cachedFile) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            // Start queued downloads
                            CacheItem.CacheState itemState = item.state;
                            // Queued downloads start only when NetworkState.isDownloadAllowed() is true,
                            // and never for live or non-cacheable items.
                            if (wifiConnected && itemState == CacheItem.CacheState.QUEUED) {
                                // A queued download starts only for downloadable items that are
                                // not live streams, and only while downloading is allowed.
                                if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                    cacheService.download(audioItem.uri);
                                }
                            }

                            // Stop items marked PLAYING or STREAMING that are not actually playing.
                            else if (itemState == CacheItem.CacheState.PLAYING ||
                                    itemState == CacheItem.CacheState.STREAMING) {
                                // An item still marked PLAYING or STREAMING becomes STOPPED unless
                                // it is the current item of the service playing this playlist.
                                if (! playingThisPlaylist || ! playingUrl) {
                                    cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Mark the item currently playing
                        if (playingThisPlaylist && playingUrl) {
                            // The current item is marked STREAMING or PLAYING while playing, or
                            // PAUSED while paused, even when the cache service did not track it
                            // before.
                            if (syncService.isPlaying()) {
                                final boolean streaming = syncService.isStreaming();
                                cacheService.setItemState(url, streaming ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (syncService.isPaused()) {
                                cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // No playback service, so only check that cached files still exist.
                    final int trackCount = syncPlaylist.size();
                    // Without a playback service no playing states are checked, and only the
                    // cached flags are matched with the files.
                    for (int index = 0; index < trackCount; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = syncPlaylist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        final String url = audioItem.uri;
                        if (cacheService.isTracked(url)) {
                            final CacheItem item = cacheService.getItem(url);
                            if (item.cached) {
                                boolean cachedFile = fileCacheAllowed &&
                                        activity.isCachedFile(item.fileName);
                                if (! cachedFile) {
                                    cacheService.setItemFlag(url, false);
                                    changed = true;
                                }

                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachedFile = fileCacheAllowed &&
                                        activity.isCachedFile(item.fileName);
                                if (cachedFile) {
                                    cacheService.setItemFlag(url, true);
                                } else {
                                    cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                final AudioCacheService audioCacheService = activity.audioCacheService;
            }
            final boolean result = changed;
            // The result reports whether any record changed, so onPostExecute redraws only when
            // something did.
            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the main thread, and the list is redrawn only when the task
            // was not cancelled and changed a record.
            if (! isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
