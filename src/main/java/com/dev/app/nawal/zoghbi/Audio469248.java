/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService by sending it play, pause, stop, previous and next intents. Events
 * from the service and the playlist manager arrive as local broadcasts, and these update the
 * title, the seek bar, the play/pause buttons and the list rows. When the service is playing the
 * same playlist, the activity's own `playlist` is synced with the service's copy. Per-track
 * context menus set a track as a system sound after permission steps, share it, fetch track info
 * into a dialog, or drive cache downloads. The service is bound and the receivers registered in
 * onStart, and both are undone in onStop.
 */
package com.dev.app.nawal.zoghbi;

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
import android.view.SubMenu;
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
import java.io.InputStream;

public class Audio469248 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    private static boolean defaultEnabled = true;
    /**
     * Static, so all instances share it. isParentReachable asks it whether the parent screen can
     * be reached with the "material" style.
     */
    private static ActivityHelper reachability = new ActivityHelper();
    /**
     * Builds the event name by lowercasing the type and appending "_event". For example, "Audio"
     * becomes "audio", then "audio_" and "audio_event". The builder capacity is length + 6, which
     * is 5 + 6 = 11 characters, exactly enough for the six characters of "_event".
     */
    private static String getEventName() {
        String activityType = "Audio".toLowerCase();
        StringBuilder sb = new StringBuilder(activityType.length() + 6);
        sb.append(activityType);
        sb.append("_");
        sb.append("event");
        return sb.toString();
    }

    /**
     * A receiver field is null while its receiver is unregistered. onStart registers a receiver
     * only when its field is null, and onStop unregisters it and sets the field back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The activity's working playlist. It is replaced whenever the playlist manager reports a load
     * or an expansion. onServiceConnected swaps in the service's own instance when both describe
     * the same playlist, so the two then share one object.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The six track* strings are the text shown in the track-info dialog. setTrackInfoText and
     * MetadataCallback fill them, onPrepareDialog(2) reads them, and they survive recreation
     * through the instance-state bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True while the track-info dialog is meant to be open. Both of that dialog's dismiss paths
     * clear it, and onCreate uses the saved value to decide how old a loaded playlist may be.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched. The context-menu handler sets it just before showing
     * progress dialog 3, and onPrepareDialog(3) reads it to start the fetch. Completion callbacks
     * clear it so the same track can be requested again.
     */
    AudioItem pendingTrackInfo;
    /**
     * The running info-load task, or null. It is cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    BaseLoadTask infoTask;
    private CacheSyncTask cacheTask;
    /**
     * The URL recorded after a track-info load finishes, whether the load failed or read tags. For
     * live items, isNewHtml returns false for this URL, so onPrepareDialog shows empty info at
     * once instead of fetching it again.
     */
    volatile String lastFailedHtml;

    /**
     * Holds -1 until onCreate fills it from AppInfo. The share paths use it to get the app name
     * when there is no track text.
     */
    int appLabelResId = -1;

    private int toolbarColor;
    /**
     * The content view of track-info dialog 2, inflated in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState look up child views inside it.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * The last text passed to setTitleText, kept even when the title view is missing. Several
     * paths compare it with the no_track string before overwriting it, and it is saved and
     * restored across recreation.
     */
    private String statusText;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from the permission request codes 1 to 3.
     */
    private static final int RQ_WRITE_SETTINGS = 50;

    /**
     * These two fields hold the menu type (1 to 3) and the track index of a ringtone, notification
     * or alarm request in progress. -1 means none. They survive the asynchronous dialog and
     * permission steps and are reset when the flow ends.
     */
    private int permissionRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * True when the track list comes from expandable sources handled by the playlist manager,
     * rather than being built directly from resources. It decides whether onStop saves the
     * playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList and onServiceConnected start track 0 once a playlist and the service
     * are both available.
     */
    private boolean pendingRefresh;

    /**
     * Set when a configuration change keeps the non-configuration instance, and cleared in
     * onPause.
     */
    private boolean configChanging;

    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private Toast toast = null;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop. playTrack uses it
     * to choose between binding and a direct UI refresh.
     */
    private boolean serviceBound = false;

    /**
     * The cache service, held only while cacheConnection is connected. isCachedFile and the cache
     * menu actions call it directly when it is set, and fall back to starting AudioCacheService
     * with intents when it is not.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi cacheRef;
    private boolean cacheBound;

    /**
     * These four flags gate the ringtone, notification, alarm and share entries, both when the
     * context menu is built and when a chosen entry is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * The refresh action item, or null when the menu has not been built yet or refresh was removed
     * from it. The refresh animation expands and collapses this item's action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was requested before the menu existed, so
     * onCreateOptionsMenu can start it later. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It is set for expandable playlists.
     */
    private boolean refreshNeeded;

    /**
     * Set as soon as bindService is called, before the connection callback arrives. It keeps
     * onStart from binding twice and tells onStop that an unbind is needed even if the service
     * never connected.
     */
    private boolean bindRequested = false;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. refreshList or
     * onServiceConnected uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Makes the current-time text blink while playback is paused. It is started on the Paused
     * state and stopped through stopBlinking.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            // To make the text visible and invisible in turn
            if (currentTimeView != null) {
                // The visibility is applied first and the flag flipped afterwards, so successive
                // runs alternate. With the initial false, the first run hides the text and the
                // next run shows it again.
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, which is
     * the main thread. Runnables posted to it therefore touch views and dialogs on the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * These views are looked up lazily by the setters and cached. onStop and playTrack reset
     * titleView and seekBar to null so that they are looked up again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Start values only. applyThemeColors replaces both from the toolbar theme or from the swatch
     * text color. tintColor colors the transport controls and dimColor the inactive shuffle and
     * repeat indicators.
     */
    private int tintColor = -536870913;
    private int dimColor = -536870913;


/**
 * Builds the share text for a track. Present metadata goes in parentheses after the title. For
 * example, title "Song" with artist "A" and album "B" gives "Song (A, B)", and title "Song" with
 * only year "Y" gives "Song (Y)". A remote item also gets " " plus its URL appended. An untitled
 * item falls back to its URL. The result is always passed through the listening_to format string.
 */
private String formatTrackText(AudioItem item) {
    String trackInfoStr = "";
    if (item != null) {
        String title = item.title;
        if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);
            // Parentheses are added only when at least one of artist, album or year is present.
            // Each comma goes before a part that follows an earlier present part, so no leading or
            // doubled commas appear.
            if (haveArtist || haveAlbum || haveYear)
            {
                trackInfoStr = title + " (";
                if (haveArtist)
                {
                    trackInfoStr += artist;
                    if (haveAlbum)
                        trackInfoStr += ", " + album;
                    if (haveYear)
                        trackInfoStr += ", " + year;
                }
                else if (haveAlbum)
                {
                    trackInfoStr += album;
                    if (haveYear)
                        trackInfoStr += ", " + year;
                }
                else if (haveYear)
                {
                    trackInfoStr += year;
                }

                trackInfoStr += ")";
            }
            else
            {
                trackInfoStr = title;
            }

            // This is inside the titled branch, so a remote URL is appended after the title text
            // and never after the URL fallback.
            if (item.isRemote()) {
                if (trackInfoStr.length() > 0) {
                    trackInfoStr += " ";
                }
                trackInfoStr += item.url;
            }
        }
        else
        {
            // With no title, the URL stands in for the whole text. If both title and URL are
            // empty, the listening_to text gets an empty argument.
            String filename = item.url;
            if (filename != null && filename.length() > 0)
                trackInfoStr = item.url;
        }
    }
    return getString(R.string.listening_to, trackInfoStr);
}

/**
 * Second step of setting a track as a sound, after the write-settings check. It needs storage
 * write permission. Without it, the method shows a rationale dialog when the platform asks for
 * one, or requests the permission directly, using the menu type as the request code.
 * onRequestPermissionsResult then finishes the job. With permission already granted, it sets the
 * sound at once.
 */
