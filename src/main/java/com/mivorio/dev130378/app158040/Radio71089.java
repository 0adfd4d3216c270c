/*
 * Shows a list of radio tracks and streams, plays them through a bound AudioService, and tracks
 * their cache state through a bound AudioCacheService. onCreate builds the playlist, either now
 * from resource arrays or later through the playlist manager service, whose LOADED and EXPANDED
 * broadcasts install it. onStart binds both services and registers three local receivers, and
 * onStop undoes each of these steps. The playlist field is handed to the audio service with
 * setPlaylist and playerType 3, and receiver updates are ignored unless the service holds the same
 * playlist. Track info runs from context menu group 6 through progress dialog 3, a background
 * lookup and a callback that fills the trackInfo fields and shows dialog 2.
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
 * The activity is its own listener for the control buttons, for row clicks and row menus from
 * AudioListAdapter, and for StreamInfoCallback's Screen callback. That callback delivers stream
 * lookups to showTrackInfo.
 */
public class Radio71089 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackMenuListener, StreamInfoCallback.Screen {
    protected RecyclerView recyclerView;
    private AudioCacheService audioCacheService;
    private View trackInfoView;
    private AudioServiceReceiver audioReceiver;
    private Playlist playlist;
    /**
     * Holds the ringtone request code (1 ringtone, 2 notification, 3 alarm) and the row index
     * while the user visits the write-settings screen or answers the permission dialog. Both
     * fields are -1 when nothing is pending, and every outcome path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private static boolean enabledByDefault = true;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * Started each time the cache service connects and cancelled in onStop; the field is kept so
     * it can be cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    private Toast toast = null;
    private AsyncLoader infoTask;
    /**
     * Starting colors only; applyThemeColors replaces themeColor and secondaryThemeColor in
     * onCreate and again when the toolbar swatch arrives.
     */
    private int themeColor = 0xdfffffff;
    private int secondaryThemeColor = 0xdfffffff;
    private int toolbarColor;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound once the connection
     * arrives. onStart checks both so it does not bind twice, and onStop unbinds if either is set,
     * because a bind in flight still needs an unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * A no-argument Handler attaches to the looper of the thread that builds the activity, which
     * is the main thread. Runnables posted from lookup callbacks therefore touch views on the UI
     * thread.
     */
    private final Handler uiHandler = new Handler();
    private AudioService audioService;
    /**
     * Receives the audio service when binding completes, adopts or pushes the playlist, and starts
     * any autoplay the launching intent asked for.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder wraps a reference to the service; the steps below check audioService for
            // null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            isRadioPlayer();
            // refreshPlaybackUi does nothing unless the service already holds this playlist, so on
            // a first connection it mostly has no effect.
            refreshPlaybackUi();

            // When the service is paused on this playlist, the time display resumes blinking, as
            // the Paused broadcast would have made it do.
            if ((audioService != null) && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Playlist handoff. If the service has no playlist or an empty one, it gets ours. If
            // it holds the same playlist, we adopt the service's copy so its current index and
            // state show in the list. If it holds a different playlist, the service is left alone.
            if ((Radio71089.this.playlist != null) && (Radio71089.this.audioService != null)) {
                Playlist servicePlaylist = Radio71089.this.audioService.getPlaylist();
                if ((servicePlaylist == null) || servicePlaylist.size() == 0) {
                    // Service doesn't have a playlist... set it
                    Radio71089.this.audioService.setPlaylist(Radio71089.this.playlist);
                    // playerType 3 is the same value this class sends as the PLAYER_TYPE extra in
                    // onStart, onClick and the download-then-play path.
                    Radio71089.this.audioService.playerType = 3;
                    // isCachingEnabled returns false in this class, so auto play is switched off.
                    Radio71089.this.audioService.setAutoPlay(isCachingEnabled());
                } else if (Radio71089.this.playlist.isSameAs(servicePlaylist)) {
                    // Same playlist, update what we have
                    Radio71089.this.playlist = servicePlaylist;
                    Radio71089.this.audioService.playerType = 3;
                    Radio71089.this.audioService.setAutoPlay(isCachingEnabled());
                    isCachingEnabled();

                    // The adapter still points at the old local playlist, so it is given the
                    // service's copy.
                    AudioListAdapter adapter = (AudioListAdapter) Radio71089.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                isCachingEnabled();
                // autoPlayTrack comes from the launching intent. It is played once and then reset
                // to -1 so a later reconnect does not start it again. autoPlayPending plays the
                // top row instead.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes here; the service field keeps its last value.
            serviceBound = false;
        }

    };

    /**
     * Called by StreamInfoCallback when a stream lookup ends, and by onPrepareDialog with
     * StreamInfo.empty() when the lookup is skipped. It clears the pending lookup at once, then on
     * the UI thread closes progress dialog 3, builds the title and stream statistics, stores them
     * in the trackInfo fields and shows dialog 2.
     */
    public void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title = null;
                    String shoutcastText = "";
                    // A null result and the empty-info object both give a title with no statistics
                    // section. The comparison is by reference, so only the exact object that
                    // StreamInfo.empty() returns counts as empty.
                    if ((info == null) || (info == StreamInfo.empty())) {
                        title = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Two line separators put a blank line between the station and the
                            // song. Example: title "Jazz" and song "Blue" give "Jazz", an empty
                            // line, then "Blue". An empty song title leaves the station title
                            // alone.
                            title = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak, maximum and bitrate. Separators go only between lines,
                        // so there is no trailing line break.
                        StringBuilder builder = new StringBuilder();
                        // Any nonzero streamStatus counts as online.
                        builder.append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_bitrate, info.bitrate));

                        shoutcastText = builder.toString();
                    }

                    // These fields feed onPrepareDialog case 2 and are saved in
                    // onSaveInstanceState. Streams have no artist, album or year, so those fields
                    // are set to empty strings and their rows are hidden.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Send analytics
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Returns true only for a non-null name that differs from the last marked URI. Example: with
     * lastBadHtml "a", the URI "b" gives true, "a" gives false and null gives false. In
     * onPrepareDialog a false result skips the network lookup and shows the item without
     * statistics.
     */
    private boolean isNewBadHtml(final String fileName) {
        if ((fileName != null) && !fileName.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Text shown by the track info dialog. The lookup callbacks and showTrackInfo set these
     * fields, onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the row whose info is being fetched and pendingTask is its running lookup.
     * They are cleared when a result arrives, on cancel and in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * volatile so a URI written by another thread is seen by the UI thread that calls
     * isNewBadHtml. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Marks a URI so that later info requests for it skip the stream lookup and show the item
     * alone.
     */
    public void setLastBadHtml(String html) {
        lastBadHtml = html;
    }

    /** The finished lookup is no longer pending (its accessor in the track-info pieces). */
    static void resetTrackInfo(Radio71089 radio) {
        radio.pendingTask = null;
        radio.pendingItem = null;
    }

    /** A fresh track info dialog opens scrolled to the top. */
    static void prepareTrackInfoDialog(Radio71089 radio) {
        radio.trackInfoScrollY = 0;
    }
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState reads it from the live view, and
     * onPrepareDialog applies it after layout.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be visible. The OK button and cancel clear it, and it is
     * saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;

    /**
     * A single helper shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Telephony check used to gate ringtones. A null TelephonyManager counts as available; a phone
     * type of PHONE_TYPE_NONE, as on devices without a radio, gives false.
     */
    private boolean isCellularAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71089_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Teardown mirrors onStart. It saves an expandable playlist, cancels the cache sync, unbinds
     * both services, unregisters the three receivers, drops cached views and collapses the refresh
     * spinner. Each step checks its flag or field first, so a second onStop is harmless.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager reports it is already saving or expanding.
        if (playlistExpandable && !Radio71089_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even if the connection has not arrived yet, because bindService was already
        // called in onStart.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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

        // With trackTitleView null, the next refreshPlaybackUi sets the title from the service
        // again, since it only sets the title when that view is null.
        trackTitleView = null;
        seekBar = null;

        // A spinner left expanded would still be showing when the activity returns.
        stopRefreshIndicator();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info lookup and drops the service reference before the activity goes
        // away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * WRITE_SETTINGS became a special permission in API 23 and must be checked with
     * Settings.System.canWrite. Before that it is granted at install, so the method returns true.
     */
    private boolean canWriteSettings() {
        // Check for API >= 23 to see if we can write settings.
        if (Build.VERSION.SDK_INT >= 23) {
            //noinspection NewApi
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Step one of setting a ringtone on API 23 or later. It saves the request, explains it, and on
     * OK opens the system write-settings screen for this package with request code 50.
     * onActivityResult then continues to the storage permission step, while Cancel or dismissing
     * the dialog drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app so the settings screen opens
                                // on its own toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app158040"));
                                // Request code 50 is the only code onActivityResult handles.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Step two: checks WRITE_EXTERNAL_STORAGE. If it is missing, it requests the permission, first
     * with an explanation dialog if the system wants a rationale. The answer comes to
     * onRequestPermissionsResult under the same code, 1 to 3. If it is already granted, the
     * ringtone is set right away and the pending state cleared.
     */
    private void requestRingtonePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user, after which
                // the dialog fires an explicit request.

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the saved pendingRequestCode because the dialog
                                        // callback has no other access to the original code.
                                        ActivityCompat.requestPermissions(Radio71089.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // User said no, give up
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, just request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the request code to a ringtone type, as the context menu group ids and
            // onRequestPermissionsResult also do: 1 ringtone, 2 notification, 3 alarm. Other codes
            // do nothing.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Validates in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for the phone ringtone type. Each failure shows a toast and returns.
     * On success it sends the item, the playlist folder and the type to SetRingtoneService, which
     * reports back by broadcast.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // An index outside the playlist yields no item and falls through to the "could not
                // get selected item" toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no fixed file to use as a sound, so it is rejected with a
                    // toast that names the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the phone ringtone needs telephony; notification and alarm sounds pass
                    // on any device.
                    if (!isCellularAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Turns a RingtoneManager type into its localized name for messages. Alarm, ringtone and
     * notification are the only accepted values; any other type throws IllegalArgumentException,
     * and the callers here pass only those three constants.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id it receives.
     * The cancel listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Back from the write-settings screen. If writing is now allowed and a request is still
     * pending, it moves on to the storage permission step; otherwise the request is dropped. Every
     * result still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The permission result carries no row, so the saved pendingItemIndex supplies it. An empty
     * grantResults array means the request was cancelled. The pending pair is cleared after every
     * code, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }


    /**
     * Saves what onCreate needs to rebuild the screen: the item whose lookup was pending so it can
     * be restarted, the last marked URI, whether the info dialog was open and its scroll, every
     * info text, the refresh and spinner flags, the expandable flag and the title text. The keys
     * must match the reads in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                // The scroll is read from the live view only while the dialog is showing;
                // otherwise no TrackInfoScrollY is written and onCreate falls back to 0.
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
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

    /**
     * Brings the cache service's per-URI records in line with the files on disk and the player's
     * state, off the UI thread. doInBackground returns whether any record changed, and
     * onPostExecute then redraws the list. The activity field must be set before execute, as the
     * cache connection does.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio71089 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // The playlist reference is read once, so the loop walks one playlist even if the
            // activity's field is replaced meanwhile.
            Playlist syncPlaylist = activity.playlist;

            if ((syncPlaylist != null) && (activity.audioCacheService != null)) {
                // Sync cache with playlist
                int count = 0;

                // When NetworkState.isAvailable is false, the file checks below are skipped, so
                // every flagged or downloaded record is treated as having no file. When
                // isDownloadAllowed is true, queued items start downloading.
                boolean autoCacheEnabled = NetworkState.isAvailable();
                boolean cellularAvailable = NetworkState.isDownloadAllowed();

                AudioItem playingItem = null;
                boolean onCurrentPlaylist;

                // With the audio service connected, records also follow the playback state.
                // Without it, the later branch only does the file checks.
                if (activity.audioService != null) {
                    // First update the current item, if necessary
                    onCurrentPlaylist = syncPlaylist.isSameAs(activity.audioService.getPlaylist());

                    if (onCurrentPlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    count = syncPlaylist.size();
                    // Each pass checks isCancelled, so onStop's cancel ends the loop early.
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem item = syncPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean onCurrentItem = item.isSameAs(playingItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                // If it's in the cache list, handle state transitions
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A flagged record keeps its flag only if its file name is
                                // non-empty and the file exists; otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    // Item is marked to stream
                                    boolean downloadedAvailable = false;
                                    if (autoCacheEnabled) {
                                        if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            // Item has some sort of cached file, see if it's there
                                            String fullPath = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                            File file = new File(fullPath);
                                            downloadedAvailable = file.exists();
                                        }
                                    }
                                    if (!downloadedAvailable) {
                                        // No cached file is available
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item is just downloaded
                                    boolean downloadedAvailable = false;
                                    if (autoCacheEnabled) {
                                        if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            // Item has some sort of cached file, see if it's there
                                            String fullPath = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                            File file = new File(fullPath);
                                            downloadedAvailable = file.exists();
                                        }
                                    }
                                    if (downloadedAvailable) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued record starts downloading once downloads are allowed,
                                // but only for downloadable items that are not live streams.
                                if (cellularAvailable && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Item is queued, but cellular is available now.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!onCurrentPlaylist || !onCurrentItem) {
                                        // Not the current playlist or not the current item
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The playing row then takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the record as it is.
                            if (onCurrentPlaylist) {
                                if (onCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        // Now playing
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
                    }
                } else {
                    // No audio service: only the file-existence checks run, with the same rules as
                    // above.
                    count = syncPlaylist.size();
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem item = syncPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                // If it's in the cache list, handle state transitions
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // Item is marked to stream
                                    boolean downloadedAvailable = false;
                                    if (autoCacheEnabled) {
                                        if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            // Item has some sort of cached file, see if it's there
                                            String fullPath = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                            File file = new File(fullPath);
                                            downloadedAvailable = file.exists();
                                        }
                                    }
                                    if (!downloadedAvailable) {
                                        // No cached file is available
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item is just downloaded
                                    boolean downloadedAvailable = false;
                                    if (autoCacheEnabled) {
                                        if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            // Item has some sort of cached file, see if it's there
                                            String fullPath = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                            File file = new File(fullPath);
                                            downloadedAvailable = file.exists();
                                        }
                                    }
                                    if (downloadedAvailable) {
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
                if (activity.audioCacheService != null) {

                }
            }

            // The result is boxed for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A null result counts as no change.
            boolean changed = (result != null) && result.booleanValue();

            // A cancelled task never touches the adapter.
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

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Set from bindService's return in onStart and again on connect, so a failed bind is never
     * unbound in onStop.
     */
    private boolean cacheBound;
    /**
     * When the cache service connects, it selects its data files and then starts a fresh
     * CacheSyncTask bound to this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Both file calls run before the sync task is started.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.prefetch("Radio71089_cache.dat");
            isCachingEnabled();

            // A new task is needed each time because an AsyncTask can run only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio71089.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Disconnect clears the bound flag and drops infoTask.
            infoTask = null;
            isCachingEnabled();
        }

    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Fixed answers for this radio screen: not a podcast player, a radio player, shows stream
     * titles, and no caching.
     */
    private static boolean isPodcastPlayer() {
        return false;
    }

    private static boolean isRadioPlayer() {
        return true;
    }

    private static boolean showsStreamTitle() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Handles broadcasts from the audio service: state changes, position ticks, now-playing text
     * and errors. Every broadcast is ignored unless the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }
            if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; Enum.valueOf throws on
                // null or an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Stopped: resets the seek bar and time to zero, shows the play button, stops
                    // the blink with the time left visible, and clears the title.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlaybackButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is cleared only when it is not already the "no track" message,
                        // so that message stays on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing: shows the service's now-playing text, switches to the pause
                    // button, and resets the time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlaybackButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing: refreshPlaybackUi restarts the one-second progress updates, and the
                    // blink stops with the time left visible.
                    case Playing:
                        isPodcastPlayer();
                        isRadioPlayer();
                        refreshPlaybackUi();
                        updatePlaybackButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused: the play button returns and the time display blinks until another
                    // state arrives.
                    case Paused:
                        updatePlaybackButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the current-row marker follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    isRadioPlayer();
                    int position = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsStreamTitle();
                String text = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if (!"com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's two result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Whether the refresh menu item is kept. It is true for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * Hands a new playlist to the service while keeping its current track and playback state. If
     * the service holds a playlist that is not the same as newPlaylist, it returns and leaves the
     * service alone. Otherwise it locates the playing item in the new list, copies the service's
     * state and installs the list. With no service playlist, the new one is installed directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            // First we sync the playlist (NOT the state)
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's list already matches this activity's playlist, the index
                // search is skipped and only the state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Try to find the current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null) {
                            index = newPlaylist.indexOf(playing);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playing.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives results from the playlist manager service. LOADED and EXPANDED install the
     * manager's current playlist. NOT_LOADED starts a rebuild, and ERROR stops the spinner for
     * expand failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app158040.Radio71089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Sync the player with the new playlist
                boolean syncWithServicePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                // The old repeat mode, or OFF when there is none, is captured before the swap.
                Playlist.RepeatMode previousRepeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // getPlaylistMode falls back to the current playlist's mode when no preference is
                // saved, so it must run before the field is replaced.
                Playlist.ShuffleMode previousShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio71089_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // A loaded playlist keeps the previous playlist's repeat mode (off without one)
                    // and takes the shuffle mode from getPlaylistMode, whatever values the manager
                    // set on the loaded object.
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    // The loaded playlist is saved back to the playlist file straight away.
                    savePlaylist();

                    if (syncWithServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isPodcastPlayer();
                    isRadioPlayer();
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev130378.app158040.Radio71089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved playlist: rebuild it from the resource arrays through an EXPAND
                // request.
                refreshPlaylist();
            } else if ("com.mivorio.dev130378.app158040.Radio71089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Sync the player with the new playlist
                boolean syncWithServicePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode previousRepeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode previousShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio71089_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (syncWithServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }

                stopRefreshIndicator();
            } else if (!"com.mivorio.dev130378.app158040.Radio71089.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app158040.Radio71089.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Report the error
                String statusText = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71089");
    }

    /**
     * Plays a row. It moves the playlist's current index, then, if the adapter has an item there
     * and the service is connected, gives the service this playlist and sends a play intent with
     * the row index. Without an item or a service, only the index moves.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // Make sure the current item is set to the correct index
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // This will also start playback
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", position);

            // Starting the service as well as binding means playback does not depend on this
            // activity staying bound.
            startService(intent);
            trackTitleView = null; // So next refreshPlaybackUi will set the proper title

            // If the connection is not up yet, the bind completes later in playbackConnection;
            // otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * -1 means not yet resolved. onCreate fills it from ThemeColors, and the share fallback passes
     * it to ThemeColors.getLabel.
     */
    int accentColor = -1;

    /**
     * Builds the share text. The title comes first, then an optional "(album, artist, details)"
     * group joined by commas, then the URI for streams. Example: title "Song", no album, artist
     * "Band", details "Live" gives "Song (Band, Live)". With no title, only the URI is used. A
     * non-empty result goes through listening_to; the return value is never null.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                trackText = item.title;
                String albumText = item.album;
                String artistText = item.artist;
                String detailsText = item.details;
                boolean showAlbum = (albumText != null) && (albumText.length() > 0);
                boolean showArtist = (artistText != null) && (artistText.length() > 0);
                boolean showDetails = (detailsText != null) && (detailsText.length() > 0);

                if (showAlbum || showArtist || showDetails) {
                    trackText += " (";
                    if (showAlbum) {
                        trackText += albumText;
                        if (showArtist) {
                            trackText += ", " + artistText;
                        }
                        if (showDetails) {
                            trackText += ", " + detailsText;
                        }
                    } else if (showArtist) {
                        trackText += artistText;
                        if (showDetails) {
                            trackText += ", " + detailsText;
                        }
                    } else {
                        trackText += detailsText;
                    }
                    trackText += ")";
                }

                // Live streams get the URI appended after a space. Example: title "Jazz" with URI
                // "u" gives "Jazz u".
                if (item.type.isLiveStream()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                trackText = item.uri;
            }
        }

        return (trackText.length() > 0) ? getString(R.string.listening_to, trackText) : trackText;
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators. Play, pause and stop need
     * a connected service and send it intents; previous and next fall back to moving the local
     * index; the two indicators change modes and show a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first gives the service this playlist, then asks for the current index,
                    // or 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio71089.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71089");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, Radio71089.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Radio71089.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, the service moves to the previous track.
                // Otherwise only the local index moves and the rows are redrawn, so the highlight
                // shifts without playing.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                // Same rule as previous: the service advances if it holds this playlist, otherwise
                // the local list advances with a MANUAL reason.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Currently not shuffling - set to shuffle
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    // Currently shuffling - turn off
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
                // repeat mode counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        // Off - repeat one track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Repeat one track - repeat all tracks
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Repeat all tracks - off
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the row menu. Each item's group id selects the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and its item id is the row position, as
     * onContextItemSelected expects. Nothing is added for an invalid row.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone choice also needs telephony, as setRingtoneFromItem requires.
            if (ringtoneAllowed && isCellularAvailable()) {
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
     * Reads the row back from the item id and the action from the group id. Groups 11 to 19 handle
     * download, pause, stop, progress reset and cache delete by the same convention. A known group
     * that breaks out of the switch still returns true; only unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // Track info: storing the item and showing dialog 3 is enough, because
                // onPrepareDialog starts the lookup for pendingItem.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Ringtone, notification and alarm go through write-settings first if needed, then
                // storage permission, carrying codes 1 to 3 through both steps.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
                // Share a row: builds the text with buildNowPlayingText, falling back to
                // "listening to" plus the ThemeColors label, and sends it as plain text with
                // ACTION_SEND.
                case 4:
                    if (shareAllowed) {
                        Intent playIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String trackText = buildNowPlayingText(audioItem);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
                                }
                                playIntent = new Intent(android.content.Intent.ACTION_SEND);
                                playIntent.setType("text/plain");
                                playIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (playIntent != null) {
                            startActivity(playIntent);
                            return true;
                        }
                    }
                    break;
                // Download then play: builds an AudioService play intent for the row with type 3,
                // the playlist id, the manager prefix and the title. It nests a pending intent
                // that reloads the playlist file, and wraps the play intent in its own
                // PendingIntent for the cache service to fire when the download ends.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Queue this item, play when downloaded
                            int requestCode = RequestCodes.next();
                            Playlist ourPlaylist = playlist;
                            String itemTitle = audioItem.title;
                            Intent serviceIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.PLAY", null, this, AudioService.class);

                            serviceIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);

                            if (ourPlaylist != null) {
                                serviceIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID", ourPlaylist.id);
                            }

                            serviceIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX", Radio71089_PlaylistManager.getPrefix());

                            if ((itemTitle != null) && !itemTitle.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", itemTitle);
                            }

                            Intent loadIntent = Radio71089_PlaylistManager.createLoadIntent(this, "Radio71089_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);

                            serviceIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            // If no PendingIntent can be made, the user sees a toast and the item
                            // is still reported as handled.
                            if (playPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // With the cache service bound, the download is queued directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent queueIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                                queueIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                                queueIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT", playPendingIntent);

                                startService(queueIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71089");
                            return true;
                        }
                    }
                    break;
                // Download only, with AUTOPLAY false on the fallback intent. Live and
                // non-downloadable items are refused.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Queue this item, don't play
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71089");
                    return true;
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds.
                case 16:
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                // Reset: on the playing row the player is reset and stored progress zeroed; on
                // other rows only the stored progress is zeroed, which needs the cache service.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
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
                                return true;
                            }
                        }
                    }
                    break;
                // Delete from cache: direct when the service is bound, otherwise through a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Layout hook used by the base activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Attaches or updates the list adapter and scrolls to the saved row. It then runs a pending
     * autoplay, but only with both a playlist and a connected service. A requested track, or the
     * top row, is played only if the service is stopped or paused on another playlist, and both
     * autoplay requests are then cleared.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71089));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Reads the row stored by savePlaybackState under the same "listIndex" key, defaulting
            // to the top.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if ((playlist == null) || (audioService == null)) {
            return;
        } else if (autoPlayTrack >= 0) {
            boolean onServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrackAt(autoPlayTrack);
            } else if (audioService.isPaused() && !onServicePlaylist) {
                playTrackAt(autoPlayTrack);
            }
            // The requested track is cleared even when it was not played, so it never fires later.
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean onServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()) {
                // Stop state just starts the top track
                playTrackAt(0);
            } else if (audioService.isPaused() && !onServicePlaylist) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    protected LinearLayoutManager layoutManager;

    /**
     * Asks the manager to load the saved playlist file. The answer arrives as a LOADED or
     * NOT_LOADED broadcast. Callers pass 86400000 ms, which is 24 hours, or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio71089.PlaylistManager.action.LOAD", null, this, Radio71089_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio71089_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * A named preference file holding the shuffle and repeat modes, unlike getPreferences, which
     * holds the list position for this activity only.
     */
    private SharedPreferences getPlaylistPreferences() {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
        return preferences;
    }

    /**
     * Priority: the saved preference, then the current playlist's mode, then the service's, then
     * SEQUENTIAL. A saved name must be a ShuffleMode constant or valueOf throws.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPlaylistPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Sets the mode on both the local and the service playlist, stores it synchronously with
     * commit, and shows a toast only for non-empty text; the options menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

        }

        SharedPreferences sharedPreferences = getPlaylistPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * The repeat mode goes to the service through its setter, to the local playlist and to
     * preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences sharedPreferences = getPlaylistPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * One Toast is reused, so quick taps replace the text on screen instead of queueing a new
     * toast each time.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // State constants
    final static private String STATE_LIST_INDEX = "listIndex";
    final static private String STATE_CURRENT_TRACK = "currentTrack";
    final static private String STATE_PLAYER_STATE = "playerState";
    final static private String AUTO_PLAY_TRACK = "AutoPlayTrack";

    // Configuration change copies
    private boolean configChanging;

    /**
     * Gives "radio_event": "Radio" lower-cased is "radio", and the suffix is appended.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stores the first fully visible row under listIndex, together with the playlist's state and
     * current index. playlist.playbackState must be non-null whenever a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == -1) {
                // No fully visible row, snap back to the top
                visibleIndex = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, visibleIndex);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    /**
     * True only with a connected service holding the same playlist as this activity. Receivers,
     * buttons and UI refreshes all use this test to ignore other screens' playback.
     */
    private boolean isPlaybackActive() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Row menu switches: ringtone, notification and alarm are off and share is on.
     * shareMenuVisible keeps the toolbar share action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Setup order: the broadcast manager first, since onStart and onStop use it; then the controls
     * stub, the buttons, the list and the restored state. Next come the autoplay request and the
     * playlist, built now from resources or requested from the manager, and last the volume keys,
     * the ad, the rotation and the colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio71089_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated controls keep the id given in their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                // Nothing was inflated, so hide the stub.
                controlsStub.setVisibility(View.GONE);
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

        // True if the info dialog was open or a lookup was pending, so the load below passes 0
        // instead of the 24-hour age.
        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item makes onPrepareDialog case 3 start the lookup again when the
            // dialog is restored.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on screen and into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a recreated activity does not play
        // it again; -1 means none.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is loading, no second load is started; its broadcast will deliver the
        // playlist.
        if (!Radio71089_PlaylistManager.isLoading(this)) {
            // Radio Station
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71089_track_types,
                    R.array.Radio71089_track_files);
            if (playlistExpandable) {
                // A radio playlist
                needRefreshAction = true;

                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // The fixed playlist uses the saved shuffle mode, repeat OFF, and the class name
                // as its id, and is shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio71089/radio_playlist_158040_130378_71089";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio71089_track_files,
                        R.array.Radio71089_track_titles, R.array.Radio71089_track_descriptions,
                        R.array.Radio71089_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();

                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Fresh start, not restored from a saved state
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio71089_track_types, R.array.Radio71089_track_files);
            }
            // An expand in progress shows the spinner now, or once the menu exists.
            if (Radio71089_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means use the theme's toolbar text color until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    private boolean startProgressWhenReady;
    private boolean playlistExpandable;

    private MenuItem refreshMenuItem;

    private int rotation = -1;

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu is not built
     * yet, it sets startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void updateRefreshMenuItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }

    }

    /**
     * Collapses the indicator and cancels any deferred start.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * On return to an expandable playlist, acts on the manager's last status: EXPANDED triggers a
     * new expand and SAVED reloads with a 24-hour age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus importState = Radio71089_PlaylistManager.getStatus(this);
            if (importState == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (importState == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, so the list position and playback state are stored before the
        // activity can be killed.
        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is pinned as an action, or removed when disabled. Refresh is kept only when
     * needRefreshAction is set, and a spinner deferred by updateRefreshMenuItem starts here.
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenuItem();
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Rebuilds the playlist from resources through the manager. An empty shell playlist with the
     * saved shuffle mode and the class name as id is set as the manager's current playlist before
     * the EXPAND intent is sent. The manager is asked to save afterwards, and the spinner starts;
     * EXPANDED or ERROR stops it.
     */
    private void refreshPlaylist() {

        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio71089.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71089_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio71089/radio_playlist_158040_130378_71089";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio71089_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71089_track_files);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71089_track_titles);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71089_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71089_track_types);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio71089_playlist.json");

        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshMenuItem();
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, so it is set before
     * the SAVE intent starts the service.
     */
    private void savePlaylist() {
        // Save the current playlist so it can be reloaded later
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio71089.PlaylistManager.action.SAVE", null, this, Radio71089_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio71089_playlist.json");

        Radio71089_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);

    }

    /**
     * Share prefers the service's now-playing text, ignoring the "no track" label and adding the
     * URI for live streams. Failing that it uses the playlist's current row, and failing that the
     * app label. Refresh saves state before rebuilding the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        if (id == R.id.share) {
            String text = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String track = audioService.getNowPlayingText();
                if ((track != null) && (track.length() > 0) && !track.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, track);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && audioItem.type.isLiveStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem audioItem = playlist.getCurrentItem();
                text = buildNowPlayingText(audioItem);
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

            startActivity(intent);
            handled = true;
        } else if (id == R.id.refresh) {
            savePlaybackState();
            refreshPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio71089");
            Analytics.trackEvent("Radio", "Refresh", null);

            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, Radio71089.this, audioService.getClass()));
            }
            handled = true;
        } else if ((id == R.id.shuffle_mode_on) || (id == R.id.shuffle_mode_off)) {
            if (id == R.id.shuffle_mode_on) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            // Left unhandled so the superclass also receives the shuffle item.
            handled = false;
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }


        // A handled item returns true; anything else takes the superclass's answer.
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
     * Views found lazily and reset in onStop. statusText mirrors the title text so it can be saved
     * even when the view is missing.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Flips on each blink tick to alternate visible and invisible.
     */
    private boolean blinkVisible = false;
    private String statusText;


    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Stores the text before touching the view, so a title set without a view is still saved and
     * restored.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * The pause button shows only when playing and the service holds this playlist; otherwise the
     * play button shows. Exactly one of the two is visible when both views exist.
     */
    private void updatePlaybackButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlaybackActive();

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
     * Reposts itself every 1000 ms while the service is playing, so stopping or pausing ends the
     * chain. A position of -1 shows "0:00". The branch with a seek bar moves it too; the radio
     * layout has only the time text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // This is the podcast player
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }


                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Radio Player
                    isRadioPlayer();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick toggles the time view's visibility. It is started on pause and stopped by the
     * other states, which also set the view back to VISIBLE.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Acts only when the service holds this playlist. It sets the title only when trackTitleView
     * is null, as after onStop or playTrackAt, shows the position or "0:00", and restarts the
     * progress chain.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing pending callbacks first keeps a single update chain, so
                        // repeated refreshes do not speed up the ticks.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);

                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlaybackButtons(audioService.isPlaying());
        }

    }

    /**
     * Managed dialogs: onCreateDialog builds each id once and onPrepareDialog fills it on every
     * show. removeDialog(3) discards the progress dialog so the next showDialog creates it again.
     * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup only if one is still
                        // running.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Case 2 fills the info view. The title falls back to "track has no title", and each of
        // the other five sections (artist, album, year, stream statistics, description) is shown
        // with heading and divider when its text is non-empty, or hidden with GONE.
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            String temp = "";
                            if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                                temp = getString(R.string.track_has_no_title);
                            } else {
                                temp = trackInfoTitle;
                            }
                            titleText.setText(temp);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroller != null) {
                                    // Posting the scroll lets the ScrollView lay out the new text
                                    // first, so the restored offset has room to apply.
                                    scroller.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scroller.scrollTo(0, trackInfoScrollY);
                                        }
                                    });

                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // Case 3 starts the lookup for pendingItem. A live stream runs StreamInfoTask unless
            // isNewBadHtml is false, in which case the item shows at once without statistics. A
            // local asset runs AssetInfoTask on an opened descriptor, and any other URI runs
            // RemoteInfoTask. With no item, the progress dialog closes with a toast.
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        boolean isNew = isNewBadHtml(item.uri);
                        if (isNew) {
                            pendingItem = item;
                            StreamInfoCallback callback = new StreamInfoCallback(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String itemPath = item.uri;
                                // Example: folder "audio" and uri "a.mp3" give the asset path
                                // "audio/a.mp3".
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    itemPath = audioFolder + "/" + itemPath;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(itemPath);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new AssetFailureRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new NoItemRunnable(this));
                    }
                    // Send analytics as we're not showing
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Pairs with onStop. It binds the audio service with a START intent of type 3 unless a bind is
     * done or in flight, binds the cache service, registers the audio, ringtone and playlist
     * receivers, and refreshes the playback controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        sourceType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app158040.audio.action.START", null, Radio71089.this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // Records bindService's return, so a service that cannot be bound is never unbound.
            cacheBound = bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.ERROR");

            // An intent matches only if each of its categories is in the filter, so adding
            // CATEGORY_DEFAULT still accepts broadcasts with no categories and also those marked
            // default.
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
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158040.Radio71089.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.Radio71089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.Radio71089.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.Radio71089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.Radio71089.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * A header color of -1 means none, so the controls keep their background; the text color,
     * which may also be -1, goes on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int textColor) {
        if (headerColor != -1) {
            toolbarColor = headerColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Chooses the control color: the toolbar theme's text color for -1, otherwise the given color.
     * It derives the secondary color from the themed context, then tints the play, pause and stop
     * icons and colors the title and time text.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int resourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resourceId));
            }
        } else {
            themeColor = textColor;
        }

        secondaryThemeColor = themeColor;
        int resourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            secondaryThemeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resourceId), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and replaces its pixels with the single color.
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

    /**
     * Receives metadata for a non-stream track. It closes the progress dialog, clears the pending
     * lookup, fills the fields (blank when the metadata is null), resets the scroll and shows
     * dialog 2.
     */
    static final class TrackInfoCallback
        implements MetadataCallback
    {

        final Radio71089 radio;
        final AudioItem item;

        @Override
        public final void onMetadata(MediaMetadata metadata)
        {
            radio.removeDialog(3);
            Radio71089.resetTrackInfo(radio);
            radio.trackInfoTitle = item.title;
            if (metadata != null)
            {
                radio.trackInfoArtist = metadata.artist;
                radio.trackInfoAlbum = metadata.album;
                radio.trackInfoYear = metadata.year;
            } else
            {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.showingTrackInfo = true;
            Radio71089.prepareTrackInfoDialog(radio);
            radio.showDialog(2);
            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
        }

        TrackInfoCallback(Radio71089 radio71089, AudioItem audioitem)
        {
            radio = radio71089;
            item = audioitem;
        }
    }

    /**
     * Shows the info dialog with only the item's title and description after its asset could not
     * be opened.
     */
    static final class AssetFailureRunnable
        implements Runnable
    {

        final Radio71089 radio;
        final AudioItem item;

        @Override
        public final void run()
        {
            radio.removeDialog(3);
            Radio71089.resetTrackInfo(radio);
            Radio71089.prepareTrackInfoDialog(radio);
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }

        AssetFailureRunnable(Radio71089 radio71089, AudioItem audioitem)
        {
            radio = radio71089;
            item = audioitem;
        }
    }

    /**
     * No item to look up: closes the progress dialog and shows a toast; duration 1 is
     * Toast.LENGTH_LONG.
     */
    static final class NoItemRunnable
        implements Runnable
    {

        final Radio71089 radio;

        @Override
        public final void run()
        {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
        }

        NoItemRunnable(Radio71089 radio71089)
        {
            radio = radio71089;
        }
    }
}
