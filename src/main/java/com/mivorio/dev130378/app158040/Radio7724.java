/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * with an AudioCacheService bound beside it for download and cache state. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes all of that after
 * saving an expandable playlist. The playlist is either built straight from resource arrays in
 * onCreate or obtained from Radio7724_PlaylistManager through LOAD and EXPAND intents. The manager
 * reports back through PlaylistManagerReceiver, which installs the result and hands it to the
 * service through syncServicePlaylist. Long-pressing a track leads to permission flows for setting
 * a ringtone, notification or alarm sound, to share intents, to cache actions, or to a track-info
 * sequence in which a progress dialog starts a background info task whose result fills a second
 * dialog.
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

public class Radio7724 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackMenuListener {
    private static boolean enabled = true;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so every instance of this activity shares it; in this class it is read only by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Each of these three codes is used both as the reason stored in pendingPermissionRequest and
     * as the request code given to requestPermissions, so onRequestPermissionsResult can switch on
     * the code to know which sound type was wanted.
     */
    private static final int FILE_WRITE_PERMISSION_REQUEST_FOR_RINGTONE = 1;
    private static final int FILE_WRITE_PERMISSION_REQUEST_FOR_NOTIFICATION = 2;
    private static final int FILE_WRITE_PERMISSION_REQUEST_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it. Its value,
     * 50, does not collide with the permission codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Ids for the managed dialogs: showDialog creates one through onCreateDialog, and
     * onPrepareDialog fills it in each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_INDETERMINATE_PROGRESS = 3;
    /**
     * Context-menu group ids. Each menu item's own id carries the track position, and the group id
     * picks the action in onContextItemSelected. onCreateTrackMenu in this class adds groups 6, 1,
     * 2, 3 and 4.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_NOW = 14;
    private static final int MENU_GROUP_PLAY_NEXT = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REMOVE = 18;
    private static final int MENU_GROUP_DELETE = 19;
    /**
     * Keys in the activity-private preferences from getPreferences; saveListPosition writes all
     * three, and setupList reads LIST_INDEX back to restore the scroll position.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PREF_KEY_PLAYER_STATE = "playerState";
    private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so the track-info
     * dialog, the refresh progress and the status line survive recreation.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_7HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_ACTION_MODE_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION_BUTTON = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Filled by playbackConnection when the bind completes and set to null in onDestroy; nearly
     * every method checks it for null, because binding is asynchronous.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop, so onStart does not bind a second time while a bind is
     * in flight, and onStop still unbinds a connection that has not reported yet.
     */
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    /**
     * Set from the bindService return value in onStart and again in cacheConnection; onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Index of a track to play once the service is ready, taken from the "AutoPlayTrack" extra on
     * a fresh start; -1 means none. onServiceConnected or setupList consumes it once and resets it
     * to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played once the service is ready when no explicit autoPlayTrack is
     * set; onCreate clears it.
     */
    private boolean autoPlayPending;
    /**
     * These flags gate both the entries that onCreateTrackMenu adds and their handling in
     * onContextItemSelected. With these initial values, only the share entry is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * -1 means not yet resolved; onCreate replaces it with the theme accent color. The share
     * fallbacks pass it to ThemeColors.getLabel.
     */
    int themeColor = -1;
    private boolean blinkVisible = false;
    /**
     * Overwritten by applyToolbarColor, which tints the play, pause and stop buttons and the title
     * and time text with themeColorValue.
     */
    private int themeColorValue = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * Started by cacheConnection once the cache service is bound, and cancelled and cleared in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private int displayRotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int toolbarColor;
    /**
     * True when the track arrays need expanding through the playlist manager. It decides whether
     * onCreate loads the list through the manager, whether onRestart reloads it and whether onStop
     * saves it.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
     * that progress was requested before the menu existed, so onCreateOptionsMenu can start it.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * Mirrors the text last put in the title view by setTrackTitle. It is saved across recreation
     * and compared with the no_track string to decide whether a stopped player blanks the title.
     */
    private String statusText;
    /**
     * Used to post dialog work from the track-info listeners onto the thread that created the
     * activity, which is where removeDialog and showDialog must run.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Reason code and track index kept while a permission dialog or the settings screen is open.
     * Both return to -1 once the request is resolved or abandoned.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private boolean retainingInstance;
    private PlayerType playerMode = PlayerType.STREAM;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Content of the track-info dialog. showTrackInfo or an info listener fills these fields,
     * onPrepareDialog shows each non-empty one, and they are saved across recreation so the dialog
     * can be rebuilt.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. A non-null value saved in the Bundle makes onCreate treat
     * a fetch as pending; the field is cleared when a result arrives or the progress dialog is
     * cancelled.
     */
    AudioItem pendingAudioItem;
    /**
     * Compared by isNewBadHtml with a stream's URI; restored from the saved state in onCreate.
     */
    volatile String lastBadHtml;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    private AsyncLoader pendingTask;
    /**
     * One Toast is reused, so a new message replaces the text of the previous one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Row-click callback from AudioListAdapter. Negative positions such as
     * RecyclerView.NO_POSITION are dropped before playTrack, which would otherwise index the
     * playlist and the adapter with them.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();

        Analytics.trackEvent("Radio", "Play", "Radio7724");

    }
    /**
     * Handles the playback service bind. On connect it decides whether the activity or the service
     * owns the shared playlist object, then carries out any pending auto-play request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference yields the service;
            // audioService can still be null, so the code below checks it again.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // If the service was left paused on this playlist, the time text starts blinking at
            // once rather than waiting for the next STATE_CHANGED broadcast.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // If the service already holds a non-empty playlist that isSameAs ours, the activity
            // adopts the service's object and gives it to the adapter, so both sides see one
            // current index. A different non-empty service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                if (sp != null && sp.size() != 0) {
                    if (playlist.isSameAs(sp)) {
                        playlist = sp;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                } else {
                    // The service has no playlist, or an empty one, so it takes the activity's
                    // list. Auto-play is switched off here, and any requested track is started
                    // explicitly below.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track takes priority over the pending track-0 request. Both are
                // cleared, so a later reconnect does not start playback again.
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
        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Handles the cache service bind: it selects the cache files and then starts a CacheSyncTask
     * to reconcile the playlist with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;
            // switchFile is called before prefetch, so the shared cache file is selected before
            // this activity's own cache file is prefetched.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.prefetch("Radio7724_cache.dat");

            // The task reads fields through its activity reference, so the reference is set before
            // execute; onStop cancels the task.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio7724.this;
            cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingTask = null;
        }
    };
    /**
     * Builds "title (album, artist, year)" from the non-empty parts. For example, "Song", "Hits",
     * "" and "1999" give "Song (Hits, 1999)"; with no title the URI is used alone. Link items get
     * their URI after a space. The text is wrapped in listening_to; an empty text is returned as is.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String s = item.title;
                String al = item.album;
                String ar = item.artist;
                String yr = item.year;

                boolean hasAl = al != null && al.length() > 0;
                boolean hasAr = ar != null && ar.length() > 0;
                boolean hasYr = yr != null && yr.length() > 0;

                if (hasAl || hasAr || hasYr) {
                    s += " (";
                    if (hasAl) {
                        s += al;
                        if (hasAr) {
                            s += ", " + ar;
                        }
                        if (hasYr) {
                            s += ", " + yr;
                        }
                    } else {
                        if (hasAr) {
                            s += ar;
                            if (hasYr) {
                                s += ", " + yr;
                            }
                        } else if (hasYr) {
                            s += yr;
                        }
                    }
                    s += ")";
                }
                if (item.hasShareableUri()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
                text = s;
            } else {

                String title = item.uri;
                if (title != null && title.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result lets the share handlers replace it with the "listening to" text built
        // from the theme label.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }
    /**
     * Stores the reason and index first, because the permission result and the dialog listeners
     * arrive later and read them from the fields. With the permission already granted, it
     * dispatches at once; for example, reason 2 calls setTrackAs with TYPE_NOTIFICATION.
     */
    private void requestStoragePermission(final int reason, final int trackIndex) {
        pendingPermissionRequest = reason;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch(reason) {
                case FILE_WRITE_PERMISSION_REQUEST_FOR_RINGTONE:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case FILE_WRITE_PERMISSION_REQUEST_FOR_NOTIFICATION:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case FILE_WRITE_PERMISSION_REQUEST_FOR_ALARM:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request was handled synchronously, so nothing stays pending.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        } else {
            // When the platform says a rationale should be shown, the message dialog comes first;
            // the system request is made only if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showDialogForPermission(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingPermissionRequest when the
                                // button is pressed, so it equals the reason stored above unless
                                // another request changed it meanwhile.
                                ActivityCompat.requestPermissions(Radio7724.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            // Cancel and any other button both abandon the request, so a later
                            // result finds nothing pending.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt opens directly with the reason as
                // its request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, reason);
            }
        }
    }
    /**
     * Asks Radio7724_PlaylistManager to load the saved JSON playlist, giving maxAge in
     * milliseconds as MAX_AGE_MILLISECS. The outcome comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent load = new Intent("com.mivorio.dev130378.app158040.Radio7724.PlaylistManager.action.LOAD", null,
                this, Radio7724_PlaylistManager.class);
        load.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio7724_playlist.json");
        load.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }
    /**
     * Each tick toggles the time text between visible and invisible. The blinker starts when
     * playback pauses, and each stop call below resets the view to VISIBLE so it is not left
     * hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int vis = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(vis);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Fills the track-info fields from stream statistics and swaps the progress dialog for the
     * info dialog. The task and pending item are cleared first, so a recreation after this point
     * does not start a second fetch.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo si) {
        trackInfoTask = null;
        pendingAudioItem = null;

        // The dialog calls are posted to mainHandler, so they run on its thread whatever thread
        // the listener is called from.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_INDETERMINATE_PROGRESS);

                    String msg = "";
                    // StreamInfo.empty() is compared by reference, so only that shared object, or
                    // null, counts as no data.
                    if (si != null && si != StreamInfo.empty()) {

                        String nl = System.getProperty("line.separator");

                        String s = si.getSongTitle();
                        if (s.length() > 0) {
                            // The stream's current song goes under the station title after a blank
                            // line; for example, title "Jazz FM" and song "Blue" give "Jazz FM",
                            // two line separators, then "Blue".
                            trackInfoTitle = item.title + nl + nl + s;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero streamStatus is reported as online. The listener, peak,
                        // maximum and bitrate lines follow, each ended by the platform line
                        // separator.
                        msg = getString(si.streamStatus != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        msg += getString(R.string.metadata_current_listeners,
                                si.currentListeners, si.uniqueListeners) + nl;
                        msg += getString(R.string.metadata_peak_listeners,
                                si.peakListeners) + nl;
                        msg += getString(R.string.metadata_max_listeners,
                                si.maxListeners) + nl;
                        msg += getString(R.string.metadata_bitrate, si.bitrate);

                    } else {

                        trackInfoTitle = item.title;
                    }
                    // Stream statistics carry no album, artist or year, so those sections are
                    // blanked and hidden; the statistics go into the shoutcast section.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = msg;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends on whether isNewBadHtml treats this URI as new.
                    boolean newGood7html = isNewBadHtml(item.uri);
                    String goodorbad = newGood7html ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", goodorbad);

                }
            });
        }
    }

    /**
     * The mode is set on the activity's playlist and on the service's playlist, which can be a
     * different object, so both lists agree.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist sp = audioService != null ? audioService.getPlaylist() : null;
        if (sp != null) {
            sp.shuffleMode = mode;
        }
        // Persisted under PLAYLIST_MODE in the shared AudioActivity preferences, where
        // getShuffleMode and later playlist builds read it; commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
    /**
     * Follows playback broadcasts from AudioService and keeps the control bar, title, time text
     * and list rows in step with them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped while the service holds a different playlist, so another
            // screen's playback does not change this control bar.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The position extra feeds both the seek bar, when one has been found, and the time
            // text; a missing extra gives position 0.
            if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra(
                            "com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra(
                            "com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent
                        .getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant, because
                // Enum.valueOf throws for any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
                switch (state) {
                    // Pausing shows the play button and starts the time text blinking; Playing and
                    // Preparing stop the blinking and force the text visible again.
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopping resets the seek bar and time to zero. The title is blanked unless
                    // it currently shows the no_track message; a null statusText leaves the title
                    // as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayControls(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // While a track is preparing, the title comes from the service's now-playing
                    // text and the pause button is shown, before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // After each state change every row is rebound, so per-row play indicators follow
                // the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track message. Non-empty text is blanked
                // while the service is stopped unless the title currently shows no_track; for
                // example, a stopped player with title "Song A" and new text "Song B" gets "".
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {

                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
    /**
     * Unlike setShuffleMode, the service receives the mode through its setter rather than through
     * its playlist; the mode is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
    /**
     * The same listener handles both buttons and tells them apart by the which argument; the
     * cancel listener covers back-press and outside-touch dismissal, which press no button.
     */
    private void showDialogForPermission(String msg, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Play and pause are mutually exclusive. force=false always shows play, and force=true shows
     * pause only when the service holds this playlist. Buttons are looked up lazily because the
     * controls are inflated from a stub.
     */
    private void updatePlayControls(boolean force) {
        boolean playing = force && isPlayingThisPlaylist();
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
     * True when the URL is non-null and differs from lastBadHtml; for example, with lastBadHtml
     * null, any non-null URL gives true, and the same URL as lastBadHtml gives false.
     */
    private boolean isNewBadHtml(String url) {
        boolean newbad = false;
        if (url != null && !url.equals(lastBadHtml)) {
            newbad = true;
        }
        return newbad;
    }

    /**
     * Null or empty messages show nothing. The toast is created once with empty text and then has
     * its text replaced on each call.
     */
    private void showToast(String msg) {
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
     * Explains the need, then opens the system write-settings screen for this package.
     * onActivityResult picks up the result under WRITE_SETTINGS_PERMISSION_REQUEST and continues
     * to the storage permission with the stored reason and index.
     */
    private void requestWriteSettingsPermission(final int reason, final int trackIndex) {
        pendingPermissionRequest = reason;
        pendingTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);
        showDialogForPermission(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package: URI scopes the settings screen to this app; the result code
                        // routes the return to onActivityResult.
                        Intent permissionSettingsIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionSettingsIntent.setData(Uri.parse("package:com.mivorio.dev130378.app158040"));
                        startActivityForResult(permissionSettingsIntent,
                                WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    /**
     * Picks the foreground color for the control bar and applies it to the play, pause and stop
     * icons and to the title and time text.
     */
    private void applyToolbarColor(int color) {
        // -1 asks for the text color of the theme's toolbar_theme. If that attribute does not
        // resolve, themeColorValue keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                themeColorValue = color;
            }
        } else {
            themeColorValue = color;
        }

        // tintColor defaults to the foreground color and becomes the theme's secondary text color
        // when toolbar_theme resolves.
        tintColor = themeColorValue;
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), themeColorValue);
        }

        ImageView ib = (ImageView) findViewById(R.id.play);
        if (ib != null) {
            ib.setColorFilter(themeColorValue, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.pause);
        if (ib != null) {
            ib.setColorFilter(themeColorValue, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColorValue);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColorValue);
        }

        ib = (ImageView) findViewById(R.id.stop);
        if (ib != null) {
            ib.setColorFilter(themeColorValue, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Background pass over the playlist that reconciles cache records with files on disk and with
     * the player's state, then returns whether anything changed so onPostExecute can refresh the
     * list. Its activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio7724 activity;
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            Playlist syncPlaylist = activity.playlist;
            if (syncPlaylist != null && activity.audioCacheService != null) {
                // Read once per run, so every item in one pass uses the same online and
                // download-allowed answers.
                boolean online = NetworkState.isAvailable();
                boolean autoquota = NetworkState.isDownloadAllowed();
                AudioService service = activity.audioService;
                if (service != null) {
                    String url, cachePath;
                    Playlist sp = service.getPlaylist();
                    AudioItem ai;
                    CacheItem item;
                    CacheItem.CacheState state;
                    // Live PLAYING, STREAMING and PAUSED states are written only when this
                    // playlist is the service's; otherwise, every playing-type state is reset
                    // below.
                    boolean isCurrentPlaylist = syncPlaylist.isSameAs(sp);
                    boolean currentItem;
                    // When this is not the service's playlist, currentItem is compared with
                    // AudioItem.empty().
                    AudioItem currentAudioItem = isCurrentPlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int total = syncPlaylist.size();

                    for (int i = 0; i < total; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        ai = syncPlaylist.getItem(i);
                        if (ai == null) {
                            continue;
                        }
                        url = ai.uri;
                        currentItem = ai.isSameAs(currentAudioItem);

                        if (activity.audioCacheService.isTracked(url)) {
                            item = activity.audioCacheService.getItem(url);

                            // A cached entry keeps its flag only if it is online and its file
                            // exists at getCachedPath; otherwise, including whenever the device is
                            // offline, the flag is cleared and the row is marked changed.
                            if (item.cached) {
                                boolean validCache = false;
                                if (online) {
                                    if (activity.audioCacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0) {
                                            cachePath = activity.audioCacheService.getCachedPath(item.fileName);
                                            File f = new File(cachePath);
                                            if (f.exists()) {
                                                validCache = true;
                                            }
                                        }
                                    }
                                }
                                if (!validCache) {

                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validCache = false;
                                if (online) {
                                    if (activity.audioCacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0) {
                                            cachePath = activity.audioCacheService.getCachedPath(item.fileName);
                                            File f = new File(cachePath);
                                            if (f.exists()) {
                                                validCache = true;
                                            }
                                        }
                                    }
                                }
                                if (validCache) {

                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {

                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            state = item.state;
                            // Queued items start downloading when the network allows it, except
                            // live streams and items that are not downloadable.
                            if (autoquota && state == CacheItem.CacheState.QUEUED) {
                                if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                    activity.audioCacheService.download(ai.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentPlaylist || !currentItem) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current track gets its live state, STREAMING or PLAYING
                        // while playing and PAUSED while paused; a stopped service writes nothing
                        // here.
                        if (isCurrentPlaylist && currentItem) {
                            if (service.isPlaying()) {
                                if (service.isStreaming()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (service.isPaused()) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the cache-file validation runs; queued
                    // downloads and playing states are left as they are.
                    String url, cachePath;
                    AudioItem ai;
                    CacheItem item;

                    int total = syncPlaylist.size();

                    for (int i = 0; i < total; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        ai = syncPlaylist.getItem(i);
                        if (ai == null) {
                            continue;
                        }
                        url = ai.uri;

                        if (activity.audioCacheService.isTracked(url)) {
                            item = activity.audioCacheService.getItem(url);

                            if (item.cached) {
                                boolean validCache = false;
                                if (online) {
                                    if (activity.audioCacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0) {
                                            cachePath = activity.audioCacheService.getCachedPath(item.fileName);
                                            File f = new File(cachePath);
                                            if (f.exists()) {
                                                validCache = true;
                                            }
                                        }
                                    }
                                }
                                if (!validCache) {

                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validCache = false;
                                if (online) {
                                    if (activity.audioCacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0) {
                                            cachePath = activity.audioCacheService.getCachedPath(item.fileName);
                                            File f = new File(cachePath);
                                            if (f.exists()) {
                                                validCache = true;
                                            }
                                        }
                                    }
                                }
                                if (validCache) {

                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {

                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {

                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }
        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task, for example one stopped in onStop, does not touch the list.
            if (!isCancelled() && changed && activity.recyclerView != null) {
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
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Hands the selected track to SetRingtoneService to install as the given RingtoneManager sound
     * type. Each refusal shows a long toast naming the sound type.
     */
    private void setTrackAs(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted; any other state, such as read-only or removed, refuses
        // the request.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem ai = null;
                if (playlist.isValidIndex(trackIndex)) {
                    ai = playlist.getItem(trackIndex);
                }
                if (ai != null) {
                    // Live streams cannot become a device sound, so they are refused before the
                    // service is started.
                    if (ai.type.isLiveStream()) {
                        String sndType = getSoundTypeName(soundType);
                        String msg = getString(R.string.unable_to_set_live_stream, sndType);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs telephony; notification and alarm sounds do not.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the sound type travel as extras; the
                    // outcome is broadcast to the RINGTONE_SET and ERROR actions that
                    // SetRingtoneReceiver is registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", ai);
                    intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(intent);
                } else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {

            String sndType = getSoundTypeName(soundType);
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    sndType);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The time view is found lazily, because it lives inside the inflated controls; a missing view
     * makes the call do nothing.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    /**
     * statusText is updated even when the view cannot be found, so it is still saved and compared
     * against no_track.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * Maps the three RingtoneManager types to display names for the toasts; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }
    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * The menu item id is the track position, so onContextItemSelected reads it back through
     * getItemId. Track info is offered only when the item exists.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                contextMenu.setHeaderTitle(ai.title);
                // Every entry uses order 0, so entries appear in the order they are added.
                contextMenu.add(MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone also needs telephony, so it is not offered on devices without it.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(MENU_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                contextMenu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextMenu.add(MENU_GROUP_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Rebuilds the playlist by expanding the resource track arrays in Radio7724_PlaylistManager
     * and shows refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void refreshPlaylist() {
        Intent expand = new Intent("com.mivorio.dev130378.app158040.Radio7724.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio7724_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio7724/radio_playlist_158040_130378_7724";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The manager receives the playlist's name, source, modes and id through its static
        // setter; the track arrays travel as resource ids in the intent.
        Radio7724_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four arrays give each track's file, title, description and type;
        // SAVE_AFTER_EXPANDING asks for the result to be written to the JSON file.
        expand.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio7724_track_files);
        expand.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio7724_track_titles);
        expand.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio7724_track_descriptions);
        expand.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio7724_track_types);
        expand.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio7724_playlist.json");
        expand.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        showRefreshAction();
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio7724_activity_title);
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
     * The check goes through the shared static activityHelper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Installs the current playlist in the list, restores the saved scroll position and carries
     * out any auto-play request. Later calls replace the playlist on the existing adapter instead
     * of creating a new adapter.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its click, item and menu
        // listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView
                    .setAdapter(new AudioListAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_radio7724));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll position comes from the activity-private preferences written by saveListPosition;
        // 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        // Auto-play waits for both a playlist and a bound service; when the service binds later,
        // onServiceConnected handles the request instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist, so a session of this playlist is not restarted. The request is
                // consumed either way.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }
    /**
     * A named preferences file shared with other code that opens the same name, unlike
     * getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app158040.AudioActivity",
                MODE_PRIVATE);
        return prefs;
    }
    /**
     * A saved PLAYLIST_MODE wins; if none is saved, the playlist's mode is used, then the
     * service's mode, then SEQUENTIAL. For example, with nothing saved and no playlist or service,
     * the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws on a stored name that is not a ShuffleMode constant; it never returns
        // null, so the fallback below runs only when nothing was saved.
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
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
    /**
     * Records the list position along with the playlist's playback state and current index; it
     * runs in onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, which comes back for example when no row is fully visible, is stored as
            // 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);

                    // Playback state and current track are saved only when a playlist exists; the
                    // list index is saved regardless.
                    if (playlist != null) {
                        editor.putString(PREF_KEY_PLAYER_STATE,
                                playlist.playbackState.name());
                        editor.putInt(PREF_KEY_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * True when the service holds a playlist that isSameAs this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
        return result;
    }
    /**
     * Before API 23 there is no runtime write-settings check, so the flow goes straight to the
     * storage permission.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }
    /**
     * A null TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }
    /**
     * Progress is shown by expanding the refresh item's action view.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {

            // the menu is not created yet, so start the progress once it is
            startProgressWhenReady = true;
        }
    }
    /**
     * Clearing the flag stops a later onCreateOptionsMenu from restarting progress that has
     * already ended.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Brings the title, time text and play or pause buttons into line with the service, but only
     * while the service holds this playlist.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is pulled from the service only when the cached title view is null;
                // playTrack and onStop null it so the next refresh picks up new text.
                if (trackTitleView == null) {
                    String text = audioService.getNowPlayingText();
                    setTrackTitle(text);
                }
                String text;
                int pos = audioService.getPosition();
                // A position of -1 means there is none to show and displays as 0:00.
                if (pos != -1) {
                    text = TimeFormatter.format(pos);
                } else {
                    text = "0:00";
                }
                setTimeText(text);
                // While playing, the one-second progress loop is started; removeCallbacks comes
                // first so repeated calls keep a single pending tick.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }
    /**
     * Saves the playlist to Radio7724_playlist.json through the manager service.
     */
    private void savePlaylistToFile() {
        Intent save = new Intent("com.mivorio.dev130378.app158040.Radio7724.PlaylistManager.action.SAVE", null, this,
                Radio7724_PlaylistManager.class);
        save.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio7724_playlist.json");
        // The playlist reaches the manager through its static setter, not the intent, so it is set
        // before the SAVE intent is started.
        Radio7724_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Receives Radio7724_PlaylistManager broadcasts: it installs loaded or expanded playlists,
     * expands when no saved playlist was loaded, and stops refresh progress on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // PLAYLIST_LOADED: the loaded list replaces the current one, keeps the current repeat
            // mode, takes the shuffle mode from getShuffleMode, is passed to the service and list,
            // and is saved back to file.
            if ("com.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced: true when the service is bound and holds
                // either no playlist or one that isSameAs the old list.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // Repeat is kept from the previous list (OFF without one), and shuffle comes from
                // getShuffleMode().
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sp = Radio7724_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves everything as it was.
                if (sp != null) {
                    playlist = sp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    savePlaylistToFile();
                    // When the service was on the old list, or on none, it is pointed at the new
                    // object.
                    if (samePlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Nothing could be loaded, so the playlist is built by expanding the resource
                // arrays instead.
                refreshPlaylist();
            } else if ("com.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // PLAYLIST_EXPANDED is installed the same way as a load but is not saved here,
                // since the expand intent asked for SAVE_AFTER_EXPANDING; refresh progress ends
                // even if no playlist came back.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sp = Radio7724_PlaylistManager.getCurrentPlaylist();
                if (sp != null) {
                    playlist = sp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    if (samePlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress ends after expansion whatever the outcome.
                hideRefreshAction();
            } else if (!"com.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch; PLAYLIST_SAVED needs no action.
                String status = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                    // otherwise; only ERROR_EXPANDING stops the refresh progress.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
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
    // Carries the service's current track over to a newly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's list no longer matches the activity's playlist field but
                // isSameAs the new list, the current position is worked out anew; a service on an
                // unrelated playlist is left untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept when its item is the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by URI; for example, index 4 holding X while the service plays
                    // Y, found at 6 in the new list, gives 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state, so rows show the right
                // indicators.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whether or not the service already had a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    /**
     * Moves the playlist's cursor to index and, when the item exists and the service is bound,
     * asks the service to play it. Without a service only the cursor moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView
                .getAdapter();
        // The item is read through the adapter, so recyclerView must already have an adapter from
        // setupList for playback to start.
        AudioItem ai = adapter != null ? (AudioItem) adapter
                .getItem(index) : null;
        // The service is given this playlist before the play intent, so TRACK_INDEX refers to the
        // list just set.
        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent play = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            play.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", index);
            startService(play);
            // Nulling the title view makes the next updatePlaybackUi fetch the service's
            // now-playing text.
            trackTitleView = null;

            // When not bound, the play intent doubles as the bind intent, and onServiceConnected
            // refreshes the UI once the bind completes.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(play, playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
    /**
     * Handles the return from the write-settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:

                // With write access now granted, the stored request continues to the storage
                // permission; otherwise it is abandoned. Both pending values must be set to
                // continue.
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    /**
     * Handles the control-bar buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play sends the service's play action for the playlist's current index, or 0 when there
        // is no playlist, after giving the service this playlist.
        if (id == R.id.play) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // The index sent is whatever getCurrentIndex returns, with no range check here.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                Analytics.trackEvent("Radio", "Play", "Radio7724");

            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service holds this playlist, previous and next go to the service;
            // otherwise only the local cursor moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {

                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {

                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, judged from the saved or effective
            // mode, and a toast states the new mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example, a press while
            // on ONE_TRACK selects ALL_TRACKS.
            Playlist.RepeatMode rm = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (rm) {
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
    /**
     * Runs a track context-menu action; the item id is the track position and the group id picks
     * the action. Groups not listed go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An id of -1 carries no position, so the whole selection goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            // Track info only records the item and shows the progress dialog; onPrepareDialog then
            // starts the fetch suited to the item's type.
            if (groupId == MENU_GROUP_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        ai.type.isLiveStream();
                        pendingAudioItem = ai;
                        showDialog(DIALOG_INDETERMINATE_PROGRESS);
                    }
                }
                return true;
            }
            boolean logPlay = false;
            AudioItem ai;
            switch (groupId) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {

                        // Write-settings access is checked first; when it is missing, the settings
                        // screen comes before the storage prompt, and onActivityResult continues
                        // the flow.
                        if (canWriteSettings()) {
                            requestStoragePermission(FILE_WRITE_PERMISSION_REQUEST_FOR_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(FILE_WRITE_PERMISSION_REQUEST_FOR_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {

                        if (canWriteSettings()) {
                            requestStoragePermission(FILE_WRITE_PERMISSION_REQUEST_FOR_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(FILE_WRITE_PERMISSION_REQUEST_FOR_NOTIFICATION, position);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(FILE_WRITE_PERMISSION_REQUEST_FOR_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(
                                    FILE_WRITE_PERMISSION_REQUEST_FOR_ALARM, position);
                        }
                    }
                    break;
                // Share sends plain text from describeTrack, falling back to the "listening to"
                // text with the theme label; a missing playlist or item gives an error toast
                // instead.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        int errorMsgId;
                        if (playlist != null) {
                            ai = playlist.getItem(position);
                            if (ai != null) {
                                String text = describeTrack(ai);
                                // describeTrack returns "" for an item with neither title nor URI.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                errorMsgId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            errorMsgId = R.string.error_no_playlist;
                            Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Queues a download that, once finished, starts playback of this track through a
                // PendingIntent; live streams and items that cannot be downloaded are skipped.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        ai = playlist.getItem(position);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            // RequestCodes.next gives each PendingIntent its own request code, so
                            // PendingIntents for the same service with equal intents do not
                            // resolve to one shared instance.
                            int requestCode = RequestCodes.next();
                            Playlist current = playlist;
                            String title = ai.title;
                            Intent playIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                            if (current != null) {
                                playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID", current.id);
                            }
                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio7724_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", title);
                            }
                            // A PendingIntent that can reload the playlist file goes inside the
                            // play intent as PLAYLIST_LOAD_INTENT.
                            Intent loadIntent = Radio7724_PlaylistManager.createLoadIntent(this,
                                    "Radio7724_playlist.json");
                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // A null PendingIntent aborts with a toast before any download is
                            // queued.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                break;
                            }
                            // A bound cache service is called directly; otherwise the same request
                            // goes as a DOWNLOAD intent with AUTOPLAY and the PendingIntent as
                            // extras.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(ai.uri, false, true, autoplayIntent);
                            } else {
                                Intent download = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", ai.uri);
                                download.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(download);
                            }
                            logPlay = true;
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        ai = playlist.getItem(position);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            // Download without autoplay: directly through the bound service,
                            // otherwise through a DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri);
                                return true;
                            }
                            Intent download = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", ai.uri);
                            download.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        ai = playlist.getItem(position);
                        if (ai != null) {
                            audioCacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;
                // Both play groups start the track immediately through playTrack.
                case MENU_GROUP_PLAY_NOW:
                case MENU_GROUP_PLAY_NEXT:
                    playTrack(position);
                    logPlay = true;
                    break;
                // Pause and stop act only on the track currently selected in this playlist while
                // the service holds the playlist.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Resets the track's saved progress to 0 via setProgress2, first resetting the
                // player when the track is the current one; rows are redrawn only if something
                // changed.
                case MENU_GROUP_REMOVE:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current track the player is reset even if the cache service is
                        // not bound.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the track's cached file through the bound service, or through a DELETE
                // intent when unbound.
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        ai = playlist.getItem(position);
                        if (ai != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(ai.uri);
                                return true;
                            }
                            Intent delete = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", ai.uri);
                            startService(delete);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Play-type actions report one Play analytics event; other actions report nothing.
            if (logPlay) {
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio7724");
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Builds the controls and list, restores saved state, then gets a playlist: from the manager
     * when the arrays are expandable, or built directly when not.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio7724_activity_title);
        // The radio_controls layout is inflated into the music_controls stub; a failed inflate
        // hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        // recyclerView is used without a null check, so audio_main must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks an unset themeColor, which becomes the theme accent color.
        if (themeColor == -1) {
            themeColor = ThemeColors.getAccentColor(this);
        }

        boolean startPendingLoad = false;
        // Restores the track-info fields, status text and refresh flags; statusText is written
        // straight back into the title view.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean(STATE_SHOWING_TRACK_INFO);
            // A visible dialog or a pending fetch both mark a track-info load; the playlist is
            // then requested with maxAge 0.
            startPendingLoad = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7HTML);
            pendingAudioItem = (AudioItem) savedInstanceState
                    .getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingAudioItem != null) {
                startPendingLoad = true;
            }
            trackInfoTitle = savedInstanceState
                    .getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState
                    .getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState
                    .getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState
                    .getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState
                    .getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                    .getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(
                    STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState
                    .getBoolean(STATE_START_PROGRESS_ACTION_MODE_WHEN_READY);
            needRefreshAction = savedInstanceState
                    .getBoolean(STATE_NEED_REFRESH_ACTION_BUTTON);
            playlistExpandable = savedInstanceState
                    .getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        // The auto-play extra is read only on a fresh start, so recreation does not replay a
        // track.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {

            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, a new request is not made; its
        // broadcast arrives later.
        boolean loadingPlaylist = Radio7724_PlaylistManager
                .isLoadingOrExpanding(this);
        if (!loadingPlaylist) {

            // Expandable arrays go through the manager; loadPlaylist's maxAge is 0 when track info
            // is being restored and otherwise 24*60*60*1000 = 86,400,000 ms.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio7724_track_types,
                    R.array.Radio7724_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || startPendingLoad ? 0
                        : 24 * 60 * 60 * 1000);
            } else {

                // Non-expandable arrays are turned into a playlist right here, with the saved
                // shuffle mode, repeat OFF and this class's name as id, then shown through
                // setupList.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Radio7724/radio_playlist_158040_130378_7724";
                Playlist.PlaylistExpander tracks = pe.addTracks(this, R.array.Radio7724_track_files,
                        R.array.Radio7724_track_titles,
                        R.array.Radio7724_track_descriptions,
                        R.array.Radio7724_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                setupList();
            }
        } else {

            // On a fresh start the expandable flag is worked out here, since no saved state
            // supplies it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio7724_track_types,
                        R.array.Radio7724_track_files);
                needRefreshAction = playlistExpandable;
            }
            // When the manager is expanding, the refresh progress is shown, or deferred until the
            // menu exists.
            boolean expanding = Radio7724_PlaylistManager.isExpanding(this);
            if (expanding) {

                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, ll);
        // The rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take the foreground color from the toolbar theme.
        applyToolbarColor(-1);
    }
    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView, because
     * onPrepareDialog fills it on each show.
     */
    @Override
    protected Dialog onCreateDialog(int dialog) {
        Dialog d;
        switch (dialog) {
            case DIALOG_TRACK_INFO:
                // Inflated with a null parent, since the dialog supplies its own container.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                d = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Closing by OK or by cancel clears the flag, so the
                                        // dialog is not restored after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_INDETERMINATE_PROGRESS:
                // Indeterminate, since the info tasks report no progress.
                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling while a task runs stops it and drops the managed dialog with
                        // removeDialog, so the next showDialog builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_INDETERMINATE_PROGRESS);
                        }
                    }
                });
                d = prog;
                break;
            default:
                d = super.onCreateDialog(dialog);
                break;
        }
        return d;
    }
    /**
     * Inflates the options menu, pins share as an action, and keeps the refresh item only when
     * needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is always shown as an action with its icon, or removed when the share menu is
        // disabled.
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
        // The refresh item is captured so showRefreshAction can expand it later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Progress that was requested before the menu existed starts now.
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * The running info task is cancelled and the service reference dropped, so no late callbacks
     * use this activity's state.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {

            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options-menu actions; any item not marked handled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before the refresh replaces the playlist, so
                // setupList can scroll back to it.
                saveListPosition();
                refreshPlaylist();
                getAnalyticsEvent();

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio7724");
                Analytics.trackEvent("Radio", "Refresh", null);
                result = true;
                break;
            // This item shows the no-current-track toast.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                // The repeat items act only when a playlist exists.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            // Share text comes from the active service's now-playing text plus the current item's
            // shareable URI, for example "Listening to Song A" followed by a space and the URI.
            case R.id.share:
                String title = "";
                // The no_track placeholder is not shared as if it were a title.
                if (audioService != null && audioService.isActive()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0
                            && !text.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, text);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.hasShareableUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += ai.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    // Without an active service, the playlist's current item is described, when
                    // one is selected.
                    AudioItem ai = playlist.getCurrentItem();
                    title = describeTrack(ai);
                }
                // The fallback text uses the theme label from ThemeColors.getLabel.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                result = true;
                break;
            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    /**
     * The list position and playback state are saved at every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }
    /**
     * Starts the right info fetch when the progress dialog appears, and fills every section of the
     * track-info dialog when it appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_INDETERMINATE_PROGRESS:
                // The item was stored by onContextItemSelected or restored from saved state.
                final AudioItem item = pendingAudioItem;
                // With no item to fetch, the progress dialog is removed in a posted task, after
                // showDialog has finished with it.
                if (item == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_INDETERMINATE_PROGRESS);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                    break;
                }

                // Live streams get station statistics; other items get their tags.
                if (item.type.isLiveStream()) {

                    // A URI that isNewBadHtml rejects gets the empty StreamInfo at once, with no
                    // network fetch.
                    boolean newGood7html = isNewBadHtml(item.uri);
                    if (newGood7html) {
                        pendingAudioItem = item;
                        // The StreamInfoTask result goes to showTrackInfo, which clears the task
                        // and pending fields.
                        StreamInfoTask task = new StreamInfoTask(new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(StreamInfo si) {
                                showTrackInfo(item, si);
                            }
                        });
                        trackInfoTask = task;

                        task.execute(new String[] { item.uri });
                    } else {

                        showTrackInfo(item,
                                StreamInfo.empty());
                    }
                } else {
                    // Non-stream items use a shared listener that fills the tag fields, or blanks
                    // them when no info came back, and then shows the dialog on the handler
                    // thread.
                    pendingAudioItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final StreamInfo info) {

                            trackInfoTask = null;
                            pendingAudioItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_INDETERMINATE_PROGRESS);

                                        if (info != null && info != StreamInfo.empty()) {
                                            trackInfoTitle = info.getSongTitle();
                                            trackInfoAlbum = info.album;
                                            trackInfoArtist = info.artist;
                                            String s = info.year;
                                            if (s == null || s.length() == 0) {

                                                s = info.year;
                                            }
                                            trackInfoYear = s;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                        } else {

                                            trackInfoTitle = "";
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = "";
                                            trackInfoScrollY = 0;
                                        }

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are read from a file descriptor, and other tracks go to
                    // RemoteInfoTask by URI.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String asset = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed to the asset path; for example,
                            // folder "music" and URI "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {

                                asset = folder + "/" + asset;
                            }
                            AssetFileDescriptor afd = getAssets()
                                    .openFd(asset);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // A missing asset still ends in the info dialog, with every field
                            // blank, so the progress dialog does not stay up.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingAudioItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_INDETERMINATE_PROGRESS);
                                        trackInfoTitle = "";
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;

                        task.execute(new String[] { item.uri });
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // The view is filled only when the dialog is meant to be showing and has been
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    View heading, line;
                    TextView tv;

                    // A missing title shows the track_has_no_title text instead of an empty line.
                    if (trackInfoTitle != null
                            && trackInfoTitle.length() > 0) {
                        tv = (TextView) trackInfoView
                                .findViewById(R.id.title_text);
                        if (tv != null) {
                            tv.setText(trackInfoTitle);
                        }
                    } else {
                        tv = (TextView) trackInfoView
                                .findViewById(R.id.title_text);
                        if (tv != null) {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // The artist, album, year, shoutcast and description sections follow one rule:
                    // heading, divider and text are visible only when the text is non-empty.
                    heading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView
                            .findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (sv != null) {
                                // The saved scroll offset is applied in a posted task, after the
                                // description has been laid out and can be scrolled.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                }
                break;
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * The request code is the reason stored by requestStoragePermission; a grant installs the
     * pending track as that sound type, and a denial does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case FILE_WRITE_PERMISSION_REQUEST_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case FILE_WRITE_PERMISSION_REQUEST_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case FILE_WRITE_PERMISSION_REQUEST_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including for codes handled by the
        // superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }
    /**
     * On return to the activity, an expandable playlist is brought up to date according to the
     * manager's last status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {

            AdHelper.reset();

            PlaylistStatus status = Radio7724_PlaylistManager
                    .getStatus(this);
            // After an expansion, the arrays are expanded again; after a save, the file is loaded
            // with a 24-hour maxAge (86,400,000 ms). Other statuses trigger nothing.
            if (status == PlaylistStatus.EXPANDED) {

                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }
    /**
     * Once-a-second position update; each run re-posts itself only while the service is playing,
     * so the loop ends when playback stops or pauses.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                String text;
                int pos;
                // The seek bar is moved as well when it exists; a position of -1 shows 0:00.
                if (seekBar != null) {
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        text = TimeFormatter.format(pos);
                        seekBar.setProgress(pos);
                        setTimeText(text);
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        text = TimeFormatter.format(pos);
                        setTimeText(text);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar, the next tick is posted on the time view instead.
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves the track-info and refresh state that onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A pending item is saved only when present, and its presence later makes onCreate treat a
        // fetch as pending.
        if (pendingAudioItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO,
                    pendingAudioItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_7HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO,
                showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is omitted and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView
                    .findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y,
                        trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE,
                trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM,
                trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST,
                trackInfoArtist);
        savedInstanceState
                .putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST,
                trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION,
                trackInfoDescription);
        savedInstanceState.putBoolean(
                STATE_START_PROGRESS_ACTION_MODE_WHEN_READY,
                startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION_BUTTON,
                needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE,
                playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }
    /**
     * Binds both services, registers the broadcast receivers that onStop removes, and refreshes
     * the playback UI.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is re-read on each start.
        playerMode = PodcastPreferences.getPlayerType(this);
        // The START intent with PLAYER_TYPE 3 is used for binding; the two flags keep one bind at
        // a time.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev130378.app158040.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound takes bindService's return value, so a refused bind is retried on the next
        // start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so each start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158040.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }
        // The UI is refreshed now for a service that was already bound; a new bind refreshes again
        // in onServiceConnected.
        updatePlaybackUi();
    }
    /**
     * Releases everything onStart acquired, after saving an expandable playlist.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding.
        if (playlistExpandable) {

            if (!Radio7724_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        // The sync task holds a reference to this activity, so it is cancelled before the services
        // go away.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress, since bindService has already been
        // called.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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
        // Cached views are dropped, so the next start looks them up again and re-reads the title.
        trackTitleView = null;
        seekBar = null;
        // Refresh progress is hidden, and any deferred request is cleared.
        hideRefreshAction();
    }
    /**
     * Colors the control bar when the toolbar swatch is known; -1 leaves its background alone.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout ly2 = (LinearLayout) findViewById(R.id.music_controls);
            if (ly2 != null) {
                ly2.setBackgroundColor(toolbarColor);
            }
        }
        // The accent swatch becomes the foreground color, and -1 falls back to the toolbar theme's
        // text color.
        applyToolbarColor(accentSwatch);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