private void requestWriteAndSet(int type, final int index)
{
    // Save the type so it can be gotten when permission is granted
    permissionRequestType = type;
    // Save the selected item's index so it can be gotten later
    pendingTrackIndex = index;

    // Check if the app has the write permission
    boolean permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    // The pending fields are left set on this branch, because the permission result arrives later
    // in onRequestPermissionsResult, which reads pendingTrackIndex and then clears both fields.
    if (!permissionGranted)
    {
        // Check if the user did not check the never ask again checkbox
        boolean showRequestDialog =
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (showRequestDialog)
        {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Passes the field rather than `type`. The two hold the same value,
                            // since the field was assigned at the top of this method.
                            ActivityCompat.requestPermissions(Audio469248.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionRequestType);
                            break;
                        // Any button other than positive falls through to the negative case, so
                        // every non-confirming answer abandons the request and clears the pending
                        // type and index.
                        default:
                            // FALL THROUGH
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    permissionRequestType = -1;
                    pendingTrackIndex = -1;
                }
            });
        }
        else
        {
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
        }
    }
    else
    {
        // Menu types 1, 2 and 3 map to the ringtone types 1, 2 and 4
        switch (type) {
            case 1:
                setTrackAsSound(index, 1);
                break;
            case 2:
                setTrackAsSound(index, 2);
                break;
            case 3:
                setTrackAsSound(index, 4);
                break;
        }
        // Clears the pending state at once, because this path finished the request without waiting
        // for any callback.
        permissionRequestType = -1;
        pendingTrackIndex = -1;
    }
}

/**
 * Asks the playlist manager service to load the saved playlist file, passing the maximum age in
 * milliseconds that it may accept. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
 * broadcast in PlaylistManagerReceiver, and the not-loaded case falls back to expandPlaylist.
 */
private void loadPlaylist(long maxAge)
{
    // Ask the playlist manager to load the saved playlist
    Intent loadIntent = new Intent("com.dev.app.nawal.zoghbi.Audio469248.PlaylistManager.action.LOAD",
        null, this, Audio469248_PlaylistManager.class);
    loadIntent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", "Audio469248_playlist.json");
    loadIntent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    this.startService(loadIntent);
}

/**
 * Fills the dialog fields from the playlist item plus optional stream metadata. The title is
 * always the item's title, and the description is the item's description. Artist, album and year
 * are always cleared here, and MetadataCallback.onPageReady fills them afterwards when the file
 * has tags.
 */
private void setTrackInfoText(AudioItem item, ResolvedTrack metadata)
{
    String status;
    // Passing null or the exact ResolvedTrack.empty() instance means there is no stream data, so
    // the server-status section is left empty and onPrepareDialog hides it.
    if (metadata == null || metadata == ResolvedTrack.empty()) {
        trackTitle = item.title;
        status = "";
    } else {
        String crlf = System.getProperty("line.separator");
        if (metadata.getStreamTitle().length() > 0) {
            // The stream's current title follows the playlist title after a blank line, which is
            // two line separators. With an empty stream title, only the playlist title is shown.
            trackTitle = item.title + crlf + crlf + metadata.getStreamTitle();
        } else {
            trackTitle = item.title;
        }
        StringBuilder shoutcastInfo = new StringBuilder();
        // Builds the server-status text, one line per item: online or offline (any non-zero
        // `online` counts as online), current and unique listeners, peak listeners, maximum
        // listeners, and bitrate.
        shoutcastInfo.append(getString((metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)));
        shoutcastInfo.append(crlf);
        shoutcastInfo.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
        shoutcastInfo.append(crlf);
        shoutcastInfo.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
        shoutcastInfo.append(crlf);
        shoutcastInfo.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
        shoutcastInfo.append(crlf);
        shoutcastInfo.append(getString(R.string.metadata_bitrate, metadata.bitrate));
        status = shoutcastInfo.toString();
    }
    trackShoutcast = status;
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
}

/**
 * Called by the load callbacks. The task and pending-item fields are cleared right away on the
 * calling thread, so a new request is allowed. The dialog swap, which removes progress dialog 3,
 * fills the fields and opens info dialog 2 at the top, is posted to the UI thread.
 */
void showTrackInfo(final AudioItem item, final ResolvedTrack metadata)
{
    infoTask = null;
    pendingTrackInfo = null;
    if (handler != null)
    {
        handler.post(new Runnable() {

            public void run() {
                removeDialog(3);
                setTrackInfoText(item, metadata);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewHtml(item.url);
            }
        });
    }
}

/**
 * SEQUENTIAL, and any mode without its own case, resets the plain shuffle icon and dims it.
 * SHUFFLE keeps the current icon and tints it with tintColor.
 */
private void updateShuffleIndicator(Playlist.ShuffleMode mode)
{
    ImageButton indicator = findViewById(R.id.indicator_shuffle);
    if (indicator == null)
        return;
    int tint;
    switch (mode)
    {
        default:
        case SEQUENTIAL:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            tint = dimColor;
            break;
        case SHUFFLE:
            tint = tintColor;
            break;
    }
    indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
}

/**
 * Applies the shuffle mode to the local playlist and to the service's playlist, shuffling each one
 * when turning shuffle on. The mode is then saved under PLAYLIST_MODE and an optional toast is
 * shown.
 */
private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
    if (playlist != null) {
        playlist.shuffleMode = mode;
        if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
        }
    }
    Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
    if (serviceList != null) {
        serviceList.shuffleMode = mode;
        if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // When the service list reports the same tracks as the local list, it is not shuffled
            // here. With no local playlist, the service list is always shuffled.
            boolean sameList = (playlist != null ? serviceList.hasSameTracks(playlist) : false);
            if (!sameList) {
                serviceList.shuffle();
            }
        }
    }
    updateShuffleIndicator(mode);

    // Save the mode for the next time the activity runs, including if the service is not running now (serviceList == null)
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
            // Stored as the enum constant's name, which getShuffleMode turns back into the enum
            // with valueOf. commit() writes synchronously before the toast is shown.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
        }
    }
    // showToast ignores null and empty text, so the options-menu callers pass null to change the
    // mode without a toast.
    showToast(toastMessage);
}

/**
 * OFF shows the plain repeat icon dimmed. ONE_TRACK shows the repeat-one icon tinted. ALL_TRACKS
 * shows the plain repeat icon tinted. The final color filter on the last line applies in every
 * case.
 */
private void updateRepeatIndicator(Playlist.RepeatMode mode)
{
    ImageView indicator = findViewById(R.id.indicator_repeat);
    if (indicator == null)
        return;
    int tint;
    switch (mode)
    {
        default:
        case OFF:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            tint = dimColor;
            break;
        case ONE_TRACK:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            tint = tintColor;
            break;
        case ALL_TRACKS:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
            tint = tintColor;
            break;
    }
    indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
}

/**
 * Pushes the repeat mode to the service and the local playlist, redraws the indicator, saves the
 * mode under REPEAT_MODE, and shows the optional message.
 */
private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
        audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
        playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);

    // Save the mode for the next time the activity runs, including if the service is not running now
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }
    }
    showToast(message);
}

/**
 * Both buttons share one click listener, so callers switch on `which`. The separate cancel
 * listener covers back-press and outside-touch dismissal, which reach neither button.
 */
private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(text)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
}

/**
 * The pause button shows only when playback is active and the service is playing this screen's
 * playlist, and the play button shows otherwise. When both views exist, exactly one of them is
 * visible.
 */
private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = (playing && isPlayingPlaylist());

    if (playButton == null) {
        playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
        if (showPause) {
            playButton.setVisibility(View.GONE);
        } else {
            playButton.setVisibility(View.VISIBLE);
        }
    }
    if (pauseButton == null) {
        pauseButton = findViewById(R.id.pause);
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
 * Returns true for a non-null URL that differs from the last recorded one. A null URL gives false.
 */
private boolean isNewHtml(String html) {
    if (html != null && !html.equals(lastFailedHtml)) {
        return true;
    }
    return false;
}

/**
 * Returns false while the cache service is not bound or the name is empty. Otherwise it maps the
 * name to a local path through the cache service and checks that the file still exists on disk.
 */
private boolean isCachedFile(String filename)
{
    if (cacheService != null && filename != null && filename.length() > 0) {
        String localPathname = cacheService.getFilePath(filename);
        File cachedFile = new File(localPathname);
        // If the audio cache file has not been downloaded yet or was deleted
        if (!cachedFile.exists()) {
            return false;
        }
        return true;
    }
    return false;
}

/**
 * A single Toast instance is reused, so a new message replaces the text of the one on screen
 * instead of queueing behind it.
 */
private void showToast(String message) {
    if (message != null && message.length() > 0) {
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
}

/**
 * First step when the app may not modify system settings, which happens only on API 23 and later.
 * After the user confirms, it opens the system screen that grants that right to this app's
 * package. onActivityResult, matching RQ_WRITE_SETTINGS, then continues with the
 * storage-permission step.
 */
private void requestWriteSettingsAndSet(int type, final int index)
{
    permissionRequestType = type;
    pendingTrackIndex = index;

    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.dev.app.nawal.zoghbi"));
                    startActivityForResult(intent, RQ_WRITE_SETTINGS);
                    break;
                default:
                    // FALL THROUGH
                case DialogInterface.BUTTON_NEGATIVE:
                    permissionRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
            }
        }
    }, new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog)
        {
            permissionRequestType = -1;
            pendingTrackIndex = -1;
        }
    });
}

