/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * caching through a bound AudioCacheService, and playlist load, expand and save work through
 * Radio83829_PlaylistManager, whose results return as local broadcasts. onCreate builds or
 * requests the playlist, onStart binds both services and registers the receivers, and onStop
 * saves, unbinds and unregisters. The local playlist and the service's playlist are reconciled
 * through matches() checks in the service connection, the receivers and syncServicePlaylist. Track
 * info is fetched behind progress dialog 3, whose prepare step starts a background task; callbacks
 * fill the trackInfo fields and open dialog 2.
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

public class Radio83829 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * -1 marks the value as not yet set; onCreate fills it once from ThemeColors.getAccentColor,
     * and the share actions pass it to ThemeColors.getLabel to build fallback share text when no
     * track text is available.
     */
    int themeId = -1;
    /**
     * Shared by every instance of this activity because it is static; isParentReachable asks it
     * whether the parent screen can be reached, using the "material" key.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private static boolean enabled = true;

    /**
     * toolbarColor is set only by onToolbarSwatchReady from a primary swatch; controlColor and
     * accentColor keep the literal starting value shown here until applyTheme replaces them, which
     * onCreate does at its end.
     */
    private int toolbarColor;
    private int controlColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * The first prefix builds the action and broadcast names exchanged with the playlist manager
     * service (LOAD, EXPAND, SAVE and the PLAYLIST_* broadcasts); the second builds the extra keys
     * placed on those intents and read back from the ERROR broadcast.
     */
    private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev130378.app158040.Radio83829.PlaylistManager.";
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.mivorio.dev130378.app158040.PlaylistManager.";
    /**
     * PLAYLIST_FILENAME is passed on every load, expand and save request and to createLoadIntent;
     * the two cache names are handed to the cache service in cacheConnection, one through
     * switchFile and one through prefetch.
     */
    private static final String PLAYLIST_FILENAME = "Radio83829_playlist.json";
    private static final String CACHE_FILENAME = "Radio83829_cache.dat";
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Only getPrefs opens this named file, which holds the shuffle and repeat modes; the list
     * index, playback state and track index keys below are written through getPreferences, the
     * activity's own preference file, by savePlaybackState and read back in refreshList.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app158040.AudioActivity";
    private static final String PREF_LAST_FIRST_ITEM = "listIndex";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_PLAYBACK_STATE = "playerState";
    private static final String PREF_LAST_TRACK_INDEX = "currentTrack";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys for the instance-state Bundle: onSaveInstanceState writes them and onCreate reads them,
     * so the track info dialog contents, a lookup in progress, the refresh flags and the status
     * text survive recreation. STATE_GETTING_INFO stores the pending AudioItem as a Parcelable,
     * not a flag.
     */
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_DIALOG = "ShowingTrackInfo";
    private static final String STATE_GETTING_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_ON_REFRESH_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Read from the launch intent only when there is no saved state, so a recreated activity does
     * not start the same track again.
     */
    private static final String EXTRA_AUTOPLAY_INDEX = "AutoPlayTrack";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * TrackMetadataCallback, LoadFailedRunnable and NoItemRunnable use the literals 2 and 3 for
     * these, so the values must stay as they are.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * REQUEST_CODE_WRITE_SETTINGS identifies the return from the system write-settings screen in
     * onActivityResult; the other three are permission request codes that also record which sound
     * is being set and are mapped to RingtoneManager types in startSetRingtoneFlow and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;

    /**
     * These flags decide which context menu entries onCreateTrackMenu adds and which groups
     * onContextItemSelected acts on; with the values shown only the Share entry and, for a
     * non-null item, the Track info entry are added. shareMenuShown controls the share item in the
     * options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * Context menu entries carry one of these as their group id and the playlist position as their
     * item id; onContextItemSelected switches on the group first.
     */
    private static final int GROUP_CONTEXT_MENU_RINGTONE = 1;
    private static final int GROUP_CONTEXT_MENU_NOTIFICATION = 2;
    private static final int GROUP_CONTEXT_MENU_ALARM = 3;
    private static final int GROUP_CONTEXT_MENU_SHARE = 4;
    private static final int GROUP_CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * These codes are compared against getGroupId() in the nested switch of onContextItemSelected,
     * so their values must not collide with the GROUP_CONTEXT_MENU values 1 to 4 and 6; 11 to 19
     * keeps them apart.
     */
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD_THEN_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_START_AT = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;

    /**
     * Set from the binder in playerConnection; onStop unbinds but leaves the reference, and
     * onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true when the connection arrives; serviceBinding becomes true as soon
     * as bindService is called, so onStart does not bind twice while a connection is still
     * pending. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private int autoPlayTrack = -1; // If >= 0 play this track immediately

    /**
     * Set when cacheConnection arrives; every cache action falls back to starting
     * AudioCacheService with an intent when this is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService, so a failed bind leaves it false and the next onStart
     * tries again.
     */
    private boolean cacheBound = false;
    private AsyncLoader.CacheStatusListener cacheObserver;
    /**
     * Started on every cache connection and cancelled in onStop, so its background pass stops
     * reading the services once they are unbound.
     */
    private CacheSyncTask cacheTask;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; info-task callbacks use it to open and close dialogs there.
     */
    private final Handler handler = new Handler();

    /**
     * One Toast is reused, so repeated shuffle or repeat changes replace the visible text rather
     * than queuing several toasts.
     */
    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * trackInfoView is the inflated content of dialog 2, and onPrepareDialog looks up its rows on
     * every show; the strings below hold the text shown in those rows and are saved across
     * recreation.
     */
    private View trackInfoView;
    /**
     * Scroll position of the dialog's scroll view, restored by a posted scrollTo when the
     * description row is shown; reset to 0 before each fresh dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Non-null while a track info lookup is pending: set before showDialog(3), read by
     * onPrepareDialog to start the task, saved so onCreate can detect an interrupted lookup, and
     * cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Holds the running info task so cancelling dialog 3 or destroying the activity can cancel it.
     */
    TrackInfoTask currentInfoTask;
    /**
     * True while dialog 2 is meant to be visible; both of its buttons clear it, and
     * onSaveInstanceState reads the live scroll position only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Holds the error text from the last StreamInfoCallback error with code -3 or -1;
     * hasNewBadHtml compares a url against it. Declared volatile so a write from another thread
     * becomes visible to the thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * When true, the next refreshList or player connection starts track 0; onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;

    /**
     * Each receiver is non-null only between its registration in onStart and its removal in
     * onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The adapter is created lazily in refreshList, and several handlers call
     * recyclerView.getAdapter() to redraw the list after a state change.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Non-null only after onCreateOptionsMenu has run with needRefresh set; showRefreshIndicator
     * defers through progressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;

    private boolean needRefresh; // Refresh action is shown in the options menu
    private boolean playlistExpandable; // Playlist is expanded and saved by the playlist manager
    private boolean progressWhenReady; // Show refresh indicator once the menu item is ready
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in the next
     * onPause.
     */
    private boolean retainedInstance;

    /**
     * Last text passed to setTitleText, kept even when the title view is missing, so it can be
     * saved and restored across recreation.
     */
    private String statusText;
    /**
     * titleView and seekBar are cleared in onStop and found again lazily; updateNowPlaying
     * rewrites the title only while titleView is null.
     */
    private TextView titleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * Flipped on every blinker tick, so the time text alternates between visible and invisible
     * while the blinker runs.
     */
    private boolean blinkVisible;

    /**
     * Display rotation recorded in onCreate; -1 remains when the default display is unavailable.
     */
    private int rotation = -1;

    /**
     * The blinker is started when playback pauses and stopped, with the time text forced visible,
     * when playback plays, prepares or stops.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service's current position in the seek bar and time text, using "0:00" when the
     * service reports -1. It reposts itself after 1000 ms only while the service is playing, so
     * the chain ends by itself once playback stops; updateNowPlaying removes any queued copy
     * before posting a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                    // With a seek bar the repost goes through the seek bar, otherwise through the
                    // time view; either view's message queue runs the runnable again.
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
        }
    };

    /**
     * The parent class names come from a string-array resource rather than being built in code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83829_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Order matters here: the radio controls are inflated from the stub before the buttons are
     * looked up, and saved state is read before the playlist decision because an open or pending
     * track info dialog changes how the playlist is loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83829_activity_title);

        // The stub is replaced by the radio_controls layout; with NO_ID as the inflated id the
        // inflated root keeps the id from its own layout. A null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button may be missing from the layout, so every lookup and listener registration is
        // guarded; onClick dispatches on the view id.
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

        // The RecyclerView is expected in audio_main; fixed size tells it that adapter changes do
        // not change its own dimensions.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeColors.getAccentColor(this);
        }

        boolean gettingInfo = false;

        // Restores the track info dialog fields, the pending lookup, the status text and the
        // refresh flags written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_DIALOG);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            // A non-null parcel means a lookup was running when state was saved; gettingInfo then
            // makes the playlist load below use a max age of 0.
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_INFO);
            if (pendingItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_SCROLL_Y, 0);

            // The restored status text is pushed to the title view right away, so the title shows
            // it before any service connection.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_ON_REFRESH_READY);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        // Only a fresh launch reads the autoplay index; after recreation autoPlayTrack keeps its
        // field default of -1.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_INDEX, -1);
            boolean autoPlay = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from file and a plain one is
        // built in place from the resource arrays. When the manager is busy only the flags are set
        // here; its result arrives later through playlistReceiver once onStart has registered it.
        if (! Radio83829_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83829_track_types, R.array.Radio83829_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000); a max age of 0 is sent instead
                // while the info dialog is shown or a lookup is pending.
                long refreshInterval = (showingTrackInfo || gettingInfo) ? 0 : 86400000L;
                loadPlaylist(refreshInterval);
            } else {
                // Builds the list from the four resource arrays with the same name, source, modes
                // and id that expandPlaylist uses, then shows it; the shuffle mode comes from
                // getPlaylistMode, so a saved preference wins.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio83829/" + "radio_playlist_158040_130378_83829";
                expander = expander.addTracks(this, R.array.Radio83829_track_files,
                        R.array.Radio83829_track_titles, R.array.Radio83829_track_descriptions, R.array.Radio83829_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh launch during manager work the flags are recomputed; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio83829_track_types, R.array.Radio83829_track_files);
                needRefresh = playlistExpandable;
            }
            // If the options menu does not exist yet, showRefreshIndicator only sets
            // progressWhenReady, and onCreateOptionsMenu shows the indicator later.
            if (Radio83829_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyTheme take colors from the toolbar theme; onToolbarSwatchReady calls it
        // again with a swatch color when one arrives.
        applyTheme(-1);
    }

    /**
     * Starts the playlist manager with a LOAD action; the answer comes back as PLAYLIST_LOADED,
     * which installs the list, or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(PLAYLIST_MANAGER_PREFIX + "action.LOAD",
                null, this, Radio83829_PlaylistManager.class);
        intent.putExtra((PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME"), PLAYLIST_FILENAME);
        intent.putExtra((PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"), maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The pending item is written only when present, so a null read in onCreate means no lookup
     * was running. The scroll position is read from the live dialog view only while the dialog is
     * showing; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_INFO, pendingItem);
        }

        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_DIALOG, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_ON_REFRESH_READY, progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * retainedInstance stays true from here until the next onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player and cache services with BIND_AUTO_CREATE, which creates them if needed, and
     * registers the audio, ringtone and playlist receivers with the local broadcast manager;
     * onStop reverses each step. The final updateNowPlaying works only when a service reference is
     * already held, otherwise the player connection performs that update.
     */
    @Override
    protected void onStart() {
        super.onStart();

        sourceType = PodcastPreferences.getPlayerType(this);

        // Skipped while bound or while a bind is pending, so repeated starts do not stack
        // connections.
        if (! (serviceBound || serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);
            // The player type sent to the service is 3 here, as in every other play, pause and
            // stop request in this activity.
            intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Retried on each start until bindService reports success.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
        // it; the filter covers the five service actions that AudioServiceReceiver handles.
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
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; this file is shared by getPlaylistMode, setShuffleMode and
     * setRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, 0);
    }

    /**
     * Precedence is the saved preference, then the local playlist's mode, then the service's mode,
     * then SEQUENTIAL. For example a stored "SHUFFLE" yields SHUFFLE whatever the playlist holds.
     * A stored name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString(PREF_PLAYLIST_MODE, null);
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Writes the mode to the local playlist, to the service's playlist (which can be the same
     * object once the connection has adopted it) and to preferences, so the next getPlaylistMode
     * returns it. The toast appears only when a message is given; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the value is stored before a following
                // getPlaylistMode reads it.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service, on the local playlist and in preferences; the toast appears
     * only with a non-empty message, as sent by the repeat indicator in onClick.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast's text is replaced and it is
     * shown again.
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
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll position and the playlist's state and index on every pause, so
     * refreshList can restore the scroll after the activity returns.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainedInstance = false;
    }

    /**
     * The playlist is saved before the services are unbound, and the cache task is cancelled
     * before unbinding so its pass stops touching the cache service. Receivers are removed, view
     * references dropped and the refresh indicator collapsed, which also clears progressWhenReady.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped when the playlist is not expandable or when the manager reports it is already
        // saving or expanding.
        if (playlistExpandable && (! Radio83829_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding while a bind is still pending also drops that pending connection, so both
        // flags are reset together.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Clearing titleView makes the next updateNowPlaying rewrite the title from the service,
        // and setTitleText looks the view up again.
        titleView = null;
        seekBar = null;

        hideRefreshIndicator();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A primary swatch of -1 means none; otherwise it colors the controls background. The
     * secondary swatch goes to applyTheme, where -1 again means the toolbar theme color is used
     * instead.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatchColor, int secondarySwatchColor) {
        if (primarySwatchColor != -1) {
            toolbarColor = primarySwatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(secondarySwatchColor);
    }

    /**
     * controlColor is the swatch color or, for -1, the toolbar theme's text color when that
     * attribute resolves; accentColor starts as controlColor and becomes the theme's secondary
     * text color when the attribute resolves. The play, pause and stop icons are tinted with
     * SRC_IN and the title and time texts colored with controlColor.
     */
    private void applyTheme(int swatchColor) {
        if (swatchColor == -1) {
            int attribute = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attribute != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attribute));
            }
        } else {
            controlColor = swatchColor;
        }

        accentColor = controlColor;
        int attribute = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (attribute != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attribute), controlColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share item is pinned to the action bar with its icon or removed, and the refresh item is
     * kept only while needRefresh is true. A refresh indicator deferred through progressWhenReady
     * is shown as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareMenuItem = (MenuItem) menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (shareMenuItem != null) {
                        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshIndicator();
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
     * Repeat items act only with a playlist; shuffle items change the mode but leave handled
     * false, so super.onOptionsItemSelected decides the return value for them. Any unhandled id
     * falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            }
            // Share text comes from the service when it holds a track: its now-playing text
            // wrapped in listening_to (dropped if empty or equal to no_track), followed by the
            // item's uri when shareable. For text "X" and uri "u" the result is listening_to("X")
            // + " u". Without a service track the local current item is used through
            // getNowPlayingText, and empty text falls back to the theme label.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, text);
                    } else {
                        text = "";
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeColors.getLabel(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // The scroll position and index are saved before expanding, then the manager rebuilds
            // the list and PLAYLIST_EXPANDED installs it; two analytics events are recorded.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio83829");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
        }

        if (handled) {
        } else {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The info task is cancelled and the pending item and service reference are cleared before the
     * superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Only for expandable playlists: the manager's stored status decides the next step, with
     * EXPANDED triggering a new expansion and SAVED a load with a 24 hour max age; other statuses
     * do nothing. AdHelper is reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio83829_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Handles the return from the write-settings screen: if writing is now allowed and a request
     * is still pending, the ringtone flow resumes with the stored request code and position;
     * otherwise the pending state is cleared. The superclass receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    startSetRingtoneFlow(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, while onPrepareDialog
     * runs on every show. Dialog 2 clears showingTrackInfo on OK or cancel; cancelling dialog 3
     * cancels the lookup and removes the dialog, so the next showDialog(3) builds a fresh one and
     * starts a new task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retval = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Inflated without a parent because the AlertDialog hosts it; onPrepareDialog
                // finds its rows through this field.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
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
                        });

                retval = builder.create();
                break;
            }
            case DIALOG_GETTING_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });

                retval = progressDialog;
                break;
            }
            default: {
                retval = super.onCreateDialog(id);
                break;
            }
        }
        return retval;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is true. Dialog 3
     * starts the lookup for pendingItem each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title falls back to track_has_no_title, so the title
                        // row is never blank.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    View line1 = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View line2 = (View) trackInfoView.findViewById(R.id.artist_line);
                    View detail = (View) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional row has a heading, a line and a text view shown together for
                    // non-empty text and hidden with GONE otherwise; for example an empty artist
                    // hides all three artist views. Album, year, stats and description follow the
                    // same pattern below.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (line1 != null) {
                            line1.setVisibility(View.VISIBLE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            TextView textDetail = (TextView) detail;
                            textDetail.setText(trackInfoArtist);
                            textDetail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line1 != null) {
                            line1.setVisibility(View.GONE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }
                    line1 = (View) trackInfoView.findViewById(R.id.album_heading);
                    line2 = (View) trackInfoView.findViewById(R.id.album_line);
                    detail = (View) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (line1 != null) {
                            line1.setVisibility(View.VISIBLE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            TextView textDetail = (TextView) detail;
                            textDetail.setText(trackInfoAlbum);
                            textDetail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line1 != null) {
                            line1.setVisibility(View.GONE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }
                    line1 = (View) trackInfoView.findViewById(R.id.year_heading);
                    line2 = (View) trackInfoView.findViewById(R.id.year_line);
                    detail = (View) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (line1 != null) {
                            line1.setVisibility(View.VISIBLE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            TextView textDetail = (TextView) detail;
                            textDetail.setText(trackInfoYear);
                            textDetail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line1 != null) {
                            line1.setVisibility(View.GONE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }

                    line1 = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    line2 = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    detail = (View) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (line1 != null) {
                            line1.setVisibility(View.VISIBLE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            TextView textDetail = (TextView) detail;
                            textDetail.setText(trackInfoShoutcast);
                            textDetail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line1 != null) {
                            line1.setVisibility(View.GONE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }

                    line1 = (View) trackInfoView.findViewById(R.id.description_heading);
                    line2 = (View) trackInfoView.findViewById(R.id.description_line);
                    detail = (View) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (line1 != null) {
                            line1.setVisibility(View.VISIBLE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            TextView textDetail = (TextView) detail;
                            textDetail.setText(trackInfoDescription);
                            textDetail.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the description text has been
                            // laid out and the scroll range exists; the Y value is the saved one
                            // or 0 for a fresh dialog.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (line1 != null) {
                            line1.setVisibility(View.GONE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_INFO: {
                // Chooses the lookup: a live stream goes to StreamInfoTask unless its url equals
                // lastBadHtml, in which case empty info is shown at once; an asset goes to
                // AssetInfoTask with an AssetFileDescriptor; any other item goes to RemoteInfoTask
                // with its url.
                AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    String url = audioItem.uri;

                    if (audioItem.type.isLiveStream()) {
                        if (hasNewBadHtml(url)) {
                            pendingItem = audioItem;
                            StreamInfoCallback callback = new StreamInfoCallback(this, audioItem);
                            StreamInfoTask actualTask = new StreamInfoTask(callback);
                            currentInfoTask = actualTask;
                            actualTask.execute(url);
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        TrackMetadataCallback callback = new TrackMetadataCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask actualTask = new AssetInfoTask(callback);
                            currentInfoTask = actualTask;
                            try {
                                // The playlist folder, if non-empty, is prefixed to the asset
                                // path; folder "music" and uri "a.mp3" give "music/a.mp3".
                                String url2 = url;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url2 = (folder + "/" + url2);
                                }
                                actualTask.execute(getAssets().openFd(url2));
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new LoadFailedRunnable(this, audioItem));
                                }
                            }
                        } else {
                            RemoteInfoTask actualTask = new RemoteInfoTask(callback);
                            currentInfoTask = actualTask;
                            actualTask.execute(url);
                        }
                    }

                } else {
                    // A missing item means nothing can be looked up; NoItemRunnable closes dialog
                    // 3 and shows a toast.
                    if (handler != null) {
                        handler.post(new NoItemRunnable(this));
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * The lookup state is cleared at once and the dialog work is posted to the handler. Stream
     * info, when present and not the StreamInfo.empty() instance, appends the song title to the
     * item title after two line separators and fills the stats text; artist, album and year are
     * blanked.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        currentInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);

                    String stats = "";
                    if (info != null && info != StreamInfo.empty()) {
                        // The platform line separator is used between the item title, the song
                        // title and each stats line.
                        String crlf = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero streamStatus selects the online string, zero the offline
                        // string.
                        int status = info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

                        stats = getString(status) + crlf;
                        stats += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf;
                        stats += getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf;
                        stats += getString(R.string.metadata_max_listeners, info.maxListeners) + crlf;
                        stats += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = stats;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends on whether the item's url differs from
                    // lastBadHtml.
                    String valid = hasNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", valid);
                }
            });
        }
    }

    /**
     * Clears the finished lookup, so onSaveInstanceState no longer records it as pending.
     */
    static void resetTrackInfo(Radio83829 radio) {
        radio.currentInfoTask = null;
        radio.pendingItem = null;
    }

    /**
     * A fresh track info dialog opens scrolled to the top.
     */
    static void prepareTrackInfoDialog(Radio83829 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * True for any non-null url when lastBadHtml is null, and false for a url equal to the stored
     * string; a null url gives false.
     */
    private boolean hasNewBadHtml(String url) {
        return (url != null && (!url.equals(lastBadHtml)));
    }

    /**
     * Builds "title (details)" where details joins the present parts of artist, album and year
     * with ", ". With only a year the result is "T (Y)"; with album and year but no artist it is
     * "T (B, Y)". A shareable uri is appended after a space; with no title the uri alone is used.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (item.hasShareableUri()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Only a non-empty result is wrapped in the listening_to format; an empty one is
        // returned as it is.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Play hands the local playlist to the service before starting it at the playlist's current
     * index, or 0 without a playlist. Prev and next go to the service when it is playing this
     * playlist, and otherwise move the local index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String eventName = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio83829");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on
                // getPlaylistMode, so a saved preference decides the starting state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, reading the
                // current mode from the local playlist or assuming OFF without one.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    /**
     * The item id carries the playlist position; -1 means the item is not a track entry and goes
     * to the superclass. Groups 1 to 6 are handled in the outer switch, and the CONTEXT_MENU codes
     * in the nested one.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();

        if (position == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            int group = item.getGroupId();

            Intent intent = null;

            switch (group) {
                // The three sound groups share a pattern: act only when allowed, and either run
                // the flow directly or first send the user to the write-settings screen,
                // remembering the code and position.
                case GROUP_CONTEXT_MENU_RINGTONE: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            startSetRingtoneFlow(REQUEST_CODE_RINGTONE, position);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_RINGTONE, position);
                        }
                    }
                    break;
                }
                case GROUP_CONTEXT_MENU_NOTIFICATION: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            startSetRingtoneFlow(REQUEST_CODE_NOTIFICATION, position);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_NOTIFICATION, position);
                        }
                    }
                    break;
                }
                case GROUP_CONTEXT_MENU_ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            startSetRingtoneFlow(REQUEST_CODE_ALARM, position);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_ALARM, position);
                        }
                    }
                    break;
                }
                // error stays 0 when text was built; otherwise it holds the string id shown in a
                // toast instead of sending.
                case GROUP_CONTEXT_MENU_SHARE: {
                    if (shareAllowed) {
                        int error = 0;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeColors.getLabel(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                error = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            error = R.string.error_no_playlist;
                        }
                        if (error != 0) {
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        } else if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Storing the item before showDialog(3) matters, because onPrepareDialog reads
                // pendingItem to start the lookup.
                case GROUP_CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            boolean cancelable = audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                }
                default: {
                    switch (group) {
                        case CONTEXT_MENU_PLAY: {
                            playTrack(position);
                            String eventName = getEventName();
                            String activityName = getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio83829");
                            break;
                        }
                        // Only downloadable, non-stream items are queued; a bound cache service is
                        // called directly, otherwise a DOWNLOAD intent starts the service with
                        // autoplay off.
                        case CONTEXT_MENU_CACHE_DOWNLOAD: {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioItem.uri);
                                        } else {
                                            intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra(extraFromUri, audioItem.uri);
                                            intent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                                            startService(intent);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // Cancelling needs a bound cache service; without one nothing happens.
                        case CONTEXT_MENU_CACHE_CANCEL_DOWNLOAD: {
                            if (playlist != null && audioCacheService != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    audioCacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            break;
                        }
                        // Builds a PendingIntent that makes AudioService play this position of
                        // this playlist, carrying the playlist id, manager prefix, title and a
                        // nested PendingIntent that reloads the playlist file, then queues the
                        // download with that PendingIntent attached so playback can follow it.
                        case CONTEXT_MENU_CACHE_DOWNLOAD_THEN_PLAY: {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        Intent autoPlayIntent;
                                        // PendingIntents that differ only in extras and share a
                                        // request code resolve to the same PendingIntent, so each
                                        // one here takes a fresh code from RequestCodes.next() to
                                        // keep its own extras.
                                        int requestCode = RequestCodes.next();

                                        Playlist playlistObject = playlist;
                                        String titleText = audioItem.title;

                                        autoPlayIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.PLAY", null, this, AudioService.class);
                                        autoPlayIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", position);
                                        autoPlayIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                                        if (playlistObject != null) {
                                            autoPlayIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID", playlistObject.id);
                                        }
                                        autoPlayIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX", Radio83829_PlaylistManager.getPrefix());
                                        if (titleText != null && !titleText.isEmpty()) {
                                            autoPlayIntent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", titleText);
                                        }

                                        Intent loadPlaylistIntent = Radio83829_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                                        autoPlayIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                                        if (autoPlayPendingIntent != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                                            } else {
                                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra(extraFromUri, audioItem.uri);
                                                downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                                startService(downloadIntent);
                                            }

                                            String eventName = getEventName();
                                            String activityName = getActivityTitleForAnalytics();
                                            Analytics.trackEvent("Radio", "Play", "Radio83829");
                                        } else {
                                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // Pause, reset and stop act on the player only when the service holds this
                        // playlist and the position is its current index.
                        case CONTEXT_MENU_PAUSE: {
                            if (audioService != null && playlist != null) {
                                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(pauseIntent);
                                }
                            }
                            break;
                        }
                        case CONTEXT_MENU_RESET_POSITION: {
                            boolean reset = false;
                            if (audioService != null && playlist != null) {
                                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    audioService.resetPlayer();
                                    if (audioCacheService != null) {
                                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                                    }
                                    reset = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(position), 0);
                                    reset = true;
                                }
                                if (reset) {
                                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        }
                        case CONTEXT_MENU_STOP: {
                            if (audioService != null && playlist != null) {
                                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(stopIntent);
                                }
                            }
                            break;
                        }
                        case CONTEXT_MENU_START_AT: {
                            playTrack(position);
                            String eventName = getEventName();
                            String activityName = getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio83829");
                            break;
                        }
                        case CONTEXT_MENU_DELETE_FROM_CACHE: {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteFromCache(audioItem.uri);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra(extraFromUri, audioItem.uri);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                            break;
                        }
                        default: {
                            handled = super.onContextItemSelected(item);
                            break;
                        }
                    }
                    break;
                }
            }
        }

        return handled;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Carry the sound request code and the playlist position across permission dialogs, the
     * settings screen and permission results; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Requires storage write permission: when it is missing a rationale dialog or a direct request
     * follows and onRequestPermissionsResult finishes the job with the stored position. When
     * granted, the request code is mapped to a RingtoneManager type and setRingtoneFor runs at
     * once, then the pending state is cleared.
     */
    private void startSetRingtoneFlow(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permissionName) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio83829.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // which stays 0 for a code outside the three sound codes, and then nothing is set.
            int which = 0;
            switch (requestCode) {
                case REQUEST_CODE_ALARM: { which = RingtoneManager.TYPE_ALARM; break; }
                case REQUEST_CODE_NOTIFICATION: { which = RingtoneManager.TYPE_NOTIFICATION; break; }
                case REQUEST_CODE_RINGTONE: { which = RingtoneManager.TYPE_RINGTONE; break; }
            }
            if (which != 0) {
                setRingtoneFor(position, which);
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Only the three sound codes are handled here, each needing the first grant result to be
     * PERMISSION_GRANTED; the position comes from pendingRingtoneType. Other codes go to the
     * superclass, and the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int which = 0;

        switch (requestCode) {
            case REQUEST_CODE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    which = RingtoneManager.TYPE_ALARM;
                }
                break;
            }
            case REQUEST_CODE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    which = RingtoneManager.TYPE_NOTIFICATION;
                }
                break;
            }
            case REQUEST_CODE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    which = RingtoneManager.TYPE_RINGTONE;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        if (which != 0) {
            setRingtoneFor(pendingRingtoneType, which);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Before API level 23 (M) writing system settings needs no runtime grant, so true is returned;
     * from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Stores the pending request, then explains; OK opens ACTION_MANAGE_WRITE_SETTINGS for the
     * app's package with startActivityForResult, so onActivityResult can resume the flow, and
     * cancel or dismiss clears the pending state.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app158040"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing
     * without a button calls the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Negative positions are ignored; any other position is played and counted in analytics.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
        } else {
            playTrack(position);
            String eventName = getEventName();
            String activityName = getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio83829");
        }
    }

    /**
     * Entries are added only for a valid index; each uses its group as the action and the position
     * as the item id, which onContextItemSelected reads back. The ringtone entry also needs
     * telephony.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(GROUP_CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_CONTEXT_MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_CONTEXT_MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Counts as available unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a null
     * manager counts as available.
     */
    private boolean isPhoneAvailable() {
        boolean phoneOK = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            phoneOK = false;
        }
        return phoneOK;
    }

    /**
     * Only the alarm, notification and ringtone types have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: { id = R.string.alarm_sound; break; }
            case RingtoneManager.TYPE_NOTIFICATION: { id = R.string.notification_sound; break; }
            case RingtoneManager.TYPE_RINGTONE: { id = R.string.ringtone; break; }
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at a valid index, not a live
     * stream, and telephony present unless the type is not a ringtone. For example a notification
     * sound on a device without telephony still proceeds. Each failed check shows its own toast,
     * and success starts SetRingtoneService with the item, folder and type.
     */
    private void setRingtoneFor(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            int id = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    int id = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                }
            } else {
                int id = R.string.error_no_playlist;
                Toast.makeText(this, id, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The local index is set first, the item is taken from the adapter, and playback needs both an
     * item and a service. titleView is cleared so updateNowPlaying rewrites the title; without a
     * bound service the same play intent is also used to bind, and the connection callback then
     * updates the screen.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * The adapter is created on first use and otherwise given the new playlist; the scroll
     * position saved by savePlaybackState is restored, defaulting to 0. A pending autoplay is then
     * resolved and cleared, even when the condition below stops it from playing.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            int id = R.layout.audio_list_row_radio83829;
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, id));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LAST_FIRST_ITEM, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (audioService != null && playlist != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioListFromService = audioService.getPlaylist();
                boolean sameList = playlist.matches(audioListFromService);
                // Playback starts only when the service is active, or paused on a different list;
                // for example a service paused on this same list discards the requested index
                // without playing.
                if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist audioListFromService = audioService.getPlaylist();
                boolean sameList = playlist.matches(audioListFromService);
                if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist. State
     * changes update the buttons, blinker, seek bar and title and redraw the list; position,
     * now-playing text and error broadcasts update the time or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter = null;

            if (! isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                String audioState = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                // The state extra is converted with valueOf, so it must name a PlaybackState
                // constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(audioState);
                switch (playbackState) {
                    case Playing: {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // A paused state starts the blinking time text; any of the other three states
                    // stops it and leaves the text visible.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // On stop the seek bar is looked up if needed and reset with the time; the
                    // title is cleared unless it currently shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                }

                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if ("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String errorText = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTitleText(errorText);
                }
            }
        }
    }

    /**
     * With the menu item present its action view is expanded and the deferred flag cleared;
     * without it the request is remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and drops any deferred request.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Extra key for the track uri in every intent sent to AudioCacheService.
     */
    static final String extraFromUri = "com.mivorio.dev130378.app158040.extra.FROM_URI";

    /**
     * The service comes from ServiceBinder.serviceReference.get(), and the checks below allow for
     * a null result. An empty service playlist receives the local one; a matching one replaces the
     * local object, so both sides share the same index and state; a different list is left alone.
     * A pending autoplay is then started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;

            updateNowPlaying();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                if (playlistFromService == null || playlistFromService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(playlistFromService)) {
                        playlist = playlistFromService;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // Unlike refreshList, this path plays the requested track without checking whether
                // the service is active or paused.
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

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service switches to the audio cache file and prefetches the other
     * cache file, then a new CacheSyncTask reconciles the playlist with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile(AUDIO_CACHE_FILENAME);
            audioCacheService.prefetch(CACHE_FILENAME);

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio83829.this;
            cacheTask.execute();
        }

        // Disconnection clears the bound flag and the cache observer, leaving the service
        // reference in place.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Does nothing unless the service is playing this playlist. The title is rewritten only while
     * titleView is null, the time shows the position or "0:00", and while playing progressUpdater
     * is restarted after removing any queued copy, so only one update chain runs.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                int position;

                if (audioService.hasTrack()) {
                    if (titleView == null) {
                        String text = audioService.getNowPlayingText();
                        setTitleText(text);
                    }
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The time view is looked up on first use; a missing view makes the call a no-op.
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
     * statusText is stored before the view lookup, so the text is kept for saving even when no
     * title view exists.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The pause button replaces the play button only when playing and the service holds this
     * playlist; for example playing another list shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with both a service and a playlist, and the service's playlist matching the local
     * one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * The first fully visible row is stored, with NO_POSITION (-1) stored as 0; the playback state
     * and current index are stored only when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LAST_FIRST_ITEM, firstItem);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYBACK_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_LAST_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // stops.
                    editor.commit();
                }
            }
        }
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist target) {
        // Without a service playlist the target is handed over directly. When the service holds a
        // different object, a non-matching list stops the method before any hand-over; a matching
        // one passes its current index on: the service list's index if it still points at the
        // service's current item, otherwise the target index of that item found by object and then
        // by uri.
        if (audioService != null && target != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                if (serviceList != target) {
                    if (! serviceList.matches(target)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    boolean sameItem = (index != -1) && AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem());
                    if (! sameItem) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            index = target.indexOf(currentItem);
                            if (index == -1) {
                                index = target.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    // An index of -1 or out of range leaves the target's current index unchanged.
                    if (target.isValidIndex(index)) {
                        target.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service whenever it has a playlist, so the
                // redrawn list shows the live state.
                target.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(target);
            audioService.playerType = 3;
        }
    }

    /**
     * Runs a background pass over every playlist item, reconciling the cache service's records
     * with files on disk and with the service's playback state; it returns whether anything
     * changed so onPostExecute can redraw. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio83829 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needNotify = false;
            Playlist syncPlaylist = activity.playlist;
            if (syncPlaylist != null && activity.audioCacheService != null) {
                // When isAvailable() is false the file check is skipped and existsInCache stays
                // false, so every cached record is unflagged and every DOWNLOADED record is reset
                // to NONE.
                boolean folderMustContainFiles = NetworkState.isAvailable();
                boolean allowQueuedDownloads = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    Playlist currentPlaylist = activity.audioService.getPlaylist();
                    boolean isCurrentPlaylist = syncPlaylist.matches(currentPlaylist);
                    // Outside the service's playlist AudioItem.empty() stands as the current item
                    // for the comparisons below.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = syncPlaylist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only urls the cache service tracks are examined for flags and
                            // states.
                            boolean checkItem = activity.audioCacheService.isTracked(url);
                            if (checkItem) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A cached record keeps its flag only if its file name is
                                // non-empty and the file exists; a DOWNLOADED record is flagged
                                // when its file exists and reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    boolean null_and_len_gt_zero = false;
                                    boolean existsInCache = false;
                                    if (folderMustContainFiles && activity.audioCacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null) {
                                            if (fileName.length() > 0) {
                                                null_and_len_gt_zero = true;
                                            }
                                        }
                                        if (null_and_len_gt_zero) {
                                            String path = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                existsInCache = true;
                                            }
                                        }
                                    }
                                    if (!(folderMustContainFiles && existsInCache)) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        needNotify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean null_and_len_gt_zero = false;
                                    boolean existsInCache = false;
                                    if (folderMustContainFiles && activity.audioCacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null) {
                                            if (fileName.length() > 0) {
                                                null_and_len_gt_zero = true;
                                            }
                                        }
                                        if (null_and_len_gt_zero) {
                                            String path = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                existsInCache = true;
                                            }
                                        }
                                    }
                                    if (folderMustContainFiles && existsInCache) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                                        activity.audioCacheService.setItemState(url, newState);
                                    }
                                    needNotify = true;
                                }

                                // state comes from the record read before the updates above, so a
                                // record just reset still counts with its earlier state here.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items download only when downloads are allowed; a PLAYING
                                // or STREAMING record that is not the service's current item
                                // becomes STOPPED.
                                if (allowQueuedDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (! isCurrentPlaylist || ! isCurrentItem) {
                                            activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                            needNotify = true;
                                        }
                                    }
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    needNotify = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                        needNotify = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run; queued downloads and
                    // playback states are not touched.
                    int size = syncPlaylist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            boolean checkItem = activity.audioCacheService.isTracked(url);
                            if (checkItem) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean null_and_len_gt_zero = false;
                                    boolean existsInCache = false;
                                    if (folderMustContainFiles && activity.audioCacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null) {
                                            if (fileName.length() > 0) {
                                                null_and_len_gt_zero = true;
                                            }
                                        }
                                        if (null_and_len_gt_zero) {
                                            String path = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                existsInCache = true;
                                            }
                                        }
                                    }
                                    if (folderMustContainFiles && existsInCache) {
                                    } else {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        needNotify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean null_and_len_gt_zero = false;
                                    boolean existsInCache = false;
                                    if (folderMustContainFiles && activity.audioCacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null) {
                                            if (fileName.length() > 0) {
                                                null_and_len_gt_zero = true;
                                            }
                                        }
                                        if (null_and_len_gt_zero) {
                                            String path = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                existsInCache = true;
                                            }
                                        }
                                    }
                                    if (folderMustContainFiles && existsInCache) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                                        activity.audioCacheService.setItemState(url, newState);
                                    }
                                    needNotify = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return new Boolean(needNotify);
        }

        /**
         * The list is redrawn only when the task finished uncancelled and reported a change.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean doNotify = (Boolean) result;
            if (!isCancelled() && doNotify) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The base playlist is handed to the manager through its static setPlaylist before the EXPAND
     * intent starts, with the resource ids and filename as extras and saving after expansion
     * requested. The indicator stays until PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_PREFIX + "action.EXPAND",
                null, getApplicationContext(), Radio83829_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio83829/" + "radio_playlist_158040_130378_83829";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist fullPlaylist = expander.build();
        Radio83829_PlaylistManager.setPlaylist(fullPlaylist);
        intent.putExtra((PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID"), R.array.Radio83829_track_files);
        intent.putExtra((PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID"), R.array.Radio83829_track_titles);
        intent.putExtra((PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"), R.array.Radio83829_track_descriptions);
        intent.putExtra((PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"), R.array.Radio83829_track_types);
        intent.putExtra((PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME"), PLAYLIST_FILENAME);
        intent.putExtra((PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"), true);
        startService(intent);
        showRefreshIndicator();
    }

    /**
     * The playlist is handed over through the static setter before the SAVE intent starts, so the
     * manager has it when the request arrives.
     */
    private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_PREFIX + "action.SAVE",
                null, Radio83829.this, Radio83829_PlaylistManager.class);
        intent.putExtra((PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME"), PLAYLIST_FILENAME);
        Radio83829_PlaylistManager.setPlaylist(playlist);
        startService(intent);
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
            if ("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the current one, takes
     * over the previous list's modes, is synced with the service and is redrawn.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * setPlaylist is computed before the local playlist is replaced, so it reflects whether
         * the service had no list or matched the old one. The repeat mode is taken from the old
         * list (OFF without one) and the shuffle mode from getPlaylistMode.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean setPlaylist = false;

            if ((PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action)) {
                // For example a service with no playlist gives true, and a service playing a
                // different list gives false, so that list is left in place.
                setPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio83829_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    // A loaded list is saved again at once; the expanded case below skips this
                    // because its EXPAND request asked for saving after expansion.
                    savePlaylist();

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ((PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if ((PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED").equals(action)) {
            } else if ((PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                setPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio83829_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshIndicator();
            } else if ((PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR").equals(action)) {
                // The status extra is converted with valueOf; only ERROR_EXPANDING changes the
                // screen, by hiding the refresh indicator.
                String statusName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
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

    /**
     * Both outcomes go through showTrackInfo, which clears the lookup state and posts the dialog
     * work to the activity's handler.
     */
    static final class StreamInfoCallback implements StreamInfoTask.DownloadListener2 {
        StreamInfoCallback(Radio83829 radio, AudioItem audioItem) {
            owner = radio;
            item = audioItem;
        }

        final Radio83829 owner;
        final AudioItem item;

        @Override
        public final void onStreamInfo(StreamInfo streamInfo) {
            owner.showTrackInfo(item, streamInfo);
        }

        @Override
        public final void onError(String err, int errCode) {
            switch (errCode) {
                // Codes -3 and -1 keep the error text in owner.lastBadHtml; every code then shows
                // the item without stream info.
                case -3:
                case -1:
                    owner.lastBadHtml = err;
                    break;
                default:
                    break;
            }
            owner.showTrackInfo(item, StreamInfo.empty());
        }
    }

    /**
     * Closes dialog 3, clears the lookup, fills the info fields from the metadata or with blanks
     * when it is null, and opens dialog 2 scrolled to the top.
     */
    static final class TrackMetadataCallback implements MetadataCallback {
        TrackMetadataCallback(Radio83829 radio, AudioItem audioItem) {
            owner = radio;
            item = audioItem;
        }

        final Radio83829 owner;
        final AudioItem item;

        @Override
        public final void onMetadata(MediaMetadata metadata) {
            owner.removeDialog(3);
            Radio83829.resetTrackInfo(owner);
            owner.trackInfoTitle = item.title;
            if (metadata != null) {
                owner.trackInfoArtist = metadata.artist;
                owner.trackInfoAlbum = metadata.album;
                owner.trackInfoYear = metadata.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // All fields must be set before showDialog(2) uses them.
            owner.showingTrackInfo = true;
            Radio83829.prepareTrackInfoDialog(owner);
            owner.showDialog(2);
            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Posted when the asset file cannot be opened; shows dialog 2 with only the item's title and
     * description.
     */
    static final class LoadFailedRunnable implements Runnable {
        LoadFailedRunnable(Radio83829 radio, AudioItem audioItem) {
            owner = radio;
            item = audioItem;
        }

        final Radio83829 owner;
        final AudioItem item;

        @Override
        public final void run() {
            owner.removeDialog(3);
            Radio83829.resetTrackInfo(owner);
            Radio83829.prepareTrackInfoDialog(owner);
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Posted when no item was pending; closes dialog 3 and shows unable_to_get_track_info.
     */
    static final class NoItemRunnable implements Runnable {
        NoItemRunnable(Radio83829 radio) {
            owner = radio;
        }

        final Radio83829 owner;

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
