/*
 * Shows a radio playlist as a list with play, pause and stop controls, and drives playback through
 * a bound AudioService while a bound AudioCacheService keeps track of downloads. The list is built
 * straight from resource arrays, or, when those arrays must be expanded, comes from
 * Radio5360_PlaylistManager. That manager is sent load, expand and save intents and answers with
 * local broadcasts that PlaylistManagerReceiver handles. Both services are bound and the three
 * local receivers registered in onStart, and onStop undoes each step. Once connected, the activity
 * and the service can share one Playlist object, and AudioServiceReceiver, progressUpdater and the
 * blinker keep the title, time and buttons in step with the service.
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

public class Radio5360 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * Private preferences file read through getPrefs. It holds the chosen shuffle mode under
     * PLAYLIST_MODE and the repeat mode under REPEAT_MODE. The list scroll position goes to
     * getPreferences instead, which is a separate per-activity file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app158040.AudioActivity";

    /**
     * Ids for showDialog. DIALOG_TRACK_INFO shows the gathered details, and
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose onPrepareDialog starts the lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu
    private static final int PENDING_RINGTONES_REQUEST_CODE = 1;
    /**
     * These values are both the type argument of setAudioAs and the request code passed to
     * requestPermissions, so onRequestPermissionsResult can tell which sound was asked for. They
     * share the values 1 to 3 with the ring, notification and alarm menu groups.
     */
    private static final int PENDING_NOTIFICATIONS_REQUEST_CODE = 2;
    private static final int PENDING_ALARMS_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * waiting ringtone action.
     */
    private static final int EDIT_WRITE_SETTINGS_REQUEST = 50;

    /**
     * Group ids for row context-menu entries. onCreateTrackMenu adds each entry with this group as
     * the action and the row position as the item id, so onContextItemSelected reads the action
     * from getGroupId and the row from getItemId. In this class onCreateTrackMenu adds groups 1,
     * 2, 3, 4 and 6.
     */
    private static final int CONTEXT_ITEM_RING = 1;
    private static final int CONTEXT_ITEM_NOTIFICATION = 2;
    private static final int CONTEXT_ITEM_ALARM = 3;
    private static final int CONTEXT_ITEM_SHARE = 4;
    private static final int CONTEXT_ITEM_TRACK_INFO = 6;
    private static final int CONTEXT_ITEM_ACTION_PLAY = 11;
    private static final int CONTEXT_ITEM_ACTION_DOWNLOAD = 12;
    private static final int CONTEXT_ITEM_ACTION_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_ITEM_ACTION_PLAY_NOW = 14;
    private static final int CONTEXT_ITEM_ACTION_TOGGLE_PIN = 15;
    private static final int CONTEXT_ITEM_ACTION_PAUSE = 16;
    private static final int CONTEXT_ITEM_ACTION_STOP = 17;
    private static final int CONTEXT_ITEM_ACTION_RESET = 18;
    private static final int CONTEXT_ITEM_ACTION_DELETE = 19;

    /**
     * Keys in the activity's getPreferences file that savePosition writes. In this class only
     * LIST_INDEX_KEY is read back, by updateList, to restore the scroll position.
     */
    private final static String LIST_INDEX_KEY = "listIndex";
    private final static String PLAYER_STATE_KEY = "playerState";
    private final static String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * File the playlist manager is told to load from, save to and expand into. It is also used for
     * the reload intent attached to pending play requests.
     */
    private static final String PLAYLIST_FILENAME = "Radio5360_playlist.json";
    /**
     * Name given to each PlaylistExpander built here, so a list built from arrays and a list built
     * for expansion carry the same name.
     */
    private static final String PREFS_PLAYLIST_KEY = "Radio5360/radio_playlist_158040_130378_5360";

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares it. isParentReachable asks it whether the "material" parent
     * can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    private int toolbarColor;
    private String statusText;
    /**
     * Taken from the binder in playbackConnection and cleared only in onDestroy, so it can stay
     * set after onStop has unbound. Callers test it for null before use.
     */
    private AudioService audioService;

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * onStart sets this from the return value of bindService, and the connect callback sets it
     * again. audioCacheService stays null until that callback arrives and is cleared again in
     * onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass that reconciles cache records. It is started on each cache-service connect
     * and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    private View trackInfoView;
    /**
     * The trackInfo text fields hold what the track-info dialog shows. onSaveInstanceState stores
     * them and onCreate reads them back so the dialog can be refilled after recreation.
     * trackInfoItem is the row whose details are being fetched: it is set when a lookup starts and
     * cleared when the lookup ends or is cancelled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * Task that is fetching details. Cancelling the progress dialog cancels it, and so does
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares an item's uri with this value, and a live stream whose uri equals it is
     * shown without fetched details. It is saved and restored with the instance state, and
     * volatile makes a write on one thread visible to reads on other threads.
     */
    volatile String lastBad7Html;

    /**
     * True when the resource arrays must be expanded by the playlist manager. It decides whether
     * onStop saves the list and whether onRestart reloads the list or expands it again.
     */
    private boolean playlistExpandable;
    /**
     * Asks for row 0 to be played once both the list and the service are ready. onServiceConnected
     * and updateList clear it once they have served it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the refresh menu item exists. onCreateOptionsMenu
     * then expands the item. The flag is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes the item
     * when this is false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be open. The dialog's OK button and its cancel
     * both clear it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The list the adapter shows. After the service connects it may be the same object the service
     * plays, so index and mode changes made here also reach the service.
     */
    private Playlist playlist;
    private TrackInfoTask metadataTask;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not resolved yet. onCreate fills it from ThemeColors, and it selects the label used
     * in the default share text.
     */
    int accentColor = -1;
    /**
     * -1 in both fields means no ringtone action is waiting. setAudioAs and requestWriteSettings
     * fill them, and the permission and activity results read them and then clear them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Colors applyColors uses to tint the controls. The starting values are replaced there once a
     * toolbar theme or a swatch color is available.
     */
    private int textColor = -536870913;
    private int secondaryTextColor = -536870913;

    /**
     * serviceBound turns true on connect. serviceBindRequested marks a bindService call whose
     * connect may not have arrived yet, so onStart does not bind twice and onStop knows it must
     * unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches for the ringtone, notification, alarm and share row entries. onCreateTrackMenu adds
     * an entry only when its switch is on, and onContextItemSelected checks the switch again
     * before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the next blink tick applies; the blink runnable flips it after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity on the main thread, so runnables posted to it run there. It
     * removes the progress dialog and opens the result dialog.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;
    /**
     * Row to start once the list and the service are ready, taken from the AutoPlayTrack extra on
     * a fresh start. -1 means none, and the code that serves the request sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it stores the service, redraws the controls and
     * reconciles playlists: a matching list in the service is adopted, and an empty service is
     * given ours. Autoplay requests come last because they need the service to hold the list.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder, and the service is read through its
            // serviceReference; any other binder type makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateControls();

            // If the audio service was paused, blink the time instead of showing it steadily.
            if (audioService != null && isPlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {

                // The service can outlive the activity, so on reconnect it may still hold a list
                // it received earlier.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service is playing something. If it is the same list,
                    // adopt the service's copy of it.
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's object makes later index and mode changes here
                        // act on the list being played. The adapter is moved to the same object so
                        // the rows show the service's state.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, so hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack wins over autoPlayPending. Once the track is started both are
                // cleared and the method returns, so row 0 is not started as well.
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

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it points the service at its data files and
     * starts a CacheSyncTask, which needs audioCacheService set first because doInBackground reads
     * it from the activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.prefetch("Radio5360_cache.dat");

            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so it has to be
            // set before execute.
            cacheTask.activity = Radio5360.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // With audioCacheService null, the row actions send intents to the cache service
            // instead of calling it directly.
            cacheBound = false;
            audioCacheService = null;
            metadataTask = null;
        }
    };

    /**
     * BlinkController calls this on each tick. With blinkVisible false the first tick hides the
     * time and sets the flag to true, and the next tick shows it and sets it back to false, so the
     * time flashes while playback is paused. stopBlinking and onStop force the time visible again
     * because blinking can stop on either phase.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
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

    /**
     * Shows the service's position and posts itself again after 1000 ms while the service is
     * playing, so the chain ends once playback stops. It posts on the seek bar once one has been
     * found and on the time view otherwise, and onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 is shown as 0:00, but the seek bar still receives -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Sets up the controls and the list and restores the saved fields. The playlist is then
     * obtained on one of three paths: a load request sent to the manager, a build straight from
     * resource arrays, or, while the manager is already loading, waiting for its broadcast.
     * Binding the services is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio5360_activity_title);

        // The controls come from a ViewStub. setInflatedId(View.NO_ID) lets the inflated layout
        // keep its own id, and the stub is hidden when inflation returns nothing.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and given this activity as its click listener; onClick
        // tells the buttons apart by view id.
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

        // Configure the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to its items never change the list
        // view's own size, so it can skip measuring itself again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ThemeColors.getAccentColor(this);
        }

        boolean needRestoredTrackInfo;

        // Reads back what onSaveInstanceState wrote. A pending lookup item alone is enough to
        // treat the track-info dialog as needing to be restored.
        if (savedInstanceState != null) {
            needRestoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needRestoredTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needRestoredTrackInfo = true;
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
                // The last status line goes straight back into the title view.
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needRestoredTrackInfo = false;
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a recreated activity does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not loading, the arrays decide between asking the manager to load
        // the list and building it here.
        if (!Radio5360_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio5360_track_types, R.array.Radio5360_track_files);

            // Playlist needs to be loaded.
            if (playlistExpandable) {
                // Playlist needs to be expanded by playlist manager.
                needRefreshAction = true;
                // When the track-info dialog is neither open nor being restored, the load accepts
                // a saved list up to 86400000 ms (24 hours) old; otherwise maxAge is 0.
                long maxAge = !showingTrackInfo && !needRestoredTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Arrays that need no expansion become the list right here, with the same name,
                // source, modes and id that refreshPlaylist gives an expansion, and the list is
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PREFS_PLAYLIST_KEY;
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Radio5360_track_files,
                        R.array.Radio5360_track_titles,
                        R.array.Radio5360_track_descriptions,
                        R.array.Radio5360_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                updateList();
            }
        } else {
            // Playlist was saved so PlaylistManager is already in EXPANDED state.
            if (savedInstanceState == null) {
                // The two flags are recomputed only on a fresh start, and the chained assignment
                // sets both of them. After recreation both come from the saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio5360_track_types, R.array.Radio5360_track_files);
            }

            // If the PlaylistManager is still expanding, we show the progress indicator.
            if (Radio5360_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current rotation is kept only when the default display is available.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyColors take the text color from the toolbar theme instead of from
        // a swatch.
        applyColors(-1);
    }

    @Override
    protected void setContentView() {
        // Layout that holds the controls stub, the list and the ad container that onCreate looks
        // up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same container as onCreate once the delayed load is signalled.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio5360_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A bgColor of -1 leaves the background of the control panel as it is. The text color is
     * passed on, and applyColors uses it unless it is also -1.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls_panel = (LinearLayout) findViewById(R.id.music_controls);
            if (controls_panel != null) {
                controls_panel.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * Chooses the control text color, derives a secondary color from it and tints the icons and
     * texts. For example, applyColors(-1) in a theme without toolbar_theme keeps the current
     * textColor, and secondaryTextColor then equals that color.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            // Color not passed in so look for a toolbar_theme to get the text color.
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            this.textColor = textColor;
        }

        secondaryTextColor = this.textColor;
        int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryTextColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.textColor);
        }

        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the chosen color.
            imgView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        imgView = (ImageView) findViewById(R.id.stop);
        if (imgView != null) {
            imgView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The share item is pinned to the bar when enabled and removed otherwise. The refresh item
     * stays only when needRefreshAction is set; its reference lets showRefreshAction expand it,
     * and a request made before the menu existed is served here through startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items handled here. Every other item goes to super, whose answer is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is stored first, because after expansion updateList replaces the
            // list and scrolls back to the stored row.
            case R.id.refresh:
                savePosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio5360");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            // With a service track, the share text is listening_to with the now-playing text,
            // unless that text is empty or equals no_track, plus the current item's uri when it is
            // shareable. For example, now-playing "Song" with shareable uri u gives
            // listening_to("Song"), a space and u. Otherwise the list's current item is used, and
            // an empty result becomes listening_to with the theme label.
            case R.id.share:
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = getNowPlayingText(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle cases leave handled false, so super.onOptionsItemSelected also receives
            // the item and its answer is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop goes to the service as a startService intent, so the service handles it through
            // its command path.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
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

    /**
     * Routes control taps by view id. Play, pause and stop go to the service only when it is
     * connected; previous and next move the local list when the service is not playing it.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Gives the service the current list and asks it by intent to play the list's
                // current index, or 0 without a list, with player type 3.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio5360");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // If the service plays our list, the step is sent to the service. Otherwise only
                // the local index moves and the rows are redrawn, and with no list a toast says
                // so.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Reads through getShuffleMode, so a saved preference wins over the list's own
                // mode when deciding which way to toggle.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing list
                // or mode as OFF, and each step shows its toast.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Ignores negative positions such as RecyclerView.NO_POSITION; any other row is played and
     * logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio5360");
    }

    /**
     * Adds nothing for an invalid row. The header is the item's title, and the track-info entry
     * appears only when the item exists. The ringtone entry also needs hasPhone, and each entry's
     * item id carries the row position.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhone()) {
            menu.add(CONTEXT_ITEM_RING, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(CONTEXT_ITEM_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(CONTEXT_ITEM_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(CONTEXT_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles row context actions. The action comes from the group id and the row from the item
     * id, and any group not listed falls through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // NO_POSITION (-1) means the item was not created with a row position, so it is passed to
        // super.
        int position = menuItem.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(menuItem);
        }

        boolean playbackStarted = false;

        switch (menuItem.getGroupId()) {
            // Ringtone, notification and alarm share one flow. With write-settings access,
            // setAudioAs moves on to the storage permission; without it, the user is first sent to
            // the settings screen and onActivityResult resumes the action.
            case CONTEXT_ITEM_RING:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAudioAs(PENDING_RINGTONES_REQUEST_CODE, position);
                    } else {
                        requestWriteSettings(PENDING_RINGTONES_REQUEST_CODE, position);
                    }
                }
                break;

            case CONTEXT_ITEM_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAudioAs(PENDING_NOTIFICATIONS_REQUEST_CODE, position);
                    } else {
                        requestWriteSettings(PENDING_NOTIFICATIONS_REQUEST_CODE, position);
                    }
                }
                break;

            case CONTEXT_ITEM_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAudioAs(PENDING_ALARMS_REQUEST_CODE, position);
                    } else {
                        requestWriteSettings(PENDING_ALARMS_REQUEST_CODE, position);
                    }
                }
                break;

            // Builds the share text from the row with getNowPlayingText and falls back to
            // listening_to with the theme label; a missing list or row shows a toast instead.
            case CONTEXT_ITEM_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String content = getNowPlayingText(item);
                            if (content.length() == 0) {
                                content = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Stores the row for onPrepareDialog, which starts the lookup when the progress dialog
            // is shown.
            case CONTEXT_ITEM_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Only downloadable rows that are not live streams qualify. The cache service
            // downloads the row and then fires a pending PLAY intent carrying the index, player
            // type 3, list id, manager prefix, title and a pending reload of the playlist file.
            case CONTEXT_ITEM_ACTION_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio5360_PlaylistManager.getNamePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", title);
                        }
                        // Each PendingIntent gets a new request code from RequestCodes.next(), so
                        // it is a separate entry rather than a match for an earlier one with the
                        // same shape.
                        Intent loadIntent = Radio5360_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null pending intent stops the action with a toast, and the item still
                        // counts as handled.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Download the track and start playing it when it is ready.
                        if (audioCacheService != null) {
                            // When bound, the cache service is called directly. Otherwise the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY true, which
                            // starts the cache service if it is not running.
                            audioCacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        playbackStarted = true;
                    }
                }
                break;

            // Same as above but without autoplay: the file is only downloaded.
            case CONTEXT_ITEM_ACTION_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case CONTEXT_ITEM_ACTION_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Play-now and toggle-pin both just play the row.
            case CONTEXT_ITEM_ACTION_PLAY_NOW:
            case CONTEXT_ITEM_ACTION_TOGGLE_PIN:
                playTrack(position);
                playbackStarted = true;
                break;

            // Pause and stop act only when the service plays this list and the row is its current
            // one; on any other row they do nothing.
            case CONTEXT_ITEM_ACTION_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_ITEM_ACTION_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // When the row is the service's current one, the player is reset and the row's saved
            // progress set to 0. For any other row only the progress is cleared, which needs the
            // cache service. The rows are redrawn when a reset happened.
            case CONTEXT_ITEM_ACTION_RESET:
                if (audioService != null && playlist != null) {
                    boolean didReset = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        didReset = true;
                    } else if (audioCacheService != null) {
                        // The audio service is not managing the list.
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        didReset = true;
                    }

                    if (didReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the row's file from the cache, either directly or through a DELETE intent.
            case CONTEXT_ITEM_ACTION_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Only the two paths that start playback are logged.
        if (playbackStarted) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio5360");
        }
        return true;
    }

    /**
     * Runs each time a dialog is shown. For the info dialog it copies the trackInfo fields into
     * the inflated view and hides each section's heading, line and text when the field is null or
     * empty. For the progress dialog it starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // trackInfoView is set in onCreateDialog, which runs before the first prepare of this
            // dialog.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out,
                        // when the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Four outcomes. A live stream whose uri differs from lastBad7Html gets a
            // StreamInfoTask, and any other live stream opens the info dialog at once with empty
            // info. An asset gets an AssetInfoTask on its file descriptor, and any other item gets
            // a RemoteInfoTask on its uri. infoTask keeps the running task so cancel can stop it.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask downloader = new StreamInfoTask(listener);
                        infoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                        return;
                    }
                    // Show the dialog without stream details.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(StreamInfo info) {
                        showTrackInfo(item, info);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask artworkLoadTask = new AssetInfoTask(listener);
                    infoTask = artworkLoadTask;
                    try {
                        // Assets may live in the playlist's audio folder.
                        String url = item.uri;
                        String folderName = playlist != null ? playlist.folder : null;
                        // For example, folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null
                        // or empty folder leaves the uri as it is.
                        String path = folderName != null && !"".equals(folderName) ? folderName + "/" + url : url;
                        artworkLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        // If the asset cannot be opened, the lookup is dropped and the progress
                        // dialog removed. The removal is posted so it runs after the current
                        // showDialog call has finished.
                        ex.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask trackInfoLoadTask = new RemoteInfoTask(listener);
                infoTask = trackInfoLoadTask;
                trackInfoLoadTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed in the same posted way and
            // the failure is logged.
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
    }

    /**
     * Each dialog is built once per id until removeDialog is called. The info dialog keeps its
     * view in trackInfoView for onPrepareDialog and onSaveInstanceState, and its OK and cancel
     * clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent because the AlertDialog supplies its own container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running lookup, forgets the item and removes the dialog, so
                // the next request builds a fresh one. With no task running, cancel only closes
                // it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Records the action and the row. If WRITE_EXTERNAL_STORAGE is granted the sound is set and
     * the record cleared; otherwise the permission is requested with the type as request code,
     * after a rationale when the system wants one. For example, type 2 on row 5 requests code 2,
     * and a grant then sets row 5 as the notification sound.
     */
    private void setAudioAs(int type, int position) {

        pendingPermissionType = type;
        pendingPermissionTrack = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case PENDING_RINGTONES_REQUEST_CODE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PENDING_NOTIFICATIONS_REQUEST_CODE:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PENDING_ALARMS_REQUEST_CODE:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio5360.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
    }

    /**
     * Settings.System.canWrite exists from API 23 (M) on, so older releases skip the check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // Before Marshmallow the WRITE_SETTINGS permission needs no runtime grant.
            return true;
        }
    }

    /**
     * Records the action and asks for confirmation. OK opens this app's page of the
     * manage-write-settings screen with EDIT_WRITE_SETTINGS_REQUEST, while Cancel, back or
     * dismissing the dialog clear the record.
     */
    private void requestWriteSettings(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app158040"));
                        startActivityForResult(intent, EDIT_WRITE_SETTINGS_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * The request code equals the setAudioAs type. A grant sets the recorded row, while a denial
     * or an empty result does nothing, and the record is cleared in every case, including codes
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PENDING_RINGTONES_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PENDING_NOTIFICATIONS_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PENDING_ALARMS_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Access is checked again on return instead of trusting resultCode. When it is granted and a
     * record is waiting, setAudioAs runs again and now moves on to the storage permission; when it
     * is denied the record is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EDIT_WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setAudioAs(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Counterpart of the restore block in onCreate, whose key names must match these. The scroll
     * offset is read from the live dialog only while that dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        state.putString("LastBad7Html", lastBad7Html);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the list scroll position whenever the activity leaves the foreground, and clears
     * retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Marks that a configuration change is keeping this instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * When the list is expandable, the manager's status decides what happens: EXPANDED starts a
     * new expansion, SAVED loads the file if it is at most 86400000 ms old, and other states
     * change nothing. The ad state is reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio5360_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds both services and registers the three local receivers, each guarded so a second start
     * without a stop does not repeat it, and onStop undoes each step. updateControls draws what is
     * known now, and the connect callback draws again once the service arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // The START intent with player type 3 is used for binding, and BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev130378.app158040.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, so cacheBound stays
            // false and the next onStart tries again.
            cacheBound = bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Only broadcasts sent through LocalBroadcastManager within this process reach these
        // receivers.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app158040.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // Listen for results of setting a ringtone.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Listen for results of loading and expanding playlists.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache pass,
     * unbinds, and unregisters the receivers. It also stops blinking and progress updates with the
     * time left visible, drops the title and seek bar references so they are looked up again, and
     * collapses the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is already saving avoids starting a second write of
        // the same file.
        if (playlistExpandable && !Radio5360_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A completed or still pending binding is unbound, and both flags are then reset so the
        // next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Cleared here because onServiceDisconnected is not called on an unbind we request
        // ourselves.
        audioCacheService = null;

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

        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels a running lookup and drops the service reference; the binding itself was already
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Starts an expansion. A list built without tracks, carrying this activity's name, modes and
     * id, becomes the manager's current list, and the resource array ids go out with
     * SAVE_AFTER_EXPANDING set. The result arrives as PLAYLIST_EXPANDED, where the manager's
     * current list replaces ours.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio5360.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio5360_PlaylistManager.class);

        Playlist.PlaylistExpander pendingPlaylist = new Playlist.PlaylistExpander(this);
        pendingPlaylist.name = PREFS_PLAYLIST_KEY;
        pendingPlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
        pendingPlaylist.shuffleMode = getShuffleMode();
        pendingPlaylist.repeatMode = Playlist.RepeatMode.OFF;
        pendingPlaylist.id = getClass().getName();
        Radio5360_PlaylistManager.setCurrentPlaylist(pendingPlaylist.build());

        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio5360_track_files);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio5360_track_titles);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio5360_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio5360_track_types);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Puts playlist into the adapter, creating the adapter on the first call, scrolls to the
     * stored row and serves a waiting autoplay request. For example, autoPlayTrack 2 while the
     * service is paused on another list plays row 2; while it plays, or is paused on this list,
     * the request is simply dropped.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        // A later call reuses the adapter so the list view keeps its state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio5360));
        } else {
            // Re-use the adapter
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to previous position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // The stored row comes from savePosition, and 0 is used when nothing is stored.
        if (prefs != null) {
            int listPosition = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        // The test reads isPreparing() || (isPaused() && !sameList), because && binds tighter than
        // ||.
        if (playlist != null && audioService != null) {
            // Start playing if the service needs a playlist or is paused on another list.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without any request the method returns here and leaves autoPlayPending as it is.
                if (!autoPlayPending) {
                    return;
                }

                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * True when the service exists and its list matches ours. The controls and
     * AudioServiceReceiver use this to tell whether the service's state belongs to this screen.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Selects the row first. Only when the adapter yields an item and the service exists does it
     * hand the list over and send PLAY for the index. If the binding has dropped it binds again
     * with the same intent and leaves the controls to the connect callback; otherwise it redraws
     * them now.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playback = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playback.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", index);

            startService(playback);
            // Clearing the title view lets updateControls write the new track's title, since it
            // sets the title only when this reference is null.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playback, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * A null uri is never new. Any other uri is new unless it equals lastBad7Html, and a null
     * lastBad7Html makes every non-null uri new.
     */
    private boolean isNewHtml(String htmlHash) {
        return htmlHash != null && !htmlHash.equals(lastBad7Html);
    }

    /**
     * Asks the cache service for the full path of a stored file name and checks the disk. It
     * returns false without the service or with a null or empty name.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Reuses a single Toast, so quick messages replace each other instead of queueing; empty or
     * null messages are ignored.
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
     * Both buttons share one click listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Acts only when the service plays our list. With a track it sets the title when the title
     * view has been cleared, shows the time, and when playing restarts progressUpdater on the time
     * view, removing it first so only one chain runs. Without a track it shows 0:00, and the
     * buttons follow isPlaying.
     */
    private void updateControls() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText keeps the last title so it can be saved and compared with no_track, and the view
     * is looked up lazily.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause shows only while the service plays our list.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Needs the time view, since the blinker may have left it invisible.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar lazily and sets it and the time back to zero.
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
     * Called by the lookup listeners, and directly for streams shown without details. It clears
     * the pending lookup at once, then on the main thread replaces the progress dialog with the
     * info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        trackInfoItem = null;

        if (handler == null) {
            return;
        }

        // Details are filled in on the handler's thread, so the dialog work happens where the
        // views live.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // StreamInfo.empty() is compared by reference. Without details, the title is the
                // item's title and the stream section is empty, so it stays hidden.
                if (info == null || info == StreamInfo.empty()) {
                    // For example, item "Station" with song "Hit" gets the title "Station", two
                    // line separators and then "Hit"; without a song the title is just "Station".
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {

                    String nl = System.getProperty("line.separator");

                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    StringBuilder shoutcastBuf = new StringBuilder();
                    // A streamStatus of 0 reads as offline and any other value as online, followed
                    // by current and unique listeners, peak, maximum and bitrate, one per line.
                    shoutcastBuf.append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                    shoutcastBuf.append(nl);

                    shoutcastBuf.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                    shoutcastBuf.append(nl);
                    shoutcastBuf.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                    shoutcastBuf.append(nl);
                    shoutcastBuf.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                    shoutcastBuf.append(nl);
                    shoutcastBuf.append(getString(R.string.metadata_bitrate, info.bitrate));

                    trackInfoShoutcast = shoutcastBuf.toString();
                }

                // Artist, album and year are set empty so their sections stay hidden, and the
                // description comes from the item.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;

                showDialog(DIALOG_TRACK_INFO);

                // Logs whether the item's uri counts as new according to isNewHtml.
                Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
        });
    }

    /**
     * Looks up the time view lazily, so it works after onStop has cleared other view references.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the row is valid, the row
     * is not a live stream, and a phone exists for TYPE_RINGTONE. Each failure shows a toast
     * naming the sound type. When all checks pass, SetRingtoneService receives the item, the
     * list's folder and the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist playlist = this.playlist;
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent setRingtone = new Intent(this, SetRingtoneService.class);
                setRingtone.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
                setRingtone.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtone.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setRingtone);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share line. With title "T", artist "A", album "B" and year "Y" it gives "T (A, B,
     * Y)". Without an artist, album and year it gives "T (B, Y)". With no metadata it gives "T".
     * The url is appended after a space when the item shows it. A row without a title uses its url
     * alone. A non-empty result is passed through the listening_to string.
     */
    private String getNowPlayingText(AudioItem currentItem) {
        String title = "";
        if (currentItem != null) {
            String currentTrackTitle = currentItem.title;
            String artist = currentItem.artist;
            String album = currentItem.album;
            String year = currentItem.year;

            if (currentTrackTitle != null && currentTrackTitle.length() > 0) {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = currentTrackTitle + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title = title + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                } else {
                    title = currentTrackTitle;
                }
                if (currentItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title = title + currentItem.uri;
                }
            } else {
                String currentTrackUrl = currentItem.uri;
                if (currentTrackUrl != null && currentTrackUrl.length() > 0) {
                    title = currentItem.uri;
                }
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : title;
    }

    /**
     * Throws for any other type, so only the three RingtoneManager types may be passed in.
     */
    private String getRingtoneLabel(int ringtoneType) {
        int id;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Order: the saved preference, then the list's mode, then the service's mode, then SEQUENTIAL.
     * For example, with nothing saved and a list set to SHUFFLE the result is SHUFFLE. valueOf
     * needs the stored text to name a constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to our list and to the service's list, which may be the same object, and
     * stores its name; commit writes it synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Remember user's choice
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, our list gets it directly, and it is stored
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Remember user's choice
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the manager a LOAD request for PLAYLIST_FILENAME with maxAge as MAX_AGE_MILLISECS. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver start
     * an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio5360.PlaylistManager.action.LOAD", null,
                this, Radio5360_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item when the menu exists. Before that it sets startProgressWhenReady so
     * onCreateOptionsMenu expands the item later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the item and clears the deferred request, so a menu created later does not expand
     * it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Hands the list to the manager through setCurrentPlaylist and then sends SAVE, so the manager
     * reads the list from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio5360.PlaylistManager.action.SAVE", null,
                this, Radio5360_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio5360_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * For example, with rows 3 onward fully visible it stores 3, and with no fully visible row it
     * stores 0. When a list exists it also stores the list's playback state and current index.
     */
    private void savePosition() {
        if (layoutManager == null) {
            return;
        }
        int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (topPosition == RecyclerView.NO_POSITION) {
            topPosition = 0;
        }

        // Save position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_KEY, topPosition);
                if (playlist != null) {
                    editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                    editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the
     * service's current track selected when it plays the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no list in the service, the new list is handed over without any index work.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds this very object, only the playback state is
                // copied.
                if (servicePlaylist != newPlaylist) {
                    // A service list that does not match leaves the service untouched, and the
                    // method returns before setPlaylist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if the item there is the service's current
                    // item. Otherwise the current item is searched in the new list with indexOf
                    // and then by uri. For example, index 4 with the current item now at row 2
                    // selects row 2.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index that is not found or is out of range leaves the new list's own
                    // current index.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copying the state lets the rows show whether the current track is playing or
                // paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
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
     * Handles the manager's broadcasts. LOADED and EXPANDED replace our list with the manager's
     * current one, NOT_LOADED starts an expansion, and an expansion error collapses the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The decision is made before playlist is replaced, so it compares the service's
                // list with the old list.
                boolean shouldAutoPlay = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    shouldAutoPlay = true;
                }

                // Repeat is carried over from the previous list (OFF without one) and the shuffle
                // mode is re-read for every loaded list, so the values stored inside the loaded
                // list are replaced.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the list over through a static getter, not through the intent.
                Playlist parsedPlaylist = Radio5360_PlaylistManager.getCurrentPlaylist();
                if (parsedPlaylist != null) {
                    playlist = parsedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateList();
                    // The loaded list is saved back at once with the modes just applied.
                    savePlaylist();

                    // audioService is non-null here because shouldAutoPlay required it.
                    if (shouldAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateControls();

                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file leads to a fresh expansion.
                refreshPlaylist();
            } else if ("com.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldAutoPlay = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    shouldAutoPlay = true;
                }

                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist parsedPlaylist = Radio5360_PlaylistManager.getCurrentPlaylist();
                if (parsedPlaylist != null) {
                    playlist = parsedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // No save here, because refreshPlaylist asked the manager to save after
                    // expanding.
                    updateList();

                    if (shouldAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is collapsed even when the manager had no list to hand over.
                hideRefreshAction();

            } else if ("com.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant. Only an expansion error collapses
                // the progress, since expansion is what shows it.
                String code = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (code != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(code);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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

    /**
     * Keeps the title, time and buttons in step with the service's broadcasts, and drops any
     * broadcast while the service plays a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                // Broadcast for a different list.
                return;
            }

            if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);

                // STATE must name a PlaybackState constant; a missing extra is null, and valueOf
                // throws NullPointerException on it.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // On stop the title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row can show the current
                // track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is updated only after it has been found; the time text is always
                // set.
                if (seekBar != null) {
                    int seek = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    setTimeText(TimeFormatter.format(seek));
                } else {
                    int seek = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seek));
                }
            } else if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text while the service is stopped and the
                // title is not no_track becomes empty. Otherwise the text is shown as it is.
                String text = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
            } else if ("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line.
                String errorText = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTitleText(errorText);
                }
            }
        }
    }

    /**
     * Runs off the main thread and brings cache records in line with the files on disk and with
     * the service. Cached entries lose their flag when their file is missing or useCache is false;
     * DOWNLOADED entries get the flag, or NONE when the file is absent. QUEUED entries download
     * when allowed, and stale PLAYING or STREAMING marks become STOPPED. onPostExecute redraws the
     * rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio5360 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean madeProgress = false;
            // With no list or no cache service the pass does nothing and reports no change.
            if (currentPlaylist != null && activity.audioCacheService != null) {

                boolean useCache = NetworkState.isAvailable();
                boolean enableDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean sameList = currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list the current item is AudioItem.empty(),
                    // and since sameList is false no row is treated as the current one.
                    AudioItem currentItem = sameList
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String audioUrl = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            // Rows the cache service does not track are skipped by the record
                            // checks, but the current-row check below still runs.
                            if (activity.audioCacheService.isTracked(audioUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
                                if (cacheItem.cached) {
                                    // Unpin items whose cached file is gone.
                                    if (!(useCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(audioUrl, false);
                                        madeProgress = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(audioUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    madeProgress = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                if (enableDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING
                                        || cacheItemState == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !sameItem)) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current one is reset to STOPPED.
                                    activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.STOPPED);
                                    madeProgress = true;
                                }
                            }
                            // The current row's record follows the service: STREAMING or PLAYING
                            // while it plays and PAUSED while it is paused.
                            if (sameList && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState newItemState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemState(audioUrl, newItemState);
                                    madeProgress = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.PAUSED);
                                    madeProgress = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached flag and the DOWNLOADED state are
                    // reconciled. continue skips rows that are already consistent, so they do not
                    // count as changes.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String audioUrl = item.uri;
                            if (activity.audioCacheService.isTracked(audioUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
                                if (cacheItem.cached) {
                                    if (useCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(audioUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(audioUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                madeProgress = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed because this AsyncTask is raw and returns Object.
            return new Boolean(madeProgress);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean madeProgress = (Boolean) result;
            // A cancelled pass leaves the views untouched.
            if (!isCancelled() && madeProgress && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