/**
 * Gives newList to the service while keeping the service's place in it. If the service's list
 * differs from the current local list and also describes another playlist than newList, the
 * service keeps its list. Otherwise the service's current track is found in newList, first by the
 * service's index when that index still names the playing item, then by item, then by URL. That
 * index is set when valid, the service's playback state is copied over, and newList is handed
 * over.
 */
private void syncPlaylist(Playlist newList)
{
    if (audioService != null && newList != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.checkState();
            if (!serviceList.isEqualTo((Object)playlist)) {
                // The service is playing another playlist, so nothing is handed over and its list
                // is kept.
                if (!serviceList.isSamePlaylist(newList)) {
                    return;
                }

                // Determine the index of the service's current track in the new playlist
                int index = serviceList.getCurrentIndex();
                // The service index is trusted only when it still points at the item the service
                // reports as current. Otherwise newList is searched.
                if (index == -1
                    || !AudioItem.areSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        index = newList.indexOf(audioItem);
                        if (index == -1) {
                            index = newList.indexOfUrl(audioItem.url);
                        }
                    } else {
                        index = -1;
                    }
                }

                if (newList.isValidIndex(index)) {
                    newList.setCurrentIndex(index);
                }
            }
            newList.playbackState = audioService.getPlaybackState(); // Set the player state to the same as the service state
        }
        // This point is reached when the service had no list or when the lists were reconciled
        // above. In both cases the service adopts newList and its start index is reset.
        audioService.setPlaylist(newList);
        audioService.startIndex = 0;
    }
}

/**
 * A themeColor of -1 means the tint is derived from the toolbar theme's primary color. If that
 * theme attribute resolves to 0, the previous tintColor stays. dimColor is the theme's secondary
 * color derived from the tint, or the tint itself when there is no toolbar theme. Transport
 * buttons, title and times get the tint, and the shuffle and repeat indicators get the dim color.
 */
private void applyThemeColors(int themeColor)
{
    if (themeColor == -1)
    {
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
    }
    else
        tintColor = themeColor;

    dimColor = tintColor;
    int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
        dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
    }

    ImageView playImage = findViewById(R.id.play);
    if (playImage != null)
    {
        playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = findViewById(R.id.pause);
    if (pauseImage != null)
    {
        pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = findViewById(R.id.track_title);
    if (titleText != null)
    {
        titleText.setTextColor(tintColor);
    }
    TextView currentTime = findViewById(R.id.time_current);
    if (currentTime != null)
    {
        currentTime.setTextColor(tintColor);
    }
    ImageView prevImage = findViewById(R.id.prev);
    if (prevImage != null)
    {
        prevImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextImage = findViewById(R.id.next);
    if (nextImage != null)
    {
        nextImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null)
    {
        shuffleImage.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatImage = findViewById(R.id.indicator_repeat);
    if (repeatImage != null)
    {
        repeatImage.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = findViewById(R.id.time_total);
    if (totalTime != null)
    {
        totalTime.setTextColor(tintColor);
    }
}

/**
 * Handles broadcasts from the audio service. Every broadcast is ignored unless the service is
 * playing this screen's playlist, so events for another playlist never touch this UI.
 */
public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!isPlayingPlaylist())
            return;
        if ("com.dev.app.nawal.zoghbi.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.STATE");
            intent.getIntExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);
            // The extra must name a PlaybackState constant. valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException for a missing
            // extra.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
            switch (state)
            {
                // Preparing shows the new track's title, the pause button and a zeroed progress,
                // and stops any blinking left from a pause.
                case Preparing:
                    if (audioService != null) {
                        setTitleText(audioService.getCurrentTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                    // Stopped looks up the seek bar again if needed and zeroes the progress. The
                    // title is cleared unless it already shows the no_track text, which is left in
                    // place.
                    case Stopped:
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }
                    break;
                case Playing:
                    // Playing goes through refreshPlayerState, which sets the duration and
                    // schedules the once-per-second progress updates.
                    refreshPlayerState();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    // Paused starts the blinking current time, and stopBlinking on the next state
                    // ends it.
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                    break;
            }
            // Rows are redrawn after every state change so the list reflects the new playback
            // state.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.dev.app.nawal.zoghbi.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates are applied only when the seek bar has been looked up.
            int position = -1;
            if (seekBar != null) {
                position = intent.getIntExtra("com.dev.app.nawal.zoghbi.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
        } else if ("com.dev.app.nawal.zoghbi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.NOW_PLAYING_TEXT");
            // An empty text shows no_track. While the service is stopped, any other text is
            // blanked unless the title already shows no_track.
            if (nowPlaying == null || nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.no_track);
            } else if (audioService != null
                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                nowPlaying = "";
            }
            setTitleText(nowPlaying);
        } else if ("com.dev.app.nawal.zoghbi.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.dev.app.nawal.zoghbi.broadcast.ERROR".equals(action)) {
            // An error message replaces the title. A missing message leaves the title unchanged.
            String message = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.ERROR_MESSAGE");
            if (message != null) {
                setTitleText(message);
            }
        }
    }
}

public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dev.app.nawal.zoghbi.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.dev.app.nawal.zoghbi.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}

/**
 * Starts SetRingtoneService for the track at `index`. type uses the sound codes of
 * getSoundTypeName: 1 for ringtone, 2 for notification, 4 for alarm. The checks fail with a toast
 * when external storage is not mounted, there is no playlist or valid item, the item is a live
 * stream, or a ringtone is requested on a device without phone service.
 */
private void setTrackAsSound(int index, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
        if (playlist != null) {

            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {

                if (item.source.isLive())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else if (!hasPhoneService() && type == 1)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent setRingerIntent = new Intent(this, SetRingtoneService.class);
                    setRingerIntent.putExtra("com.dev.app.nawal.zoghbi.SetRingtoneService.AUDIO_ITEM", item);
                    setRingerIntent.putExtra("com.dev.app.nawal.zoghbi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingerIntent.putExtra("com.dev.app.nawal.zoghbi.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingerIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    else
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
}

private void setTotalTimeText(String timeString) {
    if (totalTimeView == null) {
        totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
        totalTimeView.setText(timeString);
    }
}

/**
 * Marks `index` as current locally, hands the whole playlist to the service with autostart off,
 * and sends the play intent with that index. The item is looked up through the adapter, and
 * nothing is sent when there is no adapter item or no service. The first play binds the service,
 * and later plays only refresh the player UI.
 */
private void playTrack(int index) {
    if (playlist != null) {
        playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    AudioItem current = (adapter != null ? adapter.getItem(index) : null);
    if (current != null && audioService != null)
    {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);

        Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playerIntent.putExtra("com.dev.app.nawal.zoghbi.extra.TRACK_INDEX", index);
        this.startService(playerIntent);

        titleView = null; // The text will be different
        if (!serviceBound) {
            bindRequested = true;
            // Binds with the same intent used to start playback, so the service is both started
            // and bound. The connection callback then finishes syncing.
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerState();
        }
    }
}

private void setCurrentTimeText(String timeString) {
    if (currentTimeView == null) {
        currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
        currentTimeView.setText(timeString);
    }
}

/**
 * Callbacks for the live-stream metadata fetch started in onPrepareDialog(3). They use the
 * `activity` and `item` passed to the constructor and post their UI work to the activity's
 * handler.
 */
private class StreamInfoCallback extends BaseLoadCallback {

    StreamInfoCallback(Audio469248 activity, AudioItem item) {
        super(activity, item);
    }

    @Override
    public void onUrlInvalid(final String urlString) {
        // Clears the request state first, so the same track can be asked for again after a bad
        // URL.
        activity.pendingTrackInfo = null; // Clear so it can be retried
        activity.infoTask = null;
        if (activity.handler != null) {
            activity.handler.post(new Runnable() {

                @Override
                public void run() {
                    activity.removeDialog(3);
                    // With a non-empty URL, a title-only info dialog is shown. With an empty one,
                    // only the progress dialog is removed.
                    if (urlString != null && urlString.length() > 0) {
                        // The first line is the title, which we already have from the playlist.
                        activity.setTrackInfoText(item, null);
                        activity.showingTrackInfo = true;
                        activity.showDialog(2);
                    }
                }
            });
        }
    }

    @Override
    public void onCreateWebPage(final String remoteUrl) {
        if (activity.handler != null) {
            activity.handler.post(new Runnable() {

                @Override
                public void run() {
                    activity.showDialog(3);
                }
            });
        }
    }

    @Override
    public void onPageReady(Object metadata, String contentType, InputStream in) {
        if (metadata instanceof ResolvedTrack) {
            ResolvedTrack trackMetadata = (ResolvedTrack) metadata;
            activity.showTrackInfo(item, trackMetadata);
        } else {
            assert false;
        }
    }

    @Override
    public void onStreamBad() {
        activity.pendingTrackInfo = null; // Clear to allow it to be retried
        activity.infoTask = null;
        if (activity.handler != null) {
            activity.handler.post(new Runnable() {

                @Override
                public void run() {
                    activity.removeDialog(3);
                    // The first line is the title, which we already have from the playlist.
                    activity.setTrackInfoText(item, null);
                    activity.showingTrackInfo = true;
                    activity.showDialog(2);
                    // Remember this since we got empty data
                    activity.lastFailedHtml = item.url;
                }
            });
        }
    }

    @Override
    public void onExternalBrowserRequested(final String urlString) {
        if (activity.handler != null) {
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.removeDialog(3);
                    // The first line is the title, which we already have from the playlist.
                    activity.setTrackInfoText(item, null);
                    activity.showingTrackInfo = true;
                }
            });
            activity.handler.post(new Runnable() {

                public void run() {
                    activity.showTrackInfo(item, ResolvedTrack.empty());
                }
            });
        }
    }
}

