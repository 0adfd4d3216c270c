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

/**
 * The activity is its own click listener for the control buttons and serves as both the item-click
 * and the track-menu listener of AudioListAdapter, so user input arrives through onClick,
 * onItemClick, onCreateTrackMenu and onContextItemSelected.
 */
public class Radio71088 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackMenuListener {

    private static boolean analyticsEnabled = true;
    /**
     * A static helper shared by every instance; isParentReachable consults it with the "material"
     * key.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

    /**
     * Background color last received in onToolbarSwatchReady and painted onto the music controls
     * panel.
     */
    private int toolbarColor;
    /**
     * Holds the text last passed to setTrackTitle. It is saved in the instance state and compared
     * with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Set when playbackConnection connects and cleared in onDestroy. It is null-checked nearly
     * everywhere because button clicks, broadcasts and menu choices can arrive before the bind
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Takes bindService's return value in onStart, is set again on connection and is reset in
     * onStop; it keeps the cache service from being bound or unbound twice.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Reconciliation task started on each cache service connection; onStop cancels it and drops
     * the reference.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Content view of dialog 2, kept so that onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved while the dialog shows and applied
     * again after layout.
     */
    int trackInfoScrollY;
    /**
     * These strings carry the info dialog's sections from showTrackInfo, which writes them, to
     * onPrepareDialog, which displays them. They are saved and restored so the dialog content
     * survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for dialog 3. It is saved as a parcelable so a recreated
     * activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewBadHtml. Because the field is volatile, a write
     * from any thread is visible to later reads.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that Radio71088_PlaylistManager must
     * expand. The playlist is then loaded, refreshed and saved through that service instead of
     * being built in place.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts once both the service and the playlist are ready. onCreate
     * clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress should show although the menu item did not exist yet.
     * onCreateOptionsMenu applies it, and the flag survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; without it onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. Its buttons clear it, and onPrepareDialog only
     * fills the view while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AsyncLoader cacheStatusTask;
    private SeekBar progressSeekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means unset. onCreate fills it with the accent color, and the share texts use its label
     * as a fallback.
     */
    int themeColor = -1;

