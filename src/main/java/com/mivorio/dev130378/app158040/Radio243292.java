/*
 * Runs a radio station list screen: it builds or loads a playlist of stations, shows it in a
 * RecyclerView, and drives playback through a bound AudioService by handing it the playlist and
 * sending it play, pause, stop, previous and next actions. A separate playlist manager service
 * loads, expands and saves the playlist in the background and reports back through local
 * broadcasts; the receiver then replaces this screen's playlist and resynchronises it with the one
 * the player holds. Services are bound and receivers registered in onStart and released in onStop,
 * so every callback shares the playlist, the service references and the cached views. Context menu
 * actions set a station as ringtone, notification or alarm sound after write settings and storage
 * permission prompts, share it, manage cached downloads, or fetch track details. That fetch runs
 * through a progress dialog whose preparation starts an async task, and the task's callback fills
 * the fields the track info dialog reads.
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
 * Receives its own control bar clicks, plus row taps and row context menu requests from
 * AudioListAdapter, which updateListAdapter builds with this activity as both listener arguments.
 */
public class Radio243292 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackMenuListener {

    /**
     * Name given to every playlist this screen builds with PlaylistExpander, both for
     * resource-built playlists in onCreate and for the placeholder handed to the manager before an
     * expand.
     */
    private static final String playlistId = "Radio243292/radio_playlist_158040_130378_243292";

    /**
     * Managed dialog id for the track details dialog; MetadataCallback passes the literal 2, so
     * this value and that call must change together.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Managed dialog id for the spinner shown while details are fetched; MetadataCallback removes
     * it with the literal 3, which has to stay equal to this value.
     */
    private static final int DIALOG_PROGRESS = 3;

    private static boolean enabledByDefault = true;

    /**
     * Static, so one helper serves every instance of this screen; here it only answers
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

    /**
     * Bundle keys from here through BUNDLE_STATUS_TEXT are written in onSaveInstanceState and read
     * back in onCreate, so each key must be used with the same value type in both places.
     */
    private static final String BUNDLE_LAST_BAD_7HTML = "LastBad7Html";

    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    private static final String BUNDLE_START_PROGRESS_READY = "StartProgressWhenActionReady";

    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * Keys in this activity's private preferences, written by savePlaybackState; only the list
     * index is read back, by updateListAdapter, to restore the scroll position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";

    private static final String PREF_PLAYER_STATE = "playerState";

    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Request code for the system write settings screen; onActivityResult matches it, and it is
     * kept apart from the permission codes 1 to 3 below.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Each of these three values is at once the runtime permission request code, the stored
     * pendingPermissionType and the context menu group id: onCreateTrackMenu adds groups 1, 2 and
     * 3, onContextItemSelected passes the same numbers on, and onRequestPermissionsResult switches
     * on them.
     */
    private static final int REQUEST_WRITE_RINGTONE = 1;

    private static final int REQUEST_WRITE_NOTIFICATION = 2;

    private static final int REQUEST_WRITE_ALARM = 3;

    /**
     * Playlist folder value meaning no folder: onPrepareDialog prefixes an asset path with the
     * folder only when the folder differs from this.
     */
    private static final String NO_FOLDER = "";

    /**
     * -1 marks the accent colour as not yet resolved; onCreate fills it from ThemeColors, and both
     * share fallbacks pass it to ThemeColors.getLabel.
     */
    int accentColor = -1;

    /**
     * Ringtone request waiting on a permission answer, with -1 in both fields meaning none. Both
     * are set before any prompt and read when the answer arrives; the grant, denial, negative
     * button and cancel paths reset both to -1.
     */
    private int pendingPermissionType = -1;

    private int pendingPermissionTrack = -1;

    private PlayerType streamingMode = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * existing toast.
     */
    private Toast toast = null;

    /**
     * Tint applied by applyThemeColor to the play, pause and stop icons and to the title and time
     * texts; it keeps this initial value only when the swatch is -1 and the toolbar theme
     * attribute does not resolve.
     */
    private int toolbarColor = -536870913;

    /**
     * Derived from toolbarColor in applyThemeColor through the toolbar theme's secondary text
     * colour.
     */
    private int toolbarTextColor = -536870913;

    /**
     * serviceBound turns true only in onServiceConnected, while serviceStarted turns true as soon
     * as a bind is requested; onStart binds only when both are false and onStop unbinds when
     * either is true, which together keep one binding per start.
     */
    private boolean serviceBound = false;

    private boolean serviceStarted = false;

    /**
     * While the ringtone, notification and alarm switches are false, onCreateTrackMenu leaves
     * those entries out and onContextItemSelected ignores their groups.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    /**
     * shareEnabled governs the Share entry in each row's context menu; shareVisible governs the
     * toolbar share action in onCreateOptionsMenu.
     */
    private boolean shareEnabled = true;

    private boolean shareVisible = true;

    /**
     * Flipped on every blinker tick and used as the next visibility of the time text, so the text
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Bound to the thread that constructs the activity; showTrackInfo and onPrepareDialog post
     * dialog and toast work through it.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen shows. Manager broadcasts replace it wholesale, and
     * onServiceConnected may swap in the service's own object, after which both sides share one
     * instance.
     */
    private Playlist playlist;

