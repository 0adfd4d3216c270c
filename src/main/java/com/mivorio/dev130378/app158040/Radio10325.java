/*
 * Runs a radio playlist screen. It lists tracks in a RecyclerView and drives a bound AudioService
 * with start intents for play, pause, stop, previous and next. A bound AudioCacheService handles
 * downloads, and CacheSyncTask reconciles its records after binding. The playlist is either built
 * at once from resource arrays or loaded and expanded by Radio10325_PlaylistManager, whose results
 * come back as local broadcasts to PlaylistManagerReceiver. onStart binds both services and
 * registers three local receivers, and onStop undoes all of it, so most service-dependent paths
 * only act between those two callbacks. Track info uses managed dialogs 2 and 3, and sound actions
 * pass through pendingRingtoneType and pendingRingtoneIndex across permission round trips.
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

/**
 * Serves as its own click listener for the transport buttons, and as the adapter's row-click and
 * context-menu callback, so row and button events all arrive in this instance and share its
 * playlist and service fields.
 */
public class Radio10325 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.TrackMenuListener {

    private static boolean loggingEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent is
     * reachable for the "material" key.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

    // These values may be overridden by applyThemeColor depending on the
    // toolbar theme.
    private int textColor = 0xDFFFFFFF;
    /**
     * Starts equal to textColor. applyThemeColor recomputes it as the toolbar theme's secondary
     * text colour derived from textColor.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * serviceBound becomes true only in playerConnection.onServiceConnected. serviceStarted
     * becomes true as soon as bindService is requested. onStop unbinds when either is set, so a
     * bind that has not yet connected is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Set when the activity hands over a non-configuration instance for a configuration change,
     * and cleared again in onPause.
     */
    private boolean retainingInstance;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * playlistExpandable says the track arrays must go through the playlist manager.
     * needRefreshAction then keeps the refresh menu item. Both flags are saved and restored with
     * the instance state.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu runs, or when the refresh action is removed.
     * updateRefreshProgress and stopRefreshProgress expand or collapse its action view only while
     * it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was asked for before the menu existed. onCreateOptionsMenu
     * shows it once the item is found.
     */
    private boolean refreshProgressPending;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The list this screen shows. It can be replaced by the service's own instance on connect, or
     * by a freshly loaded or expanded list from the manager.
     */
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int toolbarColor;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared against the
     * no_track string to decide whether the title should be blanked on stop.
     */
    private String statusText;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, either in refreshPlaylistView or when the player service connects.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    /**
     * Feature switches for the track context menu. With these values only the share entry and the
     * track info entry are added, and onContextItemSelected ignores selections from disabled
     * groups.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareItem = true;

    private AsyncLoader loadTask;
    /**
     * Read from PodcastPreferences on every onStart. Play intents here still pass player type 3
     * explicitly.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Exposed to CacheSyncTask, which redraws the rows through this view after a sync that changed
     * cache records.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Created on each cache service connection and cancelled in onStop, so no sync outlives the
     * binding.
     */
    private Radio10325.CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private Radio10325.SetRingtoneReceiver setRingtoneReceiver;
    /**
     * A single reused Toast, so rapid shuffle or repeat toggles replace the message instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Flipped on each blinker tick. A tick that finds it true shows the time, and one that finds
     * it false hides it, so the time text alternates while blinking runs.
     */
    private boolean blinkState = false;