/**
 * statusText is updated even when the title view cannot be found, so the text is still saved in
 * the bundle and compared by later callers.
 */
private void setTitleText(String text) {
    statusText = text;
    if (titleView == null) {
        titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
        titleView.setText(text);
    }
}

/**
 * Rebuilds the playlist from its resource arrays through the playlist manager service. The
 * expander carries the key, automatic load mode, the saved shuffle and repeat modes, and this
 * class's name as the playlist id, and it is set as the manager's current playlist before the
 * service starts. The manager saves the result to the playlist file, and the refresh animation
 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
 */
private void expandPlaylist() {
    Intent expandIntent = new Intent("com.dev.app.nawal.zoghbi.Audio469248.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio469248_PlaylistManager.class);
    Playlist.PlaylistExpander expander
        = new Playlist.PlaylistExpander(this);
    expander.key = "Audio469248/playlist_897663_532887_469248";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.playlistId = getClass().getName();
    Audio469248_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469248_track_files);
    expandIntent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469248_track_titles);
    expandIntent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469248_track_descriptions);
    expandIntent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469248_track_types);
    expandIntent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", "Audio469248_playlist.json");
    expandIntent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(expandIntent);
    startRefreshAnimation();
}

@Override
public final void onItemClick(int id)
{
    // Negative ids mean no track and are ignored.
    if (id < 0)
        return;

    playTrack(id);

    getEventName();
    getActivityTitleForAnalytics();
}

/**
 * The group id of each entry encodes the action and the item id carries the track index, which
 * onContextItemSelected decodes: 6 for info, 1 for ringtone, 2 for notification, 3 for alarm, 4
 * for share. Nothing is added for an invalid index. The info entry is added only when the item
 * exists. The ringtone entry also needs phone service.
 */
@Override
public final void onCreateContextMenu(ContextMenu menu, int trackId)
{
    if (playlist != null && playlist.isValidIndex(trackId)) {
        AudioItem item = playlist.getItem(trackId);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackId, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, trackId, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, trackId, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, trackId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, trackId, Menu.NONE, R.string.audio_context_menu_share);
        }
    }
}

/**
 * Creates the adapter on the first call and afterwards only hands it the current playlist. The
 * scroll position saved by savePlaybackState is then restored. A pending auto-play index, or else
 * a pending refresh that starts track 0, begins playback only when the service is stopped, or
 * paused on a different playlist. Without either request, the method returns before touching
 * pendingRefresh.
 */
private void refreshList()
{
    // Create a new adapter for the playlist, or give the existing adapter the current playlist
    if (playlistView == null)
        return;
    if (playlistView.getAdapter() == null)
    {
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469248);
        playlistView.setAdapter(adapter);
    }
    else
    {
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null)
        {
            adapter.setPlaylist(playlist);
        }
    }
    int position = 0;
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
        // listIndex comes from the activity's private preferences, which are separate from the
        // named file used for the modes. It defaults to row 0.
        position = prefs.getInt("listIndex", 0);
        if (layoutManager != null)
            layoutManager.scrollToPosition(position);
    }
    if (playlist != null && audioService != null) {
        if (autoPlayTrack >= 0) {
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrack(autoPlayTrack);
            }
            // The auto-play index is used up even when playback was not started, so it never fires
            // a second time.
            autoPlayTrack = -1;
        } else if (pendingRefresh) {
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        pendingRefresh = false;
    }
}

/**
 * The named preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
 */
private SharedPreferences getPrefs() {
    return getSharedPreferences("com.dev.app.nawal.zoghbi.AudioActivity", MODE_PRIVATE);
}

/**
 * With preferences available, the stored name, or OFF when none is stored, always decides. The
 * playlist and service fallbacks apply only when getPrefs returns null. A stored name that is not
 * a RepeatMode constant makes valueOf throw.
 */
private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;

    // Get the saved mode. If it was never saved, default to off.
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
    }

    // If still null, use the playlist or service mode, if running. If still null, default to off.
    if (mode == null) {
        if (playlist != null) {
            mode = playlist.repeatMode;
        } else if (audioService != null) {
            mode = audioService.getRepeatMode();
        } else {
            mode = Playlist.RepeatMode.OFF;
        }
    }
    return mode;
}

/**
 * Mirrors getRepeatMode: the stored PLAYLIST_MODE name, defaulting to SEQUENTIAL, decides whenever
 * preferences exist, and the fallbacks apply only without preferences.
 */
private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;

    // Get the saved mode. If it was never saved, default to sequential.
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
    }

    // If still null, use the playlist or service mode, if running. If still null, default to sequential.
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
 * Called when binding to AudioService completes. It records the service, refreshes the player UI,
 * resumes the blinking when paused, and reconciles playlists. Pending auto-play or refresh
 * requests run here, since playTrack needs the service, and the mode indicators are redrawn last.
 */
private ServiceConnection playerConnection =
new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
        // The binder must be a ServiceBinder whose reference yields an AudioService, otherwise the
        // casts throw.
        audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
        serviceBound = true;
        refreshPlayerState();
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
        }
        if (playlist != null && audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            // If the service holds a non-empty list for the same playlist, the activity adopts the
            // service's instance so both share current index and state. If the service's list is
            // empty or null, this activity's list is given to it. A non-empty list of another
            // playlist is left alone.
            if (serviceList != null && serviceList.size() != 0) {
                // Sync the playlist with the service's playlist.
                if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }
            } else {
                // The service has no playlist yet, so give it this one
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
            }
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                pendingRefresh = false;
            } else if (pendingRefresh) {
                playTrack(0);
                pendingRefresh = false;
            }
        }
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared. The next onStart sees serviceBound false and may bind again
        // once bindRequested is also false.
        serviceBound = false;
    }
};

private ServiceConnection cacheConnection =
new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
        // The service comes out of the binder's reference. The cache data file is then loaded
        // straight after connecting.
        cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
        cacheBound = true;
        cacheService.setCurrent("audio_cache.dat");
        cacheService.load("Audio469248_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        cacheBound = false;
        cacheRef = null;
    }
};