    /**
     * Row to start on launch, read from the AutoPlayTrack extra only on a fresh start; -1 means
     * none. Whichever of onServiceConnected or updateListAdapter first runs with both a playlist
     * and a service consumes it and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Request to start row 0 on launch; onCreate resets it to false, and the same two places
     * consume it after autoPlayTrack.
     */
    private boolean autoPlayPending = false;

    private AudioService audioService;

    /**
     * Holds the boolean bindService returned, so onStop unbinds only when the bind call succeeded.
     */
    private boolean cacheBound;

    private AudioCacheService audioCacheService;

    private AsyncLoader pendingLoad;

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    private SeekBar seekBar;

    private TextView titleView;

    private TextView timeCurrentView;

    /**
     * Cache reconciliation started each time the cache service connects; onStop cancels it.
     */
    private CacheSyncTask infoTask;

    /**
     * Each blinker tick toggles the time text between VISIBLE and INVISIBLE. It is started when
     * playback pauses and stopped on play, prepare and stop, where the text is also forced visible
     * again because the blink can stop on the hidden phase.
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
     * All three receivers are registered and unregistered through this one instance, so they only
     * see broadcasts sent within this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Refresh action from the options menu; null before the menu is built or when the menu dropped
     * it, in which case showRefreshItem defers its work.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers that refresh progress was asked for before the menu existed; onCreateOptionsMenu
     * replays the request, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh item; only expandable playlists set it.
     */
    private boolean needRefreshAction;

    /**
     * True when the resource arrays describe a playlist the manager must expand. It decides
     * between loading through the manager and building in onCreate, and whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so onCreate can
     * restore it after recreation.
     */
    private String statusText;

    private boolean retainingInstance;

    private int lastRotation = -1;

    /**
     * Control bar background from onToolbarSwatchReady; only recorded when the swatch is not -1.
     */
    private int swatchColor;

    /**
     * True from the moment track details are ready until the user closes the dialog with OK or
     * cancel. It is saved across recreation, where it also makes onCreate load the playlist with a
     * max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Content view of the track details dialog: inflated in onCreateDialog, filled in
     * onPrepareDialog, and read for its scroll position in onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the details text; captured in onSaveInstanceState while the dialog shows,
     * applied after layout in onPrepareDialog, and reset to 0 for each new dialog.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings hold what the details dialog shows. showTrackInfo or MetadataCallback
     * fills them, and a null or empty value hides that section together with its heading and
     * divider.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose details are being fetched. onContextItemSelected sets it before showing the
     * progress dialog, whose preparation reads it; it is saved so a restored activity knows a
     * fetch was under way.
     */
    AudioItem pendingItem;

    /**
     * Fetch task started by the progress dialog; cancelling that dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask currentTask;

    /**
     * Set by TrackInfoListener.onError for statuses -1 and -3 and saved across recreation.
     * isNewTrackInfo compares an item uri against it, and on a match onPrepareDialog shows empty
     * stream details without starting a fetch. Volatile, so a write made on another thread is seen
     * by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text. With a title, non-empty metadata follows in parentheses in album,
     * artist, year order: title "T", album "Al" and year "Y" give "T (Al, Y)". A shareable link is
     * appended after a space. Without a title only the URL is used, and both metadata and link
     * suffix are skipped. A null item gives an empty string.
     */
    private String formatTrackLabel(AudioItem audioTrack) {
        String trackLabel = "";
        if (audioTrack != null) {
            String title = audioTrack.title;
            if (title == null || title.length() <= 0) {
                if (audioTrack.uri != null && audioTrack.uri.length() > 0) {
                    trackLabel = audioTrack.uri;
                }
            } else {
                trackLabel = title;
                String album = audioTrack.album;
                String artist = audioTrack.artist;
                String year = audioTrack.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // Example: title "T", artist "Ar" and year "Y" with no album give "T (Ar, Y)";
                    // an artist alone gives "T (Ar)".
                    trackLabel += " (";
                    if (hasAlbum) {
                        trackLabel += album;
                        if (hasArtist) {
                            trackLabel += ", " + artist;
                        }
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackLabel += artist;
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasYear) {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                }
                if (audioTrack.hasShareableUri()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += audioTrack.uri;
                }
            }
        }
        // The label is wrapped in the listening_to string. An empty label returns "" without
        // formatting, and both share callers then fall back to the accent colour label.
        return trackLabel.length() > 0 ? getString(com.mivorio.dev130378.app158040.R.string.listening_to, trackLabel) : "";
    }

    /**
     * Null never counts as new; any other uri counts as new unless it equals the value last stored
     * in lastBadHtml.
     */
    private boolean isNewTrackInfo(String trackURL) {
        return (trackURL != null && !trackURL.equals(lastBadHtml));
    }

