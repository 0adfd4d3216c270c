/*
 * Shows a radio track list and drives playback through a bound AudioService, mostly by starting
 * that service with action intents rather than calling it directly. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop saves the playlist when
 * it is expandable, then unbinds and unregisters them. The playlist is either built at once from
 * the Radio136601 resource arrays or requested from Radio136601_PlaylistManager (load or expand).
 * PlaylistManagerReceiver receives the result, swaps the playlist in, hands it to the service
 * through setPlaylistDirect and rebinds the list adapter. Track context-menu actions cover
 * ringtone, notification and alarm sounds behind a write-settings then storage permission chain,
 * sharing, track info dialogs filled by background tasks, and cache downloads. Dialog fields,
 * status text and refresh-progress flags are carried across recreation in the instance state
 * bundle.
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

/**
 * Receives clicks for the player buttons and the adapter's item-click and track-menu callbacks;
 * refreshTrackList passes this activity to the AudioListAdapter constructor three times, so those
 * callbacks arrive here.
 */
public class Radio136601 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackMenuListener
{
    private static final boolean ANALYTICS_ENABLED = true;
    /**
     * Key in the activity's own preferences (getPreferences) for the first fully visible row;
     * saveListPosition writes it and refreshTrackList scrolls back to it.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Bundle key for lastBadHtml, so a stream whose info lookup failed is still skipped after
     * recreation.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATUS_TEXT = "StatusText";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle key for pendingItem; finding it on restore means a lookup was running, which makes
     * onCreate ask for a playlist load with a max age of 0 instead of DAY.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle key for startProgressWhenReady, so a refresh spinner that was requested before the
     * menu existed is shown again after recreation.
     */
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * -1 means not yet set; onCreate fills it with the accent color, and ThemeColors.getLabel uses
     * it to build the fallback share text.
     */
    int themeColor = -1;
    /**
     * Together with pendingPermissionTrack, holds the request code and track index while the user
     * visits the write-settings screen or answers a permission dialog; -1 in both means nothing is
     * pending, and every deny, cancel and result path resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * A single Toast is reused through setText, so a quick series of shuffle or repeat messages
     * replaces the visible text instead of queueing separate toasts.
     */
    private Toast toast = null;
    /**
     * Last text put in the track title view; it is saved in the bundle and compared with the
     * no_track string when playback stops.
     */
    private String statusText;
    /**
     * Tint for the play, pause and stop icons and the title and time text; applyThemeColors
     * replaces it when a swatch color is given or when the toolbar theme attribute resolves.
     */
    private int textColor = ~(1 << 29);
    /**
     * Derived from textColor in applyThemeColors through ThemeUtils.getSecondaryTextColor whenever
     * the toolbar theme attribute resolves.
     */
    private int secondaryTextColor = ~(1 << 29);
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
     * searching dialog's prepare step is what starts an info lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_SEARCHING_FOR_TRACK_INFO = 3;
    /**
     * Permission request codes also name the sound type: onRequestPermissionsResult and
     * requestStoragePermission map 1, 2 and 3 to the ringtone, notification and alarm types of
     * RingtoneManager.
     */
    private static final int REQUEST_PERMISSION_ALARM = 3;
    private static final int REQUEST_PERMISSION_NOTIFY = 2;
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * continues with the storage permission step.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Both service fields are filled from the binder in the connection callbacks and stay null
     * until the first bind completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound is set in onServiceConnected; serviceStarting is set as soon as a bind is
     * requested, so onStart does not bind twice and onStop still unbinds a bind that has not
     * connected yet.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean serviceStarting = false;
    /**
     * These three flags gate both the context menu entries added in onCreateTrackMenu and the
     * handlers for groups 1 to 3 in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Background reconciliation of cache state, started on each cache service connection and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private static final int MINUTE = 60 * 1000;
    private static final int HOUR = 60 * MINUTE;
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000; used as the max age when loading
     * the saved playlist.
     */
    private static final int DAY = 24 * HOUR;
    /**
     * File name handed to the playlist manager for load, expand and save requests, and to the
     * reload intent attached to cached-download autoplay.
     */
    private static final String SAVED_PLAYLIST_FILENAME = "Radio136601_playlist.json";
    /**
     * Name given to every PlaylistExpander this class builds, so the resource-built and the
     * expanded playlist carry the same name.
     */
    private static final String PLAYLIST_KEY = "Radio136601/radio_playlist_158040_130378_136601";
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
     * checks it and shows the progress once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * True while the track info dialog should be visible; cleared by its OK button and its cancel
     * listener, and saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    /**
     * These fields are the content of the track info dialog; the info callbacks set them just
     * before showDialog, and onPrepareDialog copies them into trackInfoView.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; it must be set before showDialog for the searching
     * dialog, because onPrepareDialog reads it to choose and start the task.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose info lookup failed; volatile so a write from a callback thread
     * is seen by later reads on the UI thread.
     */
    volatile String lastBadHtml;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of parent activities come from a resource array rather than being fixed in
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists, and
     * saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item found in onCreateOptionsMenu, or null when the menu is not built yet or
     * refresh is removed; progress calls expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the track resources need expanding by the playlist manager; it decides between async
     * load and direct build in onCreate, and gates the work in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Launch intent extra naming a track index to start playing.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * -1 means no autoplay request; refreshTrackList or onServiceConnected consumes a value and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;