    // Toggles the visibility of the current time on each tick.
    private BlinkController blinker = new BlinkController(new Runnable() {
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Created when the activity is constructed, so its posts run on that thread. Task callbacks
     * use it to remove or show dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Inflated by onCreateDialog(2). onPrepareDialog fills its sections and onSaveInstanceState
     * reads its scroll offset from it.
     */
    private View trackInfoView;
    private boolean showingTrackInfo;
    /**
     * These fields hold the content of the track info dialog. They are filled just before
     * showDialog(2), saved and restored with the instance state, and read back by onPrepareDialog.
     * Empty strings hide their section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a parcelable so a recreated activity can
     * restart the fetch, and it is cleared once results arrive or the fetch is cancelled.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info task, so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * differsFromLastBad compares live-stream URIs against this value. When a URI equals it, the
     * stream fetch is skipped and empty stream info is shown instead.
     */
    volatile String lastBadHtml;

    /**
     * Display rotation captured in onCreate, or -1 if no display was available.
     */
    private int displayRotation = -1;

    /**
     * -1 means not yet resolved. onCreate then asks ThemeColors for the accent colour, and the
     * share fallbacks pass it to ThemeColors.getLabel.
     */
    int accentColor = -1;

    /**
     * A row tap plays the tapped track and records a "Play" analytics event. Negative positions,
     * such as a RecyclerView's -1 for a row no longer bound, are dropped before anything happens.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio10325");
        return;
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Play, pause and stop
     * need a connected service and do nothing otherwise. Previous and next go to the service only
     * when it is playing this playlist. Otherwise they just move the local playlist cursor and
     * redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        // Views without a matching id fall through every branch and are ignored.
        int buttonId = v.getId();
        //noinspection SimplifiableIfStatement
        if (buttonId == R.id.play) {
            // Start service
            if (audioService == null) return;
            // The service is given this playlist before the intent is sent, so the TRACK_INDEX
            // extra refers to this list's order.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Resumes from the playlist's current index, or starts at 0 when no playlist exists
            // yet.
            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            startService(playIntent);

            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio10325");

        } else if (buttonId == R.id.pause) {
            // Pause service
            if (audioService == null) return;
            // Pause and stop reach the service through startService with its own action strings,
            // so the service handles them in the same path as its other commands.
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);

        } else if (buttonId == R.id.stop) {
            // Stop service
            if (audioService == null) return;
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);

        } else if (buttonId == R.id.prev) {
            // Previous track
            if (isPlayingThisPlaylist()) {
                // isPlayingThisPlaylist is true only when audioService is non-null, which is what
                // allows audioService to be used here without a check.
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    // Only the cursor moves. The adapter is redrawn so the highlighted row follows
                    // the new current index.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (buttonId == R.id.next) {
            // Next track
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    // MANUAL is passed so the playlist can tell a user skip apart from other
                    // reasons for advancing.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (buttonId == R.id.indicator_shuffle) {
            // Shuffle indicator
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Any mode other than SEQUENTIAL counts as "on", so a press from it switches to
                // SEQUENTIAL. The toast text comes from the matching string resource.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (buttonId == R.id.indicator_repeat) {
            // Repeat indicator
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
     * The menu item id carries the track index and the group id selects the action. Groups 1 to 3
     * set sounds, 4 shares, 6 shows info, and 11 to 19 drive downloads and playback. A disabled
     * group breaks out of the switch and reaches the final return true, so the selection is
     * consumed without any action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        // An id of -1 carries no track index, so the base class handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled == false) break;
                // Setting a system sound needs the WRITE_SETTINGS grant. Without it,
                // requestWriteSettings stores the type and index and sends the user to the system
                // settings screen, and onActivityResult retries with request code 50.
                if (canWriteSettings() == true) {
                    setSoundWithPermission(1, index);
                } else {
                    requestWriteSettings(1, index);
                }
                return true;
            case 2:
                if (notificationEnabled == false) break;
                if (canWriteSettings() == true) {
                    setSoundWithPermission(2, index);
                } else {
                    requestWriteSettings(2, index);
                }
                return true;
            case 3:
                if (alarmEnabled == false) break;
                if (canWriteSettings() == true) {
                    setSoundWithPermission(3, index);
                } else {
                    requestWriteSettings(3, index);
                }
                return true;
            case 4:
                if (shareEnabled == false) break;
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        // buildTrackTitle already wraps a non-empty result in listening_to. An
                        // empty result, as for an item with no title and no URI, falls back to the
                        // app label wrapped the same way.
                        String title = buildTrackTitle(item1);
                        if (title.length() == 0) {
                            String appName = ThemeColors.getLabel(this, accentColor);
                            title = getString(R.string.listening_to, appName);
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                // If the item or the playlist is missing, only the toast is shown. The break then
                // reaches the final return true.
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        // Stores the item and opens progress dialog 3. onPrepareDialog(3) then
                        // starts the matching info task for that item.
                        item1.type.isLiveStream();
                        pendingAudioItem = item1;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads a track and then plays it. A PLAY PendingIntent for AudioService is built
            // with the index, player type 3, playlist id, manager prefix, optional title and a
            // nested PendingIntent that can reload Radio10325_playlist.json. The cache service
            // fires it when the download finishes. Live streams and items that cannot be
            // downloaded are ignored.
            case 11: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next().
                        // Android matches PendingIntents by intent and request code while ignoring
                        // extras, so distinct codes keep these from replacing one another.
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = item1.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio10325_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio10325_PlaylistManager.createLoadIntent(this, "Radio10325_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // PendingIntent.getService returns null only under flags this call does
                        // not pass. The check keeps a failed creation from reaching the cache
                        // service.
                        if (pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // When the cache service is bound, the download is queued directly.
                        // Otherwise the service is started with a DOWNLOAD intent carrying the
                        // same URI, the autoplay flag and the play PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item1.uri, false, true, pendingPlay);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", item1.uri);
                            downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService(downloadIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio10325");
                        return true;
                    }
                }
                return true;
            }
            // Download only, with no autoplay. It uses the same filters as group 11, so live
            // streams and items that cannot be downloaded are ignored.
            case 12: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item1.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", item1.uri);
                        downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling needs a bound cache service. There is no intent fallback here, unlike
            // download and delete.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                        return true;
                    }
                }
                return true;
            }
            // Groups 14 and 15 both play the selected track, exactly like a row tap.
            case 14:
            case 15:
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio10325");
                return true;
            // Pause and stop act only when the service is playing this playlist and the selected
            // row is its current track. Any other row is consumed without effect.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                return true;
            // Resets a track's progress. For the service's current track the player is reset and
            // autoplay turned off, and the cached progress is set to 0. For any other track only
            // the cached progress is reset, which needs the cache service. Rows are redrawn only
            // if something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            // playlist.getUri(index) keys the progress record by track URI, the
                            // same key the cache service uses for its other entries here.
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file, either directly through the bound cache service or by
            // starting it with a DELETE intent for the item's URI.
            case 19: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(item1.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", item1.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the row's context menu. Each entry uses the track index as its item id and an action
     * code as its group id, matching onContextItemSelected. An invalid index adds nothing. A null
     * item gets the generic header and no info entry. The ringtone entry also requires a device
     * with telephony.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(index)) return;
        AudioItem theItem = playlist.getItem(index);
        if (theItem != null) {
            menu.setHeaderTitle(theItem.title);
            menu.add(
                    6,
                    index,
                    0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled == true && hasTelephony() == true) {
            menu.add(
                    1,
                    index,
                    0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled == true) {
            menu.add(
                    2,
                    index,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled == true) {
            menu.add(
                    3,
                    index,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled == true) {
            menu.add(
                    4,
                    index,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio10325_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent navigation is allowed when the shared themeChecker reports the "material" key as
     * reachable.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns "radio_event", which is "Radio" lowercased plus "_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Request code 50 is the WRITE_SETTINGS screen opened by requestWriteSettings. If the grant is
     * now present, the stored sound request is retried; otherwise it is dropped. The retry still
     * passes through the storage permission check in setSoundWithPermission.
     */
    @Override
    protected void onActivityResult (int requestCode,
                                     int resultCode,
                                     android.content.Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings() == true) {
                if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingRingtoneIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the screen and chooses how the playlist arrives. Views are looked up after
     * super.onCreate, then the saved state is restored. A list that needs the manager is loaded
     * through it, and any other list is built at once. While the manager is already busy, this
     * method only waits for its broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance((android.content.Context) Radio10325.this);

        setToolbarTitle(R.string.Radio10325_activity_title);

        // Inflates the radio control bar into the stub. An inflated id of -1, which is View.NO_ID,
        // leaves the control layout's own id in place.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Assign button handlers
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        // Buttons found here are kept in fields. updatePlayPauseButtons looks them up again only
        // if they are still null.
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // The layout must contain R.id.recycler, because the result is used without a null check.
        // Fixed size tells RecyclerView that adapter changes do not resize the view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ThemeColors.getAccentColor(this);
        }

        // needInfoTask marks a track info fetch that was running when the old instance saved its
        // state. It forces the playlist load below to use a maximum age of 0.
        boolean needInfoTask = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                needInfoTask = true;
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
                // Restoring the status text also refills the title view, so the bar shows the last
                // text before the service reconnects.
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay request is read only on a fresh launch. A recreated activity does not
        // replay the launching intent.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        if (!Radio10325_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio10325_track_types, R.array.Radio10325_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, which is 24 × 60 × 60 × 1000, one day. It drops
                // to 0 when the track info dialog was showing or a fetch was pending.
                loadPlaylist(!showingTrackInfo && needInfoTask == false ? 86400000L : 0);

            } else {
                // Builds the playlist directly from the four resource arrays. Repeat is OFF,
                // shuffle comes from getShuffleMode, and the id is set to this class's name.
                // refreshPlaylistView then attaches it and handles any autoplay.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio10325/radio_playlist_158040_130378_10325";
                Playlist.PlaylistExpander expander2 = expander.addTracks(
                        this,
                        R.array.Radio10325_track_files,
                        R.array.Radio10325_track_titles,
                        R.array.Radio10325_track_descriptions,
                        R.array.Radio10325_track_types);
                expander2.source = Playlist.PlaylistSource.AUTOMATIC;
                expander2.shuffleMode = getShuffleMode();
                expander2.repeatMode = Playlist.RepeatMode.OFF;
                expander2.id = getClass().getName();
                playlist = expander2.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh launch still works out whether the list needs
            // expanding, so the refresh action appears. The result arrives later through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio10325_track_types, R.array.Radio10325_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio10325_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the text colour from the toolbar theme, since no swatch
        // is known yet.
        applyThemeColor(-1);

    }

    /**
     * Dialog 2 shows track info, and either dismissal path clears showingTrackInfo so it is no
     * longer saved. Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the task,
     * clears the pending item and calls removeDialog, so the next showDialog(3) builds a fresh
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the action bar when enabled. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested earlier is started now that the item
     * exists. The three-argument base overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareItem) {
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

        if (needRefreshAction == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending == true) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The ad is loaded again into the same content layout whenever the base class reports a
     * delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * onSaveInstanceState has already stored pendingAudioItem by the time the activity is
     * destroyed, so clearing it here does not lose the fetch for a recreated instance.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items left with handled false are passed to the base class. Both shuffle items do their work
     * and still set handled false, so the base class sees them too. The repeat items go to the
     * base class only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                // The share text comes from the service when it has a track, whichever playlist it
                // is playing. Example: now-playing text "Song" with a shareable URI u gives
                // listening_to("Song") + " " + u. Without a service track, the local current item
                // goes through buildTrackTitle. An empty result falls back to the app label.
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not treated as a real title, so it never ends up
                    // in the shared text.
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildTrackTitle(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    String appName = ThemeColors.getLabel(this, accentColor);
                    title = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;

            case R.id.refresh:
                // The list position is saved first, because the expanded playlist that comes back
                // is scrolled to the saved "listIndex".
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio10325");
                // Two events are recorded, one labelled with this screen and one with a null
                // label.
                Analytics.trackEvent("Radio", "Refresh", null);
                break;

            default:
                handled = false;
                break;
        }

        if (handled == false) {
            if (super.onOptionsItemSelected(item) == true) {
                return true;

            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback snapshot are written on every pause, so
        // refreshPlaylistView and later launches can restore them.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields each time it is shown. Dialog 3 starts the
     * fetch for pendingAudioItem: a stream task for live streams, an asset task for bundled files
     * and a remote task for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView text;
                    View heading;
                    View line;

                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // A missing title still shows the track_has_no_title text, whereas the
                        // other sections are hidden when empty.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section hides its heading, divider line and text together when
                    // its value is null or empty, so no empty label is left behind.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog lays out its text.
                            // Scrolling before layout would have no content height to scroll into.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // A null item, such as after a restore without a pending item, removes the dialog
            // through a posted call so the removal happens after preparation finishes. The failure
            // is recorded as an analytics event.
            final AudioItem theItem = pendingAudioItem;
            if (theItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            } else {
                boolean live = theItem.type.isLiveStream();
                if (live) {
                    // A URI equal to lastBadHtml skips the network fetch and shows the dialog with
                    // empty stream info. A null URI also skips it, because differsFromLastBad
                    // returns false for null.
                    if (differsFromLastBad(theItem.uri) == true) {
                        pendingAudioItem = theItem;
                        StreamInfoTask task = new StreamInfoTask(new TrackInfoListener() {
                            public final void onTrackInfo(StreamInfo streamInfo) {
                                showTrackInfo(theItem, streamInfo);
                            }
                        });
                        pendingTask = task;
                        task.execute(theItem.uri);
                    } else {
                        showTrackInfo(theItem, StreamInfo.empty());
                    }
                } else {
                    pendingAudioItem = theItem;
                    TrackInfoListener callback = new TrackInfoListener() {
                        // A null info maps every field to an empty string. The title then falls
                        // back to the item's own title, and the shoutcast section stays empty, so
                        // that section is hidden.
                        public final void onTrackInfo(final StreamInfo info) {
                            final String title = info == null ? "" : info.getSongTitle(), artist = info == null ? "" : info.artist,
                                    album = info == null ? "" : info.album, year = info == null ? "" : info.year;
                            pendingTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                // The dialog swap is posted to the handler, so the callback does
                                // not change dialogs on whichever thread the task calls back from.
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : theItem.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = theItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    boolean asset = theItem.isAsset();
                    if (asset) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        try {
                            // Assets are opened relative to the playlist folder when it is set.
                            // Example: folder "radio" and URI "a.mp3" open "radio/a.mp3". A null
                            // or empty folder leaves the URI as the asset path.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String path = theItem.uri;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                path = assetFolder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        pendingTask = remoteTask;
                        remoteTask.execute(theItem.uri);
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On returning to a stopped screen, a list that needs the manager is refreshed from its stored
     * status. EXPANDED triggers another expansion, and SAVED reloads the saved file with the
     * one-day maximum age. Other statuses leave the current list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable == true) {
            AdHelper.reset();
            PlaylistStatus status = Radio10325_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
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
     * The keys written here are the same ones onCreate reads back. The dialog's scroll offset is
     * captured only while track info is showing. Otherwise the last stored trackInfoScrollY is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START intent and BIND_AUTO_CREATE, then binds the cache
     * service, keeping bindService's result as cacheBound. It registers the three local receivers
     * once each, with the null checks preventing double registration. updatePlaybackUi does
     * nothing until the player service has connected and is playing this list.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (serviceBound == false && serviceStarted == false) {
            // Start and bind to the player service
            serviceStarted = true;
            String getPlayerAction = "com.mivorio.dev130378.app158040.audio.action.START";
            Intent playerIntent = new Intent(getPlayerAction, null, this, AudioService.class);
            playerIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart. A list that needs the manager is saved unless the manager is already saving
     * or expanding. The sync task is cancelled, both services are unbound and all receivers
     * unregistered. The cached title view and seek bar are dropped so later code looks them up
     * afresh, and the refresh spinner is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable == true) {
            if (!Radio10325_PlaylistManager.isSavingOrExpanding(this)) {
                // The playlist is saved on every stop, so a later onRestart or fresh launch can
                // load it instead of expanding it again.
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * A toolbar colour of -1 means no swatch, so the control bar keeps its background. The title
     * colour is passed on, and -1 there again means the theme colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbar, int title) {
        if (toolbar != -1) {
            toolbarColor = toolbar;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the player service's state on the control bar, but only while the service plays this
     * playlist. Broadcasts about any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            String value;
            String param;
            AudioService.PlaybackState state;
            RecyclerView.Adapter adapter;

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                param = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because Enum.valueOf throws
                // for null or an unknown name.
                state = AudioService.PlaybackState.valueOf(param);
                switch (state) {
                    // Stopped resets the seek bar and time to 0:00, shows the play button and
                    // starts the blinker. It clears the title unless the title already shows the
                    // no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets the position to 0:00 while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            value = audioService.getNowPlayingText();
                            setTrackTitle(value);
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // Playing goes through updatePlaybackUi, which also starts the
                        // once-per-second position updates.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and stops the blinker. The time is left
                        // with whatever visibility the last blink gave it.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                }
                // Every state change redraws the rows, so each row's state indicator follows the
                // service.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position is shown through TimeFormatter, and the seek bar moves
                    // only if it has been found.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                value = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes the no_track placeholder. Text that arrives while
                // the service is stopped blanks the title instead, unless the title already shows
                // the placeholder.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            value = "";
                        }
                    }
                }
                setTrackTitle(value);

            } else if ("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
                ;

            } else if ("com.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                value = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                if (value != null) {
                    setTrackTitle(value);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded list replaces the local one and keeps
     * the previous repeat and shuffle modes. It is then reconciled with the service's list, so the
     * service's current track keeps its place. A list that could not be loaded triggers an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            String error;
            PlaylistStatus status;

            if ("com.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sync is computed against the old list, before it is replaced. It is true when
                // the service has no list or is already on this one, and it later hands the new
                // list to the service.
                boolean sync = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(playlist)) {
                        sync = true;
                    }
                }
                Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Radio10325_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    Playlist svcList = playlist;
                    if (audioService != null && svcList != null) {
                        // Set when the service is playing some other playlist
                        boolean keepServiceList = false;
                        Playlist oldList = audioService.getPlaylist();
                        if (oldList != null) {
                            Playlist.checkState();
                            // When the service's list differs from the new one, there are two
                            // cases. If the service is playing another playlist, it is left alone.
                            // If it is this playlist, the new list's current index is moved to the
                            // service's current track. The old index is kept when the old item
                            // there is that track. Otherwise the track is searched for by item,
                            // then by URI. Example: the track at old index 3 now at index 5 makes
                            // 5 current.
                            if (!oldList.matches(playlist)) {
                                if (!oldList.isSameAs(svcList)) {
                                    keepServiceList = true;
                                } else {
                                    int newIndex = -1;
                                    int oldIndex = oldList.getCurrentIndex();
                                    if (oldIndex != -1 && AudioItem.areSame(oldList.getItem(oldIndex), audioService.getCurrentItem())) {
                                        newIndex = oldIndex;
                                    } else {
                                        AudioItem toMatch = audioService.getCurrentItem();
                                        if (toMatch != null) {
                                            String uriToMatch = toMatch.uri;
                                            int matchIndex = svcList.indexOf(toMatch);
                                            if (matchIndex == -1) {
                                                matchIndex = svcList.indexOfUri(uriToMatch);
                                            }
                                            newIndex = matchIndex;
                                        }
                                    }
                                    // isValidIndex rejects the -1 left when no match was found, so
                                    // the current index then stays as the new list had it.
                                    if (svcList.isValidIndex(newIndex)) {
                                        svcList.setCurrentIndex(newIndex);
                                    }
                                }
                            }
                            if (!keepServiceList) {
                                // The new list takes the service's playback state, so the rows
                                // show playing or paused as before the reload.
                                svcList.playbackState = audioService.getPlaybackState();
                            }
                        }
                        if (!keepServiceList) {
                            audioService.setPlaylist(svcList);
                            audioService.playerType = 3;
                        }
                    }
                    refreshPlaylistView();
                    // A freshly loaded list is saved straight back through the manager, which also
                    // stores it as the manager's loaded playlist.
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        // If the service was paused on this list, the time text stops blinking
                        // after the reload.
                        if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sync = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(playlist) == true) {
                        sync = true;
                    }
                }
                Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Radio10325_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    Playlist svcList = playlist;
                    if (audioService != null && svcList != null) {
                        // Set when the service is playing some other playlist
                        boolean keepServiceList = false;
                        Playlist oldList = audioService.getPlaylist();
                        if (oldList != null) {
                            Playlist.checkState();
                            if (!oldList.matches(playlist)) {
                                if (!oldList.isSameAs(svcList)) {
                                    keepServiceList = true;
                                } else {
                                    int newIndex = -1;
                                    int oldIndex = oldList.getCurrentIndex();
                                    if (oldIndex != -1 && AudioItem.areSame(oldList.getItem(oldIndex), audioService.getCurrentItem())) {
                                        newIndex = oldIndex;
                                    } else {
                                        AudioItem toMatch = audioService.getCurrentItem();
                                        if (toMatch != null) {
                                            String uriToMatch = toMatch.uri;
                                            int matchIndex = svcList.indexOf(toMatch);
                                            if (matchIndex == -1) {
                                                matchIndex = svcList.indexOfUri(uriToMatch);
                                            }
                                            newIndex = matchIndex;
                                        }
                                    }
                                    if (svcList.isValidIndex(newIndex)) {
                                        svcList.setCurrentIndex(newIndex);
                                    }
                                }
                            }
                            if (!keepServiceList) {
                                svcList.playbackState = audioService.getPlaybackState();
                            }
                        }
                        if (!keepServiceList) {
                            audioService.setPlaylist(svcList);
                            audioService.playerType = 3;
                        }
                    }
                    refreshPlaylistView();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();

            } else if ("com.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = null;
                // The status name must match a PlaylistStatus constant, because valueOf throws
                // otherwise. Only ERROR_EXPANDING has a visible effect, which is stopping the
                // spinner.
                error = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (error != null) {
                    status = PlaylistStatus.valueOf(error);
                }
                if (status != null) {
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
            if ("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;

            } else if ("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with playback, on a
     * background thread. activity must be set before execute, as cacheConnection does. The Boolean
     * result tells onPostExecute whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio10325 activity;

        protected final Object doInBackground(Object[] params) {
            boolean changes = false;
            boolean forward;
            boolean exists;
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.audioCacheService != null) {
                changes = false;

                // When the network is not available, allowCaching is false, which makes every
                // exists check below false. allowDownloads gates starting queued downloads.
                boolean allowCaching = NetworkState.isAvailable();
                boolean allowDownloads = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // forward is true when the service plays this list. The active item is then
                    // the service's current item, and otherwise an empty placeholder that no track
                    // matches.
                    forward = playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem item = forward ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem theItem = playlist.getItem(index);
                        if (theItem == null) continue;

                        String uri = theItem.uri;
                        boolean isActive = theItem.isSameAs(item);

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A cached record whose file is missing loses its cached flag. A
                            // DOWNLOADED record gains the flag if its file exists, or goes back to
                            // NONE if it does not. Both outcomes of that second case count as a
                            // change.
                            if (cacheItem.cached) {
                                exists = allowCaching
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changes = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                exists = allowCaching
                                        && activity.audioCacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                if (exists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changes = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED record starts downloading when downloads are allowed,
                            // provided the item can be downloaded and is not a live stream. A
                            // PLAYING or STREAMING record that is not the service's active track
                            // is marked STOPPED.
                            if (!allowDownloads || state != CacheItem.CacheState.QUEUED) {
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!forward || !isActive) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
                                }
                            } else {
                                if (theItem.isDownloadable() && !theItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(theItem.uri);
                                }
                            }
                        }

                        // The service's active track takes STREAMING, PLAYING or PAUSED from the
                        // service, whether or not the cache service tracks it.
                        if (forward && isActive) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming() == true) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changes = true;
                            } else if (activity.audioService.isPaused() == true) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                changes = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. A cached record whose file still
                    // exists, and a record that is neither cached nor DOWNLOADED, are skipped
                    // without counting as a change.
                    int trackCount = playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem theItem = playlist.getItem(index);
                        if (theItem == null) continue;

                        String uri = theItem.uri;

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                exists = allowCaching
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists() == true;
                                if (exists) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                exists = allowCaching
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                if (exists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changes = true;
                        }
                    }
                }
            } else if (activity.playlist != null){
                AudioCacheService audio = activity.audioCacheService;
            }

            // Return value of doInBackground is passed to onPostExecute
            return new Boolean(changes);
        }

        protected final void onCancelled() {
            ;
        }

        protected final void onPostExecute(Object result) {
            Boolean value = (Boolean)result;

            if (!isCancelled() && value) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Returns a translated and localized string of the following form:
    //      TRACK_TITLE (ALBUM, ARTIST, YEAR) URI
    private String buildTrackTitle(AudioItem theItem) {
        // For example, title "Song", album "A", no artist and year "2001" gives "Song (A, 2001)".
        // The URI is appended when shareUri() allows. An empty title uses the URI alone, and a
        // null item gives an empty title. A non-empty result is wrapped in the listening_to string.
        String title = "";
        if (theItem != null) {
            String trackTitle = theItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                title = trackTitle;

                String album = theItem.album;
                String artist = theItem.artist;
                String year = theItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parts are joined in the order album, artist, year, separated by ", ", and
                // any part that is null or empty is left out.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title = title + artist;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else if (hasYear) {
                            title = title + year;
                        }
                    }
                    title = title + ")";
                }

                if (theItem.hasShareableUri()) {
                    if (title.length() > 0) title = title + " ";
                    title = title + theItem.uri;
                }
            } else {
                String theUri = theItem.uri;
                if (theUri != null && theUri.length() > 0) {
                    title = theItem.uri;
                }
            }
        }
        String trackTitle = title.length() > 0 ? getString(R.string.listening_to, title) : title;
        return trackTitle;
    }

    /**
     * Holds a sound request across permission dialogs and the settings screen. The type is 1, 2 or
     * 3, matching the context menu groups, and -1 in both fields means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneIndex = -1;

    // Request codes: 1 ringtone, 2 notification, 3 alarm.
    private void setSoundWithPermission(int type, int index) {
        // The request is stored before the permission check, so the rationale dialog and
        // onRequestPermissionsResult can find it. It is cleared once the sound has been set
        // directly.
        pendingRingtoneType = type;
        pendingRingtoneIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setRingtoneFromItem(index, 1);
                    break;
                case 2:
                    setRingtoneFromItem(index, 2);
                    break;
                case 3:
                    // Menu type 3, the alarm sound, maps to ringtone type 4. Types 1 and 2 keep
                    // their numbers. Example: an alarm request for track 7 calls
                    // setRingtoneFromItem(7, 4).
                    setRingtoneFromItem(index, 4);
                    break;
            }

            pendingRingtoneType = -1;
            pendingRingtoneIndex = -1;

        } else {
            // When Android suggests a rationale, the user confirms first. OK requests the
            // permission with pendingRingtoneType as its request code, and cancel or dismiss drops
            // the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio10325.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingRingtoneIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                            }
                        }
                );

            } else {
                // The request code is the menu type, 1 to 3, which onRequestPermissionsResult maps
                // back to a ringtone type.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
    }

    /**
     * Maps request codes 1, 2 and 3 to ringtone types 1, 2 and 4 and sets the sound only when the
     * storage permission was granted. The pending request is cleared after any result, including
     * results passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneIndex, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
    }

    // Ringtone types: 1 ringtone, 2 notification, 4 alarm.
    private void setRingtoneFromItem(int index, int type) {
        // Refuses the request with a toast when external storage is not mounted. The toast names
        // the sound type, so type must be 1, 2 or 4, because getRingtoneTypeName throws for any
        // other value.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) == false) {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem theItem = null;
            if (playlist.isValidIndex(index)) {
                theItem = playlist.getItem(index);
            }
            if (theItem != null) {
                // Live streams cannot become sounds. A ringtone, type 1, also needs a device with
                // telephony. Anything else goes to SetRingtoneService with the item, the playlist
                // folder and the type.
                if (theItem.type.isLiveStream() == true) {
                    String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                } else if (hasTelephony() == false && type == 1) {
                    String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", theItem);
                    intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                String msg = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.error_no_playlist);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns ringtone types 1, 2 and 4 into their display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int type) {
        int res;
        switch (type) {
            case 1:
                res = R.string.ringtone;
                break;
            case 2:
                res = R.string.notification_sound;
                break;
            case 4:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }
        String name = getString(res);
        return name;
    }

    /**
     * Before Android M, writing system settings needed no runtime grant, so true is returned
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system WRITE_SETTINGS screen
     * for this package with request code 50, which onActivityResult matches. Cancel or dismiss
     * clears the request.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingRingtoneType = type;
        pendingRingtoneIndex = index;

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData (Uri.parse("package:com.mivorio.dev130378.app158040"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                    }
                }
        );
    }

    /**
     * The same click listener serves both buttons, and tells them apart by the which value it
     * receives.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A swatch of -1 takes the text colour from the toolbar theme when that attribute resolves,
     * and otherwise keeps the current colour. Any other value is used as the colour. The text
     * colour tints the play, pause and stop icons and colours the title and time text.
     */
    private void applyThemeColor(int swatch) {
        if (swatch == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            textColor = swatch;
        }

        tintColor = textColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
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
     * One preferences file holds the REPEAT_MODE and PLAYLIST_MODE keys. It is separate from the
     * activity's own preferences, which store list position and playback state.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences("com.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local list, then stores its constant name, for
     * example "ALL_TRACKS". commit writes synchronously. A toast is shown only for non-empty text,
     * so the menu paths, which pass null, show none.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Both the local list and the service's list are updated, since they can be separate objects
     * when the service plays a different list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The status text is recorded even when no title view exists yet, so it can be saved and shown
     * later.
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

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing is shown only when the service plays this playlist. Exactly one of the play and
        // pause buttons is visible at a time.
        isPlaying = isPlaying == true && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying == true) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying == true) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the bar only while the service plays this list. The title is refilled only when
     * the cached title view is null, as after onStop or playTrack. A position of -1 shows 0:00.
     * While playing, the one-second updater is rescheduled, with removeCallbacks first so only one
     * loop runs.
     */
    private void updatePlaybackUi() {
        int position;
        String time;

        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack() == true) {
                if (trackTitleView == null) {
                    String value = audioService.getNowPlayingText();
                    setTrackTitle(value);
                }
                position = audioService.getPosition();
                if (position != -1) {
                    time = TimeFormatter.format(position);
                    setTimeText(time);
                } else {
                    time = "0:00";
                    setTimeText(time);
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                String value = "0:00";
                setTimeText(value);
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * The manager accepts the saved list only if it is younger than the given maximum age in
     * milliseconds. Its answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expired) {
        Intent intent = new Intent(
                "com.mivorio.dev130378.app158040.Radio10325.PlaylistManager.action.LOAD",
                null,
                Radio10325.this,
                Radio10325_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio10325_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", expired);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev130378.app158040.Radio10325.PlaylistManager.action.SAVE",
                null,
                Radio10325.this,
                Radio10325_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio10325_playlist.json");
        // The list is handed to the manager through its static holder before the SAVE intent
        // starts, so the service saves this exact instance.
        Radio10325_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Attaches the list, creating the adapter the first time and swapping its list afterwards, and
     * scrolls to the saved "listIndex". A pending autoplay runs only when the service is active,
     * or paused on a different list. Either way the request is cleared, so it never runs twice.
     * Example: autoPlayTrack 2 with an active service plays track 2.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio10325));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist playing = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(playing);
                boolean play = false;
                if (audioService.isActive() == true) {
                    play = true;
                } else if (audioService.isPaused() == true && !sameList) {
                    play = true;
                }
                if (play == true) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;

            } else if (autoPlayFirst) {
                Playlist playing = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(playing);
                boolean play = false;
                if (audioService.isActive() == true) {
                    play = true;
                } else if (audioService.isPaused() == true && !sameList) {
                    play = true;
                }
                if (play) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Moves the cursor and plays the track through the service. The item comes from the adapter,
     * so without an adapter only the cursor moves. Clearing trackTitleView makes updatePlaybackUi
     * refill the title. If the service is not bound yet, the play intent itself is used for
     * binding.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", index);
            startService(playIntent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Seeds the manager with an empty list that carries this screen's name, source, modes and id,
     * then passes the four track array ids. The manager expands them, saves the result to
     * Radio10325_playlist.json and broadcasts PLAYLIST_EXPANDED. The refresh spinner is shown
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev130378.app158040.Radio10325.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio10325_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio10325/radio_playlist_158040_130378_10325";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio10325_PlaylistManager.setLoadedPlaylist(expander.build());

        // Build intent
        //
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio10325_track_files);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio10325_track_titles);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio10325_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio10325_track_types);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio10325_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        updateRefreshProgress();
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu is not built yet, the
     * request is recorded for onCreateOptionsMenu.
     */
    private void updateRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * False without a service or a playlist. Otherwise it reports whether the service's list is
     * the same playlist as this one.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                result = playlist.isSameAs(audioService.getPlaylist());
            }
        }
        return result;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, and -1, meaning no row is fully visible,
            // becomes 0. The playback state name and current index are stored alongside when a
            // playlist exists.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Updates the position once per second while the service is playing. It reschedules itself on
     * the seek bar, or on the time view when there is no seek bar, and stops as soon as playback
     * stops. A position of -1 shows 0:00, and SeekBar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService == null) return;

            String time;
            int position;

            if (seekBar != null) {
                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                    setTimeText(time);
                } else {
                    seekBar.setProgress(position);
                    time = "0:00";
                    setTimeText(time);
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }

            } else {
                position = audioService.getPosition();
                if (position != -1) {
                    time = TimeFormatter.format(position);
                    setTimeText(time);
                } else {
                    time = "0:00";
                    setTimeText(time);
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Assumes telephony when no TelephonyManager is available, and reports none only for
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean has = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                has = false;
            }
        }
        return has;
    }

    /**
     * Fills the track info dialog from stream metadata on the handler's thread. The title adds the
     * stream's song title after two line breaks when one is present. The shoutcast section lists
     * the online or offline status, current and unique listeners, peak, maximum and bitrate, one
     * per line. The shared empty info is detected by identity, and leaves only the item title.
     */
    private void showTrackInfo(AudioItem audioItem, StreamInfo info) {
        pendingTask = null;
        pendingAudioItem = null;

        final AudioItem theItem = audioItem;
        final StreamInfo streamInfo = info;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    String title;
                    String shoutcast;
                    removeDialog(3);
                    final String lineEnd = System.getProperty("line.separator");
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        int maxLength = streamInfo.getSongTitle().length();
                        if (maxLength > 0) {
                            title = theItem.title + lineEnd + lineEnd + streamInfo.getSongTitle();
                        } else {
                            title = theItem.title;
                        }
                        // A non-zero streamStatus is shown as online and zero as offline, and each
                        // count is formatted into its own string resource.
                        shoutcast = getString(
                                streamInfo.streamStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline
                        ) +
                                lineEnd +
                                getString(
                                        R.string.metadata_current_listeners,
                                        streamInfo.currentListeners,
                                        streamInfo.uniqueListeners
                                ) +
                                lineEnd +
                                getString(
                                        R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners
                                ) +
                                lineEnd +
                                getString(
                                        R.string.metadata_max_listeners,
                                        streamInfo.maxListeners
                                ) +
                                lineEnd +
                                getString(
                                        R.string.metadata_bitrate,
                                        streamInfo.bitrate
                                );
                    } else {
                        title = theItem.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = theItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label shows whether the stream URI differed from the last bad
                    // one when the dialog opened.
                    Analytics.trackEvent("Radio", "Show Track Info", differsFromLastBad(theItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * A null URI gives false. A non-null URI gives true unless it equals lastBadHtml, so with
     * lastBadHtml still null every non-null URI differs.
     */
    private boolean differsFromLastBad(String URI) {
        boolean differs = false;
        if (URI != null) {
            if (!URI.equals(lastBadHtml)) {
                differs = true;
            }
        }
        return differs;
    }

    /**
     * The local list's mode wins, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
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
     * On connect, the service reference is taken from the binder and the bar is refreshed. If the
     * service holds no list or an empty one, it receives this one. If it holds the same playlist,
     * this screen adopts the service's instance so both share one cursor. A pending autoplay
     * request then runs and is cleared.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            if (playlist != null && audioService != null) {
                // Sync with the service playlist
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the bound flag is cleared. audioService keeps its last reference until onDestroy
        // clears it.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service switches to its shared cache file and prefetches this screen's
     * cache file. A new CacheSyncTask then reconciles the records for the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.prefetch("Radio10325_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio10325.this;
            cacheSyncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loadTask = null;
        }
    };
}