/**
 * Handles the playlist manager's results: loaded, not loaded, expanded, saved and error.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dev.app.nawal.zoghbi.Audio469248.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before `playlist` is replaced, so it compares the service with the previous
            // local list. The service takes the new list only when it had none or was playing that
            // same playlist.
            boolean needsRefresh = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

            // Keep the saved shuffle and repeat modes for the loaded playlist
            Playlist.RepeatMode mode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist updatedList = Audio469248_PlaylistManager.getCurrentPlaylist();
            if (updatedList != null) {
                playlist = updatedList;
                playlist.repeatMode = mode;
                playlist.shuffleMode = shuffleMode;

                syncPlaylist(playlist);
                refreshList();
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
                // The loaded list is saved again, and the manager learns it through
                // setCurrentPlaylist inside savePlaylist.
                savePlaylist();
                if (needsRefresh) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }
                refreshPlayerState();
                if (audioService != null && isPlayingPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }
        } else if ("com.dev.app.nawal.zoghbi.Audio469248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved playlist exists, so the list is rebuilt from its sources.
            expandPlaylist();
        } else if ("com.dev.app.nawal.zoghbi.Audio469248.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same steps as the loaded case, except there is no save here. expandPlaylist already
            // asked the manager to save after expanding.
            boolean needsRefresh = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

            // Keep the saved shuffle and repeat modes for the expanded playlist
            Playlist.RepeatMode mode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist updatedList = Audio469248_PlaylistManager.getCurrentPlaylist();
            if (updatedList != null) {
                playlist = updatedList;
                playlist.repeatMode = mode;
                playlist.shuffleMode = shuffleMode;

                syncPlaylist(playlist);
                refreshList();
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
                if (needsRefresh) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }
            }
            // Runs even when no playlist was produced, so the animation never stays on.
            stopRefreshAnimation();
        } else if ("com.dev.app.nawal.zoghbi.Audio469248.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.dev.app.nawal.zoghbi.Audio469248.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // Only an expansion error affects the UI, by ending the refresh animation. Load
                // and save errors are ignored.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                }
            }
        }
    }
}

/**
 * Redraws the seek bar, times, title and buttons from the service. The seek bar is looked up again
 * on every call. When the service is not playing this playlist, everything resets to zero and the
 * no_track title, blinking stops, and rows are redrawn.
 */
private void refreshPlayerState() {

    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title is written only when there is no title view yet, no status
                // text, or the status still reads no_track. Text set elsewhere is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTitleText(audioService.getCurrentTitle());
                }
                int position = audioService.getPosition();
                String timeString;
                // -1 from getPosition, and likewise from getDuration below, is shown as "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTimeText(timeString);
                int length = audioService.getDuration();
                if (length != -1) {
                    timeString = TimeFormatter.format(length);
                } else {
                    timeString = "0:00";
                }
                setTotalTimeText(timeString);

                // Only a playing service starts the progressUpdater chain. A paused track keeps
                // its last position on screen.
                if (audioService.isPlaying()) {
                    // Post a delayed message to update the seek bar every second
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, which keeps the programmatic setProgress calls from
                    // the updater from seeking in turn. The time label follows the drag even if
                    // the service is not playing this playlist.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}

/**
 * The manager reads the playlist from its static current-playlist slot, so setCurrentPlaylist must
 * come before startService. Completion arrives as PLAYLIST_SAVED or an ERROR_SAVING broadcast.
 */
private void savePlaylist() {
    // Hand the playlist to the playlist manager and ask it to save it
    Intent saveIntent = new Intent("com.dev.app.nawal.zoghbi.Audio469248.PlaylistManager.action.SAVE",
        null, this, Audio469248_PlaylistManager.class);
    saveIntent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", "Audio469248_playlist.json");
    Audio469248_PlaylistManager.setCurrentPlaylist(playlist);
    this.startService(saveIntent);
}

/**
 * With no refresh item yet, because the menu is not built, the request is remembered in
 * startProgressWhenReady and onCreateOptionsMenu starts the animation later.
 */
private void startRefreshAnimation()
{
    boolean needRefresh = false;
    if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    } else {
        needRefresh = true;
    }
    startProgressWhenReady = needRefresh;
}

