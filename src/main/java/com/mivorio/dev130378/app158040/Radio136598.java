/*
 * Runs a radio playlist screen: it lists the tracks in a RecyclerView, controls playback through a
 * bound AudioService, and tracks download state through a bound AudioCacheService. The playlist is
 * either built straight from resource arrays in onCreate or loaded and expanded by the
 * Radio136598_PlaylistManager service, whose local broadcasts replace the playlist field and push
 * it into the playback service. Both services are bound in onStart and released in onStop, and the
 * three broadcast receivers are registered and unregistered with them, so UI refreshes only take
 * effect between those calls. Track-info dialogs 2 and 3 share the trackInfo fields and
 * pendingItem/pendingTask. Ringtone requests pass through write-settings and storage-permission
 * steps using the pendingRequestCode and pendingRingtoneType pair.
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

public class Radio136598 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; in the code shown it only answers
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * -1 means not resolved yet; onCreate fills it from ThemeColors.getAccentColor once. The share
     * actions use it to build the fallback "listening to" label when no track text is available.
     */
    int themeColor = -1;

    /**
     * Together with pendingRingtoneType this holds one ringtone request across the write-settings
     * screen and the storage-permission prompt. 1, 2 and 3 mean ringtone, notification and alarm,
     * and -1 means nothing is pending. Every exit path, whether granted, refused or cancelled,
     * resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the list position of the chosen track, because
     * onContextItemSelected passes the menu item id (the position) into it. The actual tone type
     * is derived later from pendingRequestCode.
     */
    private int pendingRingtoneType = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerSource = PlayerType.STREAM;

    /**
     * Created lazily by showToast and reused, so a quick series of mode changes updates one toast
     * instead of stacking several.
     */
    private Toast toast = null;

    /**
     * Starting tints for the control bar; applyThemeColors overwrites both from the toolbar theme
     * or from the swatch accent.
     */
    private int textColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int swatchColor;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and the Stopped handling
     * compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * serviceStarted becomes true as soon as a bind is requested, and serviceBound becomes true
     * only once the connection arrives. onStart checks both so it never binds twice while a
     * connection is pending, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These gate both the entries onCreateTrackMenu adds and the handling in
     * onContextItemSelected, so a stale menu cannot trigger a disabled action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * When false, onCreateOptionsMenu removes the toolbar share item altogether.
     */
    private boolean shareVisible = true;

    /**
     * Flipped on every blinker tick so the time text alternates between visible and invisible
     * while playback is paused.
     */
    private boolean titleBlinkVisible = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private final Handler handler = new Handler();
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;

    /**
     * Track index requested through the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * It is consumed once, either on service connection or in refreshAdapter, whichever has both a
     * playlist and a service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Requests playing track 0 when no autoPlayTrack is set. onCreate always resets it to false.
     */
    private boolean needsAutoPlay;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The toolbar refresh item whose action view is expanded to show progress. It is null until
     * the menu exists, or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress was requested before the menu existed. onCreateOptionsMenu replays the
     * request once refreshMenuItem is available.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from the playlist manager (load, expand, save) instead of being
     * built in place. onRestart and onStop act only when it is set.
     */
    private boolean playlistExpandable;

    /**
     * Scroll offset of the description area in the info dialog. onSaveInstanceState captures it
     * and onPrepareDialog restores it.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the model for dialog 2: each non-empty one shows its section, and
     * each empty or null one hides it.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. onPrepareDialog case 3 reads it, so it must be set before
     * showDialog(3). It is parcelled across recreation so the fetch can restart.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;

    /**
     * True while dialog 2 is meant to be visible. Both of the dialog's dismiss paths clear it, and
     * onCreate restores it from the bundle.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * URI of the last stream whose info came back null or empty. isNewTrackInfoHtml consults it so
     * the same stream is not queried again. The volatile modifier makes writes from the listener
     * callback visible to any thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * Created on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Runs on every (re)bind. It first refreshes the controls, then restarts the pause blink
        // when this playlist is paused, then reconciles the local and service playlists, and
        // finally fires any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The reference obtained here can still be null, which is why the following steps each
            // check audioService before using it.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            if (playlist == null) {
                return;
            }

            if (audioService == null) {
                return;
            }

            // A service with no playlist, or an empty one, receives ours with auto-play off, so
            // binding alone never starts sound.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else if (servicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else {
                // When both describe the same playlist, the service's instance is adopted so the
                // current index and playback state stay shared. The adapter is then pointed at
                // that same object so highlighting follows playback.
                if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
            }

            // An explicit autoPlayTrack wins over needsAutoPlay. Both are cleared here so a later
            // reconnect does not start playback again.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                needsAutoPlay = false;
            } else if (needsAutoPlay) {
                playTrack(0);
                needsAutoPlay = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // drops it.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Binding delivers the cache service, switches it to its data file and prefetches this
     * screen's cache file. The sync task starts only after audioCacheService is set, because
     * doInBackground reads that field directly.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get
            // AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");

            audioCacheService.prefetch("Radio136598_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio136598.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped with the connection so a fresh loader is obtained after the next bind.
            cacheLoader = null;
        }
    };

    private AsyncLoader cacheLoader;

    /**
     * Each tick shows or hides the time text depending on titleBlinkVisible and then flips the
     * flag. Starting from false, the first tick hides the text and the second shows it again. The
     * Preparing, Stopped and Playing states stop the blinker and force the text visible, so it
     * never freezes hidden.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView == null) {
                return;
            }

            if (titleBlinkVisible == true) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }

            titleBlinkVisible = !titleBlinkVisible;
        }
    });

    /**
     * Polls the service position once a second and reschedules itself only while isPlaying is
     * true, so pausing or stopping ends the chain after one more tick. A position of -1 shows
     * "0:00". With no seek bar, it posts on currentTimeView, the same view refreshPlaybackUi
     * clears callbacks from before reposting, which keeps a single chain alive.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            } else {
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1 from a row in transition, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio136598");
    }

    /**
     * Each entry's group id encodes the action, and its item id carries the list position.
     * onContextItemSelected decodes both. The track-info entry (group 6) appears only when the
     * position resolves to an item.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone also needs telephony, so devices with phone type NONE never see the entry;
        // setRingtoneFromItem repeats this check.
        if (ringtoneAllowed && hasPhoneService()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio136598_activity_title);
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
        // Resource array listing the activity classes that count as parents for this screen's
        // navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the "material" key.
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
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted and a request is still
     * pending, the flow continues to the storage-permission step with the stored values. Otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermissionForTone(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar and indicator buttons. Play, pause and stop are sent as service
     * intents. Prev and next go through the service only when it is playing this playlist;
     * otherwise they just move the local cursor and redraw the list, without starting playback.
     */
    @Override
    public void onClick(View view) {
        int id;

        if (view == null) {
            return;
        }

        id = view.getId();

        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // The service is handed this playlist before the play intent is sent, so the
            // TRACK_INDEX extra refers to our own ordering.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex;
            // With no playlist loaded, the intent asks for index 0.
            trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio136598");
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);

        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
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
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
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
            // Toggles between the two shuffle modes and confirms the new mode with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing playlist is
            // treated as OFF, so the first tap selects ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id is the list position, and -1 goes to the superclass. Groups 1 to 3 set tones, 4
     * shares, 6 shows info, 11 and 12 download (with or without auto-play), 13 cancels a download,
     * 14 and 15 play, 16 and 17 pause or stop the current track, 18 resets stored progress and 19
     * deletes from cache. A listed group that falls through to break still reaches the final
     * return true, so the menu system treats the selection as consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem contextMenuItem) {
        int position = contextMenuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(contextMenuItem);
        }

        switch (contextMenuItem.getGroupId()) {
            case 1:
                // With write-settings access already available, the flow goes straight to the
                // storage-permission step. Otherwise it first explains and opens the system
                // settings screen. In both cases the position travels as the second argument.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForTone(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForTone(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForTone(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareAllowed == true) {
                    int messageId = -1;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // describeNowPlaying returns an empty string only when the item has
                            // neither a title nor a URI. In that case the share text falls back to
                            // the theme label.
                            String body = describeNowPlaying(audioItem);
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                    }
                    if (messageId != -1) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream() == true) {
                            pendingItem = audioItem;
                            // showDialog(3) triggers onPrepareDialog case 3, which reads
                            // pendingItem to choose the live-stream or file fetcher. pendingItem
                            // must therefore be set before the dialog is shown.
                            showDialog(3);
                        } else {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams can be queued. Anything
                    // else falls through to break and returns true without action.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct. PendingIntents
                        // that differ only in their extras would otherwise be treated as the same
                        // one and reused.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX", Radio136598_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", title);
                        }
                        // The playlist reload step is wrapped as its own PendingIntent so the play
                        // intent can carry it along with the playlist id and manager prefix.
                        Intent loadIntent = Radio136598_PlaylistManager.createLoadIntent(this, "Radio136598_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            // When the cache service is bound it is called directly. Otherwise the
                            // same request is sent as a DOWNLOAD start intent, with the play
                            // PendingIntent as the auto-play action.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio136598");

                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Both groups play the track at the given position, as a row tap does.
            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio136598");

                return true;
            // Queues a download without auto-play, using the direct call when bound and a start
            // intent otherwise. It returns true even when the item does not qualify.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Pauses only when the service is playing this playlist and the position is its
            // current track. Any other row falls through to break.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // For the track the service is currently on, the player is reset and its stored
            // progress zeroed. For any other track, only the stored progress is zeroed, and only
            // when the cache service is bound. The list is redrawn whenever something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refreshNeeded = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        refreshNeeded = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            refreshNeeded = true;
                        }
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Removes the item's cached file, either directly or through a DELETE start intent
            // when the cache service is unbound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(contextMenuItem);
        }

        return true;
    }

    /**
     * Builds the controls and list first, then restores dialog and refresh state, reads the
     * auto-play request, and finally chooses where the playlist comes from. Services are not bound
     * here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio136598_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID (-1) lets the inflated layout keep its own id instead of taking one from
            // the stub.
            controlsStub.setInflatedId(-1);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The button fields are still null in a new instance, so each view is looked up once and
        // wired to this click handler.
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

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once, so a value set before onCreate is kept.
        if (themeColor == -1) {
            themeColor = ThemeColors.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState. A parcelled pendingItem marks
            // an info fetch that was interrupted by recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not repeat the
        // auto-play request.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        needsAutoPlay = false;

        // While the manager is busy, its broadcast will deliver the playlist, so no second load is
        // started here.
        boolean loading = Radio136598_PlaylistManager.isLoading(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio136598_track_types, R.array.Radio136598_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24*60*60*1000 is 86,400,000, one day, sent as the maximum age of the saved
                // playlist file. When the info dialog is showing or being fetched, 0 is passed
                // instead.
                loadPlaylist(showingTrackInfo == true || gettingTrackInfo == true ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Non-expandable lists are built in memory from the four resource arrays. Here
                // both playlist and audioService are still null, so getShuffleMode yields
                // SEQUENTIAL. The class name becomes the playlist id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio136598/radio_playlist_158040_130378_136598";
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Radio136598_track_files, R.array.Radio136598_track_titles, R.array.Radio136598_track_descriptions, R.array.Radio136598_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed even though loading is underway.
            // After recreation, the restored bundle values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio136598_track_types, R.array.Radio136598_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio136598_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Lets the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color instead of a swatch accent.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info; both of its close paths clear showingTrackInfo so it is not
     * reopened after recreation. Dialog 3 is an indeterminate progress dialog; cancelling it
     * aborts the fetch and removes the dialog, so it is rebuilt the next time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder popup = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = popup.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar or removed according to shareVisible. The refresh
     * item is kept only when needRefreshAction is set, and a progress request that arrived before
     * the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share menu item
        if (shareVisible == true) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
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
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Cancels an in-flight info fetch and drops references to the item and service before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle items pass a null message, so no toast appears, and they leave handled false, so
     * the superclass also sees them. Repeat items act only when a playlist exists. Refresh saves
     * the scroll position before asking the manager to expand.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = null;
        String message = null;

        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, message);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, message);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = null;
                    setRepeatMode(repeatMode, message);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = null;
                    setRepeatMode(repeatMode, message);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = null;
                    setRepeatMode(repeatMode, message);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio136598");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Prefers the service's now-playing text, unless it is the no_track placeholder, with
            // the URI appended for remote items. Otherwise it uses the local current item. As a
            // last resort it uses the theme label.
            case R.id.share:
                String body = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && nowPlayingText.equals(getString(R.string.no_track)) == false) {
                        body = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote() == true) {
                        if (body.length() > 0) {
                            body = body + " ";
                        }
                        body = body + item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    body = describeNowPlaying(playlist.getCurrentItem());
                }

                if (body.length() == 0) {
                    body = getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        if (handled == false) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the scroll position plus the playlist's playback state and current index each
        // time the screen leaves the foreground.
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Case 2 fills the info dialog from the trackInfo fields. Case 3 starts the fetch that will
     * later fill them and then replace the progress dialog with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;

        switch (id) {
            default:
                return;
            case 2:
                // Skips filling when the dialog is being rebuilt after the user already closed it.
                if (showingTrackInfo == false || trackInfoView == null) {
                    return;
                }
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String titleText = trackInfoTitle;
                    // A missing or empty title shows the track_has_no_title string instead of an
                    // empty heading.
                    if (titleText == null || titleText.length() <= 0) {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    textView.setText(titleText);
                }

                final TextView artistTextView;
                final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description each follow the same rule: a
                // non-empty string shows its heading, line and text, and an empty or null one
                // hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                final TextView albumTextView;
                final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                final TextView yearTextView;
                final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                final TextView scTextView;
                final View scHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                scTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (scHeadingView != null) {
                        scHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (scLineView != null) {
                        scLineView.setVisibility(View.VISIBLE);
                    }
                    if (scTextView != null) {
                        scTextView.setText(trackInfoShoutcast);
                        scTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeadingView != null) {
                        scHeadingView.setVisibility(View.GONE);
                    }
                    if (scLineView != null) {
                        scLineView.setVisibility(View.GONE);
                    }
                    if (scTextView != null) {
                        scTextView.setVisibility(View.GONE);
                    }
                }

                final TextView descriptionTextView;
                final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until the dialog has been laid out; an
                            // immediate scrollTo would be lost on a view with no height yet.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                return;
            case 3:
                // The item is captured in a final local so the callbacks below refer to it even
                // after pendingItem is cleared.
                final AudioItem getTrackInfoItem = pendingItem;
                if (getTrackInfoItem != null) {
                    if (getTrackInfoItem.type.isLiveStream() == true) {
                        // A live stream whose URI matches lastBadHtml is not queried again; empty
                        // info is shown immediately.
                        if (isNewTrackInfoHtml(getTrackInfoItem.uri) == true) {
                            pendingItem = getTrackInfoItem;
                            TrackInfoListener streamListener = new TrackInfoListener() {

                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    // Recording a null or empty result makes the next request for
                                    // the same URI skip the network fetch.
                                    if (info == null || info == StreamInfo.empty()) {
                                        lastBadHtml = getTrackInfoItem.uri;
                                    }
                                    showTrackInfo(getTrackInfoItem, info);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{getTrackInfoItem.uri});
                        } else {
                            showTrackInfo(getTrackInfoItem, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = getTrackInfoItem;
                        MetadataCallback listener = new MetadataCallback() {

                            @Override
                            public void onMetadata(final MediaMetadata tags) {
                                // The callback clears the pending pair at once, then posts the UI
                                // work to handler. The handler belongs to the thread that created
                                // the activity, so the dialog calls run there.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // Merging with null info resets artist, album, year
                                            // and shoutcast to empty and sets the title from the
                                            // item. Tags then override title (only when
                                            // non-empty), album, artist and year. For example,
                                            // tags with an empty title keep the item's own title.
                                            mergeTrackInfoStrings(getTrackInfoItem, null);
                                            if (tags != null) {
                                                if (tags.title != null && tags.title.length() > 0) {
                                                    trackInfoTitle = tags.title;
                                                }
                                                trackInfoAlbum = tags.album;
                                                trackInfoArtist = tags.artist;
                                                trackInfoYear = tags.year;
                                            }
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (getTrackInfoItem.isAsset() == true) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String from = getTrackInfoItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder: folder "music"
                                // with uri "a.mp3" opens "music/a.mp3". A null or empty folder
                                // uses the uri as it is.
                                if (folder != null && "".equals(folder) == false) {
                                    from = folder + "/" + from;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(from);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            mergeTrackInfoStrings(getTrackInfoItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{getTrackInfoItem.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch; the progress dialog is closed and
                    // the failure is logged to analytics.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    /**
     * Request codes 1, 2 and 3 map to tone types 1, 2 and 4, the values getRingtoneTypeName
     * accepts. pendingRingtoneType supplies the track position. The pending pair is cleared
     * afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Returning from the stopped state refreshes a manager-backed playlist: an expanded one is
     * expanded again, and a saved one is reloaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable == true) {
            AdHelper.reset();
            PlaylistStatus status = Radio136598_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
        // Marks a configuration-change restart; the next onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown. Otherwise
        // the key is absent and onCreate falls back to 0.
        if (showingTrackInfo == true && trackInfoView != null) {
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

    /**
     * Binds both services and registers the receivers, each guarded so repeated starts add
     * nothing. onStop undoes each step and resets the guards.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerSource = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) { // Don't start service and don't bind more than once
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // bindService's result is stored, so a failed bind leaves cacheBound false and is retried
        // on the next start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null. onStop nulls the field after
        // unregistering so the next onStart registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158040.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing until the playback connection has delivered audioService.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A manager-backed playlist is saved on every stop unless a save is already running.
        if (playlistExpandable && !Radio136598_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling lets the sync loop stop at its next isCancelled check and skips its redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarted) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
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

        // Clearing these forces fresh lookups; refreshPlaybackUi sets the title only while
        // trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * -1 means no swatch color was found, so the control bar keeps its background while the accent
     * is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * From API 23, changing system tones needs the special write-settings grant; earlier versions
     * allow it without one.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * False when either the service or the local playlist is missing. Otherwise isSameAs decides
     * whether the service is playing this list.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSameAs(servicePlaylist);
        }
        return false;
    }

    /**
     * If the menu has not been created yet, the request is remembered and onCreateOptionsMenu
     * replays it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Builds the share text. For example, title "Song", album "A" and year "1999" give "Song (A,
     * 1999)", and remote items add a space and the URI. With no title the URI is used. A non-empty
     * result passes through listening_to.
     */
    private String describeNowPlaying(AudioItem nowPlaying) {
        String body = "";

        if (nowPlaying != null) {
            String title, album, artist, year, comment;
            boolean hasAlbum, hasArtist, hasYear;

            title = nowPlaying.title;
            if (title != null && title.length() > 0) {
                album = nowPlaying.album;
                artist = nowPlaying.artist;
                year = nowPlaying.year;
                hasAlbum = (album != null && album.length() > 0);
                hasArtist = (artist != null && artist.length() > 0);
                hasYear = (year != null && year.length() > 0);
                // The parenthesised part skips missing fields without leaving extra commas. For
                // example, artist "B" and year "2001" with no album give "Song (B, 2001)".
                if (hasAlbum != false || hasArtist != false || hasYear != false) {
                    String tag = title;
                    tag = tag + " (";
                    if (hasAlbum != false) {
                        tag = tag + album;
                        if (hasArtist != false) {
                            tag = tag + ", " + artist;
                        }
                        if (hasYear != false) {
                            tag = tag + ", " + year;
                        }
                    } else if (hasArtist != false) {
                        tag = tag + artist;
                        if (hasYear != false) {
                            tag = tag + ", " + year;
                        }
                    } else if (hasYear != false) {
                        tag = tag + year;
                    }
                    tag = tag + ")";
                    title = tag;
                }

                if (nowPlaying.isRemote() == true) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + nowPlaying.uri;
                }

                body = title;
            } else {
                comment = nowPlaying.uri;
                if (comment != null && comment.length() > 0) {
                    body = nowPlaying.uri;
                }
            }
        }

        if (body.length() > 0) {
            body = getString(R.string.listening_to, body);
        }

        return body;
    }

    /**
     * Maps tone types 1, 2 and 4 to their display names. Any other value throws, so callers must
     * pass one of those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId = -1;

        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the saved scroll position. Auto-play runs only when the service is stopped, or paused on
     * another playlist, so current playback is not interrupted. With no playlist or service, the
     * request is kept for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio136598));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            // Once the service is present, autoPlayTrack is cleared even if the track was not
            // started, so the request fires at most once.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (needsAutoPlay) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            needsAutoPlay = false;
        }
    }

    /**
     * The manager takes the playlist through a static setter before the service starts, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio136598.PlaylistManager.action.SAVE", null, this, Radio136598_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136598_playlist.json");
        Radio136598_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The value is sent as the MAX_AGE_MILLISECS extra, and callers pass milliseconds; one day is
     * 86,400,000.
     */
    private void loadPlaylist(long expirySecs) {
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio136598.PlaylistManager.action.LOAD", null, this, Radio136598_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136598_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", expirySecs);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist carrying only name, id and modes. The manager fills it
     * from the four resource arrays and saves it afterwards. Progress is shown until the
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio136598.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio136598_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio136598/radio_playlist_158040_130378_136598";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio136598_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio136598_track_files);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio136598_track_titles);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio136598_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio136598_track_types);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136598_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The local playlist's mode wins, then the service's, and SEQUENTIAL applies when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Looks the view up lazily, because onStop does not keep it and the controls may be inflated
     * after first use.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text survives until a view
        // can show it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Applies the mode to the service and the local playlist and stores it as REPEAT_MODE in the
     * shared audio preferences. Empty or null messages skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both the local and the service playlist objects are updated, which may be the same instance
     * after onServiceConnected. The mode is stored as PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null URIs, and the URI recorded in lastBadHtml, both return false.
     */
    private boolean isNewTrackInfoHtml(String html) {
        if (html != null && html.equals(lastBadHtml) == false) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The pending pair is cleared at once. The analytics label is computed after any lastBadHtml
     * update, so a response that was just recorded as bad is logged as invalid.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    mergeTrackInfoStrings(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void mergeTrackInfoStrings(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // Only non-empty stream info adds the song title and the status block. For example, item
        // title "Station" and song "Tune" give "Station", a blank line, then "Tune".
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // Five lines: online or offline status, current and unique listeners, peak, maximum
            // and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are reset here; file tag callbacks fill them afterwards.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Points the service playlist at the given one, keeping its current track where possible.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service already follows our current playlist, the index search is
                // skipped. If it follows a different list that is not the same as the new one, the
                // method returns and leaves the service untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item is the one actually playing.
                    // Otherwise the playing item is looked up in the new playlist, first by item
                    // and then by URI. An index of -1 leaves the new playlist's own index.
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the playback state so the new playlist reports what the service is doing.
                // A service with no playlist gets the new one without this copy.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False when the service is unbound or the name is null or empty. Otherwise the service's
     * cached path for the name must exist on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * The local index moves first so the list highlights the choice even if playback cannot start.
     * A missing adapter item or service ends the call there.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Clearing the reference makes refreshPlaybackUi fetch the new now-playing title.
        trackTitleView = null;

        // Without a live connection, the same intent is used to bind, and onServiceConnected
        // refreshes the UI once it arrives.
        if (serviceBound == false) {
            serviceStarted = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * The position comes first and the tone type (1, 2 or 4) second. The request stops with a
     * toast when storage is unmounted, there is no playlist or item, the item is a live stream, or
     * a ringtone is requested on a device without telephony.
     */
    private void setRingtoneFromItem(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) == false) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }
        if (audioItem != null) {

            if (audioItem.type.isLiveStream() == true) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            if (hasPhoneService() == false && type == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending request and explains the need. The positive button opens the system
     * write-settings page for this package with request code 50, which onActivityResult continues.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {

        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Radio136598 activity = Radio136598.this;
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        activity.pendingRequestCode = -1;
                        activity.pendingRingtoneType = -1;
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app158040"));
                        activity.startActivityForResult(intent, 50);
                        break;
                    default:
                        activity.pendingRequestCode = -1;
                        activity.pendingRingtoneType = -1;
                        break;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(message, dialogListener, cancelListener);

    }

    /**
     * The pending pair is stored first so every path can read it. With the grant already present,
     * the tone is set at once and the pair cleared. Otherwise a rationale dialog or a direct
     * prompt follows, and onRequestPermissionsResult finishes with the same code 1, 2 or 3.
     */
    private void requestStoragePermissionForTone(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Radio136598 activity = Radio136598.this;
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                activity.pendingRequestCode = -1;
                                activity.pendingRingtoneType = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                // pendingRequestCode is passed as the request code so the result
                                // maps back to the tone type.
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, activity.pendingRequestCode);
                                break;
                            default:
                                activity.pendingRequestCode = -1;
                                activity.pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(message, dialogListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (pendingRequestCode) {
                case 1:
                    setRingtoneFromItem(pendingRingtoneType, 1);
                    break;
                case 2:
                    setRingtoneFromItem(pendingRingtoneType, 2);
                    break;
                case 3:
                    setRingtoneFromItem(pendingRingtoneType, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * One listener serves both buttons and switches on which button was pressed; dismissing
     * without a button goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a reported phone type of
     * NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * -1 uses the toolbar theme's text color, and any other value uses the given accent. The
     * secondary color is then derived from the theme when one resolves. Play, pause, stop and both
     * texts are tinted with the primary color.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            textColor = accentColor;
        }

        secondaryColor = textColor;

        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty messages are ignored. The single toast is created lazily and its text is
     * replaced on each call.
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
     * Pause is shown only when the caller reports control and the service is playing this
     * playlist; otherwise play is shown. For example, the service playing another playlist leaves
     * play visible even with true passed.
     */
    private void updatePlayPauseButtons(boolean canControl) {
        canControl = canControl && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (canControl) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (canControl) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing without a service or when the service is playing another playlist. The title is
     * set only while trackTitleView is null, and the progress chain is restarted with remove then
     * post so at most one runs.
     */
    private void refreshPlaybackUi() {
        if (audioService == null) {
            return;
        }

        if (isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                String trackTitle;
                int timeMillis;

                if (trackTitleView == null) {
                    trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                timeMillis = audioService.getPosition();
                if (timeMillis != -1) {
                    setCurrentTimeText(TimeFormatter.format(timeMillis));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Ignores every broadcast while the service plays another playlist. State changes map to the
     * button set, the blinker and the time text, and the list is then redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist() == false) {
                return;
            }

            if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant: Enum.valueOf throws for a
                // null or unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                String trackTitle;
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Stopping blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                int newPos;
                if (seekBar != null) {
                    newPos = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setCurrentTimeText(TimeFormatter.format(newPos));
                } else {
                    newPos = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(newPos));
                }
            } else if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText;

                nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text that arrives while
                // the service is stopped blanks the title, unless the placeholder is already
                // shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && statusText.equals(Radio136598.this.getString(R.string.no_track)) == false) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line when a message is present.
                String message = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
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
     * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * playlist, carrying over the old repeat and shuffle modes. NOT_LOADED falls back to expanding
     * from resources. ERROR_EXPANDING hides the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean newPlaylistHasFocus = false;
                if (audioService != null) {
                    // Focus is decided against the old playlist before it is replaced: the service
                    // has no playlist, or it is playing the list being refreshed.
                    newPlaylistHasFocus = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Radio136598_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshAdapter();
                    // A loaded playlist is saved again right after adoption. The expanded branch
                    // below does not save, because the expand request already asked the manager to
                    // save.
                    savePlaylist();
                    if (newPlaylistHasFocus == true) {
                        // newPlaylistHasFocus can be true only when audioService was non-null
                        // above, so this dereference is covered.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    boolean playing = audioService != null && isPlayingThisPlaylist();
                    if (playing) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
                return;
            } else if ("com.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio136598.this.expandPlaylist();
                return;
            } else if ("com.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean newPlaylistHasFocus = false;
                if (audioService != null) {
                    newPlaylistHasFocus = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Radio136598_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshAdapter();
                    if (newPlaylistHasFocus == true) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
                return;
            } else if ("com.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action) == false) {
                return;
            }
        }
    }

    /**
     * Runs off the main thread to reconcile the cache service's records with files on disk and
     * with current playback for every playlist item. It returns whether anything changed, and
     * onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio136598 activity;

        @Override
        protected final Object doInBackground(Object[] paramArrayOfObject) {
            Playlist currentPlaylist = activity.playlist;
            boolean found = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // A cached file counts as present only when the network is available and the file
                // exists on disk; queued downloads restart only when downloading is allowed.
                boolean cache = NetworkState.isAvailable();
                boolean download = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // For a playlist the service is not playing, AudioItem.empty() is compared
                    // instead of the playing item. The later isCurrent checks also require
                    // isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = currentPlaylist.size();
                    // Checking isCancelled on each item lets onStop's cancel end the loop early.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    // A record flagged cached whose file is missing, or when the
                                    // network is unavailable, loses its flag. An unflagged
                                    // DOWNLOADED record gains the flag when the file is present
                                    // and is reset to NONE otherwise.
                                    if (!(cache && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        found = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    found = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (download && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    found = true;
                                }
                            }

                            // The playing item is marked STREAMING or PLAYING, or PAUSED when the
                            // service is paused.
                            if (isCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    found = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    found = true;
                                }
                            }
                        }
                    }
                } else {
                    int len = currentPlaylist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.isCached(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    if (cache && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                found = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }

            return new Boolean(found);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object paramObject) {
            Boolean result = (Boolean) paramObject;
            // A cancelled task skips the redraw, and so does a run that changed nothing.
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