    /**
     * Private preferences file where setShuffleMode and setRepeatMode store their modes as enum
     * names under PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
    }

    // The shuffle mode comes from the playlist, then the service, and is otherwise sequential.
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Starts SetRingtoneService for a track after a chain of checks, each failure ending in a long
     * toast: external storage must be mounted, a playlist must exist, the index must be valid, the
     * item must not be a live stream, and a plain ringtone needs a device with telephony.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                // An invalid index leaves item null and leads to the could-not-get-selected-item
                // toast instead of an exception.
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    // A live stream has no file to copy, so it is refused with a message naming
                    // the requested sound type.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed on a device without a phone radio.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The service receives the item itself, the playlist folder and the
                            // RingtoneManager type as extras; the folder lets it find the track's
                            // file.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when no TelephonyManager is available, so the ringtone option is hidden only on
     * a device that reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null)
            return true;
        int phoneType = telephonyManager.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; callers in this class pass only
     * the three handled types.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int stringResId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            // Any other type throws IllegalArgumentException rather than showing a wrong name.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringResId);
    }

    /**
     * Writes the mode into the activity's playlist and into the service's playlist, which can be a
     * different object, then stores it in the player preferences; a null or empty message skips
     * the toast, which menu callers use.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist p = null;
        // The service may be unbound, or bound with no playlist, in which case only the local
        // playlist and the preferences change.
        if (audioService != null)
        {
            p = audioService.getPlaylist();
        }
        if (p != null)
        {
            p.shuffleMode = shuffleMode;
        }
        // commit writes synchronously, so the stored mode is on disk before the method returns.
        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null)
        {
            SharedPreferences.Editor editor = playerPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same steps as setShuffleMode, except that the service is updated through its own
     * setRepeatMode method instead of by writing into its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null)
        {
            SharedPreferences.Editor editor = playerPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The toast is created once with empty text and then updated; empty or null messages are
     * ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Display rotation recorded in onCreate; -1 until a display is found.
     */
    private int lastRotation = -1;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio136601_activity_title);
    }

    /**
     * Sets up controls, list and theme, restores dialog and refresh state from the bundle, and
     * obtains the playlist either synchronously from resources or by asking the playlist manager
     * to load it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Kept for onStart and onStop, which register and unregister the three receivers through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio136601_activity_title);
        // The controls area is a ViewStub swapped for the radio_controls layout; if inflation
        // returns nothing the stub is hidden so it takes no space.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps whatever id its layout gives it instead of taking
            // an id from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View contents = viewStub.inflate();
            if (contents == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Only play, pause and stop are wired to onClick here; onClick also has branches for other
        // ids that respond only if clicks with those ids reach it.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        // The RecyclerView is assumed present in audio_main; later code calls it without a null
        // check in several places.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks themeColor as unset, so an assigned value is not overwritten by the accent
        // color.
        if (themeColor == -1)
        {
            themeColor = ThemeColors.getAccentColor(this);
        }
        // Records whether a track info lookup was in progress when the state was saved; together
        // with showingTrackInfo it changes the max age of the playlist load.
        boolean playingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null)
            {
                playingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restoring the status text puts the last title back on screen before the service
            // reconnects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        // Autoplay is read only on a fresh launch; after recreation autoPlayTrack stays -1, so a
        // rotation does not restart a track.
        Intent i = getIntent();
        if (i != null && savedInstanceState == null)
        {
            autoPlayTrack = i.getIntExtra(AUTOPLAY_TRACK, -1);
            i.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false on every creation; only autoPlayTrack can request playback
        // here.
        autoPlayPending = false;
        // When the manager is already loading, typically because an earlier instance asked, no
        // second request is sent and the result arrives through PlaylistManagerReceiver.
        if (!Radio136601_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio136601_track_types,
                R.array.Radio136601_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: with the track info dialog open or a lookup pending, maxAge is 0;
                // otherwise it is DAY, 86,400,000 ms.
                long maxAge = showingTrackInfo || playingTrackInfo ? 0 : DAY;
                loadPlaylist(maxAge);
            }
            else
            {
                // For a non-expandable list the playlist is built at once from the four resource
                // arrays, with AUTOMATIC source, repeat OFF, the current shuffle mode and the
                // class name as id, and shown without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio136601_track_files, R.array.Radio136601_track_titles, R.array.Radio136601_track_descriptions, R.array.Radio136601_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        }
        else
        {
            // On a fresh launch the expandable and refresh flags are recomputed; after recreation
            // they keep the values restored from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio136601_track_types,
                    R.array.Radio136601_track_files);
                needRefreshAction = playlistExpandable;
            }
            // updateRefreshMenu runs before the options menu exists, so it only sets
            // startProgressWhenReady and the spinner appears when onCreateOptionsMenu runs.
            if (Radio136601_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenu();
            }
        }
        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 means no swatch color yet, so the text color comes from the toolbar theme attribute
        // when it resolves.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Creates the adapter on first use or swaps its playlist, scrolls to the saved row, and
     * consumes a pending autoplay request when the service is already bound.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null)
        {
            return;
        }
        // The adapter is created once per RecyclerView; later calls reuse it and only replace its
        // playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio136601));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position comes from the activity's own preferences, 0 when never saved; a
        // stale index larger than the list is passed to scrollToPosition as is.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null)
        {
            if (audioService != null)
            {
                // Autoplay starts a track only if the service is stopped or is paused on a
                // different list; a paused same list or anything playing is left alone. Example:
                // AutoPlayTrack=2 while the service is paused on this list plays nothing, but the
                // request is still reset to -1.
                if (autoPlayTrack >= 0)
                {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Stores the first fully visible row plus the playlist's playback state name and current index
     * in the activity preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) is returned when no row is fully visible, for example with an empty
            // list, and is stored as 0 so the restore never scrolls to -1.
            if (firstVisibleItem == RecyclerView.NO_POSITION)
            {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, firstVisibleItem);
                    if (playlist != null)
                    {
                        // The state is stored by enum name, so renaming a state value changes what
                        // is written under PLAYER_STATE.
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Item ids carry the track position (onCreateTrackMenu adds entries with the position as id)
     * and the group id selects the action; every group that reaches the end of the switch is
     * reported as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        // An item without an id cannot name a track, so the base class handles it.
        if (id == View.NO_ID)
        {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 4 and 6 match the entries added in onCreateTrackMenu; the other group
        // numbers are handled here but not added by that method.
        switch (item.getGroupId())
        {
            // Ringtone, notification and alarm share one flow: the write-settings grant first,
            // then the storage permission, then setAsRingtone, each step able to pause on user
            // input while the pending fields keep the request.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_PERMISSION_RINGTONE, id);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_PERMISSION_RINGTONE, id);
                    }
                    return true;
                }
                // A disallowed action breaks out of the switch and still returns true, so the base
                // class never sees it.
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_PERMISSION_NOTIFY, id);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_PERMISSION_NOTIFY, id);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_PERMISSION_ALARM, id);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_PERMISSION_ALARM, id);
                    }
                    return true;
                }
                break;
            // Share builds text from the chosen track with describeNowPlaying and falls back to
            // the listening_to string with the theme label when that text is empty.
            case 4:
                if (shareAllowed)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null)
                        {
                            String text = describeNowPlaying(item1);
                            // describeNowPlaying returns an empty string only when the item has
                            // neither title nor URI.
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            // Group 6 (track info) only records pendingItem and shows the searching dialog; the
            // lookup itself starts in onPrepareDialog.
            case 6:
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null)
                    {
                        item1.type.isLiveStream();
                        pendingItem = item1;
                        showDialog(DIALOG_SEARCHING_FOR_TRACK_INFO);
                    }
                }
                break;
            // Group 11 downloads a non-live, downloadable track and asks the cache to start
            // playback when done, passing a ready-made PendingIntent for the AudioService play
            // action with index, player type, playlist id, manager prefix, optional title and a
            // nested playlist reload intent.
            case 11:
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                    {
                        // A fresh request code per PendingIntent keeps Android from matching and
                        // reusing an earlier PendingIntent whose intent compares equal.
                        int requestCode = RequestCodes.next();
                        String title = item1.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX", Radio136601_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", title);
                        }
                        // The nested PendingIntent lets the play step reload this list from the
                        // saved playlist file, even when this activity is gone by then.
                        Intent loadIntent = Radio136601_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent stops the action with a toast; the item still
                        // counts as handled.
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the download directly; otherwise the same
                        // request goes as a DOWNLOAD intent with FROM_URI, AUTOPLAY and
                        // AUTOPLAY_INTENT extras.
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(item1.uri, false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", item1.uri);
                            downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio136601");
                    }
                }
                break;
            // Group 12 downloads without autoplay, again directly when the cache is bound or
            // through a DOWNLOAD intent when it is not.
            case 12:
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item1.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", item1.uri);
                        downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Group 13 cancels a download only when the cache service is bound; otherwise nothing
            // happens and the item is still reported handled.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null)
                    {
                        audioCacheService.cancelDownload(item1.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track and log a play event.
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio136601");
                break;
            // Pause and stop (groups 16 and 17) apply only when the chosen track is the current
            // item of the list the service is playing; autoplay is switched off first so the
            // service does not continue on its own.
            case 16:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // Group 18 resets a track's progress: for the service's current track the player is
            // reset and the cached progress set to 0; for any other track only the cached progress
            // is zeroed, and only if the cache is bound; the whole list is then redrawn.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(id), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // A track the service is not playing only has its stored progress cleared.
                        audioCacheService.setProgress2(playlist.getUri(id), 0);
                        reset = true;
                    }
                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Group 19 removes a track from the cache, directly when bound or through a DELETE
            // intent otherwise.
            case 19:
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFromCache(item1.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", item1.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            // Unknown groups go to the base class, which decides whether they are handled.
            default:
                return super.onContextItemSelected(item);
        }
        // Every group that breaks out of the switch, with or without action, ends here as handled.
        return true;
    }

    /**
     * Worked example: title "Song", album "A", year "1999", no artist, uri "u" give "Song (A,
     * 1999) u", wrapped in the listening_to text. Without a title only the uri is used. With no
     * details at all the result is empty and is not wrapped.
     */
    private String describeNowPlaying(AudioItem item)
    {
        // The builder receives at most one string, the decorated title or the bare URI.
        StringBuilder builder = new StringBuilder();
        AudioItem currentItem = item;
        if (currentItem != null)
        {
            String itemTitle = currentItem.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                String itemAlbum = currentItem.album;
                String itemArtist = currentItem.artist;
                String itemYear = currentItem.year;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                // Details are joined with commas in the fixed order album, artist, year; a missing
                // part is skipped without leaving an empty comma.
                if (hasAlbum || hasArtist || hasYear)
                {
                    itemTitle += " (";
                    if (hasAlbum)
                    {
                        itemTitle += itemAlbum;
                        if (hasArtist)
                        {
                            itemTitle += ", " + itemArtist;
                        }
                        if (hasYear)
                        {
                            itemTitle += ", " + itemYear;
                        }
                    }
                    else if (hasArtist)
                    {
                        itemTitle += itemArtist;
                        if (hasYear)
                        {
                            itemTitle += ", " + itemYear;
                        }
                    }
                    else if (hasYear)
                    {
                        itemTitle += itemYear;
                    }
                    itemTitle += ")";
                }
                // The URI is appended only when the item says it is shareable, so a local or asset
                // path stays out of shared text.
                if (currentItem.hasShareableUri())
                {
                    if (itemTitle.length() > 0)
                    {
                        itemTitle += " ";
                    }
                    itemTitle += currentItem.uri;
                }
                builder.append(itemTitle);
            }
            else
            {
                // Without a title the bare URI is used, even if the item is not marked as
                // shareable.
                String itemUri = currentItem.uri;
                if (itemUri != null && itemUri.length() > 0)
                {
                    builder.append(currentItem.uri);
                }
            }
        }
        // Empty input stays empty so the callers can substitute their own fallback text.
        return builder.length() > 0 ? getString(R.string.listening_to, builder.toString()) : "";
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view, or, before the menu
     * exists, sets startProgressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void updateRefreshMenu()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view and clears the deferred flag, so a menu rebuilt later does not
     * show progress again.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates seek bar and time text from the service position and posts itself again after 1000
     * ms while the service is playing; once playback stops no new post is made and the ticker
     * ends.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            int currentPosition;
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    currentPosition = audioService.getPosition();
                    // A position of -1 is shown as 0:00.
                    if (currentPosition == -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    // The repost goes through the seek bar when one is cached, otherwise through
                    // the time view.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    currentPosition = audioService.getPosition();
                    if (currentPosition == -1)
                    {
                        setTimeText("0:00");
                    }
                    else
                    {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    if (audioService.isPlaying())
                    {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Inflates the options menu, pins the share item to the toolbar when sharing is enabled, and
     * keeps the refresh item only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing disabled the share item is removed entirely instead of being hidden.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // Keeping refreshMenuItem lets updateRefreshMenu and hideRefreshProgress reach it later; a
        // deferred progress request is applied here.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                updateRefreshMenu();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles refresh, modes, go-to-current, share and stop; items not handled here go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.refresh:
                saveListPosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio136601");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            // The shuffle items leave handled false, so after the mode is set the base class also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat items act only when a playlist exists; without one they are passed on to
            // the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text comes from the service while it is active, otherwise from the playlist's
            // current item, and falls back to the listening_to string with the theme label.
            case R.id.share:
                String text = "";
                // Example: with the service active, now-playing text "Jazz" and a shareable URI u,
                // the text becomes listening_to("Jazz") then a space then u; the no_track string
                // is never shared as a title.
                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.hasShareableUri())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += nowPlaying.uri;
                    }
                }
                else
                {
                    // With the service inactive the playlist's current item is described;
                    // getCurrentIndex of -1 means nothing is selected and the fallback text is
                    // used.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        text = describeNowPlaying(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (handled)
        {
            return true;
        }
        else
        {
            handled = super.onOptionsItemSelected(item);
        }
        if (handled)
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the max age in
     * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio136601.PlaylistManager.action.LOAD", null, this, Radio136601_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the playlist manager to expand the track resources into a new playlist, saved after
     * expanding; PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING status ends the
     * progress.
     */
    private void refreshPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio136601.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio136601_PlaylistManager.class);
        // No tracks are added to this expander; it carries only the name, source, modes and id,
        // and the track resources travel as extras in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The playlist is handed over through the manager's static setter before startService, so
        // it is in place when the manager handles the intent.
        Radio136601_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio136601_track_files);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio136601_track_titles);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio136601_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio136601_track_types);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress is shown right after the request and hidden by the expand result or error.
        updateRefreshMenu();
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to write
     * SAVED_PLAYLIST_FILENAME; the setter must come first.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio136601.PlaylistManager.action.SAVE", null, this, Radio136601_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        Radio136601_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * These views are looked up lazily and cached; onStop clears trackTitleView and seekBar so
     * they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    /**
     * Toggled by the blinker on each tick to flip the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means no toolbar color; the controls background keeps its current color and only the text
     * colors are recomputed.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int secondaryTextColor)
    {
        // The swatch color is kept in toolbarColor and painted behind the music controls.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(secondaryTextColor);
    }

    /**
     * Recomputes the two text colors and applies them: play, pause and stop icons are tinted with
     * SRC_IN, and title and time text get textColor.
     */
    private void applyThemeColors(int secondaryTextColor)
    {
        // -1 means take the text color from the toolbar theme; if that attribute does not resolve,
        // textColor keeps its previous value.
        if (secondaryTextColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            textColor = secondaryTextColor;
        }
        // secondaryTextColor starts as textColor and is replaced only when the toolbar theme
        // resolves.
        this.secondaryTextColor = textColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            this.secondaryTextColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
        {
            // SRC_IN keeps each icon's shape and replaces its color with the tint.
            playImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(textColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(textColor);
        }
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null)
        {
            stopImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Created during construction on the main thread, so runnables posted from info task callbacks
     * run on the UI thread where dialogs can be shown.
     */
    private final Handler handler = new Handler();

    private void setTimeText(String timeText)
    {
        if (timeView == null)
        {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null)
        {
            timeView.setText(timeText);
        }
    }

    /**
     * Refreshes title, time and play/pause buttons, but only when the service is bound and playing
     * a list that isSameAs this one; otherwise the controls are left as they are.
     */
    private void refreshPlaybackState()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.isActive())
            {
                // The title is taken from the service only while trackTitleView is still null;
                // playTrack clears that field to force a title update here.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition == -1)
                {
                    setTimeText("0:00");
                }
                else
                {
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                // Pending ticks are removed before posting, so repeated calls keep a single
                // progress loop instead of stacking several.
                if (audioService.isPlaying() && timeView != null)
                {
                    timeView.removeCallbacks(progressRunnable);
                    timeView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and the service's list is
     * this one.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even if the view is missing, so the text still reaches the saved
     * bundle.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Compares lists with isSameAs, not by identity, and returns false when the service is unbound
     * or there is no playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean sameList = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return sameList;
    }

    /**
     * Asks the cache service for the full path of a cache file name and checks the file on disk; a
     * null or empty name, or an unbound cache service, gives false.
     */
    private boolean isCachedFilePresent(String cachedPath)
    {
        return audioCacheService != null && cachedPath != null && cachedPath.length() > 0
            && new File(audioCacheService.getCachedPath(cachedPath)).exists();
    }

    /**
     * The blinker flips the time view while playback is paused.
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the time view visible, because the blinker may have left it invisible.
     */
    private void stopBlinking()
    {
        if (blinker != null && timeView != null)
        {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the seek bar to 0 and the time to 0:00, looking up the seek bar first if it is not
     * cached.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Dispatches by view id; every branch returns after its action, and the repeat indicator is
     * the last branch.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        final int id = v.getId();
        // Play hands this playlist to the service before starting it, so the play intent's index
        // refers to this list.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the index is 0; with one it is the playlist's current index.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio136601");
            }
            return;
        }
        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            return;
        }
        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            return;
        }
        // Prev and next move the service when it is playing this list; otherwise only the local
        // cursor moves and the list is redrawn, without starting playback.
        if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
                return;
            }
            // The local move uses recyclerView without a null check, relying on onCreate having
            // found it.
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
                return;
            }
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, taking the current mode
        // from getShuffleMode, and shows a toast with the new state.
        if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a
        // playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
        if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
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
     * Keeps the request pending and explains why the write-settings grant is needed; OK opens the
     * system write-settings screen for this package, while cancel or back clears the pending
     * request.
     */
    @SuppressWarnings({"MagicConstant", "SameParameterValue"})
    private void requestWriteSettings(final int perm, final int trackIndex)
    {
        pendingPermissionType = perm;
        pendingPermissionTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The result returns to onActivityResult under
                        // REQUEST_WRITE_SETTINGS_PERMISSION, where the flow continues with the
                        // storage permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app158040"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                    }
                    break;
                    // The negative button and any other button value fall through to clearing the
                    // pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Before Android M there is no runtime write-settings grant, so the result is true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // On M and later the answer comes from Settings.System.canWrite at the time of the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * With storage permission already granted the sound is set at once and the pending fields are
     * cleared; otherwise the system request is made, after a rationale dialog when Android asks
     * for one, and onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(final int perm, final int trackIndex)
    {
        pendingPermissionType = perm;
        pendingPermissionTrack = trackIndex;
        // WRITE_EXTERNAL_STORAGE is checked because setAsRingtone needs the track on external
        // storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears only when the user has declined before and Android
            // recommends an explanation.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, which equals perm at this
                                // point, so the result maps back to the right sound type.
                                ActivityCompat.requestPermissions(
                                    Radio136601.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, perm);
            }
        }
        else
        {
            // perm selects the RingtoneManager type; an unknown code does nothing but still clears
            // the pending fields.
            switch (perm)
            {
                case REQUEST_PERMISSION_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFY:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is finished, so the pending fields go back to -1.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by which; the cancel listener
     * covers back press and outside touches.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * On connect, the binder's referenced service becomes audioService, the controls are
     * refreshed, the two playlists are made consistent, and any pending autoplay request runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to ServiceBinder, so this connection works only with a service
            // that returns that binder type.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackState();
            if (audioService != null)
            {
                if (isPlayingThisPlaylist())
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            // If the service has no or an empty playlist it receives this one; if it holds the
            // same list, the activity adopts the service's instance so both share one current
            // index and state.
            if (playlist != null && audioService != null)
            {
                Playlist c = audioService.getPlaylist();
                // A service that already plays a different list keeps it; this list is only handed
                // over later by play actions.
                if (c == null || c.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(c))
                {
                    // Replacing the field and the adapter's list with the service's instance means
                    // later index changes on either side refer to the same object.
                    playlist = c;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(c);
                    }
                }
                // Unlike refreshTrackList, this autoplay does not check whether the service is
                // stopped or paused; a pending request plays unconditionally once bound.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at its cache file and prefetches this activity's
     * cache file, then a new CacheSyncTask reconciles cache state with the playlist in the
     * background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // switchFile runs before prefetch, so the prefetch applies to the file just selected.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.prefetch("Radio136601_cache.dat");

            // A new task starts on every connection; onStop cancels it and drops the reference.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio136601.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingTask = null;
        }
    };

    private AsyncLoader pendingTask;

    /**
     * Selects the track, checks it exists through the adapter, then hands this playlist to the
     * service and starts it at that index, binding first if needed.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            // The current index is set before the adapter check, so an index the adapter cannot
            // resolve still moves the playlist cursor even though nothing is played.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        // A missing adapter or an index without an item ends here without contacting the service.
        if (item == null)
        {
            return;
        }
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes refreshPlaybackState take the new title from
            // the service.
            trackTitleView = null;
            // When not bound yet, the play intent is reused for bindService and
            // refreshPlaybackState waits for onServiceConnected.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackState();
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position plays
     * that track and logs an event.
     */
    @Override
    public void onItemClick(final int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio136601");
    }

    /**
     * Shared by all instances; it checks whether a parent activity can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * For expandable playlists, a restart repeats the manager's last finished step: after EXPANDED
     * it expands again, after SAVED it loads with a one-day max age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.reset();
            // The status comes from the manager's stored state, so it reflects work done while
            // this activity was stopped.
            PlaylistStatus status = Radio136601_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DAY);
            }
        }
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

    /**
     * The list position and playback state are saved each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Finishes a storage permission request: when the first result is a grant, the pending track
     * is set as the sound that matches the request code; any denial does nothing.
     */
    @SuppressWarnings("MagicConstant")
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_PERMISSION_NOTIFY:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_PERMISSION_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending fields are cleared for every request code, including those passed to the base
        // class.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * After the write-settings screen, a granted state continues with the storage step only if
     * both pending values survived; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings())
                {
                    // Both values must be set because the storage step needs the sound type and
                    // the track index.
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    {
                        requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves dialog contents, flags and status text; the scroll offset is read from the live view
     * only while the dialog is showing, otherwise the key is absent and restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null)
        {
            bundle.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        bundle.putString(LAST_BAD_7_HTML, lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // trackInfoView exists only after onCreateDialog has built the info dialog.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(START_PROGRESS, startProgressWhenReady);
        bundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(STATUS_TEXT, statusText);
    }

    /**
     * Reconciles cache entries for this playlist with the files on disk, network conditions and
     * the service's playback in the background, and redraws the list if any entry changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio136601 activity;
        Playlist playlist;

        @Override
        protected void onPreExecute()
        {
            // The playlist is captured on the UI thread before the background work starts, so a
            // later swap of activity.playlist does not affect this run.
            playlist = activity.playlist;
        }

        /**
         * Cancellation is checked once per track, so a cancel stops the loop at the next item.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Without network, cacheEnabled is false and every cached flag is cleared as if
                // the file were missing; automatic downloads need isDownloadAllowed.
                boolean cacheEnabled = NetworkState.isAvailable();
                boolean autoDownloadEnabled = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean playlistIsCurrent = playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is current, nowPlaying is AudioItem.empty() instead of the
                    // service's item, and the comparison is made against that value.
                    AudioItem nowPlaying = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(nowPlaying);
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flagged entry whose file is gone, or any flagged entry without
                                // network, loses its flag.
                                if (cacheItem.cached)
                                {
                                    if (!cacheEnabled || !activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry without the flag either gets the flag
                                    // when its file exists and the network is up, or drops back to
                                    // NONE; both outcomes count as a change.
                                    if (!cacheEnabled || !activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only while automatic downloads
                                // are allowed, and only for downloadable, non-live items.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING entry that is no longer the service's
                                    // current item is set to STOPPED.
                                    if (!playlistIsCurrent || !itemIsCurrent)
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item then gets STREAMING, PLAYING or PAUSED to
                            // match the service; a stopped service leaves its state as it is.
                            if (playlistIsCurrent && itemIsCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the flag and file checks run; queued
                    // downloads and playback states are left untouched.
                    int size = playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (!cacheEnabled || !activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (!cacheEnabled || !activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask signature passes Object to
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; the list is redrawn only for an uncancelled run that changed
         * something.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled run redraws nothing even if some entries were changed before the cancel.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False for a null URI or for the URI whose last lookup failed, which makes onPrepareDialog
     * skip the network for that stream.
     */
    private boolean isNewTrackInfo(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Fills the dialog fields from stream info and shows the info dialog; the task and pending
     * item are cleared at once, and the UI work is posted to the main-thread handler because
     * callers may run on other threads.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;
        // The handler is final and initialised during construction, so the null check always
        // passes and the work is always posted.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_SEARCHING_FOR_TRACK_INFO);
                    // With no info, the dialog shows only the item title and description; the
                    // empty Shoutcast text hides that section in onPrepareDialog.
                    if (info == null || info == StreamInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Lines are joined with the platform line separator; a song title goes
                        // below the item title after one blank line.
                        String sep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // The Shoutcast block has five lines: online or offline (any non-zero
                        // streamStatus counts as online), current and unique listeners, peak,
                        // maximum and bitrate.
                        trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep + getString(
                            R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners) + sep + getString(R.string.metadata_peak_listeners, info.peakListeners) + sep + getString(R.string.metadata_max_listeners, info.maxListeners) + sep + getString(
                            R.string.metadata_bitrate,
                            info.bitrate);
                    }
                    // Artist, album and year are cleared so values from a previous file-based
                    // lookup do not remain, and those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Because StreamInfoListener.onError stores the URI in lastBadHtml before
                    // calling here, a failed lookup is logged as invalid and a successful one as
                    // valid.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Builds the long-press menu for a track; each entry uses the position as item id and a group
     * number that onContextItemSelected maps to its action.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                String title = item.title;
                menu.setHeaderTitle(title);
                // The track info entry is added only when the item exists; a null item gets the
                // generic header and no info entry.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check setAsRingtone makes
            // again before setting it.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Each tick flips the time view between visible and invisible; the toggle does nothing while
     * timeView is null.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeView != null)
            {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Cancels any running info lookup and drops the pending item and service reference; unbinding
     * is done earlier, in onStop.
     */
    @Override
    protected void onDestroy()
    {
        // cancel(true) interrupts the task, so a late result does not open a dialog on a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels cache reconciliation,
     * unbinds both services, unregisters the receivers and drops cached views; onStart sets all of
     * this up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Saving happens before unbinding; savePlaylist goes through the manager service, not
        // through the bound AudioService.
        if (playlistExpandable)
        {
            if (!Radio136601_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }
        // Cancelling here stops the background loop from reading service fields after the activity
        // has unbound.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceStarting counts too, because bindService was already called even if the
        // connection has not arrived; unbinding it avoids leaking the connection.
        if (serviceBound || serviceStarting)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // cacheBound holds bindService's return value, so only a bind that succeeded is undone.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped; refreshPlaybackState after a restart then takes the title from
        // the service again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
        //NO-OP
    }

    /**
     * For the info dialog, copies the stored fields into trackInfoView, hiding heading, divider
     * and text for every empty field; for the searching dialog, starts the lookup that matches
     * pendingItem, which runs again on every showDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    String title;
                    // An empty or null title shows the track_has_no_title string instead of a
                    // blank header.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                    {
                        title = getString(R.string.track_has_no_title);
                    }
                    else
                    {
                        title = trackInfoTitle;
                    }
                    titleTextView.setText(title);
                }
                // Artist, album, year, Shoutcast and description each have a heading, a divider
                // line and a text view that are shown or hidden together.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored with a post so it is applied after
                        // layout; the restore happens only when a description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_SEARCHING_FOR_TRACK_INFO)
        {
            // The item is copied to a final local because anonymous runnables use it after
            // pendingItem may have been cleared.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams are queried for stream info, unless their URI is the last one that
                // failed, in which case the empty info dialog is shown at once.
                if (item.type.isLiveStream())
                {
                    // The searching dialog stays visible until showTrackInfo removes it on the
                    // result.
                    if (isNewTrackInfo(item.uri))
                    {
                        pendingItem = item;
                        StreamInfoListener listener = new StreamInfoListener(item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        // A URI that failed before is not queried again; showTrackInfo removes the
                        // searching dialog and shows the title-only dialog.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    AudioInfoListener listener = new AudioInfoListener(item);
                    // Non-live items are read as assets or fetched from their URI, and
                    // AudioInfoListener receives the metadata.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String trackName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String assetFileName = folder != null && !"".equals(folder) ? folder + "/" + trackName : trackName;
                            AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // When the asset cannot be opened, the lookup is abandoned and the
                            // searching dialog is replaced by the title-only info dialog.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_SEARCHING_FOR_TRACK_INFO);
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Any other item is looked up by its URI with RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // Without a pending item there is nothing to look up, so the searching dialog is
                // removed and the info dialog flag reset.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_SEARCHING_FOR_TRACK_INFO);
                            showingTrackInfo = false;
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Builds the two managed dialogs; the info dialog's view is inflated here and kept in
     * trackInfoView for onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // A new view is inflated whenever the dialog is created, replacing the reference
                // kept earlier.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Closing by OK or by cancel both clear showingTrackInfo, so the dialog is
                        // not reported as open in saved state.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_SEARCHING_FOR_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the search stops the running task and removes the dialog, so the next
                // showDialog creates and prepares it anew.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            // removeDialog runs only when a task was running; a cancel without a
                            // task leaves the managed dialog in place.
                            removeDialog(DIALOG_SEARCHING_FOR_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Binds the audio and cache services, registers the three local receivers, and refreshes the
     * controls from whatever service reference is already held.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is read from preferences on each start; the intents in this class send 3
        // as player type.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting prevents a second bind while the first has not connected yet.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent playIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // A failed bind leaves cacheBound false, so the next onStart tries again.
            cacheBound = bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if onStop has cleared it, so a start
        // without a matching stop does not register twice.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app158040.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev130378.app158040.Radio136601.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev130378.app158040.Radio136601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev130378.app158040.Radio136601.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev130378.app158040.Radio136601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev130378.app158040.Radio136601.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // On the first start audioService is still null and nothing changes; on later starts the
        // reference kept from before the stop is used.
        refreshPlaybackState();
    }

    /**
     * Receives stream info for one item and shows it; a null result counts as an error.
     */
    class StreamInfoListener implements TrackInfoListener
    {
        private final AudioItem item;

        public StreamInfoListener(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void onTrackInfo(StreamInfo info)
        {
            // Null info goes through onError, which marks the URI as failed.
            if (info != null)
            {
                onStreamInfoAcquired(info);
            }
            else
            {
                onError();
            }
        }

        public void onStreamInfoAcquired(StreamInfo info)
        {
            showTrackInfo(item, info);
        }

        /**
         * Only removes the searching dialog; the task field and pending item are left as they are.
         */
        public void onStreamInfoCancelled()
        {
            removeDialog(DIALOG_SEARCHING_FOR_TRACK_INFO);
        }

        /**
         * Storing the URI before showing the dialog makes later lookups for this stream skip the
         * network, and marks the current show event as invalid.
         */
        public void onError()
        {
            lastBadHtml = item.uri;
            showTrackInfo(item, StreamInfo.empty());
        }
    }

    /**
     * Receives file metadata for one non-live item and fills the info dialog with title, album,
     * artist and year.
     */
    class AudioInfoListener implements MetadataCallback
    {
        final AudioItem item;

        public AudioInfoListener(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void onMetadata(MediaMetadata metadata)
        {
            // Null metadata falls back to the title-only dialog through onError.
            if (metadata != null)
            {
                onAudioInfoAquired(metadata, item.uri);
            }
            else
            {
                onError();
            }
        }

        /**
         * Clears the task and pending item at once, then fills the fields and shows the dialog on
         * the UI thread through the handler.
         */
        public void onAudioInfoAquired(final MediaMetadata info, String source)
        {
            trackInfoTask = null;
            pendingItem = null;
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_SEARCHING_FOR_TRACK_INFO);
                        // An empty metadata title falls back to the item's own title; Shoutcast
                        // text is cleared because it applies only to streams.
                        trackInfoTitle = info.title.length() == 0 ? item.title : info.title;
                        trackInfoAlbum = info.album;
                        trackInfoArtist = info.artist;
                        trackInfoYear = info.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }

        public void onAudioInfoCancelled()
        {
        }

        /**
         * Shows the title-only dialog; unlike the stream listener it does not record the URI, so a
         * later request tries again.
         */
        public void onError()
        {
            showTrackInfo(item, StreamInfo.empty());
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results: a loaded or expanded playlist replaces the current one and
     * is handed to the service, a failed load triggers expansion, and an expand error hides the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean samePlaylist = false;
            if ("com.mivorio.dev130378.app158040.Radio136601.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the swap: true when the service has no playlist or holds the
                // same list as before; with no service bound it stays false.
                if (audioService != null)
                {
                    samePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                // A loaded playlist keeps the current repeat mode and the shuffle mode from
                // getShuffleMode, whatever was stored in the file.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through its static getter; a null result
                // leaves the current playlist as it is.
                Playlist newPlaylist = Radio136601_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistDirect(playlist);
                    refreshTrackList();
                    // A loaded playlist is saved again right away with the current modes applied.
                    savePlaylist();
                    // samePlaylist implies audioService was non-null when it was computed, so the
                    // service gets the new instance only when it was already on this list or had
                    // none.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackState();
                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app158040.Radio136601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A saved playlist that could not be used leads to a full expand of the resources,
                // with progress shown.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev130378.app158040.Radio136601.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The expanded branch repeats the load steps without saving, because the expand
                // request already asked for a save, and then hides the progress.
                if (audioService != null)
                {
                    samePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio136601_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistDirect(playlist);
                    refreshTrackList();
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev130378.app158040.Radio136601.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app158040.Radio136601.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must hold a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for any other text, and a missing extra is ignored.
                String text = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (text != null)
                {
                    // Only ERROR_EXPANDING has an effect, ending the refresh progress; saving and
                    // loading errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands p to the service while keeping the track the service is on: when the service's list
     * differs from the activity's playlist but isSameAs p, the current index is carried over or
     * found again in p, and the playback state is copied; a list that is not the same ends the
     * call without changes.
     */
    void setPlaylistDirect(Playlist p)
    {
        // Without a bound service or a playlist there is nothing to hand over.
        if (audioService == null || p == null)
        {
            return;
        }
        // A service without a playlist simply receives p with no position or state carried over.
        Playlist currentList = audioService.getPlaylist();
        if (currentList != null)
        {
            Playlist.checkState();
            // The receivers assign playlist = p before calling, so this compares the service's
            // list with the new playlist.
            if (!currentList.matches(playlist))
            {
                // A service playing an unrelated list keeps it untouched.
                if (!currentList.isSameAs(p))
                {
                    return;
                }
                // Example: the service's list has current index 1 and the item there is the
                // service's current item, so p also gets index 1 if that index is valid in p.
                int position = currentList.getCurrentIndex();
                // If the index is -1 or points at another item, the service's current item is
                // searched in p, first as an item, then by URI; example: found at 3 gives index 3,
                // not found gives -1 and p's index stays.
                if (position == -1 || !AudioItem.areSame(currentList.getItem(position), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        int index = p.indexOf(currentItem);
                        if (index == -1)
                        {
                            index = p.indexOfUri(currentItem.uri);
                        }
                        position = index;
                    }
                    else
                    {
                        position = -1;
                    }
                }
                // An index outside p is not applied.
                if (p.isValidIndex(position))
                {
                    p.setCurrentIndex(position);
                }
            }
            // The copied state lets the list show the playing or paused track correctly after the
            // swap.
            p.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(p);
        audioService.playerType = 3;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, ignoring all of them unless the service's
     * list is this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The check runs per broadcast, so events from a service playing another list leave
            // this screen unchanged.
            boolean isCurrent = isPlayingThisPlaylist();
            if (!isCurrent)
            {
                return;
            }
            if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws for unknown text
                // and for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped service blanks the title unless it already shows the no_track
                        // string, so that placeholder stays visible.
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the whole list, because the row showing the playing
                // track may have changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing SEEK_POSITION extra is treated as position 0.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string; example: with the service
                // stopped and status "Song", the text becomes empty instead of the new title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    // After a stop, a late title update does not bring back text that the Stopped
                    // state has already cleared.
                    if (playbackState == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app158040.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title in the controls; a broadcast without a
                // message changes nothing.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
