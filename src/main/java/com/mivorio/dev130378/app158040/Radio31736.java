/*
 * Drives a list screen for radio and audio tracks. It builds a playlist straight from resource
 * arrays or gets one asynchronously from Radio31736_PlaylistManager, shows it in a RecyclerView,
 * and sends play, pause, stop, next and previous requests to a bound AudioService as intents,
 * while local broadcasts keep its controls and title in step with the player. onStart binds the
 * audio and cache services and registers the receivers, and onStop saves the list, cancels work,
 * unbinds and unregisters, so the service fields can be null between those calls and most methods
 * check them first. A track context menu and two managed dialogs fetch and show per-track details,
 * and a permission chain guards setting a track as a ringtone, notification or alarm sound. Once
 * the cache service connects, a background task matches its records against the files on disk and
 * against the player's current track.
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
import java.util.Map;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-menu listener for AudioListAdapter, which is why refreshList hands it `this` in each of
 * those roles.
 */
public class Radio31736 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.TrackMenuListener {

    /**
     * Static, so one helper serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    private static boolean initialized = true;

    /**
     * Set in serviceConnection once the bind completes and cleared in onDestroy. It is null before
     * the first connection, so every caller checks it before use.
     */
    private AudioService audioService;
    /**
     * Set when the cache binding connects. The context-menu download and delete actions fall back
     * to starting AudioCacheService with an intent while it is still null.
     */
    private AudioCacheService cacheService;
    protected RecyclerView listView;
    protected LinearLayoutManager layoutManager;
    private AsyncLoader pendingTask;
    /**
     * True when the resource track list must be expanded by the playlist manager. It decides
     * whether onStop saves the list and whether onRestart reloads it, and it is carried across
     * recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * The refresh action item, kept so showRefreshProgress and hideRefreshProgress can expand or
     * collapse its action view. It is null until onCreateOptionsMenu runs, and stays null when the
     * refresh item is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that progress was requested before the menu existed, so onCreateOptionsMenu can
     * show it once refreshItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh action in the options menu; onCreate sets it only for expandable
     * playlists.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * When true, refreshList or the service connection starts row 0 once both the playlist and the
     * service exist. onCreate clears it.
     */
    private boolean playOnLoad;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * serviceBinding covers the time between bindService and onServiceConnected. onStart and
     * playTrack check it so they do not bind twice, and onStop uses it to unbind a connection that
     * has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceBinding = false;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Read from PodcastPreferences in onStart. The intents and service calls in this activity pass
     * the fixed player type 3 instead.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;

    /**
     * Name given to every playlist this screen builds, so the lists from onCreate and from
     * expandPlaylist carry the same name.
     */
    private static final String PLAYLIST_KEY = "Radio31736/radio_playlist_158040_130378_31736";
    private static final String PLAYLIST_FILENAME = "Radio31736_playlist.json";
    /**
     * 86,400,000 ms is 24 hours (24 × 60 × 60 × 1000). startPlaylistLoad passes it as the
     * manager's maximum-age extra on normal starts and after a restart that follows a save.
     */
    private static final long MAX_PLAYLIST_AGE = 86400000L;

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVED_PROGRESS_INDICATOR = "StartProgressWhenActionReady";
    private static final String SAVED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_TRACK_INFO_PENDING = "GettingTrackInfo";
    private static final String SAVED_TRACK_INFO_BAD_7_HTML = "LastBad7Html";

    /**
     * Keys in getPreferences, the activity's own preferences store, written by savePreferences.
     * Only the list index is read back, by refreshList.
     */
    private static final String SAVED_LIST_INDEX = "listIndex";
    private static final String SAVED_CURRENT_TRACK = "currentTrack";
    private static final String SAVED_PLAYER_STATE = "playerState";
    private static final String SAVED_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_STATUS = "StatusText";

    /**
     * Codes for the storage-permission request; the same value records which sound type the
     * pending save is for. 50 is the request code for the system write-settings screen, checked in
     * onActivityResult.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group ids for the track context menu. Each item's id is the row position, so
     * onContextItemSelected reads the action from the group and the row from the id.
     */
    private static final int MENU_GROUP_GOTO_CURRENT = 6;
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;