    /**
     * Holds the sound kind chosen from the track menu (1 ringtone, 2 notification, 3 alarm), while
     * pendingRequestType holds the track position. Both are -1 when no request is waiting, and
     * together they carry the choice across the permission dialogs and the system settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Foreground color that applyToolbarColor applies to the control bar. The initial value stays
     * only if the toolbar theme cannot be resolved.
     */
    private int textColor = -536870913;
    /**
     * Secondary text color derived from textColor in applyToolbarColor.
     */
    private int tintColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound once the connection
     * arrives. onStart checks both so it never binds twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These three flags gate the ringtone, notification and alarm entries of the track menu and
     * their handling in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the share entry of the track menu and its handling.
     */
    private boolean shareAllowed = true;
    /**
     * Decides whether the options menu keeps the share item as an always-shown action or removes
     * it.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility that the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread. Dialog work
     * triggered from task callbacks runs through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track position from the launching intent's AutoPlayTrack extra, or -1 when there is none.
     * Whichever of onServiceConnected or setupTrackList first finds both service and playlist
     * ready consumes it.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Brings title, time and play/pause buttons in line with whatever the service was
            // already doing before the bind.
            refreshPlaybackUi();

            // A paused service that plays this playlist restarts the blinking time here, matching
            // what the Paused broadcast does.
            if (audioService != null && isPlaybackActive()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // Reconciles the playlists. If the service holds a non-empty playlist equal to ours,
            // the activity adopts the service's instance so both share the current index and
            // state. If the service holds none or an empty one, ours is handed over. A different
            // non-empty playlist in the service is left alone.
            if (Radio71088.this.playlist != null && Radio71088.this.audioService != null) {
                final Playlist pl = Radio71088.this.audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    if (Radio71088.this.playlist.isSameAs(pl)) {
                        Radio71088.this.playlist = pl;
                        Radio71088.this.audioService.playerType = 3;
                        Radio71088.this.audioService.setAutoPlay(false);
                        AudioListAdapter a = (AudioListAdapter) recyclerView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(pl);
                        }
                    }
                }
                else {
                    // Service has no playlist
                    Radio71088.this.audioService.setPlaylist(Radio71088.this.playlist);
                    Radio71088.this.audioService.playerType = 3;
                    Radio71088.this.audioService.setAutoPlay(false);
                }

                // The intent's track plays only if the service is stopped, or paused on another
                // playlist, so reopening the screen never interrupts this playlist. For example,
                // AutoPlayTrack 2 with the service stopped starts track 2, while the same extra
                // with this playlist paused leaves it paused. The request is consumed either way.
                if (Radio71088.this.autoPlayTrack >= 0) {
                    boolean servicePlayingPlaylist = Radio71088.this.playlist.isSameAs(Radio71088.this.audioService.getPlaylist());
                    if (Radio71088.this.audioService.isStopped()
                            || (Radio71088.this.audioService.isPaused() && !servicePlayingPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    Radio71088.this.autoPlayTrack = -1;
                    Radio71088.this.autoPlayPending = false;
                    // Returning here keeps autoPlayPending from also starting track 0.
                    return;
                }
                if (Radio71088.this.autoPlayPending) {
                    playTrack(0);
                    Radio71088.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only an unexpected loss of the service reaches this method; unbindService in onStop
            // does not call it, so onStop resets the flags itself.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.prefetch("Radio71088_cache.dat");

            // A fresh reconciliation task runs on each connection, once the cache service is
            // usable.
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Radio71088.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatusTask = null;
        }
    };

    // Toggles the visibility of the elapsed time to make it blink while paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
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
     * Reads the playback position again and shows it on the seek bar, when there is one, and as
     * text. While the service is playing it reposts itself one second later, so the chain ends by
     * itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service reports no position. The seek bar still receives -1,
                    // and the text shows 0:00.
                    if (pos != -1) {
                        progressSeekBar.setProgress(pos);

                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        progressSeekBar.setProgress(pos);

                        setTimeText("0:00");
                    }

                    final boolean playing = audioService.isPlaying();
                    if (playing) {
                        progressSeekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    final boolean playing = audioService.isPlaying();
                    if (playing) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. Example: title "Station One", genre "Jazz", no format, bitrate "128"
     * gives "Station One (Jazz, 128)". For a shareable item, a space and the source follow. A null
     * item, or one with no title and no source, gives an empty string.
     */
    private String describeNowPlaying(AudioItem item) {
        String desc = "";

        if (item != null) {
            String station = item.title;
            if (station != null && station.length() > 0) {
                String genre = item.genre;
                String format = item.format;
                String bitrate = item.bitrate;
                boolean hasGenre = (genre != null && genre.length() > 0);
                boolean hasFormat = (format != null && format.length() > 0);
                boolean hasBitrate = (bitrate != null && bitrate.length() > 0);
                // Examples: with no genre, format MP3 and bitrate 128 give "Station One (MP3,
                // 128)"; with only a bitrate the result is "Station One (128)".
                if (hasGenre || hasFormat || hasBitrate) {
                    station += " (";
                    if (hasGenre) {
                        station += genre;
                        if (hasFormat) {
                            station += ", " + format;
                        }
                        if (hasBitrate) {
                            station += ", " + bitrate;
                        }
                    } else if (hasFormat) {
                        station += format;
                        if (hasBitrate) {
                            station += ", " + bitrate;
                        }
                    } else if (hasBitrate) {
                        station += bitrate;
                    }
                    station += ")";
                }

                if (item.hasShareableUri()) {
                    desc = (station.length() > 0 ? station + " " : station) + item.uri;
                } else {
                    desc = station;
                }
            } else {
                // Without a title, the uri alone describes the item.
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        // Only a non-empty result is wrapped in the listening_to string, so callers can test for
        // length 0 and apply their own fallback.
        if (desc.length() > 0) {
            desc = getString(R.string.listening_to, desc);
        }

        return desc;
    }

    /**
     * Entry point once system settings may be written. index is the sound kind (1 ringtone, 2
     * notification, 3 alarm) and type is the track position. Both are stored as pending. If
     * external storage may already be written, the matching setTrackAsRingtone call runs at once;
     * otherwise WRITE_EXTERNAL_STORAGE is requested with the kind as request code, so
     * onRequestPermissionsResult can resume.
     */
    private void setTrackAsSound(final int index, final int type) {
        pendingRequestCode = index;
        pendingRequestType = type;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After an earlier refusal the user first sees an explanation. OK requests the
                // permission with pendingRequestCode, which equals index at this point. Cancel or
                // dismissal forgets the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio71088.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                // The result arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        index);
            }
        } else {
            // Permission has already been granted

            switch (index) {
                // Example: kind 2 with track 5 calls setTrackAsRingtone(5, TYPE_NOTIFICATION). Any
                // other kind does nothing but still clears the pending values.
                case 1:
                    setTrackAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks Radio71088_PlaylistManager to read the saved playlist file. maxAgeMillis is passed
     * through in the MAX_AGE_MILLISECS extra, and callers use 24 hours or 0. The answer comes back
     * to PlaylistManagerReceiver as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio71088.PlaylistManager.action.LOAD", null,
                this, Radio71088_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio71088_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called by the info tasks' listeners with the fetched StreamInfo. It clears the task and the
     * pending item at once. Then, on the main thread, it closes the progress dialog, fills the
     * trackInfo fields and opens dialog 2, whose onPrepareDialog copies those fields into views.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        final Handler h = handler;
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed progress dialog, so a later showDialog(3)
                    // builds a new one.
                    Radio71088.this.removeDialog(3);
                    {
                        // The empty sentinel is compared by reference and treated like null. In
                        // that case only the item's title and description are shown.
                        if (info != null && info != StreamInfo.empty()) {
                            String lineSep = System.getProperty("line.separator");
                            String metadata = "";

                            trackInfoTitle = item.title;
                            // Example: item title "Station One" and song title "Some Song" give
                            // "Station One", two line separators, then "Some Song".
                            if (info.getSongTitle().length() > 0) {
                                trackInfoTitle += lineSep + lineSep + info.getSongTitle();
                            }

                            // Example: a non-zero status with 12 current, 10 unique, 40 peak and
                            // 100 maximum listeners at bitrate 128 gives five lines (online,
                            // 12/10, 40, 100, 128) joined by line separators. The wording comes
                            // from string resources.
                            metadata += getString((info.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            metadata += lineSep;
                            metadata += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                            metadata += lineSep;
                            metadata += getString(R.string.metadata_peak_listeners, info.peakListeners);
                            metadata += lineSep;
                            metadata += getString(R.string.metadata_max_listeners, info.maxListeners);
                            metadata += lineSep;
                            metadata += getString(R.string.metadata_bitrate, info.bitrate);

                            trackInfoShoutcast = metadata;
                        }
                        else {
                            trackInfoTitle = item.title;

                            trackInfoShoutcast = "";
                        }

                        // Artist, album and year are set empty here, so onPrepareDialog hides
                        // those sections for freshly fetched info.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                    }
                    // A freshly filled dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Radio71088.this.showDialog(2);

                    // The analytics label depends on whether the item's uri differs from
                    // lastBadHtml.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be a
     * different object. It stores the mode's name under PLAYLIST_MODE in the shared audio
     * preferences with a synchronous commit, and shows the message when one is given; menu callers
     * pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }

        if (pl != null) {
            pl.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * The service is told through its own setter rather than by editing its playlist. The
     * activity's playlist field and the REPEAT_MODE preference are updated after it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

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
     * The same listener serves both OK and Cancel, so callers switch on the button id. Back
     * presses and outside touches go to cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows pause only when asked to and when the service plays this playlist; otherwise it shows
     * play. When both views exist, exactly one of them is visible. The views are looked up lazily
     * because the controls come from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        final boolean pause = showPause && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (pause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false when the cache service is not bound or the name is null or empty. Otherwise it
     * checks whether the path the service maps the name to exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Returns true for any non-null uri other than lastBadHtml. While lastBadHtml is null, every
     * non-null uri counts as new; a null uri never does.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Uses the same pending convention as setTrackAsSound. OK opens the system screen for this
     * package's write-settings grant with request code 50, and onActivityResult continues from
     * there. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app158040"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both a service and a new playlist exist.
        if (audioService != null && newPlaylist != null) {
            final Playlist pl = audioService.getPlaylist();
            // If the service has no playlist, the new one is handed over as it is.
            if (pl != null) {
                Playlist.checkState();
                // The service's playlist is compared with the playlist field. In the receiver
                // callers, that field already holds newPlaylist, so when they match no index is
                // carried over and only the playback state is copied.
                if (!pl.matches(playlist)) {
                    // A service busy with an unrelated playlist keeps it, and the method returns
                    // without handing anything over.
                    if (!pl.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carries the current track across. The service playlist's index is kept if
                    // its item is still the service's current item; otherwise the current item is
                    // searched in the new list, first by identity and then by uri. Example: old
                    // index 4 now holds another item and the playing item sits at position 2 of
                    // the new list, so the new current index becomes 2. If the item is absent, the
                    // new list keeps its own index.
                    int saveCurrentTrack = pl.getCurrentIndex();
                    if (saveCurrentTrack == -1
                            || !AudioItem.areSame(pl.getItem(saveCurrentTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            saveCurrentTrack = newPlaylist.indexOf(item);
                            if (saveCurrentTrack == -1) {
                                saveCurrentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            saveCurrentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(saveCurrentTrack)) {
                        newPlaylist.setCurrentIndex(saveCurrentTrack);
                    }
                }
                // The new list takes the service's playback state, which savePlaylistState later
                // stores.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the one on screen instead of
     * queueing another. Null and empty messages are ignored.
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
     * -1 asks for the text color of the theme named by the toolbar_theme attribute; any other
     * value is used as it is. The result colors the play, pause and stop icons, the track title
     * and the time. If the attribute does not resolve, the previous textColor stays.
     */
    private void applyToolbarColor(int defaultToolbarColor) {

        if (defaultToolbarColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                defaultToolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                textColor = defaultToolbarColor;
            }
        }
        else {
            textColor = defaultToolbarColor;
        }
        // tintColor falls back to textColor unless the toolbar theme provides a secondary text
        // color.
        tintColor = textColor;
        int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), textColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(textColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(textColor);
        }

        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * index is the track position and type is a RingtoneManager type. The checks run in order:
     * external storage mounted, a playlist present, a valid item, not a live stream, and for
     * ringtones a device with a phone. Each failure shows a long toast and stops. The work itself
     * is left to SetRingtoneService, which receives the item, the playlist folder and the type.
     */
    private void setTrackAsRingtone(final int index, final int type) {
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        final Playlist playlist = this.playlist;
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(Radio71088.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio71088.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used in this class to display names. Any other value
     * throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71088_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Radio" + "_event").toLowerCase();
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
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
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
     * Receives the service's local broadcasts while the activity is started and mirrors them in
     * the control bar and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored while the service plays a different playlist, so another
            // screen's playback never changes this control bar.
            if (!isPlaybackActive())
                return;

            if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                // Enum.valueOf needs an exact PlaybackState name, so a null or unknown STATE extra
                // throws.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        // Playing: refreshPlaybackUi also restarts the one-second position
                        // updater.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        // The blink may have left the time invisible, so it is forced visible when
                        // blinking stops.
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Preparing: the title comes from the service, pause is shown, and the
                    // progress resets to 0:00 for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (progressSeekBar != null) {
                            progressSeekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;

                    // Paused: play is shown and the time starts blinking. The position updater
                    // stops by itself because the service no longer reports playing.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    // Stopped: the seek bar is looked up if needed and reset, and the title is
                    // blanked unless it already reads no_track.
                    case Stopped:
                        if (progressSeekBar == null) {
                            progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressSeekBar != null) {
                            progressSeekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Each state change redraws the list so the row indicators follow the service.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0.
                if (progressSeekBar != null) {
                    final int pos = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    final int pos = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and the title does not already read no_track, matching the Stopped
                // branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Turns Radio71088_PlaylistManager's answers into a new playlist. LOADED and EXPANDED install
     * the manager's current playlist, NOT_LOADED falls back to expanding from the resource arrays,
     * and ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app158040.Radio71088.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the service takes the new list only if it
                // has none or was playing the old one. updateService can only be true with a bound
                // service, which makes the audioService call further down reachable only when it
                // is non-null.
                boolean updateService = false;
                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    if (pl == null || pl.isSameAs(playlist)) {
                        updateService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                Playlist playlist;
                playlist = Radio71088_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio71088.this.playlist = playlist;
                    // Repeat is carried over from the previous playlist (OFF without one) and
                    // shuffle is reset to the default mode here, so whatever the loaded file held
                    // is overwritten.
                    Radio71088.this.playlist.repeatMode = repeatMode;
                    Radio71088.this.playlist.shuffleMode = shuffleMode;
                    // The field already holds the new list here, so syncServicePlaylist compares
                    // the service's list with it.
                    syncServicePlaylist(Radio71088.this.playlist);
                    setupTrackList();
                    // A freshly loaded list is written back at once through savePlaylist.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(Radio71088.this.playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlaybackActive()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }

            }
            else if ("com.mivorio.dev130378.app158040.Radio71088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt by expansion, which also
                // saves it.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev130378.app158040.Radio71088.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Installs the list the same way as PLAYLIST_LOADED, but without savePlaylist,
                // because refreshPlaylist already asked the manager to save after expanding. The
                // refresh progress ends even when no playlist is available.
                boolean updateService = false;
                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    if (pl == null || pl.isSameAs(playlist)) {
                        updateService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                Playlist playlist;
                playlist = Radio71088_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio71088.this.playlist = playlist;
                    Radio71088.this.playlist.repeatMode = repeatMode;
                    Radio71088.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio71088.this.playlist);
                    setupTrackList();

                    if (updateService) {
                        audioService.setPlaylist(Radio71088.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshMenu();
            }
            else if ("com.mivorio.dev130378.app158040.Radio71088.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update.
            }
            else if ("com.mivorio.dev130378.app158040.Radio71088.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // valueOf throws on a STATUS value that is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING has a visible effect: it ends the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Reconciles AudioCacheService's record of each playlist track with the files on disk and with
     * the player, on a worker thread, and reports as a Boolean whether anything changed. The
     * caller sets the activity field before execute.
     */
    final class CacheUpdateTask extends AsyncTask {

        Radio71088 activity;

        @Override
        protected final Object doInBackground(Object[] objectArr) {
            Playlist playlist = activity.playlist;
            boolean listChanged = false;
            // Without a playlist or a bound cache service nothing is checked, and the result is
            // false.
            if (playlist != null && activity.audioCacheService != null) {
                // connected comes from NetworkState.isAvailable and gates whether cached files are
                // trusted; wifi comes from isDownloadAllowed and gates starting queued downloads.
                boolean connected = NetworkState.isAvailable();
                boolean wifi = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // isNowPlaying tells whether the service plays this very playlist; only then
                    // can a list item be treated as the current one.
                    boolean isNowPlaying = playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (isNowPlaying) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }

                    int listCount = playlist.size();
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // loop early.
                    for (int i = 0; i < listCount && !isCancelled(); i++) {
                        AudioItem listItem = playlist.getItem(i);
                        if (listItem != null) {
                            String source = listItem.uri;
                            boolean nowPlaying = listItem.isSameAs(serviceItem);
                            if (activity.audioCacheService.isTracked(source)) {
                                CacheItem cache = activity.audioCacheService.getItem(source);
                                // A cached flag is kept only while connected and while the file
                                // still exists; otherwise the flag is cleared. A DOWNLOADED state
                                // without the flag becomes cached when connected and the file
                                // exists, and falls back to NONE otherwise.
                                if (cache.cached) {
                                    if (!(connected && activity.cachedFileExists(cache.fileName))) {
                                        activity.audioCacheService.setItemFlag(source, false);
                                        listChanged = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && activity.cachedFileExists(cache.fileName)) {
                                        activity.audioCacheService.setItemFlag(source, true);
                                    } else {
                                        activity.audioCacheService.setItemState(source, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }

                                // state comes from the CacheItem fetched at the start of this
                                // item's pass. QUEUED items start downloading when downloads are
                                // allowed and the item is downloadable and not a live stream. A
                                // PLAYING or STREAMING mark on a track the service is not playing
                                // becomes STOPPED.
                                CacheItem.CacheState state = cache.state;
                                if (wifi && state == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(listItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isNowPlaying || !nowPlaying)) {
                                    activity.audioCacheService.setItemState(source, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player, even when the cache service was not tracking it. A
                            // stopped player leaves that state unchanged.
                            if (isNowPlaying && nowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(source, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(source, CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(source, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached-flag and DOWNLOADED checks run.
                    // Items that need no change skip ahead through continue, so listChanged
                    // reports only real edits.
                    int listCount = playlist.size();
                    for (int i = 0; i < listCount && !isCancelled(); i++) {
                        AudioItem listItem = playlist.getItem(i);
                        if (listItem != null) {
                            String source = listItem.uri;
                            if (activity.audioCacheService.isTracked(source)) {
                                CacheItem cache = activity.audioCacheService.getItem(source);
                                if (cache.cached) {
                                    if (connected && activity.cachedFileExists(cache.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(source, false);
                                } else {
                                    if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (connected && activity.cachedFileExists(cache.fileName)) {
                                        activity.audioCacheService.setItemFlag(source, true);
                                    } else {
                                        activity.audioCacheService.setItemState(source, CacheItem.CacheState.NONE);
                                    }
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(listChanged);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs on the main thread. The list is redrawn only when something changed and the task
         * was not cancelled in the meantime.
         */
        @Override
        protected final void onPostExecute(Object o) {
            boolean listChanged = ((Boolean) o).booleanValue();
            if (!isCancelled() && listChanged) {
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
     * Re-expands the playlist. An empty playlist, named, sourced and identified like the one built
     * in onCreate, becomes the manager's current playlist, and the manager receives the four
     * resource array ids, the JSON file name and the save-after-expanding flag. The result arrives
     * as PLAYLIST_EXPANDED or ERROR, and the refresh item shows progress in the meantime.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio71088.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio71088_PlaylistManager.class);

        Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(this);
        creator.name = "Radio71088/radio_playlist_158040_130378_71088";
        creator.source = Playlist.PlaylistSource.AUTOMATIC;
        creator.shuffleMode = getDefaultPlaylistMode();
        creator.repeatMode = Playlist.RepeatMode.OFF;
        creator.id = getClass().getName();
        Radio71088_PlaylistManager.setCurrentPlaylist(creator.build());

        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71088_track_files);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71088_track_titles);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71088_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71088_track_types);

        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio71088_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshMenu();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * restores the scroll position saved by savePlaylistState and honors a pending autoplay if the
     * service is already bound. Without a RecyclerView it returns at once.
     */
    private void setupTrackList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // The activity fills three constructor slots; it implements both listener interfaces
            // that the adapter declares.
            recyclerView
                    .setAdapter(new AudioListAdapter(
                            this,
                            this,
                            this,
                            playlist, R.layout.audio_list_row_radio71088));
        } else {
            AudioListAdapter a = (AudioListAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to 0, the top of the list, when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Same rule as in onServiceConnected: play only when the service is stopped, or paused
            // on another playlist.
            if (autoPlayTrack >= 0) {
                boolean servicePlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean servicePlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlayingPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Gives the shuffle mode for new and reloaded playlists. The local starts as SEQUENTIAL, so
     * that is the value returned as written.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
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
     * Stores the first completely visible row under listIndex (0 when no row is fully visible, as
     * with an empty list), together with the playlist's playback state name and current index.
     * These go into this activity's own preferences, not the shared file of getPrefs. onPause and
     * the refresh menu item call it.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
     * the grant, the pending choice resumes through setTrackAsSound, which may still ask for
     * storage access; without it the pending choice is dropped. Every code still reaches the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    setTrackAsSound(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Acts only for an expandable playlist: ads are reset, a playlist the manager reports as
     * EXPANDED is expanded again, and a SAVED one is reloaded with a max age of 24 hours. Any
     * other status leaves the current list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio71088_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 24 hours
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the views and restores the dialog and status state. It then obtains the playlist in
     * one of three ways: directly from the resource arrays when it is not expandable, by loading
     * the saved file when it is, or by waiting for broadcasts while the manager is already busy.
     * Binding the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71088_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, which keeps the id declared on the inflated layout's root.
            musicControlsStub.setInflatedId(-1);
            View musicControlsPanel = musicControlsStub.inflate();
            if (musicControlsPanel == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        // The layout must contain R.id.recycler; the next line uses it without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeColors.getAccentColor(this);
        }

        // This local also becomes true while a track info fetch was pending, whereas the field
        // reflects only the saved flag. Both feed the max age chosen below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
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
                // Restores the title text shown before recreation.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity, as after a
        // rotation, does not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle the playlist is obtained now; while it loads or expands, its
        // broadcast delivers the list later.
        if (!Radio71088_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio71088_track_types, R.array.Radio71088_track_files);
            if (playlistExpandable) { // Indicates if we should try expanding the playlist.
                needRefreshAction = true;
                long maxAge;
                // Either flag being set requests a max age of 0 instead of 24 hours.
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    maxAge = 86400000L; // 24 hours
                } else {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built from the four resource arrays right
                // here and shown at once.
                Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(this);
                creator.name = "Radio71088/radio_playlist_158040_130378_71088";
                Playlist.PlaylistExpander loaded = creator.addTracks(this, R.array.Radio71088_track_files,
                        R.array.Radio71088_track_titles, R.array.Radio71088_track_descriptions,
                        R.array.Radio71088_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getDefaultPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                setupTrackList();
            }
        } else {
            // On a fresh start while the manager is busy, the refresh item is kept if the list is
            // expandable; after recreation the restored flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio71088_track_types, R.array.Radio71088_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows progress for the manager's ongoing work.
            if (Radio71088_PlaylistManager.isLoadingOrExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Allow volume keys to control media volume:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Keeps the display rotation seen at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 resolves the control bar colors from the toolbar theme until onToolbarSwatchReady
        // supplies a color.
        applyToolbarColor(-1);
    }

    /**
     * Binds both services and registers the three local receivers, each only if that is not
     * already done. It then refreshes the control bar from a service that may already be
     * connected. onStop undoes all of this.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again from PodcastPreferences on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent startIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind leaves it false and the bind
            // is tried again on the next start.
            cacheBound = bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers use LocalBroadcastManager, so only broadcasts sent within this app's
        // process reach them.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app158040.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev130378.app158040.Radio71088.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app158040.Radio71088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app158040.Radio71088.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev130378.app158040.Radio71088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev130378.app158040.Radio71088.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio71088_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are cleared so the next onStart binds afresh.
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

        // The cached views are dropped so the next lookup finds fresh ones. A null trackTitleView
        // also makes refreshPlaybackUi load the title again.
        trackTitleView = null;
        progressSeekBar = null;

        // Progress on the refresh item does not carry across a stop.
        hideRefreshMenu();
    }

    /**
     * A background of -1 leaves the panel unchanged. The foreground is passed to
     * applyToolbarColor, where -1 again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    /**
     * Does nothing unless the service plays this playlist. With a track, it sets the title only
     * when no title view is cached yet (the first refresh after onStop or playTrack), shows the
     * position, and restarts the one-second updater while playing. Calling removeCallbacks first
     * keeps two update chains from running at once.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");

                final boolean playing = audioService.isPlaying();
                if (playing) {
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

    /**
     * Looks up the time view on first use and does nothing if the layout has none.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so it is still saved and
     * compared later.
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

    @Override
    public void onItemClick(int index) {
        // Negative positions are ignored.
        if (index < 0) return;

        // Start service with the specified track
        playTrack(index);

        String eventName = getAnalyticsEventName();
        String actName = getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio",
                "Play",
                "Radio71088");
    }

    /**
     * Moves the playlist's current index and takes the item from the adapter. If both the item and
     * the service exist, it hands the playlist to the service and sends the play action with the
     * index through startService, so playback does not depend on this binding. Without a bound
     * service nothing plays.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;

        AudioListAdapter a = (AudioListAdapter) recyclerView.getAdapter();
        if (a != null) {
            item = (AudioItem) a.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(Radio71088.this.playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached view makes refreshPlaybackUi load the now-playing text
                // again.
                trackTitleView = null;

                // If the connection was lost, the play intent is bound again, and
                // onServiceConnected then refreshes the control bar.
                if (!serviceBound) {
                    serviceBinding = true;
                    int flags = Context.BIND_AUTO_CREATE;
                    bindService(intent, playbackConnection, flags);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * True when the bound service plays a playlist equal to ours by isSameAs. Most control-bar
     * updates depend on it, and AudioServiceReceiver ignores broadcasts while it is false.
     */
    private boolean isPlaybackActive() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Builds the per-track context menu. The group id tells the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and each item id is the track position, which
     * onContextItemSelected reads back. An invalid position gets no items.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null)
            return;

        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a device with a phone.
            if (ringtoneAllowed && isPhoneCapable()) {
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
     * Dispatches on the group id set in onCreateTrackMenu and reads the track position from the
     * item id. An item id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int menuId = item.getItemId();
        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        // Track info: the item becomes pending and dialog 3 shows progress; its onPrepareDialog
        // starts the fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(menuId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;

        switch (groupId) {
            case 1:
            {
                // A disabled kind breaks out, and the method returns true at the end without
                // acting.
                if (!ringtoneAllowed)
                    break;

                // Example: position 5 with write access calls setTrackAsSound(1, 5). Without
                // access, the same pair waits in the pending fields for the settings screen.
                if (canWriteSettings()) {
                    setTrackAsSound(1, menuId);
                } else {
                    requestWriteSettingsPermission(1, menuId);
                }
                return true;
            }

            case 2:
            {
                if (!notificationAllowed)
                    break;

                if (canWriteSettings()) {
                    setTrackAsSound(2, menuId);
                } else {
                    requestWriteSettingsPermission(2, menuId);
                }
                return true;
            }

            case 3:
            {
                if (!alarmAllowed)
                    break;

                if (canWriteSettings()) {
                    setTrackAsSound(3, menuId);
                } else {
                    requestWriteSettingsPermission(3, menuId);
                }
                return true;
            }

            case 4:
            {
                if (!shareAllowed)
                    break;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null) {
                        String shareBody = describeNowPlaying(audioItem);
                        // Falls back to the theme label in the listening_to string when the item
                        // yields no text.
                        if (shareBody.length() == 0) {
                            shareBody = getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    }
                    else {
                        Toast.makeText(Radio71088.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Radio71088.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
                break;
            }

            default:
            {
                // Groups 11 to 19 carry download, playback and cache actions for a position. Cases
                // that end with break reach the Play analytics event below; the others return at
                // once.
                switch (groupId) {
                    case 11:
                    {
                        // Download and play
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                                // Each PendingIntent gets its own code from RequestCodes.next(),
                                // because PendingIntents that differ only in extras are treated as
                                // the same.
                                final int requestCode = RequestCodes.next();
                                final Playlist activePlaylist = playlist;

                                String title = audioItem.title;
                                // Prepares the later playback: the service is asked to play this
                                // position of this playlist, with the manager's action prefix and
                                // a PendingIntent that reloads the saved playlist file.
                                Intent serviceIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.PLAY",
                                        null, this, AudioService.class);
                                serviceIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", menuId);
                                serviceIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                                if (activePlaylist != null) {
                                    serviceIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID", activePlaylist.id);
                                }
                                serviceIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio71088_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    serviceIntent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", title);
                                }

                                Intent loadIntent = Radio71088_PlaylistManager.createLoadIntent(this, "Radio71088_playlist.json");
                                serviceIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent pending = PendingIntent.getService(this, requestCode, serviceIntent, 0);

                                if (pending != null) {
                                    // With a bound cache service the download is queued directly
                                    // along with the play intent. Otherwise the DOWNLOAD action
                                    // carries the same intent as AUTOPLAY_INTENT.
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(audioItem.uri, false, true, pending);
                                        break;
                                    }
                                    Intent downloadIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT", pending);
                                    startService(downloadIntent);
                                    break;
                                }
                                Toast.makeText(Radio71088.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;
                    }

                    case 12:
                    {
                        // Download
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Download only: the bound service is used when available, and
                                // otherwise the DOWNLOAD action with AUTOPLAY set to false.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                    return true;
                                }
                                intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        return true;
                    }

                    case 13:
                    {
                        // Cancel download
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(menuId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        return true;
                    }

                    // Both groups play the position through playTrack.
                    case 14:
                    case 15:
                        playTrack(menuId);
                        break;

                    // Pause here, and Stop in the next case, act only when the service plays this
                    // playlist and the position is its current track; otherwise the choice is
                    // ignored.
                    case 16:
                    {
                        // Pause
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent toggleIntent = new Intent(audioService.getPauseAction(),
                                    null, this,
                                    audioService.getClass());
                            startService(toggleIntent);
                            return true;
                        }
                        return true;
                    }

                    case 17:
                    {
                        // Stop
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stop = new Intent(audioService.getStopAction(),
                                    null, this,
                                    audioService.getClass());
                            startService(stop);
                            return true;
                        }
                        return true;
                    }

                    case 18:
                    {
                        // Resets the saved progress to 0. For the service's current track the
                        // player is reset as well; for other tracks only the cache record changes.
                        // The list is redrawn when anything changed.
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPlayer();
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(menuId), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(menuId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter a = recyclerView.getAdapter();
                                if (a != null) {
                                    a.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        return true;
                    }

                    case 19:
                    {
                        // Delete from cache
                        if (playlist != null) {
                            // Deletes the cached copy, through the bound service or through the
                            // DELETE action.
                            AudioItem audioItem = playlist.getItem(menuId);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteFromCache(audioItem.uri);
                                    return true;
                                }
                                intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        return true;
                    }

                    default:
                        return super.onContextItemSelected(item);
                }

                String eventName = getAnalyticsEventName();
                String actName = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio",
                        "Play",
                        "Radio71088");
                return true;
            }
        }

        return true;
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress shown while the info is fetched.
     * Their contents are set in onPrepareDialog, which runs on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView for onPrepareDialog and for saving the scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel end the showing state, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                return builder.create();
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Interrupt the AsyncTask
                        if (trackInfoTask != null) {
                            // Cancelling the progress stops the fetch and forgets the item, so no
                            // info dialog follows. Without a running task, the dialog just closes.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Radio71088.this.removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3:
            {
                // Start fetching the track info for the selected item.
                final AudioItem item = pendingItem;
                // Chooses the task by kind: live streams query stream info, asset items are read
                // from the app's assets, and everything else is fetched remotely. Each task
                // reports to showTrackInfo through its listener.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml skips the query and shows
                        // only its title and description.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoListener listener = new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }

                    pendingItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(StreamInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String source = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + source : source;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending fetch is dropped and the
                            // progress dialog removed. The post lets showDialog finish first.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio71088.this.removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[] { item.uri });
                    return;
                }

                // With no pending item there is nothing to fetch: the progress dialog is removed
                // after showDialog returns, and an error event is recorded.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Radio71088.this.removeDialog(3);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                break;
            }

            case 2:
                // Fills the dialog only while showingTrackInfo is set. Each optional section
                // (artist, album, year, the trackInfoShoutcast text and the description) shows its
                // heading, divider line and text together when its string is non-empty, and hides
                // all three otherwise. An empty title shows track_has_no_title.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View header = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        header = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        header = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        header = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        header = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // The saved scroll offset is applied after layout through post,
                                // and only when a description is shown.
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
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Request codes 1 to 3 are the sound kinds set by setTrackAsSound. On a grant, the pending
     * track position is set as that kind of sound; a denial does nothing. The pending values are
     * cleared on every path, including unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Handles the control bar buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                // Play hands the playlist to the service and plays its current index, or index 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(Radio71088.this.playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String eventName = getAnalyticsEventName();
                    String actName = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio",
                            "Play",
                            "Radio71088");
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
            } else if (id == R.id.prev || id == R.id.next) {
                // Skipping goes through the service when it plays this playlist. Otherwise only
                // the local current index moves and the list is redrawn, so nothing starts
                // playing.
                if (isPlaybackActive()) {
                    Intent intent = new Intent((id == R.id.prev) ? audioService.getPreviousAction() : audioService.getNextAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    if (id == R.id.prev) {
                        playlist.previous();
                    } else {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                    }
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode comes from the playlist, else from the service, else from the
                // default. The toggle alternates between SEQUENTIAL and SHUFFLE, and any mode
                // other than SEQUENTIAL counts as on.
                Playlist.ShuffleMode currentMode = playlist != null ? playlist.shuffleMode
                        : (audioService != null ? audioService.getShuffleMode() : getDefaultPlaylistMode());
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
                // cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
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
    }

    /**
     * Keeps or drops the share and refresh items according to their flags. refreshMenuItem is
     * reset each time so it never points into an old menu. If progress was requested while no menu
     * existed, it is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        refreshMenuItem = null;
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Shows the refresh progress if the menu item exists, otherwise remembers to do so later.
    private void updateRefreshMenu() {
        boolean show;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            show = false;
        } else {
            show = true;
        }
        startProgressWhenReady = show;
    }

    /**
     * Collapses the progress action view if the item exists, and cancels any deferred request to
     * show it.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here go to the superclass, and so do the shuffle items, because they leave
     * isHandled false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first, so the rebuilt list can return to it in
                // setupTrackList.
                savePlaylistState();
                refreshPlaylist();

                String eventName = getAnalyticsEventName();
                String actName = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio",
                        "Refresh",
                        "Radio71088");
                Analytics.trackEvent("Radio",
                        "Refresh"
                        , null);
                isHandled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(Radio71088.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;
            case R.id.share:
                String shareBody = "";
                // The share text prefers the service's now-playing text and shareable uri, for
                // example "Station One" followed by its uri. Without a service track it describes
                // the playlist's current item, and with neither it uses the theme label.
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to, name);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.hasShareableUri()) {
                        if (shareBody.length() > 0) {
                            shareBody += " ";
                        }
                        shareBody += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareBody = describeNowPlaying(playlist.getCurrentItem());
                }
                if (shareBody.length() == 0) {
                    shareBody = getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");

                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(sharingIntent);
                isHandled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
        }

        if (!isHandled) {
            // Let the base class handle it
            if (super.onOptionsItemSelected(item)) {
                isHandled = true;
            }
        }

        return isHandled;
    }

    /**
     * Saves the info dialog's contents and flags, the refresh flags and the status text for
     * onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows. Otherwise no
        // offset is written, and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * The manager saves its static current playlist, so the field is placed there before the SAVE
     * action starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio71088.PlaylistManager.action.SAVE", null,
                this, Radio71088_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio71088_playlist.json");
        Radio71088_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Cancels a running info fetch and drops the service reference before the superclass tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * From API 23 on, writing system settings needs an explicit user grant, checked with
     * Settings.System.canWrite; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns false only for PHONE_TYPE_NONE; a missing TelephonyManager counts as capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            if (mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }

        return true;
    }

    /**
     * A named preference file shared by any code that uses the same name, unlike getPreferences,
     * which is private to this activity class. The shuffle and repeat choices are stored here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
    }
}