private void stopRefreshAnimation()
{
    if (refreshItem != null)
    {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
}

/**
 * Saves the first fully visible row as listIndex for refreshList, plus the playlist's playback
 * state name and current index. All three go to the activity's private preferences.
 */
private void savePlaybackState() {
    if (layoutManager != null) {
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // findFirstCompletelyVisibleItemPosition() returns index of -1 if not visible
        if (index == -1)
            index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
 * True only when both the service and a local playlist exist and the service's playlist is the
 * same playlist. Most UI updates depend on this check.
 */
private boolean isPlayingPlaylist()
{
    if (audioService != null && playlist != null) {
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }
    return false;
}

/**
 * Background pass that reconciles the cache service's records with the playlist and the files on
 * disk, and marks the playing track's state. The `activity` field must be assigned before execute,
 * because doInBackground dereferences it. The result is a Boolean telling whether any record
 * changed, and onPostExecute uses it to redraw the list.
 */
final class CacheSyncTask extends AsyncTask {

    Audio469248 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        Playlist currentList = activity.playlist;
        boolean cacheChanged = false;
        if (currentList != null && activity.cacheService != null) {
            boolean autoCache = CacheSettings.isCacheEnabled();
            boolean precache = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                boolean playingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service is on another playlist, AudioItem.empty() is used as the
                // playing track. The playing-track update at the end of the loop is then skipped
                // anyway, because playingList is false.
                AudioItem playingTrack = (playingList ? activity.audioService.getCurrentItem() : AudioItem.empty());
                int audioItems = activity.playlist.size();
                // Checking isCancelled on each step lets cancel(true) from onStop end the pass
                // early.
                for (int n = 0; n < audioItems && !isCancelled(); ++n) {
                    AudioItem itemToCache = activity.playlist.getItem(n);
                    if (itemToCache == null)
                        continue;
                    String key = itemToCache.url;
                    boolean isItemPlaying = itemToCache.isSameTrack(playingTrack);
                    if (activity.cacheService.isTracked(key)) {
                        CacheItem cacheStatus = activity.cacheService.getItem(key);
                        // A flagged record loses its flag when auto-caching is off or its file is
                        // missing. A DOWNLOADED record becomes flagged when auto-caching is on and
                        // the file exists, and is reset to NONE otherwise.
                        if (cacheStatus.flagged) {
                            if (!autoCache || !activity.isCachedFile(cacheStatus.filePath)) {
                                activity.cacheService.setFlag(key, false);
                                cacheChanged = true;
                            }
                        } else if (cacheStatus.state == CacheItem.CacheState.DOWNLOADED) {
                            if (autoCache && activity.isCachedFile(cacheStatus.filePath)) {
                                activity.cacheService.setFlag(key, true);
                            } else {
                                activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                            }
                            cacheChanged = true;
                        }
                        CacheItem.CacheState cacheState = cacheStatus.state;
                        // With auto-download on, a QUEUED track is downloaded when it is cacheable
                        // and not live. A record still marked PLAYING or STREAMING for a track
                        // that is not playing is set to STOPPED.
                        if (precache && cacheState == CacheItem.CacheState.QUEUED) {
                            if (itemToCache.isCacheable() && !itemToCache.source.isLive()) {
                                activity.cacheService.downloadFile(itemToCache.url);
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                            && (!playingList || !isItemPlaying)) {
                            activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                            cacheChanged = true;
                        }
                    }
                    // The playing track's record follows the service: STREAMING or PLAYING while
                    // playing, depending on isStreaming, and PAUSED while paused. In any other
                    // state the record is left unchanged.
                    if (playingList && isItemPlaying) {
                        CacheItem.CacheState cacheState;
                        if (activity.audioService.isPlaying()) {
                            cacheState = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        } else if (activity.audioService.isPaused()) {
                            cacheState = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }
                        activity.cacheService.setStatus(key, cacheState);
                        cacheChanged = true;
                    }
                }
            } else {
                // Without a bound audio service, only the flag and download reconciliation runs.
                // No playback states are touched.
                int audioItems = activity.playlist.size();
                for (int n = 0; n < audioItems && !isCancelled(); ++n) {
                    AudioItem itemToCache = activity.playlist.getItem(n);
                    if (itemToCache == null)
                        continue;
                    String key = itemToCache.url;
                    if (activity.cacheService.isTracked(key)) {
                        CacheItem cacheStatus = activity.cacheService.getItem(key);
                        if (cacheStatus.flagged) {
                            if (!autoCache || !activity.isCachedFile(cacheStatus.filePath)) {
                                activity.cacheService.setFlag(key, false);
                                cacheChanged = true;
                            }
                        } else if (cacheStatus.state == CacheItem.CacheState.DOWNLOADED) {
                            if (autoCache && activity.isCachedFile(cacheStatus.filePath)) {
                                activity.cacheService.setFlag(key, true);
                            } else {
                                activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                            }
                            cacheChanged = true;
                        }
                    }
                }
            }
        } else if (activity.playlist != null) {
            AudioCacheService cacheApi = activity.cacheService;
        }
        return new Boolean(cacheChanged);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean cacheChanged = (Boolean) result;
        // A cancelled task skips the redraw, and so does an unchanged cache.
        if (!isCancelled()) {
            if (cacheChanged && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

/**
 * Callbacks for reading tags of non-live tracks, whether asset files through AssetInfoTask or
 * remote files through StreamInfoTask, both started in onPrepareDialog(3). Their UI work is posted
 * to the activity's handler.
 */
final class MetadataCallback extends BaseLoadCallback {

    MetadataCallback(Audio469248 activity, AudioItem item) {
        super(activity, item);
    }

    @Override
    public void onUrlInvalid(final String urlString) {
        // Clears the request state first, so the same track can be asked for again.
        activity.pendingTrackInfo = null; // Clear so it can be retried
        activity.infoTask = null;
        if (activity.handler != null) {
            activity.handler.post(new Runnable() {

                @Override
                public void run() {
                    activity.removeDialog(3);
                    if (urlString != null && urlString.length() > 0) {
                        // The first line is the title, which we already have from the playlist.
                        activity.setTrackInfoText(item, null);
                        activity.showingTrackInfo = true;
                        activity.showDialog(2);
                    }
                }
            });
        }
    }

    @Override
    public void onCreateWebPage(final String remoteUrl) {
        if (activity.handler != null) {
            activity.handler.post(new Runnable() {

                @Override
                public void run() {
                    activity.showDialog(3);
                }
            });
        }
    }

    @Override
    public void onPageReady(Object metadata, String contentType, InputStream in) {
        activity.infoTask = null;
        activity.pendingTrackInfo = null;
        if (activity.handler != null) {
            activity.handler.post(new Runnable() {

                @Override
                public void run() {
                    activity.removeDialog(3);
                    // The first line is the title, which we already have from the playlist.
                    activity.setTrackInfoText(item, null);
                    // metadata holds the tags that were read, or is null when there were none.
                    if (metadata instanceof TrackInfo) {
                        TrackInfo info = (TrackInfo) metadata;
                        activity.trackArtist = info.artist;
                        activity.trackAlbum = info.album;
                        activity.trackYear = info.year;
                    }
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.showDialog(2);
                    // Records this URL as well. isNewHtml is consulted only for live items, so
                    // this affects later live-stream requests with the same URL.
                    activity.lastFailedHtml = item.url;
                }
            });
        }
    }

    @Override
    public void onStreamBad() {
        assert (false);
    }

    @Override
    public void onExternalBrowserRequested(final String urlString) {
        if (activity.handler != null) {
            activity.handler.post(new Runnable() {

                @Override
                public void run() {
                    activity.removeDialog(3);
                    // The first line is the title, which we already have from the playlist.
                    activity.setTrackInfoText(item, null);
                    activity.showingTrackInfo = true;
                }
            });
            activity.handler.post(new Runnable() {

                public void run() {
                    activity.showTrackInfo(item, ResolvedTrack.empty());
                }
            });
        }
    }
}
/**
 * Before API 23 there is no runtime check for modifying system settings, so true is returned.
 */
private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= 23) {
        canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
}

/**
 * Maps the sound codes 1, 2 and 4 to display names. These are the codes sent to
 * SetRingtoneService, not the menu types 1 to 3.
 */
private String getSoundTypeName(int type) {
    int stringId;
    switch (type) {
        case 1:
            stringId = R.string.ringtone;
            break;
        case 2:
            stringId = R.string.notification_sound;
            break;
        case 4:
            stringId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(stringId);
}

/**
 * Defaults to true. Only a telephony manager reporting PHONE_TYPE_NONE gives false, so a missing
 * manager counts as having phone service.
 */
private boolean hasPhoneService() {
    boolean hasService = true;
    TelephonyManager telephonyManager
        = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    if (telephonyManager != null) {
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasService = false;
        }
    }
    return hasService;
}

/**
 * Does nothing until the current-time view has been looked up.
 */
void stopBlinking() {
    if (progressBlinker != null && currentTimeView != null) {
        progressBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE); // It might not be visible
    }
}

/**
 * Updates the seek bar and current time once per second. It reschedules itself only while the
 * service is playing, so the chain ends on pause or stop.
 */
private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
        if (audioService != null && seekBar != null) {
            int position = audioService.getPosition();
            String timeString;
            if (position != -1) {
                seekBar.setProgress(position);
                timeString = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(position);
                timeString = "0:00";
            }
            setCurrentTimeText(timeString);
            // If the service is playing, schedule to update the progress again
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    }
};

@Override
protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio469248_activity_title);
}

@Override
protected String getActivityTypeForAnalytics() {
    return "Audio";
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
 * Reachability of the parent screen is decided by the shared helper.
 */
@Override
protected boolean isParentReachable() {
    return reachability.isReachable(this, "material");
}

@Override
protected boolean isToolbarEnabled() {
    return true;
}

/**
 * Return from the write-settings screen. If the right was granted and a request is still pending,
 * the flow continues with the storage-permission step. Otherwise the request is abandoned. Other
 * request codes go straight to the superclass.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == RQ_WRITE_SETTINGS) {
        if (canWriteSettings()) {
            if (permissionRequestType != -1 && pendingTrackIndex != -1) {
                requestWriteAndSet(permissionRequestType, pendingTrackIndex);
            }
        } else {
            permissionRequestType = -1;
            pendingTrackIndex = -1;
        }
    }
    super.onActivityResult(requestCode, resultCode, data);
}

@Override
public void onBackPressed() {
    super.onBackPressed();
}

/**
 * Dispatches the player controls. Play hands the local list to the service and plays its current
 * index, or 0 without a playlist. Previous and next go to the service when it is playing this
 * playlist, and otherwise only move the local cursor and redraw the rows. Shuffle toggles. Repeat
 * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
 */
@Override
public void onClick(View view) {
    if (view == null)
        return;
    int id = view.getId();
    if (id == R.id.play) {
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dev.app.nawal.zoghbi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);
            startService(playIntent);
            getEventName();
            getActivityTitleForAnalytics();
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
        if (isPlayingPlaylist()) {
            startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            return;
        }
        if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
        }
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.indicator_shuffle) {
        // Toggles based on the saved mode rather than the playlist's field, because getShuffleMode
        // reads preferences first.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
        }
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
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

/**
 * Decodes the entries built in onCreateContextMenu: the group id is the action and the item id is
 * the track index. Groups 1 to 3 need the settings right first, and then storage permission. Group
 * 4 shares. Group 6 fetches track info. Groups 11 to 19 are cache and playback actions. An item id
 * of -1, or an unknown group among those, goes to the superclass.
 */
@Override
public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId != -1) {
        int groupId = item.getGroupId();
        if (groupId != 6) {
            Intent shareIntent = null;
            // `break menuSwitch` leaves the outer switch and falls to the final `return true`. A
            // plain `break` inside the inner switch reaches the analytics calls and their `return
            // true`. Both report the item as handled.
            menuSwitch: switch (groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // When system settings are writable, the storage-permission step runs.
                        // Otherwise the settings screen comes first, and its result resumes the
                        // flow.
                        if (canWriteSettings()) {
                            requestWriteAndSet(1, itemId);
                            return true;
                        }
                        requestWriteSettingsAndSet(1, itemId);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteAndSet(2, itemId);
                            return true;
                        }
                        requestWriteSettingsAndSet(2, itemId);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteAndSet(3, itemId);
                            return true;
                        }
                        requestWriteSettingsAndSet(3, itemId);
                        return true;
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                // The share text comes from formatTrackText. Only an empty result
                                // falls back to a listening_to text with the app name.
                                String trackText = formatTrackText(selected);
                                String shareText = trackText.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId)) : trackText;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                default:
                {
                    switch (groupId) {
                        // Group 11 downloads a cacheable, non-live track and attaches a
                        // PendingIntent that plays it, carrying the playlist id, the manager
                        // prefix, the title and a PendingIntent for loading the saved playlist
                        // file. The bound cache service is called directly when available, and
                        // AudioCacheService is started with a DOWNLOAD intent otherwise.
                        case 11:
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null && selected.isCacheable() && !selected.source.isLive()) {
                                    // The play and load PendingIntents each get a fresh request
                                    // code from IdGenerator, so each one stays distinct from
                                    // earlier PendingIntents.
                                    int requestCode = IdGenerator.next();
                                    Playlist currentList = playlist;
                                    String title = selected.title;
                                    Intent playIntent = new Intent("com.dev.app.nawal.zoghbi.audio.action.PLAY",
                                        null, this, AudioService.class);
                                    playIntent.putExtra("com.dev.app.nawal.zoghbi.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);
                                    if (currentList != null) {
                                        playIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYLIST_ID", currentList.id);
                                    }
                                    playIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio469248_PlaylistManager.getNamePrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.dev.app.nawal.zoghbi.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Audio469248_PlaylistManager.createLoadIntent(this,
                                        "Audio469248_playlist.json");
                                    playIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (autoplayIntent != null) {
                                        if (cacheService != null) {
                                            cacheService.download(selected.url, false, true, autoplayIntent);
                                            break;
                                        }
                                        Intent downloadIntent = new Intent("com.dev.app.nawal.zoghbi.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", selected.url);
                                        downloadIntent.putExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(downloadIntent);
                                        break;
                                    }
                                    // Reached only when PendingIntent.getService returned null.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            break menuSwitch;
                        // Group 12 only downloads, without autoplay. It takes the same direct-call
                        // or intent routes as group 11.
                        case 12:
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null && selected.isCacheable() && !selected.source.isLive()) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(selected.url);
                                        return true;
                                    }
                                    Intent downloadIntent = new Intent("com.dev.app.nawal.zoghbi.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", selected.url);
                                    downloadIntent.putExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    return true;
                                }
                            }
                            break menuSwitch;
                        case 13:
                            // Group 13 cancels a download and needs the bound cache service. There
                            // is no intent fallback.
                            if (playlist != null && cacheService != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    cacheService.cancelDownload(selected.url);
                                    return true;
                                }
                            }
                            break menuSwitch;
                        case 14:
                        case 15:
                            // A plain break here leads to the analytics calls and `return true`
                            // below the inner switch.
                            playTrack(itemId);
                            break;
                        case 16:
                            // Groups 16 and 17 pause or stop only when the chosen track is the
                            // current track of the playlist the service is playing.
                            if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                return true;
                            }
                            break menuSwitch;
                        case 17:
                            if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                return true;
                            }
                            break menuSwitch;
                        case 18:
                            // Group 18 rewinds the current track in the service and clears the
                            // cached progress for that URL. For any other track it only clears the
                            // cached progress, which needs the cache service. A true result is
                            // returned only when a list adapter exists to redraw.
                            if (audioService != null && playlist != null) {
                                boolean reset = false;
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoStart(false);
                                    audioService.seekTo(0);
                                    if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUrl(itemId), 0);
                                    }
                                    reset = true;
                                } else if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUrl(itemId), 0);
                                    reset = true;
                                }
                                if (reset) {
                                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break menuSwitch;
                        case 19:
                            // Group 19 deletes the cached file through the bound service, or
                            // through a DELETE intent when the service is not bound.
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    if (cacheService != null) {
                                        cacheService.delete(selected.url);
                                        return true;
                                    }
                                    Intent deleteIntent = new Intent("com.dev.app.nawal.zoghbi.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", selected.url);
                                    startService(deleteIntent);
                                    return true;
                                }
                            }
                            break menuSwitch;
                        default:
                            return super.onContextItemSelected(item);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
        } else if (playlist != null) {
            // Group 6: the track is stored as pending and progress dialog 3 is shown.
            // onPrepareDialog(3) then starts the actual fetch.
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null) {
                selected.source.isLive();
                pendingTrackInfo = selected;
                showDialog(3);
            }
        }
        return true;
    }
    return super.onContextItemSelected(item);
}

