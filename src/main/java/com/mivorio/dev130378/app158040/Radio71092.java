/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * an AudioCacheService handles downloads and cached files. onCreate builds the playlist from
 * resource arrays or asks Radio71092_PlaylistManager to load or expand it. That answer returns as
 * a local broadcast, which replaces the playlist field and repopulates the list. onStart binds
 * both services and registers three receivers, and onStop saves, unbinds and unregisters them.
 * Button clicks, list taps and context-menu entries become intents to the services, and service
 * broadcasts update the title, time text, seek bar and play/pause buttons.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

/**
 * The activity is its own click listener for the play, pause and stop buttons. It also receives
 * row taps and context-menu creation from AudioListAdapter, so list rows and control buttons reach
 * the same playTrack and service-intent code.
 */
public class Radio71092 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * Static, so every instance of this activity shares one helper, created once in the static
     * initializer; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper navigationHelper;

    static {
        defaultEnabled = true;
        navigationHelper = new MivorioActivity.ActivityHelper();
    }

    /**
     * Holds the swatch colour from onToolbarSwatchReady, which paints the music-controls bar; it
     * changes only when a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate replaces it with ThemeColors.getAccentColor. Its label
     * then becomes the fallback share text when no track description can be built.
     */
    int accentColor;
    /**
     * Request code of the ringtone action waiting on a permission: 1 ringtone, 2 notification
     * sound, 3 alarm sound. It is -1 when nothing is pending, and it is reset after each grant,
     * refusal or cancel so a stale code cannot set a ringtone later.
     */
    private int pendingRequestCode;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Track index that goes with pendingRequestCode. It survives the write-settings screen and the
     * storage-permission prompt so that setAsRingtone knows which item to use; -1 means none.
     */
    private int pendingPermissionAction;
    /**
     * Starts as STREAM and is overwritten from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType;
    /**
     * One Toast instance is reused by showToast, so a new message replaces the text of the one
     * already showing instead of queueing behind it.
     */
    private Toast toast;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with R.string.no_track to decide whether a stopped player
     * clears the title.
     */
    private String statusText;
    /**
     * Text colour for the control icons, track title and time; applyToolbarColor replaces the
     * initial value.
     */
    private int themeColor;
    /**
     * Secondary text colour derived from the toolbar theme. If the theme attribute does not
     * resolve, it equals themeColor.
     */
    private int themeAccent;
    /**
     * True from onServiceConnected until disconnect or onStop. Together with serviceBinding it
     * keeps onStart from binding twice and tells onStop whether unbindService is needed.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called and before the connection arrives. onStop unbinds while
     * either flag is true, because a bind still in progress must also be released.
     */
    private boolean serviceBinding;
    /**
     * These three flags start false, so onCreateTrackMenu adds no ringtone, notification or alarm
     * entries and the matching context cases do nothing.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    /**
     * Gates the per-track share entry and its handling in onContextItemSelected.
     */
    private boolean shareEnabled;
    /**
     * When true, the toolbar share action is forced to always show with its icon; when false, the
     * item is removed from the menu.
     */
    private boolean shareMenuEnabled;

    /**
     * Created on each cache-service connection and cancelled and dropped in onStop, so a finished
     * or stale task does not touch the list after the activity stops.
     */
    private SyncCacheTask syncTask;
    /**
     * Set from the return value of bindService in onStart, so a bind that fails is not unbound in
     * onStop; onServiceConnected also sets it and disconnect clears it.
     */
    private boolean cacheBound;
    /**
     * Looked up lazily only when a Stopped state arrives, and cleared in onStop. progressRunnable
     * and the position broadcast pick their branch by whether it is null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Blink phase of the time text; each blinker tick reads and then flips it.
     */
    private boolean textBlinkOn;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; task
     * callbacks use it to run dialog and UI changes there.
     */
    private final Handler handler;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation;

    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected or populateList first finds both the playlist and the service ready
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack;

    private ImageButton playButton;

    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Inflated content of dialog 2. onPrepareDialog fills it from the trackInfo fields, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track-info text, saved in the instance state and re-applied after the
     * dialog's layout.
     */
    int trackInfoScrollY;
    /**
     * These fields hold what dialog 2 shows. showTrackInfo or the non-live info listener fills
     * them, they survive recreation through the saved state, and a null or empty value hides that
     * section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose information is being fetched while progress dialog 3 is showing. It is saved as
     * GettingTrackInfo, so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingItem;

    /**
     * Running info task. Cancelling the progress dialog or destroying the activity cancels it, and
     * its listener clears it when a result arrives.
     */
    TrackInfoTask pendingInfoTask;

    /**
     * Uri of the last live stream whose info fetch came back empty, or null after a successful
     * fetch. isNewBadHtml compares against it so that the same failing stream is not fetched
     * again; volatile so a write made in the listener callback is seen by later reads on any
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays describe a playlist that the manager must expand. It
     * turns on load on start, save in onStop and reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the service and the playlist are ready; it is cleared
     * after it is used.
     */
    private boolean autoPlayPending;

    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, or null before the menu exists or when refresh was removed.
     * showRefreshProgress expands it to show progress.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a progress request that came before the options menu existed; onCreateOptionsMenu
     * replays it. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is open. The OK and cancel handlers clear it, and it is saved so a
     * recreated activity can reopen the dialog with the same content.
     */
    boolean showingTrackInfo;
    /**
     * The activity's current playlist. Load and expand broadcasts replace it, and
     * onServiceConnected swaps in the service's instance when both describe the same playlist, so
     * index and state changes are shared.
     */
    private Playlist playlist;

    /**
     * Only the cache-service disconnect callback clears it.
     */
    private AsyncLoader loadTask;
    /**
     * Callbacks for the AudioService bind. On connect the playlist is reconciled with the one the
     * service holds, and any auto-play that waited for the service is started.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; get() can return null, and the null
            // checks that follow cover that case.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            // If this playlist is paused in the service, the time text starts blinking again so
            // that a reconnect shows the paused state.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist. A service already on the same
                // playlist gives its instance to the activity and the adapter. A service playing a
                // different playlist is left unchanged.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (audioListAdapter != null) {
                        audioListAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play is consumed here when the service connects after the playlist is
                // ready; populateList covers the opposite order. For example, with AutoPlayTrack 2
                // and a playlist built in onCreate, track 2 plays on connect and the index goes
                // back to -1.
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
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Callbacks for the AudioCacheService bind; a connection prepares the cache data and starts a
     * fresh SyncCacheTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The cache service is pointed at its data file and asked to prefetch before the sync
            // task starts, because the task reads cache items for every playlist track.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.prefetch("Radio71092_cache.dat");

            // The activity is assigned before execute because doInBackground reads the playlist,
            // audioService and audioCacheService through this reference.
            syncTask = new SyncCacheTask();
            syncTask.activity = Radio71092.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Tick action for the blinker. It alternates the time text between visible and invisible to
     * show a paused player. It is started on Paused and stopped on Preparing, Stopped and Playing,
     * where the view is forced visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null)
            {
                TextView textView;
                int i;
                // The view is shown when the flag is on and hidden when it is off, and then the
                // flag flips. textBlinkOn starts false, so the first tick hides the time and the
                // next one shows it.
                if (textBlinkOn) {
                    textView = timeCurrentView;
                    i = View.VISIBLE;
                } else {
                    textView = timeCurrentView;
                    i = View.INVISIBLE;
                }
                textView.setVisibility(i);
                textBlinkOn = !textBlinkOn;
            }
        }
    });
    /**
     * Polls the service position once a second while it is playing. A position of -1 is shown as
     * 0:00. The runnable posts itself again on the view it updates and stops once the service
     * reports it is not playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // Without a seek bar only the time text is updated, and the next tick is posted on
                // timeCurrentView instead.
                if (seekBar == null) {
                    int i = audioService.getPosition();
                    if (i != -1) {
                        setTimeText(TimeFormatter.format(i));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // With a seek bar present, both the bar and the text follow the position; a -1
                    // position still goes to the bar, while the text shows 0:00.
                    int i = audioService.getPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setTimeText(TimeFormatter.format(i));
                    } else {
                        seekBar.setProgress(i);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable,1000);
                    }
                }
            }
        }
    };
    /**
     * Sets the -1 markers that mean "not set" for the request, rotation, auto-play, permission and
     * accent fields, and creates the handler on the constructing thread.
     */
    public Radio71092() {
        pendingRequestCode = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        // Both theme colours keep this fixed starting value until applyToolbarColor replaces them.
        themeColor = -536870913;
        themeAccent = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = false;
        notificationSoundEnabled = false;
        alarmSoundEnabled = false;
        shareEnabled = true;
        shareMenuEnabled = true;
        cacheBound = false;
        textBlinkOn = false;
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        pendingPermissionAction = -1;
        accentColor = -1;
    }

    /**
     * Builds the share text. Title "Song", artist "A", no album and year "1999" give "Song (A,
     * 1999)"; with only album "B" it is "Song (B)". Remote items get a space and the uri appended.
     * An item without a title falls back to its uri. A non-empty result goes through
     * R.string.listening_to; an empty one is returned as is.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
             if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                // Each detail counts as present only when non-null and non-empty. Parentheses are
                // added only if at least one is present, so a title alone stays "Song".
                int hasArtist = artist == null || artist.length() <= 0 ? 0 : 1;
                int hasAlbum = album == null || album.length() <= 0 ? 0 : 1;
                int hasYear = year == null || year.length() <= 0 ? 0 : 1;
                if (hasArtist != 0 || hasAlbum != 0 || hasYear != 0) {
                    String details = title + " (";
                    // An artist is followed by album and year, each after a comma; without an
                    // artist, the album leads and the year follows, and a year alone gives "Song
                    // (1999)".
                    if (hasArtist != 0) {
                        details = details + artist;
                        if (hasAlbum != 0) {
                            details = details + ", " + album;
                        }
                        if (hasYear != 0) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum != 0) {
                        details = details + album;
                        if (hasYear != 0) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear != 0) {
                        details = details + year;
                    }
                    details = details+")";
                    title = details;
                }
                s = title;
                // For a remote item the uri follows after a space, so the title "Song" with uri U
                // becomes "Song U".
                if (audioItem.isRemote()) {
                    if (s.length() > 0) {
                        s = s + " ";
                    }
                    s = s + audioItem.uri;
                }
            } else {
                // With no title, the uri is used for local and remote items alike, and only when
                // it is non-empty.
                String uri = audioItem.uri;
                 if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * First stage of setting a ringtone once write-settings access is known. It records the action
     * and item, then runs at once when WRITE_EXTERNAL_STORAGE is already granted (0 is
     * PERMISSION_GRANTED). Otherwise it shows a rationale dialog or asks directly, and
     * onRequestPermissionsResult finishes the work.
     */
    private void requestStoragePermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingPermissionAction = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new
                        DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // -1 is the positive button, which asks for the permission; -2,
                                // the negative button, and any other value drop the pending
                                // action.
                                switch (i) {
                                    case -2:  pendingRequestCode = -1;pendingPermissionAction = -1;
                                    return;
                                    // The request code comes from the field, not the parameter.
                                    // The field holds the same value unless another request
                                    // overwrote it while the dialog was open.
                                    case -1: ActivityCompat.requestPermissions(Radio71092.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                    return;
                                    default: pendingRequestCode = -1;pendingPermissionAction = -1;
                                    return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingPermissionAction = -1;
                            }
                        });
            } else {
                // The action code doubles as the permission request code, which lets
                // onRequestPermissionsResult map the answer back to a ringtone type.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        } else
            {
                // Request codes map to ringtone types 1, 2 and 4; for example, code 3 (alarm)
                // calls setAsRingtone(itemId, 4). Unknown codes do nothing, but the pending state
                // is still cleared.
                switch (requestCode) {
                    case 1: setAsRingtone(itemId, 1);
                    break;
                    case 2: setAsRingtone(itemId, 2);
                    break;
                    case 3: setAsRingtone(itemId, 4);
                    break;
                    default:
                    break;
                }
                pendingRequestCode = -1;
                pendingPermissionAction = -1;
            }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist; maxage is in
     * milliseconds. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxage) {
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio71092.PlaylistManager.action.LOAD", null, this, Radio71092_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio71092_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
        startService(intent);
    }

    /**
     * Shows live-stream information. Pending fields are cleared at once, and the dialog work is
     * posted to the handler so the progress dialog closes and the info dialog opens on the
     * handler's thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        pendingInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String status;
                    // A null result or the shared StreamInfo.empty() instance, compared by
                    // identity, counts as no information: the title is the item title and the
                    // status section stays empty.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        status = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        String trackTitle;
                        // With a song title, the dialog title becomes item title, two line
                        // separators, then song title. The status text stacks online/offline
                        // state, listeners, peak, maximum and bitrate, one per line.
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackTitle = audioItem.title+lineSeparator+lineSeparator+streamInfo.getSongTitle();
                        } else {
                            trackTitle = audioItem.title;
                        }
                        trackInfoTitle = trackTitle;
                         // A non-zero streamStatus is reported as online and zero as offline.
                         lineSeparator = getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online: R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);

                        status = lineSeparator;
                    }
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    String category = "Radio";
                    String action = "Show Track Info";
                    // After a failed fetch the listener stores this uri in lastBadHtml, so
                    // isNewBadHtml returns false and the label is "Invalid 7.html". After a
                    // successful fetch lastBadHtml is null, and the label is "Valid 7.html".
                    String label = Radio71092.this.isNewBadHtml(audioItem.uri) ? "Valid 7.html": "Invalid 7.html";
                    Analytics.trackEvent(category, action, label);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object. The mode name is stored under PLAYLIST_MODE so getPlaylistMode and newly built
     * playlists pick it up; commit writes synchronously. The toast appears only for a non-empty
     * message, and the options menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its own setter and the activity playlist by field. The
     * name is stored under REPEAT_MODE with a synchronous commit, and a toast appears only for a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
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
     * One listener serves both buttons and tells them apart by the button value it receives. The
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(17039370, clickListener).setNegativeButton(17039360, clickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. The pause button shows only when the service is playing
     * this playlist, so playback of another playlist leaves play visible. Visibility 8 is GONE and
     * 0 is VISIBLE; both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean serviceIsPlaying) {
        int i = 0;
        boolean playing = false;
        if (serviceIsPlaying && isPlayingThisPlaylist()) {
            playing = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        ImageButton imageButton = playButton;
        if (imageButton != null) {
            if (playing) {
                i = 8;
            } else {
                i = 0;
            }
            playButton.setVisibility(i);
            // i is reset after the play button is set so the pause button starts from VISIBLE and
            // switches to GONE only when not playing.
            i = 0;
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        imageButton = pauseButton;
        if (imageButton != null) {
            if (!playing) {
                i = 8;
            }
            pauseButton.setVisibility(i);
        }
    }

    /**
     * True for a non-null uri that differs from the last uri whose fetch came back empty. With
     * lastBadHtml null, any non-null uri gives true; a null uri gives false.
     */
    private boolean isNewBadHtml(String s) {
        boolean flag = false;
        if (s != null && !s.equals(lastBadHtml)) {
            flag = true;
        }
        return flag;
    }

    /**
     * Explains the need and, on the positive button, opens the system write-settings screen for
     * this package with request code 50. onActivityResult then continues with the
     * storage-permission stage; refusal or cancel clears the pending action.
     */
    private void requestWriteSettings(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingPermissionAction = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new
                DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case -2:
                                pendingRequestCode = -1;
                                pendingPermissionAction = -1;
                                return;
                            case -1:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app158040"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionAction = -1;
                                return;
                        }
                    }
                } , new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPermissionAction = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the service while trying to keep the service's current
     * track. If the service holds some other playlist, matching neither the old nor the new one,
     * the method returns without replacing it. If the service playlist matches the old activity
     * playlist, only the playback state is copied before the handover.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when its item is still the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first as an item and then by uri, and -1 results if neither finds it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so a track missing from the new playlist
                    // leaves the new playlist's own index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so the list shows playing
                // or paused correctly after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored. The first call creates the shared Toast, and later calls
     * only change its text and show it again.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(s);
                    toast.show();
                    return;
                }
            }
            else {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * An argument of -1 means the text colour is derived from the toolbar theme attribute; if that
     * attribute does not resolve, themeColor keeps its previous value. The accent is then derived
     * from themeColor, and the result tints the play, pause and stop icons and colours the title
     * and time text.
     */
    private void applyToolbarColor(int i) {
        if (i == -1) {
            int i2 = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (i2 != 0) {
                i = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, i2));
                themeColor = i;
            }
        } else {
            themeColor = i;
        }
        // The accent starts equal to themeColor and is replaced by the theme's secondary text
        // colour only when the theme attribute resolves.
        themeAccent = themeColor;
        i = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (i != 0) {
            themeAccent = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, i), themeColor);
        }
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
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and telephony present for the ringtone type. Only then is SetRingtoneService started
     * with the item, the playlist folder and the type. Each failed check shows a long toast
     * (duration 1 is LENGTH_LONG).
     */
    private void setAsRingtone(int itemId, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 1).show();
                    } else if (hasTelephony() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 1).show();
        }
    }

    /**
     * The view is looked up the first time it is needed; a missing view makes the call do nothing.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the playlist to the index and asks the adapter for the item; no adapter or no item
     * means nothing is sent. The service receives the playlist, then a play intent with
     * TRACK_INDEX. Clearing trackTitleView makes updateNowPlaying set the title again. When the
     * service is not yet bound, the same intent binds it (flag 1 is BIND_AUTO_CREATE) and the
     * connection callback updates the screen.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex): null;

        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, 1);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * statusText is recorded before the view lookup, so the saved state holds the text even when
     * the view does not exist.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps the ringtone types used here to their display strings: 1 ringtone, 2 notification
     * sound, 4 alarm sound. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String s;
        switch (type) {
            case 1 :
                s = getString(R.string.ringtone);
                break;
            case 2 :
                s = getString(R.string.notification_sound);
                break;
            case 4 :
                s = getString(R.string.alarm_sound);
                break;
            default :
                throw new IllegalArgumentException("Invalid type: "+type);
        }
        return s;
    }

    /**
     * Builds the string "radio_event" from the activity type.
     */
    private static String sendAnalyticsEvent() {
        String s = "Radio".toLowerCase()+"_event";
        return s;
    }

    /**
     * Rebuilds the playlist from the resource arrays. An expander with the name, shuffle mode from
     * preferences and repeat OFF is set as the manager's current playlist, then an EXPAND intent
     * carries the array ids and asks for a save afterwards. The progress shown here is hidden when
     * PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio71092.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71092_PlaylistManager.class);
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.name = "Radio71092/radio_playlist_158040_130378_71092";
        exp.source = Playlist.PlaylistSource.AUTOMATIC;
        exp.shuffleMode = getPlaylistMode();
        exp.repeatMode = Playlist.RepeatMode.OFF;
        exp.id = getClass().getName();
        Radio71092_PlaylistManager.setCurrentPlaylist(exp.build());
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71092_track_files);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71092_track_titles);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71092_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71092_track_types);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio71092_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, then the list
     * scrolls back to the position savePosition stored. Auto-play runs only if the service is
     * stopped, or paused on another playlist. Because && binds tighter than ||, a service paused
     * on this same playlist does not restart.
     */
    private void populateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71092));
        }
        else {
            AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sharedPref = getPreferences(0);
        if (sharedPref != null) {
            int savedPosition = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedPosition);
            }
        }
        // Without a playlist or a service nothing is consumed, so onServiceConnected can still run
        // the pending auto-play.
        if (playlist != null && audioService != null) {
            boolean matchesServicePlaylist;
            if (autoPlayTrack >= 0) {
                matchesServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matchesServicePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The requested index is cleared whether or not it played, so a later repopulate
                // does not jump back to it.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                matchesServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matchesServicePlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences shared across the app, holding shuffle and repeat modes. The list position
     * uses the activity's own getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app158040.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Priority: stored preference, then the activity playlist's mode, then the service's, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode;
        mode = null;
        SharedPreferences sharedPref = getPrefs();
        String savedMode = sharedPref != null ? sharedPref.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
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
     * Stores the first fully visible row, 0 when none is, and the playlist's playback state and
     * current index in the activity's preferences; populateList reads listIndex back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences sharedPref = getPreferences(0);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True only when the service holds a playlist the activity's playlist considers the same. Most
     * UI updates and broadcast handling are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check, so write access counts as granted.
     */
    private boolean canWriteSettings() {
        boolean b = true;
        boolean b2 = b;
        if (Build.VERSION.SDK_INT >= 23) b2 = Settings.System.canWrite(this);
        return b2;
    }

    /**
     * Phone type 0 (no radio) gives false, and GSM (1) or CDMA (2) give true. Any other type, or a
     * missing TelephonyManager, keeps the default true.
     */
    private boolean hasTelephony() {
        boolean b = true;
        TelephonyManager tm =(TelephonyManager)getSystemService("phone");
        if (tm != null) {
            int i = tm.getPhoneType();
            switch (i) {
                case 0: b = false;
                        break;
                case 1: b = true;
                        break;
                case 2: b = true;
                        break;
            }
        }
        return b;
    }

    /**
     * The flag is set first and cleared only if the refresh item exists. A request made before the
     * menu exists stays pending, and onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Collapses the refresh item if present and drops any pending request, so a later menu
     * creation does not show progress again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Runs only when the service is on this playlist. The title is set only while trackTitleView
     * is null, which happens after playTrack or onStop clear it. A -1 position shows 0:00.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            int seek = 0;
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                seek = audioService.getPosition();
                if (seek != -1) {
                    setTimeText(TimeFormatter.format(seek));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing the callback first keeps one progress chain running; without it
                    // every call would add another once-a-second loop.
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
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts, so the service saves this instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio71092.PlaylistManager.action.SAVE", null, this, Radio71092_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio71092_playlist.json");
        Radio71092_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71092_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static helper.
        return Radio71092.navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. The result code
     * is not used: Settings.System.canWrite is checked directly, and on success the
     * storage-permission stage continues with the saved code and track index.
     */
    @Override
    protected void onActivityResult(int itemId, int i1, Intent intent) {
        if (itemId == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionAction != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPermissionAction);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionAction = -1;
            }
        }

        super.onActivityResult(itemId, i1, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and sends its current index, or 0 without a
            // playlist, together with player type 3.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int i = 0;
                    if (playlist != null) {
                        i = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", i);
                    intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    sendAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71092");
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
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the playlist's own index moves and the list is redrawn to show
                // the new selection.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and shows the
                // matching toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat)
                {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Group ids come from onCreateTrackMenu and the item id is the track index. 6 is track info, 1
     * to 3 are ringtone types, 4 is share, 11 downloads then plays, 12 downloads, 13 cancels, 14
     * and 15 play, 16 pauses, 17 stops, 18 resets progress and 19 deletes the cached file. An item
     * id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        boolean played = false;
        switch (groupId) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // pendingItem to start the fetch that fills dialog 2.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled) {
                    // Write-settings access is checked first and storage permission second; either
                    // path ends in setAsRingtone with the stored code and index.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    }
                    else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    }
                    else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    }
                    else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String s = describeNowPlaying(audioItem);
                            // When no description can be built, the shared text falls back to the
                            // label of the accent colour.
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemId);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        // Each download gets fresh request codes from RequestCodes.next(). Two
                        // PendingIntents that differ only in extras would otherwise resolve to the
                        // same one and carry the first track's index.
                        int intentCount = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = currentItem.title;
                        Intent intent = new Intent("com.mivorio.dev130378.app158040.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX", Radio71092_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Radio71092_PlaylistManager.createLoadIntent(this, "Radio71092_playlist.json");
                        intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, intentCount, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service queues the download directly with the play
                            // PendingIntent. Otherwise a DOWNLOAD intent carries the uri, AUTOPLAY
                            // true and the same PendingIntent to the service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(currentItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadServiceIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadServiceIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", currentItem.uri);
                                downloadServiceIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                                downloadServiceIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadServiceIntent);
                            }
                            played = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadServiceIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadServiceIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                            downloadServiceIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                            startService(downloadServiceIntent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                played = true;
                break;
            case 16:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track, the player is reset and the stored progress for its
                    // uri goes back to 0. For other tracks only the progress is reset, and only
                    // when the cache service is bound. The list is redrawn whenever something
                    // changed.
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
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent deleteServiceIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteServiceIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                            startService(deleteServiceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Only the play actions (11, 14 and 15) send the Play analytics event.
        if (played) {
            sendAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio71092");
        }
        return true;
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes are ignored so that no play request is sent for them.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71092");
    }

    /**
     * Entries are added only for a valid index, with the track index as item id and the group ids
     * that onContextItemSelected switches on. The ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(trackIndex)) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio71092_activity_title);
        // The controls stub is inflated before the buttons are looked up, because play, pause and
        // stop live inside the inflated layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ThemeColors.getAccentColor(this);
        }
        boolean trackInfoPending = false;
        // Restores the dialog and refresh state that onSaveInstanceState wrote. A fetch that was
        // in progress or an open info dialog marks track info as pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreation after rotation does
        // not restart the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is made and the
        // pending broadcast delivers the playlist. Otherwise an expandable playlist is loaded from
        // its file, and a plain one is built from the resource arrays and shown at once.
        if (!Radio71092_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71092_track_types, R.array.Radio71092_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 86400000 ms, that is 24 hours, and 0 when track info is being
                // restored. For example, a rotation with the info dialog open sends 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000 : 0);
            } else {
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                exp.name = "Radio71092/radio_playlist_158040_130378_71092";
                Playlist.PlaylistExpander withTracks = exp.addTracks(this, R.array.Radio71092_track_files, R.array.Radio71092_track_titles, R.array.Radio71092_track_descriptions, R.array.Radio71092_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                populateList();
            }
        } else {
            // Expandability is recomputed only on a fresh start; after recreation the saved values
            // are kept.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Radio71092_track_types, R.array.Radio71092_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            if (Radio71092_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys control stream 3, AudioManager.STREAM_MUSIC.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track-info dialog, which both its button and its cancel close by clearing
     * showingTrackInfo. Dialog 3 is the indeterminate progress shown while information is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle((int)R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(17039370,       new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
                break;
            case 3:
                ProgressDialog dialog2 = new ProgressDialog(this);
                dialog2.setMessage(getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the running info task and drops the
                    // pending item, so no info dialog opens later.
                    if (pendingInfoTask != null) {
                        pendingInfoTask.cancel(true);
                        pendingInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
                dialog = dialog2;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set; a progress request made
        // before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The info task is cancelled so its listener does not post dialogs to a destroyed activity,
     * and the service reference is dropped.
     */
    @Override
    protected void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, 1).show();
            handled = true;
            break;
            case R.id.refresh:
            // The list position is saved before the refresh, so populateList can scroll back after
            // the expanded playlist arrives.
            savePosition();
            refreshPlaylist();
            sendAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio71092");
            Analytics.trackEvent("Radio", "Refresh", null);
            handled = true;
            break;
            case R.id.repeat_mode_all:
            // The repeat items count as handled only when a playlist exists; without one the
            // superclass gets the item.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            if (playlist != null) {
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
            if (playlist != null) {
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
            case R.id.share:
            String text = "";
            // When the service has a track, its now-playing text is used, whichever playlist it
            // belongs to, unless it equals the no-track string; a remote item adds its uri.
            // Otherwise the playlist's current item is described, and the accent label is the last
            // fallback.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0) {
                    if (!trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = describeNowPlaying(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
            }
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            startActivity(intent);
            handled = true;
            break;
            case R.id.shuffle_mode_off:
                // The shuffle items change the mode without a toast; handled stays false, so the
                // superclass also receives the item.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
            break;
            case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffleMode, null);
            break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
     }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved each time the activity leaves the foreground.
        savePosition();
        retainingInstance = false;
    }

    /**
     * Dialog 3 starts the info fetch for pendingItem, and dialog 2 renders the stored trackInfo
     * fields; other ids need nothing beyond the superclass.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2)
        {
            if (id != 3) {
              return;
            }
            else {
                final AudioItem currentItem = pendingItem;
                if (currentItem != null) {
                    // A live stream is fetched only when its uri is not the last failed one. A
                    // repeat failure goes straight to showTrackInfo with empty info, and the
                    // dialog shows the item title alone.
                    if (currentItem.type.isLiveStream()) {
                        if (isNewBadHtml(currentItem.uri)) {
                            pendingItem = currentItem;
                            TrackInfoListener listener = new TrackInfoListener() {
                            public final void onTrackInfo(final StreamInfo streamInfo) {
                                pendingInfoTask = null;
                                // A non-empty result clears lastBadHtml. An empty one records this
                                // uri, so the next request for the same stream skips the fetch.
                                if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                                    lastBadHtml = null;
                                } else {
                                    lastBadHtml = currentItem != null ? currentItem.uri: null;
                                }
                                if (handler != null) {
                                    handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                showTrackInfo(currentItem, streamInfo);
                            }
                        });
                                }
                            }
                        };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            pendingInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{currentItem.uri});
                        } else {
                            showTrackInfo(currentItem, StreamInfo.empty());
                        }
                    } else {
                        // Non-live items are read either from bundled assets or from the remote
                        // uri; both paths share listener2 to build the dialog content.
                        pendingItem = currentItem;
                        TrackInfoListener listener2 = new TrackInfoListener() {
                            public final void onTrackInfo(final StreamInfo audioInfo) {
                                pendingInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            String str;
                                            if (audioInfo != null && audioInfo != StreamInfo.empty()) {
                                                String str2;
                                                String lineSeparator = System.getProperty("line.separator");
                                                str = "";
                                                // With a title, the heading becomes title, two
                                                // separators and song title. Size and bitrate are
                                                // appended in parentheses only when both are
                                                // present, with per-second units chosen by track
                                                // type.
                                                if (currentItem.title.length() > 0) {
                                                    str2 = currentItem.title+lineSeparator+lineSeparator +audioInfo.getSongTitle();
                                                } else {
                                                    str2 = currentItem.title;
                                                }
                                                str = audioInfo.fileSizeMb;
                                                String bitsPerSample = audioInfo.bitrate > 0 ? String.valueOf(audioInfo.bitrate) : null;
                                                String eol = lineSeparator;
                                                 lineSeparator = str2;
                                                if (str != null && str.length() > 0) {
                                                    lineSeparator = str2;
                                                    if (bitsPerSample != null) {
                                                        lineSeparator = str2;
                                                        if (bitsPerSample.length() > 0) {
                                                            if (currentItem.type.usesBitsPerSecond()) {
                                                                lineSeparator = str2 + " (" + (str+" MB, "+ bitsPerSample +" " + getString(R.string.m_bits_per_second)) +")";
                                                            } else {
                                                                lineSeparator = str2 + " (" + (str+" MB, " + bitsPerSample+" " + getString(R.string.m_kb_per_second)) + ")";
                                                            }
                                                        }
                                                    }
                                                }
                                                // The formatted duration replaces the size in str.
                                                // For example, title T, song S, size 3.2, bitrate
                                                // 128 in kb/s and duration 3:05 give "T, S (3.2 MB,
                                                // 128 …), 3:05" on the first line (the joins being
                                                // separators), and quality adds 3:05 again on its
                                                // own line.
                                                String formattedTime = TimeFormatter.format(audioInfo.duration);
                                                if (formattedTime != null) {
                                                    str = formattedTime.length() > 0 ? formattedTime : null;
                                                }
                                                if (lineSeparator != null && lineSeparator.length() > 0) {
                                                    if (str != null) {
                                                        str = lineSeparator + ", " + str;
                                                    } else {
                                                        str = lineSeparator;
                                                    }
                                                }
                                                // The first two tests read the same value, so a
                                                // non-empty str is used, otherwise the heading,
                                                // otherwise null.
                                                bitsPerSample = null;
                                                if (str != null && str.length() > 0) {
                                                    bitsPerSample = str;
                                                } else if (str != null && str.length() > 0) {
                                                    bitsPerSample = str;
                                                } else if (lineSeparator != null && lineSeparator.length() > 0) {
                                                    bitsPerSample = lineSeparator;
                                                }
                                                String quality = bitsPerSample;
                                                if (formattedTime != null && bitsPerSample != null) {
                                                    quality = bitsPerSample;
                                                    if (formattedTime.length() > 0) {
                                                        quality = bitsPerSample;
                                                        if (bitsPerSample.length() > 0) {
                                                            quality = bitsPerSample + eol + formattedTime;
                                                        }
                                                    }
                                                }
                                                // The composed text goes into the stream-info
                                                // section, while the dialog title stays the plain
                                                // item title and the description is the file
                                                // comment.
                                                trackInfoAlbum = audioInfo.album;
                                                trackInfoArtist = audioInfo.artist;
                                                String trackTitle = audioInfo.comment;
                                                // For podcasts with a positive length, the minutes
                                                // are appended to the comment after a comma, or used
                                                // alone when there is no comment.
                                                if (audioInfo.isPodcast) {
                                                    Long podcastLength = audioInfo.podcastMinutes;
                                                    if (podcastLength != null) {
                                                        if (podcastLength.longValue() > 0) {
                                                            String podcastLengthText = getString(R.string.m_minutes, MetaInfoUtils.formatMinutes(podcastLength));
                                                            if (podcastLengthText != null) {
                                                                if (trackTitle == null || trackTitle.length() <= 0) {
                                                                    trackTitle = podcastLengthText;
                                                                } else {
                                                                    trackTitle = trackTitle + ", " + podcastLengthText;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                trackInfoTitle = currentItem.title;
                                                trackInfoYear = audioInfo.year;
                                                trackInfoShoutcast = quality;
                                                trackInfoDescription = trackTitle;
                                            } else {
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoTitle = currentItem.title;
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = currentItem.description;
                                            }
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            Analytics.trackEvent("Radio", "Show Track Info", null);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths are relative to the playlist folder when one is set, so uri
                        // a.mp3 in folder f opens f/a.mp3. openFd failing closes the progress
                        // dialog, reports the error and shows a toast.
                        if (currentItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener2);
                            pendingInfoTask = assetInfoTask;
                            try {
                                String path = currentItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                pendingInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            Analytics.trackEvent("Radio", "Show Track Info", "Error (no file: "+currentItem.uri+")");
                                            showToast(getString(R.string.unable_to_get_information, ""+currentItem.title));
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener2);
                            pendingInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{currentItem.uri});
                        }
                    }
                    // Each fetch path returns here; the dialog is filled later by the listener.
                    return;
                }
                // Without a pending item the progress dialog is closed and the error is reported.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                return;
            }
        }
        // Each of the five sections is hidden (8, GONE) with its heading and divider when its text
        // is null or empty, and shown (0) with the text otherwise. An empty title shows
        // R.string.track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView;
            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title = trackInfoTitle;
                if (title == null || title.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }
                textView.setText(title);
            }
            View view4 = trackInfoView.findViewById(R.id.artist_heading);
            final View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView2 = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (view4 != null) {
                    view4.setVisibility(8);
                }
                if (line != null) {
                    line.setVisibility(8);
                }
                if (textView2 != null) {
                    textView2.setVisibility(8);
                }
            } else {
                if (view4 != null) {
                    view4.setVisibility(0);
                }
                if (line != null) {
                    line.setVisibility(0);
                }
                if (textView2 != null) {
                    textView2.setText(trackInfoArtist);
                    textView2.setVisibility(0);
                }
            }
            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(8);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(8);
                }
                if (albumText != null) {
                    albumText.setVisibility(8);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(0);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(0);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(0);
                }
            }
            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(8);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(8);
                }
                if (yearText != null) {
                    yearText.setVisibility(8);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(0);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(0);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(0);
                }
            }
            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(8);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(8);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(8);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(0);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(0);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(0);
                }
            }
            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(8);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(8);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(8);
                }
                // An empty description returns here, so the scroll position is not re-applied.
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(0);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(0);
            }
            if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(0);
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Scrolling is posted so it runs after the dialog has laid out its text;
                    // earlier the ScrollView has no content height to scroll to.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
     }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4 using the stored track index; a
     * grant result of 0 is PERMISSION_GRANTED. The pending pair is cleared for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int itemId, String[] p2, int[] grantResults) {
        switch (itemId) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingPermissionAction, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingPermissionAction, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingPermissionAction, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(itemId, p2, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPermissionAction = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. A stored EXPANDED status triggers
        // another expansion, SAVED reloads the file with a 24-hour max age, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio71092_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping a non-configuration instance; onPause
        // clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Keys mirror those read in onCreate. The scroll position is captured only while the info
        // dialog is showing; otherwise no value is written and the restore uses 0.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is re-read on every start so changes made elsewhere take
        // effect.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 3 unless a bind is already done or in
        // progress; flag 1 is BIND_AUTO_CREATE.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, 1);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, 1);
        }
        // Each receiver is registered with the local broadcast manager only when its field is
        // null, so a start without an intervening stop does not register it twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158040.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter rf = new IntentFilter("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            rf.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            rf.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, rf);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter p = new IntentFilter("com.mivorio.dev130378.app158040.Radio71092.PlaylistManager.broadcast.PLAYLIST_LOADED");
            p.addAction("com.mivorio.dev130378.app158040.Radio71092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            p.addAction("com.mivorio.dev130378.app158040.Radio71092.PlaylistManager.broadcast.PLAYLIST_SAVED");
            p.addAction("com.mivorio.dev130378.app158040.Radio71092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            p.addAction("com.mivorio.dev130378.app158040.Radio71092.PlaylistManager.broadcast.ERROR");
            p.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, p);
            }
        }
        // Refreshes the title, time and buttons in case playback changed while the activity was
        // stopped.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio71092_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding happens even while the bind is still pending, since bindService was already
        // called; both flags are then reset so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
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
        // Cached view references are dropped so the next start looks them up again and
        // updateNowPlaying rewrites the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 means none, and the controls bar keeps its background. The second colour goes
     * to applyToolbarColor, where -1 means derive it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layoutMusicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (layoutMusicControls != null) {
                layoutMusicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main);}

    /**
     * Does nothing with the broadcasts it receives.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the screen, but only while the service is playing this
     * activity's playlist; other broadcasts are dropped at the start of onReceive.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show pause and stop the blink. Stopped resets the bar and
                // time and shows play. Paused shows play and starts blinking. The list is then
                // redrawn so row states match.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                        updatePlayPauseButtons(true);
                        if (blinker != null &&
                                timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(0);
                        }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                        setTimeText("0:00");break;
                    case Stopped:if (seekBar == null) {
                            seekBar =(SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                        setTimeText("0:00");
                    updatePlayPauseButtons(false);
                        if (blinker != null &&
                                timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(0);
                        }
                    // On stop the title is blanked, except when it already shows the no-track
                    // text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                    }break;
                    case Paused: updatePlayPauseButtons(false);if (blinker != null) {blinker.start();}break;
                    case Playing: updateNowPlaying();updatePlayPauseButtons(true);if (blinker != null &&timeCurrentView != null) {blinker.stop();          timeCurrentView.setVisibility(0);}break;
                    default: break;}
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
            } else if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0; the bar follows it only when one has been
                // looked up, and the time text follows it in either case.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(seekPosition));
            } else if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. When the service is stopped and the
                // title is not already that string, the title is blanked instead; for example, a
                // Stopped service sending "Song" while the title shows "Song" clears it.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                }
                    setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String error_message =intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                if (error_message != null) {
                   setTrackTitle(error_message);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace the
     * activity's playlist, keeping its repeat and shuffle modes. A failed load triggers expansion
     * from the resource arrays, and only an expanding error hides the refresh progress.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playCurrent = false;
            if ("com.mivorio.dev130378.app158040.Radio71092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playCurrent2;
                // The service gets the new instance later only when it has no playlist or holds
                // the same one as before the swap; a different playlist playing in the service is
                // left alone.
                if (audioService != null) {
                    playCurrent2 = true;
                    if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                        playCurrent2 = false;
                    }
                } else {
                    playCurrent2 = false;
                }

                Playlist.RepeatMode defaultRepeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist fromManager = Radio71092_PlaylistManager.getCurrentPlaylist();
                if (fromManager != null) {
                    playlist = fromManager;
                    // A loaded playlist keeps the current repeat and shuffle modes.
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    populateList();
                    // The loaded playlist, now with the activity's modes, is written back through
                    // the manager.
                    savePlaylist();
                    if (playCurrent2) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // If this playlist is paused in the service, blinking restarts for the
                    // reloaded list.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app158040.Radio71092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expanding the resource arrays,
                // which also shows refresh progress.
                refreshPlaylist();
            } else if ("com.mivorio.dev130378.app158040.Radio71092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for a load, made before the playlist field changes.
                if (audioService != null) {
                    playCurrent = true;
                    if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                        playCurrent = false;
                    }
                }
                Playlist.RepeatMode defaultRepeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist fromManager = Radio71092_PlaylistManager.getCurrentPlaylist();
                if (fromManager != null) {
                    playlist = fromManager;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    populateList();
                    if (playCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden whether or not a playlist came back.
                hideRefreshProgress();
            } else if ("com.mivorio.dev130378.app158040.Radio71092.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (status != null ) {
                    // Only an expanding error hides the progress; loading and saving errors change
                    // nothing here.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
    {
    }

        // Neither a successful ringtone change nor an error is reported to the user.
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
     * Background pass that reconciles cache records with files on disk and with playback. For each
     * tracked uri the cached flag is corrected when the file is gone or the network is
     * unavailable. A DOWNLOADED record is marked cached or reset to NONE, queued downloads start
     * when allowed, and stale PLAYING or STREAMING records become STOPPED. It returns whether
     * anything changed.
     */
    final class SyncCacheTask extends AsyncTask<Object, Void, Boolean>
        {
            Radio71092 activity;

            @Override
            protected final void onCancelled()
    {
    }

            @Override
            protected final Boolean doInBackground(Object[] params)
            {
                boolean bUpdate = false;
                // The playlist is read once so the whole pass uses the same instance even if the
                // activity replaces its field meanwhile.
                final Playlist syncPlaylist = activity.playlist;
                if (syncPlaylist != null && activity.audioCacheService != null)
                {
                    final boolean cacheEnabled = NetworkState.isAvailable();
                    final boolean startDownloads = NetworkState.isDownloadAllowed();
                    final AudioService service = activity.audioService;
                    if (service != null)
                    {
                        boolean samePlaylist =syncPlaylist.isSameAs(service.getPlaylist());
                        // When the service is on another playlist, comparisons use
                        // AudioItem.empty(), and the samePlaylist tests below keep play-state
                        // updates off.
                        AudioItem currentItem = samePlaylist ? service.getCurrentItem() : AudioItem.empty();
                        // The cancel flag is checked before each track, so a cancel from onStop
                        // ends the loop early.
                        for (int i = 0, len = syncPlaylist.size(); i < len && !isCancelled(); i++)
                        {
                            AudioItem audioItem = syncPlaylist.getItem(i);
                            if (audioItem != null)
                            {
                                String key = audioItem.uri;
                                boolean isCurrentItem = audioItem.isSameAs(currentItem);
                                if (activity.audioCacheService.isTracked(key))
                                {
                                    CacheItem cacheItem =activity.audioCacheService.getItem(key);
                                    if (cacheItem.cached)
                                    {
                                        // A cached file counts only with the network available, a
                                        // non-empty file name and an existing file. For example, a
                                        // present file while offline still clears the flag.
                                        boolean available = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                        if (!available)
                                        {
                                            activity.audioCacheService.setItemFlag(key, false);
                                            bUpdate = true;
                                        }
                                    }
                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean available = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                        if (available)
                                        {
                                            activity.audioCacheService.setItemFlag(key, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                        }
                                        bUpdate = true;
                                    }

                                    CacheItem.CacheState cacheState = cacheItem.state;

                                    // Queued items start downloading only when NetworkState allows
                                    // downloads, and never for live streams or items that are not
                                    // downloadable.
                                    if (startDownloads && cacheState == CacheItem.CacheState.QUEUED)
                                    {
                                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        {
                                            activity.audioCacheService.download(audioItem.uri);
                                        }
                                    }
                                    else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    {
                                        // A PLAYING or STREAMING record belonging to any track
                                        // other than the service's current one on this playlist is
                                        // set to STOPPED.
                                        if (!samePlaylist || !isCurrentItem)
                                        {
                                            activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                            bUpdate = true;
                                        }
                                    }

                                }

                                // The current track's record follows the service: STREAMING or
                                // PLAYING while playing, depending on isStreaming, and PAUSED
                                // while paused.
                                if (samePlaylist && isCurrentItem)
                                {
                                    if (service.isPlaying())
                                    {
                                        if (service.isStreaming())
                                        {
                                            activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                        }
                                        bUpdate = true;
                                    }
                                    else if (service.isPaused())
                                    {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                        bUpdate = true;
                                    }


                                }

                            }
                        }
                    }
                    else
                    {
                        // Without a bound AudioService only the file checks run; no downloads
                        // start and no play states change.
                        for (int i = 0, len = syncPlaylist.size(); i < len && !isCancelled(); i++)
                        {
                            AudioItem audioItem = syncPlaylist.getItem(i);
                            if (audioItem != null)
                            {
                                String key = audioItem.uri;
                                if (activity.audioCacheService.isTracked(key))
                                {
                                    CacheItem cacheItem =activity.audioCacheService.getItem(key);
                                    if (cacheItem.cached)
                                    {
                                        boolean available = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                        if (!available)
                                        {
                                            activity.audioCacheService.setItemFlag(key, false);
                                            bUpdate = true;
                                        }
                                    }
                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean available = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                        if (available)
                                        {
                                            activity.audioCacheService.setItemFlag(key, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                        }
                                        bUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else if (activity.playlist != null)
                {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
                return new Boolean(bUpdate);
            }

            @Override
            protected final void onPostExecute(Boolean bUpdate)
            {
                // The list is redrawn only when something changed, the task was not cancelled and
                // the list view exists.
                if (!isCancelled() && bUpdate && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
}
