/*
 * Runs a radio station list screen: it shows a playlist of tracks in a RecyclerView, drives a
 * bound AudioService for playback, and keeps a bound AudioCacheService's per-track cache records
 * in step with storage and playback. The playlist is either built at once from resource arrays or,
 * when expandable, loaded from and saved to a JSON file by Radio90133_PlaylistManager, whose
 * results come back as local broadcasts. Service state changes arrive the same way and update the
 * title, time text, seek bar and play/pause buttons. Both services are bound and three receivers
 * registered in onStart, then released in onStop, so the service, receiver and cached view
 * references shared by the callbacks are live only between those calls. Long-press menus add a
 * track info popup, sharing, and setting a track as ringtone, notification or alarm sound; pending
 * request fields carry that choice across the write-settings and storage permission round trips.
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
 * Implements the player buttons' click listener and the list adapter's row click and row
 * context-menu callbacks, so the adapter reports taps and long presses straight back to this
 * activity.
 */
public class Radio90133 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.TrackMenuListener
    {
    /**
     * Managed dialog ids for showDialog and removeDialog: 2 is the finished info popup, 3 the
     * indeterminate progress dialog shown while the info is fetched. They only need to differ from
     * each other, not from the request codes below.
     */
    private final static int TRACK_INFO_DIALOG = 2;
    private final static int TRACK_INFO_WAIT_DIALOG = 3;

    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    private static boolean enabled = true;

    /**
     * Storage permission request codes; each also serves as the stored pendingPermissionRequest
     * value and is mapped back to a RingtoneManager type in onRequestPermissionsResult and
     * checkPermissionThenSetSound. They match the context menu group ids 1 to 3 for the same
     * sounds.
     */
    private final static int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private final static int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private final static int REQUEST_WRITE_STORAGE_ALARM = 3;
    /**
     * Activity result code for the system write-settings screen, kept apart from the storage codes
     * 1 to 3 so onActivityResult can tell it from them.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    // Cache service
    private AudioCacheService audioCacheService; 
    /**
     * Set from bindService's return in onStart and again on connect; onStop unbinds only while it
     * is true, and a disconnect clears it.
     */
    private boolean cacheServiceBound;
    private AsyncLoader.CacheStatusListener cacheListener;
    /**
     * Started on each cache service connection and cancelled in onStop, so no sync result is
     * applied after the screen stops.
     */
    private CacheSyncTask syncTask;
    
    /**
     * All three receivers go through this local manager, so they only see broadcasts sent inside
     * this process.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // track info popup
    // Should retain these
    private View trackInfoView;
    /**
     * Scroll offset of the info popup's scroll view; captured in onSaveInstanceState, reapplied by
     * a posted scrollTo in onPrepareDialog, and reset to 0 for each new info result.
     */
    int trackInfoScrollY;
    
    /**
     * Texts for the info popup rows; filled by showTrackInfo, saved and restored with the instance
     * state. A null or empty value hides that row's heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * The item whose info is being fetched; non-null means a fetch is running or must be
     * restarted. It is saved as a Parcelable so a wait dialog restored after recreation can start
     * the fetch again.
     */
    AudioItem getTrackInfoAudioItem;
    /**
     * Running info task; cancelled by onDestroy and by cancelling the wait dialog, and cleared by
     * showTrackInfo when a result arrives.
     */
    TrackInfoTask getTrackInfoTask;
    /**
     * URL of the last live stream whose info lookup returned null; a repeat request for that URL
     * skips the network and shows empty stream info. Volatile so a write made on one thread is
     * seen by reads on another.
     */
    volatile String getTrackInfoLast7HtmlUrl;
    
    /**
     * True when the resource arrays describe a playlist that Radio90133_PlaylistManager must
     * expand; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the playlist and the service exist; consumed by
     * whichever of onServiceConnected or refreshPlaylistView sees both first.
     */
    private boolean autoPlayPending;
    
    private boolean retainingInstance;
    
    /**
     * True while the info popup should be up; cleared by its OK button and by cancelling it, saved
     * with the instance state, and when false onPrepareDialog leaves the popup rows as they are.
     */
    boolean showingTrackInfo;
    
    /**
     * As a Java int, 0xffffffff is -1. That makes the check for -1 in onCreate true on every new
     * instance, so ThemeColors.getAccentColor always replaces this starting value.
     */
    int defaultColor = 0xffffffff;
    /**
     * Main swatch colour from onToolbarSwatchReady, used as the music controls' background.
     */
    private int toolbarColor;
    private int themeColor = 0xdfffffff;
    private int themeColorAlt = 0xdfffffff;
    
    /**
     * -1 in both means no pending sound request. pendingPermissionRequest holds one of the
     * REQUEST_WRITE_STORAGE codes and pendingPermissionType holds the track index; every path that
     * finishes or abandons the request resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    
    // Toolbar stuff
    private String statusText;
    /**
     * shareAllowed adds the Share entry to track menus and enables its handler; shareVisible keeps
     * the toolbar Share action, otherwise onCreateOptionsMenu removes it.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    // Music controls related
    private final Handler uiHandler = new Handler();
    /**
     * The list shown on screen. It can be a different object from the service's list even when
     * isSameAs says they match, which is why mode and index changes are pushed to both where it
     * matters.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Track index from the start intent's AutoPlayTrack extra, -1 for none; read only on a fresh
     * start, not after recreation, and reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * serviceBindRequested stops onStart from binding twice while a bind is pending; onStop
     * unbinds when either flag is set and clears both.
     */
    private boolean serviceConnected = false;
    private boolean serviceBindRequested = false;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType audioSource = PlayerType.STREAM;

    // List adapter related
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /*
     * Options menu
     */
    private MenuItem refreshMenuItem;
    /**
     * progressWhenReady remembers a spinner request made before the refresh menu item existed;
     * needRefreshAction decides whether that item stays in the menu. Both are saved with the
     * instance state.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    /**
     * Gate the ringtone, notification and alarm entries in the track menu and their handlers; all
     * start false, so those entries and actions stay off unless these are set.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;


    /**
     * Takes the AudioService instance from the binder's serviceReference, refreshes the display,
     * restarts blinking when this list is paused, then hands the playlist over before any pending
     * auto play.
     */
    private ServiceConnection mainServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceConnected = true;

            // Runs before the hand-over below, so it reflects whatever list the service already
            // holds; it does nothing unless that list is this one.
            updateNowPlaying();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }
            }

            // An absent or empty service list receives this one; a service list of the same
            // identity replaces the local object, so the adapter and this activity share its
            // current index and state; any other list keeps playing untouched.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (audioListAdapter != null) {
                                audioListAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    
                    // Auto play happens here only if the playlist already exists at connect time;
                    // otherwise refreshPlaylistView handles it once the playlist arrives. A
                    // specific track wins over autoPlayPending, and both are cleared after use so
                    // it fires once.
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
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last reference until onDestroy sets it
            // to null.
            serviceConnected = false;
        }
    };

    /**
     * On connect the cache service is switched to its data file and asked to prefetch this
     * screen's cache file, then a new CacheSyncTask starts, so a fresh sync runs on every
     * connection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.prefetch("Radio90133_cache.dat");

            syncTask = new CacheSyncTask();
            // The task reads the activity through this field, which must be set before execute
            // because execute runs onPreExecute at once on this thread and that reads
            // activity.playlist.
            syncTask.activity = Radio90133.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };


    /*
     * Lifecycle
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio90133_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
     * Builds the controls and list, restores saved popup and toolbar state, then obtains the
     * playlist: from the manager when expandable, straight from resources otherwise, or later
     * through a broadcast when the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio90133_activity_title);
        
        // Configure music controls (MediaController)
        /* Music layout is included via ViewStub, so we need to do a little more
         * work than usual to find the layout each time we start
         */
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps whatever id the radio_controls layout gives its root instead of
            // assigning a new one on inflation.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        
        // Each button found is routed to onClick here; a layout without one of them just skips it.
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
        
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip a full relayout of itself on updates.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ThemeColors.getAccentColor(this);
        }
        
        // Set when the saved state shows the popup or a pending info request; either case makes
        // the playlist load below use a maximum age of 0.
        boolean dontAutoGetInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            dontAutoGetInfo = showingTrackInfo;
            // Restoring the last null-info URL keeps the network shortcut across recreation.
            getTrackInfoLast7HtmlUrl = savedInstanceState.getString("LastBad7Html");
            getTrackInfoAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (getTrackInfoAudioItem != null) {
                dontAutoGetInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The controls were just re-inflated, so the saved title is written back to them.
            if (statusText != null) {
                setTrackTitle(statusText);
            } 

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Intent extras apply only to a fresh start; after recreation the saved state wins and
        // autoPlayTrack stays -1.
        Intent startIntent = getIntent();
        if ((startIntent != null) && (savedInstanceState == null)) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is neither loading nor expanding, this screen starts the work itself;
        // otherwise it waits for the manager's broadcast and shows the spinner only while an
        // expansion runs.
        if (!Radio90133_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio90133_track_types, R.array.Radio90133_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed as the maximum age of the
                // saved JSON; 0 is passed instead when a popup or info request is being restored.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || dontAutoGetInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Not expandable, create the playlist
                Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
                ex.name = "Radio90133/radio_playlist_158040_130378_90133";
                // The four resource arrays give files, titles, descriptions and types; name, id
                // and modes are the same ones expandPlaylist uses, so both paths produce lists
                // with the same identity fields.
                Playlist.PlaylistExpander loaded = ex.addTracks(
                    this,
                    R.array.Radio90133_track_files,
                    R.array.Radio90133_track_titles,
                    R.array.Radio90133_track_descriptions,
                    R.array.Radio90133_track_types
                    );
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistOrderMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The id is this class's fully qualified name.
                loaded.id = this.getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flags here; after recreation the saved
            // PlaylistIsExpandable and NeedRefreshAction values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio90133_track_types, R.array.Radio90133_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio90133_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        /*
         * Make the music stream the volume control stream
         */
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // The ad is loaded into contentAdLayout on create and again from onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Records the display rotation at creation in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 applies the toolbar theme's text colour until a palette swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    
    /**
     * Picks the tint for the control icons and texts: -1 takes the toolbar theme's text colour,
     * anything else is used as given. Because Java ints are signed, an opaque white 0xffffffff
     * equals -1 and also takes the theme path. themeColorAlt starts as a copy and becomes the
     * theme's secondary text colour for that tint when a toolbar theme resolves.
     */
    private void applyToolbarColor(int statusColor) {
        if (statusColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // A toolbar_theme of 0 means the attribute did not resolve, and themeColor keeps its
            // previous value.
            if (toolbarTheme != 0) {
                Context toolbarBg = ThemeUtils.getThemedContext(this, toolbarTheme);
                int toolbarFg = ThemeUtils.getTextColor(toolbarBg);
                themeColor = toolbarFg;
            }
        } else {
            themeColor = statusColor;
        }

        themeColorAlt = themeColor;
        
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarBg = ThemeUtils.getThemedContext(this, toolbarTheme);
            int toolbarFg = ThemeUtils.getSecondaryTextColor(toolbarBg, themeColor);
            themeColorAlt = toolbarFg;
        }

        // SRC_IN keeps only each image's shape and paints it in themeColor; missing views are
        // skipped one by one.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * A mainColor of -1 means no swatch and leaves the controls' background as it is; the status
     * colour is always passed on, so -1 there falls back to the theme text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int statusColor) {
        if (mainColor != -1) {
            toolbarColor = mainColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(statusColor);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    
    /**
     * Cancels a running info fetch and forgets its item, then drops the service reference;
     * unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (getTrackInfoTask != null) {
            getTrackInfoTask.cancel(true);
            getTrackInfoTask = null;
        }
        getTrackInfoAudioItem = null;

        audioService = null;
        
        super.onDestroy();
    }

    
    /**
     * Returns from the system write-settings screen. If writing is now allowed the stored pair
     * resumes with the storage-permission step; if not, the pending request is dropped. Every code
     * also reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode,
        int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS: 
                if(canWriteSettings()) {
                    // Example: a ringtone request on track 5 stored request 1 and type 5, so this
                    // calls checkPermissionThenSetSound(1, 5).
                    if ((pendingPermissionRequest != -1)
                        && (pendingPermissionType != -1)) {
                        checkPermissionThenSetSound(pendingPermissionRequest, pendingPermissionType);
                    }
                } else {
                    // canWriteSettings() is false. Return failure 
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * The first argument is the request code given to requestPermissions. Codes 1 to 3 map to the
     * ringtone, notification and alarm types, and pendingPermissionType supplies the track index.
     * An empty or denied result sets nothing, and the pending pair is cleared on every path,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int resultCode,
        String[] permissions,
        int[] grantResults) {
        switch(resultCode) {
            case REQUEST_WRITE_STORAGE_RINGTONE: {
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromFile(pendingPermissionType,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_NOTIFICATION: {
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromFile(pendingPermissionType,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_ALARM: {
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromFile(pendingPermissionType,
                        RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(resultCode, permissions, grantResults);
                break;
        }
        // Clearing here ends the request whether it succeeded, was denied or belonged to the base
        // class.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }    


    /**
     * Saves the list scroll position and playlist state each time the screen pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    
    /**
     * Runs on every showDialog, after onCreateDialog on first use. For the info popup it fills the
     * rows from the trackInfo fields; for the wait dialog it starts the fetch, so showing the wait
     * dialog is what launches the task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Rows are filled only while showingTrackInfo is set and the view inflated in
                // onCreateDialog exists.
                if (!showingTrackInfo) {
                    break;
                }

                if (trackInfoView == null) {
                    break;
                }
                
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                // The five metadata rows below share one rule: a null or empty value hides
                // heading, divider and text; otherwise all three become visible and the text is
                // set. showTrackInfo always blanks artist, album and year, so those rows stay
                // hidden for items shown through it.
                View heading;
                View dash;
                TextView metadataTextView;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                dash = trackInfoView.findViewById(R.id.artist_line);
                metadataTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (dash != null) {
                        dash.setVisibility(View.GONE);
                    }
                    if (metadataTextView != null) {
                        metadataTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (dash != null) {
                        dash.setVisibility(View.VISIBLE);
                    }
                    if (metadataTextView != null) {
                        metadataTextView.setText(trackInfoArtist);
                        metadataTextView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                dash = trackInfoView.findViewById(R.id.album_line);
                metadataTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (dash != null) {
                        dash.setVisibility(View.GONE);
                    }
                    if (metadataTextView != null) {
                        metadataTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (dash != null) {
                        dash.setVisibility(View.VISIBLE);
                    }
                    if (metadataTextView != null) {
                        metadataTextView.setText(trackInfoAlbum);
                        metadataTextView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                dash = trackInfoView.findViewById(R.id.year_line);
                metadataTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (dash != null) {
                        dash.setVisibility(View.GONE);
                    }
                    if (metadataTextView != null) {
                        metadataTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (dash != null) {
                        dash.setVisibility(View.VISIBLE);
                    }
                    if (metadataTextView != null) {
                        metadataTextView.setText(trackInfoYear);
                        metadataTextView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                dash = trackInfoView.findViewById(R.id.shoutcast_line);
                metadataTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (dash != null) {
                        dash.setVisibility(View.GONE);
                    }
                    if (metadataTextView != null) {
                        metadataTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (dash != null) {
                        dash.setVisibility(View.VISIBLE);
                    }
                    if (metadataTextView != null) {
                        metadataTextView.setText(trackInfoShoutcast);
                        metadataTextView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                dash = trackInfoView.findViewById(R.id.description_line);
                metadataTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (dash != null) {
                        dash.setVisibility(View.GONE);
                    }
                    if (metadataTextView != null) {
                        metadataTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (dash != null) {
                        dash.setVisibility(View.VISIBLE);
                    }
                    if (metadataTextView != null) {
                        metadataTextView.setText(trackInfoDescription);
                        metadataTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the layout pass that measures the
                        // new description text, letting the saved offset apply to the full
                        // content.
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
                }

                break;
            }
            // Reads the item set by onContextItemSelected or restored in onCreate from the saved
            // state.
            case TRACK_INFO_WAIT_DIALOG: {
                final AudioItem audioItem = getTrackInfoAudioItem;
                if (audioItem != null) {
                    // Live streams use StreamInfoTask on the URI, unless that URI is the last one
                    // that returned null; then the popup opens at once with StreamInfo.empty() and
                    // no network call.
                    if (audioItem.type.isLiveStream()) {
                        if (isNotLastBadHtml(audioItem.uri)) {
                            getTrackInfoAudioItem = audioItem;
                            TrackInfoListener cb = new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(StreamInfo streamInfo) {
                                    // A null result marks this URI, so the next request for it
                                    // takes the shortcut above.
                                    if (streamInfo == null) {
                                        getTrackInfoLast7HtmlUrl = audioItem.uri;
                                    }

                                    showTrackInfo(audioItem, streamInfo);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(cb);
                            getTrackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        // Not a shoutcast stream
                        getTrackInfoAudioItem = audioItem;

                        // For non-live items the callback discards the fetched info and passes
                        // null, so the popup shows only the item's title and description.
                        TrackInfoListener cb = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(audioItem, null);
                            }
                        };

                        // Assets are opened by name, prefixed with the playlist folder when one is
                        // set: folder "radio" and uri "one.mp3" give "radio/one.mp3".
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(cb);
                            getTrackInfoTask = task;
                            try {
                                String assetName = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    assetName = folder + "/" + assetName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // An asset that cannot be opened clears the fetch state; removing
                                // the wait dialog, logging the error and the toast are posted to
                                // the UI handler so they run after this preparation returns.
                                getTrackInfoTask = null;
                                getTrackInfoAudioItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_WAIT_DIALOG);

                                            Analytics.trackEvent("Radio", "Show Track Info", "Error");

                                            Toast.makeText(Radio90133.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other non-live item goes to RemoteInfoTask with its URI.
                            RemoteInfoTask task = new RemoteInfoTask(cb);
                            getTrackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // A null item, for example a wait dialog restored when no item was saved,
                    // closes the dialog with an error toast and logs the case.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_WAIT_DIALOG);
                                Toast.makeText(Radio90133.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

 
    /**
     * True only for a non-null URL that differs from the last one whose lookup returned null; a
     * null URL counts as bad.
     */
    private boolean isNotLastBadHtml(String url) {
        return (url != null) && (!url.equals(getTrackInfoLast7HtmlUrl));
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    //ровно ничего не делать здесь
    @Override 
    protected void onUserLeaveHint() {
    }


    /**
     * Marks that this instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Saves the pending info item, the null-info URL, the popup texts and scroll offset, the
     * refresh menu flags and the status text, all read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (getTrackInfoAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", getTrackInfoAudioItem);
        }
        outState.putString("LastBad7Html", getTrackInfoLast7HtmlUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The offset is read from the live view only while the popup shows; otherwise no offset is
        // saved and onCreate reads 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    

    /**
     * Binds the audio and cache services and registers the three local receivers, each only once
     * per start; onStop undoes every step. The closing updateNowPlaying has an effect only when
     * the service is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        audioSource = PodcastPreferences.getPlayerType(this);
        
        if ((!serviceConnected) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 3, the same value this
            // screen writes to audioService.playerType everywhere.
            Intent serviceIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.START",
                null,
                this,
                AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, mainServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // bindService's return value is stored directly, so a failed bind leaves the flag
            // false and onStop skips the unbind.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered in onStart and removed in onStop, so broadcasts sent while stopped are not
        // seen; the display is refreshed from the service by updateNowPlaying at the end of this
        // method.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        // Listens for the manager's loaded, not loaded, saved, expanded and error results.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158040.Radio90133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio90133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio90133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio90133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio90133.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();
    }


    // Handle playlist management
    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list the manager's status is rechecked on return: EXPANDED starts a
        // fresh expansion, SAVED reloads the saved file with a one-day maximum age, and any other
        // status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio90133_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000; // One day
                loadPlaylist(maxAgeMillis);
            }
        }
    }


    /**
     * Saves the playlist unless the manager is already saving or expanding, then cancels the sync
     * task, unbinds both services, unregisters the receivers and forgets cached view references so
     * they are looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio90133_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        
        // Unbinding happens after a completed or a requested connection.
        if (serviceConnected || serviceBindRequested) {
            unbindService(mainServiceConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        
        // These views are found again through findViewById wherever the code checks them for null.
        trackTitleView = null;
        seekBar = null;
        
        // Collapses the refresh spinner and clears progressWhenReady.
        hideRefreshProgress();
    }

    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }
    
    
    /*
     * Options menu handler
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the radio menu, keeps or removes the Share and Refresh items by their flags,
        // and replays a spinner request that arrived before the menu existed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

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
        
        // refreshMenuItem is cleared along with the item, so later show and hide calls fall back
        // to progressWhenReady instead of touching a removed item.
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Items handled here end with true. Shuffle items, and repeat items without a playlist, set
     * handled to false so the base class also sees them; the result is false only when the base
     * class does not handle the item either.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position and playlist state before expanding the list again.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio90133");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            }
            // Share text: with a service track, listening_to around the now-playing text (skipped
            // when empty or equal to no_track) plus the URI for remote items; otherwise the label
            // of the playlist's current item; if still empty, listening_to with
            // ThemeColors.getLabel for defaultColor.
            case R.id.share: {
                String text = "";

                if ((audioService != null)
                    && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                        && (!title.equals(getString(R.string.no_track)))){
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        // Example: title text T and remote URI u give T, a space, then u; with no
                        // usable title the text is just u.
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    // Get title from playlist
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildTrackLabel(currentItem);
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeColors.getLabel(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Shuffle state changes without a toast here; the base class then handles the same
            // item.
            case R.id.shuffle_mode_off: {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            default:
                handled = false;
                break;
        }
        
        // Returns false only when neither this switch nor the base class handled the item.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }
    

    
    /*
     * End options menu handler
     */


    /*
     * Track list callbacks
     */
    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices are ignored; any other index plays at once and logs a Play event.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio90133");
    }


    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        // Builds the long-press menu only for a valid index. The group id selects the action (6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the track
        // index, which onContextItemSelected reads back.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone also needs a phone radio, checked again when the sound is set.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Decodes the group id as the action and the item id as the track index. Groups 1 to 4 and
        // 6 match the menu built above; groups 11 to 19 handle download, playback and cache
        // actions under the same id scheme. Each handled group returns true even when its
        // preconditions fail, so the base class only sees item id -1 and unknown groups.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Storing the item before showDialog matters: onPrepareDialog for the wait dialog reads
        // getTrackInfoAudioItem to start the fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    getTrackInfoAudioItem = audioItem;
                    showDialog(TRACK_INFO_WAIT_DIALOG);
                }
            }
            return true;
        }

        switch (groupId) {
            // Setting a sound takes two grants in order: write settings first, through the
            // settings screen, then storage, through checkPermissionThenSetSound.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetSound(REQUEST_WRITE_STORAGE_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_STORAGE_RINGTONE, itemId);
                    }
                    return true;
                }
                return true;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetSound(REQUEST_WRITE_STORAGE_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_STORAGE_NOTIFICATION, itemId);
                    }
                    return true;
                }
                return true;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetSound(REQUEST_WRITE_STORAGE_ALARM, itemId);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_STORAGE_ALARM, itemId);
                    }
                    return true;
                }
                return true;
            }
            // Uses buildTrackLabel for the chosen row; a missing playlist or item gets a toast
            // instead of the share sheet.
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildTrackLabel(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeColors.getLabel(this, defaultColor));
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
                return true;
            }
            // Download then play: builds a play intent for the row, wraps it in a PendingIntent
            // and hands it to the cache service to fire after the download, either through the
            // bound service or, when unbound, through a DOWNLOAD start intent. Live streams and
            // non-downloadable items are skipped.
            case 11: {
                // Download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes a fresh code from RequestCodes.next(), so
                        // pending plays for different tracks, whose intents differ only in extras,
                        // are not matched to one existing PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.PLAY",
                            null, this, AudioService.class);
                        // The play intent carries the track index, player type 3, the playlist id,
                        // the manager's action prefix and, when present, the title.
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio90133_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that starts the manager's
                        // load of Radio90133_playlist.json.
                        Intent loadIntent = Radio90133_PlaylistManager.createLoadIntent(this, "Radio90133_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingPlay);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio90133");
                        return true;
                    }
                }
                return true;
            }
            // Download only: the bound service downloads directly; when unbound, a DOWNLOAD intent
            // with AUTOPLAY false does the same work.
            case 12: {
                // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                // Cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }
            // Both groups play the row and log a Play event.
            case 14:
            case 15: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio90133");
                return true;
            }
            // Pause and stop act only when the row is the current track of the list the service is
            // playing; otherwise the item is consumed without effect.
            case 16: {
                // Pause
                if ((audioService != null) && (playlist != null)
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                return true;
            }
            case 17: {
                // Stop
                if ((audioService != null) && (playlist != null)
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                return true;
            }
            // Resets cached progress to 0 for the row. If it is the current track of the service's
            // list the player is reset first; without a bound cache service only that case counts
            // as a change. A change redraws the list.
            case 18: {
                // Remove from cache, stopping it first if it is playing
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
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
                return true;
            }
            // Deletes the cached file through the bound service, or through a DELETE start intent
            // when unbound.
            case 19: {
                // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }
    
    
    /**
     * Called once per id until removeDialog. The info dialog inflates trackInfoView, which
     * onPrepareDialog and onSaveInstanceState read; OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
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
            }
            // Cancelling the wait dialog stops the fetch and removes the dialog, so the next
            // showDialog creates a fresh one and prepares a new fetch; with no task running,
            // cancelling only dismisses it.
            case TRACK_INFO_WAIT_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (getTrackInfoTask != null) {
                            getTrackInfoTask.cancel(true);
                            getTrackInfoTask = null;
                            getTrackInfoAudioItem = null;
                            
                            removeDialog(TRACK_INFO_WAIT_DIALOG);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }


    /*
     * Receives state broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service is playing this screen's list. STATE_CHANGED
         * maps the state name through PlaybackState.valueOf, which throws for a missing or unknown
         * name, updates buttons, blinking, seek bar and time, and then redraws the list so row
         * states match.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                String serviceState = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(serviceState);
                switch (playbackState) {
                    // Preparing shows the pause button and restarts the time at 0:00 with blinking
                    // stopped and the time text visible.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if ((blinkRunnable != null) && (timeCurrentView != null)) {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        
                        setTimeText("0:00");
                        break;
                    }
                    // The seek bar may have been dropped in onStop, so it is looked up again here.
                    // The title is blanked unless it already reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if ((blinkRunnable != null) && (timeCurrentView != null)) {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        
                        if ((blinkRunnable != null) && (timeCurrentView != null)) {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused blinks the time text until a Preparing, Playing or Stopped state
                    // stops it and makes it visible.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes to TimeFormatter.format for the time text and, when a seek bar
                // exists, also to its progress; a missing extra counts as 0.
                int seekPosition;
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty text becomes empty while the service
                // is stopped and the title does not already read no_track, matching the Stopped
                // handling above.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message is ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Created and registered in onStart, unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }    

    
    /**
     * Registered for the ringtone service's success and error broadcasts; neither changes this
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }
    
    
    /**
     * Applies manager results. Loaded and expanded lists come from
     * Radio90133_PlaylistManager.getCurrentPlaylist, keep the previous repeat mode (OFF without
     * one), take the stored shuffle mode and are synced with the service. A failed load falls back
     * to expanding, and among errors only a failed expansion changes the UI.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev130378.app158040.Radio90133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or holds
                // the one shown until now, meaning the service should switch to the new object
                // too.
                boolean existingPlaylist = (audioService != null)
                    && ((audioService.getPlaylist() == null) 
                    || (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrderMode();

                Playlist existingList = Radio90133_PlaylistManager.getCurrentPlaylist();
                Playlist loadedPlaylist;
                if (existingList != null) {
                    loadedPlaylist = existingList;
                    playlist = loadedPlaylist;
                    // Every loaded or expanded list keeps the previous repeat mode (OFF without
                    // one) and takes its shuffle mode from getPlaylistOrderMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setupLoadedPlaylist(playlist);

                    refreshPlaylistView();
                    // A loaded list is saved back at once, so the file carries the modes just
                    // applied.
                    savePlaylist();

                    if (existingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    updateNowPlaying();
                    
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkRunnable != null) {
                                    blinkRunnable.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app158040.Radio90133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no list could be loaded, the list is expanded from resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app158040.Radio90133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as in the loaded case, against the list shown before this result.
                boolean existingPlaylist = (audioService != null)
                    && ((audioService.getPlaylist() == null) 
                    || (audioService.getPlaylist().isSameAs(playlist)));
                
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrderMode();

                Playlist existingList = Radio90133_PlaylistManager.getCurrentPlaylist();
                Playlist loadedPlaylist;
                if (existingList != null) {
                    loadedPlaylist = existingList;
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // An expanded list is not saved here; the EXPAND intent already asked the
                    // manager to save after expanding.
                    setupLoadedPlaylist(playlist);

                    refreshPlaylistView();

                    if (existingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager has no current list.
                hideRefreshProgress();
            } else if ("com.mivorio.dev130378.app158040.Radio90133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev130378.app158040.Radio90133.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS goes through PlaylistStatus.valueOf, which throws on an unknown name;
                // only ERROR_EXPANDING changes the UI, by hiding the spinner.
                String status = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }


    /*
     * Keeps the service's playlist and current track in step with a freshly loaded playlist.
     */
    private void setupLoadedPlaylist(Playlist loadedPlaylist) {
        // Needs both the service and the list. When the service holds a list of the same identity
        // but a different state, the loaded list takes over the service's current track: the
        // service's index is kept if its item is the one playing, else the playing item is
        // searched in the loaded list by item and then by URI. Example: service index -1 while
        // playing URI u, with u at position 2 of the loaded list, gives index 2.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // matches is checked against the playlist field, which both callers have just set
                // to loadedPlaylist.
                if (!servicePlaylist.matches(playlist)) {
                    // A service list of another identity is left alone; this return also skips the
                    // setPlaylist below.
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                        || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or beyond the loaded list leaves its current index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list copies the service's playback state so rows and buttons reflect
                // what is playing.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    
  /**
   * Toggles the time text between visible and invisible on each run by BlinkController;
   * timeBlinkOn starts false, so the first run hides it. Every caller that stops the blinker sets
   * the view visible again.
   */
  private BlinkController blinkRunnable = new BlinkController(new Runnable() {
      @Override
      public void run() {
          if (timeCurrentView != null) {
              if (timeBlinkOn) {
                  timeCurrentView.setVisibility(View.VISIBLE);
              } else {
                  timeCurrentView.setVisibility(View.INVISIBLE);
              }
              timeBlinkOn = !timeBlinkOn;
          }
      }
  });
  private boolean timeBlinkOn = false;
  
  
  /**
   * Updates the seek bar and time text from the service position and reposts itself every 1000 ms
   * while the service plays, so the chain ends by itself when playback stops. A position of -1
   * shows 0:00. Without a seek bar it reposts on timeCurrentView, so that view must exist then.
   */
  private Runnable progressRunnable = new Runnable() {
      @Override
      public void run() {
          if (audioService != null) {
              if (seekBar != null) {
                  int currentPosition = audioService.getPosition();

                  if (currentPosition != -1) {
                      seekBar.setProgress(currentPosition);
                      setTimeText(TimeFormatter.format(currentPosition));
                  } else {
                      seekBar.setProgress(currentPosition);
                      setTimeText("0:00");
                  }

                  if (audioService.isPlaying()) {
                      seekBar.postDelayed(progressRunnable, 1000);
                  }
              } else {
                  int currentPosition = audioService.getPosition();
                  if (currentPosition != -1) {
                      setTimeText(TimeFormatter.format(currentPosition));
                  } else {
                      setTimeText("0:00");
                  }
                  
                  if (audioService.isPlaying()) {
                      timeCurrentView.postDelayed(progressRunnable, 1000);
                  }
              }
          }
      }
  };

  
  /**
   * Music control buttons
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView timeCurrentView;
  /**
   * If there's a seek bar, this is it 
   */
  private SeekBar seekBar;
  
  
  /**
   * Handle click on built-in player controls
   */
  @Override
  public void onClick(View v) {
      // Handles the built-in controls. Play hands the playlist to the service and starts at the
      // list's current index; prev and next go through the service only when it plays this list,
      // otherwise they move the local cursor and redraw; shuffle and repeat toggle the stored
      // modes with a toast.
      if (v == null) {
          return;
      }
      
      final int id = v.getId();
      
      if (id == R.id.play) {
          if (audioService != null) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;

              // Index of current track
              int startIndex = 0;
              if (playlist != null) {
                  startIndex = playlist.getCurrentIndex();
              }

              // Start playback from that point
              Intent trackIntent = new Intent(audioService.getPlayAction(),
                  null,
                  this,
                  audioService.getClass());
              // startIndex stays 0 only without a playlist; example: current index 3 sends
              // TRACK_INDEX 3 with the play action.
              trackIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", startIndex);
              trackIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
              startService(trackIntent);
              getEventName();
              getActivityTitleForAnalytics();
              Analytics.trackEvent("Radio", "Play", "Radio90133");
          }
      } else if (id == R.id.pause) {
          if (audioService != null) {
              Intent pauseIntent = new Intent(audioService.getPauseAction(),
                  null,
                  this,
                  audioService.getClass());
              startService(pauseIntent);
          }
      } else if (id == R.id.stop) {
          if (audioService != null) {
              Intent stopIntent = new Intent(audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass());
              startService(stopIntent);
          }
      } else if (id == R.id.prev) {
          if (isPlayingThisPlaylist()) {
              Intent prevIntent = new Intent(audioService.getPreviousAction(),
                  null,
                  this,
                  audioService.getClass());
              startService(prevIntent);
          } else {
              if (playlist != null) {
                  playlist.previous();

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                      adapter.notifyDataSetChanged();
                  }
              } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
          }
      } else if (id == R.id.next) {
          if (isPlayingThisPlaylist()) {
              Intent nextIntent = new Intent(audioService.getNextAction(),
                  null,
                  this,
                  audioService.getClass());
              startService(nextIntent);
          } else {
              if (playlist != null) {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                      adapter.notifyDataSetChanged();
                  }
              } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
          }
      } else if (id == R.id.indicator_shuffle) {
          Playlist.ShuffleMode shuffleMode = getPlaylistOrderMode();
          if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
              setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
              setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
      } else if (id == R.id.indicator_repeat) {
          // Cycle between Off, Loop One, Loop All
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          if ((playlist != null) && (playlist.repeatMode != null)) {
              repeatMode = playlist.repeatMode;
          }

          // A missing mode counts as OFF, so the cycle then goes to ONE_TRACK first; each step
          // shows its own toast.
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
      }
  }
  
  
  /**
   * The intent carries only the file name, so the list itself is handed to the manager through
   * setCurrentPlaylist before the SAVE action starts.
   */
  private void savePlaylist() {
      Intent serviceIntent = new Intent("com.mivorio.dev130378.app158040.Radio90133.PlaylistManager.action.SAVE",
          null,
          this,
          Radio90133_PlaylistManager.class);
      serviceIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
          "Radio90133_playlist.json");
      
      Radio90133_PlaylistManager.setCurrentPlaylist(playlist);

      startService(serviceIntent);
  }
  

  /*
   * Set current song title
   */
  private TextView trackTitleView;
  /**
   * Keeps statusText equal to the shown title so it can be saved and restored; the view is cached
   * and found again after onStop or playTrack null it.
   */
  private void setTrackTitle(String withText) {
      statusText = withText;
        
      if (trackTitleView == null) {
          trackTitleView = (TextView) findViewById(R.id.track_title);
      }
        
      if (trackTitleView != null) {
          trackTitleView.setText(withText);
      }
  }
  

  /**
   * Set time text (00:00) in upper right
   */
  private void setTimeText(String timeText) {
      // Caches timeCurrentView, which the blink and progress runnables also use.
      if (timeCurrentView == null) {
          timeCurrentView = (TextView) findViewById(R.id.time_current);
      }
        
      if (timeCurrentView != null) {
          timeCurrentView.setText(timeText);
      }
  }
    
  
  /**
   * Update play/pause buttons to match current playback mode, specifically the visibility
   * @param isPlaying
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
      // Playing counts only when the service plays this list, so playback from another screen
      // shows the play button here.
      isPlaying = isPlaying && isPlayingThisPlaylist();  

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
   * Plays the selected track after re-synchronizing the service's playlist.
   * 
   * @param trackIndex
   */
  private void playTrack(int trackIndex) {
      // Moves the local cursor first; the play intent is sent only when the adapter has an item at
      // that index and a service reference exists.
      if (playlist != null) {
          playlist.setCurrentIndex(trackIndex);
      }
        
      AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
      AudioItem audioItem = null;
      if (listAdapter != null) {
          audioItem = (AudioItem) listAdapter.getItem(trackIndex);
      }

      if (audioItem != null) {
          if (audioService != null) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
              audioService.setAutoPlay(false);

              // Start actual playback at that point
              Intent trackIntent = new Intent(audioService.getPlayAction(),
                  null,
                  this,
                  audioService.getClass());
              trackIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);
              
              startService(trackIntent);

              // Nulling the cached view makes updateNowPlaying, which writes the title only when
              // this field is null, push the new now-playing text.
              trackTitleView = null;
              
              // When not yet connected, the same play intent is used to bind; the flag makes
              // onStop unbind it, and the display update waits for onServiceConnected.
              if (!serviceConnected) {
                  serviceBindRequested = true;
                  bindService(trackIntent, mainServiceConnection, Context.BIND_AUTO_CREATE);
              } else {
                  updateNowPlaying();
              }
          }
      }
  }

  
  /**
   * Return a string for the sound type.
   * 
   * @param ringtoneType e.g. RingtoneManager.TYPE_RINGTONE
   * @return e.g. "ringtone"
   */
  private String getSoundTypeName(int ringtoneType) {
      // Any type other than notification, alarm or ringtone throws IllegalArgumentException.
      int stringResId;
      switch (ringtoneType) {
          case RingtoneManager.TYPE_NOTIFICATION:
              stringResId = R.string.notification_sound;
              break;
          case RingtoneManager.TYPE_ALARM:
              stringResId = R.string.alarm_sound;
              break;
          case RingtoneManager.TYPE_RINGTONE:
              stringResId = R.string.ringtone;
              break;
          default:
              throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return getString(stringResId);
  }

  
  /**
   * Set ringtone, notification or alarm sound from a playlist track.
   * Needs mounted external storage; live streams can't be used.
   * 
   * @param trackIndex The index of the item in the playlist.
   * @param setAs Constant from RingtoneManager, e.g. RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION
   */
  private void setSoundFromFile(int trackIndex, int setAs) {
      // Must have sdcard available
      if (!"mounted".equals(Environment.getExternalStorageState())) {
          String message = getString(R.string.unable_to_set_no_external_storage,
              getSoundTypeName(setAs));
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          return;
      }

      // Checks run in order (storage mounted, playlist present, valid index, not a live stream,
      // phone radio for ringtones); the first failure shows a toast and ends the call.
      if (playlist == null) {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
      }

      // Get item
      AudioItem audioItem = null;
      if (playlist.isValidIndex(trackIndex)) {
          audioItem = playlist.getItem(trackIndex);
      }
      if (audioItem == null) {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          return;
      }

      if (audioItem.type.isLiveStream()) {
          // Can't use a shoutcast stream as a ringtone
          String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(setAs));
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          return;
      }

      // Same phone test as the menu, so notification and alarm sounds still work without a phone
      // radio.
      if (!hasPhoneService() && setAs == RingtoneManager.TYPE_RINGTONE) {
          // Can't do a ringtone on devices without a phone
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
      }

      // Reached only after every check passes; the service gets the item, the playlist folder for
      // asset paths and the RingtoneManager type.
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", audioItem);
      intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", setAs);
    
      startService(intent);
  }
  
  
  /**
   * @return Analytics event name of form screenName_event
   */
  private static String getEventName() {
      // Gives "radio_event".
      return "Radio".toLowerCase() + "_event";
  }

 
  
  /**
   * Build the share text for a track
   */
    private String buildTrackLabel(AudioItem audioItem) {
        // Examples: title "Song", album "A", artist "B", year "1999" gives "Song (A, B, 1999)";
        // artist and year only gives "Song (B, 1999)"; no extras gives "Song". Remote items get a
        // space and the URI appended. Without a title the URI alone is used. A non-empty result is
        // wrapped in listening_to.
        String result = "";

        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                String title = audioItem.title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            title += artist;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else if (haveYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                
                result = title;
            } else {
                // Use file name or URL
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                    result = audioItem.uri;
                }
            }
        }

        if (result.length() > 0) {
            result = getString(R.string.listening_to, result);
        }

        return result;
    }
  
    
    /**
     * Applies the mode to the local list and the service's list, which may be different objects,
     * and stores its name under PLAYLIST_MODE with a synchronous commit so getPlaylistOrderMode
     * reads it back at once.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode playlistOrder, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = playlistOrder;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistOrder;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistOrder.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

        
    /**
     * Sets the mode on the service and the local list and stores its name under REPEAT_MODE; menu
     * selections pass null and so show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }


    /**
     * Does nothing without a service or when the service plays another list. Otherwise sets the
     * time text, restarts the progress chain while playing and syncs the buttons; the title is
     * written only when trackTitleView is null, as after onStop or playTrack.
     */
    private void updateNowPlaying() {
        if (audioService == null) {
            return;
        }
        
        if (isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                String timeDisplay;
                int currentPosition = audioService.getPosition();

                if (currentPosition != -1) {
                    timeDisplay = TimeFormatter.format(currentPosition);
                } else {
                    timeDisplay = "0:00";
                }
                setTimeText(timeDisplay);
                
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    // Removing before posting keeps a single progress chain; each call would
                    // otherwise add another one-second loop.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
  
    
    /**
     * Asks the manager to load Radio90133_playlist.json with the given maximum age; the outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent;
        
        serviceIntent = new Intent(
            "com.mivorio.dev130378.app158040.Radio90133.PlaylistManager.action.LOAD",
            null,
            this,
            Radio90133_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio90133_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        
        startService(serviceIntent);
    }
    
  
    /**
     * Collapsing the refresh action view hides the spinner; clearing progressWhenReady stops
     * onCreateOptionsMenu from showing it again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }
    
    
    /**
     * If the menu item is not created yet, the request is remembered and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }
  

      
    /**
     * Hands the manager a list built without tracks but with this screen's name, id and modes,
     * plus the four resource array ids and the file name; the manager expands and saves, and
     * PLAYLIST_EXPANDED brings the result back. The spinner shows at once.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
            "com.mivorio.dev130378.app158040.Radio90133.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio90133_PlaylistManager.class);

        Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
        ex.name = "Radio90133/radio_playlist_158040_130378_90133";
        ex.source = Playlist.PlaylistSource.AUTOMATIC;
        ex.shuffleMode = getPlaylistOrderMode();
        ex.repeatMode = Playlist.RepeatMode.OFF;
        ex.id = getClass().getName();
        
        Radio90133_PlaylistManager.setCurrentPlaylist(ex.build());

        serviceIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio90133_track_files);
        serviceIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio90133_track_titles);
        serviceIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio90133_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio90133_track_types);

        serviceIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio90133_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(serviceIntent);
        showRefreshProgress();
    }
    

    // Show the list from the current playlist
    private void refreshPlaylistView() {
        // Creates the adapter on first use, otherwise swaps in the current playlist; then scrolls
        // to the listIndex saved by savePlaybackState (0 when none) and runs any pending auto
        // play.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio90133));
        } else {
            // We already have a list adapter view, refresh it
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }
        
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedPosition);
            }
        }

        // Auto play track if requested
        if (playlist != null) {
            // Without a connected service the request stays pending for onServiceConnected.
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    // Auto play starts only if the service is stopped, or paused on another list,
                    // so it never interrupts running playback. Example: the service paused on this
                    // same list stays paused, yet autoPlayTrack is still cleared.
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                autoPlayPending = false;
            }
        }
    }
    
    
    /**
     * Return shared prefs for audio player settings.
     *
     * @return
     */
    private SharedPreferences getPlayerPrefs() {
        // A named preferences file, separate from the per-activity file that getPreferences uses
        // for listIndex.
        return this.getSharedPreferences("com.mivorio.dev130378.app158040.AudioActivity",
            Context.MODE_PRIVATE);
    }
    
    
    

  /**
   * @return Playlist order mode
   */
    private Playlist.ShuffleMode getPlaylistOrderMode() {
        // Precedence: stored PLAYLIST_MODE, then the local list's mode, then the service's, then
        // SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String storedMode = prefs.getString("PLAYLIST_MODE", null);
            if (storedMode != null) {
                playlistMode = Playlist.ShuffleMode.valueOf(storedMode);
            }
        }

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
     * Saves the first fully visible row, storing -1 (no row fully visible) as 0, plus the
     * playlist's state name and current index, in this activity's own preferences. Nothing is
     * saved before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);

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
     * Identity test used throughout to decide whether service events and controls concern this
     * screen; false while either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null)
            && (playlist != null)
            && playlist.isSameAs(audioService.getPlaylist());
    }
    
    
    /**
     * Writing system settings needs a user grant only from API 23; earlier versions always allow
     * it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }


    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service resolves; CacheSyncTask calls it from its background loop.
     */
    private boolean cacheFileExists(String cachePath) {
        return (audioCacheService != null) && (cachePath != null) && (cachePath.length() > 0)
            && new File(audioCacheService.getCachedPath(cachePath)).exists();
    }


    /**
     * One listener serves both buttons and switches on which; back or an outside tap goes to
     * cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    
    /**
     * Stores the request code and, as pendingPermissionType, the track index from the menu, then
     * asks first. OK opens the system write-settings screen for this package with
     * REQUEST_WRITE_SETTINGS; any other outcome clears the pair. The flow resumes in
     * onActivityResult.
     */
    private void requestWriteSettings(int requestCode, int ringtoneType) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev130378.app158040"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                            break;
                        }
                        default: {
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
            });
    }
    
    
    /**
     * Stores the pair, then with storage permission granted sets the sound at once and clears the
     * pair. Without it, a rationale dialog comes first when the system asks for one, and the
     * permission is requested with setAs as request code for onRequestPermissionsResult to map
     * back. Example: setAs 3 and track 7 become TYPE_ALARM on track 7 once granted.
     */
    private void checkPermissionThenSetSound(int setAs, int trackIndex) {
        pendingPermissionRequest = setAs;
        pendingPermissionType = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                     new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                             switch (which) {
                                 case DialogInterface.BUTTON_POSITIVE: {
                                     // Uses the stored code, which equals setAs since it was
                                     // stored on entry.
                                     ActivityCompat.requestPermissions(Radio90133.this,
                                         new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                         pendingPermissionRequest);
                                     break;
                                 }
                                 case DialogInterface.BUTTON_NEGATIVE: {
                                     pendingPermissionRequest = -1;
                                     pendingPermissionType = -1;
                                     break;
                                 }
                                 default: {
                                     pendingPermissionRequest = -1;
                                     pendingPermissionType = -1;
                                     break;
                                 }
                             }
                         }
                     },
                     new DialogInterface.OnCancelListener() {
                         @Override
                         public void onCancel(DialogInterface dialog) {
                             pendingPermissionRequest = -1;
                             pendingPermissionType = -1;
                         }
                     });
            } else {
                 // No rationale needed: request directly; the pair stays stored for the result
                 // callback.
                 ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    setAs);
            }
        } else {
            switch (setAs) {
                case REQUEST_WRITE_STORAGE_RINGTONE:
                    setSoundFromFile(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setSoundFromFile(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_ALARM:
                    setSoundFromFile(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }
    
    
    /**
     * Reports a phone when the manager is unavailable; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager == null)
            || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }
        // PhoneType is none --> no phone radio
        return false;
    }
  
  
  /**
   * Reuses one Toast, so repeated mode taps update a single toast's text; null or empty text shows
   * nothing.
   */
  private void showToast(final String text) {
      if ((text == null) || (text.length() <= 0)) {
          return;
      }
    
    if (lastToast == null) {
        lastToast = Toast.makeText(
            this,
            "",
            Toast.LENGTH_SHORT);
    }
    if (lastToast != null) {
        lastToast.setText(text);
        lastToast.show();
    }
  }
  
  private Toast lastToast = null;

  
  private int lastRotation = -1;

    
    /**
     * Clears the fetch state, then on the UI handler closes the wait dialog, fills the popup
     * fields and shows the info dialog. Info that is neither null nor the StreamInfo.empty()
     * instance adds the song title and status, listener, peak, maximum and bitrate lines;
     * otherwise only the item title is used. Artist, album and year are always blanked, and the
     * scroll offset restarts at 0.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        getTrackInfoTask = null;
        getTrackInfoAudioItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_WAIT_DIALOG);

                    if ((info != null) && (info != StreamInfo.empty())) {
                        // Compose a description string for the user
                        String newline = System.getProperty("line.separator");
                        
                        // Example: item title R and song title S give R, two line separators, then
                        // S; an empty song title leaves R alone.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        
                        String trackLabel = "";
                        
                        // A streamStatus of 0 reads as offline, any other value as online; each
                        // line ends with the platform line separator except the bitrate.
                        trackLabel += getString(
                            info.streamStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                            + newline;
                        
                        trackLabel += getString(
                            R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                       
                        trackLabel += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;

                        trackLabel += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;

                        trackLabel += getString(R.string.metadata_bitrate, info.bitrate);
                        
                        trackInfoShoutcast = trackLabel;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // The analytics label tells whether this URI is the last one that returned
                    // null.
                    String analyticsLabel = isNotLastBadHtml(audioItem.uri)
                        ? "Valid 7.html"
                        : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", analyticsLabel); 
                }
            });
        }
    }
    // End track info


    /*
     * Brings the cache state of the playlist's items up to date with storage and playback.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the connection callback before execute; the background loop reads
         * audioCacheService and cacheFileExists through it.
         */
        Radio90133 activity;
        private Playlist syncPlaylist;
        private AudioService syncAudioService;

        /**
         * Snapshots the playlist and service on the calling thread so the background loop works on
         * fixed references even if the activity replaces them.
         */
        @Override
        protected final void onPreExecute() {
            syncPlaylist = activity.playlist;
            syncAudioService = activity.audioService;
        }

        /**
         * Reconciles each item's cache record with storage: a cached flag without a usable file is
         * cleared, and a DOWNLOADED record gains the flag when its file exists or falls back to
         * NONE. With a service it also starts QUEUED downloads when allowed and aligns playing
         * states with the service. Returns whether any record changed; the loop stops early once
         * cancelled.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            Playlist currentPlaylist = syncPlaylist;
            AudioService currentService = syncAudioService;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Both flags come from NetworkState; a false storageReady treats every cached file
                // as unusable.
                boolean storageReady = NetworkState.isAvailable();
                boolean networkReady = NetworkState.isDownloadAllowed();
                if (currentService != null) {
                    boolean sameList = currentPlaylist.isSameAs(currentService.getPlaylist());
                    // With another list playing, the current item is AudioItem.empty(), so no row
                    // counts as current.
                    AudioItem currentItem = sameList ? currentService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (networkReady && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!sameList || !isCurrent)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current item is reset to STOPPED.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row follows the service: STREAMING or PLAYING while
                            // playing, PAUSED when paused, unchanged when stopped.
                            if (sameList && isCurrent) {
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (currentService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; consistent rows are skipped with
                    // continue, and any other cached record counts as a change.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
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
         * Redraws the list only after a completed sync that changed something; a cancelled task
         * goes to onCancelled instead.
         */
        @Override
        protected final void onPostExecute(Object resultObject) {
            Boolean changed = (Boolean) resultObject;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
