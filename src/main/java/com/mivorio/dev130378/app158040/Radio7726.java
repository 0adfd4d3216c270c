/*
 * Shows a list of audio tracks built from resource arrays, plays them through a bound AudioService
 * and mirrors their download and playback state through a bound AudioCacheService. The playlist
 * comes either straight from the arrays in onCreate or, when Playlist.isExpandable says so, from
 * the Radio7726_PlaylistManager service. That service is driven by LOAD, EXPAND and SAVE intents
 * and answers with local broadcasts, which PlaylistManagerReceiver turns into a new playlist read
 * from the manager's static shared slot. onCreate must create localBroadcastManager before onStart
 * binds both services and registers three receivers, and onStop undoes those bindings and
 * registrations, so they pair up across start and stop. Track info flows from the context menu
 * through pendingItem, a background info task and two managed dialogs. Ringtone actions pass
 * through write-settings and storage permission requests that resume in onActivityResult and
 * onRequestPermissionsResult.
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
 * Acts as the click listener that onCreate attaches to the play, pause and stop buttons. It is
 * also passed three times to AudioListAdapter in refreshPlaylistView, matching the two adapter
 * listener interfaces it implements, whose callbacks land in onItemClick and onCreateTrackMenu.
 */
public class Radio7726 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackMenuListener {

    /**
     * Static, so one checker instance is shared by all Radio7726 instances; isParentReachable asks
     * it with this activity and the fixed key "material".
     */
    private static ActivityHelper reachabilityChecker = new ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return((reachabilityChecker.isReachable(this, "material")));
    }


    /**
     * Created in onCreate. The layout manager is also where savePlaylistPosition reads the scroll
     * index it stores and where refreshPlaylistView applies scrollToPosition to restore it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refreshed from PodcastPreferences in onStart; the service calls in this class pass the
     * literal player type 3 instead of reading this field.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Keys in the shared preferences file returned by getPrefs. setPlaylistMode and setRepeatMode
     * write the enum constant's name, and getPlaylistMode turns the shuffle value back into a
     * constant with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Keys in the activity's own getPreferences store, separate from the getPrefs file.
     * savePlaylistPosition writes all three, and refreshPlaylistView reads PREF_LIST_INDEX back to
     * restore the scroll position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Replaced wholesale when the playlist manager reports a loaded or expanded list, and swapped
     * for the service's own instance in onServiceConnected when both hold the same playlist. On
     * the expandable path it stays null until the first list arrives, which is why most callers
     * test it first.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" so onCreate can show it
     * again after recreation, and it is compared with R.string.no_track to decide whether a stop
     * or a new text should blank the title.
     */
    private String statusText;

    private static boolean enabled = true;

    /**
     * Yields "radio_event": "Radio" lowercased, followed by the "_event" suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and kept so onPrepareDialog can fill its
     * child views and onSaveInstanceState can read the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be visible. Its OK and cancel listeners clear
     * it; it decides whether onPrepareDialog fills the views, whether the scroll offset is saved,
     * and in onCreate whether a fresh playlist load uses the long maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by the track info dialog. showTrackInfo or the unavailable fallbacks fill them
     * before showDialog, and they are saved and restored under matching keys so a recreated dialog
     * shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description area. It is reset to 0 for each new item, captured in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * URI of the last live stream whose info request reported no info. A later request for the
     * same URI skips the network task and shows the item without stream data.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched behind the progress dialog. Saved as "GettingTrackInfo"; a
     * non-null value restored in onCreate marks that metadata is still needed. Each listener
     * outcome and showTrackInfo set it back to null.
     */
    AudioItem pendingItem;

    /**
     * When set, the next refreshPlaylistView or service connection starts track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean pendingAutoPlay;


    /**
     * Set from the binder in onServiceConnected. serviceBinding becomes true when a bind is issued
     * and is cleared only in onStop, so onStart does not issue a second bind while one is
     * outstanding.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * cacheBound first takes the return value of bindService in onStart and is set again when the
     * connection arrives; onStop unbinds only when it is true.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AsyncLoader cacheHelper;

    private boolean retainingInstance;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Chooses how the playlist is obtained: true routes it through the playlist manager (load,
     * expand, save), false builds it directly from the resource arrays in onCreate. Saved across
     * recreation under "PlaylistIsExpandable" and checked again in onStop and onRestart.
     */
    private boolean playlistExpandable;

    /**
     * startProgressWhenReady records a refresh animation requested before the menu item existed,
     * and onCreateOptionsMenu replays it once refreshItem is found. needRefreshAction decides
     * whether the refresh item stays in the menu at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {return(getString(R.string.Radio7726_activity_title)); }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it afterwards. The answer arrives later as a PLAYLIST_EXPANDED or ERROR broadcast
     * handled by PlaylistManagerReceiver, which reads the result back from the manager's shared
     * slot and stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio7726.PlaylistManager.action.EXPAND", null, context, Radio7726_PlaylistManager.class);

        // Template playlist with the same name, source, repeat mode and id that onCreate gives a
        // directly built playlist. The shuffle mode comes from getPlaylistMode, so a stored user
        // choice carries over into the rebuilt list.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio7726/radio_playlist_158040_130378_7726";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();

        // Published through the manager's static slot before startService, since the intent itself
        // carries only resource ids, the file name and the save flag.
        Radio7726_PlaylistManager.setSharedPlaylist(builder.build());

        // The same four arrays onCreate passes to addTracks, so an expanded list and a directly
        // built one come from the same data. The file name must match the one in loadPlaylist and
        // savePlaylist for a saved result to be found again.
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio7726_track_files);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio7726_track_titles);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio7726_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio7726_track_types);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio7726_playlist.json");

        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows progress on the refresh menu item, or defers it until onCreateOptionsMenu when the
        // menu has not been built yet.
        startRefreshAnimation();
    }




    /**
     * Gate used before acting on service state: true only when playlist and audioService are both
     * non-null and playlist.isSameAs the service's playlist. AudioServiceReceiver, the play/pause
     * visibility, the prev and next buttons and the paused blinker all consult it.
     */
    private boolean isCurrentPlaylist() {
        return ((audioService != null && playlist!= null && playlist.isSameAs(audioService.getPlaylist())));
    }


    /**
     * Ids for the managed dialogs used with showDialog and removeDialog. onCreateDialog builds
     * each one once until it is removed, while onPrepareDialog runs on every showDialog, which is
     * where the fetch for DIALOG_GETTING_TRACK_INFO starts.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The running info task, kept so cancelling the progress dialog can cancel it. Each listener
     * outcome and showTrackInfo clear it.
     */
    TrackInfoTask infoTask;



    /**
     * False for a null URL, so a null URI is treated like a known bad one and no fetch starts.
     * Example: lastBadHtml "s1" and url "s1" gives false and the fetch is skipped; url "s2" gives
     * true.
     */
    private boolean isDifferentFromLastBad(String url) {
        return((url != null) && (!url.equals(lastBadHtml)));
    }

    /**
     * Builds share text from title, album, artist and year. Missing parts are dropped and
     * separated by ", ". Example: title "Song", album "A", no artist, year "1999" gives "Song (A,
     * 1999)". Title "Song" alone gives "Song". A named item also gets its URL appended after a
     * space. A non-empty result is passed through R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String sharedText = "";

        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean haveAlbum = (album != null && album.length() > 0);
                final boolean haveArtist = (artist != null && artist.length() > 0);
                final boolean haveYear = (year != null && year.length() > 0);
                String currentInfo = title;
                // Further cases of the same rule: title "T" with artist "R" and year "Y" gives "T
                // (R, Y)"; title "T" with only year "Y" gives "T (Y)"; album and artist without
                // year gives "T (A, R)".
                if (haveAlbum || haveArtist || haveYear) {
                    currentInfo = currentInfo + " (";
                    if (haveAlbum) {
                        currentInfo = currentInfo + album;
                        if (haveArtist) {
                            currentInfo = currentInfo + ", " + artist;
                            if (haveYear) {
                                currentInfo = currentInfo + ", " + year;
                            }
                        } else if (haveYear) {
                            currentInfo = currentInfo + ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        currentInfo = currentInfo + artist;
                        if (haveYear) {
                            currentInfo = currentInfo + ", " + year;
                        }
                    } else if (haveYear) {
                        currentInfo = currentInfo + year;
                    }
                    currentInfo = currentInfo + ")";
                }
                if (audioItem.title != null && !audioItem.title.isEmpty()) {
                    if (currentInfo.length() > 0) {
                        currentInfo = currentInfo + " ";
                    }
                    currentInfo = currentInfo + audioItem.uri;
                }
                sharedText = currentInfo;
            } else {
                // Without a title only the URI is used, so URI "u" alone becomes the listening_to
                // text for "u"; with neither title nor URI the text stays empty.
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    sharedText = audioItem.uri;
                }
            }
        }
        // When nothing usable was found, the empty text is returned unwrapped.
        if (sharedText.length() > 0) {
            sharedText = getString(R.string.listening_to, sharedText);
        }
        return(sharedText);
    }

    /**
     * Called from info task listeners. It clears infoTask and pendingItem at once, then posts the
     * dialog work to the activity's handler so dialogs are changed on the handler's thread. A null
     * info or StreamInfo.empty() means no stream data, so only the item title and description are
     * shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Removed rather than dismissed, so the next
                    // showDialog(DIALOG_GETTING_TRACK_INFO) builds a fresh progress dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Identity comparison with StreamInfo.empty(), the value passed by the
                    // known-bad-URI path in onPrepareDialog.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String divider = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Song" give "Station", two
                        // line separators, then "Song"; an empty song title leaves just "Station".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + divider + divider + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero streamStatus selects the online string. Each following line
                        // is a formatted resource joined by the system line separator: current and
                        // unique listeners, peak, maximum and bitrate.
                        String currentInfo = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        currentInfo = currentInfo + divider + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        currentInfo = currentInfo + divider + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        currentInfo = currentInfo + divider + getString(R.string.metadata_max_listeners, info.maxListeners);
                        currentInfo = currentInfo + divider + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = currentInfo;
                    }
                    // Artist, album and year are blanked for this path, and onPrepareDialog hides
                    // every section whose text is empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Analytics label chosen by whether the item's URI differs from lastBadHtml.
                    final String errorLabel = isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", errorLabel);
                }
            });
        }
    }

    /**
     * Remembers the operation and track index in fields so onActivityResult can continue after the
     * settings screen returns. OK opens the system write-settings screen; the negative button or a
     * cancel clears the pending operation back to PERMISSION_REQUEST_NONE and -1.
     */
    private void requestWriteSettings(int operation, int itemIndex) {
        permissionRequestCode = operation;
        permissionItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Must equal the request code onActivityResult checks, which declares its own
                // local constant with the same value 50.
                final int RESULT_PERMISSION_SETTINGS = 50;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Points the settings screen at this application's own package entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app158040"));
                        startActivityForResult(intent, RESULT_PERMISSION_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = PERMISSION_REQUEST_NONE;
                        permissionItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = PERMISSION_REQUEST_NONE;
                permissionItemIndex = -1;
            }
        });
    }

    /**
     * Second step of the ringtone chain, after write-settings access. Without
     * WRITE_EXTERNAL_STORAGE it either explains first or requests directly, and the grant comes
     * back through onRequestPermissionsResult; with it, setAsRingtone runs now. The pending state
     * is cleared once the operation runs or is declined.
     */
    private void requestStorageAndSet(int operation, int itemIndex) {
        permissionRequestCode = operation;
        permissionItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the operation constant itself, so
                                // onRequestPermissionsResult can pick the ringtone type from it.
                                ActivityCompat.requestPermissions(Radio7726.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = PERMISSION_REQUEST_NONE;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = PERMISSION_REQUEST_NONE;
                        permissionItemIndex = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, operation);
            }
        } else {
            // The operation value selects the RingtoneManager type; any other value runs nothing
            // and only the pending state is cleared.
            switch (operation) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Permission has already been granted
            permissionRequestCode = PERMISSION_REQUEST_NONE;
            permissionItemIndex = -1;
        }
    }

    /**
     * Looks up and caches the time view on first use; when the layout has no such view, the text
     * is dropped.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Stores where the list is scrolled plus the playlist's playback state name and current index.
     * Called from onPause and before a refresh, so the list can return to the same row later.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // Example: rows 3 to 9 fully visible stores 3; when no row is fully visible,
            // NO_POSITION comes back and 0 is stored instead.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, currentIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Acts only when the service plays this playlist. Shows elapsed time, starts the one-second
     * progress loop while playing and sets which of play or pause is visible.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // A null trackTitleView is the signal to refresh the title from the service;
                // playTrack and onStop null it, and setTrackTitle looks the view up again.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 from the service is shown as "0:00".
                final int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing first keeps repeated calls from starting several overlapping
                        // one-second loops.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            final boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, which may be
     * the same object, then stores its name so getPlaylistMode prefers it from now on. The text
     * appears as a toast only when non-empty; the menu paths pass null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge as the MAX_AGE_MILLISECS
     * extra. The answer is PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which
     * falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Context context = this;
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio7726.PlaylistManager.action.LOAD", null, context, Radio7726_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio7726_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * A named preferences file that any activity opening the same name shares, unlike
     * getPreferences, which is keyed to this activity class; it holds the shuffle and repeat
     * modes.
     */
    private SharedPreferences getPrefs() {
        return (getSharedPreferences("com.mivorio.dev130378.app158040.AudioActivity", MODE_PRIVATE));
    }

    /**
     * Hands the current playlist to the manager through its static slot, then sends SAVE with the
     * same file name that loadPlaylist reads.
     */
    private void savePlaylist() {
        Context context = this;
        Intent intent = new Intent("com.mivorio.dev130378.app158040.Radio7726.PlaylistManager.action.SAVE", null, context, Radio7726_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio7726_playlist.json");
        Radio7726_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The stored preference wins; without one it falls back to the playlist's mode, then the
     * service's, then SEQUENTIAL. Since setPlaylistMode stores each choice, after the first toggle
     * the preference decides.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        final String savedMode = prefs != null ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
        if (savedMode != null) {
            // valueOf throws IllegalArgumentException for a name that is not a ShuffleMode
            // constant, so stored names must keep matching the enum.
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
        return(mode);
    }

    /**
     * Returns RepeatMode.OFF in every case; the receivers use it when there is no previous
     * playlist whose repeat mode could carry over.
     */
    private Playlist.RepeatMode getRepeatModeDefault() {
        Playlist.RepeatMode mode = null;
        if (mode == null) {
            mode = Playlist.RepeatMode.OFF;
        }
        return(mode);
    }

    /**
     * Also used as permission request codes, so they must stay distinct; PERMISSION_REQUEST_NONE
     * marks that no ringtone operation is pending.
     */
    private static final int PERMISSION_REQUEST_NONE = -1;
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Pending ringtone operation and the track it targets, kept across the asynchronous settings
     * screen and permission dialog; both are reset together to NONE and -1.
     */
    private int permissionRequestCode = PERMISSION_REQUEST_NONE;
    private int permissionItemIndex = -1;

    /**
     * One listener serves both buttons, so callers switch on the button id they receive; a cancel
     * goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * With the menu item present it is expanded at once; otherwise startProgressWhenReady stays
     * true so onCreateOptionsMenu can start the animation when the item appears.
     */
    private void startRefreshAnimation() {
        boolean startProgress = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            startProgress = true;
        }
        startProgressWhenReady = startProgress;
    }

    /**
     * Also clears the deferred request so a later menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll row and then runs a
     * one-shot auto-play. Called after a direct build in onCreate and after each loaded or
     * expanded playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The adapter is created once; later calls only swap its playlist, so the same adapter
            // instance is the one other code notifies of changes.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio7726));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }


        // Restores the row saved by savePlaylistPosition, or row 0 when nothing was stored.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // The track index from the launching intent is played when the service reports
            // isActive, or when it is paused on a different playlist; a pause on this same
            // playlist is left alone. Either way the index is reset to -1 so it fires once.
            if (autoPlayTrack >= 0) {
                final boolean sameAsPlayer = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !sameAsPlayer)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a launch index, only a pending auto-play can start track 0.
                if (!pendingAutoPlay) {
                    return;
                }
                final boolean sameAsPlayer = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !sameAsPlayer)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist and stores its name; a
     * non-empty text is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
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
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index and a non-live item. It
     * then hands the item, the playlist folder and the ringtone type to SetRingtoneService; each
     * failed check shows its own toast instead.
     */
    private void setAsRingtone(int position, int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams are refused; the toast names the requested type, for example
                    // the notification_sound string.
                    if (item.type.isLiveStream()) {
                        final String typestr = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typestr), Toast.LENGTH_LONG).show();
                    } else {
                        final boolean hasPhoneRadio = hasPhoneRadio();
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds go through on any device.
                        if (hasPhoneRadio || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String typestr = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typestr), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Write-settings access is a runtime grant from API 23 (M) on; below that it is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return(allowed);
    }

    /**
     * A device with no TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneRadio() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int namearg;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                namearg = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                namearg = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                namearg = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return (getString(namearg));
    }

    /**
     * Moves the playlist cursor, reads the same position from the adapter and, when an item exists
     * and the service is known, gives the playlist to the service and sends its play action with
     * the track index. If not yet bound it binds with the same intent and the connection callback
     * refreshes the UI; otherwise the UI refreshes at once.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Forces updatePlaybackUi to take the new now-playing text.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Reuses one Toast, so a second message replaces the first instead of queueing behind it.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * -1 asks for the text color of the toolbar theme overlay; when that attribute resolves to 0,
     * the previous themeColor is kept. accentTint starts as themeColor and is replaced by
     * ThemeUtils.getSecondaryTextColor when the overlay exists. The color then tints the play,
     * pause and stop images and the title and time texts.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            final int themeOverlayId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeOverlayId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeOverlayId));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }
        accentTint = this.themeColor;
        final int themeOverlayId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeOverlayId != 0) {
            accentTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeOverlayId), this.themeColor);
        }

        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.themeColor);
        }
        buttonView = (ImageView) findViewById(R.id.stop);
        if (buttonView != null) {
            buttonView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Extra read from the launching intent; -1 means no track should start automatically.
     */
    private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private int autoPlayTrack = -1;

    /**
     * Negative indices are ignored; any other tap plays that track and logs a Play event.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio7726");
        }
    }

    /**
     * On connect it takes the service from the binder, refreshes the UI, starts blinking if paused
     * on this playlist, reconciles playlists and runs any pending auto-play. On disconnect it only
     * clears serviceBound, and audioService keeps its last reference.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is read through the binder's serviceReference; the checks below still
            // test it for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no playlist or no tracks takes this playlist.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((AudioListAdapter) adapter).setPlaylist(svcPlaylist);
                    }
                }
                // A launch index wins over pendingAutoPlay; each is cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once connected it selects the cache files and starts CacheSyncTask, which reconciles cache
     * entries with the playlist in the background and redraws the list if anything changed.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.prefetch("Radio7726_cache.dat");

            loadTask = new CacheSyncTask();
            loadTask.activity = Radio7726.this;
            loadTask.execute();
        }
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };


    /**
     * Play restarts from the playlist's current index; pause and stop forward to the service; prev
     * and next drive the service when it plays this playlist and otherwise only move the local
     * cursor; shuffle and repeat cycle their modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Example: current index 2 starts track 2; with no playlist, track 0 is
                    // requested.
                    final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio7726");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (viewId == R.id.prev) {
                // When another playlist is in the service, the cursor moves locally and the whole
                // list is redrawn.
                if (isCurrentPlaylist()) {
                    final Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylist()) {
                    final Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle driven by getPlaylistMode, so the stored preference decides: SEQUENTIAL
                // goes to SHUFFLE, anything else goes to SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist or no mode.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Records the text as statusText even when the view is missing, so it survives recreation.
     */
    private void setTrackTitle(final String trackName) {
        statusText = trackName;
        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackName);
        }
    }



    /**
     * Created with the activity, so posted runnables run on its thread; the info callbacks use it
     * to change dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Starting colors, replaced by applyThemeColor from onCreate and from onToolbarSwatchReady.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentTint = 0xDFFFFFFF;
    private Toast statusToast = null;

    /**
     * Not changed in this class, so the share action stays on the toolbar.
     */
    private boolean shareVisible = true;

    /**
     * Each tick of the blinker flips the elapsed time between visible and invisible, tracked by
     * blinkerVisible; it starts when playback pauses on this playlist and stopBlinker ends it.
     */
    private boolean blinkerVisible = false;

    private BlinkController blinker = new BlinkController(new Runnable() { public void run() {
        if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkerVisible ? View.VISIBLE : View.INVISIBLE);
            blinkerVisible = !blinkerVisible;
        }
    }});

    // Stops the blinking of the elapsed time and leaves it visible
    private void stopBlinker() {
        // Does nothing when the time view was never found.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Found lazily by setCurrentTimeText, and also the host of the progress loop when there is no
     * seek bar.
     */
    private TextView currentTimeView;




    /**
     * Cached from onCreate or from the first updatePlayPauseButtons call.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;


    /**
     * Shows exactly one of play or pause: pause only while playing this same playlist. A missing
     * view is skipped.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean showPause = isPlaying && isCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Assigned only when a Stopped broadcast arrives and cleared in onStop, so until then progress
     * goes only to the time text.
     */
    private SeekBar seekBar;

    private TextView trackTitleView;



    /**
     * Shows the service position and reposts itself every 1000 ms while the service is playing;
     * once playback stops the loop ends, and updatePlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    if (pos == -1) {
                        // -1 goes to the seek bar unchanged while the text shows "0:00".
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    final int pos = audioService.getPosition();
                    if (pos == -1) {
                        setCurrentTimeText("0:00");
                    } else {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };


    /**
     * Binds the audio and cache services when not already bound, registers the three local
     * receivers and refreshes the playback UI.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Determine the player type to use from the preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind still in flight is not repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, keeping one registration per start. localBroadcastManager must already exist
        // from onCreate.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Uses any audioService reference kept from an earlier connection; a new connection
        // refreshes the UI again.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is busy, cancels the cache sync, unbinds both
     * services, unregisters the receivers, drops cached views and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is still saving or expanding.
        if (playlistExpandable && !Radio7726_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            // cancel(true) makes the loops in doInBackground stop at their next isCancelled check,
            // and a cancelled task does not run onPostExecute.
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinds even when the connection has not arrived yet.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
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

        // Cleared so the next start looks them up again and updatePlaybackUi reloads the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * After a stop, re-syncs the playlist from the manager's status: EXPANDED reruns
     * expandPlaylist, SAVED reloads the file with a maximum age of 86400000 ms (24 hours); other
     * states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Radio7726_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * -1 until onCreate fetches the accent color; the share fallback label is derived from it.
     */
    int defaultColor = -1;

    /**
     * Builds the controls and list, restores saved state, reads the launch extras, obtains the
     * playlist on one of three paths and applies the theme color.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio7726_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID as the inflated id leaves the inflated root with the id from its own layout; a
            // null result hides the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = ((ImageButton) findViewById(R.id.stop));
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the list skip remeasuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fetched once per instance; -1 marks it as not yet set.
        if (defaultColor == -1) {
            defaultColor = ThemeColors.getAccentColor(this);
        }

        boolean needMetadata = false;
        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState; a restored pendingItem means a
            // fetch was in progress when the activity went away.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needMetadata = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once, before any service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Read only on a fresh start, so a recreated activity does not auto-play the same track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // Three paths: an idle manager and an expandable list send LOAD; an idle manager and a
        // fixed list build it here; a busy manager leaves the result to arrive as a broadcast.
        if (!Radio7726_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio7726_track_types, R.array.Radio7726_track_files);
            if (playlistExpandable) {
                // With a track info dialog visible or metadata pending, maxAge 0 is sent instead
                // of 86400000 ms (24 hours).
                final boolean startProgressIfExpanding = !showingTrackInfo && !needMetadata;

                needRefreshAction = true;
                loadPlaylist(startProgressIfExpanding ? 86400000L : 0L);
            } else {
                // Direct build from the four resource arrays with the same name and id that
                // expandPlaylist uses, then shown immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio7726/radio_playlist_158040_130378_7726";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Radio7726_track_files, R.array.Radio7726_track_titles, R.array.Radio7726_track_descriptions, R.array.Radio7726_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is recomputed, after recreation the saved value
            // is kept; an expansion in progress shows the refresh animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio7726_track_types, R.array.Radio7726_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio7726_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Stays -1 when no display is available.
        int rotation = -1;
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        lastRotation = rotation;

        // -1 derives the color from the toolbar theme.
        applyThemeColor(-1);
    }

    private int lastRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same layout used in onCreate.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved here so refreshPlaylistView can restore the row after a later refresh or
        // recreation.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Share is forced onto the toolbar with its icon when shareVisible is set; the refresh item is
     * kept only when needRefreshAction is set, and a deferred refresh animation starts now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        if (needRefreshAction) {
            // refreshItem is assigned before startRefreshAnimation, so the animation expands this
            // item instead of being deferred again.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            // Saves the position first so the list can return to the same row after the new list
            // arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio7726");
                Analytics.trackEvent("Radio", "Refresh", null);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                handled = true;
                break;

            // These cases leave handled false, so the item is also passed to the base class.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;


            // Repeat changes need a playlist; without one they fall through to the base class.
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

            // Prefers the service: its now-playing text, unless empty or the no_track string,
            // becomes the listening_to text, and a current item with a title adds its URI after a
            // space. Example: now-playing "Song" and URI "u" give the listening_to text for
            // "Song", then " u". Otherwise the playlist's current item goes through
            // buildNowPlayingText.
            case R.id.share:
                String sharedText = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, trackName);
                    }
                    final AudioItem currentInfo = audioService.getCurrentItem();
                    if (currentInfo != null && currentInfo.title != null && !currentInfo.title.isEmpty()) {
                        if (sharedText.length() > 0) {
                            sharedText = sharedText + " ";
                        }
                        sharedText = sharedText + currentInfo.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Anything still empty falls back to a label derived from defaultColor.
                if (sharedText.length() == 0) {
                    // No title, no album, no artist, no year
                    sharedText = getString(R.string.listening_to, (ThemeColors.getLabel(this, defaultColor)));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(sendIntent);
                handled = true;
                break;
        }
        // Unhandled items go to the base class, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * DIALOG_TRACK_INFO is an alert around the inflated info layout whose OK and cancel clear
     * showingTrackInfo; DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel
     * stops the running task and removes itself. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int whichButton){
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Acts only when a task is running: the task is cancelled with
                        // interruption and pendingItem is cleared so nothing is saved for a later
                        // restart.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * For DIALOG_TRACK_INFO it fills each section from the trackInfo fields. For
     * DIALOG_GETTING_TRACK_INFO it starts the info fetch for pendingItem, so each showDialog of
     * that id starts a new task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The artist, album, year, stream and description sections each have a heading, a
                // divider and a text; all three are shown when the text is non-empty and all are
                // gone otherwise. An empty title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (hasArtist) {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHead = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (hasAlbum) {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHead = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (hasYear) {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (hasShoutcast) {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (hasDescription) {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // text; scrolling before layout would have no content height to
                                // scroll through.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Live streams query the stream URI unless it is the last known bad one; other
                // items use an asset task or a remote task. A missing item only closes the dialog.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingItem = item;
                            final TrackInfoListener listener = new TrackInfoListener() {
                                public void onTrackInfo(final StreamInfo info) {
                                    // A null result is handled exactly like an unavailable one.
                                    if (info == null) { onTrackInfoUnavailable(); return; }
                                    showTrackInfo(item, info);
                                }
                                public void onTrackInfoUnavailable() {
                                    // Remembered so the next request for this stream skips the
                                    // network call.
                                    lastBadHtml = item.uri;
                                    infoTask = null;
                                    pendingItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                        });
                                    }

                                    final String errorLabel = "Not 7.html";
                                    Analytics.trackEvent("Radio", "Show Track Info", errorLabel);
                                }
                                public void onTrackInfoError(Throwable throwable) {
                                    infoTask = null;
                                    pendingItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                        });
                                    }

                                    final String errorLabel = "Error";
                                    Analytics.trackEvent("Radio", "Show Track Info", errorLabel);
                                }
                            };
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            // Known bad stream: the item is shown straight away with no stream
                            // data.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // For non-live items an unavailable result falls back to the item
                        // description, or to a toast when there is none.
                        pendingItem = item;
                        final TrackInfoListener listener = new TrackInfoListener() {
                            public void onTrackInfo(final StreamInfo info) {
                                if (info == null) { onTrackInfoUnavailable(); return; }
                                showTrackInfo(item, info);
                            }
                            public void onTrackInfoUnavailable() {
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            if (item.description != null && item.description.length() > 0) {
                                                trackInfoTitle = "";
                                                trackInfoShoutcast = "";
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            } else {
                                                final CharSequence text = getString(R.string.audio_track_info_unavailable);
                                                Toast.makeText(Radio7726.this, text, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }

                                final String errorLabel = "No Info";
                                Analytics.trackEvent("Radio", "Show Track Info", errorLabel);
                            }
                            public void onTrackInfoError(Throwable throwable) {
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }

                                final String errorLabel = "Error";
                                Analytics.trackEvent("Radio", "Show Track Info", errorLabel);
                            }
                        };
                        // Assets are opened from the playlist folder when one is set: folder
                        // "audio" and URI "a.mp3" give "audio/a.mp3".
                        if (item.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            try {
                                String assetPath = item.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                // If opening the asset throws, the same fallback as an unavailable
                                // result runs: the description if present, a toast otherwise.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            if (item.description != null && item.description.length() > 0) {
                                                trackInfoTitle = "";
                                                trackInfoShoutcast = "";
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            } else {
                                                Toast.makeText(Radio7726.this, R.string.audio_track_info_unavailable, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            // Anything that is not an asset is fetched by its URI.
                            final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch; the dialog is removed and an
                    // error event logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }


    /**
     * The receivers are created in onStart and released in onStop; loadTask is created when the
     * cache service connects and cancelled in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask loadTask;
    private AudioServiceReceiver audioServiceReceiver;


    /**
     * The menu item id is the track index and the group id picks the action in
     * onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Nothing is
     * added for an invalid index.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        final int contextMenuId = trackIndex;
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, contextMenuId, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setAsRingtone.
            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(1, contextMenuId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, contextMenuId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, contextMenuId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, contextMenuId, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Not changed in this class, so the track menu offers only track info and share.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Uses the item id as the track index and the group id as the action; an id of -1 goes
     * straight to the base class. Ringtone, notification, alarm or share groups whose flag is off
     * break out and still return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return (super.onContextItemSelected(menuItem));
        }
        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 6: // Track Info
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the fetch.
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return(true);
            case 1: // Ringtone
                // Write-settings access is asked for first; requestStorageAndSet then handles
                // storage and the actual change.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(PERMISSION_REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                    return (true);
                }
                break;
            case 2: // Notification Sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    }
                    return(true);
                }
                break;
            case 3: // Alarm Sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(PERMISSION_REQUEST_ALARM, itemId);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_ALARM, itemId);
                    }
                    return (true);
                }
                break;
            case 4: // Share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // Empty text from buildNowPlayingText falls back to the defaultColor
                            // label, as the toolbar share does.
                            String sharedText = buildNowPlayingText(item);
                            if (sharedText.length() == 0) {
                                // No title, no album, no artist, no year
                                sharedText = getString(R.string.listening_to, (ThemeColors.getLabel(this, defaultColor)));
                            }

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            shareIntent = sendIntent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return(true);
                    }
                }
                break;

            // Only for downloadable, non-live items. A PLAY intent for this track, with playlist
            // id, manager prefix, title and a PendingIntent for the manager's load of the same
            // file, is wrapped in a PendingIntent and given to the cache service, or sent as the
            // AUTOPLAY_INTENT of a DOWNLOAD intent when not bound.
            case 11: // Download & Play
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        final int requestCode = RequestCodes.next();
                        final Playlist curPlaylist = playlist;
                        final String title = item.title;
                        // Targets AudioService directly with the PLAY action string, so it does
                        // not depend on audioService being bound.
                        final Intent playIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);

                        if (curPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID", curPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX", Radio7726_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio7726_PlaylistManager.createLoadIntent(this, "Radio7726_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // On failure it returns without logging a Play event.
                            return(true);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio7726");
                    }
                }
                return(true);

            // Plain download without autoplay, through the bound service or a DOWNLOAD intent.
            case 12: // Download
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            final Intent downloadIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                return(true);

            // Needs the bound cache service; otherwise nothing happens.
            case 13: // Cancel
                if (playlist != null) {
                    if (audioCacheService != null) {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                }
                return(true);

            // Groups 14 and 15 both play the track and log a Play event.
            case 14: // Play
            case 15:
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio7726");

                return(true);

            // Pause and stop act only when the service plays this playlist and the index is valid.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    final boolean canPause = playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(itemId);
                    if (canPause) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                return(true);

            case 17: // Stop
                if (audioService != null && playlist != null) {
                    final boolean canStop = playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(itemId);
                    if (canStop) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                return(true);

            // With this playlist in the service, the player is reset and the cached progress for
            // the track set to 0; otherwise only the cached progress is reset. The list is redrawn
            // when either happened.
            case 18: // Reset
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    final boolean canReset = playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(itemId);
                    if (canReset) {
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
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return(true);

            // Removes the track's cached file through the bound service, or through a DELETE
            // intent when not bound.
            case 19: // Delete
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(item.uri);
                        } else {
                            final Intent deleteIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", item.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                return(true);

            // Unknown groups go to the base class; cases that break fall to the final return true.
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }


    /**
     * Writes what the track info dialogs and menu state need after recreation; onCreate reads the
     * same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // Written only while a fetch is pending, so a missing key reads back as null and no
            // fetch is resumed.
            outState.putParcelable("GettingTrackInfo",pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is absent and onCreate falls back to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    /**
     * Runs setAsRingtone with the remembered track index when the first result is a grant; a
     * cancelled request arrives with empty arrays and does nothing. The pending state is cleared
     * for every request code, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = PERMISSION_REQUEST_NONE;
        permissionItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 matches the code used in requestWriteSettings. With access now granted and an
        // operation pending, the chain continues into the storage permission step; without access
        // the pending operation is dropped.
        final int RESULT_PERMISSION_SETTINGS = 50;
        switch (requestCode) {
            case RESULT_PERMISSION_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != PERMISSION_REQUEST_NONE && permissionItemIndex != -1) {
                        requestStorageAndSet(permissionRequestCode, permissionItemIndex);
                    }
                } else {
                    permissionRequestCode = PERMISSION_REQUEST_NONE;
                    permissionItemIndex = -1;
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // -1 for the title color leaves the controls background unchanged; the body color, -1
        // included, goes to applyThemeColor.
        if (titleColor != -1) {
            toolbarColor = titleColor;

            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(bodyColor);
    }
    private int toolbarColor;

    // Carries the player's current position and state over to a newly loaded playlist and hands it to the service
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // A different playlist in the service is left alone, since the method returns before
        // setPlaylist.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds the new playlist object, no index mapping is
                // done. Only the playback state is copied.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the current item;
                    // otherwise the item is searched in the new list, first as an item, then by
                    // URI. Example: index 4 names another item and the current item sits at 7 in
                    // the new list, so 7 is chosen. A result of -1 leaves the new list's cursor as
                    // it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied in both cases so the new list reports the player's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, which then receives this one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at its
     * cache path.
     */
    private boolean hasCachedFile(String file) {
        return audioCacheService != null && file != null && file.length() > 0 && new File(audioCacheService.getCachedPath(file)).exists();
    }

    /**
     * Mirrors service broadcasts onto the controls, but only while the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intention = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(intention)) {
                final String playbackStateName = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws for anything
                // else, null included.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                    // Preparing shows pause, stops blinking and resets progress and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A stop looks up the seek bar, resets progress and time, shows play, and
                    // clears the title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        break;
                    // A pause shows play and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Each state change, including unlisted ones, redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(intention)) {
                // Progress and time follow the broadcast position, 0 when the extra is missing.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intention)) {
                // An empty text becomes no_track. A non-empty text arriving while stopped is
                // blanked unless the title shows no_track; e.g. stopped with title "Song" and new
                // text "Song 2" leaves the title empty.
                String trackName = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                if (trackName != null && trackName.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackName = "";
                    }
                } else {
                    trackName = getString(R.string.no_track);
                }
                setTrackTitle(trackName);
            } else if ("com.mivorio.dev130378.app158040.broadcast.ERROR".equals(intention)) {
                // An error message replaces the title; a missing message leaves it as it is.
                final String message = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intention = intent.getAction();
            if ("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(intention)) {
            } else if ("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(intention)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns manager broadcasts into playlist changes: LOADED and EXPANDED install the shared list,
     * NOT_LOADED falls back to expanding, ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intention = intent.getAction();
            if ("com.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intention)) {
                // Decided against the old playlist, before it is replaced: the service follows the
                // new list only if it had none or held the old one.
                boolean updatePlaylistService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // The repeat mode carries over from the old list; the shuffle mode follows
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist list = Radio7726_PlaylistManager.getSharedPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first copies the player's cursor and state onto the new list before
                    // the adapter shows it.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    // Writes the loaded list back through the manager.
                    savePlaylist();

                    if (updatePlaylistService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intention)) {
                // A list that did not load is rebuilt from the resource arrays instead.
                Radio7726.this.expandPlaylist();
            } else if ("com.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intention)) {
                // Same steps as LOADED, without the save; expandPlaylist already asked for
                // SAVE_AFTER_EXPANDING.
                boolean updatePlaylistService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist list = Radio7726_PlaylistManager.getSharedPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    if (updatePlaylistService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stopped even when no list arrived.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intention)) {
            } else if ("com.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.ERROR".equals(intention)) {
                String statusName = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must be a PlaylistStatus name for valueOf.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Holds its activity in a field that must be set before execute, as the cache connection does.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio7726 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // A true result after a normal finish redraws the list.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean state = false;
            final Playlist list = activity.playlist;
            if (list != null && activity.audioCacheService != null) {
                // Read once per run, so a network change during the loop is seen only by the next
                // run.
                final boolean wifiAvailable = NetworkState.isAvailable();
                final boolean allowDownloads = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean samePlaylist = list.isSameAs(activity.audioService.getPlaylist());
                    // With another playlist in the service, AudioItem.empty() is compared instead,
                    // so no track counts as current.
                    final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = list.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        final AudioItem audioItem = list.getItem(index);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            final boolean inPlaylist = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // Unpin when the cached file is gone or may not be kept
                                    if (!(wifiAvailable && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        state = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    state = true;
                                }
                                // Uses the state of cacheItem as fetched at the top of this
                                // iteration.
                                final CacheItem.CacheState itemState = cacheItem.state;
                                if (allowDownloads && itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !inPlaylist)) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    state = true;
                                }
                            }
                            // The player's own track gets STREAMING, PLAYING or PAUSED; neither
                            // playing nor paused leaves it unchanged.
                            if (samePlaylist && inPlaylist) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemState(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    state = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    state = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the cached and DOWNLOADED reconciliation runs, with
                    // the same rules.
                    final int count = list.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        final AudioItem audioItem = list.getItem(index);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (wifiAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                state = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed for onPostExecute, which casts it back to Boolean.
            return(new Boolean(state));
        }
    }
}