    /**
     * Ids of the showDialog managed dialogs. onCreateDialog builds them and onPrepareDialog fills
     * them on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WORKING = 3;

    /**
     * applyTheme replaces these when the toolbar theme resolves or the swatch callback supplies a
     * colour.
     */
    private int themeColor = -536870913;
    private int derivedColor = -536870913;
    private int toolbarColor;
    /**
     * -1 means the accent colour has not been resolved yet. onCreate fills it from
     * ThemeColors.getAccentColor, and the share fallbacks pass it to ThemeColors.getLabel.
     */
    int accentColor = -1;
    /**
     * -1 when no permission flow is pending. permissionRequest holds one of the
     * PERMISSION_REQUEST_* codes and permissionType holds the playlist row index. Both survive the
     * system dialogs and are reset to -1 when the flow ends or is declined.
     */
    private int permissionRequest = -1;
    private int permissionType = -1;
    /**
     * These flags control the ringtone, notification and alarm entries in the track menu and the
     * matching handlers in onContextItemSelected.
     */
    private boolean alarmEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    /**
     * Flipped on each blinker tick so timeView alternates between visible and invisible while
     * paused. The Stopped, Playing and Preparing handlers stop the blinker and make the view
     * visible again.
     */
    private boolean timeBlink = false;
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(timeBlink ? View.VISIBLE : View.INVISIBLE);
                timeBlink = !timeBlink;
            }
        }
    });
    /**
     * Created during construction on the activity's thread, so callbacks from the info lookups
     * post their dialog work to it and that work runs on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row to start as soon as both the playlist and the service exist, taken from the launching
     * intent's "AutoPlayTrack" extra; -1 means none. Whichever of refreshList and
     * onServiceConnected first sees both plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    // Keeps the position display in step with the player while it is playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // No service (before binding or after onDestroy): the chain stops without
            // rescheduling.
            if ( audioService == null ) return;

            // With a seek bar, the bar and the time text update together; without one, only the
            // text changes.
            if ( seekBar != null ) {
                final int seekPosition = audioService.getPosition();
                // getPosition returns -1 when the player has no position, and that case is shown
                // as "0:00".
                if ( seekPosition != -1 ) {
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setTimeText("0:00");
                }
                // It reschedules itself every second only while playing, so a pause or stop ends
                // the chain; updateNowPlaying starts it again.
                if ( audioService.isPlaying() ) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
                return;
            }

            final int seekPosition = audioService.getPosition();
            if ( seekPosition != -1 ) {
                setTimeText(TimeFormatter.format(seekPosition));
            }
            else {
                setTimeText("0:00");
            }
            if ( audioService.isPlaying() ) {
                timeView.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio31736_activity_title); }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onUserLeaveHint() { /* intentionally empty */ }

    /**
     * A single Toast is reused, so quick mode changes replace the message instead of queuing
     * several. Null or empty messages are dropped.
     */
    private void showToast(final String message) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String eventName() { return "Radio".toLowerCase() + "_event"; }

    /**
     * The device counts as having telephony when no TelephonyManager is returned; only
     * PHONE_TYPE_NONE rules it out. The result hides the ringtone entry and blocks ringtones in
     * setRingtone.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio31736_activity_title);

        // The controls stub is filled with radio_controls. setInflatedId(View.NO_ID) keeps the
        // stub from putting its own id on the inflated root, which keeps whatever id the layout
        // gives it.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if ( stub != null ) {
            View controls;
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            controls = stub.inflate();
            if ( controls == null ) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button field is looked up only while still null; updateControls later switches play
        // and pause visibility through these same fields.
        if ( playButton == null ) playButton = (ImageButton) findViewById(R.id.play);
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null ) pauseButton = (ImageButton) findViewById(R.id.pause);
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }
        if ( stopButton == null ) stopButton = (ImageButton) findViewById(R.id.stop);
        if ( stopButton != null ) {
            stopButton.setOnClickListener(this);
        }

        listView = (RecyclerView) findViewById(R.id.recycler);
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        if ( accentColor == -1 ) {
            accentColor = ThemeColors.getAccentColor(this);
        }
        boolean showingTrackInfo = false;

        // Restores the state from before recreation: track-info text and scroll, the failed stream
        // url, any pending lookup row, the status line and the refresh flags. A restored
        // pendingItem counts as showing info for the load decision below.
        if ( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_TRACK_INFO_SHOWING);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVED_TRACK_INFO_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_TRACK_INFO_PENDING);
            showingTrackInfo = showingTrackInfo || pendingItem != null;
            trackTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_TRACK_STATUS);
            if ( statusText != null ) setTitleText(statusText);
            progressWhenReady = savedInstanceState.getBoolean(SAVED_PROGRESS_INDICATOR);
            refreshPending = savedInstanceState.getBoolean(SAVED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_EXPANDABLE);
        }

        final Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so a rotation does not restart the track.
        if ( intent != null && savedInstanceState == null ) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnLoad = false;

        // When the manager is not already working on this list, expandable lists ask it to load
        // the saved file, and other lists are built here straight from the resource arrays.
        if ( !Radio31736_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio31736_track_types,
                    R.array.Radio31736_track_files);

            if ( playlistExpandable ) {
                refreshPending = true;
                // Normal starts accept a saved file up to MAX_PLAYLIST_AGE old. While a track-info
                // dialog is showing or a lookup is pending, the max age passed is 0.
                startPlaylistLoad(
                        !this.showingTrackInfo && !showingTrackInfo ? MAX_PLAYLIST_AGE : 0L);
            }
            else {
                // Non-expandable list: built synchronously from the files, titles, descriptions
                // and types arrays, with the stored shuffle mode and repeat off, then shown at
                // once.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = PLAYLIST_KEY;
                final Playlist.PlaylistExpander expander = builder.addTracks(this,
                        R.array.Radio31736_track_files,
                        R.array.Radio31736_track_titles,
                        R.array.Radio31736_track_descriptions,
                        R.array.Radio31736_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // A load or expansion is already running, so a fresh start only recomputes the flags,
            // and progress is shown if expanding. The result comes through
            // PlaylistManagerReceiver.
            if ( savedInstanceState == null ) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio31736_track_types,
                        R.array.Radio31736_track_files);
            }
            if ( Radio31736_PlaylistManager.isExpanding(this) ) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ad

        final LinearLayout content = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, content);

        // Save the initial rotation

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if ( display != null ) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyTheme to read the colour from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout content = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, content);
    }

    @Override
    protected void onDestroy() {
        // The running lookup is cancelled so its callback does not post dialog work after
        // destruction; the service reference is dropped as well.
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. An empty, named playlist goes
     * through the static setCurrentPlaylist slot, while the intent carries the array ids and the
     * filename. SAVE_AFTER_EXPANDING has the manager save the result, which comes back as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio31736.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio31736_PlaylistManager.class)
        ;

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio31736_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio31736_track_files);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio31736_track_titles);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio31736_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio31736_track_types);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver call expandPlaylist.
     */
    private void startPlaylistLoad(final long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio31736.PlaylistManager.action.LOAD",
                null,
                Radio31736.this,
                Radio31736_PlaylistManager.class)
        ;
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and swaps the new list into it after that, then
     * scrolls to the stored first-visible row. It returns early until both the playlist and the
     * service exist, because auto-play needs both.
     */
    private void refreshList() {
        if ( listView == null ) return;

        if ( listView.getAdapter() == null ) {
            final AudioListAdapter adapter
                    = new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio31736);
            listView.setAdapter(adapter);
        }
        else {
            final AudioListAdapter adapter = (AudioListAdapter) listView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ( prefs != null ) {
            final int index = prefs.getInt(SAVED_LIST_INDEX, 0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ( playlist == null || audioService == null ) return;

        // A pending auto-play row takes priority over playOnLoad. It plays only when the service
        // reports active, or is paused on a different list, and it is cleared either way so it
        // runs only once.
        if ( autoPlayTrack >= 0 ) {
            final boolean sameList = playlist.isSameAs(audioService.getPlaylist());

            if ( audioService.isActive() || (audioService.isPaused() && !sameList)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else {
            if ( !playOnLoad ) return;

            final boolean sameList = playlist.isSameAs(audioService.getPlaylist());

            if ( audioService.isActive() || (audioService.isPaused() && !sameList)) playTrack(0);
        }
        playOnLoad = false;
    }

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * getPreferences store, which holds the list index.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode in this order: the value saved under PLAYLIST_MODE by setShuffleMode,
     * then the current playlist's mode (returned even if null), then the service's, then
     * SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        final String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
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
     * Called from onPause and before a refresh. It stores the first fully visible row, turning -1
     * (no row fully visible, as in an empty list) into 0, plus the playback state and current
     * index. commit writes the values synchronously.
     */
    private void savePreferences() {
        if ( layoutManager == null ) return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if ( listIndex == -1 ) listIndex = 0;

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt(SAVED_LIST_INDEX, listIndex);
                if ( playlist != null ) {
                    edit.putString(SAVED_PLAYER_STATE, playlist.playbackState.name());
                    edit.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * Marks the row current, gives the whole list to the service and starts its play action for
     * that row. titleView is cleared because updateNowPlaying writes the title only when that
     * field is null. The service is bound here if it is not bound yet; otherwise the display
     * updates at once.
     */
    private void playTrack(final int position) {

        if ( this.playlist != null ) {
            playlist.setCurrentIndex(position);
        }

        // The item is read from the adapter; nothing is sent when the adapter gives no item for
        // the row or no service is bound.
        final AudioListAdapter adapter = (AudioListAdapter) listView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if ( item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, Radio31736.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", position);

            startService(intent);

            titleView = null;
            if ( !serviceBound ) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    private void setTimeText(String text) {
        if ( timeView == null ) timeView = (TextView)findViewById(R.id.time_current);
        if ( timeView != null ) {
            timeView.setText(text);
        }
    }

    /**
     * Does nothing unless the service is playing this screen's list. Before rescheduling the
     * one-second progress runnable it removes any queued copy, so two chains never run at the same
     * time.
     */
    private void updateNowPlaying() {
        if ( audioService == null || !isPlayingThisPlaylist() ) return;

        if ( audioService.hasTrack() ) {
            if ( titleView == null ) setTitleText(audioService.getNowPlayingText());

            final int seekPosition = audioService.getPosition();
            setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00" );
            if ( audioService.isPlaying() && timeView != null ) {
                timeView.removeCallbacks(progressRunnable);
                timeView.postDelayed(progressRunnable, 1000L);
            }
        }
        else {
            setTimeText("0:00");
        }
        updateControls(audioService.isPlaying());
    }

    /**
     * A themeColor of -1 means resolve it from the toolbar_theme attribute; if that attribute is
     * missing, the previous colour stays. Play, pause, stop, the title and the time text all get
     * the same colour.
     */
    private void applyTheme(int themeColor) {
        if ( themeColor == -1 ) {
            final int toolbarThemeRes
                    = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
                this.themeColor = themeColor;
            }
        }
        else {
            this.themeColor = themeColor;
        }

        derivedColor = this.themeColor;

        final int primaryThemeRes
                = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if ( primaryThemeRes != 0 ) {
            derivedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, primaryThemeRes), this.themeColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.themeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.themeColor);
        }

        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch of -1 means no background colour, and then only the theme colour is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if ( swatchColor != -1 ) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if ( layout != null ) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(themeColor);
    }

    /**
     * Binds the audio service with its START action and player type 3, binds the cache service,
     * and registers the three local receivers. The null checks stop a receiver being registered
     * twice if onStart runs again without a matching onStop.
     */
    @Override
    protected void onStart () {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if ( !serviceBound && !serviceBinding ) {
            serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // bindService returns false when the service cannot be bound. cacheBound then stays false,
        // so the next onStart tries again.
        if ( !cacheBound ) {
            cacheBound = bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if ( audioReceiver == null ) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158040.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if ( ringtoneReceiver == null ) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if ( playlistReceiver == null ) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev130378.app158040.Radio31736.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio31736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio31736.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio31736.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio31736.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Undoes onStart. The expandable list is saved first, unless the manager is already saving or
     * expanding, because the next start reloads that file.
     */
    @Override
    protected void onStop () {
        super.onStop();

        if ( playlistExpandable && !Radio31736_PlaylistManager.isSavingOrExpanding(this) ) savePlaylist();

        if ( cacheTask != null ) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even while the connection is only pending, because every bindService call must
        // be matched by an unbind.
        if ( serviceBound || serviceBinding ) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if ( cacheBound ) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if ( audioReceiver != null ) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again after the next start.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Coming back from the background: if the manager last expanded the list, expansion runs
     * again; if it last saved the list, the file is reloaded with the 24-hour limit. Any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistExpandable ) {
            AdHelper.reset();
            final PlaylistStatus status = Radio31736_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED ) {
                startPlaylistLoad(MAX_PLAYLIST_AGE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();
        retainingInstance = false;
    }

    /**
     * Expands the refresh item's action view as a busy indicator. If the menu is not built yet,
     * progressWhenReady records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if ( refreshItem != null ) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        progressWhenReady = refreshItem == null;
    }

    private void hideRefreshProgress() {
        if ( refreshItem != null ) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    @Override
    public void onClick(View view) {
        if ( view == null ) return;

        // Play sends the current row, or 0 when there is no playlist, with player type 3. Pause
        // and stop only need a bound service.
        switch ( view.getId() ) {
            case R.id.play: {
                if ( audioService != null ) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio31736");
                }
                break;
            }
            case R.id.pause: {
                if ( audioService != null ) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio31736.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if ( audioService != null ) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio31736.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Previous and next go through the service when it is playing this list. Otherwise
            // they only move the local cursor and redraw the rows, without starting playback.
            case R.id.prev: {
                if ( isPlayingThisPlaylist() ) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio31736.this, audioService.getClass());
                    startService(intent);
                }
                else if ( playlist != null ){
                    playlist.previous();
                    final RecyclerView.Adapter adapter = listView.getAdapter();
                    if ( adapter != null ) adapter.notifyDataSetChanged();

                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if ( isPlayingThisPlaylist() ) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio31736.this, audioService.getClass());
                    startService(intent);
                }
                else if ( playlist != null ){
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = listView.getAdapter();
                    if ( adapter != null ) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each with
            // a toast.
            case R.id.indicator_shuffle: {
                if ( getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or a null
            // mode counts as OFF.
            case R.id.indicator_repeat: {
                switch ( playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF ) {
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Play and pause swap visibility, and stop is left as it is. The service counts as playing
     * only when it is playing this list, so playback started from another screen still shows play
     * here.
     */
    private void updateControls(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if ( playButton == null ) playButton = (ImageButton)findViewById(R.id.play);
        if ( playButton != null ) {
            if ( isPlaying ) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton == null ) pauseButton = (ImageButton)findViewById(R.id.pause);
        if ( pauseButton != null ) {
            if ( isPlaying ) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates this list, the service's list and the PLAYLIST_MODE preference, so later builds and
     * loads get the new mode from getPlaybackMode. The options menu passes null text to skip the
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleText) {
        if ( playlist != null ) playlist.shuffleMode = shuffleMode;

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if ( servicePlaylist != null ) servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor edit = prefs.edit();
            if ( edit != null ) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if ( shuffleText != null && shuffleText.length() > 0 ) showToast(shuffleText);
    }

    /**
     * Applies the mode to the service and this list and stores its name under REPEAT_MODE; null
     * text skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatText) {
        if ( audioService != null ) audioService.setRepeatMode(repeatMode);
        if ( playlist != null ) playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor edit = prefs.edit();
            if ( edit != null ) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if ( repeatText != null && repeatText.length() > 0 ) showToast(repeatText);
    }

    /**
     * True when the service's list is the same list as this screen's according to isSameAs.
     * Broadcast filtering and control routing depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
        ;
    }

    /**
     * The list goes through the manager's static slot; the intent carries only the filename.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio31736.PlaylistManager.action.SAVE", null, this, Radio31736_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio31736_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Hands the given playlist to the player, keeping the current track selected where possible
    private void updateServicePlaylist(final Playlist newPlaylist) {
        if ( audioService == null || newPlaylist == null ) return;

        // When the service already has a list and matches() against the current list fails, the
        // new list is accepted only if it is the same list as the service's. Otherwise the method
        // returns and the service keeps its list.
        final Playlist playerPlaylist = audioService.getPlaylist();
        if ( playerPlaylist != null ) {
            Playlist.checkState();
            if ( !playerPlaylist.matches(playlist) ) {
                if ( !playerPlaylist.isSameAs(newPlaylist) ) return;

                // The service's index is kept unless it is -1 or no longer points at the playing
                // item. In that case the playing item is looked up in the new list by equality,
                // then by uri. For example, if the service plays X at index 3 and X is at 5 in the
                // new list, the new list's index becomes 5. An invalid index leaves the new list's
                // own index unchanged.
                int currentIndex = playerPlaylist.getCurrentIndex();
                if (currentIndex == -1 || !AudioItem.areSame(playerPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        currentIndex = newPlaylist.indexOf(item);
                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOfUri(item.uri);
                        }
                    }
                    else {
                        currentIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }
            // The new list takes over the service's playback state, so its rows show the live
            // state.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    @Override
    public void onItemClick(int position) {
        // A negative position means no row, so the click is ignored.
        if ( position < 0 ) return;

        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio31736");
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Only valid rows get a menu. The track-info entry needs a real item; without one, only
        // the generic header is used.
        if ( playlist == null || !playlist.isValidIndex(position) ) return;

        final AudioItem item = playlist.getItem(position);

        if ( item != null ) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_GOTO_CURRENT, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if ( ringtoneEnabled && hasTelephony() ) {
            menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if ( notificationEnabled ) {
            menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if ( shareEnabled ) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id is the row index set in onCreateTrackMenu, and -1 goes to the superclass.
        // Known groups that break out of the switch still reach the final return true, so the menu
        // event counts as handled even when nothing ran.
        final int index = menuItem.getItemId();
        if ( index == -1 ) return super.onContextItemSelected(menuItem);

        final int menuGroup = menuItem.getGroupId();
        if ( menuGroup != MENU_GROUP_GOTO_CURRENT ) {
            switch (menuGroup) {
                case MENU_GROUP_SET_RINGTONE: {
                    if ( ringtoneEnabled ) {
                        // On API 23 and up, changing system settings needs a separate grant.
                        // Without it the write-settings screen is requested, and onActivityResult
                        // resumes the save.
                        if (canWriteSettings()) {
                            startSaveWithPermission(PERMISSION_REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                        }
                        return true;
                    }
                    break;
                }
                case MENU_GROUP_SET_NOTIFICATION: {
                    if ( notificationEnabled ) {
                        if (canWriteSettings()) {
                            startSaveWithPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                        }
                        return true;
                    }
                    break;
                }
                case MENU_GROUP_SET_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            startSaveWithPermission(PERMISSION_REQUEST_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
                        }
                        return true;
                    }
                    break;
                }
                // Shares the row's description, or a "listening to" line built from the accent
                // label when describeItem gives an empty string.
                case MENU_GROUP_SHARE: {
                    if ( shareEnabled ) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String message = describeItem(item);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if ( intent != null ) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                // Queues the file for download with a PendingIntent that plays this row once
                // cached. The play intent carries the row, player type 3, the playlist id, the
                // manager's action prefix, the title, and a second PendingIntent that reloads the
                // saved list file.
                case 11: {
                    // download, then play once cached
                    if ( playlist != null ) {
                        final AudioItem item = playlist.getItem(index);
                        if ( item != null && item.isDownloadable() && !item.type.isLiveStream() ) {
                            // Each PendingIntent gets its own code from RequestCodes.next(). With
                            // flags 0, a matching earlier PendingIntent would be reused with its
                            // old extras, so fresh codes keep these separate.
                            final int requestCode = RequestCodes.next();
                            final Playlist playlist = Radio31736.this.playlist;
                            final String title = item.title;

                            final Intent playIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.PLAY",
                                    null, this, AudioService.class);

                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);

                            if ( playlist != null ) playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID", playlist.id);

                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX", Radio31736_PlaylistManager.getActionPrefix());

                            if ( title != null && !title.isEmpty() ) {
                                playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", title);
                            }

                            final Intent loadIntent = Radio31736_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if ( playPendingIntent != null ) {
                                // With the cache service bound, the download is queued directly;
                                // otherwise a DOWNLOAD intent with the autoplay extras starts the
                                // cache service.
                                if ( cacheService != null ) {
                                    cacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
                                }
                                else {
                                    final Intent intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio31736");
                                return true;
                            }
                            // getService returned null, so nothing was queued and the user is
                            // told.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                }
                // Downloads without autoplay. Live streams and non-downloadable rows fall through,
                // and nothing happens for them.
                case 12: {
                    // download only
                    if ( playlist != null ) {
                        final AudioItem item = playlist.getItem(index);
                        if ( item != null && item.isDownloadable() && !item.type.isLiveStream() ) {
                            if ( cacheService != null ) {
                                cacheService.download(item.uri);
                                return true;
                            }
                            final Intent intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 13: {
                    // cancel download
                    if ( playlist != null && cacheService != null ) {
                        final AudioItem item = playlist.getItem(index);
                        if ( item != null ) {
                            cacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    break;
                }
                // Both groups start the row exactly as a tap on the list does.
                case 14:
                case 15: {
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio31736");
                    return true;
                }
                case 16: {
                    // pause
                    if ( audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isValidIndex(index) ) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, Radio31736.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }
                case 17: {
                    // stop
                    if ( audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isValidIndex(index) ) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, Radio31736.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }
                case 18: {
                    // Resets the row's stored position to 0 in the cache. If the service is
                    // playing this list, the player is reset too. Rows are redrawn only when
                    // something changed.
                    if ( audioService != null && playlist != null ) {
                        boolean update = false;
                        if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index) ) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayer();
                            if ( cacheService != null ) cacheService.setProgress2(playlist.getUri(index), 0);
                            update = true;
                        }
                        else if ( cacheService != null ) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                            update = true;
                        }
                        if ( update ) {
                            final RecyclerView.Adapter adapter = listView.getAdapter();
                            if ( adapter != null ) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19: {
                    // delete from cache
                    if ( playlist != null ) {
                        final AudioItem item = playlist.getItem(index);
                        if ( item != null ) {
                            if ( cacheService != null ) {
                                cacheService.deleteFromCache(item.uri);
                                return true;
                            }
                            final Intent intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", item.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        else {
            // Track info: the row goes into pendingItem and the working dialog is shown; that
            // dialog's onPrepareDialog starts the lookup.
            if ( playlist != null ) {
                final AudioItem item = playlist.getItem(index);
                if ( item != null ) {
                    item.type.isLiveStream();

                    pendingItem = item;
                    showDialog(DIALOG_WORKING);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When share is visible it is pinned to the toolbar with its icon; otherwise it is
        // removed.
        if ( shareVisible ) {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only while refreshPending is set. A progress request made
        // before the menu existed is replayed here through progressWhenReady.
        if ( refreshPending ) {
            refreshItem = menu.findItem(R.id.refresh);
            if ( progressWhenReady ) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave handled false, so the superclass also gets them after the mode is
        // set.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved before the list is rebuilt from resources.
                savePreferences();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio31736");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Stop is reported as handled even when no service is bound.
            case R.id.stop:
                if ( audioService != null ) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, Radio31736.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Shares what the service is playing: "listening to" plus its now-playing text, unless
            // that equals the no_track string, then a space and the item's shareable uri. For
            // example, text "Song" and uri u give the wrapped "Song" followed by " u". With no
            // service track, the current row is described, and if that is still empty the accent
            // label is used.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();

                    if ( current != null && current.hasShareableUri() ) {
                        if (msg.length() > 0) msg += " ";
                        msg += current.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    msg = describeItem(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            ThemeColors.getLabel(this, accentColor));
                }
                Intent iMessage = new Intent(android.content.Intent.ACTION_SEND);
                iMessage.setType("text/plain");
                iMessage.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(iMessage);

                handled = true;
                break;
        }
        // Unhandled items go to the superclass, and its result is returned unchanged.
        if ( !handled ) {
            if ( super.onOptionsItemSelected(item) ) {
                return true;
            }
            else {
                return false;
            }
        }
        return true;
    }

    /**
     * True for a non-null url that differs from the last stream whose info lookup failed, so a
     * failing stream is not queried again until a different stream fails.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds share text wrapped in the listening_to string. Example: title "Song", album "Live",
     * year "2001" and a url give "Song (Live, 2001) <url>". A track with no title uses its url
     * alone, and one with neither gives an empty string, which is not wrapped.
     */
    private String describeItem(AudioItem item) {
        String url = "", title = "", album = "", artist = "", year = "", msg = "";
        boolean hasTitle = false, hasAlbum = false, hasArtist = false, hasYear = false;

        if ( item != null ) {
            title = item.title;
            hasTitle = title != null && title.length() > 0;

            if ( hasTitle ) {
                album = item.album;
                artist = item.artist;
                year = item.year;

                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;

                // Details keep the order album, artist, year, separated by commas. For example,
                // only artist "A" and year "1999" give "Title (A, 1999)".
                if ( hasAlbum || hasArtist || hasYear ) {
                    msg = title + " (";
                    if ( hasAlbum ) {
                        msg += album;
                        if ( hasArtist ) msg += ", " + artist;
                        if ( hasYear ) msg += ", " + year;
                    }
                    else if ( hasArtist ) {
                        msg += artist;
                        if ( hasYear ) msg += ", " + year;
                    }
                    else if ( hasYear ) {
                        msg += year;
                    }
                    msg += ")";
                }
                else {
                    msg = title;
                }
                if ( item.hasShareableUri() ) {
                    if ( msg.length() > 0 ) msg += " ";
                    msg += item.uri;
                }
            }
            else { // if no title then prefer URL if available
                url = item.uri;
                if ( url != null && url.length() > 0 ) msg = item.uri;
            }
        }
        if ( msg.length() > 0 ) msg = getString(R.string.listening_to, msg);
        return msg;
    }

    /**
     * The running lookup task; onDestroy and cancelling the working dialog both cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Row whose info is being fetched. It is saved across recreation so the restored working
     * dialog can start the lookup again.
     */
    AudioItem pendingItem;
    /**
     * Content view of the track-info dialog, kept for onPrepareDialog and for saving the scroll
     * offset.
     */
    private View trackInfoView;

    private static final String TRACK_INFO_TITLE = "title";
    private static final String TRACK_INFO_ARTIST = "artist";
    private static final String TRACK_INFO_ALBUM = "album";
    private static final String TRACK_INFO_YEAR = "year";
    private static final String TRACK_INFO_SHOUTCAST = "shoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "description";
    /**
     * Url of the last stream whose lookup failed. It is volatile because the lookup callback
     * writes it and the UI code reads it.
     */
    volatile String lastBadHtml;
    /**
     * The fields below hold the track-info dialog's text and scroll offset. They are saved and
     * restored so the dialog looks the same after recreation.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;

    /**
     * Called from the lookup callbacks. The task and the pending row are cleared at once, while
     * the dialog work is posted to the main-thread handler. With stream data, the song title
     * follows the track title after two line breaks, and a statistics block is built; artist,
     * album and year are always blank for this path.
     */
    private void showTrackInfo(final AudioItem track, final StreamInfo data) {
        trackInfoTask = null;
        pendingItem = null;

        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WORKING);

                    if ( data != null && data != StreamInfo.empty() ) {
                        final String newline = System.getProperty("line.separator");
                        String str = data.getSongTitle();
                        if ( str.length() > 0 ) {
                            str = track.title + newline + newline + str;
                        }
                        else {
                            str = track.title;
                        }
                        trackTitle = str;
                        // Any non-zero streamStatus counts as online. The block lists status,
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        trackShoutcast = getString(data.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, data.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, data.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, data.bitrate);
                    }
                    else {
                        trackTitle = track.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The label depends on isNewBadHtml at show time: after a failure the url
                    // equals lastBadHtml, so the invalid label is sent.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewBadHtml(track.uri) ? "Valid 7.html": "Invalid 7.html");
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The lookup row is saved only while a lookup is pending; the other values are always
        // written, null or not.
        if ( pendingItem != null ) outState.putParcelable(SAVED_TRACK_INFO_PENDING, pendingItem);
        outState.putString(SAVED_TRACK_INFO_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SAVED_TRACK_INFO_SHOWING, showingTrackInfo);

        // The scroll offset is read from the live dialog. When the dialog is not showing, no
        // offset is written and onCreate restores 0.
        if ( showingTrackInfo && trackInfoView != null ) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, trackTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackDescription);

        outState.putBoolean(SAVED_PROGRESS_INDICATOR, progressWhenReady);
        outState.putBoolean(SAVED_REFRESH_ACTION, refreshPending);
        outState.putBoolean(SAVED_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_TRACK_STATUS, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set true here and reset in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog. TRACK_INFO fills the view from the stored fields; WORKING
        // starts the lookup for pendingItem.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if ( showingTrackInfo && trackInfoView != null ) {
                    TextView str;
                    View v;

                    // Each section (artist, album, year, stream statistics, description) shows its
                    // heading, divider and text only when its value is non-empty. An empty title
                    // shows track_has_no_title instead.
                    str = ((TextView)trackInfoView.findViewById(R.id.title_text));
                    if (str != null) str.setText(trackTitle != null && trackTitle.length() > 0
                            ? trackTitle
                            : getString(R.string.track_has_no_title));

                    v = trackInfoView.findViewById(R.id.artist_heading);
                    View v2 = trackInfoView.findViewById(R.id.artist_line);
                    str = ((TextView)trackInfoView.findViewById(R.id.artist_text));
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (v != null) { v.setVisibility(View.VISIBLE); }
                        if (v2 != null) { v2.setVisibility(View.VISIBLE); }
                        if (str != null) {
                            str.setText(trackArtist);
                            str.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (v != null) { v.setVisibility(View.GONE); }
                        if (v2 != null) { v2.setVisibility(View.GONE); }
                        if (str != null) { str.setVisibility(View.GONE); }
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    v2 = trackInfoView.findViewById(R.id.album_line);
                    str = ((TextView)trackInfoView.findViewById(R.id.album_text));
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (v != null) { v.setVisibility(View.VISIBLE); }
                        if (v2 != null) { v2.setVisibility(View.VISIBLE); }
                        if (str != null) {
                            str.setText(trackAlbum);
                            str.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (v != null) { v.setVisibility(View.GONE); }
                        if (v2 != null) { v2.setVisibility(View.GONE); }
                        if (str != null) { str.setVisibility(View.GONE); }
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    v2 = trackInfoView.findViewById(R.id.year_line);
                    str = ((TextView)trackInfoView.findViewById(R.id.year_text));
                    if (trackYear != null && trackYear.length() > 0) {
                        if (v != null) { v.setVisibility(View.VISIBLE); }
                        if (v2 != null) { v2.setVisibility(View.VISIBLE); }
                        if (str != null) {
                            str.setText(trackYear);
                            str.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (v != null) { v.setVisibility(View.GONE); }
                        if (v2 != null) { v2.setVisibility(View.GONE); }
                        if (str != null) { str.setVisibility(View.GONE); }
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    str = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (v != null) { v.setVisibility(View.VISIBLE); }
                        if (v2 != null) { v2.setVisibility(View.VISIBLE); }
                        if (str != null) {
                            str.setText(trackShoutcast);
                            str.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (v != null) { v.setVisibility(View.GONE); }
                        if (v2 != null) { v2.setVisibility(View.GONE); }
                        if (str != null) { str.setVisibility(View.GONE); }
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    v2 = trackInfoView.findViewById(R.id.description_line);
                    str = ((TextView)trackInfoView.findViewById(R.id.description_text));
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (v != null) { v.setVisibility(View.VISIBLE); }
                        if (v2 != null) { v2.setVisibility(View.VISIBLE); }
                        if (str != null) {
                            str.setText(trackDescription);
                            str.setVisibility(View.VISIBLE);

                            final ScrollView scroll =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if ( scroll != null ) {
                                // Posted so the scroll runs after the new text has been laid out
                                // and the saved offset fits the content.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (v != null) { v.setVisibility(View.GONE); }
                        if (v2 != null) { v2.setVisibility(View.GONE); }
                        if (str != null) { str.setVisibility(View.GONE); }
                    }
                }
                break;
            }
            case DIALOG_WORKING: {
                if ( pendingItem != null ) {
                    final AudioItem track = pendingItem;
                    // Live streams query stream info unless this url already failed, in which case
                    // an empty result is shown at once. Other tracks read embedded metadata,
                    // either from assets or from a remote file.
                    final boolean isLive = track.type.isLiveStream();

                    if ( isLive ) {
                        if ( isNewBadHtml(track.uri) ) {
                            pendingItem = track;
                            final TrackInfoListener callback =
                                    new TrackInfoListener() {
                                        public final void onError(final Exception ex) {
                                            lastBadHtml = track.uri;
                                            showTrackInfo(track, StreamInfo.empty());
                                        }

                                        @Override
                                        public final void onTrackInfo(final StreamInfo info) {
                                            // A null result is treated as an error, which also
                                            // records the url as failed.
                                            if (info == null) {
                                                onError(null);
                                                return;
                                            }
                                            showTrackInfo(track, info);
                                        }
                                    };

                            final StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{track.uri});
                        }
                        else {
                            showTrackInfo(track, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingItem = track;
                        // Metadata fills artist, album and year. A null preview falls back to
                        // showTrackInfo with empty stream data, so only the track title and
                        // description appear.
                        final MetadataCallback callback = new MetadataCallback() {
                            @Override
                            public final void onMetadata(final MediaMetadata preview) {
                                if (preview == null) {
                                    showTrackInfo(track, StreamInfo.empty());
                                }
                                else {
                                    final String newline = System.getProperty("line.separator");
                                    String str = preview.title;
                                    if (str != null && str.length() > 0) {
                                        str = track.title + newline + newline + str;
                                    } else {
                                        str = track.title;
                                    }
                                    trackTitle = str;
                                    trackArtist = preview.artist;
                                    trackAlbum = preview.album;
                                    trackYear = preview.year;
                                    trackShoutcast = "";
                                    trackDescription = track.description;
                                    trackInfoScrollY = 0;

                                    trackInfoTask = null;
                                    pendingItem = null;

                                    if ( handler != null ) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(DIALOG_WORKING);
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        // Asset paths are prefixed with the playlist folder when one is set:
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3". If the open fails,
                        // the lookup is cleared and the working dialog closed without showing
                        // info.
                        if (track.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String url = track.uri;

                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_WORKING);
                                        }
                                    });
                                }
                            }
                        } else {
                            final RemoteInfoTask fileTask = new RemoteInfoTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{track.uri});
                        }
                    }
                }
                else {
                    // No row to look up, so the working dialog is closed and the case is logged to
                    // analytics.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_WORKING);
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
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Inflates a new view each time the dialog is built and keeps it in trackInfoView. OK
            // and cancel both clear showingTrackInfo, so a closed dialog is not restored.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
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
            case DIALOG_WORKING: {
                // Indeterminate progress dialog. Cancelling it stops the lookup, and removeDialog
                // makes the next showDialog build a new one.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WORKING);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private void setTitleText(String text) {
        // The text is kept in statusText so it is saved and restored; the title view is looked up
        // lazily.
        statusText = text;
        if ( titleView == null ) titleView = (TextView)findViewById(R.id.track_title);
        if ( titleView != null ) {
            titleView.setText(text);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is ignored while the service is playing another list.
            if ( !isPlayingThisPlaylist() ) return;

            if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {

                final String state = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state string.
                switch ( AudioService.PlaybackState.valueOf(state) ) {
                    // Stopped: resets the position, shows play, stops blinking, and clears the
                    // title unless it already shows the no_track text.
                    case Stopped:
                        if ( seekBar == null ) seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if ( seekBar != null ) seekBar.setProgress(0);

                        setTimeText("0:00");
                        updateControls(false);
                        if ( progressBlinker != null && timeView != null ) {
                            progressBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updateControls(true);
                        if ( progressBlinker != null && timeView != null ) {
                            progressBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: the time text starts blinking through progressBlinker.
                    case Paused:
                        updateControls(false);
                        if (progressBlinker != null) progressBlinker.start();
                        break;
                    // Preparing: shows the new title, shows pause, and sets the position to zero.
                    case Preparing:
                        if ( audioService != null ) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if ( progressBlinker != null && timeView != null ) {
                            progressBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if ( seekBar != null ) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row shows the current playback
                // state.
                final RecyclerView.Adapter adapter = listView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. A non-empty update while stopped blanks
                // the title, unless the title already shows no_track.
                String trackName = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                if ( trackName == null || trackName.length() == 0 ) {
                    trackName = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    trackName = "";
                }
                setTitleText(trackName);
            }
            else if ( "com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action) ) {
            }
            else if ( "com.mivorio.dev130378.app158040.broadcast.ERROR".equals(action) ) {
                String message = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                if ( message != null ) {
                    setTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ( "com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            }
            else if ( "com.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ( "com.mivorio.dev130378.app158040.Radio31736.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Computed before the list is replaced, so it tells whether the service was on the
                // old list or on none.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))
                ;

                // Repeat is carried over from the current list and shuffle is taken from
                // getPlaybackMode(), so modes stored in the loaded file do not survive the load.
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaybackMode();

                final Playlist playlist
                        = Radio31736_PlaylistManager.getCurrentPlaylist();

                if ( playlist != null ) {
                    Radio31736.this.playlist = playlist;
                    Radio31736.this.playlist.repeatMode = repeat;
                    Radio31736.this.playlist.shuffleMode = shuffle;

                    // Steps in order: update the service's list (keeping the index where
                    // possible), redraw the rows, save the loaded list back through the manager,
                    // then point the service at it if it had been on the old list.
                    updateServicePlaylist(Radio31736.this.playlist);
                    refreshList();
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(Radio31736.this.playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if ( audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                        if ( progressBlinker != null ) progressBlinker.start();
                    }
                }
            }
            else if ( "com.mivorio.dev130378.app158040.Radio31736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ( "com.mivorio.dev130378.app158040.Radio31736.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                // Same steps as for a load, but nothing is saved here because the expand request
                // already asked the manager to save. Progress is hidden even when no list came
                // back.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))
                ;

                final Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle = getPlaybackMode();

                final Playlist playlist = Radio31736_PlaylistManager.getCurrentPlaylist();

                if ( playlist != null ) {
                    Radio31736.this.playlist = playlist;
                    Radio31736.this.playlist.repeatMode = repeat;
                    Radio31736.this.playlist.shuffleMode = shuffle;

                    updateServicePlaylist(Radio31736.this.playlist);
                    refreshList();

                    if ( playing ) {
                        audioService.setPlaylist(Radio31736.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else if ( "com.mivorio.dev130378.app158040.Radio31736.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            }
            else if ( "com.mivorio.dev130378.app158040.Radio31736.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String statusCode = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if ( statusCode != null ) {
                    // valueOf throws for an unknown name. Only an expansion error changes the
                    // screen, by hiding progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Stores the request and row, then asks the user to allow changes to system settings. OK opens
     * the system screen for this package with code 50, and the flow continues in onActivityResult;
     * Cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        permissionRequest = requestCode;
        permissionType = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app158040"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequest = -1;
                                permissionType = -1;
                                return;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionType = -1;
                    }
                }
        );
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the button id it receives.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClick, final DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show()
        ;
    }

    /**
     * Display name used in the toasts. Any type other than ringtone, notification or alarm throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, and telephony for ringtones. If all pass, SetRingtoneService is started with the
     * item, the folder and the type; each failed check shows its own toast.
     */
    private void setRingtone(final int index, final int ringtoneType) {
        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if ( item.type.isLiveStream() ) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if ( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 no grant is needed, so this is always true there.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    /**
     * Saves at once when WRITE_EXTERNAL_STORAGE is granted, then clears the pending state.
     * Otherwise it requests the permission, through a rationale dialog if the system suggests one,
     * and keeps the pending state so onRequestPermissionsResult can finish the save for the row
     * stored in permissionType.
     */
    private void startSaveWithPermission(final int requestCode, final int index) {
        permissionRequest = requestCode;
        permissionType = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio31736.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                                        return;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        permissionRequest = -1;
                                        permissionType = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequest = -1;
                                permissionType = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequest = -1;
        permissionType = -1;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the write-settings result is handled here. If the grant now holds and a request is
        // still pending, the save flow resumes with the stored code and row; otherwise the pending
        // state is cleared.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ( permissionRequest != -1 && permissionType != -1 ) {
                        startSaveWithPermission(permissionRequest, permissionType);
                    }
                } else {
                    permissionRequest = -1;
                    permissionType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        // A grant runs the matching save for the stored row. Every result, granted or not, clears
        // the pending state, and unknown codes go to the superclass.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequest = -1;
        permissionType = -1;
    }

    /**
     * When the service connects it takes the service's list if that list is non-empty and the same
     * as this screen's, so both sides share one instance; otherwise it pushes this screen's list.
     * Then a pending auto-play row, or else playOnLoad, starts playback.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateNowPlaying();
            if ( audioService != null && isPlayingThisPlaylist() ) {
                if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                    if ( progressBlinker != null ) progressBlinker.start();
                }
            }

            // With no playlist yet (a load still running), nothing is synced here; refreshList
            // handles auto-play once PLAYLIST_LOADED arrives.
            if ( playlist != null && audioService != null ) {
                final Playlist bplaylist = audioService.getPlaylist();
                if ( bplaylist != null && bplaylist.size() != 0 ) {
                    if ( playlist.isSameAs(bplaylist) ) {
                        playlist = bplaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final AudioListAdapter adapter = (AudioListAdapter) listView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(bplaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                if ( autoPlayTrack >= 0 ) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                    return;
                }
                if ( playOnLoad ) {
                    playTrack(0);
                    playOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until the next connection
            // or onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connect the cache service switches to audio_cache.dat and prefetches this
            // screen's own cache file, then the sync task starts. onStop cancels that task.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.prefetch("Radio31736_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio31736.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Runs off the main thread. It walks the playlist, corrects the cache service's records, and
     * returns whether anything changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio31736 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            final Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {

                // An entry counts as cached only when isAvailable() returns true and its cache
                // file exists on disk.
                final boolean wifi = NetworkState.isAvailable();
                final boolean canDownload = NetworkState.isDownloadAllowed();
                boolean cached;
                CacheItem cacheItem;

                // With the player bound, each row's playing state is synced as well.
                if (activity.audioService != null) {
                    final boolean playlistIsActive = playlist.isSameAs(activity.audioService.getPlaylist());

                    // When this list is not the active one, AudioItem.empty() is used as the
                    // current item, so no row matches it.
                    final AudioItem currentItem = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    boolean isCurrent;
                    final int count = playlist.size();

                    // The loop checks isCancelled on each pass, so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        final AudioItem item = playlist.getItem(i);

                        if (item == null) continue;

                        final String url = item.uri;

                        isCurrent = item.isSameAs(currentItem);

                        if (activity.cacheService.isTracked(url)) {
                            cacheItem = activity.cacheService.getItem(url);

                            // A row flagged cached whose file check fails loses the flag. A
                            // DOWNLOADED row without the flag gets it if its file exists, or goes
                            // back to NONE.
                            if ( cacheItem.cached ) {
                                cached = wifi
                                && activity.cacheService != null
                                && cacheItem.fileName != null
                                && cacheItem.fileName.length() > 0
                                && new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();

                                if (!cached) {
                                    activity.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                cached = wifi
                                && activity.cacheService != null
                                && cacheItem.fileName != null
                                && cacheItem.fileName.length() > 0
                                && new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();

                                if (cached) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheState state = cacheItem.state;

                            // Queued rows are downloaded when downloads are allowed and the item
                            // is downloadable and not live. Rows marked playing or streaming that
                            // are not the current track of the active list become STOPPED.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream() ) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playlistIsActive || !isCurrent)) {
                                activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track of the active list becomes STREAMING or PLAYING while
                        // playing, or PAUSED while paused; any other player state leaves it alone.
                        if (playlistIsActive && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setItemState(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player, only the cached-flag checks run.
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if ( item == null ) continue;

                        final String url = item.uri;

                        if ( activity.cacheService.isTracked(url) ) {

                            cacheItem = activity.cacheService.getItem(url);

                            if ( cacheItem.cached ) {
                                cached = wifi
                                && activity.cacheService != null
                                && cacheItem.fileName != null
                                && cacheItem.fileName.length() > 0
                                && new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();

                                if ( !cached ) {
                                    activity.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                cached = wifi
                                && activity.cacheService != null
                                && cacheItem.fileName != null
                                && cacheItem.fileName.length() > 0
                                && new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
                                if ( cached ) {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(final Object result) {
            final boolean changed = ((Boolean) result).booleanValue();

            // A cancelled task never redraws.
            if ( isCancelled() ) return;

            if ( changed && activity.listView != null ) {
                final RecyclerView.Adapter adapter = activity.listView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Closes dialog 3, which is the DIALOG_WORKING id, and shows the unable_to_get_track_info
     * toast. It keeps a strong reference to the activity.
     */
    static final class UnableToGetTrackInfoRunnable implements Runnable
    {
    	final Radio31736 owner;

    	UnableToGetTrackInfoRunnable(Radio31736 aOwner) {
    		owner = aOwner;
    	}

    	@Override
    	public final void run()
    	{
    		owner.removeDialog(3);
    		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }
}