    /**
     * Stores the pending fields first because the permission answer arrives later, in
     * onRequestPermissionsResult, which needs the row. With the permission already granted the
     * sound is set at once and the pending state cleared; a type outside 1 to 3 then does nothing.
     */
    private void requestRingtonePermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial an explanation dialog comes first; its OK button issues the
            // request and every other outcome drops the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(com.mivorio.dev130378.app158040.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, so
                                        // onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm apart.
                                        ActivityCompat.requestPermissions(Radio243292.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // On a first request, or once the user has chosen not to be asked again, the
                // request goes straight out with the type as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case REQUEST_WRITE_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds.
     * The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the latter makes it expand from resources. Callers pass 24 hours, 1000 * 60 * 60 * 24 =
     * 86,400,000, or 0 when track details are being restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio243292.PlaylistManager.action.LOAD", null,
                this, Radio243292_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio243292_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /** The fetch is over once its progress dialog is gone: no task or item is pending any more. */
    void dismissProgress() {
        currentTask = null;
        pendingItem = null;
    }

    /** A new track info dialog opens scrolled to the top. */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Called by TrackInfoListener and by onPrepareDialog; the fetch state is cleared at once, but
     * all dialog work is posted to the handler so it runs on the activity's thread in posting
     * order.
     */
    private void showTrackInfo(final AudioItem audioTrack, final StreamInfo info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismiss, so onCreateDialog builds the progress
                    // dialog afresh the next time it is shown.
                    removeDialog(DIALOG_PROGRESS);
                    trackInfoShoutcast = "";
                    // Stream statistics are shown only for a real result; the empty instance is
                    // compared by reference. Example title: station "S" with song "X" becomes S,
                    // two line separators, then X.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = audioTrack.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = audioTrack.title;
                        }
                        // A nonzero streamStatus reads as online; the listener, peak, maximum and
                        // bitrate lines follow, each after a line separator.
                        trackInfoShoutcast = getString(info.streamStatus != 0 ? com.mivorio.dev130378.app158040.R.string.metadata_status_online : com.mivorio.dev130378.app158040.R.string.metadata_status_offline);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(com.mivorio.dev130378.app158040.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(com.mivorio.dev130378.app158040.R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(com.mivorio.dev130378.app158040.R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(com.mivorio.dev130378.app158040.R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = audioTrack.title;
                    }
                    // Artist, album and year are cleared, so their sections hide for streams; the
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioTrack.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label records whether this uri matched the value last stored
                    // as bad.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfo(audioTrack.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing with
     * back or by touching outside the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system page for this package's
     * write settings grant, and onActivityResult picks the flow up under REQUEST_WRITE_SETTINGS
     * with the stored type and row.
     */
    private void canWriteSettingsPermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        showPermissionDialog(getString(com.mivorio.dev130378.app158040.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app158040"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    // Keeps the service's current track and state when a reloaded playlist replaces the one it plays
    private void syncWithServicePlaylist(Playlist loaded) {
        // Without a service or a loaded list nothing happens. When the service holds no playlist,
        // the loaded one is simply handed over.
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // If the service plays something other than this screen's old list, it keeps that
                // list unless it isSameAs the loaded one.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(loaded)) {
                        return;
                    }
                    // The service's own index is trusted only if it points at the item the service
                    // reports as current; otherwise the item is looked up in the loaded list,
                    // first as an item and then by uri, and -1 results when nothing matches.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the loaded list, leaves the loaded list's
                    // current index as it is.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Copying the playback state keeps the play and pause display right after the
                // swap.
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio243292.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * -1 means no complement colour was supplied: the tint is then the toolbar theme's text
     * colour, and if the theme attribute does not resolve, the previous toolbarColor stays.
     */
    private void applyThemeColor(int swatch) {
        if (swatch == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, com.mivorio.dev130378.app158040.R.attr.toolbar_theme);
            if (themeId != 0) {
                Context styleId = ThemeUtils.getThemedContext(this, themeId);
                swatch = ThemeUtils.getTextColor(styleId);
                toolbarColor = swatch;
            }
        } else {
            toolbarColor = swatch;
        }
        // The text colour defaults to the tint and is refined from the themed context's secondary
        // text colour when the theme resolves.
        toolbarTextColor = toolbarColor;
        int themeId = ThemeUtils.resolveAttribute(this, com.mivorio.dev130378.app158040.R.attr.toolbar_theme);
        if (themeId != 0) {
            Context styleId = ThemeUtils.getThemedContext(this, themeId);
            toolbarTextColor = ThemeUtils.getSecondaryTextColor(styleId, toolbarColor);
        }
        // Each control is looked up on every call and skipped when the inflated controls layout
        // lacks it.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(toolbarColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
     * then phone capability for the ringtone type only, so notification and alarm sounds pass
     * without a phone. Each failure ends in a long toast. The work itself goes to
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName throws for anything but the three RingtoneManager
                        // constants, which are the only types the callers in this file pass.
                        Toast.makeText(this, getString(com.mivorio.dev130378.app158040.R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(Radio243292.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", type);
                        Radio243292.this.startService(intent);
                    } else {
                        Toast.makeText(this, com.mivorio.dev130378.app158040.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev130378.app158040.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev130378.app158040.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.mivorio.dev130378.app158040.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily; onStop does not clear this cache, unlike titleView.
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
     * The playlist cursor moves first even when nothing plays. The item comes from the adapter, so
     * with no adapter, no item at that row or no connected service, playback does not start.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            final Intent serviceIntent;
            if (audioService != null) {
                // The service gets this screen's playlist and the row through a start intent, so
                // playback continues after the activity later unbinds.
                audioService.setPlaylist(playlist);
                // Player type 3 is the value every hand-off to the service in this file uses.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                // Clearing the cached title view makes refreshPlaybackUi reread the now playing
                // text, since it only sets the title when titleView is null.
                titleView = null;
                // With no live binding, bind again and let onServiceConnected refresh; otherwise
                // refresh now.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is recorded before the view lookup, so it is saved even when the layout has no
     * title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The manager service builds the playlist from the resource arrays. A placeholder playlist
     * with the name, automatic source, current shuffle mode, repeat off and the class name as id
     * is handed over through the static setCurrentPlaylist before the EXPAND intent starts, and
     * the manager saves the result. Repeat is reset here, but PlaylistManagerReceiver reapplies
     * the old repeat mode when PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio243292.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio243292_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = playlistId;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio243292_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev130378.app158040.R.array.Radio243292_track_files);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev130378.app158040.R.array.Radio243292_track_titles);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev130378.app158040.R.array.Radio243292_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev130378.app158040.R.array.Radio243292_track_types);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio243292_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshItem();
    }

    /**
     * The adapter is created once, with this activity as both the item click and the track menu
     * listener, and later playlists are swapped into it.
     */
    private void updateListAdapter() {
        if (recyclerView != null) {
            AudioListAdapter adapter = null;
            if (recyclerView.getAdapter() == null) {
                int rowLayout = com.mivorio.dev130378.app158040.R.layout.audio_list_row_radio243292;
                adapter = new AudioListAdapter(Radio243292.this, this, this, playlist, rowLayout);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the scroll saved by savePlaybackState; with nothing saved the list starts
            // at row 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            // A launch auto-play request runs only once a playlist and a service both exist, and
            // only when the service is active or paused on a different playlist. The request is
            // cleared either way, so it is tried at most once: with autoPlayTrack 2 and the
            // service paused on this same playlist, nothing plays and the request is dropped.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isActive() || (audioService.isPaused() && !isSame)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isActive() || (audioService.isPaused() && !isSame)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * A named file that any activity opening the same name shares, unlike getPreferences, which is
     * private to this activity; it holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app158040.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of preference: this screen's playlist, then the service, then SEQUENTIAL when neither
     * supplies a mode.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
        }
        if (shuffleMode == null) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist, which may be the same
     * object, then persists the enum name with a synchronous commit. Null text, as the options
     * menu passes, skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service takes the mode through its setter and this screen's playlist through the field;
     * the enum name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible or the list is
     * empty, plus the playlist's playback state and current index when a playlist exists. Nothing
     * is saved before onCreate sets the layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when this screen's playlist isSameAs the one the service holds; most playback UI
     * and every playback broadcast are gated on it.
     */
    private boolean isActivePlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 there is no write settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing telephony service counts as a phone; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasPhone() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view; when the menu is not built yet, the request waits in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        boolean wait = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            wait = false;
        }
        startProgressWhenReady = wait;
    }

    /**
     * Also drops any deferred request, so a rebuilt menu will not show progress again.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this screen's playlist. The title is filled only when
     * no title view is cached, the time shows the service position or 0:00 for -1, and while
     * playing the ticker is removed before being posted so only one one-second chain runs.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isActivePlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressTicker);
                        timeCurrentView.postDelayed(progressTicker, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands this screen's playlist to the manager through the static setter and starts SAVE into
     * the same JSON file loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio243292.PlaylistManager.action.SAVE", null,
                this, Radio243292_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio243292_playlist.json");
        Radio243292_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored; any other row plays through
     * playTrack and is logged.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio243292");
    }

    // Group ids are handled in onContextItemSelected
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position, which onContextItemSelected reads back to find
        // the track. An invalid position gets an empty menu; the details entry, group 6, appears
        // only when the row has an item, and the ringtone entry also needs a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.mivorio.dev130378.app158040.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev130378.app158040.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, com.mivorio.dev130378.app158040.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, com.mivorio.dev130378.app158040.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, com.mivorio.dev130378.app158040.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, com.mivorio.dev130378.app158040.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio243292_activity_title);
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
        return getResources().getStringArray(com.mivorio.dev130378.app158040.R.array.activity_000_classes);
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
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs when the user returns from the system write settings page. With the grant present and a
     * request still pending, the flow continues into the storage permission step; without the
     * grant the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons by view id; other ids fall to the default case and do
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                default:
                    break;
                case R.id.play:
                    // Play hands this screen's playlist to the service and starts its current row,
                    // or row 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio243292");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // Previous and next go to the service only when it plays this playlist;
                    // otherwise only the playlist's own cursor moves and the list is redrawn to
                    // show it, with nothing played.
                    if (isActivePlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, com.mivorio.dev130378.app158040.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isActivePlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, com.mivorio.dev130378.app158040.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                    // SEQUENTIAL.
                    Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev130378.app158040.R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev130378.app158040.R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist
                    // or null mode counts as OFF, so the first tap then selects ONE_TRACK.
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev130378.app158040.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev130378.app158040.R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev130378.app158040.R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The item id carries the row position and the group id the action. A group case that breaks
     * out of the switch still returns true below, so disabled or failed actions are consumed; only
     * unknown groups and id -1 reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        // Each sound type first needs the write settings grant, then the storage
                        // permission; without the grant the settings prompt runs, and the storage
                        // step follows from onActivityResult.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(1, itemId);
                                return true;
                            }
                            canWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(2, itemId);
                                return true;
                            }
                            canWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(3, itemId);
                                return true;
                            }
                            canWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        // Shares the row through an ACTION_SEND text intent; the text is the
                        // formatted label, or listening_to with the accent colour label when the
                        // label is empty.
                        if (shareEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    String trackLabel = formatTrackLabel(selected);
                                    String messageText = trackLabel.length() == 0
                                            ? getString(com.mivorio.dev130378.app158040.R.string.listening_to,
                                            ThemeColors.getLabel(this, accentColor)) : trackLabel;
                                    intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                                } else {
                                    Toast.makeText(this, com.mivorio.dev130378.app158040.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, com.mivorio.dev130378.app158040.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    // Download then play: the play request is wrapped in a PendingIntent handed to
                    // the cache download as its autoplay intent. It carries the row, player type,
                    // playlist id, manager action prefix, title and a nested PendingIntent that
                    // reloads the playlist file.
                    case 11:
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                // Each PendingIntent takes its own RequestCodes.next() code, so
                                // neither is matched to an existing PendingIntent whose extras
                                // would be reused.
                                int requestCode = RequestCodes.next();
                                Playlist p = playlist;
                                String title = selected.title;
                                Intent playIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                                if (p != null) {
                                    playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID", p.id);
                                }
                                playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio243292_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio243292_PlaylistManager.createLoadIntent(this, "Radio243292_playlist.json");
                                playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    // The bound cache service is used directly when connected;
                                    // otherwise a DOWNLOAD start intent carries the same uri and
                                    // autoplay intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(selected.uri, false, true, service);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT", service);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio243292");
                                    return true;
                                }
                                // Reached only when PendingIntent.getService returns null; the
                                // failure is still reported as handled.
                                Toast.makeText(this, com.mivorio.dev130378.app158040.R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    // Download only: the same choice between bound service and start intent, with
                    // autoplay false.
                    case 12:
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selected.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break;
                    // Cancel needs the bound cache service; without it the action falls through
                    // and is merely consumed.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                audioCacheService.cancelDownload(selected.uri);
                                return true;
                            }
                        }
                        break;
                    // Both play groups start the row through playTrack and log it as a tap does.
                    case 14:
                    case 15:
                        playTrack(itemId);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio243292");
                        return true;
                    // Pause and stop apply only to the row the service is currently playing from
                    // this playlist.
                    case 16:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    // Reset sets the stored progress for the row's uri to 0 in the cache service
                    // and, when the row is the one playing, also resets the player. The list
                    // redraws only when something changed and an adapter exists.
                    case 18:
                        if (audioService != null && playlist != null) {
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
                        break;
                    // Deletes the row's cached file through the bound service or a DELETE start
                    // intent.
                    case 19:
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteFromCache(selected.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", selected.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingItem = selected;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: the layout and control bar come first so later lookups find views, saved
     * state is restored before the playlist is requested because it changes the load age, and
     * colours are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev130378.app158040.R.string.Radio243292_activity_title);
        // The control bar is a ViewStub inflated with the radio controls layout; -1 is View.NO_ID,
        // which leaves the inflated root with its own id.
        ViewStub musicControls = (ViewStub) findViewById(com.mivorio.dev130378.app158040.R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(com.mivorio.dev130378.app158040.R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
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
        // The layout must contain the recycler view; the calls below assume it.
        recyclerView = (RecyclerView) findViewById(com.mivorio.dev130378.app158040.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ThemeColors.getAccentColor(this);
        }
        // restoringTrackInfo becomes true when a details dialog was showing or a fetch was pending
        // before recreation.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_7HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            // Restores the title text; later service broadcasts may replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreation after rotation does not
        // auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading, as after a recreation during a load, no new request
        // is made and its broadcast will deliver the playlist.
        if (!Radio243292_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.mivorio.dev130378.app158040.R.array.Radio243292_track_types,
                    com.mivorio.dev130378.app158040.R.array.Radio243292_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Playlist age limit: 0 while track details are being restored, otherwise 24
                // hours, 1000 * 60 * 60 * 24 = 86,400,000 ms.
                long age = (showingTrackInfo || restoringTrackInfo) ? 0 : (1000 * 60 * 60) * 24;
                loadPlaylist(age);
            } else {
                // Non-expandable playlists are built right here from the four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = playlistId;
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        com.mivorio.dev130378.app158040.R.array.Radio243292_track_files,
                        com.mivorio.dev130378.app158040.R.array.Radio243292_track_titles,
                        com.mivorio.dev130378.app158040.R.array.Radio243292_track_descriptions,
                        com.mivorio.dev130378.app158040.R.array.Radio243292_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getCurrentShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                updateListAdapter();
            }
        } else {
            // Flags are recomputed only on a fresh start; after recreation they came from the
            // bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.mivorio.dev130378.app158040.R.array.Radio243292_track_types,
                        com.mivorio.dev130378.app158040.R.array.Radio243292_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand still running shows refresh progress, deferred if the menu is not built
            // yet.
            if (Radio243292_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(com.mivorio.dev130378.app158040.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColor take the tint from the toolbar theme until onToolbarSwatchReady
        // supplies a complement.
        applyThemeColor(-1);
    }

    /**
     * Builds each managed dialog once per id; the content is set in onPrepareDialog, which runs on
     * every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev130378.app158040.R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev130378.app158040.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }
            case DIALOG_PROGRESS: {
                final ProgressDialog dialog = new ProgressDialog(this);
                String message = getString(com.mivorio.dev130378.app158040.R.string.getting_track_info);
                dialog.setMessage(message);
                dialog.setIndeterminate(true);
                // Cancelling with back cancels a running fetch with interruption allowed, clears
                // the fetch state and removes the dialog, so the next request builds a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is forced into the toolbar when visible and removed otherwise. The refresh item stays
     * only for expandable playlists, and a progress request made before the menu existed is
     * replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev130378.app158040.R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(com.mivorio.dev130378.app158040.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.mivorio.dev130378.app158040.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev130378.app158040.R.id.share);
        }
        if (needRefreshAction) {
            MenuItem refreshItem = menu.findItem(R.id.refresh);
            refreshMenuItem = refreshItem;
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the ad into the same content layout onCreate uses, after the superclass handles the
     * delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any details fetch and clears the fetch state and service reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled decides whether the superclass also sees the item. The shuffle cases leave it false,
     * so after changing the mode the item also goes to the superclass, and the repeat cases pass
     * to the superclass when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Saves scroll and playback state before the expand replaces the playlist.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio243292");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                // Prefers what the service reports: its now playing text, unless empty or the
                // no_track placeholder, wrapped in listening_to, then the current item's shareable
                // uri, after a space when text precedes it. Without a service track it falls back
                // to the playlist's current row through formatTrackLabel.
                String trackLabel = "";
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, name);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }
                        trackLabel += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    trackLabel = formatTrackLabel(item2);
                }
                String messageText = trackLabel;
                // With nothing else to share, the message becomes listening_to with
                // ThemeColors.getLabel(this, accentColor).
                if (messageText.length() == 0) {
                    messageText = getString(com.mivorio.dev130378.app158040.R.string.listening_to,
                            ThemeColors.getLabel(this, accentColor));
                }
                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Reported as handled even with no service connected.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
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
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        return true;
    }

    /**
     * Saves scroll and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog, after onCreateDialog. For the details dialog it fills the content
     * from the trackInfo fields; for the progress dialog it starts the fetch, so showing that
     * dialog is what triggers the network or asset read.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled unless the showing flag is set and the content view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleText = (TextView) trackInfoView.findViewById(com.mivorio.dev130378.app158040.R.id.title_text);
                    if (titleText != null) {
                        String dialogTitle = trackInfoTitle;
                        // An empty or missing title shows the track_has_no_title string.
                        if (dialogTitle == null || dialogTitle.length() <= 0)
                            dialogTitle = getString(com.mivorio.dev130378.app158040.R.string.track_has_no_title);
                        titleText.setText(dialogTitle);
                    }
                    final View artistHeading = trackInfoView.findViewById(com.mivorio.dev130378.app158040.R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(com.mivorio.dev130378.app158040.R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(com.mivorio.dev130378.app158040.R.id.artist_text);
                    // Each section here, artist, album, year, stream statistics and description,
                    // shows heading, divider and text together when its value is non-empty and
                    // hides all three with GONE otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = trackInfoView.findViewById(com.mivorio.dev130378.app158040.R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(com.mivorio.dev130378.app158040.R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(com.mivorio.dev130378.app158040.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(com.mivorio.dev130378.app158040.R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(com.mivorio.dev130378.app158040.R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(com.mivorio.dev130378.app158040.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev130378.app158040.R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev130378.app158040.R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(com.mivorio.dev130378.app158040.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev130378.app158040.R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(com.mivorio.dev130378.app158040.R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(com.mivorio.dev130378.app158040.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll is applied in a posted runnable so it runs after
                            // the dialog lays out the text; it is only restored when a description
                            // exists.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev130378.app158040.R.id.scrollview);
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
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            // Live streams whose uri is not the one marked bad fetch stream statistics, and a
            // marked uri shows empty stream details at once. Other items read embedded metadata
            // from an asset or a remote uri, and a null pending item posts an error toast.
            case DIALOG_PROGRESS: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfo(item.uri)) {
                            pendingItem = item;
                            final TrackInfoListener listener = new TrackInfoListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            currentTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        final MetadataCallback callback = new MetadataCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            currentTask = assetInfoTask;
                            try {
                                String assetPath = item.uri;
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
                                // null folder or NO_FOLDER opens the uri as is.
                                if (playlist != null && playlist.folder != null && !NO_FOLDER.equals(playlist.folder))
                                    assetPath = playlist.folder + "/" + assetPath;
                                final AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new ErrorInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            currentTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(
                                new ToastErrorRunnable(this));
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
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
     * Request codes are the ringtone types 1 to 3. A grant sets the sound for the stored row; a
     * denial, or the empty result arrays given when the request is interrupted, does nothing. The
     * pending state is cleared on every path, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
     * Only expandable playlists are refreshed on return: an EXPANDED status from the manager runs
     * a new expand and SAVED reloads the file with the 24 hour age limit; other statuses do
     * nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio243292_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = (1000 * 60 * 60) * 24;
                loadPlaylist(maxAge);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is stored only when set, so onCreate treats its presence as a fetch in progress.
     * The scroll position is read from the live dialog only while it shows; otherwise no scroll
     * key is written and restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(BUNDLE_LAST_BAD_7HTML, lastBadHtml);
        savedInstanceState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(com.mivorio.dev130378.app158040.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(BUNDLE_START_PROGRESS_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Binds, without starting, the audio and cache services and registers the three local
     * receivers, each guarded so a second onStart without onStop does nothing; onStop reverses
     * every step. The UI then refreshes from whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamingMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // The START action with player type 3 binds the audio service, and BIND_AUTO_CREATE
            // creates it if needed.
            Intent intent = new Intent("com.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Playback state, now playing text, position, track change and error broadcasts all go
            // to AudioServiceReceiver.
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            // Result and error broadcasts of SetRingtoneService.
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            // Manager results for this screen's playlist: loaded, not loaded, saved, expanded and
            // error.
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158040.Radio243292.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.Radio243292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.Radio243292.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.Radio243292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.Radio243292.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, then cancels cache sync,
     * unbinds both services, unregisters every receiver and clears the cached title and seek
     * views, so the next onStart starts from scratch. Refresh progress is collapsed and forgotten.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio243292_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // serviceStarted alone also counts, since a bind may have been requested before its
        // connection arrived.
        if (serviceBound || serviceStarted) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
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
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * A -1 swatch leaves the control bar background alone; the complement goes to applyThemeColor,
     * where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int complement) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout allControls = (LinearLayout) findViewById(com.mivorio.dev130378.app158040.R.id.music_controls);
            if (allControls != null) {
                allControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(complement);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev130378.app158040.R.layout.audio_main);
    }

    /**
     * Exactly one of play and pause is visible: pause only while the service plays this screen's
     * playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean active = isPlaying && isActivePlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Connection for the audio service binding. On connect it refreshes the UI, starts the pause
     * blink if this playlist is paused, settles which playlist object both sides use and runs any
     * pending launch auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isActivePlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // An empty service takes this screen's playlist. A service already holding the same
            // playlist gives its own object to this screen and the adapter, so cursor and state
            // changes are shared. A service on a different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(p)) {
                    playlist = p;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // Unlike updateListAdapter, this path plays the requested row without checking the
                // service state. It only runs when a playlist already exists; otherwise
                // updateListAdapter handles the request later.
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

        // Only the flag drops; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at its data files, and CacheSyncTask reconciles
     * cached entries with this playlist in the background; a disconnect only clears the flag and
     * the pending load.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.prefetch("Radio243292_cache.dat");

            infoTask = new CacheSyncTask();
            infoTask.activity = Radio243292.this;
            infoTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoad = null;
        }
    };

    /**
     * Updates the seek bar and time text once a second from the service position. It reschedules
     * itself only while the service is playing, so a pause or stop ends the chain and
     * refreshPlaybackUi restarts it. A -1 position shows 0:00.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            AudioService service = audioService;
            if (service != null) {
                if (seekBar != null) {
                    int position = service.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    int position = service.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        timeCurrentView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache service's record of each playlist uri with the files present and the
     * player's state off the UI thread, and redraws the list when anything changed. activity must
     * be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio243292 activity;

        @Override
        protected final Object doInBackground(Object[] oArray) {
            boolean changed = false;
            final Playlist list = activity.playlist;
            if (list != null && activity.audioCacheService != null) {
                // onWifi holds NetworkState.isAvailable and online holds isDownloadAllowed; cached
                // files are kept only while the former is true, and queued downloads start only
                // while the latter is.
                boolean onWifi = NetworkState.isAvailable();
                boolean online = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When this playlist is not the service's, the current track is the empty
                    // item, so no row counts as current.
                    boolean activePlaylist = list.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = list.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked per track so the cancel in onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = list.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            boolean isCurrentTrack = trackItem.isSameAs(currentTrack);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                boolean keep = false;
                                // A row marked cached keeps the mark only while the network is
                                // available and its file name is non-empty and names a file
                                // present in the cache path; otherwise the mark is cleared.
                                // Example: a cached row whose file "x.mp3" is missing on disk
                                // loses the flag and sets changed.
                                if (cacheItem.cached) {
                                    String filename = cacheItem.fileName;
                                    keep = onWifi && activity.audioCacheService != null && filename != null && filename.length() > 0 && new File(activity.audioCacheService.getCachedPath(filename)).exists();
                                    if (!keep) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    keep = onWifi;
                                    if (keep) {
                                        String filename = cacheItem.fileName;
                                        keep = activity.audioCacheService != null && filename != null && filename.length() > 0 && new File(activity.audioCacheService.getCachedPath(filename)).exists();
                                    }
                                    if (keep) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED rows start downloading when downloads are allowed,
                                // skipping live streams and items that are not downloadable.
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(trackItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!activePlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (activePlaylist && isCurrentTrack) {
                                boolean playing = activity.audioService.isPlaying();
                                if (playing) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service connection only the file checks run, with no player state
                    // marks.
                    int trackCount = list.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = list.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                boolean keep = false;
                                if (cacheItem.cached) {
                                    String filename = cacheItem.fileName;
                                    keep = onWifi && activity.audioCacheService != null && filename != null && filename.length() > 0 && new File(activity.audioCacheService.getCachedPath(filename)).exists();
                                    if (!keep) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    keep = onWifi;
                                    if (keep) {
                                        String filename = cacheItem.fileName;
                                        keep = activity.audioCacheService != null && filename != null && filename.length() > 0 && new File(activity.audioCacheService.getCachedPath(filename)).exists();
                                    }
                                    if (keep) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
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
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; a cancelled run or no change leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object oResult) {
            boolean changed = ((Boolean) oResult).booleanValue();
            if (!isCancelled()) {
                if (changed) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the control bar and list, but only while the service plays
     * this screen's playlist; otherwise each broadcast is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isActivePlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant: Enum.valueOf
                // throws for any other name and for null.
                AudioService.PlaybackState enumState = AudioService.PlaybackState.valueOf(state);
                switch (enumState) {
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Playing refreshes time and ticker, shows pause, and stops the blink with the
                    // time forced visible in case it stopped on the hidden phase.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Preparing shows the new now playing text and resets progress to 0:00 before
                    // any position arrives.
                    case Preparing: {
                        AudioService service = audioService;
                        if (service != null) {
                            setTrackTitle(audioService.getNowPlayingText());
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
                        // After a stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; while stopped, a real text becomes
                // an empty title unless the current title is the placeholder, matching the Stopped
                // case above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
                return;
            }
            if ("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // Errors show their message in the title line; a null message changes nothing.
            if ("com.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
                return;
            }
        }
    }

    /**
     * Takes the manager's results. Loaded and expanded playlists replace this screen's, keep its
     * repeat and shuffle modes, are synced with the service and shown; a load failure triggers an
     * expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app158040.Radio243292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameService is computed against the old playlist before it is replaced;
                // afterwards the service gets the new one only if it held nothing or held the same
                // playlist.
                boolean sameService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist loadedPlaylist = Radio243292_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(Radio243292.this.playlist);
                    updateListAdapter();
                    // Only the loaded case saves again; the expand request already asked the
                    // manager to save.
                    savePlaylist();
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The controls and the pause blink are refreshed as after a fresh connection.
                    refreshPlaybackUi();
                    if (audioService != null && isActivePlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app158040.Radio243292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app158040.Radio243292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case without the save; refresh progress is hidden even when
                // the manager returned no playlist.
                boolean sameService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist expandedPlaylist = Radio243292_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(Radio243292.this.playlist);
                    updateListAdapter();
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev130378.app158040.Radio243292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.mivorio.dev130378.app158040.Radio243292.PlaylistManager.broadcast.ERROR".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (state != null) {
                    // The status extra must name a PlaylistStatus constant; only an expand error
                    // hides the refresh progress, while save and load errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(state);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            } else if ("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Receives embedded metadata for a non-stream item and shows the details dialog. It calls
     * dialog methods directly, so it has to run on the activity's thread; the literal ids 3 and 2
     * are DIALOG_PROGRESS and DIALOG_TRACK_INFO.
     */
    static final class MetadataCallback implements com.mivorio.dev130378.app158040.MetadataCallback {
        final Radio243292 radio;
        final AudioItem item;

        MetadataCallback(Radio243292 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onMetadata(MediaMetadata metadata) {
            radio.removeDialog(3);
            radio.dismissProgress();
            // The title comes from the playlist item, not the metadata; a null result leaves
            // artist, album and year empty, and stream statistics are always cleared.
            radio.trackInfoTitle = item.title;
            if (metadata != null) {
                radio.trackInfoArtist = metadata.artist;
                radio.trackInfoAlbum = metadata.album;
                radio.trackInfoYear = metadata.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.showingTrackInfo = true;
            // The scroll reset precedes showDialog because onPrepareDialog applies
            // trackInfoScrollY.
            radio.prepareTrackInfo();
            radio.showDialog(2);
            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Bridges a stream statistics fetch to showTrackInfo, which posts the dialog work to the
     * handler.
     */
    static final class TrackInfoListener implements StreamInfoTask.DownloadListener2 {
        final Radio243292 radio;
        final AudioItem item;

        TrackInfoListener(Radio243292 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onStreamInfo(StreamInfo streamInfo) {
            radio.showTrackInfo(item, streamInfo);
        }

        @Override
        public final void onError(String html, int status) {
            // Statuses -1 and -3 store the returned html in lastBadHtml; every error still shows
            // the details dialog with empty stream statistics.
            if (status == -3 || status == -1) {
                radio.lastBadHtml = html;
            }
            radio.showTrackInfo(item, StreamInfo.empty());
        }
    }
}