/**
 * Inflates the player controls, wires the buttons, sets up the list and restores saved fields. If
 * the playlist manager is idle, an expandable playlist is loaded from its file, and a fixed one is
 * built straight from the resource arrays and shown. If the manager is busy, its broadcast will
 * deliver the list. The method ends by setting the volume stream, attaching ads, recording the
 * display rotation and applying theme colors.
 */
@Override
public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio469248_activity_title);
    ViewStub controlsStub = findViewById(R.id.music_controls);
    if (controlsStub != null) {
        controlsStub.setLayoutResource(R.layout.music_controls);
        // An inflated id of -1, View.NO_ID, leaves the inflated controls with the id from their
        // own layout.
        controlsStub.setInflatedId(-1);
        if (controlsStub.inflate() == null) {
            controlsStub.setVisibility(View.GONE);
        }
    }
    if (playButton == null) {
        playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
        playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
        pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
        pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
        prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) {
        nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
        shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
        repeatButton.setOnClickListener(this);
    }
    playlistView = findViewById(R.id.recycler);
    // Declares that adapter changes do not resize the RecyclerView itself, so it can skip relayout
    // of its own bounds.
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);
    if (appLabelResId == -1) {
        appLabelResId = AppInfo.getLabelResId(this);
    }
    boolean restoringTrackInfo;
    if (bundle != null) {
        restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
        showingTrackInfo = restoringTrackInfo;
        lastFailedHtml = bundle.getString("LastBad7Html");
        pendingTrackInfo = bundle.getParcelable("GettingTrackInfo");
        // A fetch that was in progress also counts as restoring track info, even when the dialog
        // itself was not showing.
        if (pendingTrackInfo != null) {
            restoringTrackInfo = true;
        }
        trackTitle = bundle.getString("TrackInfoTitle");
        trackAlbum = bundle.getString("TrackInfoAlbum");
        trackArtist = bundle.getString("TrackInfoArtist");
        trackYear = bundle.getString("TrackInfoYear");
        trackShoutcast = bundle.getString("TrackInfoShoutcast");
        trackDescription = bundle.getString("TrackInfoDescription");
        trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
        statusText = bundle.getString("StatusText");
        if (statusText != null) {
            setTitleText(statusText);
        }
        startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
        refreshNeeded = bundle.getBoolean("NeedRefreshAction");
        playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else {
        restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
        // -1 when the extra is absent, which means no auto-play.
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        intent.getBooleanExtra("fromNotification", false);
    }
    pendingRefresh = false;
    if (!Audio469248_PlaylistManager.isLoadingOrExpanding(this)) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio469248_track_types,
            R.array.Audio469248_track_files);
        // Expandable playlists are loaded asynchronously, and the result arrives in
        // PlaylistManagerReceiver. The maximum age is 86,400,000 ms, which is one day, or 0 when
        // track info is being restored.
        if (playlistExpandable) {
            refreshNeeded = true;
            // Accept a saved playlist up to a day old unless track info is being restored
            loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
        } else {
            // A fixed list is built synchronously with the saved modes and this class's name as
            // its id, then shown right away.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = "Audio469248/playlist_897663_532887_469248";
            Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio469248_track_files,
                R.array.Audio469248_track_titles,
                R.array.Audio469248_track_descriptions,
                R.array.Audio469248_track_types);
            resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = getRepeatMode();
            resourceExpander.playlistId = getClass().getName();
            playlist = resourceExpander.build();
            refreshList();
        }
    } else {
        // On a fresh start while the manager is busy, the expandable flag is still computed, and
        // the refresh action is kept for an expandable list. After recreation, both flags already
        // came from the bundle.
        if (bundle == null) {
            refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio469248_track_types,
                R.array.Audio469248_track_files);
        }
        if (Audio469248_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
        }
    }
    // The volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.attach(this, findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
        displayRotation = defaultDisplay.getRotation();
    }
    applyThemeColors(-1);
}

/**
 * Dialog 2 shows track info, and its content view is kept in trackInfoView for onPrepareDialog.
 * Dialog 3 is the indeterminate "getting track info" progress. Both ways of closing dialog 2 clear
 * showingTrackInfo, so a recreated activity does not reopen it.
 */
@Override
protected Dialog onCreateDialog(int id) {
    switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
        case 3:
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    // Cancelling the progress dialog stops the running fetch and clears its state
                    // so it can be retried. Without a task, the cancel does nothing extra.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrackInfo = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;
        }
        default:
            return super.onCreateDialog(id);
    }
}

/**
 * The share action is forced into the toolbar (2 is SHOW_AS_ACTION_ALWAYS) or removed. The refresh
 * action is kept only when refreshNeeded is set, and a refresh animation requested before the menu
 * existed is started here.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            shareItem.setShowAsAction(2);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
    } else {
        menu.removeItem(R.id.share);
    }
    if (refreshNeeded) {
        refreshItem = menu.findItem(R.id.refresh);
        if (startProgressWhenReady) {
            startRefreshAnimation();
        }
    } else {
        refreshItem = null;
        menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
}

@Override
public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.attach(this, findViewById(R.id.contentAdLayout));
}

/**
 * Cancels a running info fetch and drops the pending item and the service reference before the
 * superclass tears down.
 */
