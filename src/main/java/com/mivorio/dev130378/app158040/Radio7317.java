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
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * track-menu listener. refreshTrackList passes this activity to AudioListAdapter three times, once
 * for each role, so row taps arrive in onItemClick and row menus are built by onCreateTrackMenu.
 */
public class Radio7317
        extends MivorioActivity
        implements View.OnClickListener,
                   AudioListAdapter.ItemClickListener,
                   AudioListAdapter.TrackMenuListener
{
    public Radio7317()
    {
        super();
    }

    /**
     * The category string handed to the base class for analytics; every Analytics.trackEvent call
     * in this class uses the same literal as its category.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio7317_activity_title);
    }

    // All-lowercase analytics event name
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    private AsyncLoader pendingTask;
    /**
     * Player binding callback. It stores the service, draws the controls, then reconciles the two
     * playlists. When the service already holds a non-empty playlist that matches ours, the
     * service's instance replaces ours, so both sides share one object and one current index. When
     * the service holds a different non-empty playlist, it is left alone. Only when the service
     * holds no playlist, or an empty one, is ours installed. Any auto-play queued by onCreate runs
     * last.
     */
    private ServiceConnection playerServiceConnection =
            new ServiceConnection()
            {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder service)
                {
                    // The service is read through the binder's serviceReference field, and every
                    // use below still tests audioService for null before calling it. The cast
                    // requires the binder returned by AudioService to be a ServiceBinder.
                    audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
                    serviceBound = true;

                    refreshPlaybackUi();

                    // Restarts the blinking elapsed time when our playlist is already paused in
                    // the service. The paused state can predate this binding, in which case no
                    // Paused broadcast arrives to start the blink.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }

                    if (playlist != null && audioService != null)
                    {
                        Playlist plist = audioService.getPlaylist();
                        if (plist != null && plist.size() != 0)
                        {
                            // Adopting the service's instance means index moves the service makes
                            // later, such as next and previous, show up in our list without any
                            // copying. The adapter is pointed at the same object so the rows draw
                            // from it too.
                            if (playlist.matches(plist))
                            {
                                playlist = plist;
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                AudioListAdapter rvAdapter = (AudioListAdapter)recyclerView.getAdapter();
                                if (rvAdapter != null)
                                {
                                    rvAdapter.setPlaylist(plist);
                                }
                            }
                        }
                        else
                        {
                            // Set the playlist
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        }

                        // An explicit index from the launching intent takes priority. Returning
                        // here skips the autoPlayPending branch, whose flag has just been cleared
                        // anyway. autoPlayTrackIndex is reset to -1, so the track starts only once
                        // even if the service rebinds.
                        if (autoPlayTrackIndex >= 0)
                        {
                            playTrackAt(autoPlayTrackIndex);
                            autoPlayTrackIndex = -1;
                            autoPlayPending = false;
                            return;
                        }
                        // Without an explicit index, a pending auto-play request starts the first
                        // track, index 0, and is then cleared.
                        if (autoPlayPending)
                        {
                            playTrackAt(0);
                            autoPlayPending = false;
                        }
                    }
                }

                @Override
                public final void onServiceDisconnected(ComponentName name)
                {
                    // Only the bound flag is cleared. audioService keeps its last value until
                    // onDestroy, so code that tests audioService alone still sees the old
                    // reference after a disconnect.
                    serviceBound = false;
                }
            };

    /**
     * On connect, the cache service is switched to the shared cache file and then prefetches this
     * activity's own cache file, then syncs the list with it.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection()
            {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder service)
                {
                    audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                    cacheServiceBound = true;

                    audioCacheService.switchFile("audio_cache.dat");
                    audioCacheService.prefetch("Radio7317_cache.dat");

                    // A fresh PlaylistCacheTask is started on each connection. owner must be set
                    // before execute, because doInBackground reads the playlist and both service
                    // fields through it. onStop cancels the task and drops the reference.
                    cacheTask = new PlaylistCacheTask();
                    cacheTask.owner = Radio7317.this;
                    cacheTask.execute();
                }

                @Override
                public final void onServiceDisconnected(ComponentName name)
                {
                    // Clearing cacheServiceBound lets the next onStart bind again.
                    cacheServiceBound = false;
                    pendingTask = null;
                }
            };

    /**
     * Non-null exactly while registered: onStart creates and registers the receiver, and onStop
     * unregisters it and sets the field back to null, so the null test doubles as the registration
     * flag.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Turns player broadcasts into screen updates. State changes switch the play and pause
     * buttons, the blink and the seek bar; position changes move the seek bar and the elapsed
     * time; text changes and errors go to the track title. Nothing reacts unless the service plays
     * our playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only react to the service while our playlist is the one it plays
            if (!isPlaylistPlaying())
            {
                return;
            }

            // The state arrives as a PlaybackState name, and valueOf throws when the extra is
            // missing or names no constant, so the service has to send one of the enum's names
            // with every STATE_CHANGED broadcast.
            if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action))
            {
                String playerState = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
                switch(state)
                {
                // Preparing counts as active: pause shows if our playlist plays, the blink stops,
                // the seek bar goes to 0 and the clock reads 0:00 for the new track. The title
                // comes from the service because the new track's text may not have been broadcast
                // yet.
                case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stopping the blink mid-cycle can leave the time view invisible, so it is
                        // forced visible afterwards. The same pair of calls follows every blink
                        // stop in this receiver.
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    }
                    break;
                case Stopped:
                    {
                        // The seek bar is looked up again here because onStop sets progressBar to
                        // null and nothing else restores it.
                        if (progressBar == null)
                        {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title unless it already reads the no-track text. The
                        // comparison is with statusText, the last value passed to setTrackTitle,
                        // not with what the view shows.
                        if (statusText != null && !statusText.equals(Radio7317.this.getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;
                case Playing:
                    {
                        // refreshPlaybackUi restarts the one-second position updater while the
                        // service plays, then the buttons switch to the playing layout.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case Paused:
                    {
                        // Paused shows play instead of pause and starts the blink on the elapsed
                        // time, which playerServiceConnection and the playlist receiver also
                        // restart when they find the player already paused.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                    break;
                default:
                    break;
                }
                // Whichever state branch ran, every row is rebound so the list reflects the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            // - set the elapsed time
            // - update the progress bar
            else if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra is fed straight to the seek bar and to TimeFormatter.format,
                // so both use the unit the service sends; a missing extra reads as 0 and shows the
                // formatted zero time.
                if (progressBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            // - update the now playing text
            else if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no-track string. With real text, while the
                // service is stopped, a title that is not already the no-track string is blanked
                // instead, so stale text is not shown over a stopped player.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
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
                // The error text replaces the track title; a broadcast without a message leaves
                // the title as it was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Non-null only while registered with the local broadcast manager, following the same onStart
     * and onStop pattern as audioServiceReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Registered and unregistered together with the other receivers, so manager replies sent while
     * the activity is stopped are not received; onRestart re-reads the manager's stored status for
     * that case.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Receives results from Radio7317_PlaylistManager. A failed load leads to a fresh expand from
     * the resource arrays.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced, so it compares the service's playlist
                // with the old list: the service is told about the new list only if it had no
                // playlist or was playing ours.
                boolean changeService =
                        (audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist)));
                // On every load, repeat is kept from the current playlist (OFF without one) and
                // shuffle is taken from getShuffleMode().
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result over through the static getCurrentPlaylist rather
                // than in the intent. A null result leaves the current playlist, the list and the
                // service unchanged.
                Playlist newPlaylist = Radio7317_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the list refresh, so the new playlist already carries the
                    // service's current index and playback state when the adapter binds it.
                    setCurrentTrackAfterLoad(playlist);
                    refreshTrackList();
                    // Saves straight after loading, so the file keeps the repeat and shuffle modes
                    // just applied to the loaded list.
                    savePlaylist();
                    if (changeService)
                    {
                        // Set the playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // Same blink restart as on binding: if our list is paused in the service, the
                    // elapsed time starts blinking because no Paused broadcast will arrive for it.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed or too-old load falls back to expanding from the resource arrays;
                // expandPlaylist also starts the refresh spinner, which the PLAYLIST_EXPANDED
                // reply or an ERROR_EXPANDING status later hides.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replacement as for a load, but with no save, because the expand request
                // already asks the manager to save, and no control refresh. The spinner is hidden
                // whether or not a playlist came back.
                boolean changeService =
                        (audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio7317_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentTrackAfterLoad(playlist);
                    refreshTrackList();

                    if (changeService)
                    {
                        // Set the playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status arrives as a PlaylistStatus name and valueOf throws on a name it does
                // not know. Only an expand failure needs handling here, to stop the spinner that
                // expandPlaylist started.
                String stringStatus = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (stringStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status)
                    {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set by playerServiceConnection and cleared only in onDestroy; unbinding in onStop does not
     * null it.
     */
    private AudioService audioService;

    /**
     * The list this screen shows. It may be the very object the service plays, see
     * playerServiceConnection, and it is replaced outright on each manager reply.
     */
    private Playlist playlist;

    /**
     * True when the resource arrays require the playlist to go through the manager. It is saved
     * and restored so onRestart knows whether to reload and onStop knows whether to save.
     */
    private boolean playlistExpandable;

    private AudioCacheService audioCacheService;

    private static boolean enabled = true;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * serviceBinding covers the gap between bindService and onServiceConnected. onStart uses it to
     * avoid binding twice, and onStop uses it to unbind even when the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from bindService's return value, so it turns true as soon as the bind request is
     * accepted, before the connection callback runs.
     */
    private boolean cacheServiceBound;

    /**
     * Created with the activity, so posted runnables run on the thread that built it; track-info
     * results and dialog removals go through it.
     */
    private final Handler handler = new Handler();

    /**
     * Cached views: trackTitleView and progressBar are nulled in onStop and looked up again lazily
     * by setTrackTitle and the Stopped branch.
     */
    private TextView trackTitleView;
    private SeekBar progressBar;
    private TextView timeCurrentView;

    // Control buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The visibility the blink runnable applies on its next tick; it flips every tick.
     */
    private boolean blinkOn = false;

    private PlaylistCacheTask cacheTask;
    /**
     * The refresh action item. It is held only when the options menu keeps that item, and stays
     * null until onCreateOptionsMenu runs.
     */
    private MenuItem refreshMenuItem;
    /**
     * Saved and restored with the instance state; isNewBadTrackInfoHtml compares a track uri
     * against it.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * One Toast reused for every mode message, so quick repeated taps replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    // Helper class for up-navigation
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

    // To start playing a track when the activity is created
    private int autoPlayTrackIndex = -1;
    /**
     * Requests that the first track start once both the playlist and the service exist;
     * playerServiceConnection and refreshTrackList clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * True while the track-info dialog is open. It is saved with the instance state so
     * onPrepareDialog can redraw the dialog after recreation, and it changes the age limit
     * onCreate passes to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set only
     * for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu starts the spinner once the item is there.
     */
    private boolean progressWhenReady;
    /**
     * The parked ringtone request, one of the REQUEST_PERMISSION_WRITE codes, with its track index
     * in permissionItemType. Both are -1 when nothing is pending.
     */
    private int permissionRequestType = -1;
    private boolean retainingInstance;
    private int displayRotation = -1;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int accent)
    {
        // A primary value of -1 leaves the controls strip untouched. Otherwise the strip behind
        // the buttons takes the primary swatch colour, and the icons and text are recoloured from
        // the accent either way.
        if (primary != -1)
        {
            toolbarSwatchColor = primary;
            // LinearLayout with buttons
            LinearLayout llc = (LinearLayout)findViewById(R.id.music_controls);
            if (llc != null)
            {
                llc.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(accent);
    }

    int defaultAccentColor = -1;
    private int toolbarTextColor = -536870913;
    private int toolbarControlColor = -536870913;
    private int toolbarSwatchColor;

    /**
     * These three flags gate both the context-menu entries built in onCreateTrackMenu and their
     * handling in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * shareEnabled gates the per-track share entry; shareMenuShown decides whether the options
     * menu keeps its share action.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    /**
     * The last text passed to setTrackTitle. It is saved with the instance state and compared with
     * the no-track string to decide whether a title should be blanked.
     */
    private String statusText;
    /**
     * Contents of the track-info dialog, filled by showTrackInfo and saved and restored so
     * onPrepareDialog can rebuild the dialog after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set before the progress dialog shows, read by
     * onPrepareDialog to start the fetch, and cleared when the result arrives or the fetch is
     * cancelled or fails.
     */
    AudioItem pendingAudioItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Ids for the two managed dialogs, passed to showDialog and removeDialog and switched on in
     * onCreateDialog and onPrepareDialog.
     */
    private static final int DIALNOG_TRACK_INFO = 2;
    private static final int DIALNOG_TRACK_INFO_PROGRESS = 3;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves the dialog fields, the pending item and the refresh flags so onCreate can rebuild
        // the same state. The scroll offset is read from the live view only while the dialog is
        // showing; otherwise the key is left out and onCreate reads 0.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingAudioItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View trackInfo = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfo != null)
            {
                int scrollY = trackInfo.getScrollY();
                trackInfoScrollY = scrollY;
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Called once per instance. It builds the controls and the list, restores any saved state,
        // then obtains the playlist by one of three routes: a manager load, a direct build from
        // resources, or waiting for a manager job already running.
        super.onCreate(savedInstanceState);

        // Receivers are registered against this manager in onStart, so it must exist before
        // onStart runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio7317_activity_title);

        // The controls strip is a ViewStub swapped for the radio_controls layout. NO_ID leaves the
        // inflated root with the id that layout gives it, and the buttons looked up next exist
        // only after this inflation.
        ViewStub mcvs = (ViewStub)findViewById(R.id.music_controls);
        if (mcvs != null)
        {
            mcvs.setLayoutResource(R.layout.radio_controls);
            mcvs.setInflatedId(ViewStub.NO_ID);
            if (mcvs.inflate() == null)
            {
                mcvs.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and wired to onClick; updatePlayPauseButtons uses the same
        // lazy lookup if the fields are still null later.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check, so the audio_main layout must contain the
        // recycler view. setHasFixedSize tells it that adapter changes do not alter its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; it is later given to ThemeColors.getLabel for the fallback
        // share text.
        if (defaultAccentColor == -1)
        {
            defaultAccentColor = ThemeColors.getAccentColor(this);
        }

        // Restore custom state
        boolean gettingTrackInfo;
        // gettingTrackInfo ends true when the dialog was showing or a fetch was still pending at
        // save time; either case removes the one-day age limit on the playlist load below.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null)
            {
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
            // Puts the last title back on screen straight away, before the service reconnects and
            // broadcasts anything.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // The auto-play index is read only on a fresh start. After recreation the extra is
        // ignored, so a rotation does not start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Get started with the PlaylistManager
        if (!Radio7317_PlaylistManager.isLoading(this))
        {
            // Get the track info from the strings.xml arrays
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio7317_track_types,
                    R.array.Radio7317_track_files);

            if (playlistExpandable)
            {
                // Need to check for existing and already expanded/saved playlists
                needRefreshAction = true;
                // Asks the manager for the saved file, accepting one up to a day old; with a
                // track-info dialog showing or pending, 0 is passed instead. The answer arrives as
                // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to a fresh expand.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? MILISECONDS_PER_DAY : 0L);
            }
            else // Not expandable
            {
                // Builds the playlist synchronously from the four resource arrays. Its name and id
                // are the same ones expandPlaylist uses, and the id is this class's name, so the
                // list built here and an expanded list can match each other.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio7317/radio_playlist_158040_130378_7317";
                Playlist.PlaylistExpander tracks = expander.addTracks(
                        this,
                        R.array.Radio7317_track_files,
                        R.array.Radio7317_track_titles,
                        R.array.Radio7317_track_descriptions,
                        R.array.Radio7317_track_types);

                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = this.getClass().getName();
                playlist = tracks.build();

                // Install the items
                refreshTrackList();
            }
        }
        else // Is loading or expanding
        {
            // The two flags are recomputed only on a fresh start; after recreation the values
            // restored above stand.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio7317_track_types,
                        R.array.Radio7317_track_files);
            }
            // Only an expand shows the spinner; a plain load in progress does not.
            if (Radio7317_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Allow volume hardware key to work when nothing is playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors take the text colour from the toolbar theme instead
        // of a swatch accent.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView()
    {
        // The base class calls this to set the layout; audio_main has to provide the recycler view
        // that onCreate uses without a null check.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Try to get the expanded playlist, if available
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Radio7317_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // Load what we have, if it is not older than a day
                loadPlaylist(MILISECONDS_PER_DAY);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the scroll position and playback state in this activity's private preferences
        // every time it leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is re-read on every start, so a change made elsewhere applies
        // when the screen comes back.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Each setup step is guarded by its own flag or null field, so an onStart that is not
        // preceded by onStop does not bind or register twice.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // The start action and the PLAYER_TYPE extra reach the service with the bind intent;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent audioServiceIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(audioServiceIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            cacheServiceBound = bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create a handle that filters playback service broadcast messages
        if (audioServiceReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158040.broadcast.ERROR");
            // The default category is added to each filter. An intent with no categories still
            // matches a filter that lists one, so this does not narrow delivery of the broadcasts.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create a handle that filters SetRingtone broadcast messages
        if (ringtoneReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create a handle that filters PlaylistManager broadcast messages
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the controls from the service if audioService is already set; on a first start it
        // is still null and the connection callback does this instead.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves an expandable playlist on every stop unless the manager is already saving.
        if (playlistExpandable && !Radio7317_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // Kill the async task, if any
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even while a bind is still in flight, so a connection that never arrived is
        // still released.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these cached views makes later updates look them up again after the next start.
        trackTitleView = null;
        progressBar = null;

        // Collapses the refresh action and clears progressWhenReady, so the spinner is not
        // restored unless a new expand asks for it.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // Clean up our track info task
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingAudioItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. Unlike getPreferences, used
     * by savePlaybackState and refreshTrackList, its name does not depend on the activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev130378.app158040.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolution order: the stored PLAYLIST_MODE, then our playlist's mode as it stands, then the
     * service's mode, then SEQUENTIAL. For example, with nothing stored and a playlist in SHUFFLE
     * the result is SHUFFLE; with nothing stored, no playlist and no service it is SEQUENTIAL.
     * valueOf throws if the stored name is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaybackState()
    {
        // Writes the first fully visible row, or 0 when no row is fully visible, plus the
        // playlist's playback state and current index. refreshTrackList reads listIndex back to
        // restore the scroll.
        if (layoutManager == null)
        {
            return;
        }
        int scrolledTo = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (scrolledTo == -1)
        {
            scrolledTo = 0;
        }

        SharedPreferences appSettings = getPreferences(MODE_PRIVATE);

        if (appSettings == null)
        {
            return;
        }

        SharedPreferences.Editor editor = appSettings.edit();
        if (editor == null)
        {
            return;
        }
        editor.putInt("listIndex", scrolledTo);
        if (playlist != null)
        {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit writes synchronously, so the values are on disk before onPause returns.
        editor.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the system write-settings screen: if the permission is now granted and a
        // request is parked, the ringtone flow resumes with the saved type and track. If it is
        // still denied, the parked request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (permissionRequestType != -1 && permissionItemType != -1)
                {
                    setRingtoneAfterPermission(permissionRequestType, permissionItemType);
                }
            }
            else
            {
                permissionRequestType = -1;
                permissionItemType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches by view id. Play, pause and stop go to the service by intent. Previous and
        // next go to the service only when it plays our playlist; otherwise they just move our own
        // current index.
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Nothing happens until the service has bound. Play hands our playlist to the
                // service first, then asks it to play from our current index, or from 0 when there
                // is no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startingTrack = 0;
                    if (playlist != null)
                    {
                        startingTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", startingTrack);
                    intent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // Analytics event
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio7317");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // isPlaylistPlaying guarantees audioService is non-null here. Otherwise the step
                // only moves our index and redraws the rows; nothing starts playing.
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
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
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // MANUAL is the advance reason passed for a user's next press.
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
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two modes based on the resolved current mode; any value
                // other than SEQUENTIAL, including null, switches shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist or it has no mode.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before each showing of a managed dialog. For the info dialog it fills five sections
        // from the trackInfo fields; for the progress dialog it starts the fetch for
        // pendingAudioItem.
        super.onPrepareDialog(id, dialog);
        if (id == DIALNOG_TRACK_INFO)
        {
            // Fills the view only while showingTrackInfo is set and onCreateDialog has already
            // inflated trackInfoView.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title falls back to the track_has_no_title string
                    // instead of hiding the section like the other fields do.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView v = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each following section uses the same rule: a non-empty value shows its heading,
                // divider line and text; an empty or null value hides all three. Artist, album,
                // year, stream status and description are handled in that order.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null)
                    {
                        v.setText(trackInfoArtist);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (v != null)
                    {
                        v.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                v = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null)
                    {
                        v.setText(trackInfoAlbum);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (v != null)
                    {
                        v.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                v = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null)
                    {
                        v.setText(trackInfoYear);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (v != null)
                    {
                        v.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                v = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null)
                    {
                        v.setText(trackInfoShoutcast);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (v != null)
                    {
                        v.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                v = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null)
                    {
                        v.setText(trackInfoDescription);
                        v.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied by posting to the scroll view, so it
                        // runs after the new text has been laid out; scrolling before layout could
                        // be clamped to the top.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                                                {
                                                    @Override
                                                    public final void run()
                                                    {
                                                        scrollView.scrollTo(0, trackInfoScrollY);
                                                    }
                                                }
                                            );
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (v != null)
                    {
                        v.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALNOG_TRACK_INFO_PROGRESS)
        {
            // Picks the fetch by track kind: live streams query stream info, packaged assets read
            // the bundled file, anything else uses a remote lookup. Every route reports back
            // through showTrackInfo.
            final AudioItem item = pendingAudioItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A live stream whose uri equals lastBadTrackInfoHtml is not queried; the
                    // dialog shows straight away with empty stream info.
                    if (isNewBadTrackInfoHtml(item.uri))
                    {
                        pendingAudioItem = item;
                        TrackInfoListener callback = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo)
                            {
                                showTrackInfo(item, streamInfo);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingAudioItem = item;
                    TrackInfoListener callback = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(StreamInfo streamInfo)
                        {
                            showTrackInfo(item, streamInfo);
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String uri = item.uri;
                            // The asset path joins the playlist folder and the uri: folder "radio"
                            // and uri "a.mp3" give "radio/a.mp3", while a missing or empty folder
                            // uses the uri alone.
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // then clears the fetch state and removes the progress dialog.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            // Removal is posted instead of done inline because this code runs
                            // inside onPrepareDialog, while the same dialog is being prepared for
                            // display.
                            if (handler != null)
                            {
                                handler.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(DIALNOG_TRACK_INFO_PROGRESS);
                                            }
                                        });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on the next loop and the failure is recorded in analytics.
                if (handler != null)
                {
                    handler.post(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALNOG_TRACK_INFO_PROGRESS);
                                }
                            });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * REQUEST_WRITE_SETTINGS is the activity-result code for the system settings screen. The three
     * WRITE codes are used both as the type passed to setRingtoneAfterPermission and as
     * runtime-permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int REQUEST_PERMISSION_WRITE_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_WRITE_ALARM = 3;
    private int permissionItemType = -1;

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // Builds a track's context menu. Each entry keeps the track position as its item id and
        // uses its group id for the action, which onContextItemSelected switches on: FIRST+5 is
        // track info, FIRST to FIRST+3 are ringtone, notification, alarm and share.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; hasPhoneRadio treats a missing
            // TelephonyManager as having one.
            if (ringtoneEnabled && hasPhoneRadio())
            {
                menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Example: title "Song", album "A", year "1999" and no artist give "Song (A, 1999)". A web
     * link appends its uri after a space. With no title the uri is used alone, and a non-empty
     * result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item)
    {
        // Build a "title (album, artist, year)" description of the audio item
        String trackTitle = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                trackTitle = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Extras go inside one pair of parentheses joined by ", " in album, artist, year
                // order. Example: artist "B" and year "2001" with no album give "Song (B, 2001)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle += " (";
                    if (hasAlbum)
                    {
                        trackTitle += album;
                        if (hasArtist)
                        {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else // No album name
                    {
                        if (hasArtist)
                        {
                            trackTitle += artist;
                            if (hasYear)
                            {
                                trackTitle += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                trackTitle += year;
                            }
                        }
                    }
                    trackTitle += ")";
                }
                // A shareable uri is appended after a space, so a shared description carries the
                // link.
                if (item.hasShareableUri())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
            else // Null or zero-length title
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    trackTitle = item.uri;
                }
            }
        }

        // Returns an empty string, never null, when nothing describes the track; callers test the
        // length and fall back to a generic line.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int groupId;
        // The item id carries the track index and the group id the action. An id of -1 goes to the
        // base class untouched.
        int trackNumber = item.getItemId();
        if (trackNumber == -1)
        {
            return super.onContextItemSelected(item);
        }

        groupId = item.getGroupId();
        Intent intent;
        // A case that ends with break, because the feature is off or sharing failed, still reaches
        // the final return true, so the item counts as handled.
        switch (groupId)
        {
        case Menu.FIRST:
            if (ringtoneEnabled)
            {
                // Each sound action checks the write-settings permission first: when granted it
                // moves on to the storage permission step, otherwise the rationale dialog is shown
                // and the request is parked in the permission fields.
                if (canWriteSettings())
                {
                    setRingtoneAfterPermission(REQUEST_PERMISSION_WRITE_RINGTONE, trackNumber);
                }
                else
                {
                    requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_RINGTONE, trackNumber);
                }
                return true;
            }
            break;

        case Menu.FIRST + 1:
            if (notificationSoundEnabled)
            {
                if (canWriteSettings())
                {
                    setRingtoneAfterPermission(REQUEST_PERMISSION_WRITE_NOTIFICATION, trackNumber);
                }
                else
                {
                    requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_NOTIFICATION, trackNumber);
                }
                return true;
            }
            break;

        case Menu.FIRST + 2:
            if (alarmSoundEnabled)
            {
                if (canWriteSettings())
                {
                    setRingtoneAfterPermission(REQUEST_PERMISSION_WRITE_ALARM, trackNumber);
                }
                else
                {
                    requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_ALARM, trackNumber);
                }
                return true;
            }
            break;

        case Menu.FIRST + 3:
            if (shareEnabled)
            {
                intent = null;
                if (playlist != null)
                {
                    AudioItem shareItem = playlist.getItem(trackNumber);
                    if (shareItem != null)
                    {
                        String shareText = describeTrack(shareItem);
                        // An item that describes as nothing is shared with a generic listening_to
                        // line built from the app label.
                        if (shareText.length() == 0)
                        {
                            shareText = getString(R.string.listening_to, ThemeColors.getLabel(this, defaultAccentColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else
                    {
                        Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                {
                    startActivity(intent);
                    return true;
                }
            }
            break;

        // Track info
        case Menu.FIRST + 5:
            if (playlist != null)
            {
                AudioItem trackInfo = playlist.getItem(trackNumber);
                if (trackInfo != null)
                {
                    pendingAudioItem = trackInfo;
                    // showDialog leads to onPrepareDialog, which reads pendingAudioItem and starts
                    // the fetch.
                    showDialog(DIALNOG_TRACK_INFO_PROGRESS);
                }
            }
            break;

        // Playback Options
        case 11:
            // Case 11 downloads a non-live, downloadable track and plays it when the download
            // finishes. The play intent is wrapped in a PendingIntent and sent with the download
            // request, together with a second PendingIntent that reloads the playlist file.
            if (playlist != null)
            {
                AudioItem trackInfo = playlist.getItem(trackNumber);
                if (trackInfo != null && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream())
                {
                    // Each PendingIntent gets its own request code from RequestCodes.next, because
                    // PendingIntents that differ only in extras would otherwise be treated as the
                    // same one.
                    int enqueueRequest = RequestCodes.next();

                    Playlist expandingPlaylist = playlist;
                    String title = trackInfo.title;

                    Intent playIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.PLAY",
                                                   null,
                                                   this,
                                                   AudioService.class);
                    playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackNumber);
                    playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                    if (expandingPlaylist != null)
                    {
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID", expandingPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio7317_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                    {
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", title);
                    }

                    Intent loadIntent = Radio7317_PlaylistManager.createLoadIntent(this, "Radio7317_playlist.json");
                    playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this,
                                RequestCodes.next(),
                                loadIntent,
                                0));

                    PendingIntent enqueuePending = PendingIntent.getService(
                            this,
                            enqueueRequest,
                            playIntent,
                            0);

                    if (enqueuePending != null)
                    {
                        // Uses the bound cache service directly when it is available; otherwise
                        // the same request goes out as a DOWNLOAD intent to AudioCacheService.
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(
                                    trackInfo.uri,
                                    false,
                                    true,
                                    enqueuePending);
                        }
                        else
                        {
                            Intent enqueueIntent = new Intent(
                                    "com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            enqueueIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", trackInfo.uri);
                            enqueueIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                            enqueueIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT", enqueuePending);
                            startService(enqueueIntent);
                        }
                        // Analytics event
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio7317");
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Returns true whether or not anything was queued, so the menu always counts this item
            // as handled.
            return true;

        case 12:
            // Case 12 downloads without playing: the autoplay extra is false and no play intent is
            // attached.
            if (playlist != null)
            {
                AudioItem trackInfo = playlist.getItem(trackNumber);
                if (trackInfo != null && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(trackInfo.uri);
                    }
                    else
                    {
                        Intent enqueueIntent = new Intent(
                                "com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        enqueueIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", trackInfo.uri);
                        enqueueIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                        startService(enqueueIntent);
                    }
                }
            }
            return true;

        case 13:
            // Case 13 cancels a download only through a bound cache service; there is no intent
            // fallback, so nothing happens before the service binds.
            if (playlist != null && audioCacheService != null)
            {
                AudioItem trackInfo = playlist.getItem(trackNumber);
                if (trackInfo != null)
                {
                    audioCacheService.cancelDownload(trackInfo.uri);
                }
            }
            return true;

        case 14:
        case 15:
            // Cases 14 and 15 both start the chosen track through playTrackAt and log a play
            // event.
            playTrackAt(trackNumber);

            // Analytics event
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio7317");
            return true;

        case 16:
            // Pause and stop, cases 16 and 17, act only on the track the service is currently
            // playing from our playlist; menu picks on any other track do nothing.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackNumber))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            return true;
        case 17:
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackNumber))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            return true;
        case 18:
            // Case 18 resets a track's saved progress to 0. For the service's current track the
            // player is reset as well; the list is redrawn only when something changed.
            if (audioService != null && playlist != null)
            {
                boolean needsNotify = false;
                if (playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackNumber))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPlayer();

                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(trackNumber), 0);
                    }
                    needsNotify = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress2(playlist.getUri(trackNumber), 0);
                    needsNotify = true;
                }
                if (needsNotify)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;

        case 19:
            // Case 19 removes a track's cached copy, through the bound cache service or, when
            // unbound, a DELETE intent.
            if (playlist != null)
            {
                AudioItem trackInfo = playlist.getItem(trackNumber);
                if (trackInfo != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteFromCache(trackInfo.uri);
                    }
                    else
                    {
                        Intent deleteIntent = new Intent(
                                "com.mivorio.dev130378.app158040.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", trackInfo.uri);
                        startService(deleteIntent);
                    }
                }
            }
            return true;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        // Clears the fetch state at once; the dialog work is posted to handler, so it runs on the
        // handler's thread whichever thread the fetch callback used.
        trackInfoTask = null;
        pendingAudioItem = null;

        if (handler != null)
        {
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALNOG_TRACK_INFO_PROGRESS);

                            // The result is compared by reference with StreamInfo.empty(), so only
                            // that object counts as no stream info.
                            if (streamInfo != null && streamInfo != StreamInfo.empty())
                            {
                                String newLine = System.getProperty("line.separator");
                                // With a current song, the title is the item title, two line
                                // separators, then the song; for example "Station" and "Tune"
                                // become "Station", a blank line and "Tune". Without a song the
                                // item title is used alone.
                                trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
                                        item.title
                                                + newLine
                                                + newLine
                                                + streamInfo.getSongTitle()
                                        : item.title;
                                // Builds five lines: online or offline, current and unique
                                // listeners, peak listeners, maximum listeners and bitrate. A
                                // streamStatus of 0 reads as offline, any other value as online.
                                trackInfoShoutcast = new StringBuilder()
                                        .append(getString(streamInfo.streamStatus != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline)).append(newLine)
                                        .append(getString(R.string.metadata_current_listeners,
                                                Integer.valueOf(streamInfo.currentListeners),
                                                Integer.valueOf(streamInfo.uniqueListeners))).append(newLine)
                                        .append(getString(R.string.metadata_peak_listeners,
                                                Integer.valueOf(streamInfo.peakListeners))).append(newLine)
                                        .append(getString(R.string.metadata_max_listeners,
                                                Integer.valueOf(streamInfo.maxListeners))).append(newLine)
                                        .append(getString(R.string.metadata_bitrate,
                                                Integer.valueOf(streamInfo.bitrate))).toString();
                            }
                            else // no stream info
                            {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            // Artist, album and year are always set empty here, so onPrepareDialog
                            // hides those three sections for dialogs filled by this method.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DIALNOG_TRACK_INFO);

                            Analytics.trackEvent("Radio", "Show Track Info",
                                        isNewBadTrackInfoHtml(item.uri)
                                                ? "Valid 7.html"
                                                : "Invalid 7.html");
                        }
                    }
            );
        }
    }

    /**
     * True for any non-null uri that differs from lastBadTrackInfoHtml; while that field is null,
     * every non-null uri passes.
     */
    private boolean isNewBadTrackInfoHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadTrackInfoHtml);
    }

    private boolean canWriteSettings()
    {
        // Below API level 23 there is no runtime check for writing system settings, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(int requestType, int item)
    {
        // Parks the request, explains why the permission is needed, and on OK opens the system
        // write-settings screen for this package. onActivityResult resumes with the parked values;
        // cancel, back or any other button clears them.
        permissionRequestType = requestType;
        permissionItemType = item;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            manageIntent.setData(Uri.parse("package:com.mivorio.dev130378.app158040"));
                            startActivityForResult(manageIntent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestType = -1;
                            permissionItemType = -1;
                            break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestType = -1;
                        permissionItemType = -1;
                    }
                };
        showPermissionRationale(message,
                clickListener,
                cancelListener);
    }

    private void setRingtoneAfterPermission(int type, int item)
    {
        // Second permission step: WRITE_EXTERNAL_STORAGE. The sound type doubles as the permission
        // request code, so onRequestPermissionsResult can tell which sound to set, and the parked
        // item index supplies the track.
        permissionRequestType = type;
        permissionItemType = item;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, it is shown first and the permission is
            // requested only after OK, using the parked type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain first, then request the permission if the user agrees
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener =
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch(which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Radio7317.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                permissionItemType = -1;
                                break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                permissionRequestType = -1;
                                permissionItemType = -1;
                            }
                        };
                showPermissionRationale(message,
                        clickListener,
                        cancelListener);
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Already granted: the sound is set at once and the parked request cleared. Each WRITE
        // code maps to one RingtoneManager type; an unknown type does nothing.
        switch(type)
        {
        case REQUEST_PERMISSION_WRITE_RINGTONE:
            setRingtoneOfType(item, RingtoneManager.TYPE_RINGTONE);
            break;

        case REQUEST_PERMISSION_WRITE_NOTIFICATION:
            setRingtoneOfType(item, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case REQUEST_PERMISSION_WRITE_ALARM:
            setRingtoneOfType(item, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        permissionRequestType = -1;
        permissionItemType = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Maps the request code back to a sound type and uses the parked track index. An empty
        // grant array, from a cancelled request, sets nothing. The parked request is cleared
        // whatever the outcome, including for codes handed to the base class.
        switch (requestCode)
        {
        case REQUEST_PERMISSION_WRITE_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneOfType(permissionItemType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_PERMISSION_WRITE_NOTIFICATION:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneOfType(permissionItemType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_PERMISSION_WRITE_ALARM:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneOfType(permissionItemType, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        permissionRequestType = -1;
        permissionItemType = -1;
    }

    private void setRingtoneOfType(int item, int type)
    {
        // Checks in order: external storage mounted, playlist present, valid index and item, not a
        // live stream, and a phone radio for ringtones. Each failure shows a toast and stops;
        // otherwise the item, the playlist folder and the RingtoneManager type go to
        // SetRingtoneService.
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState))
        {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem info = null;
            if (playlist.isValidIndex(item))
            {
                info = playlist.getItem(item);
            }
            if (info != null)
            {
                if (info.type.isLiveStream())
                {
                    Toast.makeText(
                            this,
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs a phone radio; notification and alarm sounds can be
                // set without one.
                if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // This could take a while
                Intent ringtoneIntent = new Intent(
                        this,
                        SetRingtoneService.class);
                ringtoneIntent.putExtra(
                        "com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM",
                        info);
                ringtoneIntent.putExtra(
                        "com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                ringtoneIntent.putExtra(
                        "com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE",
                        type);
                startService(ringtoneIntent);
            }
            else // AudioItem null
            {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else // playlist null
        {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and switches on which; the cancel listener covers back
        // presses and touches outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private String getRingtoneTypeName(int type)
    {
        int stringId;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
        case RingtoneManager.TYPE_NOTIFICATION:  stringId = R.string.notification_sound; break;
        case RingtoneManager.TYPE_ALARM:  stringId = R.string.alarm_sound; break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled decides whether the base class also sees the item. Shuffle items leave it false,
        // so the base class runs after the mode changes; repeat items count as handled only when a
        // playlist exists.
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;

        case R.id.refresh:
            // Saves the scroll position first, so refreshTrackList can restore it when the
            // expanded list arrives.
            savePlaybackState();

            handled = true;
            expandPlaylist();

            // Analytics events
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio7317");
            Analytics.trackEvent("Radio", "Refresh", null);
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.share:
            // Share text prefers the service's now-playing text plus any shareable uri when the
            // service has a track, without checking whose playlist it holds; otherwise our current
            // track via describeTrack; otherwise a generic listening_to line.
            String shareText = "";
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri())
                {
                    if (shareText.length() > 0)
                    {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                shareText = describeTrack(playlist.getCurrentItem());
            }
            if (shareText.length() == 0)
            {
                shareText = getString(R.string.listening_to, ThemeColors.getLabel(this, defaultAccentColor));
            }

            Intent intent;
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;

        case R.id.goto_current_track:
            // Always answers with the no_current_track toast and counts as handled.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        default:
            break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Each managed dialog is created once and then reused. The info view is inflated here and
        // kept in trackInfoView for onPrepareDialog and onSaveInstanceState; closing it with OK or
        // cancelling clears showingTrackInfo.
        switch (id)
        {
        case DIALNOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder alert = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(DialogInterface dialog, int whichButton)
                                {
                                    showingTrackInfo = false;
                                }
                            }
                    )
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public final void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            }
                    );
            return alert.create();

        case DIALNOG_TRACK_INFO_PROGRESS:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch, forgets the pending item
            // and removes the dialog, so the next request creates it again; with no running task,
            // nothing beyond the cancel happens.
            dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingAudioItem = null;
                                removeDialog(DIALNOG_TRACK_INFO_PROGRESS);
                            }
                        }
                    }
            );
            return dialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    private boolean hasPhoneRadio()
    {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE means the
        // device has none.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isPlaylistPlaying()
    {
        // True when the service holds a playlist that matches ours, whether or not audio is
        // sounding; it tests which list the service holds, not its playback state.
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When the share action is shown it is pinned to the action bar with its icon; otherwise
        // it is removed from the menu.
        if (shareMenuShown)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed starts now that the item is available.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Ticks once a second while the service plays. It sets the seek bar and the time from
     * getPosition, where -1 shows 0:00, then re-posts itself on the seek bar, or on the time view
     * when the seek bar is null. Rescheduling stops once isPlaying turns false.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        // Applies the mode to our playlist and to the service's, which are the same object when
        // shared, then stores it as PLAYLIST_MODE so getShuffleMode returns it first from then on.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist plist = null;
        if (audioService != null)
        {
            plist = audioService.getPlaylist();
        }
        if (plist != null)
        {
            plist.shuffleMode = mode;
        }

        SharedPreferences appSettings = getPrefs();
        if (appSettings != null)
        {
            SharedPreferences.Editor editor = appSettings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // The service is told through setRepeatMode while our playlist's field is set directly.
        // REPEAT_MODE is stored, while the playlist loads in this class take repeat from the
        // current playlist rather than from that preference.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences appSettings = getPrefs();
        if (appSettings != null)
        {
            SharedPreferences.Editor editor = appSettings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private void showToast(String text)
    {
        // Empty or null text shows nothing; otherwise the shared Toast is created on first use and
        // its text replaced.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, the age limit passed to loadPlaylist.
     */
    private static final long MILISECONDS_PER_DAY = 24L * 60 * 60 * 1000;

    /**
     * The manager gets a playlist holding only name, id and modes, plus the four resource arrays.
     * It saves the result to Radio7317_playlist.json and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent refreshIntent = new Intent("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio7317_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio7317/radio_playlist_158040_130378_7317";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        // The skeleton reaches the manager through setCurrentPlaylist rather than the intent, so
        // it has to be set before startService hands over the request.
        Radio7317_PlaylistManager.setCurrentPlaylist(expander.build());
        refreshIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio7317_track_files);
        refreshIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio7317_track_titles);
        refreshIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio7317_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio7317_track_types);
        refreshIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio7317_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(refreshIntent);

        // Shows the spinner now, or once the menu exists; the PLAYLIST_EXPANDED reply or an
        // ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager for the saved file no older than maxAgeMillis; the reply arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on playlistManagerReceiver.
        Intent refreshIntent = new Intent("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager.action.LOAD",
                null,
                this,
                Radio7317_PlaylistManager.class);
        refreshIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio7317_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(refreshIntent);
    }

    private void savePlaylist()
    {
        Intent refreshIntent = new Intent("com.mivorio.dev130378.app158040.Radio7317.PlaylistManager.action.SAVE",
                null,
                this,
                Radio7317_PlaylistManager.class);
        refreshIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio7317_playlist.json");
        // Our playlist reaches the manager through setCurrentPlaylist and is written under the
        // same file name that loadPlaylist reads.
        Radio7317_PlaylistManager.setCurrentPlaylist(playlist);

        startService(refreshIntent);
    }

    // Blinks the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick toggles the time view between visible and invisible; code that stops the
            // blinker forces the view visible afterwards.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private void setTrackTitle(String status)
    {
        // Records the text even when no title view exists yet, so saved state and the no-track
        // comparisons still see it.
        statusText = status;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(status);
        }
    }

    private void setTimeText(String text)
    {
        // Looks the time view up lazily, since the blink runnable and refreshPlaybackUi depend on
        // timeCurrentView being set by this call.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean visible)
    {
        // Pause shows and play hides only when the caller asks for the active layout and the
        // service plays our playlist; otherwise play shows, so playback from another list never
        // shows pause here.
        visible = visible && isPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (visible)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (visible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrackAt(int position)
    {
        // Sets our current index, then, if the adapter has an item at that position and
        // audioService is set, hands the playlist to the service and plays from that index.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem next = null;
        if (adapter != null)
        {
            next = (AudioItem)adapter.getItem(position);
        }
        if (next != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Nulling the title view makes refreshPlaybackUi set the title from the service, since
            // it only does so when trackTitleView is null.
            trackTitleView = null;

            // When not bound yet, the play intent is also used to bind, and the connection
            // callback draws the controls instead of refreshPlaybackUi.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions from the adapter are ignored.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        // Analytics event
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio7317");
    }

    // Shows the refresh progress now, or once the menu item exists
    private void showRefreshProgress()
    {
        boolean startWhenReady;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        else
        {
            startWhenReady = true;
        }
        // progressWhenReady stays true only when there was no menu item to expand, so
        // onCreateOptionsMenu starts the spinner later.
        progressWhenReady = startWhenReady;
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void refreshPlaybackUi()
    {
        // Acts only when the service plays our playlist. With a track loaded it shows the elapsed
        // time and, while playing, restarts the one-second updater; without a track the clock
        // reads 0:00.
        if (audioService != null && isPlaylistPlaying())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    // Removing pending callbacks before posting keeps repeated calls from starting
                    // a second update chain on the time view.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void refreshTrackList()
    {
        // Creates the adapter on the first call and afterwards only swaps its playlist, then
        // restores the saved scroll position and handles any auto-play request.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio7317));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Set last scrolled-to position
        SharedPreferences appSettings = getPreferences(MODE_PRIVATE);
        if (appSettings != null)
        {
            int position = appSettings.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }

        // Start playing the selected item from the list if requested
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist; a paused or playing copy of our own list is left alone. The index is
                // used once either way.
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Keeps the service's current track when a reloaded playlist replaces ours
    private void setCurrentTrackAfterLoad(Playlist newPlaylist)
    {
        // The service's current index is reused when it still names the playing item; otherwise
        // that item is looked up in the new list by indexOf, then by uri. Example: the service
        // reports index 4 but is playing item X, which sits at index 2 in the new list, so the new
        // list gets index 2.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // When the two lists are the same object there is nothing to map; only the
                // playback state is copied.
                if (servicePlaylist != newPlaylist)
                {
                    // A service playlist that does not match the new one belongs to another list,
                    // so the method returns without touching the service.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one the new list does not hold, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The new list becomes the service's playlist when the service held none, held this
            // very object, or held a matching list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void applyToolbarColors(int accent)
    {
        int window;
        // With accent -1 the text colour comes from the toolbar theme's text colour, and stays as
        // it was if the theme attribute is missing; otherwise the accent is used as given. The
        // play, pause and stop icons and both text views are then tinted with that text colour.
        if (accent == -1)
        {
            window = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (window != 0)
            {
                accent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, window));
                toolbarTextColor = accent;
            }
        }
        else
        {
            toolbarTextColor = accent;
        }
        toolbarControlColor = toolbarTextColor;
        window = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (window != 0)
        {
            toolbarControlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, window), toolbarTextColor);
        }

        // LinearLayout with buttons
        ImageView iv = (ImageView)this.findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)this.findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)this.findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(toolbarTextColor);
        }
        tv = (TextView)this.findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(toolbarTextColor);
        }
        iv = (ImageView)this.findViewById(R.id.stop);
        if (iv != null)
        {
            iv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isDownloadedFileAvailable(String path)
    {
        // True only with a cache service, a non-empty name and a file at its cached path; it
        // touches the file system, and the cache task calls it from its worker thread.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the files on disk
     * and with the player. It returns TRUE when any record changed, so onPostExecute redraws the
     * list; it reads owner's fields from the worker thread.
     */
    final class PlaylistCacheTask
            extends AsyncTask<Object, Object, Object>
    {
        Radio7317 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist ownerPlaylist = owner.playlist;
            boolean needsUpdate = false;
            if (ownerPlaylist != null && owner.audioCacheService != null)
            {
                // cacheState gates the file checks below and queueState gates restarting queued
                // downloads.
                boolean cacheState = NetworkState.isAvailable();
                boolean queueState = NetworkState.isDownloadAllowed();
                if (owner.audioService != null)
                {
                    boolean isPlaylistPlaying = ownerPlaylist.matches(owner.audioService.getPlaylist());
                    AudioItem currentAudioItem = isPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int editCount = ownerPlaylist.size();
                    // The loop checks isCancelled before each item, so cancelling from onStop
                    // stops the pass between tracks.
                    for (int i = 0; i < editCount && !isCancelled(); i++)
                    {
                        AudioItem item = ownerPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean startingItem = item.isSameAs(currentAudioItem);
                            if (owner.audioCacheService.isCached(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A record flagged cached is unflagged when cacheState is false or
                                // its file is gone; a DOWNLOADED but unflagged record is flagged
                                // if its file exists, otherwise reset to NONE.
                                if (cacheItem.cached)
                                {
                                    if (!cacheState || !owner.isDownloadedFileAvailable(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        needsUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheState && owner.isDownloadedFileAvailable(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED downloads restart when allowed and the track is
                                // downloadable and not live. A PLAYING or STREAMING mark on any
                                // track other than the one the service plays from this list
                                // becomes STOPPED.
                                if (queueState && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !startingItem))
                                {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }

                            // The current track's record then takes the live state: STREAMING or
                            // PLAYING while playing, PAUSED when paused; a stopped player leaves
                            // the record as it is.
                            if (isPlaylistPlaying && startingItem)
                            {
                                CacheItem.CacheState playState;
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!owner.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemState(uri, playState);
                                needsUpdate = true;
                            }
                        }
                    }
                }
                else // audioService null
                {
                    // Without a player only the cached flags are reconciled, by the same file
                    // rules as above; play states are left untouched.
                    int editCount = ownerPlaylist.size();
                    for (int i = 0; i < editCount && !isCancelled(); i++)
                    {
                        AudioItem item = ownerPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (owner.audioCacheService.isCached(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (cacheState && owner.isDownloadedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheState && owner.isDownloadedFileAvailable(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread after the pass and redraws every row only when the task was
            // not cancelled and the pass reported a change.
            Boolean cacheResult = (Boolean)result;

            if (!isCancelled() && cacheResult && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
