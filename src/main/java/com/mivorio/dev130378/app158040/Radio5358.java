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
import android.text.format.DateUtils;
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

public class Radio5358 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackMenuListener {

    /**
     * A single static helper shared by every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();
    /**
     * -1 means not resolved yet; onCreate replaces it with the theme accent colour, which the
     * share fallback text uses to get the app label.
     */
    int appColor;
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and applied as the background of the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none;
     * refreshPlaylistView or onServiceConnected plays it once and then resets it to -1.
     */
    private int autoPlayTrack;

    // Permission request waiting for a result, and the track it applies to
    private int pendingRequestCode;
    /**
     * Both fields are -1 when nothing is pending; onActivityResult resumes the ringtone flow only
     * when both hold real values, and every exit path of that flow sets them back to -1.
     */
    private int pendingRequestArg;

    /**
     * Read from PodcastPreferences on each onStart; the intents sent to the audio service in this
     * class pass player type 3 directly.
     */
    private PlayerType playbackType;

    /**
     * Each receiver field is non-null only while its receiver is registered with broadcastManager:
     * onStart creates and registers it, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when playerConnection connects; it stays null until then and is cleared in onDestroy, so
     * each use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; while it is null, the cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView titleView;
    private Toast toast;
    private int defaultTextColor;
    private int themeColor;
    private SeekBar seekBar;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is true from the bind
     * request until onStop, so onStart does not request a second binding while the first is still
     * connecting.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    private boolean serviceBinding;
    /**
     * Cleared in onCreate; while true, track 0 is played as soon as both the playlist and the
     * audio service are available.
     */
    private boolean autoPlayPending;
    /**
     * These four flags decide which entries onCreateTrackMenu adds and whether
     * onContextItemSelected acts on them; with the constructor defaults only sharing is offered.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareMenuEnabled;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, that is, during a
     * configuration change.
     */
    private boolean configChanging;

    /**
     * The playlist shown in the list; it is replaced when the manager reports a loaded or expanded
     * playlist, and onServiceConnected may swap it for the service's own instance when the two are
     * the same playlist.
     */
    private Playlist playlist;
    /**
     * Flipped on every blink tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean timeBlinkState;

    /**
     * Started after the cache service connects and cancelled in onStop, so at most one sync pass
     * runs at a time.
     */
    private CacheSyncTask cacheTask;

    /**
     * Last text passed to setTrackTitle; it is saved in the instance state and compared with the
     * no_track string to decide whether a stopped player clears the title.
     */
    private String statusText;

    /**
     * Cleared when the cache service disconnects.
     */
    private AsyncLoader trackInfoLoader;

    /**
     * True while the track-info dialog (id 2) is meant to be visible; it is saved so that, after
     * recreation, onPrepareDialog refills the dialog from the saved fields.
     */
    boolean showingTrackInfo;
    /**
     * The content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings are filled by setTrackInfo and read by onPrepareDialog; a null or
     * empty value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, saved in onSaveInstanceState and applied through a post
     * once the description has been laid out.
     */
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched; it is parcelled into the saved state so that dialog 3
     * can restart the fetch after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Last live-stream URL whose fetch gave null or empty stream info; isNewTrackInfo compares
     * against it so that URL is not fetched again. It is written from inside the task listener.
     */
    volatile String lastBadHtml;

    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; dialog changes coming from task callbacks go through it.
     */
    private final Handler handler;

    /**
     * True when the resource arrays must be expanded through the playlist manager; the playlist is
     * then loaded and saved through the manager and the refresh action is kept in the menu.
     */
    private boolean playlistExpandable;

    // --------------------------------------------------

    protected RecyclerView recyclerView;
    /**
     * Kept so that savePlaybackState can read the first visible row and refreshPlaylistView can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null whenever that item has been
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was asked for before the menu existed; onCreateOptionsMenu shows
     * the progress once the item is available.
     */
    private boolean progressRequested;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;

    // --------------------------------------------------