@Override
protected void onDestroy() {
    if (infoTask != null) {
        infoTask.cancel(true);
        infoTask = null;
    }
    pendingTrackInfo = null;
    audioService = null;
    super.onDestroy();
}

/**
 * Handles the options menu. Refresh saves the list position and re-expands the playlist. The
 * repeat items need a playlist and are reported unhandled without one. Share builds text from the
 * service's track, or else from the local current item. Unhandled items go to the superclass.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.share:
        {
            String text = "";
            // Share text comes from the service's current title when it has a track, with the URL
            // appended for remote items. A title equal to no_track is skipped, so only the URL may
            // remain.
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getCurrentTitle();
                if (nowPlaying != null && nowPlaying.length() > 0
                    && !nowPlaying.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + current.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = formatTrackText(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0
                ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId)) : text;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
            break;
        }
        // The shuffle items change the mode but report handled=false, so the superclass also
        // receives them.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
    }
    if (!handled) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }
    return true;
}

/**
 * Saves the list position and playback state whenever the screen leaves the foreground.
 */
@Override
protected void onPause() {
    super.onPause();
    savePlaybackState();
    configChanging = false;
}

/**
 * Dialog 2: each section (artist, album, year, server status, description) shows its heading,
 * divider and text only when its string is non-empty, and the title falls back to
 * track_has_no_title. Dialog 3: the fetch for pendingTrackInfo starts here. It is a metadata task
 * for live streams not already recorded, an asset tag reader for bundled files, or a remote tag
 * reader otherwise. With no pending item, the progress dialog is removed through a posted
 * runnable.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                    : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackArtist);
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
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackAlbum);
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
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackYear);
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
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackShoutcast);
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
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll position is restored only when a description is shown, and the
                    // restore is posted so it runs after the dialog's layout.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Restore the scroll position once the dialog is laid out
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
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
    } else if (id == 3) {
        final AudioItem item = pendingTrackInfo;
        if (item != null) {
            if (item.source.isLive()) {
                // A live stream whose URL is the last recorded one is not fetched again, and empty
                // info is shown immediately.
                if (isNewHtml(item.url)) {
                    pendingTrackInfo = item;
                    StreamInfoCallback callback = new StreamInfoCallback(this, item);
                    MetadataTask task = new MetadataTask(callback);
                    infoTask = task;
                    task.execute(new String[]{item.url});
                    return;
                }
                showTrackInfo(item, ResolvedTrack.empty());
                return;
            }
            pendingTrackInfo = item;
            MetadataCallback callback = new MetadataCallback(this, item);
            if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(callback);
                infoTask = task;
                try {
                    String filename = item.url;
                    String folder = playlist != null ? playlist.folder : null;
                    // The asset path joins the playlist folder and the file name. For example,
                    // folder "music" and file "a.mp3" give "music/a.mp3", while a null or empty
                    // folder gives just "a.mp3".
                    String assetPath = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    infoTask = null;
                    pendingTrackInfo = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                showTrackInfo(item, ResolvedTrack.empty());
                            }
                        });
                    }
                    return;
                }
            }
            StreamInfoTask task = new StreamInfoTask(callback);
            infoTask = task;
            task.execute(new String[]{item.url});
            return;
        }
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                }
            });
        }
    }
}

/**
 * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu is
 * shown.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
        SubMenu subMenu = shuffleItem.getSubMenu();
        if (subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedItem != null) {
                checkedItem.setChecked(true);
            }
        }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
        SubMenu subMenu = repeatItem.getSubMenu();
        if (subMenu != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch (mode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }
            MenuItem checkedItem = subMenu.findItem(checkedId);
            if (checkedItem != null) {
                checkedItem.setChecked(true);
            }
        }
    }
    return super.onPrepareOptionsMenu(menu);
}

/**
 * The request codes are the menu types. Types 1 and 2 map to sound codes 1 and 2, and type 3 maps
 * to alarm code 4. The sound is set only when permission was granted. The pending state is cleared
 * after every result, including codes passed to the superclass.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
    }
    permissionRequestType = -1;
    pendingTrackIndex = -1;
}

/**
 * Only expandable playlists are refreshed on return to the screen. If the manager reports
 * EXPANDED, the playlist is expanded again. If it reports SAVED, the file is reloaded with the
 * same one-day age limit as onCreate. Any other status leaves the current list as it is.
 */
@Override
protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
        AdManager.refresh();
        PlaylistStatus status = Audio469248_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
        }
        if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
        }
    }
}

@Override
protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
}

@Override
protected void onResume() {
    super.onResume();
}

/**
 * Marks a configuration change. onPause clears the flag again.
 */
@Override
public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
}

/**
 * Saves the track-info dialog state, the last recorded URL, the status text and the refresh flags
 * for onCreate to restore. The dialog's scroll offset is read from the live view only while the
 * dialog is showing.
 */
@Override
public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    if (pendingTrackInfo != null) {
        bundle.putParcelable("GettingTrackInfo", pendingTrackInfo);
    }
    bundle.putString("LastBad7Html", lastFailedHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
    }
    bundle.putString("TrackInfoTitle", trackTitle);
    bundle.putString("TrackInfoAlbum", trackAlbum);
    bundle.putString("TrackInfoArtist", trackArtist);
    bundle.putString("TrackInfoYear", trackYear);
    bundle.putString("TrackInfoShoutcast", trackShoutcast);
    bundle.putString("TrackInfoDescription", trackDescription);
    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", refreshNeeded);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
}

/**
 * Reads the player type, binds the audio service unless it is bound or a bind is already pending,
 * and registers the three receivers with LocalBroadcastManager. Only broadcasts sent inside this
 * app process reach them. The player UI is redrawn last, from whatever service state is known.
 */
@Override
protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested) {
        bindRequested = true;
        Intent startIntent = new Intent("com.dev.app.nawal.zoghbi.audio.action.START", null, this, AudioService.class);
        startIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);
        bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
        IntentFilter filter = new IntentFilter("com.dev.app.nawal.zoghbi.broadcast.STATE_CHANGED");
        filter.addAction("com.dev.app.nawal.zoghbi.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.dev.app.nawal.zoghbi.broadcast.POSITION_CHANGED");
        filter.addAction("com.dev.app.nawal.zoghbi.broadcast.TRACK_CHANGED");
        filter.addAction("com.dev.app.nawal.zoghbi.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new AudioServiceReceiver();
        if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
    }
    if (ringtoneReceiver == null) {
        IntentFilter filter = new IntentFilter("com.dev.app.nawal.zoghbi.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.dev.app.nawal.zoghbi.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ringtoneReceiver = new SetRingtoneReceiver();
        if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
    }
    if (playlistReceiver == null) {
        IntentFilter filter = new IntentFilter("com.dev.app.nawal.zoghbi.Audio469248.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.dev.app.nawal.zoghbi.Audio469248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.dev.app.nawal.zoghbi.Audio469248.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.dev.app.nawal.zoghbi.Audio469248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.dev.app.nawal.zoghbi.Audio469248.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }
    refreshPlayerState();
}

/**
 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
 * cache pass, unbinds when bound or when a bind is pending, and unregisters the receivers. The
 * cached title and seek bar views are dropped and the refresh animation is stopped.
 */
@Override
protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio469248_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
    }
    if (cacheTask != null) {
        cacheTask.cancel(true);
        cacheTask = null;
    }
    if (serviceBound || bindRequested) {
        unbindService(playerConnection);
        serviceBound = false;
        bindRequested = false;
    }
    if (audioServiceReceiver != null) {
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
        localBroadcastManager.unregisterReceiver(ringtoneReceiver);
        ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
        localBroadcastManager.unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
    }
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
}

/**
 * A background color of -1 leaves the controls' background unchanged. textColor goes to
 * applyThemeColors, where -1 means the tint is derived from the theme instead.
 */
@Override
protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    if (backgroundColor != -1) {
        toolbarColor = backgroundColor;
        LinearLayout controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setBackgroundColor(toolbarColor);
        }
    }
    applyThemeColors(textColor);
}

@Override
protected void onUserLeaveHint() {
}

/**
 * Supplies this screen's layout to the base activity.
 */
@Override
protected void setContentView() {
    setContentView(R.layout.audio_main);
}
}
