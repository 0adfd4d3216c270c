/*
 * Runs a radio track list screen. It shows a playlist in a RecyclerView, drives a bound
 * AudioService for playback and a bound AudioCacheService for download state, and offers track
 * info and sharing from each row's long-press menu. The playlist is built straight from resource
 * arrays or, when expandable, loaded, expanded and saved by Radio7722_PlaylistManager, which
 * answers through local broadcasts to PlaylistManagerReceiver. onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters, so the bindings last from
 * onStart to onStop. Setting a sound passes through a write-settings check, a storage permission
 * request and SetRingtoneService, with pendingType and pendingIndex carrying the choice across the
 * callbacks.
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

/**
 * Serves as its own click listener for the play, pause and stop buttons and as the list adapter's
 * row-click and track-menu listener, which is why refreshList passes this activity to the adapter
 * three times. Playback commands are sent to the audio service as intents through startService,
 * while state comes back as broadcasts to AudioServiceReceiver.
 */
public class Radio7722 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackMenuListener
{

    /**
     * The first two names are extras read from the launching intent in onCreate; the STATE_ names
     * are Bundle keys written in onSaveInstanceState and read back in onCreate. The three KEY_
     * names go instead into the activity's own preferences through savePlaylistState, and
     * refreshList reads the list index back.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog. The
     * progress dialog is shown first while track info is fetched, and showTrackInfo removes it and
     * shows the track info dialog once the lookup ends.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    // request codes for the storage permission, one per kind of sound
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * These codes double as the sound type held in pendingType, so onRequestPermissionsResult
     * knows from the request code alone which kind of sound to set.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Activity result code for the system write-settings screen; it is kept apart from the
     * permission codes 1 to 3 so onActivityResult can tell the settings return from other results.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // context menu groups
    private static final int GROUP_ID_SET_RINGTONE = 1;
    /**
     * The group of a menu entry picks the action in onContextItemSelected, while its item id
     * carries the list position; these values are a separate numbering from the request codes even
     * where the numbers coincide.
     */
    private static final int GROUP_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_SET_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_STREAM_AND_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_PLAY_TRACK = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_ENQUEUE = 18;
    private static final int GROUP_ID_UNDOWNLOAD = 19;

    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached
     * from here.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The value 0xFFFFFFFF marks the accent as not yet known; onCreate replaces it with the theme
     * accent color, and both share paths use it to pick a label when there is no track text to
     * share.
     */
    int accentColor = 0xFFFFFFFF;
    private int controlsColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created when the cache service connects and cancelled in onStop, so a sync pass never
     * outlives the binding whose service it reads.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * null, and onStop unregisters it and sets it back to null for the next start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Sound type, as a REQUEST_SET_ code, and list position waiting on a permission step. The
     * value -1 in both means nothing is pending; the flow resets them to -1 when it completes, is
     * declined or is cancelled.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences every time the activity starts.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private View trackInfoView;
    /**
     * These flags gate which entries onCreateTrackMenu adds and which of them
     * onContextItemSelected acts on; a selected entry whose flag is off breaks out of the switch
     * and ends in a plain return of true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Builds the share text for one item: the title, then album, artist and year in brackets, then
     * the link. For example, title "Song", album "Hits" and year "1999" with no artist give "Song
     * (Hits, 1999)". An item without a title uses its url alone. A non-empty text is wrapped in the
     * format; an empty one, as for a null item, is returned as an empty string.
     */
    private String describeTrack(AudioItem item)
    {
        String title = "";

        if (item != null)
        {
            title = item.title;

            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum, haveArtist, haveYear;

                haveAlbum = (album != null && album.length() > 0);
                haveArtist = (artist != null && artist.length() > 0);
                haveYear = (year != null && year.length() > 0);

                // Brackets appear only when at least one detail exists, and inside them the
                // details keep the order album, artist, year, joined by a comma and space. For
                // example artist "Band" and year "2001" without an album give "Song (Band, 2001)".
                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";
                    if (haveAlbum)
                    {
                        title += album;
                        if (haveArtist)
                        {
                            title += ", " + artist;
                        }
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveArtist)
                    {
                        title += artist;
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                // In this branch the title is never empty, so the link always follows a space, as
                // in "Song (Hits, 1999) " followed by the uri.
                if (item.hasShareableUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else // if there is no title, we'll have to use the url
            {
                String url = item.uri;
                // A null or empty uri leaves title as item.title, which may be null or empty; the
                // final check treats both as no text and returns an empty string.
                if (url != null && url.length() > 0)
                {
                    title = item.uri;
                }
            }
        }

        return title != null && title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Second stage of setting a sound, reached once write-settings access is available. It checks
     * the storage permission and either sets the sound at once or requests the permission, leaving
     * the choice in pendingType and pendingIndex for the dialog listeners and
     * onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int requestCode, int clickedIndex)
    {
        // Stored before any dialog or request so the asynchronous callbacks still know which sound
        // and which row were chosen.
        pendingType = requestCode;
        pendingIndex = clickedIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {

                // Show an explanation to the user *asynchronously*. After the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType holds the requestCode given to this method,
                                        // so the permission result comes back under the same
                                        // REQUEST_SET_ code and is mapped to the right sound type.
                                        ActivityCompat.requestPermissions(Radio7722.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining ends the flow, so the pending choice is
                                        // dropped and nothing acts on it later.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            }
            else
            {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                // Maps the request code to the RingtoneManager type; a code outside the three sets
                // nothing, and the pending state is still cleared below.
                case REQUEST_SET_RINGTONE:
                    setRingtone(clickedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(clickedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtone(clickedIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as the
     * maximum age in milliseconds. The outcome arrives later in PlaylistManagerReceiver as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion instead.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent svcIntent = new Intent("com.mivorio.dev130378.app158040.Radio7722.PlaylistManager.action.LOAD",
                null,
                this,
                Radio7722_PlaylistManager.class);

        svcIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
                "Radio7722_playlist.json");

        svcIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(svcIntent);
    }

    /**
     * Texts shown by the track info dialog: showTrackInfo fills them and onPrepareDialog copies
     * them into the views. They are also written to the saved instance state, so the dialog can be
     * refilled after the activity is recreated.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState while the dialog is
     * showing and applied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown and cleared
     * when the lookup ends or is cancelled; a non-null value found in saved state makes onCreate
     * treat track info as pending.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * A url for which no stream info lookup is made; isNewBadHtml compares against it. It is
     * restored from and written back to the saved instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be showing; the dialog's OK button and cancel clear
     * it, and a restored true value makes onCreate ask for a playlist with no age allowance.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track arrays describe a playlist the manager service must expand; when true the
     * playlist is loaded, saved and refreshed through that service instead of being built in
     * onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Final step of an info lookup, called from the task listeners and, for a url equal to
     * lastBadHtml, straight from onPrepareDialog. It clears the task state at once, then posts the
     * UI work to the main-thread handler, which removes the progress dialog and shows the track
     * info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    // No info, or the shared empty instance, shows only the item's title and
                    // leaves the statistics section empty, which hides it.
                    if (info == null || info == StreamInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineSep =
                                System.getProperty("line.separator");

                        // A song title reported by the stream goes under the item title after a
                        // blank line, for example "Station", two line separators, then "Artist -
                        // Song".
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title +
                                    lineSep +
                                    lineSep +
                                    info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Builds the statistics block as five lines: online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast =
                                getString(info.streamStatus != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) +
                                        lineSep +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners) +
                                        lineSep +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) +
                                        lineSep +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) +
                                        lineSep +
                                        getString(R.string.metadata_bitrate,
                                                info.bitrate);
                    }

                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections; only title, statistics and description can appear in a
                    // dialog shown from this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly shown dialog starts at the top; only a dialog rebuilt from saved
                    // state uses a stored offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the item's url differs from
                    // lastBadHtml.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewBadHtml(item.uri) ?
                                    "Valid 7.html" :
                                    "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, which can
     * be different objects, and persists it under PLAYLIST_MODE so getPlaylistOrder returns it for
     * playlists built or loaded later. A null or empty message shows no toast, as the options menu
     * passes.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode,
                                    String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
        }

        Playlist p = null;
        if (audioService != null)
        {
            p = audioService.getPlaylist();
        }
        if (p != null)
        {
            p.shuffleMode = newMode;
        }

        SharedPreferences sp = getPrefs();
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so the stored mode is already in place when
                // getPlaylistOrder next reads it.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Shows an OK and Cancel dialog whose two buttons share one click listener, which tells them
     * apart by its which argument; the cancel listener covers back presses and outside touches,
     * which press no button.
     */
    private void showConfirmDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        AlertDialog alert = b.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();

        alert.show();
    }

    /**
     * Shows exactly one of play and pause: pause only when isPlaying is true and the service holds
     * this playlist, so playback started from another playlist leaves the play button visible
     * here. Each button is looked up on first use when its field is still null.
     */
    private void updatePlayControls(boolean isPlaying)
    {
        boolean pause;

        pause = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (pause)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (pause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null url other than lastBadHtml, and false for null. While lastBadHtml is
     * null, every non-null url counts as new.
     */
    private boolean isNewBadHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First stage of setting a sound when canWriteSettings is false: after the user confirms, it
     * opens the system screen that grants this package write-settings access, and onActivityResult
     * resumes with setRingtoneWithPermission if access was given.
     */
    private void requestWriteSettingsPermission(final int requestCode, int clickedIndex)
    {
        pendingType = requestCode;
        pendingIndex = clickedIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opened with startActivityForResult under REQUEST_WRITE_SETTINGS
                                // so the return lands in onActivityResult.
                                Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                i.setData(Uri.parse("package:com.mivorio.dev130378.app158040"));
                                startActivityForResult(i, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    private Toast toast = null;


    /**
     * Reuses a single Toast, so a quick series of mode changes replaces the text on screen instead
     * of queueing several toasts; null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Default toolbar colors used until applyThemeColor resolves them from the toolbar theme or
     * from the swatch text color.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;
    /**
     * Last text put in the track title; setTrackTitle stores it, onSaveInstanceState saves it, and
     * the service receiver compares it with the no-track text before clearing the title.
     */
    private String statusText;
    /**
     * True when the refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu then starts it. It is saved across recreation under
     * STATE_START_PROGRESS.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it from whether the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * When true the share item is forced into the toolbar with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareVisible = true;
    /**
     * The refresh menu item while the menu shows it, or null; the animation methods then only
     * record or clear refreshAnimating.
     */
    private MenuItem refreshItem;

    /**
     * Derives the toolbar text and accent colors and tints the play, pause and stop icons and the
     * title and time texts with the text color. The value 0xFFFFFFFF, passed from onCreate, asks
     * for the text color of the toolbar theme; any other value is used as given. If no toolbar
     * theme attribute resolves, toolbarTextColor keeps its previous value.
     */
    private void applyThemeColor(int themeColor)
    {
        if (themeColor == 0xFFFFFFFF)
        {
            int toolbarThemeStyle = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (toolbarThemeStyle != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeStyle));
                toolbarTextColor = themeColor;
            }
        }
        else
        {
            toolbarTextColor = themeColor;
        }

        // The accent starts as the text color and is replaced by the theme's secondary text color,
        // derived from it, when a toolbar theme exists.
        toolbarAccentColor = toolbarTextColor;

        int toolbarThemeStyle = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (toolbarThemeStyle != 0)
        {
            toolbarAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeStyle),
                    toolbarTextColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(toolbarTextColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(toolbarTextColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(toolbarTextColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(toolbarTextColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(toolbarTextColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Final stage of setting a sound: validates the request and hands the work to
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type. The
     * checks run in order and each failure shows a long toast and returns: storage not mounted, no
     * playlist, no item at the index, a live stream, or a ringtone on a device without phone
     * service.
     */
    private void setRingtone(int clickedIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selItem = null;

        // An index rejected by isValidIndex leaves selItem null and ends in the could-not-get-item
        // toast.
        if (playlist.isValidIndex(clickedIndex))
        {
            selItem = playlist.getItem(clickedIndex);
        }

        if (selItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (selItem.type.isLiveStream())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs phone service; notification and alarm sounds go ahead on
        // any device.
        if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent svcIntent = new Intent(this, SetRingtoneService.class);
        svcIntent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", selItem);
        svcIntent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        svcIntent.putExtra("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(svcIntent);
    }

    /**
     * A row tap plays that row through playTrack and logs a play event; negative positions are
     * ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio7722");
    }

    /**
     * View fields are filled lazily by the methods that use them; onStop clears trackTitleView and
     * progressBar so they are looked up again.
     */
    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar progressBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * The activity's playlist. It can be replaced by the service's instance when the service
     * connects or by a new one from the manager, and stays null until loading finishes for an
     * expandable playlist.
     */
    private Playlist playlist;
    /**
     * Set when the instance is retained for a configuration change and cleared in onPause.
     */
    private boolean retainedInstance;
    /**
     * Shows text in the track title view, looking the view up again when its cached reference has
     * been cleared.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle; // save status text, so we can restore it later until next change

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Starts playback of a row: marks it current in the activity's playlist, hands that playlist
     * to the service and sends the service its play action with the track index. When the adapter
     * has no item there or the service is not connected, it returns after only moving the current
     * index.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter =
                (AudioListAdapter) recyclerView.getAdapter();

        AudioItem selItem = null;
        if (adapter != null)
        {
            selItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (selItem == null || audioService == null)
        {
            return;
        }

        // The service gets this playlist before the intent is sent, so TRACK_INDEX refers to a row
        // of this playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent svcIntent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());

        svcIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);

        // Starting the service as well as binding to it keeps it running after onStop unbinds.
        startService(svcIntent);

        // Clearing the cached view makes updateNowPlaying write the now-playing text, which it
        // does only while trackTitleView is null.
        trackTitleView = null;
        // When not yet bound, the bind defers the update to onServiceConnected, which calls
        // updateNowPlaying itself.
        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(svcIntent, audioConnection, BIND_AUTO_CREATE);
        }
        else
        {
            updateNowPlaying();
        }
    }

    /**
     * Gives the display name used in the error toasts; any type other than the three
     * RingtoneManager constants throws IllegalArgumentException, and the callers here pass only
     * those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId = 0;
        switch (ringtoneType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Builds "radio_event" by lowercasing the category and adding the suffix.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Fills a row's long-press menu. Each entry's item id is the list position, which
     * onContextItemSelected reads back as the index, and its group picks the action. An invalid
     * position adds nothing; a null item gets a generic header and the optional entries but no
     * track info entry.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_ID_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires phone service, matching the check in setRingtone.
        if (ringtoneAllowed && isPhoneDevice())
        {
            menu.add(GROUP_ID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
        {
            menu.add(GROUP_ID_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            menu.add(GROUP_ID_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays and save it
     * afterwards. The template playlist carrying name, source, modes and id is placed in the
     * manager's shared slot before the service is started; the result comes back as
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent svcIntent = new Intent("com.mivorio.dev130378.app158040.Radio7722.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio7722_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);

        playlistExpander.name =
                "Radio7722/radio_playlist_158040_130378_7722";

        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id, the same id onCreate gives the playlist it
        // builds directly.
        playlistExpander.id = getClass().getName();

        Radio7722_PlaylistManager.setSharedPlaylist(playlistExpander.build());

        svcIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio7722_track_files);

        svcIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio7722_track_titles);

        svcIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio7722_track_descriptions);

        svcIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio7722_track_types);

        svcIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
                "Radio7722_playlist.json");

        svcIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(svcIntent);

        // set it to animate
        setRefreshAnimationState();
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Binds the playlist to the list, restores the saved scroll position and runs any pending
     * autoplay. The adapter is created on the first call and only given the new playlist
     * afterwards. Autoplay needs both a playlist and a connected service; otherwise the request
     * stays for onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            AudioListAdapter adapter =
                    new AudioListAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio7722);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter =
                    (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // now scroll the list to the correct position from preferences
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null)
        {
            // Reads the row saved by savePlaylistState from the activity's own preferences,
            // defaulting to the top row.
            int firstVisible = sp.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        if (playlist != null &&
                audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Parsed as isStopped() or (isPaused() and not samePlaylist): a stopped service
                // always plays, a paused one only when paused on another playlist. For example
                // autoPlayTrack 2 with the service paused on this playlist does not restart
                // playback.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed even when playback was not started, so it runs at most
                // once.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            else
            {
                // Nothing was requested, so the method ends here and the pending flag is left
                // untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
     * own getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode: the saved PLAYLIST_MODE first, then the current playlist's mode,
     * then the service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistOrder()
    {
        SharedPreferences sp = getPrefs();
        String savedMode = sp != null ? sp.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode order = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (order == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            order = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return order;
    }

    /**
     * Remembers the top fully visible row plus the playlist's playback state and current index in
     * the activity's preferences, and refreshList scrolls back to the saved row. Nothing is saved
     * while the layout manager is null.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // remember the first fully visible row

            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION, as with an empty list or no fully visible row, is stored as row 0.
            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }

            SharedPreferences sp =
                    getPreferences(MODE_PRIVATE);

            if (sp != null)
            {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null)
                {
                    editor.putInt(KEY_LIST_INDEX, firstVisible);
                    if (playlist != null)
                    {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whether playing, paused
     * or stopped; callers add isPlaying or state checks where they need them.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (
                audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist())
        );
    }

    /**
     * From API 23 write-settings access is granted by the user and checked with
     * Settings.System.canWrite; earlier versions grant it through the manifest, so true is
     * returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Counts a device as a phone unless its telephony manager reports PHONE_TYPE_NONE; a missing
     * manager also counts as a phone.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null)
            return true;
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh animation by expanding the refresh item's action view, or records the
     * request in refreshAnimating when the menu has not been built yet.
     */
    private void setRefreshAnimationState()
    {
        boolean complete = true;

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            complete = false;
        }

        // if the menu item isn't there yet, start the animation once it is
        refreshAnimating = complete;
    }

    /**
     * Collapses the refresh action view when present and clears any recorded request, so a later
     * menu build does not start the animation again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshAnimating = false;
    }

    /**
     * Turns the audio service's local broadcasts into screen updates. Every broadcast is ignored
     * while the service holds another playlist, so playback of other lists never changes this
     * screen's controls or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                // if we're not playing this playlist, don't do anything
                return;
            }

            if ("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action))
            {
                String currentPlayerState = intent.getStringExtra("com.mivorio.dev130378.app158040.extra.STATE");

                intent.getIntExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the name of a PlaybackState constant; valueOf throws
                // for anything else.
                switch (AudioService.PlaybackState.valueOf(currentPlayerState))
                {
                    // Preparing shows the pause button, steadies the time text and resets the
                    // progress to 0:00 while the track loads.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayControls(true);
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
                        break;

                    case Stopped:
                        // reset the progress bar and the play and pause buttons
                        if (progressBar == null)
                        {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayControls(false);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already shows the no-track text,
                        // so that message stays after a stop.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlaying();

                        updatePlayControls(true);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused brings back the play button and starts the time text blinking; the
                    // other states stop the blink and force the text visible, since the blink may
                    // have left it hidden.
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // notify the UI that the recyclerView has been changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action))
            {
                // A position update moves the seek bar when it exists; the time text is updated in
                // both cases.
                if (progressBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(
                            TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track message; while the service is stopped, new text
                // is blanked unless the title already shows no-track. For example "Song A"
                // arriving while stopped with status "Song B" leaves an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action))
            {
                // ignore
            }
            else if ("com.mivorio.dev130378.app158040.broadcast.ERROR".equals(action))
            {
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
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
     * Background pass that reconciles the cache service's record for each playlist item with the
     * files on disk, the network state and the audio service's current track. doInBackground
     * returns whether any record changed, and onPostExecute then redraws the list unless the task
     * was cancelled. It reads the activity's fields through audioActivity, which the cache
     * connection sets before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio7722 audioActivity;

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean resultValue = (Boolean) result;
            // Unboxing relies on doInBackground returning a Boolean, which it does on every path.
            if (!isCancelled() && resultValue)
            {
                if (audioActivity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter =
                            audioActivity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // The playlist is read once, so the loop works on one instance even if the activity
            // replaces its field during the pass.
            Playlist syncPlaylist = audioActivity.playlist;

            if (syncPlaylist != null &&
                    audioActivity.cacheService != null)
            {
                // Both network checks are taken once per pass rather than per item.
                boolean canCache = NetworkState.isAvailable();
                boolean canDownload = NetworkState.isDownloadAllowed();

                if (audioActivity.audioService != null)
                {
                    boolean isCurrentPlaylist =
                            syncPlaylist.isSameAs(audioActivity.audioService.getPlaylist());

                    // Outside the service's playlist, isCurrentTrack is computed against
                    // AudioItem.empty(), and the current-track step below is skipped anyway
                    // because isCurrentPlaylist is false.
                    AudioItem currentTrack =
                            isCurrentPlaylist ? audioActivity.audioService.getCurrentItem() : AudioItem.empty();

                    int sz = syncPlaylist.size();
                    // Cancellation is checked before each item, so the cancel in onStop ends the
                    // loop early.
                    for (int i = 0; i < sz && !isCancelled(); ++i)
                    {
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String sourceUrl = item.uri;
                        boolean isCurrentTrack =
                                item.isSameAs(currentTrack);

                        if (audioActivity.cacheService.isTracked(sourceUrl))
                        {
                            // first, sync the audio cache state
                            CacheItem cacheItem = audioActivity.cacheService.getItem(sourceUrl);
                            CacheItem.CacheState cacheState;


                            boolean cacheable;

                            // A record flagged as cached keeps the flag only while the network is
                            // available, a file name is recorded and the cached file exists on
                            // disk; otherwise the flag is cleared and the list counts as changed.
                            if (cacheItem.cached)
                            {
                                cacheable = canCache &&
                                        audioActivity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(audioActivity.cacheService.getCachedPath(sourceUrl)).exists();

                                if (!cacheable)
                                {
                                    audioActivity.cacheService.setItemFlag(sourceUrl, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                cacheable = canCache &&
                                        audioActivity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(audioActivity.cacheService.getCachedPath(sourceUrl)).exists();

                                if (cacheable)
                                {
                                    audioActivity.cacheService.setItemFlag(sourceUrl, true);
                                }
                                else
                                {
                                    audioActivity.cacheService.setItemState(sourceUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            cacheState = cacheItem.state;

                            // A queued item starts downloading only when downloads are allowed now
                            // and the item is downloadable and not a live stream.
                            if (canDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    audioActivity.cacheService.download(item.uri);
                                }
                            }
                            else
                            {
                                if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // it is marked as playing or streaming, but
                                    // it's not really. It needs to be stopped
                                    if (!isCurrentPlaylist || !isCurrentTrack)
                                    {
                                        audioActivity.cacheService.setItemState(sourceUrl,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        // The current track's record takes the service's live state: STREAMING or
                        // PLAYING while playing, PAUSED while paused; a stopped service leaves the
                        // record as it is.
                        if (isCurrentPlaylist && isCurrentTrack)
                        {
                            AudioCacheService dest = null;
                            CacheItem.CacheState state = null;

                            if (audioActivity.audioService.isPlaying())
                            {
                                if (audioActivity.audioService.isStreaming())
                                {
                                    dest = audioActivity.cacheService;
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    dest = audioActivity.cacheService;
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (audioActivity.audioService.isPaused())
                            {
                                dest = audioActivity.cacheService;
                                state = CacheItem.CacheState.PAUSED;
                            }

                            if (dest != null)
                            {
                                dest.setItemState(sourceUrl, state);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a connected audio service only the cached-flag checks run; no
                    // downloads start and no play states change.
                    int sz = syncPlaylist.size();
                    for (int i = 0; i < sz && !isCancelled(); ++i)
                    {
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String sourceUrl = item.uri;

                        if (audioActivity.cacheService.isTracked(sourceUrl))
                        {
                            CacheItem cacheItem = audioActivity.cacheService.getItem(sourceUrl);
                            boolean cacheable;

                            if (cacheItem.cached)
                            {
                                cacheable = canCache &&
                                        audioActivity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(audioActivity.cacheService.getCachedPath(sourceUrl)).exists();

                                if (!cacheable)
                                {
                                    audioActivity.cacheService.setItemFlag(sourceUrl, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                cacheable = canCache &&
                                        audioActivity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(audioActivity.cacheService.getCachedPath(sourceUrl)).exists();

                                if (cacheable)
                                {
                                    audioActivity.cacheService.setItemFlag(sourceUrl, true);
                                }
                                else
                                {
                                    audioActivity.cacheService.setItemState(sourceUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (audioActivity.playlist != null)
            {
                AudioCacheService dest = audioActivity.cacheService;
            }

            return new Boolean(changed);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A color of -1, the same int as 0xFFFFFFFF, leaves the controls background unchanged; any
     * other color is stored in controlsColor and painted onto music_controls. The text color goes
     * to applyThemeColor in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int rgbColor, int textColor)
    {
        if (rgbColor != -1)
        {
            controlsColor = rgbColor;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio7722_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * The parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Resumes a sound request after the write-settings screen: if access is now granted and a
     * choice is pending, the storage permission stage runs; if access is still missing the choice
     * is dropped. Every result, including other request codes, also goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingIndex != -1)
                {
                    setRingtoneWithPermission(pendingType, pendingIndex);
                }
            }
            else
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the bottom controls and the shuffle and repeat indicators. Play, pause and stop are
     * sent to the service as intents; prev and next go to the service only when it holds this
     * playlist, and otherwise just move this playlist's current index and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent svcIntent = new Intent(audioService.getPlayAction(),
                        null,
                        Radio7722.this,
                        audioService.getClass());

                // Playback resumes at the playlist's current index, or at 0 without a playlist.
                svcIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);

                svcIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);

                startService(svcIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio7722");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent =
                        new Intent(audioService.getPauseAction(),
                                null,
                                Radio7722.this,
                                audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent =
                        new Intent(audioService.getStopAction(),
                                null,
                                Radio7722.this,
                                audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent =
                        new Intent(audioService.getPreviousAction(),
                                null,
                                Radio7722.this,
                                audioService.getClass());
                startService(intent);
            }
            else
            {
                // Without the service on this playlist, prev and next only change which row is
                // current; nothing starts playing.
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
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent =
                        new Intent(audioService.getNextAction(),
                                null,
                                Radio7722.this,
                                audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each with
            // its toast.
            if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or a null
            // mode counts as OFF.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
            {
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
     * Applies the repeat mode to the service and to the activity's playlist and persists it as
     * REPEAT_MODE in the same preference file as the shuffle mode; a null or empty message shows
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode,
                               String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        SharedPreferences sp = getPrefs();
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Runs the action of a long-press menu entry; the item id is the list position set in
     * onCreateTrackMenu, and an id of -1 goes to the superclass. Most groups return true even when
     * they end up doing nothing, for example with a null playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Stores the item and shows the progress dialog; the lookup itself starts in
            // onPrepareDialog for DIALOG_PROGRESS.
            case GROUP_ID_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null)
                    {
                        item1.type.isLiveStream();
                        pendingItem = item1;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;

            case GROUP_ID_SET_RINGTONE:
                if (!ringtoneAllowed)
                {
                    break;
                }
                // Write-settings access is asked for first; once it is granted, onActivityResult
                // runs the storage permission stage.
                if (!canWriteSettings())
                {
                    requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                }
                else
                {
                    setRingtoneWithPermission(REQUEST_SET_RINGTONE, index);
                }
                return true;

            case GROUP_ID_SET_NOTIFICATION_SOUND:
                if (!notificationAllowed)
                {
                    break;
                }
                if (!canWriteSettings())
                {
                    requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                }
                else
                {
                    setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                }
                return true;

            case GROUP_ID_SET_ALARM_SOUND:
                if (!alarmAllowed)
                {
                    break;
                }
                if (!canWriteSettings())
                {
                    requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
                }
                else
                {
                    setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, index);
                }
                return true;

            case GROUP_ID_SHARE:
                if (!shareAllowed)
                {
                    break;
                }
                {
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(index);

                        if (item1 != null)
                        {
                            String title = describeTrack(item1);

                            // describeTrack returns empty text for an item with neither title nor
                            // url; the label of the accent color is then shared instead.
                            if (title.length() == 0)
                            {
                                title = getString(R.string.listening_to,
                                        ThemeColors.getLabel(this, accentColor));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    // Only a built send intent returns here; the error paths break and reach the
                    // final return of true as well.
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;

            case GROUP_ID_STREAM_AND_PLAY:
            {
                if (playlist == null)
                {
                    break;
                }

                AudioItem item1 = playlist.getItem(index);
                if (item1 == null ||
                        !item1.isDownloadable() ||
                        item1.type.isLiveStream())
                {
                    break;
                }

                // Separate request codes keep the play PendingIntent and the load PendingIntent
                // distinct from each other.
                int requestCode = RequestCodes.next();
                Playlist outgoing = playlist;
                String outgoingTitle = item1.title;

                // The play intent carries the track index, player type, playlist id, the manager's
                // action prefix, an optional title and a PendingIntent that loads the saved
                // playlist; wrapped in a PendingIntent, it goes to the cache service as the
                // autoplay intent for the download.
                Intent playIntent =
                        new Intent("com.mivorio.dev130378.app158040.audio.action.PLAY",
                                null,
                                Radio7722.this,
                                AudioService.class);

                playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);

                if (outgoing != null)
                {
                    playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_ID",
                            outgoing.id);
                }

                playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio7722_PlaylistManager.getActionPrefix());

                if (outgoingTitle != null && !outgoingTitle.isEmpty())
                {
                    // show the track title if possible
                    playIntent.putExtra("com.mivorio.dev130378.app158040.extra.TITLE", outgoingTitle);
                }

                Intent loadIntent =
                        Radio7722_PlaylistManager.createLoadIntent(
                                Radio7722.this,
                                "Radio7722_playlist.json");

                playIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(Radio7722.this,
                                RequestCodes.next(),
                                loadIntent, 0));

                PendingIntent expectingIntent =
                        PendingIntent.getService(Radio7722.this,
                                requestCode,
                                playIntent,
                                0);

                if (expectingIntent != null)
                {
                    // With the cache service bound the download is queued directly; otherwise the
                    // cache service is started with a DOWNLOAD intent carrying the same uri,
                    // autoplay set and the same autoplay intent.
                    if (cacheService != null)
                    {
                        cacheService.enqueueDownload(item1.uri, false, true, expectingIntent);
                    }
                    else
                    {
                        Intent startIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        startIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", item1.uri);
                        startIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                        startIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY_INTENT", expectingIntent);
                        startService(startIntent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio7722");
                }
                else
                {
                    Toast.makeText(Radio7722.this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }
            }
            return true;

            case GROUP_ID_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null &&
                            item1.isDownloadable() &&
                            !item1.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(item1.uri);
                        }
                        else
                        {
                            Intent startIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", item1.uri);
                            startIntent.putExtra("com.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                return true;

            case GROUP_ID_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null)
                {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null)
                    {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                return true;

            case GROUP_ID_PLAY:
            case GROUP_ID_PLAY_TRACK:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio7722");
                return true;

            case GROUP_ID_PAUSE:
            {
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track; other rows are ignored.
                boolean isCurrentPlaylist =
                        (audioService != null &&
                                playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index));

                if (isCurrentPlaylist)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent svcIntent = new Intent(audioService.getPauseAction(),
                            null,
                            Radio7722.this,
                            audioService.getClass());
                    startService(svcIntent);
                }
                return true;
            }

            case GROUP_ID_STOP:
            {
                boolean isCurrentPlaylist =
                        (audioService != null &&
                                playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index));

                if (isCurrentPlaylist)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent svcIntent = new Intent(audioService.getStopAction(),
                            null,
                            Radio7722.this,
                            audioService.getClass());
                    startService(svcIntent);
                }
                return true;
            }

            case GROUP_ID_ENQUEUE:
            {
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;

                    // For the current track of this playlist the player is also reset; in both
                    // branches the stored progress for the uri is set back to 0 and the list is
                    // redrawn.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getUri(index), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            case GROUP_ID_UNDOWNLOAD:
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null)
                    {
                        // Removal from the cache goes through the bound service, or, when unbound,
                        // through a DELETE intent carrying the uri.
                        if (cacheService != null)
                        {
                            cacheService.deleteFromCache(item1.uri);
                        }
                        else
                        {
                            Intent startIntent = new Intent("com.mivorio.dev130378.app158040.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev130378.app158040.extra.FROM_URI", item1.uri);
                            startService(startIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }


    /**
     * Builds the screen, restores dialog and status state, reads the autoplay request from the
     * launching intent and starts getting the playlist. When the manager service is idle, an
     * expandable playlist is loaded through it and any other is built at once from the resource
     * arrays; when it is busy, only the refresh flags and animation are set and the playlist
     * arrives by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio7722_activity_title);
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

        if (controls != null)
        {
            // Inflates the radio controls into the stub; NO_ID keeps the id the layout gives its
            // root instead of assigning one.
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View result = controls.inflate();

            if (result == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The RecyclerView's own size does not depend on its rows, so data changes need not
        // relayout the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == 0xFFFFFFFF)
        {
            accentColor = ThemeColors.getAccentColor(this);
        }

        boolean trackInfoPending = false;

        if (savedInstanceState != null)
        {
            // An open dialog or a lookup in progress both count as pending track info; this only
            // decides the age limit passed to loadPlaylist below.
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The title shown before recreation is put back at once instead of waiting for the
            // service.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // now we'll try to load the playlist
        if (!Radio7722_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio7722_track_types,
                    R.array.Radio7722_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // reload at once when restoring track info, otherwise accept a copy up to a day old
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // A playlist that is not expandable is built here from the arrays and shown at
                // once, without the manager service.
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);

                playlistExpander.name =
                        "Radio7722/radio_playlist_158040_130378_7722";

                Playlist.PlaylistExpander trackExpander = playlistExpander
                        .addTracks(this,
                                R.array.Radio7722_track_files,
                                R.array.Radio7722_track_titles,
                                R.array.Radio7722_track_descriptions,
                                R.array.Radio7722_track_types);

                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistOrder();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = getClass().getName();

                playlist = trackExpander.build();

                refreshList();
            }
        }
        else
        {
            // When restoring, the saved flags already hold these values and are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio7722_track_types,
                        R.array.Radio7722_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio7722_PlaylistManager.isExpanding(this))
            {
                // set it to animate
                setRefreshAnimationState();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // 0xFFFFFFFF tells applyThemeColor to take its colors from the toolbar theme.
        applyThemeColor(0xFFFFFFFF);
    }

    /**
     * Created with the activity on the main thread, so runnables posted from the info task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Builds each managed dialog; its contents are set every time it is shown, in onPrepareDialog.
     * Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater =
                        LayoutInflater.from(this);

                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder alertBuilder =
                        new AlertDialog.Builder(this);

                final AlertDialog dialog2 =
                        alertBuilder
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Clearing the flag stops onSaveInstanceState from
                                                // recording the dialog as open.
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();

                dialog = dialog2;
                break;
            }

            case DIALOG_PROGRESS:
            {
                ProgressDialog progress =
                        new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops the running lookup and
                                // forgets the item; with no task running the dialog is only
                                // cancelled.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            }
                        });
                dialog = progress;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items, and starts a
     * refresh animation that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshAnimating)
            {
                setRefreshAnimationState();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the ad into the content layout again when the superclass reports a delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    /**
     * Cancels a running info lookup and drops the service reference; the services were already
     * unbound in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. The two shuffle items do not set handled, so after changing the
     * mode they also pass to the superclass, as do ids not listed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // first, save state of playlist
                savePlaylistState();

                // now expand playlist
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio7722");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    Radio7722.this,
                                    audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                handled = true;
                // share the current track
                {
                    Intent sendIntent = null;

                    String title = "";

                    // With a track loaded in the service, the share text is its now-playing text
                    // plus a shareable uri; otherwise the playlist's current item is described.
                    // When both give nothing, the label of the accent color is shared.
                    if (audioService != null && audioService.hasTrack())
                    {
                        String nowPlayingText = audioService.getNowPlayingText();

                        if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                                !nowPlayingText.equals(getString(R.string.no_track)))
                        {
                            title = getString(R.string.listening_to, nowPlayingText);
                        }

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null &&
                                audioItem.hasShareableUri())
                        {
                            if (title.length() > 0)
                            {
                                title += " ";
                            }
                            title += audioItem.uri;
                        }
                    }
                    else if (playlist != null)
                    {
                        int pos = playlist.getCurrentIndex();
                        if (pos != -1)
                        {
                            title = describeTrack(playlist.getCurrentItem());
                        }
                    }

                    if (title.length() == 0)
                    {
                        title = getString(R.string.listening_to,
                                ThemeColors.getLabel(this, accentColor));
                    }

                    sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, title);

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }


    /**
     * Updates the seek bar and time text from the service and posts itself again after 1000 ms
     * only while the service is playing, so the chain ends by itself after a pause or stop. A
     * position of -1 shows 0:00.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        setTimeText(
                                TimeFormatter.format(position));
                    }
                    else
                    {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // The next tick is posted on whichever view is present; updateNowPlaying
                        // starts the chain.
                        progressBar.postDelayed(progressTicker, 1000L);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(
                                TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // save state of playlist
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown, including after recreation. For track info,
     * each section is visible only when its text is non-empty; for progress, it starts the lookup
     * for pendingItem, choosing the task by kind of item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // A track info dialog with the showing flag cleared, or before its view exists, is
                // left as it is.
                if (!showingTrackInfo ||
                        trackInfoView == null)
                {
                    return;
                }

                TextView textView;
                View heading;
                View underline;

                textView = (TextView)
                        trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    // A missing title shows the placeholder text instead of a blank line.
                    textView.setText(trackInfoTitle == null ||
                            trackInfoTitle.length() == 0 ?
                            getString(R.string.track_has_no_title) :
                            trackInfoTitle);
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                underline = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (underline != null)
                    {
                        underline.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (underline != null)
                    {
                        underline.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                underline = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)
                        trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (underline != null)
                    {
                        underline.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (underline != null)
                    {
                        underline.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                underline = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)
                        trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (underline != null)
                    {
                        underline.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (underline != null)
                    {
                        underline.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                underline = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (underline != null)
                    {
                        underline.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (underline != null)
                    {
                        underline.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                underline = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)
                        trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (underline != null)
                    {
                        underline.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null)
                        {
                            // restore the scroll position once the layout is done
                            scroll.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (underline != null)
                    {
                        underline.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case DIALOG_PROGRESS:
            {
                final AudioItem item = pendingItem;

                // With no item to look up, the dialog is removed by a posted runnable, after this
                // prepare call has returned.
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }

                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");

                    break;
                }

                // A live stream gets stream info unless its url equals lastBadHtml, in which case
                // the dialog opens at once with empty info.
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        // For a live stream a failed lookup still opens the dialog, showing the
                        // item title only.
                        pendingItem = item;

                        final TrackInfoListener listener =
                                new TrackInfoListener()
                                {
                                    @Override
                                    public void onTrackInfo(StreamInfo result)
                                    {
                                        if (result != null)
                                        {
                                            onStreamInfo(item, result);
                                        }
                                        else
                                        {
                                            onError(item);
                                        }
                                    }

                                    public void onStreamInfo(final AudioItem item, final StreamInfo result)
                                    {
                                        showTrackInfo(item, result);
                                    }
                                    public void onError(AudioItem item)
                                    {
                                        showTrackInfo(item, null);
                                    }
                                    public void onCancelled()
                                    {
                                        infoTask = null;
                                        pendingItem = null;
                                    }
                                };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        StreamInfo info = StreamInfo.empty();
                        showTrackInfo(item, info);
                    }
                    break;
                }

                pendingItem = item;

                final TrackInfoListener getStreamListener =
                        new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(StreamInfo result)
                            {
                                if (result != null)
                                {
                                    onStreamInfo(item, result);
                                }
                                else
                                {
                                    onError(item);
                                }
                            }

                            public void onStreamInfo(final AudioItem item, final StreamInfo result)
                            {
                                showTrackInfo(item, result);
                            }
                            // For any other item a failed lookup just closes the progress dialog;
                            // no track info dialog appears.
                            public void onError(AudioItem item)
                            {
                                pendingItem = null;
                                infoTask = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_PROGRESS);
                                        }
                                    });
                                }
                            }
                            public void onCancelled()
                            {
                                infoTask = null;
                                pendingItem = null;
                            }
                        };

                // An asset item is opened from the app's assets, under the playlist folder when
                // one is set; for example folder "music" and uri "a.mp3" open "music/a.mp3".
                if (item.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(getStreamListener);
                    infoTask = assetInfoTask;

                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;

                        if (folder != null &&
                                !"".equals(folder))
                        {
                            fileName = folder + "/" + fileName;
                        }

                        // openFd throws IOException when the asset is missing or stored
                        // compressed; the catch below then abandons the lookup and removes the
                        // progress dialog.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            });
                        }
                    }
                }
                else
                {
                    // Other items are looked up from their remote url.
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(getStreamListener);
                    infoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{item.uri});
                }
                break;
            }
        }
    }

    /**
     * Result of the storage permission request: a grant for one of the three sound codes sets that
     * sound for pendingIndex. Any result, granted or not, clears the pending choice afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_SET_NOTIFICATION_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_SET_ALARM_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Row to play once both the playlist and the service are ready, read from the launching
     * intent; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for the first row to be played once ready; onCreate sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * serviceBinding marks a bind already issued so onStart does not bind twice; serviceBound
     * turns true in onServiceConnected and false on disconnect or in onStop.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    /**
     * When an expandable playlist's screen comes back from stopped, acts on the manager's status:
     * an expanded playlist is expanded again and a saved one is reloaded, allowing a copy up to
     * one day, 86,400,000 ms, old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Radio7722_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Takes the AudioService from the binder and aligns playlists with it. A service with no
     * playlist, or an empty one, is given this playlist; a service already on this playlist lends
     * its instance, which replaces the activity's and the adapter's so both share one object.
     * Pending autoplay runs last.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The service is read from the binder's reference; the code below allows for it being
            // null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            // set the track label and play if playing
            updateNowPlaying();

            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Without a playlist yet, alignment and autoplay wait for refreshList once loading
            // finishes.
            if (playlist == null || audioService == null)
            {
                return;
            }

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null ||
                    servicePlaylist.size() == 0)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }
            else if (playlist.isSameAs(servicePlaylist))
            {
                // Adopting the service's instance means index and playback changes made by either
                // side are seen by both.
                playlist = servicePlaylist;

                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                AudioListAdapter listAdapter =
                        (AudioListAdapter) recyclerView.getAdapter();

                if (listAdapter != null)
                {
                    listAdapter.setPlaylist(servicePlaylist);
                }
            }

            if (autoPlayTrack >= 0)
            {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    private AudioService audioService;
    private AudioCacheService cacheService;
    private AsyncLoader cacheStatusTask;

    /**
     * Points the cache service at its data files as soon as it connects, then syncs the list with it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;

            // The data file is switched and the prefetch issued before the sync task reads any
            // records.
            cacheService.switchFile("audio_cache.dat");
            cacheService.prefetch("Radio7722_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audioActivity = Radio7722.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheStatusTask = null;
        }
    };
    /**
     * Set from bindService's return value in onStart, so true means a bind was issued even before
     * the connection arrives.
     */
    private boolean cacheBound;

    /**
     * Phase of the time blink; each blinker tick shows or hides the time text and then flips this
     * flag.
     */
    private boolean timeBlinkOn = false;
    private BlinkController blinker = new BlinkController(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                        timeBlinkOn = !timeBlinkOn;
                    }
                }
            });

    /**
     * Refreshes title, time and buttons from the service when it holds this playlist, and starts
     * the one-second progress ticker while playing. The title is written only when trackTitleView
     * is null, which playTrack and onStop arrange.
     */
    private void updateNowPlaying()
    {
        if (audioService != null &&
                isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentSeekPosition = audioService.getPosition();
                if (currentSeekPosition != -1)
                {
                    setTimeText(
                            TimeFormatter.format(currentSeekPosition));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // Removing before posting keeps a single ticker chain when this method
                        // runs again.
                        timeCurrentView.removeCallbacks(progressTicker);
                        timeCurrentView.postDelayed(progressTicker, 1000L);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    private void setTimeText(String time)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Places the current playlist in the manager's shared slot and asks the manager to save it to
     * the JSON file; the result comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent svcIntent = new Intent("com.mivorio.dev130378.app158040.Radio7722.PlaylistManager.action.SAVE",
                null,
                this,
                Radio7722_PlaylistManager.class);

        svcIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
                "Radio7722_playlist.json");

        Radio7722_PlaylistManager.setSharedPlaylist(playlist);
        startService(svcIntent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate needs to rebuild the track info dialog, resume a pending lookup, restore
     * the refresh flags and show the last title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is saved and onCreate reads 0.
        if (showingTrackInfo &&
                trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS, refreshAnimating);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio and cache services and registers the three local receivers, each only when
     * not already done, then refreshes the now-playing display.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent svcIntent = new Intent("com.mivorio.dev130378.app158040.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            svcIntent.putExtra("com.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);

            bindService(svcIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // cacheBound holds bindService's result, so a failed bind is tried again on the next
            // start.
            cacheBound = bindService(new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START",
                    null,
                    this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev130378.app158040.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // now change the text of the track label to the current track
        updateNowPlaying();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * sync, unbinds both services, unregisters the receivers and drops cached views so they are
     * looked up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable &&
                !Radio7722_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            // Unbinding while a bind is still only issued also drops the pending connection, so a
            // late onServiceConnected does not arrive.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Hands a newly loaded playlist to the audio service, carrying over the playback state and,
     * where needed, the current track. When the service's playlist neither matches the activity's
     * previous one nor is the same as the new one, the service is left alone.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
        {
            return;
        }

        Playlist outgoing = audioService.getPlaylist();
        if (outgoing != null)
        {
            // The match and identity checks below decide.
            Playlist.checkState();
            if (!outgoing.matches(playlist))
            {
                if (!outgoing.isSameAs(newPlaylist))
                {
                    return;
                }

                // try to match the service's current track up with the newly loaded
                // playlist, and adjust the position accordingly
                int trackIndex = outgoing.getCurrentIndex();
                // The service's own index is kept while it still points at the item being played;
                // otherwise the item is searched in the new playlist, first as an item and then by
                // uri. For example a track that moved from row 4 to row 6 is found at 6.
                if (trackIndex == -1 ||
                        !AudioItem.areSame(outgoing.getItem(trackIndex),
                                audioService.getCurrentItem()))
                {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null)
                    {
                        trackIndex = newPlaylist.indexOf(item);
                        if (trackIndex == -1)
                        {
                            // maybe the url changed
                            trackIndex = newPlaylist.indexOfUri(item.uri);
                        }
                    }
                    else
                    {
                        trackIndex = -1;
                    }
                }

                // set this as the position in the newly loaded file
                if (newPlaylist.isValidIndex(trackIndex))
                {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }
            // The new playlist takes the service's playback state so the list shows the right
            // state for its rows.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's own: repeat is kept, the shuffle order is reapplied, the playlist is
     * synced with the service and the list is redrawn. A playlist that did not load is rebuilt by
     * expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the field is replaced, because it compares the service's playlist
                // with the old one.
                boolean getItemFromPlaylist = false;

                if (audioService != null)
                {
                    Playlist p = audioService.getPlaylist();
                    if (p == null ||
                            p.isSameAs(playlist))
                    {
                        getItemFromPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistOrder();
                Playlist newPlaylist = Radio7722_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    // The loaded playlist is saved back through the manager right away.
                    savePlaylist();

                    if (getItemFromPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // finally, we need to check if a track is playing
                    // and from this playlist
                    updateNowPlaying();

                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A playlist that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean getItemFromPlaylist = false;

                if (audioService != null)
                {
                    Playlist p = audioService.getPlaylist();
                    if (p == null ||
                            p.isSameAs(playlist))
                    {
                        getItemFromPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistOrder();
                Playlist newPlaylist = Radio7722_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    if (getItemFromPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh animation stops once expansion finishes, whether or not a playlist
                // came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString =
                        intent.getStringExtra(
                                "com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; only an expansion
                    // error changes the screen, by stopping the refresh animation.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }

            }
        }
    }
}