    public Radio5358() {
        // The -1 values act as "not set" markers checked later by onCreate, the permission flow
        // and the autoplay code.
        appColor = -1;
        pendingRequestCode = -1;
        pendingRequestArg = -1;
        autoPlayTrack = -1;
        playbackType = PlayerType.STREAM;

        toast = null;
        // Both text colours start at the same preset value until applyToolbarColor resolves them
        // from the toolbar theme.
        defaultTextColor = -536870913;
        themeColor = -536870913;
        serviceBound = false;
        serviceBinding = false;

        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        // Only sharing starts enabled; ringtone, notification and alarm items stay hidden unless
        // their flags are set.
        shareAllowed = true;
        shareMenuEnabled = true;
        timeBlinkState = false;

        // Constructed here rather than in onCreate so that the final field is assigned before any
        // callback can post to it.
        handler = new Handler();
        lastRotation = -1;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of allowed parent activities, taken from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio5358_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The layout must provide the recycler view, the music_controls stub and the ad container
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position < 0 )
            return;

        // Plays the tapped row and then logs a Radio/Play event labelled with this activity's
        // name.
        playTrack(position);

        String event = getEventName();
        String activity = getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio5358");
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            // A null item still gets a generic header but no track-info entry.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, since a device without a phone has no
            // ringtone to set.
            if (ringtoneAllowed && hasTelephony()) {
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

    /**
     * getItemId() is the track position set in onCreateTrackMenu. An item id of -1, or an
     * unknown group, goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position that onCreateTrackMenu stored.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1, 2 and 3 double as the permission request codes: with write-settings
                // access the flow goes straight to the storage permission, otherwise the system
                // write-settings page is offered first and the flow resumes in onActivityResult.
                case 1: { // Ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: { // Notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: { // Alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 4: { // Share
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        int msgID = 0;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // buildNowPlayingText returns an empty string only when the item
                                // has neither a title nor a uri, in which case the app label is
                                // shared instead.
                                String msgBody = buildNowPlayingText(audioItem);
                                if (msgBody.length() == 0) {
                                    msgBody = getString(R.string.listening_to, ThemeColors.getLabel(this, appColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msgBody);
                            } else {
                                msgID = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            msgID = R.string.error_no_playlist;
                        }

                        // Either an ACTION_SEND chooser opens or a toast explains which lookup
                        // failed; msgID is always set when sendIntent stays null.
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        } else {
                            Toast.makeText(this, msgID, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // The item is kept in pendingItem and progress dialog 3 is shown;
                // onPrepareDialog(3) reads pendingItem, picks the stream, asset or remote fetch
                // and later swaps in dialog 2.
                case 6: { // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.type.isLiveStream()) {
                                pendingItem = audioItem;
                                showDialog(3);
                            } else {
                                pendingItem = audioItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;
                }
                // Queues a download and hands the cache service a PendingIntent that starts
                // playback of this track once the file is ready; live streams and non-downloadable
                // items are skipped.
                case 11: { // Download, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // A fresh request code keeps this PendingIntent separate from
                                // other PendingIntents created here.
                                int code = RequestCodes.next();
                                Playlist newList = playlist;
                                String audioTitle = audioItem.title;

                                // The play intent carries the track index, player type 3, the
                                // playlist id, the manager's action prefix and, when present, the
                                // title, so the service can find and play the right track later.
                                Intent intent = new Intent("com.mivorio.dev130378.app158040.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", position);
                                intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                                if (newList != null) {
                                    intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID", newList.id);
                                }
                                intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX", Radio5358_PlaylistManager.getActionPrefix());
                                if (audioTitle != null && !audioTitle.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", audioTitle);
                                }

                                // Lets AudioService load this playlist when it starts
                                Intent loadIntent = Radio5358_PlaylistManager.createLoadIntent(this, "Radio5358_playlist.json");
                                // The load PendingIntent is embedded inside the play intent, so it
                                // is created before the outer PendingIntent that wraps that
                                // intent.
                                final PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                // Started once the download has finished
                                final PendingIntent pendingIntent = PendingIntent.getService(this, code, intent, 0);
                                if (pendingIntent != null) {
                                    // With a bound cache service the download is queued directly;
                                    // otherwise the service is started with a DOWNLOAD intent
                                    // carrying the uri, the autoplay flag and the play
                                    // PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                    }
                                    else {
                                        Intent cacheServiceIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        cacheServiceIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                                        cacheServiceIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                                        cacheServiceIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheServiceIntent);
                                    }

                                    // Logged only when the play PendingIntent could be created.
                                    String event = getEventName();
                                    String activity = getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio5358");
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one, nothing happens.
                case 13: { // Stop Download
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                                break;
                            }
                        }
                    }
                    break;
                }
                // Both play choices use the same path as a row tap.
                case 14: // Play
                case 15: { // Play Cached
                    playTrack(position);

                    String event = getEventName();
                    String activity = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio5358");
                    break;
                }
                case 16: { // Pause
                    // Acts only when this activity's playlist is the one the service holds and the
                    // chosen row is its current track; autoplay is turned off before the pause
                    // intent is sent.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentItem && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: { // Stop
                    if (audioService != null && playlist != null) {
                        // Same guard as Pause; the stop action goes to the service as a
                        // start-service intent.
                        boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentItem && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18: { // Reset progress
                    // handled records whether any progress was reset, so the list is redrawn only
                    // when a row's stored state may have changed.
                    boolean handled = false;
                    if (audioService != null && playlist != null) {
                        boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist());
                        // For the track being played, the player itself is reset as well as the
                        // stored progress; for any other track, only the cached progress is set to
                        // 0, and only when the cache service is bound.
                        if (isCurrentItem && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayer();
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            handled = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(position), 0);
                                handled = true;
                            }
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Plain download without autoplay; when the cache service is not bound, it is
                // started with AUTOPLAY false.
                case 12: { // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri);
                                    break;
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                                    startService(intent);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                // Removes the item's cached file either through the bound service or by starting
                // it with a DELETE intent.
                case 19: { // Delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Unknown groups go to the superclass, which decides whether the selection is
                    // handled.
                    return super.onContextItemSelected(item);
                }
            }
            // Every recognised group reports the selection as handled, even when a guard skipped
            // the action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first so that the base class sets the content view before any findViewById
        // below.
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio5358_activity_title);

        // The controls layout is swapped into the stub at runtime; NO_ID as inflated id leaves the
        // inflated root with the id from its own layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only after the stub has been inflated, because they live in the
        // inflated controls layout.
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

        // ----- RecyclerView -----

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when only the adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved here only when no earlier value exists.
        if (appColor == -1) {
            appColor = ThemeColors.getAccentColor(this);
        }

        // ------------------------------

        boolean isNewDataSet = false;
        // isNewDataSet ends up true when the info dialog was open or a fetch was under way; it
        // then forces the saved playlist to load regardless of its age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isNewDataSet = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isNewDataSet = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title through setTrackTitle also refills statusText and caches the
            // title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay request is taken only on a fresh start, so recreating the activity does not
        // play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // ------------------------------

        if (Radio5358_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio5358_track_types, R.array.Radio5358_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio5358_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        else {
            // For an expandable playlist, a saved copy is loaded through the manager, whose
            // broadcast later fills the list; otherwise the playlist is built at once from the
            // four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio5358_track_types, R.array.Radio5358_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // A restored state loads the saved playlist no matter how old it is
                long maxAge = 0;
                if (!showingTrackInfo && !isNewDataSet)
                    maxAge = DateUtils.DAY_IN_MILLIS; // 24 hours
                startPlaylistLoad(maxAge);
            } else {
                // The expander combines the file, title, description and type arrays into a
                // playlist whose id is this class name, which isSameAs comparisons with the
                // service's playlist rely on.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio5358/radio_playlist_158040_130378_5358";
                expander = expander.addTracks(this, R.array.Radio5358_track_files, R.array.Radio5358_track_titles, R.array.Radio5358_track_descriptions, R.array.Radio5358_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                expander.shuffleMode = shuffleMode;
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the current rotation so later code can tell whether the screen turned.
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the text colour from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour; the background then stays as it is, but the text colour is
        // still applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControl = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControl != null) {
                musicControl.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    private void applyToolbarColor(int textColor) {
        // With -1, the text colour comes from the toolbar theme attribute when one exists; any
        // other value is used as given.
        if (textColor == -1) {
            int toolbarThemeID = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeID != 0) {
                int toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeID));
                defaultTextColor = toolbarTextColor;
            }
        } else {
            defaultTextColor = textColor;
        }
        // themeColor starts as the main text colour and becomes the theme's secondary text colour
        // when a toolbar theme is available.
        themeColor = defaultTextColor;

        int toolbarThemeID = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeID != 0) {
            themeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeID), defaultTextColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN so they take the text colour, keeping
        // them readable on the swatch background.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(defaultTextColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(defaultTextColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced to always show as an action with its own icon; when sharing is
        // disabled, it is removed from the menu.
        if (shareMenuEnabled) {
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

        // The refresh item is kept only when needed, and a progress request made before the menu
        // existed is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	// Handle item selection
        boolean handled = false;
    	// The shuffle items leave handled false, so the item is also passed to
    	// super.onOptionsItemSelected and its result is returned.
    	switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat changes apply only when a playlist exists; otherwise the item falls through
            // to the superclass.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // The share text comes from the service when it is active: "listening to" plus the
                // now-playing text, unless that is the no_track placeholder, then the item uri
                // when it is shareable. Without an active service, the list's current item is
                // used.
                String msgBody = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msgBody = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (msgBody.length() > 0) {
                                msgBody += " ";
                            }
                            msgBody += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msgBody = buildNowPlayingText(playlist.getCurrentItem());
                }

                // When neither source produced text, the app label is shared instead.
                if (msgBody.length() == 0) {
                    msgBody = getString(R.string.listening_to, ThemeColors.getLabel(this, appColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msgBody);
                startActivity(sendIntent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh: {
                // The list position and playback state are saved before the expansion replaces the
                // playlist.
                savePlaybackState();
                expandPlaylist();

                String event = getEventName();
                String activity = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio5358");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
    	}

        // Unhandled items are passed to the superclass and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here are read back by onCreate; "LastBad7Html" and "GettingTrackInfo" must
        // match there.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll position is taken from the live view only while it is shown,
        // otherwise the last stored value is kept.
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

        outState.putBoolean("StartProgressWhenActionReady", progressRequested);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The preference is read on every start so changes made elsewhere take effect.
        playbackType = PodcastPreferences.getPlayerType(this);
        // The START intent with BIND_AUTO_CREATE creates the audio service if needed;
        // serviceBinding prevents a second request before the connection callback arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound holds bindService's return value, so a failed bind is retried on the next
        // start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // One receiver handles all five player broadcasts; it ignores them unless the service is
        // playing this activity's playlist.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // The manager's result broadcasts all come back through PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes controls at once in case the service was already connected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio5358_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache sync pass belongs to the started period and is cancelled with its results
        // discarded.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens whenever a bind was requested, even after a disconnect. Both flags
        // are reset so the next onStart binds again.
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
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next lookups find fresh ones; clearing titleView also
        // lets updatePlaybackUi rewrite the title.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause so the list position and current track survive process death.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Only expandable playlists take this path.
            AdHelper.reset();

            PlaylistStatus status = Radio5358_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled so its callback does not post into a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The manager reads the saved JSON file and answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeInMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio5358.PlaylistManager.action.LOAD", null, this,
                Radio5358_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio5358_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Builds an empty playlist carrying the name, source, modes and id, hands it to the manager as
     * its current playlist, and asks the manager to fill it from the four resource arrays and save
     * it afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio5358.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio5358_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        String channelSettings = "Radio5358/radio_playlist_158040_130378_5358";
        expander.name = channelSettings;
        Playlist.PlaylistSource source = Playlist.PlaylistSource.AUTOMATIC;
        expander.source = source;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        expander.repeatMode = repeatMode;
        String id = getClass().getName();
        expander.id = id;

        // The manager reads this static playlist as the target of the expansion, so it must be set
        // before the intent is sent.
        Radio5358_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio5358_track_files);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio5358_track_titles);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio5358_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio5358_track_types);

        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio5358_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshProgress();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio5358.PlaylistManager.action.SAVE", null, this, Radio5358_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio5358_playlist.json");
        // The playlist is passed through the manager's static slot, so it must be set before the
        // SAVE intent is sent.
        Radio5358_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list; position 0 is stored
            // then.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The playback state and current index are stored only when a playlist
                        // exists; commit writes synchronously, so the values are on disk before
                        // the method returns.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            // Expanding the refresh action view shows the progress; the request is then satisfied.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRequested = false;
        } else {
            // Shown later, once the menu has been inflated
            progressRequested = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // progressRequested is cleared even without a menu item so no stale progress is shown
            // later.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRequested = false;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode is set on the service, on the local playlist and in the preferences, so each
        // reader sees the same choice.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // A null or empty message means the change is silent, as for menu selections.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // The service's playlist gets the new mode too, even when it is not this activity's
        // playlist.
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlaybackUi() {
        // Works only while the service plays this activity's playlist; otherwise the controls are
        // left as they are.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) { // if media is prepared
                // The title is written only when the view is not cached, which happens after
                // onStop or playTrack cleared it.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                // A position of -1 shows "0:00"; any other value, in milliseconds, is formatted by
                // TimeFormatter.
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying && currentTimeView != null) {
                    // Removing the pending runnable first keeps a single one-second update chain
                    // instead of stacking one chain per call.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            // The buttons are updated even when the media is not prepared yet.
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app158040.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The mode comes from the local playlist first, then from the service, and is SEQUENTIAL
        // when neither exists.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no separate write-settings grant, so access counts as
        // present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Opens the system write-settings page for this package; the result comes back in
     * onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Save the settings so they can be used later in onActivityResult() if needed
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        // Show dialog with Yes/No buttons; delegate taking further action depending on user response

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int buttonID) {
                switch (buttonID) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev130378.app158040"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    // Cancel, and any other button, drops the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            // Dismissing the dialog with back also drops the pending request.
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is reloaded into the same container used in onCreate.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings page; the grant is checked again since the page reports no
        // result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    // With permission granted, the flow continues to the storage permission using
                    // the saved group and track position.
                    requestRingtonePermission(pendingRequestCode, pendingRequestArg); // Permission was granted
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 map to ringtone, notification and alarm; pendingRequestArg still holds
        // the track position because requestRingtonePermission saved it.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Every result, granted or not, ends the pending request.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Saves the group and position, then either asks for storage permission, showing a rationale
     * first when Android suggests one, or sets the sound right away when the permission is already
     * granted.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        // Save the settings so they can be used later in onRequestPermissionsResult() if needed
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        // If permission is not granted, then request it
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonID) {
                        switch (buttonID) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The saved pendingRequestCode is used as the request code, so
                                // onRequestPermissionsResult knows which sound type to set.
                                ActivityCompat.requestPermissions(Radio5358.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);

                // pendingRequestCode and pendingRequestArg will be reset in onRequestPermissionsResult()
            }
        }
        else {
            // Already granted: the sound is set at once and the pending values are cleared.
            switch (requestCode) {
                case 1: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    private void setRingtone(int position, int ringtoneType) {
        String mountState = Environment.getExternalStorageState();
        // Ringtones need mounted external storage; otherwise a toast names the sound type that
        // could not be set.
        if (Environment.MEDIA_MOUNTED.equals(mountState)) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // Don't try to set a ringtone unless a track is selected
            AudioItem audioItem = null;
            // An out-of-range position leaves audioItem null and shows the could-not-get-item
            // toast.
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }

            if (audioItem != null) {
                // A live stream can't be used as a ringtone
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();

                } else {
                    // Devices without telephony can't have a ringtone
                    if ((!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work in the background
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", audioItem);
                        String audioFolder = playlist.folder;
                        ringtoneIntent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", audioFolder);
                        ringtoneIntent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Broadcast receiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Player broadcasts arrive here while the activity is started.
            final String action = intent.getAction();

            // If currently playing a different playlist, ignore all broadcasts
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
                // missing or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // During preparation the pause button already shows, so the user can stop
                        // a slow start.
                        updatePlayPauseButtons(true);

                        // Blinking belongs only to the paused state, so it is stopped and the time
                        // view made visible again.
                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            // The time display blinks while paused.
                            blinkHelper.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up again here because onStop clears the cached
                        // view.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A stopped player clears the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                }

                // Update the list to show/hide 'playing'
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 and is formatted by TimeFormatter;
                    // without a seek bar, only the time text changes.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; while stopped, a real title is
                // blanked unless the placeholder is already shown.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if ("com.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                // Errors are shown in the title line; a missing message leaves it unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, a playlist exists and the service holds the same
        // playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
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

            if ("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Hands the new playlist to the audio service, keeping the track that is currently playing.
     */
    private void claimCurrentTrack(Playlist newPlaylist) {
        // Requires both a service and a new playlist; when the service has no playlist, the new
        // one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist is not the one on screen, it must at least be the
                // same playlist as the new one, otherwise the service keeps its own and nothing is
                // handed over.
                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Use current track positions (track may have changed or existing tracks changed position)
                    int index = activePlaylist.getCurrentIndex();
                    // The service's current index is kept if it still points at the item being
                    // played; otherwise the new list is searched for that item, first by item and
                    // then by uri. For example, a track moved from row 4 to row 6 is found at 6.
                    if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Try and claim the current track by matching it to a track in the new one
                        index = -1;
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Match by path/url
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                    }
                    // An index that is not found (-1) leaves the new playlist's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's playback state so the list shows the
                // right marker.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            // The player type is assigned as a field rather than sent in an intent.
            audioService.playerType = 3; // directly set playback type
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The check runs before the playlist is replaced: the service counts as playing
                // this list when it has no playlist or the same one as the old list.
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist == null || activePlaylist.isSameAs(playlist)) {
                        isCurrentPlaylist = true;
                    }
                }

                // The old repeat and shuffle modes are carried over to the new playlist so a
                // reload does not reset the user's choice.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio5358_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    claimCurrentTrack(playlist);

                    refreshPlaylistView();

                    // The playlist is saved again after the service's current track has been
                    // claimed.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        // isCurrentPlaylist is true only when audioService was non-null, so this
                        // call is guarded.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    boolean isCurrentlyPlaying = isPlayingCurrentPlaylist();
                    if (audioService != null && isCurrentlyPlaying) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        // A paused service starts the blink right away, since no state-change
                        // broadcast will arrive for it.
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }

                }
            }
            else if ("com.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Can't load playlist -- probably doesn't exist yet -- so expand from resources and then save it
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist has been saved
            } else if ("com.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED except that nothing is saved here, because the
                // manager saves after expanding; the refresh progress is hidden afterwards.
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist == null || activePlaylist.isSameAs(playlist)) {
                        isCurrentPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio5358_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    claimCurrentTrack(playlist);

                    refreshPlaylistView();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status tells the reason for the error
                String s = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        case ERROR_LOADING: {
                            break; // do nothing
                        }
                        case ERROR_SAVING: {
                            break; // do nothing
                        }
                    }
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track-info dialog and id 3 the indeterminate progress shown while info is
        // fetched; both are managed dialogs filled in onPrepareDialog.
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so that onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                android.support.v7.app.AlertDialog dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by button or back clears the flag, so it is
                                // not shown again after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return dialog;
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress drops the task and item and removes the dialog,
                        // so the next request builds a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is true; each section with null or empty
        // text has its heading, divider line and text hidden.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title shows the track_has_no_title string instead.
                    textView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? (getString(R.string.track_has_no_title)) : (trackInfoTitle));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoAlbum);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoYear);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoShoutcast);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                final TextView textView3 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(trackInfoDescription);
                        textView3.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description text has
                            // been laid out.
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
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem, choosing between a stream query, an asset
            // read and a remote read.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Get stream info
                    String url = audioItem.uri;
                    // A URL that failed last time is not fetched again; the dialog then shows the
                    // item's own data straight away.
                    if (isNewTrackInfo(url)) {
                        pendingItem = audioItem;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo) {
                                // A null or empty result records this URL as failed, which also
                                // changes the analytics label in showTrackInfo.
                                if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, streamInfo);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(url);
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(StreamInfo streamInfo) {
                            showTrackInfo(audioItem, streamInfo);
                        }
                    };

                    // Assets are read through a file descriptor
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;

                        try {
                            String filename = audioItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filename = audioFolder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            // Show what is known about the track
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        setTrackInfo(audioItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        // Not an asset, so load from URL
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // Without a pending item, the progress dialog is removed on the next loop pass and
                // the case is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }

                // Send error to GA
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Shows the track info dialog for the given item.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // The pending state is cleared at once, while the dialog work is posted to the handler so
        // this method can be called from a task callback.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before dialog 2 is filled and shown.
                    removeDialog(3);

                    setTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // After a failed fetch lastBadHtml equals this uri, so the label reads
                    // "Invalid 7.html".
                    Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfo(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String shoutcast;
        // Treats null and the shared empty StreamInfo alike: both leave the stream section empty
        // and the title as the item title.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String nl = System.getProperty("line.separator");

            // A song title from the stream is placed after the item title with a blank line
            // between them.
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? (audioItem.title + nl + nl + streamInfo.getSongTitle()) : (audioItem.title);

            // Lines for status, current and unique listeners, peak listeners, maximum listeners
            // and bitrate, joined with the system line separator; a nonzero streamStatus reads as
            // online.
            String info = "";
            info += getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            info += nl;
            info += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
            info += nl;
            info += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
            info += nl;
            info += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
            info += nl;
            info += getString(R.string.metadata_bitrate, streamInfo.bitrate);
            shoutcast = info;
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are emptied, so onPrepareDialog hides their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Returns {@code true} if this URL is not the last one that gave no stream info.
     */
    private boolean isNewTrackInfo(String urlString) {
        // A null URL counts as not new.
        return urlString != null && !urlString.equals(lastBadHtml);
    }

    private static String getEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_" + "event";
    }

    @Override
    public void onClick(View v) {
        // Clicks from the control bar buttons and the shuffle and repeat indicators all come here.
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // The local playlist is handed to the service before play, and the current
                    // index (0 without a playlist) is sent as the track to play.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent mediaIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    mediaIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
                    mediaIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                    startService(mediaIntent);

                    String event = getEventName();
                    String activity = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio5358");
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    // Pause and stop send the service's own actions; without a bound service the
                    // click does nothing.
                    Intent mediaIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(mediaIntent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent mediaIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(mediaIntent);
                }
                break;
            }

            case R.id.prev: {
                // When the service plays this list, it moves to the previous track itself;
                // otherwise only the local current index moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent mediaIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(mediaIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.next: {
                // Same pattern as previous, with the advance marked as manual.
                if (isPlayingCurrentPlaylist()) {
                    Intent mediaIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(mediaIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.indicator_shuffle: {
                // Toggles between SEQUENTIAL and SHUFFLE and confirms the new mode in a toast.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a null mode
                // counts as OFF.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
                break;
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when no view exists, so it can be saved and restored.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        // The view is looked up once and cached; onStop does not clear this one.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void refreshPlaylistView() {
        // Without a recycler view nothing happens, not even the autoplay check.
        if (recyclerView == null) {
            return;
        }
        else {
            if (recyclerView.getAdapter() == null) {
                // The adapter is created once; later calls only hand it the new playlist.
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio5358));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls back to the row stored by savePlaybackState, or to the top when none is
            // stored.
            int previousIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(previousIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = false;
                Playlist activePlaylist = audioService.getPlaylist();
                if (playlist.isSameAs(activePlaylist)) {
                    isCurrentPlaylist = true;
                }
                // The expression groups as isStopped() || (isPaused() && !isCurrentPlaylist):
                // autoplay starts when the player is stopped, or when it is paused on another
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared whether or not it was played, so it is tried only
                // once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = false;
                Playlist otherPlaylist = audioService.getPlaylist();
                if (playlist.isSameAs(otherPlaylist)) {
                    isCurrentPlaylist = true;
                }
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            } else {
                // Both early returns leave autoPlayPending as it is, so a later call or the
                // service connection can still act on it.
                return;
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set before the service receives the playlist, so the service sees the
            // chosen track as current.
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so a position outside the list or a missing adapter
        // does nothing.
        AudioItem audioItem = adapter == null ? null : (AudioItem) adapter.getItem(position);
        if (audioItem != null) {
            if (audioService != null) {
                // Reset tracking variables
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent mediaIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                mediaIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", position);
                startService(mediaIntent);
                // Clearing the cached title view makes updatePlaybackUi rewrite the title for the
                // new track.
                titleView = null;
                // If the service is not bound yet, it is bound with the same play intent and the
                // UI updates once the connection arrives.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(mediaIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)", followed by a space and the path when the item has a URL. Without a title, only the
     * path is used. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = !(artist == null || artist.length() == 0);
                boolean hasAlbum = !(album == null || album.length() == 0);
                boolean hasYear = !(year == null || year.length() == 0);

                // With only album "B" and year "2001", the text is "Song (B, 2001)"; the
                // separators are added only between parts that exist.
                if (hasArtist || hasAlbum || hasYear) {
                    message = title + " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += (", " + album);
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message = title;
                }

                if (audioItem.hasShareableUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                message = audioItem.uri;
            }
        }
        if (message.length() > 0) {
            message = getString(R.string.listening_to, message);
        }
        return message;
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so new text replaces the one already on screen instead of
            // queuing behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        final int strID;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                strID = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                strID = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                strID = R.string.ringtone;
                break;
            }
            default: {
                // Only the three RingtoneManager types used in this class are accepted.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(strID);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing this activity's playlist;
        // otherwise the play button shows.
        boolean isCurrentlyPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentlyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentlyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Background pass that brings the cache service's records for each playlist item in line with
     * the files on disk and, when the audio service is bound, with what it is playing.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = Radio5358.this.playlist;
            boolean updated = false;
            if (playlist != null && cacheService != null) {

                boolean allowCache = NetworkState.isAvailable();
                boolean allowQueue = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // For another playlist, fromItem is the empty item, so no row counts as
                    // current.
                    AudioItem fromItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int list_count = playlist.size();
                    for (int index = 0; index < list_count; index++) {

                        // Cancellation is checked per item so onStop can end a long pass early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(fromItem);

                            if (cacheService.isTracked(key)) {
                                CacheItem cacheItem = cacheService.getItem(key);
                                // A record marked cached loses the flag when its file is missing;
                                // unless allowCache holds, fileExists stays false and the flag is
                                // cleared as well.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (allowCache && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        fileExists = true;
                                    }
                                    if (!fileExists) {
                                        cacheService.setItemFlag(key, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (allowCache && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        fileExists = true;
                                    }
                                    if (!fileExists) {
                                        cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        cacheService.setItemFlag(key, true);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState currentState = cacheItem.state;
                                // Follow-up state...
                                if (allowQueue && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING
                                        || currentState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Override...
                            if (isCurrentPlaylist && isCurrentItem) {
                                boolean isPlaying = audioService.isPlaying();
                                if (isPlaying) {
                                    boolean isStreaming = audioService.isStreaming();
                                    if (isStreaming) {
                                        cacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    boolean isPaused = audioService.isPaused();
                                    if (isPaused) {
                                        cacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    } else {
                                        continue;
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run and no playback states
                    // are changed.
                    int list_count = playlist.size();
                    for (int index = 0; index < list_count; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String key = item.uri;
                            if (cacheService.isTracked(key)) {
                                CacheItem cacheItem = cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (allowCache && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        fileExists = true;
                                    }
                                    if (!fileExists) {
                                        cacheService.setItemFlag(key, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (allowCache && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        fileExists = true;
                                    }
                                    if (!fileExists) {
                                        cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        cacheService.setItemFlag(key, true);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled pass does not touch the UI.
            if (isCancelled()) {
                return;
            }

            Boolean updated = (Boolean) result;
            // The list is redrawn only when some record changed.
            if (updated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose reference points to the
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Controls are updated first so a service that is already playing shows correctly.
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist otherPlaylist = audioService.getPlaylist();
                // A service with no or an empty playlist takes this activity's playlist, without
                // autoplay.
                if (otherPlaylist == null || otherPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3; // directly set playback type
                    audioService.setAutoPlay(false);
                } else {
                    // When both hold the same playlist, the service's instance is used here too,
                    // so index changes made by either side are seen by both.
                    if (playlist.isSameAs(otherPlaylist)) {
                        playlist = otherPlaylist;
                        audioService.playerType = 3; // directly set playback type
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                }

                // A pending autoplay request runs now that the service exists, and both requests
                // are cleared.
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

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is pointed at its data file and told to prefetch this activity's
            // own file before the sync pass starts.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.prefetch("Radio5358_cache.dat");

            // A new sync pass starts on every connection; onStop cancels the previous one.
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view between visible and invisible; BlinkController decides
            // when ticks run.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the position once per second and reposts itself only while the service is
            // playing, so the chain stops on pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        // A position of -1 is passed to the seek bar as it is, while the text
                        // shows "0:00".
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar, only the time text is updated and the next tick is
                    // posted on the time view.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
